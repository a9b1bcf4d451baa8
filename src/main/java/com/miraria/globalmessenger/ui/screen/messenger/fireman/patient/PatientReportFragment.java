/*
 * Shows one room's patient reports as a paged list, with gender and triage totals above it, and
 * passes a tapped report's id to the host. onCreateView wires the swipe-to-refresh layout, the
 * recycler view and the count labels. onActivityCreated then loads page 1 with the full-screen
 * loading widget and lets load-more fetch further pages. loadData sends one request at a time,
 * guarded by isLoading, and posts both callbacks through handler; onLoadFinished clears the
 * loading state before any result is rendered. Every request carries this instance's UUID tag so
 * onDetach can cancel them, and onAttach needs a host that implements PatientSelectListener.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.patient.PatientGetListRequest;
import com.miraria.globalmessenger.client.fire119.patient.PatientReportListResponse;
import com.miraria.globalmessenger.ui.component.LoadingWidget;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.messenger.BaseJsonRequest;
import app.messenger.HttpClientProvider;
import app.messenger.PatientReportAdapter;
import app.messenger.WarningOverlayBase;

public class PatientReportFragment extends WarningOverlayBase implements PatientReportAdapter.OnReportClickListener {

    private PatientSelectListener listener;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar bottomProgress;
    private LoadMoreRecycleUniversalView recyclerView;
    private PatientReportAdapter recordAdapter;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment; request callbacks post their view updates through it.
     */
    private Handler handler = new Handler();
    /**
     * One-based page number. First load and refresh set it to 1, and load-more increments it
     * before calling loadData. The callbacks read it when they run, so it decides whether a
     * response is appended or treated as a first page.
     */
    private int page;
    /**
     * True from the start of a request until onLoadFinished; while set, loadData, refresh and
     * load-more start no further request.
     */
    private boolean isLoading;
    /**
     * Random per onCreate and passed with every request, so cancelByTag in onDetach affects only
     * this instance's requests.
     */
    private String requestTag;
    protected LoadingWidget loadingView;
    private TextView totalCountView;
    private TextView maleCountView;
    private TextView femaleCountView;
    private TextView triageTotalView;

    /**
     * The room key goes into the arguments; loadData sends nothing when it is missing or empty.
     */
    public static PatientReportFragment newInstance(String roomKey) {
        PatientReportFragment fragment = new PatientReportFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_ROOM_KEY", roomKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        page = 1;
        // Passing true shows the full-screen loading widget; refresh and load-more pass false
        // because they have their own indicators.
        loadData(true);

        recyclerView.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnRecycleLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // During a request the page is not advanced; finishLoading still releases the
                // view's load-more state so a later scroll can trigger it again.
                if (!isLoading) {
                    bottomProgress.setVisibility(View.VISIBLE);
                    page++;
                    loadData(false);
                } else {
                    recyclerView.finishLoading();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement
        // PatientSelectListener.
        listener = (PatientSelectListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = UUID.randomUUID().toString();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_information_report, container, false);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        bottomProgress = view.findViewById(R.id.progress_bar_image_bottom);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a request only stops the spinner; the running request's callback
                // redraws the list.
                if (isLoading) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    // Refresh restarts at page 1, so showResponse gets isLoadmore false and
                    // redraws the header counts along with the list.
                    page = 1;
                    loadData(false);
                }
            }
        });

        recyclerView = view.findViewById(R.id.recycle_view);

        recordAdapter = new PatientReportAdapter(getContext());
        recordAdapter.setOnReportClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(recordAdapter);

        loadingView = new LoadingWidget();
        loadingView.bindViews(view, R.id.loading_bar);

        totalCountView = view.findViewById(R.id.tv_total);
        maleCountView = view.findViewById(R.id.tv_gender_male);
        femaleCountView = view.findViewById(R.id.tv_gender_female);
        triageTotalView = view.findViewById(R.id.tv_triage_total);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Cancels any request still tagged with this fragment's tag once it leaves its host.
        HttpClientProvider.cancelByTag(requestTag);
    }

    void loadData(boolean showProgress) {

        // These early returns happen before isLoading is set, so a skipped load leaves later loads
        // unblocked.
        if (getArguments() == null) {
            return;
        }

        final String roomKey = getArguments().getString("EXTRA_ROOM_KEY");

        if (TextUtils.isEmpty(roomKey)) {
            return;
        }

        if (isLoading) {
            return;
        }
        isLoading = true;
        if (showProgress) {
            loadingView.showDefaultLoading();
        }
        // The four empty strings are passed as they stand; 20 is the page size and page the page
        // wanted.
        PatientGetListRequest request = new PatientGetListRequest(getContext(), "",
                "", "", "", 20, page, roomKey);
        request.requestWithCallBack(new BaseJsonRequest.ResponseCallback<PatientReportListResponse>() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs first in both callbacks so isLoading is cleared even on failure.
                        // After an error load-more is switched off until a successful response
                        // with rows turns it back on.
                        onLoadFinished();
                        swipeRefresh.setRefreshing(false);
                        loadingView.showDefaultMessage();
                        recyclerView.setCanLoadMore(false);
                        recyclerView.finishLoading();
                        Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(final PatientReportListResponse response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFinished();
                        if (response.isSuccess()) {
                            // page > 1 marks a following page; for example, after two load-mores
                            // page is 3, and the rows are passed with isLoadmore true.
                            showResponse(response,page > 1);
                            // A non-empty page keeps load-more on. An empty one switches it off
                            // and, on page 1, shows the default message as the empty state.
                            if (response.getRows() !=null && response.getRows().size() > 0) {
                                recyclerView.setCanLoadMore(true);
                            } else {
                                if (page == 1) {
                                    loadingView.showDefaultMessage();
                                }
                                recyclerView.setCanLoadMore(false);
                            }
                        } else {
                            if (page == 1) {
                                loadingView.showDefaultMessage();
                            }
                            recyclerView.setCanLoadMore(false);
                        }
                        // Called on every path so the load-more view can leave its loading state.
                        recyclerView.finishLoading();
                    }
                });
            }
        }, requestTag);
    }

    /**
     * Resets the loading flag and hides all three indicators; both callbacks call it before
     * rendering.
     */
    public void onLoadFinished() {
        isLoading = false;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        loadingView.hide();
        bottomProgress.setVisibility(View.GONE);
    }

    private void showResponse(PatientReportListResponse response, boolean isLoadmore) {

        // Header counts change only on a first page or refresh; following pages only add rows.
        if (!isLoadmore) {
            if (response.getCount_all_gender() != null) {
                PatientReportListResponse.CountAllGenderBean countAllGenderBean = response.getCount_all_gender();
                // The total comes from getAttr(), not from the gender bean, and is written as
                // value then unit text, e.g. 12 becomes "12 " followed by the persons string.
                totalCountView.setText(String.format(Locale.ENGLISH, "%s %s", response.getAttr().getTotal(), getString(R.string.fireman_persons)));
                maleCountView.setText(String.format(Locale.ENGLISH, "%s %s", countAllGenderBean.getMale(), getString(R.string.fireman_gender_m)));
                femaleCountView.setText(String.format(Locale.ENGLISH, "%s %s", countAllGenderBean.getFemale(), getString(R.string.fireman_gender_f)));
            }
            if (response.getCount_all_triage() != null) {
                List<PatientReportListResponse.CountAllTriageBean> triageBeans = response.getCount_all_triage();
                // Builds "name: total " for each triage entry that has a name and skips unnamed
                // ones; entries A=3 and B=5 give "A: 3 B: 5 " with a trailing space.
                StringBuilder builder = new StringBuilder();
                for (PatientReportListResponse.CountAllTriageBean triageBean : triageBeans) {
                    if (!TextUtils.isEmpty(triageBean.getName())) {
                        builder.append(triageBean.getName());
                        builder.append(": ");
                        builder.append(triageBean.getTotal());
                        builder.append(" ");
                    }
                }
                triageTotalView.setText(builder.toString());
            }
        }

        // isLoadmore tells the adapter whether these rows are a following page or a first page.
        recordAdapter.setReports(response.getRows(), isLoadmore);
    }

    @Override
    public void onReportClick(String reportId) {
        // listener is null after onDetach, so a late click is ignored.
        if (listener != null) {
            listener.onPatientSelected(reportId);
        }
    }

    /**
     * The host activity implements this to open the chosen report.
     */
    public interface PatientSelectListener {
        void onPatientSelected(String reportId);
    }
}
