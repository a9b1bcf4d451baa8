/*
 * Shows one alarm's detail, which it fetches from the server by the DSR sequence passed in the
 * arguments bundle. onCreateView binds the views. onActivityCreated reads the sequence, wires
 * pull-to-refresh and the phone-number tap, and starts loadDetail. loadDetail sends a Volley
 * request tagged with a per-instance UUID, and its response handler hands the row to showDetail,
 * which hides each optional field group whose value is empty. A tapped phone number goes to the
 * host activity through CallNumberListener, which the host must implement, and onDestroy cancels
 * any request still pending under the tag.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.alarm_history;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.WarningOverlayBase;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.pushalarm119.GetPushAlarmDetail119;
import com.miraria.globalmessenger.client.fire119.pushalarm119.PushAlarmDetailResponse;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.UUID;

public class AlarmDetailFragment extends WarningOverlayBase {

    /**
     * Sequence of the alarm to fetch, read from the arguments in onActivityCreated; it is null if
     * the bundle holds no such key.
     */
    private String dsrSeq;
    /**
     * Random UUID set in onCreate and put on every request this fragment queues, so cancelRequests
     * drops only this instance's requests and not those of other screens sharing the queue.
     */
    private String requestTag;

    private TextView dsrSeqText;
    private TextView regDtimeText;
    private TextView callNameText;
    private TextView gisXText;
    private TextView gisYText;
    private TextView callNumberText;
    private TextView fullAddrText;
    private TextView callContentText;
    private TextView radioChText;
    private TextView noFileText;
    private ViewGroup callNameGroup;
    private ViewGroup fullAddrGroup;
    private ViewGroup callContentGroup;
    private ViewGroup gisXGroup;
    private ViewGroup gisYGroup;
    private ViewGroup telGroup;
    private ViewGroup radioChGroup;
    private SwipeRefreshLayout swipeRefresh;
    private ColorProgressBar progressBar;
    /**
     * Host activity, cast in onAttach and cleared in onDetach, so a tap on the phone number is
     * ignored while the fragment is detached.
     */
    private CallNumberListener callListener;

    /**
     * Wraps the sequence in a bundle under the key that onActivityCreated reads back.
     */
    public static AlarmDetailFragment newInstanceWithDsrSeq(String dsrSeq) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_KEY_DSR_SEQ", dsrSeq);
        return newInstance(args);
    }

    /**
     * A null bundle leaves the fragment without arguments, and then onActivityCreated sets up no
     * listeners and loads nothing.
     */
    public static AlarmDetailFragment newInstance(Bundle args) {
        AlarmDetailFragment fragment = new AlarmDetailFragment();
        if (args != null) fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views used below were bound in onCreateView, which runs before onActivityCreated, so
        // the fields are set here.
        if (getArguments() != null) {
            dsrSeq = getArguments().getString("BUNDLE_KEY_DSR_SEQ");
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh passes false because the swipe spinner already shows
                    // progress, so the centre bar stays hidden.
                    loadDetail(false);
                }
            });
            callNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callListener != null) {
                        // The number is read from the view rather than from the response, so it is
                        // whatever showDetail last set, as plain text without the underline span.
                        callListener.onCallNumberClick(callNumberText.getText().toString());
                    }
                }
            });
            // The first load shows the centre progress bar.
            loadDetail(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host activity implements CallNumberListener.
        callListener = (CallNumberListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        requestTag = UUID.randomUUID().toString();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm_history_detail, container, false);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        dsrSeqText = rootView.findViewById(R.id.tv_dsr_seq);
        regDtimeText = rootView.findViewById(R.id.tv_reg_dtime);
        callNameText = rootView.findViewById(R.id.tv_call_name);
        callNumberText = rootView.findViewById(R.id.tv_call_tel);
        fullAddrText = rootView.findViewById(R.id.tv_full_addr);
        callContentText = rootView.findViewById(R.id.tv_call_content);
        noFileText = rootView.findViewById(R.id.sop_file_nofile);
        progressBar = rootView.findViewById(R.id.progress_bar_etc);
        radioChText = rootView.findViewById(R.id.tv_radio_ch);
        gisXText = rootView.findViewById(R.id.tv_call_gis_x);
        gisYText = rootView.findViewById(R.id.tv_call_gis_y);
        ViewGroup vgSeq = rootView.findViewById(R.id.vg_seq);
        ViewGroup vgDatetime = rootView.findViewById(R.id.vg_dtime);
        callNameGroup = rootView.findViewById(R.id.vg_name);
        telGroup = rootView.findViewById(R.id.vg_tel);
        fullAddrGroup = rootView.findViewById(R.id.vg_fulladdress);
        callContentGroup = rootView.findViewById(R.id.vg_call_content);
        radioChGroup = rootView.findViewById(R.id.vg_radio_ch);
        gisXGroup = rootView.findViewById(R.id.vg_call_gis_x);
        gisYGroup = rootView.findViewById(R.id.vg_call_gis_y);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the list title for the screen shown after this fragment goes. The activity may
        // already be gone, hence the null check.
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.fireman_menu_push_alarm));
        }
        // Cancelled requests deliver no callback, so no handler runs against this destroyed
        // fragment's views.
        cancelRequests();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.fireman_menu_push_alarm_detail);
        }
    }

    private void cancelRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
    }

    /**
     * Session credentials are read on each call, so a refresh uses the current session values.
     */
    private void loadDetail(boolean displayProgress) {
        String auth_key = SessionUtil.getAuthKey(getContext());
        String hmail_key = SessionUtil.getHMailKey(getContext());
        String session_id = SessionUtil.getSessionId(getContext());
        progressBar.setVisibility(displayProgress ? View.VISIBLE : View.GONE);
        Request<PushAlarmDetailResponse> getPushAlarmDetail119Request = new GetPushAlarmDetail119(getContext(),
                session_id, hmail_key,  dsrSeq, auth_key,
                new Response.Listener<PushAlarmDetailResponse>() {
                    @Override
                    public void onResponse(PushAlarmDetailResponse response) {
                        progressBar.setVisibility(View.GONE);
                        // The swipe spinner is cleared on both outcomes, however the load was
                        // started.
                        stopRefreshing();
                        // A failed result and a success without rows both show the empty-state
                        // text, and the detail views keep whatever they held.
                        if (response.isSuccess()) {
                            if (response.getRows() != null) {
                                showDetail(response.getRows());
                            } else {
                                noFileText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            noFileText.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        stopRefreshing();
                        // Logs the message with the exception class, then shows a short toast; the
                        // detail views are left as they were.
                        Logger2.logError("SOPCategoryFragment", error.getMessage() + " " + error.getClass().getName());
                        Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                    }
                });
        // The tag is set before queueing so that cancelAll in cancelRequests can match this
        // request.
        getPushAlarmDetail119Request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(getPushAlarmDetail119Request);
    }

    /**
     * The null check covers calls made before onCreateView has bound the layout.
     */
    public void stopRefreshing() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Sequence and registration time are always set. Every other field has a group that is shown
     * only when its value is non-empty, and TextUtils.isEmpty treats null and "" alike; for
     * example, a null CALL_NAME hides the whole name row.
     */
    private void showDetail(PushAlarmDetailResponse.PushAlarmDetail detail) {
        if (detail != null) {
            dsrSeqText.setText(detail.getDSR_SEQ());
            regDtimeText.setText(TimeUtils.formatCompactDateTime(detail.getREG_DTIME()));
            if (TextUtils.isEmpty(detail.getCALL_NAME())) {
                callNameGroup.setVisibility(View.GONE);
            } else {
                callNameGroup.setVisibility(View.VISIBLE);
                callNameText.setText(detail.getCALL_NAME());
            }

            if (!TextUtils.isEmpty(detail.getCALL_TEL())) {
                telGroup.setVisibility(View.VISIBLE);
                // Underlines the whole number, from index 0 to its length, to mark it as tappable;
                // the click itself was wired in onActivityCreated.
                SpannableString str = new SpannableString(detail.getCALL_TEL());
                str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
                callNumberText.setText(str);
            } else {
                telGroup.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(detail.getFULL_ADDR())) {
                fullAddrGroup.setVisibility(View.GONE);
            } else {
                fullAddrGroup.setVisibility(View.VISIBLE);
                fullAddrText.setText(detail.getFULL_ADDR());
            }

            if (TextUtils.isEmpty(detail.getCALL_CONTENT())) {
                callContentGroup.setVisibility(View.GONE);
            } else {
                callContentGroup.setVisibility(View.VISIBLE);
                callContentText.setText(detail.getCALL_CONTENT());
            }

            if (TextUtils.isEmpty(detail.getRADIO_CH())) {
                radioChGroup.setVisibility(View.GONE);
            } else {
                radioChGroup.setVisibility(View.VISIBLE);
                radioChText.setText(detail.getRADIO_CH());
            }

            if (TextUtils.isEmpty(detail.getGIS_X())) {
                gisXGroup.setVisibility(View.GONE);
            } else {
                gisXGroup.setVisibility(View.VISIBLE);
                gisXText.setText(detail.getGIS_X());
            }

            if (TextUtils.isEmpty(detail.getGIS_Y())) {
                gisYGroup.setVisibility(View.GONE);
            } else {
                gisYGroup.setVisibility(View.VISIBLE);
                gisYText.setText(detail.getGIS_Y());
            }
        }
    }

    /**
     * Implemented by the host activity to act on a tapped phone number.
     */
    public interface CallNumberListener {
        void onCallNumberClick(String number);
    }
}
