/*
 * Lets a user edit patient-transfer settings for one chat room (fire station, safety and area) and
 * saves them to a server. The form is filled from the PatientUserSettingResponse singleton when
 * the view is built. Saving runs as a chain: saveSetting sends a request tagged with requestTag,
 * SaveResultCallback posts the result to handler, and SaveResultRunnable calls refreshUserSetting
 * on success. The refresh then updates the cached settings, shows the save message and tells the
 * host activity. The loading indicator shown in saveSetting is hidden at whichever step ends the
 * chain.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;
import com.miraria.globalmessenger.client.fire119.patient.PatientSaveUserSettingRequest;
import com.miraria.globalmessenger.client.fire119.patient.PatientUserSettingRequest;
import com.miraria.globalmessenger.client.fire119.patient.PatientUserSettingResponse;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.ui.component.LoadingWidget;

import java.util.List;
import java.util.UUID;

import app.messenger.BaseJsonRequest;
import app.messenger.ChatDataAccess;
import app.messenger.HttpClientProvider;
import app.messenger.WarningOverlayBase;

public class PatientUserSettingFragment extends WarningOverlayBase {

    /**
     * Bundle key under which newInstance stores the room key that saveSetting reads back.
     */
    private static final String EXTRA_ROOM_KEY = "EXTRA_ROOM_KEY";
    protected LoadingWidget loadingView;
    private EditText fireStationEdit, safetyEdit;
    private Spinner areaSpinner;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; request callbacks use it to reach the views from there.
     */
    Handler handler = new Handler();

    private Button btnSave;
    /**
     * Random UUID set in onCreate; every request from this fragment carries it so onDetach can
     * cancel just these requests.
     */
    private String requestTag;

    private OnUserSettingSavedListener listener;

    public static PatientUserSettingFragment newInstance(String roomKey) {
        PatientUserSettingFragment fragment = new PatientUserSettingFragment();
        Bundle b = new Bundle();
        b.putString(EXTRA_ROOM_KEY, roomKey);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Does nothing, and shows no loading indicator, when there are no arguments or no chat room
     * matches the room key. Otherwise the setting ID comes from the cached settings singleton and
     * the fire code comes from the chat room.
     */
    private void saveSetting() {
        hideKeyboard();
        if (getArguments() != null) {
            String roomKey = getArguments().getString(EXTRA_ROOM_KEY);
            ChatRoom chatRoom = ChatDataAccess.getInstance().findRoomByRoomKey(getContext(), roomKey);
            if (chatRoom != null) {
                loadingView.showDefaultLoading();
                String fireStation = fireStationEdit.getText().toString();
                String safety = safetyEdit.getText().toString();
                Object selectedArea = areaSpinner.getSelectedItem();
                // The area value sent is the selected item's toString, which is also the text
                // ArrayAdapter shows in the spinner; with no selection an empty string is sent.
                String area = selectedArea != null ? selectedArea.toString() : "";

                PatientSaveUserSettingRequest settingSaveJsonRequest = new PatientSaveUserSettingRequest(getContext(),
                        PatientUserSettingResponse.getInstance().getSettingID(),
                        roomKey, chatRoom.getFireCode(), fireStation, safety, area);
                // The callback keeps the room key so the refresh after a successful save asks for
                // this room's settings.
                settingSaveJsonRequest.requestWithCallBack(new SaveResultCallback(this, roomKey), requestTag);
            }
        }
    }

    public void hideKeyboard() {
        KeyboardUtil.hideKeyboard(getContext(), getActivity().getCurrentFocus());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.fireman_transfer_patient_information_setting);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnUserSettingSavedListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        listener = (OnUserSettingSavedListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = UUID.randomUUID().toString();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_patient_user_setting, container, false);
        loadingView = new LoadingWidget();
        loadingView.bindViews(v, R.id.loading_bar);
        fireStationEdit = v.findViewById(R.id.edt_fire_station);
        safetyEdit = v.findViewById(R.id.edt_safety);
        areaSpinner = v.findViewById(R.id.sp_area_use_setting);
        btnSave = v.findViewById(R.id.btn_save_user_setting_patient);

        // The spinner lists the area items held by the settings singleton; they are not fetched
        // here.
        List<PatientUserSettingResponse.AreaItem> areaItems = PatientUserSettingResponse.getInstance().areaList();

        ArrayAdapter<PatientUserSettingResponse.AreaItem> spinnerArrayAdapter = new ArrayAdapter(getContext(),
                android.R.layout.simple_spinner_item, areaItems);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaSpinner.setAdapter(spinnerArrayAdapter);

        // Preselects the stored area using indexOf, so matching relies on AreaItem's equals. If
        // the stored area is not in the list, indexOf returns -1 and the first item is selected;
        // if no area is stored, the spinner keeps its default selection.
        if (areaItems.size() > 0) {
            PatientUserSettingResponse.AreaItem a = PatientUserSettingResponse.getInstance().area();
            if (a != null) {
                int index = areaItems.indexOf(a);
                if (index < 0) {
                    index = 0;
                }
                areaSpinner.setSelection(index);
            }

        }
        fireStationEdit.setText(PatientUserSettingResponse.getInstance().fireStation());
        safetyEdit.setText(PatientUserSettingResponse.getInstance().fireSafety());
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two text fields are checked; the area spinner is not part of the
                // validation.
                if (!isInputValid()) {
                    Toast.makeText(getContext(), R.string.fireman_fill_in_all_fields, Toast.LENGTH_SHORT).show();
                } else {
                    saveSetting();
                }
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Cancels any save or refresh still pending under this fragment's tag once it leaves its
        // activity.
        HttpClientProvider.cancelByTag(requestTag);
    }

    /**
     * Final step after a successful save: fetches this room's settings again. Reached only from
     * SaveResultRunnable, while the loading indicator is still showing.
     */
    void refreshUserSetting(final String roomKey, final String saveResultMsg) {
        PatientUserSettingRequest request = new PatientUserSettingRequest(getContext(), roomKey);
        request.requestWithCallBack(new BaseJsonRequest.ResponseCallback<PatientUserSettingResponse>() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();
                        Toast.makeText(getContext(), R.string.err_login_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(final PatientUserSettingResponse response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            PatientUserSettingResponse.updateSetting(response);
                            // The toast shows the message from the save response, not from this
                            // refresh.
                            String msg = saveResultMsg;
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                listener.onUserSettingSaved(roomKey);
                            }
                        } else {
                            // Falls back to the network-error string when the server returns an
                            // empty message.
                            String error = TextUtils.isEmpty(response.getMsg()) ? getString(R.string.err_login_network_error) : response.getMsg();
                            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                        // Runs for both outcomes, ending the loading state started in saveSetting.
                        loadingView.hide();
                    }
                });
            }
        }, requestTag);
    }

    private boolean isInputValid() {
        return !TextUtils.isEmpty(fireStationEdit.getText().toString())
                && !TextUtils.isEmpty(safetyEdit.getText().toString());
    }

    public interface OnUserSettingSavedListener {
        void onUserSettingSaved(String roomKey);
    }
}
