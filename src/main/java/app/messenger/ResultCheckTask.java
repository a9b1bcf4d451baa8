/*
 * Reports push registration state from the stored push token: the callback gets 2 when the token
 * is empty and 1 otherwise, both with an empty message, and unregister does nothing.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;

import com.miraria.globalmessenger.util.SessionUtil;

public class ResultCheckTask extends PushProvider {

	ResultCheckTask(Context context, PushProvider.PushCallback callback) {
		super(context, callback);

	}

	@Override
	public void checkRegistration() {
		if (TextUtils.isEmpty(SessionUtil.getPushToken(context))) {
			if (callback != null) {
				callback.onResult(2, "");
			}
		}else{
			if (callback != null) {
				callback.onResult(1, "");
			}
		}

	}

	@Override
	public void unregister(Context context) {
		
	}
}
