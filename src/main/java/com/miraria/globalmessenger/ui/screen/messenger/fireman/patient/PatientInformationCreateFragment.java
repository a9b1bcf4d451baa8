/*
 * Shows a patient-transfer form for one chat room and sends it as a save request. Radio options,
 * the area spinner and the header text are built from the PatientUserSettingResponse singleton.
 * Photo picking is handed to the host activity through PatientCreateListener, which returns chosen
 * ids through updatePhotos. On OK, any attached photos are uploaded first, and the returned file
 * ids go into the save request. The loading widget, the chosen time and one request tag are shared
 * across these steps, and the form is rebuilt after a successful save.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import com.android.volley.Response;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;
import com.miraria.core.widget.MultiRowsRadioGroup;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.client.fire119.patient.PatientResultResponse;
import com.miraria.globalmessenger.client.fire119.patient.PatientSaveRequest;
import com.miraria.globalmessenger.client.fire119.patient.PatientUploadPhotoFilesRequest;
import com.miraria.globalmessenger.client.fire119.patient.PatientUploadPhotoResponse;
import com.miraria.globalmessenger.client.fire119.patient.PatientUserSettingResponse;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.ui.component.LoadingWidget;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import app.messenger.BaseJsonRequest;
import app.messenger.BaseUploadRequest;
import app.messenger.ChatDataAccess;
import app.messenger.PhotoAdapter;
import app.messenger.ProgressReporter;
import app.messenger.HttpClientProvider;
import app.messenger.WarningOverlayBase;

/**
 * Fragment for the form. It also acts as the photo adapter's remove listener, so deleting a
 * thumbnail edits the adapter's list directly.
 */
