/*
 * Holds a room's saved patient-transfer setting (row) together with the option lists the server
 * supplies (config), plus one process-wide current instance. getInstance creates an empty instance
 * on first use and updateSetting replaces it, so every reader sees whichever response was stored
 * last. The config accessors return null when config is missing, and the row accessors return an
 * empty string when row is missing. area and hospitalFromArea both find the config area whose key
 * equals the row's area.
 */
package com.miraria.globalmessenger.client.fire119.patient;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PatientUserSettingResponse {

    /**
     * Shared current setting; only getInstance and updateSetting write it.
     */
    private static PatientUserSettingResponse instance;

    /**
     * Creates an empty response on first use, so callers always get an object; its row and config
     * stay null until updateSetting stores a real one, and the helpers then return null or "".
     */
    public static PatientUserSettingResponse getInstance() {
        if (instance == null) {
            instance = new PatientUserSettingResponse();
        }
        return instance;
    }

    /**
     * Replaces the shared instance outright; passing null makes the next getInstance build a fresh
     * empty one.
     */
    public static void updateSetting(PatientUserSettingResponse patientUserSettingResponse) {
        instance = patientUserSettingResponse;
    }

    private RowBean row;
    private boolean success;
    private String msg;
    private ConfigBean config;

    /**
     * Null when config is absent; otherwise the list config holds, which may itself be null.
     */
    public List<ConfigBean.AgeBean> ageList() {
        return config != null ? config.getAge() : null;
    }

    /**
     * Pairs an area key with its display label; equality depends on the key alone, and toString
     * returns the label so a list widget shows it directly.
     */
    public static class AreaItem {
        private String key;
        private String label;

        AreaItem(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Two items with the same key but different labels are equal, and any other type is
         * unequal; key must be non-null, which holds for every item built by area and areaList.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof AreaItem) {
                return ((AreaItem) obj).key.equals(key);
            }
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Walks the config areas in order and returns the first whose key equals row.area; with
     * row.area "2" and area keys "1" then "2", the second area comes back. Returns null when row,
     * its area, config or areas is missing, or when no key matches.
     */
    public AreaItem area() {
        if (getRow() != null && !TextUtils.isEmpty(getRow().area)) {
            if (config != null && config.getAreas() != null) {
                for (ConfigBean.AreasBean areasBean : config.getAreas()) {
                    if (getRow().area.equals(areasBean.key)) {
                        return new AreaItem(areasBean.key, areasBean.label);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: the result is empty when config or its areas are missing, keeps the
     * config order, and skips entries whose key is null or empty, so for keys "1", "", "3" it
     * returns two items.
     */
    public List<AreaItem> areaList() {
        List<AreaItem> areaItems = new ArrayList<>();
        if (config != null && config.getAreas() != null) {
            for (ConfigBean.AreasBean areasBean : config.getAreas()) {
                if (!TextUtils.isEmpty(areasBean.key)) {
                    areaItems.add(new AreaItem(areasBean.key, areasBean.label));
                }
            }
        }
        return areaItems;
    }

    /**
     * Like the other config accessors, this returns null when config is absent and otherwise hands
     * back the list held by config.
     */
    public List<ConfigBean.BloodPressureBean> bloodPressureBeans() {
        return config != null ? config.getBlood_pressure() : null;
    }

    public List<ConfigBean.BreathBean> breathBeans() {
        return config != null ? config.getBreath() : null;
    }

    public List<ConfigBean.CauseOfAccidentBean> causeAccident() {
        return config != null ? config.getCause_of_accident() : null;
    }

    /**
     * Returns "" only when no row exists; a row without a safety value still gives null.
     */
    public String fireSafety() {
        return row != null ? row.safety : "";
    }

    /**
     * Returns "" when no row exists; a row lacking fire_station still gives null.
     */
    public String fireStation() {
        return row != null ? row.fire_station : "";
    }

    public ConfigBean getConfig() {
        return config;
    }

    public String getMsg() {
        return msg;
    }

    public RowBean getRow() {
        return row;
    }

    /**
     * Returns "" when no row exists; a row with a null id still gives null.
     */
    public String getSettingID() {
        return row != null ? row.id : "";
    }

    /**
     * True only when a row exists and its id is non-empty; a row whose id is "" counts as having
     * no setting.
     */
    public boolean hasSetting() {
        return row != null && !TextUtils.isEmpty(row.id);
    }

    /**
     * Uses the same first-match lookup as area, but returns the matched area's nested value list,
     * which is the list held by config itself. Returns null in the same cases as area, and also
     * when the matched area has no value list.
     */
    public List<ConfigBean.AreasBean.ValueBean> hospitalFromArea() {
        if (getRow() != null && !TextUtils.isEmpty(getRow().area)) {
            if (config != null && config.getAreas() != null) {
                for (ConfigBean.AreasBean areasBean : config.getAreas()) {
                    if (getRow().area.equals(areasBean.key)) {
                        return areasBean.value;
                    }
                }
            }
        }
        return null;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    public void setRow(RowBean row) {
        this.row = row;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Null when config is absent; otherwise the triage list as stored.
     */
    public List<ConfigBean.TriageBean> triageBeans() {
        return config != null ? config.getTriage() : null;
    }

    /**
     * Option lists grouped by category. Every category except areas is a flat list of key/value
     * pairs, and each area nests its own list of pairs.
     */
    public static class ConfigBean {
        private List<AgeBean> age;
        private List<GenderBean> gender;
        private List<BloodPressureBean> blood_pressure;
        private List<BreathBean> breath;
        private List<TriageBean> triage;
        private List<CauseOfAccidentBean> cause_of_accident;
        private List<AreasBean> areas;

        public List<AgeBean> getAge() {
            return age;
        }

        public List<AreasBean> getAreas() {
            return areas;
        }

        public List<BloodPressureBean> getBlood_pressure() {
            return blood_pressure;
        }

        public List<BreathBean> getBreath() {
            return breath;
        }

        public List<CauseOfAccidentBean> getCause_of_accident() {
            return cause_of_accident;
        }

        public List<GenderBean> getGender() {
            return gender;
        }

        public List<TriageBean> getTriage() {
            return triage;
        }

        public void setAge(List<AgeBean> age) {
            this.age = age;
        }

        public void setAreas(List<AreasBean> areas) {
            this.areas = areas;
        }

        public void setBlood_pressure(List<BloodPressureBean> blood_pressure) {
            this.blood_pressure = blood_pressure;
        }

        public void setBreath(List<BreathBean> breath) {
            this.breath = breath;
        }

        public void setCause_of_accident(List<CauseOfAccidentBean> cause_of_accident) {
            this.cause_of_accident = cause_of_accident;
        }

        public void setGender(List<GenderBean> gender) {
            this.gender = gender;
        }

        public void setTriage(List<TriageBean> triage) {
            this.triage = triage;
        }

        /**
         * One area option: key is compared against the row's area, label is the text AreaItem
         * shows, and value is the nested list returned by hospitalFromArea.
         */
        public static class AreasBean {
            private String key;
            private String label;
            private List<ValueBean> value;

            public String getKey() {
                return key;
            }

            public String getLabel() {
                return label;
            }

            public List<ValueBean> getValue() {
                return value;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public void setValue(List<ValueBean> value) {
                this.value = value;
            }

            /**
             * One entry of an area's nested list, shown through its value text.
             */
            public static class ValueBean {
                private String key;
                private String value;

                public String getKey() {
                    return key;
                }

                public String getValue() {
                    return value;
                }

                public void setKey(String key) {
                    this.key = key;
                }

                public void setValue(String value) {
                    this.value = value;
                }

                /**
                 * Falls back to Object's default text when value is null, so the result is never
                 * null.
                 */
                @NonNull
                @Override
                public String toString() {
                    return value == null ? super.toString() : value;
                }
            }
        }

        /**
         * Key/value option pair; the triage, breath, blood pressure, age and gender beans below
         * have the same shape.
         */
        public static class CauseOfAccidentBean {
            private String key;
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        public static class TriageBean {
            private String key;
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        public static class BreathBean {
            private String key;
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        public static class BloodPressureBean {
            private String key;
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        public static class AgeBean {
            private String key;
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        public static class GenderBean {
            private String key;
            private String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }

    /**
     * The saved setting for one room. area is matched against the config area keys, a non-empty id
     * is what hasSetting checks, and safety and fire_station are exposed through fireSafety and
     * fireStation.
     */
    public static class RowBean {
        private String area;
        private String safety;
        private String dsr_seq;
        private String room_key;
        private String cn;
        private String reg_date;
        private String fire_station;
        private String id;
        /**
         * Typed as Object, so the getter returns whatever value was stored and callers must check
         * its type before using it.
         */
        private Object userno;
        private String ucn;
        /**
         * Also typed as Object; no accessor in this class reads it apart from its own getter.
         */
        private Object updated_date;

        public String getArea() {
            return area;
        }

        public String getCn() {
            return cn;
        }

        public String getDsr_seq() {
            return dsr_seq;
        }

        public String getFire_station() {
            return fire_station;
        }

        public String getId() {
            return id;
        }

        public String getReg_date() {
            return reg_date;
        }

        public String getRoom_key() {
            return room_key;
        }

        public String getSafety() {
            return safety;
        }

        public String getUcn() {
            return ucn;
        }

        public Object getUpdated_date() {
            return updated_date;
        }

        public Object getUserno() {
            return userno;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public void setDsr_seq(String dsr_seq) {
            this.dsr_seq = dsr_seq;
        }

        public void setFire_station(String fire_station) {
            this.fire_station = fire_station;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setReg_date(String reg_date) {
            this.reg_date = reg_date;
        }

        public void setRoom_key(String room_key) {
            this.room_key = room_key;
        }

        public void setSafety(String safety) {
            this.safety = safety;
        }

        public void setUcn(String ucn) {
            this.ucn = ucn;
        }

        public void setUpdated_date(Object updated_date) {
            this.updated_date = updated_date;
        }

        public void setUserno(Object userno) {
            this.userno = userno;
        }
    }
}
