package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.AddressedKeyPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.ui.screen.sip.SipController;
import com.miraria.lib.pjsipclient.util.CallStateStore;

public class SipAnswerHandler extends MessengerServiceRef<AddressedKeyPacket> {
    public SipAnswerHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(AddressedKeyPacket pkt) {
        // Only handles answers addressed to this device's SIP key; a null stored key throws
        // NullPointerException here.
        if (CallStateStore.getSipKey(getContext()).equals(pkt.getAddress())) {
            SipController.getInstance().clearSipNotification(getContext());
            Intent intent = new Intent("com.miraria.globalmessenger.action.broadcast.sip.answer.call");
            SipRequestData extraData = new SipRequestData(pkt.getId(), pkt.getLabel(), pkt.getAddress());
            intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", extraData);
            // The same intent is sent both as a broadcast limited to this app's package and as a
            // local one, so receivers of either kind see it.
            broadcastIntent(intent);
            intent.setPackage(getContext().getPackageName());
            sendBroadcast(intent);
        }
    }
}
