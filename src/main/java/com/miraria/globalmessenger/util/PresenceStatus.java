/*
 * Presence states, each pairing a label string with a status icon, and a lookup that turns a
 * stored ordinal back into a state.
 */
package com.miraria.globalmessenger.util;

import com.miraria.bravotalk.R;

/**
 * fromOrdinal depends on declaration order: away is 2 and business_trip is 9, so inserting or
 * reordering constants changes what stored ordinals mean.
 */
public enum PresenceStatus {
    logout(R.string.msg_status_logout, R.drawable.ic_status_logout),
    available(R.string.msg_status_available, R.drawable.bg_circle_online_status_default),
    away(R.string.msg_status_away, R.drawable.ic_status_away_hight),
    busy(R.string.msg_status_dnd, R.drawable.ic_status_dnd_hight),
    meeting(R.string.msg_status_meeting, R.drawable.ic_status_meetting_hight),
    meal(R.string.msg_status_meal, R.drawable.ic_status_meal_hight),
    phone(R.string.msg_status_phone, R.drawable.ic_status_phone_hight),
    out(R.string.msg_status_out, R.drawable.ic_status_out_hight),
    offline(R.string.msg_status_offline, R.drawable.ic_status_offline),
    business_trip(R.string.msg_status_bussiness_trip, R.drawable.ic_status_bussiness_trip_hight);

    private final int labelRes;

    private final int iconRes;

    private static PresenceStatus[] cachedValues = null;

    private PresenceStatus(int labelRes, int iconRes) {
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Returns the constant name, such as "business_trip", not the localized label.
     */
    @Override
    public String toString() {
        return name();
    }

    /**
     * values() returns a new copy on each call, so one copy is cached here. An ordinal of 10 or
     * more yields available; a negative one throws ArrayIndexOutOfBoundsException.
     */
    public static PresenceStatus fromOrdinal(int ordinal) {
        if (cachedValues == null) {
            cachedValues = values();
        }
        if (ordinal < cachedValues.length) {
            return cachedValues[ordinal];
        }
        return PresenceStatus.available;
    }
}