public class PatientInformationCreateFragment extends WarningOverlayBase implements PhotoAdapter.OnRemoveListener {
    /**
     * Bundle key for the room key set by newInstance and read back by the menu handlers and
     * submitForm.
     */
    private static final String EXTRA_ROOM_KEY = "EXTRA_ROOM_KEY";
    /**
     * Cap on attached photos. The add button asks the host only for the slots still free under
     * this limit.
     */
    public static final int MAX_PHOTO_UPLOAD = 5;
    private RadioGroup genderGroup;
    private ViewGroup moreInfoToggle;
    private ViewGroup moreInfoContainer;
    private ImageView addPhotoButton;
    private Spinner areaSpinner;
    private RecyclerView photoList;
    private EditText symptomInput;
    private EditText addressInput;
    private EditText pulseInput;
    private EditText spo2Input;
    private EditText bodyTemperatureInput;
    private TextView hospitalAreaTitle;
    private TextView timeText;
    private MultiRowsRadioGroup triageGroup;
    private MultiRowsRadioGroup causeOfAccidentGroup;
    private MultiRowsRadioGroup ageGroup;
    private MultiRowsRadioGroup bloodPressureGroup;
    private MultiRowsRadioGroup breathGroup;
    private Button okButton;
    private Button clearButton;
    private ScrollView scrollView;
    /**
     * The host activity, cast in onAttach and cleared in onDetach. Every caller checks it for
     * null, so events after detach are dropped.
     */
    private PatientCreateListener listener;
    private PhotoAdapter photoAdapter;
    private LoadingWidget loadingIndicator;
    /**
     * Random tag made once per fragment in onCreate. It is attached to both the upload and the
     * save request so that onDetach can cancel whichever is still running.
     */
    private String requestId ;
    /**
     * Chosen report time in milliseconds, first set when the fragment object is built. The date
     * picker replaces it, resetForm sets it back to now, and submitForm sends it in seconds.
     */
    private long selectedTimeMillis = Calendar.getInstance().getTimeInMillis();
    /**
     * Handler bound to the thread that builds the fragment. Request callbacks post their toast and
     * loading-widget work through it.
     */
    private Handler handler = new Handler();
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.fireman_transfer_patient_information);
        photoAdapter = new PhotoAdapter(getContext(), GlideHelper.getGlideRequests(this));
        photoAdapter.setOnRemoveListener(this);
        photoList.setAdapter(photoAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (PatientCreateListener) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        requestId = UUID.randomUUID().toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat_patient_create, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_information_create, container, false);
        scrollView = view.findViewById(R.id.scroll_view);
        hospitalAreaTitle = view.findViewById(R.id.tv_hospital_area_title);
        genderGroup = (RadioGroup) view.findViewById(R.id.rg_gender);
        moreInfoToggle =   view.findViewById(R.id.vg_open_more_infor);
        moreInfoContainer = view.findViewById(R.id.vg_more_infor_create_patient);
        bloodPressureGroup = view.findViewById(R.id.rg_blood_pressure);
        breathGroup = view.findViewById(R.id.rg_breath);
        symptomInput = view.findViewById(R.id.edt_symptom);
        addressInput = view.findViewById(R.id.edt_address_patient);
        pulseInput = view.findViewById(R.id.edt_pulse);
        spo2Input= view.findViewById(R.id.edt_spo2);
        bodyTemperatureInput = view.findViewById(R.id.edt_body_temperature);
        okButton = view.findViewById(R.id.bt_ok);
        clearButton = view.findViewById(R.id.bt_clear);
        areaSpinner = view.findViewById(R.id.sp_norther_area);
        addPhotoButton = view.findViewById(R.id.imv_add_photo_patient);
        photoList = view.findViewById(R.id.recycle_view_photo_patient);
        timeText = view.findViewById(R.id.ed_time_create_patient);
        triageGroup = view.findViewById(R.id.rg_triage);
        causeOfAccidentGroup = view.findViewById(R.id.frame_cause_of_accident);
        ageGroup = view.findViewById(R.id.frame_age);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false);
        photoList.setLayoutManager(layoutManager);
        loadingIndicator = new LoadingWidget();
        loadingIndicator.bindViews(view, R.id.loading_bar);
        // Needs the settings singleton to return a non-null area(), because showHospitalArea calls
        // getLabel on it directly.
        showHospitalArea();
        showTime();
        setupAddPhotoButton();
        setupAreaSpinner();
        addAgeOptions();
        addCauseOfAccidentOptions();
        addTriageOptions();
        addBloodPressureOptions();
        addBreathOptions();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before upload so the loading bar and toasts are not covered.
                hideKeyboard();
                uploadPhotosAndSubmit();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the picker with the date of the current selection, so reopening it shows
                // the last chosen day rather than today.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(selectedTimeMillis);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                showDatePicker(year, month, dayOfMonth);
            }
        });
        moreInfoToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the extra-details section: anything not VISIBLE (INVISIBLE or GONE)
                // opens it, and VISIBLE collapses it to GONE.
                if (moreInfoContainer.getVisibility() != View.VISIBLE){
                    moreInfoContainer.setVisibility(View.VISIBLE);
                }else{
                    moreInfoContainer.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        HttpClientProvider.cancelByTag(requestId);
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_patient_report) {
            if (listener!=null && getArguments()!=null){
                String rooMsg = getArguments().getString(EXTRA_ROOM_KEY);
                listener.onReportSelected(rooMsg);
            }
        }else if(id == R.id.menu_patient_setting){
            if (listener!=null && getArguments()!=null){
                String rooMsg = getArguments().getString(EXTRA_ROOM_KEY);
                listener.onSettingsSelected(rooMsg);
            }
        }else if(id==R.id.menu_patient_camera){
            if (listener!=null && getArguments()!=null){
                String rooMsg = getArguments().getString(EXTRA_ROOM_KEY);
                listener.onCameraSelected(rooMsg);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The only place the room key is put into the arguments. The menu handlers and submitForm read
     * it back under EXTRA_ROOM_KEY.
     */
    public static PatientInformationCreateFragment newInstance(String roomKey) {
        PatientInformationCreateFragment fragment = new PatientInformationCreateFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ROOM_KEY, roomKey);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Turns each cause-of-accident entry into a radio button labelled with its value and tagged
     * with its key. submitForm reads the key back from the tag. The first entry starts checked. A
     * null list still adds an empty container, leaving the group with no choice.
     */
    private void addCauseOfAccidentOptions() {
        FlexboxLayout flexContainer = createFlexContainer();

        List<PatientUserSettingResponse.ConfigBean.CauseOfAccidentBean> list = PatientUserSettingResponse.getInstance().causeAccident();
        if (list != null) {
            for (int i = 0; i < list.size();++i) {
                PatientUserSettingResponse.ConfigBean.CauseOfAccidentBean config = list.get(i);
                RadioButton rb = createRadioButton(flexContainer);
                if( i == 0) rb.setChecked(true);
                rb.setTag(config.getKey());
                rb.setText(config.getValue());
                flexContainer.addView(rb);
            }
        }
        causeOfAccidentGroup.addView(flexContainer);
    }
    /**
     * ArrayAdapter shows each area ValueBean by its toString text. submitForm later reads the key
     * of the selected bean.
     */
    private void setupAreaSpinner() {
        ArrayAdapter<PatientUserSettingResponse.ConfigBean.AreasBean.ValueBean> spinnerAdapter =
                new ArrayAdapter< PatientUserSettingResponse.ConfigBean.AreasBean.ValueBean >(
                        getContext(), android.R.layout.simple_spinner_item,  PatientUserSettingResponse.getInstance().hospitalFromArea());

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaSpinner.setAdapter(spinnerAdapter);
    }
    /**
     * Same pattern as the cause-of-accident group: entries become radio buttons tagged with their
     * key, and the first one starts checked.
     */
    private void addTriageOptions() {
        FlexboxLayout flexContainer = createFlexContainer();

        List<PatientUserSettingResponse.ConfigBean.TriageBean> list = PatientUserSettingResponse.getInstance().triageBeans();
        if (list != null) {
            for (int i = 0; i < list.size();++i) {
                PatientUserSettingResponse.ConfigBean.TriageBean config = list.get(i);
                RadioButton rb = createRadioButton(flexContainer);
                if( i == 0) rb.setChecked(true);
                rb.setTag(config.getKey());
                rb.setText(config.getValue());
                flexContainer.addView(rb);
            }
        }
        triageGroup.addView(flexContainer);

    }
    /**
     * Same pattern for ages. The tag of the checked button becomes the age field of the save
     * request.
     */
    private void addAgeOptions() {
        FlexboxLayout flexContainer = createFlexContainer();

        List<PatientUserSettingResponse.ConfigBean.AgeBean> ageBeans = PatientUserSettingResponse.getInstance().ageList();
        if (ageBeans != null) {
            for (int i = 0; i < ageBeans.size();++i) {
                PatientUserSettingResponse.ConfigBean.AgeBean ageBean = ageBeans.get(i);
                RadioButton rb = createRadioButton(flexContainer);
                if( i == 0) rb.setChecked(true);
                rb.setTag(ageBean.getKey());
                rb.setText(ageBean.getValue());
                flexContainer.addView(rb);
            }
        }
        ageGroup.addView(flexContainer);
    }
    /**
     * Same pattern for blood pressure. resetForm calls this again after clearing the group to
     * restore the default choice.
     */
    private void addBloodPressureOptions() {
        FlexboxLayout flexContainer = createFlexContainer();

        List<PatientUserSettingResponse.ConfigBean.BloodPressureBean> list = PatientUserSettingResponse.getInstance().bloodPressureBeans();
        if (list != null) {
            for (int i = 0; i < list.size();++i) {
                PatientUserSettingResponse.ConfigBean.BloodPressureBean config = list.get(i);
                RadioButton rb = createRadioButton(flexContainer);
                if( i == 0) rb.setChecked(true);
                rb.setTag(config.getKey());
                rb.setText(config.getValue());
                flexContainer.addView(rb);
            }
        }
        bloodPressureGroup.addView(flexContainer);
    }
    /**
     * Same pattern for breathing. The key of the checked option is sent as the breath field.
     */
    private void addBreathOptions() {
        FlexboxLayout flexContainer = createFlexContainer();

        List<PatientUserSettingResponse.ConfigBean.BreathBean> list = PatientUserSettingResponse.getInstance().breathBeans();
        if (list != null) {
            for (int i = 0; i < list.size();++i) {
                PatientUserSettingResponse.ConfigBean.BreathBean config = list.get(i);
                RadioButton rb = createRadioButton(flexContainer);
                if( i == 0) rb.setChecked(true);
                rb.setTag(config.getKey());
                rb.setText(config.getValue());
                flexContainer.addView(rb);
            }
        }
        breathGroup.addView(flexContainer);
    }
    /**
     * Hides the soft keyboard for whichever view in the activity has focus.
     */
    public void hideKeyboard(){
        KeyboardUtil.hide(getContext(), getActivity().getCurrentFocus());
    }


    @Override
    public void onPhotoRemoved(String photoUri, int position) {
        if (photoAdapter!=null){
            photoAdapter.getPhotos().remove(position);
            photoAdapter.notifyDataSetChanged();
        }
    }
    /**
     * The button asks the host for only the free slots. For example, with 3 photos attached the
     * host is asked for 5 - 3 = 2. With 5 attached, a toast is shown instead.
     */
    private void setupAddPhotoButton() {
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int remaining = MAX_PHOTO_UPLOAD - photoAdapter.getItemCount();
                    if (remaining > 0) {
                        listener.onAddPhotoRequested(remaining);
                    }else{
                        Toast.makeText(getContext(), R.string.fireman_patient_max_photo_upload, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }

    @Override
    public void notifyPhotoListChanged(ArrayList<String> uploadIds, int totalUploads) {
        if (listener != null) {
            listener.onPhotoListChanged(uploadIds, totalUploads);
        }
    }

    /**
     * Builds and sends the save request. It returns without sending when the room key argument is
     * empty or no chat room matches it. fileIdList is null when there were no photos to upload.
     */
    private void submitForm(List<String> fileIdList) {
        ChatRoom room = null;
        String roomId = "";
        if (getArguments()!=null){
            String rooMsg = getArguments().getString(EXTRA_ROOM_KEY);
            if (TextUtils.isEmpty(rooMsg)) return;
            roomId =rooMsg;
            room = ChatDataAccess.getInstance().findRoomByRoomKey(getContext(), roomId);
        }
        if (room == null || TextUtils.isEmpty(roomId)) return;
        String account = room.getFireCode();
        // "0" only when the male button is checked. Any other state, including none checked, sends
        // "1".
        String sex = genderGroup.getCheckedRadioButtonId() ==R.id.rd_male ? "0":"1";
        // Each radio group gives the tag of its checked button. If no button is found, the field
        // falls back to an empty string.
        RadioButton rb = ageGroup.findViewById(ageGroup.getCheckedRadioButtonId());
        String age = rb != null ? rb.getTag().toString() : "";
        RadioButton ryty = triageGroup.findViewById(triageGroup.getCheckedRadioButtonId());
        String ryty_code = ryty != null ? ryty.getTag().toString() : "";
        String symtom = symptomInput.getText().toString();
        // The area field is the key of the selected spinner bean. An empty spinner, or an item of
        // another type, leaves it empty.
        Object selectedArea = areaSpinner.getSelectedItem();
        String area ="";
        if (selectedArea instanceof PatientUserSettingResponse.ConfigBean.AreasBean.ValueBean){
            area = ((PatientUserSettingResponse.ConfigBean.AreasBean.ValueBean) selectedArea).getKey();
        }

        RadioButton accident = causeOfAccidentGroup.findViewById(causeOfAccidentGroup.getCheckedRadioButtonId());
        String accident_code = accident != null ? accident.getTag().toString() : "";
        // The uploaded file ids are joined by FileTypeUtil with a comma separator into a single
        // field.
        String image_file_info = FileTypeUtil.joinStrings(",",fileIdList);
        String addr_detail = addressInput.getText().toString();
        String fire_code = account;
        // Station and caller fields come from the settings singleton rather than the form. The
        // home area key is empty when area() is null.
        String md_medcenter_area_id = PatientUserSettingResponse.getInstance().fireStation();
        String caller_telno = PatientUserSettingResponse.getInstance().fireSafety();
        PatientUserSettingResponse.AreaItem myArea = PatientUserSettingResponse.getInstance().area();
        String my_area_code = myArea != null ? myArea.getKey() : "";
        RadioButton bloodPressureRB = bloodPressureGroup.findViewById(bloodPressureGroup.getCheckedRadioButtonId());
        String blood_pressure = bloodPressureRB != null ? bloodPressureRB.getTag().toString() : "";
        RadioButton breathRB = breathGroup.findViewById(breathGroup.getCheckedRadioButtonId());
        String breath = breathRB != null ? breathRB.getTag().toString() : "";
        String pulse = pulseInput.getText().toString();
        String spo2 = spo2Input.getText().toString();
        String heat = bodyTemperatureInput.getText().toString();
        // Sent as whole seconds by integer division. For example, 1700000123456 ms becomes
        // "1700000123".
        String save_time = selectedTimeMillis/1000+"";
        PatientSaveRequest saveRequest = new PatientSaveRequest(getContext(),roomId, sex, age, ryty_code, symtom, area, accident_code,
                image_file_info, addr_detail, fire_code, md_medcenter_area_id, caller_telno, my_area_code, blood_pressure, breath, pulse, spo2, heat, save_time);
        // Both outcomes hide the loading widget that uploadPhotosAndSubmit showed. The request
        // carries requestId so onDetach can cancel it.
        saveRequest.requestWithCallBack(new BaseJsonRequest.ResponseCallback<PatientResultResponse>() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),R.string.err_login_network_error,Toast.LENGTH_SHORT).show();
                        loadingIndicator.hide();
                    }
                });
            }

            @Override
            public void onSuccess(PatientResultResponse response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message ;
                        // On success the form is cleared. The scroll to the top is posted so it
                        // runs after the rebuilt views are laid out, not against the old layout.
                        if (response.isSuccess()){
                            message = response.getMsg();
                            resetForm();
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                                }
                            });
                        }else{
                            // A failed save shows the server message, or the network error text
                            // when that message is empty.
                            message = TextUtils.isEmpty(response.getMsg()) ?
                                    getString(R.string.err_login_network_error):response.getMsg();
                        }

                        Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
                        loadingIndicator.hide();
                    }
                });
            }
        },requestId);
    }
    // Uploads the attached photos first, then submits the form with the uploaded file ids
    private void uploadPhotosAndSubmit(){
        // With photos attached, a progress-style loading bar is shown and the photos are uploaded
        // before the form is sent. With none, a plain spinner is shown and the form is sent at
        // once.
        if (photoAdapter!=null && photoAdapter.getPhotos()!=null && photoAdapter.getPhotos().size()>0){
            loadingIndicator.showLoading(true);
            PatientUploadPhotoFilesRequest uploadPhotoRequest = new PatientUploadPhotoFilesRequest(getContext(), photoAdapter.getPhotos());
            uploadPhotoRequest.requestWithCallBack(new BaseUploadRequest.ResponseCallback<PatientUploadPhotoResponse>() {
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),R.string.err_login_network_error,Toast.LENGTH_SHORT).show();
                            loadingIndicator.hide();
                        }
                    });
                }

                @Override
                public void onSuccess(PatientUploadPhotoResponse response) {
                    // A successful upload passes the server's file id list to submitForm. The
                    // loading widget stays visible until the save request finishes.
                    if (response.isSuccess()){
                        submitForm(response.getFileUploadedList());
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A failed upload stops here: the form is not submitted, and the
                                // server message or a fallback text is shown.
                                String message =TextUtils.isEmpty(response.getMsg()) ?
                                        getString(R.string.err_login_network_error):response.getMsg();
                                Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
                                loadingIndicator.hide();
                            }
                        });

                    }
                }
            }, new ProgressReporter() {
                @Override
                public void onProgress(final long currentBytes, final long totalBytes, final float percentage, final float ratePerSecond) {
                    // The fraction is scaled to a whole percent and truncated. For example, 0.425
                    // becomes 42.
                    loadingIndicator.setProgress((int) (percentage*100));
                }
            },requestId);
        } else{
            // No photos means no upload, so submitForm gets null in place of file ids.
            loadingIndicator.showDefaultLoading();
            submitForm(null);
        }

    }
    /**
     * Inflates the shared radio-button layout using the container for layout params without
     * attaching it. The caller adds the button itself.
     */
    private RadioButton createRadioButton(ViewGroup flexContainer) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return (RadioButton) inflater.inflate(R.layout.widget_119_radio_button, flexContainer, false);
    }

    /**
     * Clears the photo adapter and hides the list. Radio groups are emptied and rebuilt rather
     * than unchecked, so each one gets its first option checked again. The time goes back to now,
     * and the text fields are emptied.
     */
    private void resetForm() {
        photoAdapter.clear();
        photoList.setVisibility(View.GONE);
        genderGroup.check(R.id.rd_male);
        selectedTimeMillis = Calendar.getInstance().getTimeInMillis();
        ageGroup.removeAllViews();
        addAgeOptions();
        causeOfAccidentGroup.removeAllViews();
        addCauseOfAccidentOptions();
        triageGroup.removeAllViews();
        addTriageOptions();
        symptomInput.setText("");
        // Resets the spinner only when it has items, since setSelection(0) has no valid position
        // in an empty spinner.
        if (areaSpinner.getCount() > 0) {
            areaSpinner.setSelection(0);
        }
        addressInput.setText("");
        bloodPressureGroup.removeAllViews();
        addBloodPressureOptions();
        breathGroup.removeAllViews();
        addBreathOptions();
        pulseInput.setText("");
        spo2Input.setText("");
        bodyTemperatureInput.setText("");
        refreshTime();
    }

    /**
     * Makes a fresh wrapping container for one group's radio buttons. Every option builder calls
     * this, so each rebuild gets a new container.
     */
    private FlexboxLayout createFlexContainer() {
        FlexboxLayout flexContainer = new FlexboxLayout(getContext());
        // space-between lines, row direction, wrapping
        flexContainer.setAlignContent(3);
        flexContainer.setFlexDirection(0);
        flexContainer.setFlexWrap(1);
        return flexContainer;
    }
    /**
     * Redraws the time label after the time has been reset.
     */
    private void refreshTime(){
        showTime();
    }
    /**
     * Shows selectedTimeMillis through TimeUtils in the context's format.
     */
    private void showTime(){
        timeText.setText(TimeUtils.formatDateTime(getContext(),selectedTimeMillis));
    }
    private void showDatePicker(int year, int month, int dayOfMonth){
        // Only year, month and day are set on a Calendar made at the moment of choosing. The hour
        // and minute therefore become the current time of day, not the ones from the earlier
        // selection.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar date = Calendar.getInstance();
                date.set(year, month, dayOfMonth);
                selectedTimeMillis = date.getTimeInMillis();
                showTime();
            }
        }, year, month, dayOfMonth);
        datePickerDialog.show();
    }
    /**
     * Header text is the area label, a space, then the hospital-area string resource.
     */
    private void showHospitalArea() {
        String area = PatientUserSettingResponse.getInstance().area().getLabel();
        area+= " "+ getString(R.string.fireman_hospital_area);
        hospitalAreaTitle.setText(area);
    }

    /**
     * Replaces the adapter's photos with the given ids and shows the list. A null or empty list
     * only hides the view and leaves the adapter's contents as they were.
     */
    void updatePhotos(ArrayList<String> fileIds) {
        if (photoAdapter != null) {
            if (fileIds != null && fileIds.size() > 0) {
                photoAdapter.setPhotos(fileIds);
                if (photoList != null) {
                    photoList.setVisibility(View.VISIBLE);
                }
            } else {
                if (photoList != null) {
                    photoList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Callbacks the host activity must provide. Menu actions pass the room key, and photo actions
     * pass slot counts or id lists.
     */
    public interface PatientCreateListener {

        void onReportSelected(String roomKey);

        void onSettingsSelected(String roomKey);

        /**
         * Called only when at least one slot is free, so the value is between 1 and
         * MAX_PHOTO_UPLOAD.
         */
        void onAddPhotoRequested(int remainingSlots);

        void onPhotoListChanged(ArrayList<String> fileIds, int totalFileIds);

        void onCameraSelected(String roomKey);
    }
}
