/*
 * Base for response listeners that act on behalf of MessengerCenterService while holding it only
 * through a weak reference, so a pending listener does not keep the service alive. Most helpers
 * look up the service and silently do nothing once it has been collected. Subclasses use them to
 * broadcast, send packets, post work to the service's handler or request the user list.
 */
package com.miraria.globalmessenger.service;

import android.content.Context;
import android.content.Intent;

import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.client.packetver2.UserListRequest;
import com.miraria.globalmessenger.client.packetver2.UserListRequest2;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.util.SessionUtil;

import java.lang.ref.WeakReference;

import app.messenger.AccountStore;
import app.messenger.ResponseListener;
import app.messenger.ServerAddress;
import app.messenger.XmlMessage;

public abstract class MessengerServiceRef<E> implements ResponseListener<E> {
    
    /**
     * Cleared by the garbage collector once the service has no strong references, after which the
     * null-checking helpers become no-ops.
     */
    private WeakReference<MessengerCenterService> serviceRef;

    public MessengerServiceRef(MessengerCenterService service) {
        this.serviceRef = new WeakReference<MessengerCenterService>(service);
    }
    
    protected Context getContext()
    {
    	// Returns null once the service has been collected.
    	return serviceRef.get();
    }

    protected ServerAddress getAccountInfo() {
        MessengerCenterService service = serviceRef.get();
        if (service != null) {
            return service.accountInfo;
        }
        return null;
    }

    protected GlobalMessenger getApp() {
        // Assumes the service is still alive; if the reference has been cleared this dereference
        // throws NullPointerException.
        return (GlobalMessenger) serviceRef.get().getApplicationContext();
    }

    protected MessengerCenterService getService() {
        return (MessengerCenterService) serviceRef.get();
    }

    protected void release() {
        MessengerCenterService service = serviceRef.get();
        if (service != null)
            service.releaseApplication();
    }

    /**
     * Picks one of three user-list transports by the APIs the session reports. HTTPUSERLIST wins
     * over PUREUSERLIST, and the packet form with the SPLIT flag is the fallback when neither is
     * supported.
     */
    protected void requestUserList() {
        MessengerCenterService service = serviceRef.get();
        if (service == null)
            return;

        Account account = AccountStore.getActiveAccount(service);
        if (account == null)
            return;

        // Does nothing when no service or active account is available.
        if (SessionUtil.hasSupportApi(service, "HTTPUSERLIST")) {
            // request using http method
            service.requestUserList2();
        } else if (SessionUtil.hasSupportApi(service, "PUREUSERLIST")) {
            // request using socket pure message
            UserListRequest2 request = new UserListRequest2();
            sendPacket(request);
        } else {
            // request using socket packet
            UserListRequest request = new UserListRequest(getAccountInfo().getIp(),
                    account.getUserKey(), SessionUtil.hasSupportApi(service, "SPLIT"));
            sendPacket(request);
        }
    }

    protected void sendBroadcast(Intent intent) {
        MessengerCenterService service = (MessengerCenterService) serviceRef.get();
        if (service == null)
            return;
        // Context.sendBroadcast delivers the intent system-wide, unlike broadcastIntent below.
        service.sendBroadcast(intent);
    }

    protected void broadcastIntent(Intent intent) {
        MessengerCenterService service = serviceRef.get();
        if (service != null) {
            // Goes through the service's broadcastManager instead of the Context broadcast used
            // above.
            service.broadcastManager.sendBroadcast(intent);
        }
    }

    protected void sendPacket(XmlMessage msg) {
        MessengerCenterService service = serviceRef.get();
        if (service != null) {
            service.sendPacket(msg);
        }
    }

    protected void post(Runnable runnable) {
        MessengerCenterService service = serviceRef.get();
        if (service != null) {
            // Runs the task on the service's handler thread rather than on the calling thread.
            service.handler.post(runnable);
        }
    }
}
