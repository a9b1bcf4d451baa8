/*
 * Sends a patient record as a POST. The long constructor stores nineteen text values, getBody
 * turns them into a map under snake_case keys, and getHeaders and getURL read the login key and
 * the domain from the session when Volley calls them. The reply is parsed into
 * PatientResultResponse, and nothing here checks or converts the values.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import android.content.Context;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.messenger.BaseJsonRequest;
import app.messenger.HttpHeaders;

public class PatientSaveRequest extends BaseJsonRequest<PatientResultResponse>
{
  private final static String TAG = "PatientSaveRequest";
  private Context mContext;

  private String roomKey;
  private String gender;
  private String age;
  private String triage;
  private String symptom;
  private String transferred_hospital;
  private String cause_of_accident;
  private String photo;
  private String address;
  private String dsr_seq;
  private String fire_station;
  private String safety;
  private String area;
  private String blood_pressure;
  private String breath;
  private String pulse;
  private String spo2;
  private String body_temperature;
  private String createTime;

  /**
   * The argument order must match the field list exactly; all nineteen are Strings, so swapping
   * two, such as pulse and breath, still compiles but sends them under the wrong keys.
   */
  public PatientSaveRequest (Context context, String roomKey, String gender, String age, String triage, String symptom, String transferred_hospital, String cause_of_accident, String photo, String address, String dsr_seq, String fire_station, String safety, String area, String blood_pressure, String breath, String pulse, String spo2, String body_temperature, String createTime)
  {
    super(PatientResultResponse.class);
    this.mContext = context;

    this.roomKey = roomKey;
    this.gender = gender;
    this.age = age;
    this.triage = triage;
    this.symptom = symptom;
    this.transferred_hospital = transferred_hospital;
    this.cause_of_accident = cause_of_accident;
    this.photo = photo;
    this.address = address;
    this.dsr_seq = dsr_seq;
    this.fire_station = fire_station;
    this.safety = safety;
    this.area = area;
    this.blood_pressure = blood_pressure;
    this.breath = breath;
    this.pulse = pulse;
    this.spo2 = spo2;
    this.body_temperature = body_temperature;
    this.createTime = createTime;
  }

  /**
   * Leaves every value null, so getBody then maps all nineteen keys to null.
   */
  public PatientSaveRequest (Context context)
  {
    super(PatientResultResponse.class);
    this.mContext = context;
  }

  @Override
  public Map<String, String> getBody ()
  {
    // A new map is built on every call from the stored fields, and each key is put even when its
    // value is null, so the body always has nineteen entries.
    Map<String, String> body = new HashMap<>();

    body.put("room_key", roomKey);
    body.put("gender", gender);
    body.put("age", age);
    body.put("triage", triage);
    body.put("symptom", symptom);
    body.put("transferred_hospital", transferred_hospital);
    body.put("cause_of_accident", cause_of_accident);
    body.put("photo", photo);
    body.put("address", address);
    body.put("blood_pressure", blood_pressure);
    body.put("breath", breath);
    body.put("pulse", pulse);
    body.put("spo2", spo2);
    body.put("body_temperature", body_temperature);
    body.put("dsr_seq", dsr_seq);
    body.put("fire_station", fire_station);
    body.put("safety", safety);
    body.put("area", area);

    // The createTime field is sent under create_time, just as roomKey is sent under room_key.
    body.put("create_time", createTime);


    Logger2.logVerbose(TAG, "body = " + body.toString());
    return body;
  }

  @Override
  public Map<String, String> getHeaders ()
  {
    // The login key is looked up at this call, so it follows the session at send time rather than
    // at construction.
    Map<String, String> headers = HttpHeaders.defaultHeaders();
    headers.put("login_key", SessionUtil.getLoginKey(mContext));
    return headers;
  }

  @Override
  public boolean isPost ()
  {
    // true here, whereas the detail and list requests return false and put their input in the URL
    // instead.
    return true;
  }

  @Override
  public String getURL ()
  {
    String serverName = SessionUtil.getLastDomain(mContext);
    String url = String.format(Locale.ENGLISH, "%s%s/ngw/fireman/patient_new/patient", "https://", serverName);
    Logger2.logVerbose(TAG, url);
    return url;
  }

}
