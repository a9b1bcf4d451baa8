/*
 * Holds the parsed reply to a single-patient lookup: a success flag and a message, a list of
 * benchmark strings, and one RowBean with the patient record. Every value is kept as it was set,
 * with no parsing or defaults, and the nested RowBean mirrors the record fields one by one with a
 * getter and a setter each.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import java.util.List;

public class PatientDetailResponse
{
  /**
   * A success flag that is never set reads as false, so isSuccess treats a reply without the flag
   * the same as a failure.
   */
  private boolean success;
  private String msg;
  /**
   * Null until set; the getter hands back the stored list itself, so a caller that changes it
   * changes this object.
   */
  private List<String> benchmark;

  public List<String> getBenchmark() {
    return benchmark;
  }

  public String getMsg() {
    return msg;
  }

  /**
   * Null when the reply carries no record, so callers of getRow must check for null before reading
   * fields.
   */
  private RowBean row;

    public RowBean getRow()
    {
        return row;
    }

  public boolean isSuccess() {
    return success;
  }

  /**
   * Keeps the given list reference rather than a copy, so later changes to that list show through
   * getBenchmark.
   */
  public void setBenchmark(List<String> benchmark) {
    this.benchmark = benchmark;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  /**
   * Replaces the whole record; passing null makes getRow return null.
   */
  public void setRow(RowBean row)
  {
        this.row = row;
    }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  /**
   * One patient record: twenty-four text fields plus a list of photo strings, each exposed by a
   * matching getter and setter with no checks.
   */
  public static class RowBean
  {
        private String updated_date;
        private String fire_station;
        private String reg_user;
        private String dsr_seq;
        /**
         * pulse, blood_pressure, spo2, body_temperature and age are all Strings here, so any
         * numeric use needs parsing by the caller, which must cope with null or non-numeric text.
         */
        private String pulse;
        private String triage;
        private String safety;
        private String body_temperature;
        private String address;
        private String symptom;
        private String room_key;
        private String area;
        private String blood_pressure;
        /**
         * regdate, updated_date and create_time are also plain text, held in whatever format the
         * reply used; nothing here parses them as dates.
         */
        private String regdate;
        private String breath;
        private String spo2;
        private String reg_ucn;
        private String age;
        private String gender;
        private String orthers;
        private String id;
        private String cause_of_accident;
        private String transferred_hospital;
        private String create_time;
        /**
         * In the list reply's row, photo is one String with a separate int count; here photo is a
         * list instead, and it is null rather than empty when absent.
         */
        private List<String> photo;

    public String getUpdated_date ()
    {
      return updated_date;
    }

    public String getFire_station ()
    {
      return fire_station;
    }

    public String getReg_user ()
    {
      return reg_user;
    }

    public String getDsr_seq ()
    {
      return dsr_seq;
    }

    public String getPulse ()
    {
      return pulse;
    }

    public String getTriage ()
    {
      return triage;
    }

    public String getSafety ()
    {
      return safety;
    }

    public String getBody_temperature ()
    {
      return body_temperature;
    }

    public String getAddress ()
    {
      return address;
    }

    public String getSymptom ()
    {
      return symptom;
    }

    public String getRoom_key ()
    {
      return room_key;
    }

    public String getArea ()
    {
      return area;
    }

    public String getBlood_pressure ()
    {
      return blood_pressure;
    }

    public String getRegdate ()
    {
      return regdate;
    }

    public String getBreath ()
    {
      return breath;
    }

    public String getSpo2 ()
    {
      return spo2;
    }

    public String getReg_ucn ()
    {
      return reg_ucn;
    }

    public String getAge ()
    {
      return age;
    }

    public String getGender ()
    {
      return gender;
    }

    public String getOrthers ()
    {
      return orthers;
    }

    public String getId ()
    {
      return id;
    }

    public String getCause_of_accident ()
    {
      return cause_of_accident;
    }

    public String getTransferred_hospital ()
    {
      return transferred_hospital;
    }

    public String getCreate_time ()
    {
      return create_time;
    }

    public List<String> getPhoto ()
    {
      return photo;
    }

    /**
     * The setters store values as given, with no trimming or validation, so empty strings and null
     * pass through unchanged.
     */
    public void setUpdated_date (String updated_date)
    {
      this.updated_date = updated_date;
    }

    public void setFire_station (String fire_station)
    {
      this.fire_station = fire_station;
    }

    public void setReg_user (String reg_user)
    {
      this.reg_user = reg_user;
    }

    public void setDsr_seq (String dsr_seq)
    {
      this.dsr_seq = dsr_seq;
    }

    public void setPulse (String pulse)
    {
      this.pulse = pulse;
    }

    public void setTriage (String triage)
    {
      this.triage = triage;
    }

    public void setSafety (String safety)
    {
      this.safety = safety;
    }

    public void setBody_temperature (String body_temperature)
    {
      this.body_temperature = body_temperature;
    }

    public void setAddress (String address)
    {
      this.address = address;
    }

    public void setSymptom (String symptom)
    {
      this.symptom = symptom;
    }

    public void setRoom_key (String room_key)
    {
      this.room_key = room_key;
    }

    public void setArea (String area)
    {
      this.area = area;
    }

    public void setBlood_pressure (String blood_pressure)
    {
      this.blood_pressure = blood_pressure;
    }

    public void setRegdate (String regdate)
    {
      this.regdate = regdate;
    }

    public void setBreath (String breath)
    {
      this.breath = breath;
    }

    public void setSpo2 (String spo2)
    {
      this.spo2 = spo2;
    }

    public void setReg_ucn (String reg_ucn)
    {
      this.reg_ucn = reg_ucn;
    }

    public void setAge (String age)
    {
      this.age = age;
    }

    public void setGender (String gender)
    {
      this.gender = gender;
    }

    public void setOrthers (String orthers)
    {
      this.orthers = orthers;
    }

    public void setId (String id)
    {
      this.id = id;
    }

    public void setCause_of_accident (String cause_of_accident)
    {
      this.cause_of_accident = cause_of_accident;
    }

    public void setTransferred_hospital (String transferred_hospital)
    {
      this.transferred_hospital = transferred_hospital;
    }

    public void setCreate_time (String create_time)
    {
      this.create_time = create_time;
    }

    /**
     * Stores the list reference, so the caller's list and this record share later changes.
     */
    public void setPhoto (List<String> photo)
    {
      this.photo = photo;
    }
  }
}
