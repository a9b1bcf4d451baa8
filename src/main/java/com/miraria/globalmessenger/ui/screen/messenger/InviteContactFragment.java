/*
 * Shows a searchable contact tree with check boxes and reports two things to its host: each
 * trimmed search string and, on invite, the checked users. The host must implement InviteListener
 * and must be an InviteContactActivity, because onCreateView casts getActivity() and takes the
 * tree state, the show-all flag and the permission from it. Search text goes out through
 * onSearchChanged, and a loaded tree comes back through updateList, which passes the stored
 * searchText so the adapter filters with the same key. Calls that reach the adapter before
 * onCreateView are dropped by null checks.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miraria.bravotalk.R;
import com.miraria.core.widget.treeview.TreeListView;
import com.miraria.core.widget.treeview.TreeNode;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.ArrayList;

import app.messenger.OrgTreeAdapter;
import app.messenger.ProviderRegistry;
import app.messenger.TreeNodeList;

/**
 * The contact tree of InviteContactActivity in selector mode: a search field, the organisation
 * tree with check boxes (members already in the room are preset and locked) and an invite button
 * that hands the checked contacts to the activity.
 */
public class InviteContactFragment extends Fragment {

    /**
     * onAttach picks this up only when the context implements it; otherwise both callbacks are
     * silently skipped.
     */
    public interface InviteListener {
        void onSearchChanged(String folderSearchKey);

        /**
         * userKeys and names are parallel lists, so index i of each belongs to the same checked
         * user, and a missing display name is sent as "".
         */
        void onInvite(ArrayList<String> userKeys, ArrayList<String> names);
    }

    private InviteListener listener;
    private EditText searchView;
    private TreeListView treeView;
    private OrgTreeAdapter adapter;
    /**
     * Starts as "" so updateList filters with an empty key before anything is typed; it only ever
     * holds trimmed text.
     */
    private String searchText = "";

    public static InviteContactFragment newInstance(Bundle args) {
        InviteContactFragment fragment = new InviteContactFragment();
        // A null args leaves the fragment with no arguments at all rather than an empty Bundle.
        if (args != null) fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof InviteListener) {
            listener = (InviteListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that text changes or invite taps after detach never call into an activity
        // that is gone.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_contact, container, false);
        searchView = (EditText) view.findViewById(R.id.ed_search);
        treeView = (TreeListView) view.findViewById(R.id.list_view_org_room);
        Button inviteButton = (Button) view.findViewById(R.id.bt_send);

        // A hard cast: hosting this fragment in any other activity throws ClassCastException here.
        InviteContactActivity activity = (InviteContactActivity) getActivity();
        adapter = new OrgTreeAdapter(activity, GlideHelper.getGlideRequests(this), activity.getTreeState(),
                activity.isForceShowAll(), activity.getPermission());
        adapter.setOnGroupClickListener(new OrgTreeAdapter.OnGroupClickListener() {
            @Override
            public void onGroupClick(KeywordGroup keywordGroup) {
                // A tap on a group header is routed to the adapter's toggleChecked for that group,
                // not to expand or collapse.
                adapter.toggleChecked(keywordGroup);
            }
        });
        treeView.setAdapter(adapter);
        treeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TreeNode node = (TreeNode) adapter.getItem(position);
                // Folder rows expand or collapse, and user rows toggle their check, except the
                // current user's row, which can never be toggled here. Every non-folder node is
                // cast to RosterUser.
                if (node.isFolder()) {
                    adapter.toggleExpand(node);
                } else if (!((RosterUser) node).isCurrentUser(getActivity())) {
                    adapter.toggleCheck(position);
                }
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so "  ann " and "ann" give the same key and whitespace-only input
                // counts as no search.
                searchText = s.toString().trim();
                if (listener != null) {
                    listener.onSearchChanged(searchText);
                }
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        });
        return view;
    }

    private void invite() {
        ArrayList<String> userKeys = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        // Any checked node that is not a RosterUser, such as a folder, is skipped, so only users
        // reach the lists.
        for (TreeNode node : adapter.getCheckedNodes(true)) {
            if (!(node instanceof RosterUser)) {
                continue;
            }
            RosterUser user = (RosterUser) node;
            userKeys.add(user.getUserKey());
            String name = user.getDisplayName(getActivity());
            names.add(name != null ? name : "");
        }
        // The keyboard is hidden even when no listener is attached to receive the invite.
        hideKeyboard();
        if (listener != null) {
            listener.onInvite(userKeys, names);
        }
    }

    /** Shows a loaded tree; nodes is the flat pre-order list, registry the users by key. */
    public void updateList(TreeNodeList nodes, ProviderRegistry registry) {
        // Before onCreateView the adapter is null, so a tree delivered that early is dropped and
        // not queued.
        if (adapter == null || nodes == null) {
            return;
        }
        // A null registry becomes an empty one, so the adapter always gets a non-null registry.
        adapter.setData(registry != null ? registry : new ProviderRegistry(), nodes, searchText);
    }

    /** The search text the tree was asked for; "" without one. */
    public String getSearchText2() {
        return searchText;
    }

    /** Redraws the rows, e.g. after the time-card states changed. */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Empties the tree when its loader is reset. */
    public void refreshTree() {
        if (adapter != null) {
            adapter.clearData();
        }
    }

    public void clearSearchBar() {
        // setText("") fires afterTextChanged, which reports "" to the listener; skipping it when
        // the field is already empty avoids a redundant search callback.
        if (searchView != null && !TextUtils.isEmpty(searchView.getText())) {
            searchView.setText("");
        }
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Both are needed: searchView supplies the window token and the activity supplies the
        // input method service.
        if (searchView == null || getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }
}
