/*
 * A settings screen where the user changes their groupware password by entering the current and
 * new password and tapping a button. A tap runs performChange, which checks for server info, an
 * in-flight request and empty fields before sending anything. If SessionUtil reports the user is
 * not logged in, a TokenRequest first fetches credentials, saves them, and then sends
 * ChangeGroupwarePasswordRequest. Otherwise the stored account name and mail key are sent
 * directly. Every request carries a per-instance tag so onDestroy can cancel them, and the
 * requesting flag blocks overlapping submissions until a callback clears it.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.messenger.AccountCredentials;
import app.messenger.AuthSession;
import app.messenger.ChangeGroupwarePasswordRequest;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.model.change_password.ChangeGroupwarePasswordResponse;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.groupware.BaseWhisperFragment;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.UUID;

public class ChangePasswordFragment extends BaseWhisperFragment {

    /**
     * Random UUID set in onCreate and attached to every request this fragment queues, so cancelAll
     * removes only this fragment's requests from the shared queue.
     */
    private String mRequestTag;
    private Button changeButton;
    private EditText currentPasswordField, newPasswordField;
    /**
     * True from the moment validation passes until a success or error callback finishes; a second
     * tap in that window returns without sending a duplicate request.
     */
    private boolean requesting;

    /**
     * Clears the flag and cancels every queued request with this fragment's tag; Volley does not
     * deliver responses for cancelled requests.
     */
    private void cancelPendingRequest() {
        requesting = false;
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(mRequestTag);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the hosting activity implements
        // ChangePasswordHost, so any host activity must implement it.
        ChangePasswordHost mCallBack = (ChangePasswordHost) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so the tag is never null when a click sends a request.
        mRequestTag = UUID.randomUUID().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_profile_password, container, false);
        // loadingWidget comes from the base fragment and is bound here to this layout's loading
        // bar before any request can show it.
        loadingWidget.bindViews(rootView, R.id.loading_bar);

        currentPasswordField = (EditText) rootView.findViewById(R.id.ed_current_password);
        newPasswordField = (EditText) rootView.findViewById(R.id.ed_new_password);
        changeButton = (Button) rootView.findViewById(R.id.bt_change_password);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes performChange show the loading indicator for the request it
                // starts.
                performChange(true);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels outstanding requests so no callback runs against a destroyed fragment, where
        // getActivity() would no longer return the host.
        cancelPendingRequest();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void performChange(boolean showNotice) {
        // Without server info the method returns silently, before the flag is set or any loading
        // indicator appears.
        final ServerAddress serverAddress = SessionUtil.getServerInfo(getActivity());
        if (serverAddress == null)
            return;

        if (requesting)
            return;

        // Both fields must be non-empty; for example, an empty new password shows the login error
        // toast and sends nothing.
        if (TextUtils.isEmpty(currentPasswordField.getText().toString())
                || TextUtils.isEmpty(newPasswordField.getText().toString())) {
            Toast.makeText(getActivity(),
                    R.string.login_error_msg,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Set only after every early return, so a failed check never leaves the flag stuck at
        // true.
        requesting = true;

        if (showNotice)
            loadingWidget.showDefaultLoading();

        String sessionId = SessionUtil.getSessionId(getActivity());
        // Not logged in means two chained requests: the token request's success listener starts
        // the password change.
        if (!SessionUtil.isLoggedIn(getActivity())) {
            // obtain groupware credentials first, then change the password
            Request<AccountCredentials> request = new TokenRequest(serverAddress.getHost(),
                    sessionId,
                    new Response.Listener<AccountCredentials>() {
                @Override
                public void onResponse(AccountCredentials response) {
                    // The fetched password and account name are saved first, then passed as the
                    // accountName and sessionId arguments of the change request.
                    SessionUtil.saveGroupwareSession(getActivity(), response.getPassword(), response.getAccountName());
                    requestPasswordChange(serverAddress.getHost(), response.getAccountName(), response.getPassword());
                }
            },
                    new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger2.error("SettingExtensionProfileChangePasswordFragment", error.getMessage());

                    // Only an error with an empty message stops MessengerCenterService; any error
                    // still hides loading, shows a toast and clears the flag.
                    if (TextUtils.isEmpty(error.getMessage())) {
                        MessengerCenterService.stopService(getActivity());
                    }
                    loadingWidget.hide();

                    Toast.makeText(getActivity(),
                            R.string.err_groupware_server_error,
                            Toast.LENGTH_SHORT).show();
                    requesting = false;
                }
            });
            request.setTag(mRequestTag);
            RequestManager.getInstance(getActivity()).add(request);
        }
        else {
            // The logged-in path skips the token round trip and uses the stored account name and
            // mail key as credentials.
            String extension = SessionUtil.getAccountName(getActivity());
            String mailKey = SessionUtil.getMailKey(getActivity());
            requestPasswordChange(serverAddress.getHost(), extension, mailKey);
        }
    }

    /**
     * Arguments are attached only when non-null; a null bundle leaves the fragment with no
     * arguments.
     */
    public static ChangePasswordFragment newInstance(Bundle arguments) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        if (arguments != null)
            fragment.setArguments(arguments);
        return fragment;
    }

    private void requestPasswordChange(final String groupwareServer,
                                       String accountName,
                                       String sessionId) {

        // The new password is read once and captured by the success listener, so the saved value
        // matches what was sent even if the field changes meanwhile.
        String newPassword = newPasswordField.getText().toString();
        Request<ChangeGroupwarePasswordResponse> request = new ChangeGroupwarePasswordRequest(
                groupwareServer,
                accountName,
                sessionId,
                currentPasswordField.getText().toString(),
                newPassword,
                new Response.Listener<ChangeGroupwarePasswordResponse>() {
            @Override
            public void onResponse(ChangeGroupwarePasswordResponse response) {

                // On success the new password is stored both through SessionUtil and as the
                // AuthSession session key.
                if (response.isSuccess()) {
                    Toast.makeText(getActivity(),
                            R.string
                            .setting_extension_title_change_groupware_new_password_success,
                            Toast.LENGTH_SHORT).show();

                    SessionUtil.savePassword(getActivity(), newPassword);
                    AuthSession.getInstance(getContext()).saveSessionKey(newPassword);
                }
                else {
                    // A failure with no server message falls back to the does-not-match string;
                    // otherwise the server's own message is shown.
                    if (TextUtils.isEmpty(response.getMsg())) {
                        Toast.makeText(getActivity(),
                                R.string
                                .setting_extension_title_change_groupware_new_password_does_not_match,
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getActivity(),
                                response.getMsg(),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Both outcomes hide loading and reset the flag so the user can try again.
                loadingWidget.hide();
                requesting = false;
            }
        },
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.error("SettingExtensionProfileChangePasswordFragment", error.getMessage() + " " + error.getClass().getName());
                // An auth failure overwrites the stored groupware session with empty strings
                // before the generic error toast is shown.
                if (error instanceof AuthFailureError) {
                    Logger2.error("SettingExtensionProfileChangePasswordFragment", "Un authority");
                    // clear the stored groupware session
                    SessionUtil.saveGroupwareSession(getActivity(), "", "");
                }
                loadingWidget.hide();

                Toast.makeText(getActivity(),
                        R.string.err_groupware_server_error,
                        Toast.LENGTH_SHORT).show();
                requesting = false;
            }
        });
        // Tagged like the token request, so cancelPendingRequest also removes this request.
        request.setTag(mRequestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /**
     * Declares no methods; it is only needed because onAttach casts the host activity to it.
     */
    public interface ChangePasswordHost {
    }
}
