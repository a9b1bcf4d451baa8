/*
 * Shows one patient's details and photos, fetched from the server for the patient id and room key
 * in the fragment arguments. onCreate makes a random request id, onCreateView binds the views and
 * photo grid, and onActivityCreated reads the arguments and starts the first load. loadDetail
 * sends PatientDetailRequest, and its callback posts to a Handler so that showDetail or the error
 * toast runs on the handler's thread. Photo taps go from PatientPhotoAdapter through this fragment
 * to the host activity, which must implement OnPhotoSelectedListener. The request id is used in
 * onDestroy and onDetach to cancel a request still in flight.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import com.android.volley.Response;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.client.fire119.patient.PatientDetailRequest;
import com.miraria.globalmessenger.client.fire119.patient.PatientDetailResponse;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.lib.pjsipclient.util.DeviceUtils;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;
import com.garteno.lib.widget.popupmenuchat.GridSpacingItemDecoration;

import java.util.List;
import java.util.UUID;

import app.messenger.BaseJsonRequest;
import app.messenger.HttpClientProvider;
import app.messenger.PatientPhotoAdapter;
import app.messenger.RequestManager;
import app.messenger.WarningOverlayBase;

/**
 * Implements the adapter's click callback only to pass taps on to the host's listener.
 */
public class PatientDetailFragment extends WarningOverlayBase implements PatientPhotoAdapter.PhotoClickListener {
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Wraps all the detail rows, and is made visible only once showDetail receives a row.
     */
    private ViewGroup detailContainer;
    /**
     * Each row container below pairs with a TextView field of the same prefix. showDetail hides
     * the whole row when that value is empty.
     */
    private ViewGroup genderContainer;
    private ViewGroup ageContainer;
    private ViewGroup triageContainer;
    private ViewGroup symptomContainer;
    private ViewGroup hospitalContainer;
    private ViewGroup accidentContainer;
    private ViewGroup addressContainer;
    private ViewGroup fireStationContainer;
    private ViewGroup safetyContainer;
    private ViewGroup areaContainer;
    private ViewGroup bloodPressureContainer;
    private ViewGroup breathContainer;
    private ViewGroup pulseContainer;
    private ViewGroup spo2Container;
    private ViewGroup bodyTemperatureContainer;

    private TextView genderText;
    private TextView ageText;
    private TextView triageText;
    private TextView symptomText;
    private TextView hospitalText;
    private TextView accidentText;
    private TextView addressText;
    private TextView fireStationText;
    private TextView safetyText;
    private TextView areaText;
    private TextView bloodPressureText;
    private TextView breathText;
    private TextView pulseText;
    private TextView spo2Text;
    private TextView bodyTemperatureText;

    /**
     * Made visible when the server reports failure or returns no row.
     */
    private TextView noFileText;
    private ColorProgressBar progressBar;
    private RecyclerView photoRecyclerView;

    /**
     * Both come from the arguments in onActivityCreated, and both are sent with every detail
     * request.
     */
    private String patientId;
    private String roomKey;
    /**
     * Random per fragment instance, so cancelling by this tag touches only this fragment's
     * requests.
     */
    private String requestId;

