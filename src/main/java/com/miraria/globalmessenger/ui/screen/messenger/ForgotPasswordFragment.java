/*
 * Lets the user ask the server to reset a password. The domain comes from the fragment arguments
 * and the other two values from two text fields. When the send button is tapped and all three
 * values are non-empty, a Volley request is sent. That request is tagged with a per-instance UUID,
 * so onDestroy can cancel anything still in flight. A successful reply pops the fragment off the
 * back stack; a refusal or a network error only shows a toast and leaves the form open.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;
import com.miraria.globalmessenger.client.fire119.map.ForgotPasswordRequest;
import com.miraria.globalmessenger.client.fire119.map.ForgotPasswordResponse;

import java.util.Locale;
import java.util.UUID;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.Response;
import app.messenger.RequestManager;
import app.messenger.WarningOverlayBase;

public class ForgotPasswordFragment extends WarningOverlayBase {

    /**
     * Create instances through this factory, because the send handler reads the domain only from
     * the "BUNDLE_DOMAIN" argument. Without it, every tap returns silently.
     */
    public static ForgotPasswordFragment newInstance(String domain) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString("BUNDLE_DOMAIN", domain);
        fragment.setArguments(args);
        return fragment;
    }

    private com.miraria.globalmessenger.ui.component.LoadingWidget loadingWidget;
    /**
     * One random tag per fragment instance. It lets onDestroy cancel this fragment's requests
     * without touching other requests in the shared queue.
     */
    private String requestTag;
    private EditText userIdField;
    private EditText nameField;

    /**
     * Dismisses the soft keyboard through both fields, since either one may hold focus. It is
     * called before popping the back stack and before a request starts.
     */
    public void hideKeyboard() {
        KeyboardUtil.hideKeyboard(getContext(), nameField);
        KeyboardUtil.hideKeyboard(getContext(), userIdField);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is created in onCreate, so it exists before any request can be built in
        // requestReset.
        requestTag = UUID.randomUUID().toString();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        Toolbar toolbar = layout.findViewById(R.id.toolBar);
        ActionMenuView menuView = toolbar.findViewById(R.id.left_menu);
        // The back-only menu is inflated only while the fragment is attached to an activity. The
        // click listener is still installed either way.
        if (getActivity() != null)
            getActivity().getMenuInflater().inflate(R.menu.menu_back_only, menuView.getMenu());
        menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                hideKeyboard();
                getFragmentManager().popBackStack();
                return true;
            }
        });
        loadingWidget = new com.miraria.globalmessenger.ui.component.LoadingWidget();
        loadingWidget.bindViews(layout, R.id.loading_bar);
        userIdField = layout.findViewById(R.id.ed_user_id);
        nameField = layout.findViewById(R.id.ed_name);
        Button btSend = layout.findViewById(R.id.bt_send);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three checks return silently with no message. For example, an empty domain
                // argument or a blank field means nothing is sent and no loading indicator
                // appears.
                String domain = "";
                if (getArguments() != null)
                    domain = getArguments().getString("BUNDLE_DOMAIN");
                if (TextUtils.isEmpty(domain))
                    return;
                // The text of userIdField is passed as the name argument, and the text of
                // nameField as the phone argument, in that order.
                String name = userIdField.getText().toString();
                if (TextUtils.isEmpty(name))
                    return;
                String phone = nameField.getText().toString();
                if (TextUtils.isEmpty(phone))
                    return;
                requestReset(domain, name, phone);
            }
        });
        return layout;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Volley's cancelAll with this tag stops the response and error listeners of pending
        // requests from being delivered. Without it, a late reply could reach a fragment that no
        // longer has a context or fragment manager.
        RequestManager.getInstance(getContext()).getRequestQueue().cancelAll(requestTag);
    }

    private void requestReset(String domain, String name, String phone) {
        // The loading indicator is shown first and hidden in both callbacks, so every finished
        // request clears it.
        loadingWidget.showDefaultLoading();
        hideKeyboard();
        Request<ForgotPasswordResponse> request = new ForgotPasswordRequest(domain, name, phone, new Response.Listener<ForgotPasswordResponse>() {
            @Override
            public void onResponse(ForgotPasswordResponse response) {
                loadingWidget.hide();
                if (response.isSuccess()) {
                    Toast.makeText(getContext(), R.string.login_send_reset_password_to_phone_success, Toast.LENGTH_SHORT).show();
                    // Only a successful reset leaves the screen. A failed reply keeps the form so
                    // the user can correct the input.
                    getFragmentManager().popBackStack();
                } else  {
                    // The server's message is inserted into the localized failure template with
                    // the English locale, so number formatting does not vary with the device
                    // language.
                    String msg = String.format(Locale.ENGLISH, getString(R.string.login_send_reset_password_to_phone_failed), response.getMsg());
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                loadingWidget.hide();
            }
        });

        // The request is tagged before it is queued, so the cancelAll in onDestroy can match it.
        request.setTag(requestTag);
        RequestManager.getInstance(getContext()).add(request);
    }
}
