/*
 * Holds one page of push alarm history: a success flag, a benchmark list and a list of PushAlarm
 * rows. Lombok generates the accessors for these three fields, except where an explicit method of
 * the same name already exists.
 */
package com.miraria.globalmessenger.client.fire119.pushalarm119;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok skips any method already written by hand, so isSuccess and getRows stay explicit. It
 * generates getBenchmark, setSuccess, setBenchmark and setRows.
 */
@Getter
@Setter
public class PushAlarmHistory119Response {
    private boolean success;
    private List<String> benchmark;
    /**
     * A null list stays null; callers must check before iterating.
     */
    private List<PushAlarm> rows;

    public boolean isSuccess() {
        return success;
    }

    public List<PushAlarm> getRows() {
        return rows;
    }

    /**
     * The class-level Lombok annotations do not reach this nested class, so its accessors are
     * written out by hand.
     */
    public static class PushAlarm {
        private String DSR_SEQ;
        private String CAR_ID;
        /**
         * NO is a String like the other fields, so any ordering by it is textual unless parsed.
         */
        private String NO;

        public String getCAR_ID() {
            return CAR_ID;
        }

        public String getDSR_SEQ() {
            return DSR_SEQ;
        }

        public String getNO() {
            return NO;
        }

        /**
         * The only lower-case field, declared among the methods. Its accessors follow the usual
         * bean naming.
         */
        private String pushregtime;
        public String getPushregtime() {
            return pushregtime;
        }

        public void setCAR_ID(String CAR_ID) {
            this.CAR_ID = CAR_ID;
        }

        public void setDSR_SEQ(String DSR_SEQ) {
            this.DSR_SEQ = DSR_SEQ;
        }

        public void setNO(String NO) {
            this.NO = NO;
        }

        public void setPushregtime(String pushregtime) {
            this.pushregtime = pushregtime;
        }

    }
}
