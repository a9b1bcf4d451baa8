/*
 * Shows a pull-to-refresh list of helper users in a title-less dialog and reports the one the user
 * taps. The list is always copied from the shared GroupChecker.helperList. It is copied once when
 * the activity is created and again whenever a local broadcast announces a new helper list. A
 * swipe triggers that broadcast by asking MessengerCenterService to fetch the list for the parent
 * key. The receiver is registered in onAttach and unregistered in onDetach, and the host context
 * must implement CallerHelperListener because onAttach casts it.
 */
package app.messenger;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.StatusApplication;

import java.util.Vector;

/**
 * A simple {@link BaseDialogFragment} subclass.
 */
public class CallerHelperDialogFragment extends BaseDialogFragment implements CallerHelperAdapter.OnItemClickListener {
    /**
     * Implemented by the host, which receives the helper chosen from the list.
     */
    public interface CallerHelperListener {
        void onHelperSelected(RosterUser rosterUser);
    }

    private CallerHelperAdapter adapter;
    private Vector<RosterUser> items;
    private RecyclerView recyclerView;
    /**
     * Taken from the arguments given to newInstance and sent with every refresh request.
     */
    private String parentKey;
    private Button cancelButton;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set to the host in onAttach and cleared in onDetach, so taps after detaching are dropped.
     */
    private CallerHelperListener listener;
    private StatusApplication statusApplication;

    /**
     * The parent key is stored in the arguments Bundle, so it survives the system recreating the
     * fragment.
     */
    public static CallerHelperDialogFragment newInstance(String parentKey) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_PARENT_KEY", parentKey);
        return create(args);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the views it wires up have already been looked up.
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            parentKey = getArguments().getString("BUNDLE_PARENT_KEY");
        }

        items = new Vector<RosterUser>();
        // The adapter gets its own Vector filled from the shared helperList, not the shared list
        // itself.
        items.addAll(GroupChecker.helperList);
        adapter = new CallerHelperAdapter(getContext(), GlideHelper.getGlideRequests(this));
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This only sends the request. The spinner keeps turning until helperListReceiver
                // gets the reply broadcast.
                MessengerCenterService.sendCjHelperList(getContext(), parentKey);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(helperListReceiver, new IntentFilter("com.miraria.globalmessenger.action.broadcast.cj.helper.list"));
        // If the host does not implement CallerHelperListener, this cast throws
        // ClassCastException. It also replaces any listener given earlier through setListener.
        listener = (CallerHelperListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why this
        // happens right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_caller_helper_dialog, container, false);
        statusApplication = view.findViewById(R.id.tv_status_application);
        statusApplication.setLoadedContact(false);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        // These views must be looked up here, because onActivityCreated and helperListReceiver use
        // them without null checks.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView_caller_helper);
        cancelButton = (Button) view.findViewById(R.id.bt_cancel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayout.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Pairs with the registration in onAttach, so broadcasts stop reaching a detached
        // fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(helperListReceiver);
    }

    @Override
    public void onItemClick(RosterUser item) {
        if (listener != null) {
            listener.onHelperSelected(item);
        }
    }

    /**
     * Replaces the listener, but the next onAttach overwrites it with the host.
     */
    public void setListener(CallerHelperListener listener) {
        this.listener = listener;
    }

    private static CallerHelperDialogFragment create(Bundle bundle) {
        CallerHelperDialogFragment fragment = new CallerHelperDialogFragment();
        if (bundle != null) fragment.setArguments(bundle);
        return fragment;
    }

    private BroadcastReceiver helperListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only this action, so the check mainly guards against other
            // intents.
            if ("com.miraria.globalmessenger.action.broadcast.cj.helper.list".equals(action)) {
                items = new Vector<RosterUser>();
                items.addAll(GroupChecker.helperList);
                adapter.setItems(items);
                // Stops the refresh spinner that the swipe started.
                swipeRefresh.setRefreshing(false);
            }
        }
    };
}
