/*
 * Presence states in the same order as PresenceStatus, exposing a label resource per constant, the
 * number of states and a lookup by stored ordinal.
 */
package com.miraria.globalmessenger.util;

import com.miraria.bravotalk.R;

/**
 * Stored ordinals depend on this declaration order, so constants must keep their positions for
 * stored values to keep their meaning.
 */
public enum PresenceStatus2 {
    logout(R.string.msg_status_logout, R.drawable.ic_status_logout),
    available(R.string.msg_status_available, R.drawable.ic_status_online),
    away(R.string.msg_status_away, R.drawable.ic_status_away),
    busy(R.string.msg_status_dnd, R.drawable.ic_status_dnd),
    meeting(R.string.msg_status_meeting, R.drawable.ic_status_meeting),
    meal(R.string.msg_status_meal, R.drawable.ic_status_meal),
    phone(R.string.msg_status_phone, R.drawable.ic_status_phone),
    out(R.string.msg_status_out, R.drawable.ic_status_out),
    offline(R.string.msg_status_offline, R.drawable.ic_status_offline),
    business_trip(R.string.msg_status_bussiness_trip, R.drawable.ic_status_bussiness_trip);

    private final int labelRes;

    private static PresenceStatus2[] cachedValues = null;

    /**
     * Shares the lazily cached values() array with fromOrdinal and returns 10, one for each
     * constant.
     */
    public static int getCount() {
        if (cachedValues == null) {
            cachedValues = values();
        }
        return cachedValues.length;
    }

    PresenceStatus2(int labelRes, int iconRes) {
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    @Override
    public String toString() {
        return name();
    }

    /**
     * Ordinals from 10 upward fall back to available; for example, 12 gives available while 3
     * gives busy. A negative ordinal throws ArrayIndexOutOfBoundsException.
     */
    public static PresenceStatus2 fromOrdinal(int ordinal) {
        if (cachedValues == null) {
            cachedValues = values();
        }
        if (ordinal < cachedValues.length) {
            return cachedValues[ordinal];
        }
        return PresenceStatus2.available;
    }
}
