/*
 * Filter screen for whisper search that lets the user pick one of four search types and an
 * ascending or descending date sort through two radio groups. newInstance stores the starting
 * choice in the arguments; onCreateView reads it back, wires both groups to onCheckedChanged and
 * checks the matching buttons. Each radio change updates the two fields. The toolbar confirm item
 * reports them through onFilterApplied, while back navigation hides the keyboard and reports
 * onFilterCleared. The host activity is the listener: it is taken in onAttach and dropped in
 * onDetach.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;

import app.messenger.WarningOverlayBase;

public class WhisperSearchFilterFragment extends WarningOverlayBase implements RadioGroup.OnCheckedChangeListener{


    private WhisperSearchFilterFragment.FilterListener listener;
    private Toolbar toolbar;

    private RadioGroup searchTypeGroup,sortTypeGroup;
    /**
     * Holds All, To, From or Whisper; a value outside these leaves no search button checked in
     * restoreCheckedStates.
     */
    private int searchType;
    /**
     * true maps to the ascending button and false to the descending one.
     */
    private boolean sortAscending;

    /**
     * Filter action event listener interface
     */
    public interface FilterListener{
        /**
         * Raised when a filter is applied
         *
         * @param searchTypeParam   SearchType value
         * @param sortTypeParam SortType value
         */
        void onFilterApplied(int searchTypeParam, boolean sortTypeParam);

        /**
         * Raised when the filter is cleared
         */
        void onFilterCleared();
    }

    public WhisperSearchFilterFragment(){
        super();
    }

    private void applyFilter(){
        // There is no listener after onDetach, so a late confirm is ignored.
        if(listener != null) {
            listener.onFilterApplied(searchType, sortAscending);
        }
    }

    private void restoreCheckedStates(){
        try {

            // Runs after the change listeners are attached, so each check() here also fires
            // onCheckedChanged, which writes back the same values.
            switch (searchType) {
                case All:
                    searchTypeGroup.check(R.id.rbtn_search_type_all);
                    break;
                case To:
                    searchTypeGroup.check(R.id.rbtn_search_type_to);
                    break;
                case From:
                    searchTypeGroup.check(R.id.rbtn_search_type_from);
                    break;
                case Whisper:
                    searchTypeGroup.check(R.id.rbtn_search_type_whisper);
                    break;
            }

            if (sortAscending) {
                sortTypeGroup.check(R.id.rbtn_sort_type_asc);
            }else {
                sortTypeGroup.check(R.id.rbtn_sort_type_desc);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void showPopupMenu(){
        ChatUtils.hideKeyboard(getActivity());
    }

    /**
     * The back arrow clears rather than applies: it hides the keyboard through showPopupMenu and
     * tells the listener, if any, that the filter is cleared.
     */
    public void onNavigationBack(){
        showPopupMenu();
        if(listener !=  null) {
            listener.onFilterCleared();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FilterListener, or this cast throws ClassCastException
        // during attach.
        listener = (FilterListener) activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The group id selects which field to update; an unknown button id leaves both fields as
        // they were.
        if(group.getId() == R.id.radioGroup_search_type){
            if(checkedId == R.id.rbtn_search_type_all){
                searchType = All;
            }
            else if(checkedId == R.id.rbtn_search_type_to){
                searchType = To;
            }
            else if(checkedId == R.id.rbtn_search_type_from){
                searchType = From;
            }
            else if(checkedId == R.id.rbtn_search_type_whisper){
                searchType = Whisper;
            }
        }
        else if(group.getId() == R.id.radioGroup_sort_date){
            if(checkedId == R.id.rbtn_sort_type_asc){
                sortAscending = true;
            }
            else if(checkedId == R.id.rbtn_sort_type_desc){
                sortAscending = false;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_whisper_search, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolBar_filter_whisper);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(getActivity(), R.attr.ht_ic_action_back));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationBack();
            }
        });

        toolbar.inflateMenu(R.menu.menu_contact_selector);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == R.id.mnu_confirm_add_group) {
                    applyFilter();
                }
                // Returns false for every item, including confirm, so the click is not reported as
                // consumed.
                return false;
            }
        });

        // Missing keys fall back to All and ascending; newInstance always writes both keys.
        searchType  = getArguments().getInt(BUNDLE_DATA_SEARCH_TYPE_KEY,All);
        sortAscending  = getArguments().getBoolean(BUNDLE_DATA_SORT_TYPE_KEY,true);

        searchTypeGroup = (RadioGroup) view.findViewById(R.id.radioGroup_search_type);
        sortTypeGroup = (RadioGroup) view.findViewById(R.id.radioGroup_sort_date);

        searchTypeGroup.setOnCheckedChangeListener(this);
        sortTypeGroup.setOnCheckedChangeListener(this);

        // Must come after the fields are read and the listeners are set, because it checks buttons
        // from both fields.
        restoreCheckedStates();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    private static final String BUNDLE_DATA_SEARCH_TYPE_KEY = "BUNDLE_DATA_SEARCH_TYPE_KEY";
    private static final String BUNDLE_DATA_SORT_TYPE_KEY = "BUNDLE_DATA_SORT_TYPE_KEY";

    /**
     * Search type codes 0 to 3, shared by the argument bundle, the radio mapping and
     * onFilterApplied.
     */
    public static final int All = 0x00;
    public static final int To = 0x01;
    public static final int From = 0x02;
    public static final int Whisper = 0x03;

    /**
     * Creates a new instance of WhisperSearchFilterFragment to be displayed
     */
    public static WhisperSearchFilterFragment newInstance(int searchType, boolean sortAscending){
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_DATA_SORT_TYPE_KEY, sortAscending);
        args.putInt(BUNDLE_DATA_SEARCH_TYPE_KEY, searchType);
        // Delegates so that arguments are attached only when a bundle exists; newInstance always
        // passes one.
        return newInstanceFromBundle(args);
    }

    private static WhisperSearchFilterFragment newInstanceFromBundle(Bundle args){
        WhisperSearchFilterFragment fragment = new WhisperSearchFilterFragment();
        if(args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

}
