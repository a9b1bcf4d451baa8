/*
 * Holds the parsed reply to the patient-list query: a success flag and a message, paging values in
 * AttrBean, totals split by gender and by triage, benchmark strings, and the page of RowsBean
 * records. Each nested class is a flat holder with a getter and a setter per field. None of them
 * parse, convert or copy values, so counts and totals stay as the text the reply gave.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import java.util.List;

public class PatientReportListResponse
{

  /**
   * Null when the reply has no paging block; getAttr does not substitute a default.
   */
  private AttrBean attr;
  /**
   * false until set, so a reply missing the flag reads as a failure through isSuccess.
   */
  private boolean success;
  private String msg;
  /**
   * A single object with male and female totals, unlike the triage counts, which come as a list of
   * entries.
   */
  private CountAllGenderBean count_all_gender;
  private List<String> benchmark;
  private List<CountAllTriageBean> count_all_triage;
  /**
   * The current page of records; it is null rather than empty when absent, so callers must check
   * it before iterating.
   */
  private List<RowsBean> rows;

  public AttrBean getAttr() {
    return attr;
  }

  public List<String> getBenchmark() {
    return benchmark;
  }

  public CountAllGenderBean getCount_all_gender() {
    return count_all_gender;
  }

  public List<CountAllTriageBean> getCount_all_triage() {
    return count_all_triage;
  }

  public String getMsg() {
    return msg;
  }

  /**
   * Returns the stored list itself, so edits made by the caller change this response.
   */
  public List<RowsBean> getRows() {
    return rows;
  }

  public boolean isSuccess() {
    return success;
  }

  /**
   * Setters keep the passed reference as is, including null, with no copy of lists or nested
   * objects.
   */
  public void setAttr(AttrBean attr) {
    this.attr = attr;
  }

  public void setBenchmark(List<String> benchmark) {
    this.benchmark = benchmark;
  }

  public void setCount_all_gender(CountAllGenderBean count_all_gender) {
    this.count_all_gender = count_all_gender;
  }

  public void setCount_all_triage(List<CountAllTriageBean> count_all_triage) {
    this.count_all_triage = count_all_triage;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public void setRows(List<RowsBean> rows) {
    this.rows = rows;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  /**
   * limit, page and total are Strings, so any arithmetic on them, such as dividing total by limit,
   * first needs Integer.parseInt and handling of null or non-numeric text.
   */
  public static class AttrBean {
    private String limit;
    private String page;
    private String total;

    public String getLimit() {
      return limit;
    }

    public String getPage() {
      return page;
    }

    public String getTotal() {
      return total;
    }

    public void setLimit(String limit) {
      this.limit = limit;
    }

    public void setPage(String page) {
      this.page = page;
    }

    public void setTotal(String total) {
      this.total = total;
    }
  }

  /**
   * Both totals are text and null when missing, so a caller summing them must parse each; for
   * example "3" and "4" give 7.
   */
  public static class CountAllGenderBean {
    private String male;
    private String female;

    public String getFemale() {
      return female;
    }

    public String getMale() {
      return male;
    }

    public void setFemale(String female) {
      this.female = female;
    }

    public void setMale(String male) {
      this.male = male;
    }
  }

  /**
   * One list entry pairing a triage value with a name and a total, all kept as Strings; the list
   * order is whatever the reply gave.
   */
  public static class CountAllTriageBean {
    private String name;
    private String total;
    private String triage;

    public String getName() {
      return name;
    }

    public String getTotal() {
      return total;
    }

    public String getTriage() {
      return triage;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setTotal(String total) {
      this.total = total;
    }

    public void setTriage(String triage) {
      this.triage = triage;
    }
  }

  /**
   * One summary record in the list. It has the same twenty-four text fields as the detail record's
   * row, except that photo is a single String and count_photo is an int.
   */
  public static class RowsBean
  {
        private String photo;
        private String dsr_seq;
        private String room_key;
        private String gender;
        private String age;
        private String triage;
        private String symptom;
        private String transferred_hospital;
        private String cause_of_accident;
        private String address;
        private String area;
        private String blood_pressure;
        private String breath;
        /**
         * pulse, breath, spo2, blood_pressure and body_temperature are text, so any numeric use
         * needs parsing and a plan for null or non-numeric values.
         */
        private String pulse;
        private String spo2;
        private String body_temperature;
        private String fire_station;
        private String safety;
        private String reg_ucn;
        private String reg_user;
        /**
         * id is text too, and passing it to the detail request puts it into that query unchanged.
         */
        private String id;
        private String regdate;
        private String updated_date;
        private String create_time;
        /**
         * The only field that is not a String: an int that is 0 when never set, so 0 cannot tell
         * an empty photo set from a missing value.
         */
        private int count_photo;
        private String orthers;

    public String getPhoto ()
    {
      return photo;
    }

    public String getDsr_seq ()
    {
      return dsr_seq;
    }

    public String getRoom_key ()
    {
      return room_key;
    }

    public String getGender ()
    {
      return gender;
    }

    public String getAge ()
    {
      return age;
    }

    public String getTriage ()
    {
      return triage;
    }

    public String getSymptom ()
    {
      return symptom;
    }

    public String getTransferred_hospital ()
    {
      return transferred_hospital;
    }

    public String getCause_of_accident ()
    {
      return cause_of_accident;
    }

    public String getAddress ()
    {
      return address;
    }

    public String getArea ()
    {
      return area;
    }

    public String getBlood_pressure ()
    {
      return blood_pressure;
    }

    public String getBreath ()
    {
      return breath;
    }

    public String getPulse ()
    {
      return pulse;
    }

    public String getSpo2 ()
    {
      return spo2;
    }

    public String getBody_temperature ()
    {
      return body_temperature;
    }

    public String getFire_station ()
    {
      return fire_station;
    }

    public String getSafety ()
    {
      return safety;
    }

    public String getReg_ucn ()
    {
      return reg_ucn;
    }

    public String getReg_user ()
    {
      return reg_user;
    }

    public String getId ()
    {
      return id;
    }

    public String getRegdate ()
    {
      return regdate;
    }

    public String getUpdated_date ()
    {
      return updated_date;
    }

    public String getCreate_time ()
    {
      return create_time;
    }

    public int getCount_photo ()
    {
      return count_photo;
    }

    public String getOrthers ()
    {
      return orthers;
    }

    /**
     * Setters store what they are given without checks, so null and empty strings are kept as they
     * are.
     */
    public void setPhoto (String photo)
    {
      this.photo = photo;
    }

    public void setDsr_seq (String dsr_seq)
    {
      this.dsr_seq = dsr_seq;
    }

    public void setRoom_key (String room_key)
    {
      this.room_key = room_key;
    }

    public void setGender (String gender)
    {
      this.gender = gender;
    }

    public void setAge (String age)
    {
      this.age = age;
    }

    public void setTriage (String triage)
    {
      this.triage = triage;
    }

    public void setSymptom (String symptom)
    {
      this.symptom = symptom;
    }

    public void setTransferred_hospital (String transferred_hospital)
    {
      this.transferred_hospital = transferred_hospital;
    }

    public void setCause_of_accident (String cause_of_accident)
    {
      this.cause_of_accident = cause_of_accident;
    }

    public void setAddress (String address)
    {
      this.address = address;
    }

    public void setArea (String area)
    {
      this.area = area;
    }

    public void setBlood_pressure (String blood_pressure)
    {
      this.blood_pressure = blood_pressure;
    }

    public void setBreath (String breath)
    {
      this.breath = breath;
    }

    public void setPulse (String pulse)
    {
      this.pulse = pulse;
    }

    public void setSpo2 (String spo2)
    {
      this.spo2 = spo2;
    }

    public void setBody_temperature (String body_temperature)
    {
      this.body_temperature = body_temperature;
    }

    public void setFire_station (String fire_station)
    {
      this.fire_station = fire_station;
    }

    public void setSafety (String safety)
    {
      this.safety = safety;
    }

    public void setReg_ucn (String reg_ucn)
    {
      this.reg_ucn = reg_ucn;
    }

    public void setReg_user (String reg_user)
    {
      this.reg_user = reg_user;
    }

    public void setId (String id)
    {
      this.id = id;
    }

    public void setRegdate (String regdate)
    {
      this.regdate = regdate;
    }

    public void setUpdated_date (String updated_date)
    {
      this.updated_date = updated_date;
    }

    public void setCreate_time (String create_time)
    {
      this.create_time = create_time;
    }

    /**
     * Takes an int, so a caller holding the count as text must parse it before calling.
     */
    public void setCount_photo (int count_photo)
    {
      this.count_photo = count_photo;
    }

    public void setOrthers (String orthers)
    {
      this.orthers = orthers;
    }
  }
}
