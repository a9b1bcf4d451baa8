/*
 * Builds and shows a custom notification toast from a Bundle. buildToastIntent packs a message's
 * title, body, avatar keys and ids into an Intent with action ACTION_TOAST under "b_k_" keys. show
 * reads the same keys back, so the two methods must keep matching key names. show draws the avatar
 * through NotificationHelper and places the toast at the top centre of the screen.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miraria.bravotalk.R;

import java.util.ArrayList;

public class ToastPopup {

    public static final String ACTION_TOAST = "ACTION_TOAST";

    @SuppressLint("InflateParams")
    public static void show(Context context, Bundle bundle) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_popup_notification, null, false);

        ImageView img_avatar = layout.findViewById(R.id.rounded_image_photo_contact);
        TextView tv_name = layout.findViewById(R.id.tv_name);
        TextView tv_message = layout.findViewById(R.id.tv_message);
        ViewGroup vg_notification = layout.findViewById(R.id.vg_notify);

        String b_k_content_text = bundle.getString("b_k_content_text");
        String b_k_action = bundle.getString("b_k_action");
        String b_k_room_key = bundle.getString("b_k_room_key");

        ArrayList<String> user_key_list = bundle.getStringArrayList("b_k_user_key_list");
        String user_key = bundle.getString("b_k_user_key");

        String b_k_content_title = bundle.getString("b_k_content_title");
        int b_k_notify_id = bundle.getInt("b_k_notify_id");

        tv_name.setText(b_k_content_title);
        tv_message.setText(b_k_content_text);
        // A non-null user key list selects a group avatar; otherwise a single avatar is built from
        // user_key.
        img_avatar.setImageBitmap((user_key_list == null) ? NotificationHelper.createAvatarBitmap(context, user_key) : NotificationHelper.createGroupAvatar(context, user_key_list));

        Toast toast = new Toast(context.getApplicationContext());
        // getDimension returns pixels as a float, and the cast truncates it, so 24.6 becomes 24.
        int marginTop = (int) (context.getResources().getDimension(R.dimen.toast_popup_margin_top));
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, marginTop);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * The intent names only the action, with no target component; it carries exactly the extras
     * that show expects.
     */
    public static Intent buildToastIntent(String action, int notify_id, String key, String user_key, ArrayList<String> user_key_list, String title, String body) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TOAST);

        Bundle bundle = new Bundle();
        bundle.putString("b_k_action", action);
        bundle.putString("b_k_room_key", key);
        bundle.putStringArrayList("b_k_user_key_list", user_key_list);
        bundle.putString("b_k_user_key", user_key);
        bundle.putInt("b_k_notify_id", notify_id);
        bundle.putString("b_k_content_title", title);
        bundle.putString("b_k_content_text", body);
        intent.putExtras(bundle);

        return intent;
    }
}
