/*
 * Holds the result of a push alarm detail request: a success flag, a benchmark list and exactly
 * one PushAlarmDetail under rows. The nested class keeps every value of the alarm as a String,
 * with plain getters and setters and no logic.
 */
package com.miraria.globalmessenger.client.fire119.pushalarm119;

import java.util.List;

public class PushAlarmDetailResponse {
    /**
     * A primitive boolean, so it reads false whenever it was never set.
     */
    private boolean success;
    private List<String> benchmark;
    /**
     * Despite the plural name, rows is a single PushAlarmDetail, not a list.
     * PushAlarmHistory119Response.rows is a list.
     */
    private PushAlarmDetail rows;

    public List<String> getBenchmark() {
        return benchmark;
    }

    public PushAlarmDetail getRows() {
        return rows;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setBenchmark(List<String> benchmark) {
        this.benchmark = benchmark;
    }

    public void setRows(PushAlarmDetail rows) {
        this.rows = rows;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Every field is a String, including the coordinates GIS_X and GIS_Y and the time REG_DTIME.
     * Callers must parse them and handle null or malformed text themselves.
     */
    public static class PushAlarmDetail {
        /**
         * DSR_SEQ shares its name with the dsr_seq query parameter of GetPushAlarmDetail119 and
         * with PushAlarm.DSR_SEQ in the history response.
         */
        private String DSR_SEQ;
        private String CAR_ID;
        private String GIS_X;
        private String GIS_Y;
        private String RADIO_CH;
        private String CALL_TEL;
        private String CALL_NAME;
        private String CALL_CONTENT;
        private String REG_DTIME;
        private String FULL_ADDR;

        public String getCALL_CONTENT() {
            return CALL_CONTENT;
        }

        public String getCALL_NAME() {
            return CALL_NAME;
        }

        public String getCALL_TEL() {
            return CALL_TEL;
        }

        public String getCAR_ID() {
            return CAR_ID;
        }

        public String getDSR_SEQ() {
            return DSR_SEQ;
        }

        public String getFULL_ADDR() {
            return FULL_ADDR;
        }

        /**
         * Returned as raw text; no numeric conversion or range check is done here.
         */
        public String getGIS_X() {
            return GIS_X;
        }

        public String getGIS_Y() {
            return GIS_Y;
        }

        public String getRADIO_CH() {
            return RADIO_CH;
        }

        /**
         * Kept as an unparsed String; this class applies no date format.
         */
        public String getREG_DTIME() {
            return REG_DTIME;
        }

        public void setCALL_CONTENT(String CALL_CONTENT) {
            this.CALL_CONTENT = CALL_CONTENT;
        }

        public void setCALL_NAME(String CALL_NAME) {
            this.CALL_NAME = CALL_NAME;
        }

        public void setCALL_TEL(String CALL_TEL) {
            this.CALL_TEL = CALL_TEL;
        }

        public void setCAR_ID(String CAR_ID) {
            this.CAR_ID = CAR_ID;
        }

        public void setDSR_SEQ(String DSR_SEQ) {
            this.DSR_SEQ = DSR_SEQ;
        }

        public void setFULL_ADDR(String FULL_ADDR) {
            this.FULL_ADDR = FULL_ADDR;
        }

        public void setGIS_X(String GIS_X) {
            this.GIS_X = GIS_X;
        }

        public void setGIS_Y(String GIS_Y) {
            this.GIS_Y = GIS_Y;
        }

        public void setRADIO_CH(String RADIO_CH) {
            this.RADIO_CH = RADIO_CH;
        }

        public void setREG_DTIME(String REG_DTIME) {
            this.REG_DTIME = REG_DTIME;
        }

    }
}