    private PatientPhotoAdapter photoAdapter;
    /**
     * Set from the host in onAttach and cleared in onDetach. Photo taps that arrive while it is
     * null are dropped.
     */
    private OnPhotoSelectedListener listener;
    /**
     * A no-argument Handler is bound to the looper of the thread that constructs the fragment. The
     * request callbacks post through it, so view updates run on that thread.
     */
    private Handler handler = new Handler();

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(List<String> photos, int position);
    }

    /**
     * Cancels every request in the shared Volley queue that is tagged with this fragment's
     * requestId.
     */
    private void cancelRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestId);
    }

    /**
     * The null check covers calls made before onCreateView has bound the layout.
     */
    public void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments no adapter or refresh listener is set and nothing loads, so the screen
        // stays as inflated.
        if (getArguments() != null) {
            patientId = getArguments().getString("BUNDLE_KEY_ID");
            roomKey = getArguments().getString("BUNDLE_KEY_ROOM_KEY");

            // The adapter must be attached after onCreateView has created photoRecyclerView, which
            // this lifecycle order guarantees.
            photoAdapter = new PatientPhotoAdapter(getContext(), GlideHelper.getGlideRequests(this));
            photoAdapter.setListener(this);
            photoRecyclerView.setAdapter(photoAdapter);
            // A pull-to-refresh reloads without the progress bar, because the swipe spinner
            // already shows activity.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadDetail(false);
                }
            });
            // The first load passes true so the centre progress bar shows until the response
            // arrives.
            loadDetail(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // OnPhotoSelectedListener.
        listener = (OnPhotoSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Made here, before any view exists, so it is already set when loadDetail passes it with
        // the first request.
        requestId = UUID.randomUUID().toString();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_patient_history_detail, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        genderText = (TextView) view.findViewById(R.id.tv_patient_detail_gender);
        ageText = (TextView) view.findViewById(R.id.tv_patient_detail_age);
        triageText = (TextView) view.findViewById(R.id.tv_patient_detail_triage);
        symptomText = (TextView) view.findViewById(R.id.tv_patient_detail_symptom);
        hospitalText = (TextView) view.findViewById(R.id.tv_patient_detail_hospital);
        accidentText = (TextView) view.findViewById(R.id.tv_patient_detail_accident);
        addressText = (TextView) view.findViewById(R.id.tv_patient_detail_address);
        fireStationText = (TextView) view.findViewById(R.id.tv_patient_detail_fire_station);
        safetyText = (TextView) view.findViewById(R.id.tv_patient_detail_safety);
        areaText = (TextView) view.findViewById(R.id.tv_patient_detail_area);
        bloodPressureText = (TextView) view.findViewById(R.id.tv_patient_detail_blood_pressure);
        breathText = (TextView) view.findViewById(R.id.tv_patient_detail_breath);
        pulseText = (TextView) view.findViewById(R.id.tv_patient_detail_pulse);
        spo2Text = (TextView) view.findViewById(R.id.tv_patient_detail_spo2);
        bodyTemperatureText = (TextView) view.findViewById(R.id.tv_patient_detail_body_temper);
        noFileText = (TextView) view.findViewById(R.id.sop_file_nofile);

        detailContainer = (ViewGroup) view.findViewById(R.id.vg_detail_data);
        genderContainer = (ViewGroup) view.findViewById(R.id.vg_detail_gender);
        ageContainer = (ViewGroup) view.findViewById(R.id.vg_detail_age);
        triageContainer = (ViewGroup) view.findViewById(R.id.vg_detail_triage);
        symptomContainer = (ViewGroup) view.findViewById(R.id.vg_detail_symptom);
        hospitalContainer = (ViewGroup) view.findViewById(R.id.vg_detail_hospital);
        accidentContainer = (ViewGroup) view.findViewById(R.id.vg_detail_accident);
        addressContainer = (ViewGroup) view.findViewById(R.id.vg_detail_address);
        fireStationContainer = (ViewGroup) view.findViewById(R.id.vg_detail_fire_station);
        safetyContainer = (ViewGroup) view.findViewById(R.id.vg_detail_safety);
        areaContainer = (ViewGroup) view.findViewById(R.id.vg_detail_area);
        bloodPressureContainer = (ViewGroup) view.findViewById(R.id.vg_detail_blood);
        breathContainer = (ViewGroup) view.findViewById(R.id.vg_detail_breath);
        pulseContainer = (ViewGroup) view.findViewById(R.id.vg_detail_pulse);
        spo2Container = (ViewGroup) view.findViewById(R.id.vg_detail_spo2);
        bodyTemperatureContainer = (ViewGroup) view.findViewById(R.id.vg_detail_body_temper);

        progressBar = (ColorProgressBar) view.findViewById(R.id.progress_bar_etc);

        photoRecyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        FileTypeUtil.getDoubleMinDisplaySize(getActivity());
        // Tablets get 6 photo columns and other screens 4. The same count goes to the spacing
        // decoration so its gaps line up with the grid.
        int numberColumns = DeviceUtils.isTabletScreen(getContext()) ? 6 : 4;
        photoRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), numberColumns));
        // The gap is 2dp converted to pixels for this screen's density.
        photoRecyclerView.addItemDecoration(new GridSpacingItemDecoration(numberColumns, ChatUtils.dpToPx(getContext(), 2), true));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels through the Volley request queue, while onDetach cancels the same tag through
        // HttpClientProvider.
        cancelRequest();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops later photo taps from reaching an activity this fragment has left.
        listener = null;

        HttpClientProvider.cancelByTag(requestId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Packs the id and room key under the keys that onActivityCreated reads back.
     */
    public static PatientDetailFragment newInstance(String id, String roomKey) {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_KEY_ID", id);
        bundle.putString("BUNDLE_KEY_ROOM_KEY", roomKey);
        return newInstance(bundle);
    }

    public static PatientDetailFragment newInstance(Bundle bundle) {

        PatientDetailFragment fragment = new PatientDetailFragment();
        // A null bundle leaves the fragment without arguments, so onActivityCreated skips loading.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    private void loadDetail(boolean forceRefresh) {

        // For example, loadDetail(true) shows the bar and loadDetail(false) hides it. Both
        // callbacks hide it again when the request finishes.
        progressBar.setVisibility(forceRefresh ? View.VISIBLE : View.GONE);
        // A new request is built on every call, with the current patientId and roomKey.
        PatientDetailRequest patientDetailRequest = new PatientDetailRequest(getContext(), patientId, roomKey);
        patientDetailRequest.requestWithCallBack(new BaseJsonRequest.ResponseCallback<PatientDetailResponse>() {
            @Override
            public void onError(final Exception e) {
                e.printStackTrace();
                // The callback may run off the handler's thread, so all view work is posted to it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        stopRefreshing();
                        Logger2.logError("SOPCategoryFragment", e.getMessage() + " " + e.getClass().getName());
                        // getActivity() may be null if the fragment was detached before this runs,
                        // since the posted runnable is not removed, so the toast is skipped then.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final PatientDetailResponse response) {
                // response is final so the posted runnable can read it after this method returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        stopRefreshing();
                        // A failed response and a successful one without a row both end with only
                        // the no-file text shown.
                        if (response.isSuccess()) {
                            if (response.getRow() != null) {
                                showDetail(response.getRow());
                            } else {
                                noFileText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            noFileText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, requestId);
    }

    @Override
    public void onPhotoSelected(List<String> urls, int position) {
        if (listener != null) {
            listener.onPhotoSelected(urls, position);
        }
    }

    /**
     * Fills each detail row from the response row. Since every field is checked, a refresh that
     * clears a value hides its row.
     */
    private void showDetail(PatientDetailResponse.RowBean data) {
        // A null row changes nothing; loadDetail already handles a null row before calling here.
        if (data != null) {
            detailContainer.setVisibility(View.VISIBLE);
            // Each container is hidden when its value is empty and shown again when a refresh
            // fills it.
            if (TextUtils.isEmpty(data.getGender())) {
                genderContainer.setVisibility(View.GONE);
            } else {
                genderContainer.setVisibility(View.VISIBLE);
                genderText.setText(data.getGender());
            }
            if (TextUtils.isEmpty(data.getAge())) {
                ageContainer.setVisibility(View.GONE);
            } else {
                ageContainer.setVisibility(View.VISIBLE);
                ageText.setText(data.getAge());
            }
            if (TextUtils.isEmpty(data.getTriage())) {
                triageContainer.setVisibility(View.GONE);
            } else {
                triageContainer.setVisibility(View.VISIBLE);
                triageText.setText(data.getTriage());
            }

            if (TextUtils.isEmpty(data.getSymptom())) {
                symptomContainer.setVisibility(View.GONE);
            } else {
                symptomContainer.setVisibility(View.VISIBLE);
                symptomText.setText(data.getSymptom());
            }
            if (TextUtils.isEmpty(data.getTransferred_hospital())) {
                hospitalContainer.setVisibility(View.GONE);
            } else {
                hospitalContainer.setVisibility(View.VISIBLE);
                hospitalText.setText(data.getTransferred_hospital());
            }

            if (TextUtils.isEmpty(data.getCause_of_accident())) {
                accidentContainer.setVisibility(View.GONE);
            } else {
                accidentContainer.setVisibility(View.VISIBLE);
                accidentText.setText(data.getCause_of_accident());
            }
            if (TextUtils.isEmpty(data.getAddress())) {
                addressContainer.setVisibility(View.GONE);
            } else {
                addressContainer.setVisibility(View.VISIBLE);
                addressText.setText(data.getAddress());
            }
            if (TextUtils.isEmpty(data.getFire_station())) {
                fireStationContainer.setVisibility(View.GONE);
            } else {
                fireStationContainer.setVisibility(View.VISIBLE);
                fireStationText.setText(data.getFire_station());
            }
            if (TextUtils.isEmpty(data.getSafety())) {
                safetyContainer.setVisibility(View.GONE);
            } else {
                safetyContainer.setVisibility(View.VISIBLE);
                safetyText.setText(data.getSafety());
            }

            if (TextUtils.isEmpty(data.getSafety())) {
                safetyContainer.setVisibility(View.GONE);
            } else {
                safetyText.setText(data.getSafety());
            }
            if (TextUtils.isEmpty(data.getArea())) {
                areaContainer.setVisibility(View.GONE);
            } else {
                areaContainer.setVisibility(View.VISIBLE);
                areaText.setText(data.getArea());
            }
            if (TextUtils.isEmpty(data.getBlood_pressure())) {
                bloodPressureContainer.setVisibility(View.GONE);
            } else {
                bloodPressureContainer.setVisibility(View.VISIBLE);
                bloodPressureText.setText(data.getBlood_pressure());
            }

            if (TextUtils.isEmpty(data.getBreath())) {
                breathContainer.setVisibility(View.GONE);
            } else {
                breathContainer.setVisibility(View.VISIBLE);
                breathText.setText(data.getBreath());
            }
            if (TextUtils.isEmpty(data.getPulse())) {
                pulseContainer.setVisibility(View.GONE);
            } else {
                pulseContainer.setVisibility(View.VISIBLE);
                pulseText.setText(data.getPulse());
            }
            if (TextUtils.isEmpty(data.getSpo2())) {
                spo2Container.setVisibility(View.GONE);
            } else {
                spo2Container.setVisibility(View.VISIBLE);
                spo2Text.setText(data.getSpo2());
            }

            if (TextUtils.isEmpty(data.getBody_temperature())) {
                bodyTemperatureContainer.setVisibility(View.GONE);
            } else {
                bodyTemperatureContainer.setVisibility(View.VISIBLE);
                bodyTemperatureText.setText(data.getBody_temperature());
            }

            // An empty photo list leaves the adapter's earlier photos in place rather than
            // clearing them.
            if (data.getPhoto().size() > 0) {
                photoAdapter.setPhotos(data.getPhoto());
            }
        }
    }
}
