/*
 * Handles the inline-reply action of a chat notification. It reads the typed text from RemoteInput
 * together with the room key and notification id, and sends it with ReplyMessageRequest through
 * the shared RequestManager queue. The notification is then removed from the status bar and from
 * NotificationStore whatever the outcome, and a toast reports success or failure. The request is
 * tagged with the notification id so a dismissal can cancel it.
 */
package com.miraria.globalmessenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.AccountStore;
import com.android.volley.VolleyError;
import app.messenger.NotificationStore;
import app.messenger.ReplyMessageRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;

public class NotificationActionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		if ("com.miraria.globalmessenger.action.notification.reply".equals(intent.getAction())) {
			// Defaults to -1 when the extra is missing, which dismissNotification treats as
			// nothing to cancel.
			final int notificationId = intent.getIntExtra("com.miraria.globalmessenger.action.notification.notification_keep_id", -1);
			String replyText = getReplyText(intent);
			String roomKey = intent.getStringExtra("room_key");

			String sessionKey = SessionUtil.getSessionKey(context);
			ServerAddress serverInfo = SessionUtil.getServerInfo(context);
			Account account = AccountStore.getActiveAccount(context);
			// Without an account or server the reply cannot be sent, so the notification is simply
			// removed.
			if (account == null || serverInfo == null) {
				dismissNotification(context, notificationId);
				return;
			}

			if (TextUtils.isEmpty(replyText) || TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(sessionKey)) {
				dismissNotification(context, notificationId);
				return;
			}

			// The tag set below matches the one NotificationDismissedReceiver cancels, so
			// dismissing the notification drops an unfinished reply.
			Request<String> request = new ReplyMessageRequest(serverInfo.getHost(),
					roomKey, account.getUserKey(), replyText, sessionKey,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// The server signals success only with a body that is "1" after
							// trimming; any other body counts as a failure.
							if (!TextUtils.isEmpty(response) && response.trim().equals("1")) {
								dismissNotification(context, notificationId);
								Toast.makeText(context, R.string.common_successed_reply, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, R.string.common_failed_reply, Toast.LENGTH_SHORT).show();
								dismissNotification(context, notificationId);
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(context, R.string.common_failed_reply, Toast.LENGTH_SHORT).show();
					dismissNotification(context, notificationId);
				}
			}
			);
			request.setTag("NOTIFY_"+notificationId);
			RequestManager.getInstance(context).add(request);
		}
	}

	private void dismissNotification(Context context, int notificationId) {
		// Negative ids are skipped, so the -1 default touches neither the notification manager nor
		// the store.
		if (notificationId >= 0) {
			NotificationManagerCompat.from(context).cancel(notificationId);
			NotificationStore.getInstance().deleteById(context, notificationId);
		}
	}

	private String getReplyText(Intent intent) {
		String replyText = null;
		// Null when the intent carries no RemoteInput results, which makes the reply text null and
		// ends handling early.
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null) {
			replyText = remoteInput.getString("com.miraria.globalmessenger.action.notification.key.reply");
		}
		return replyText;
	}
}
