/*
 * Base for audit events: formats the given timestamp once, in the default time zone, and keeps the
 * string for getTime.
 */
package com.sylador.extensions.audit.impl;

import com.sylador.extensions.audit.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BaseEvent implements Event {

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    static {
        sdf.setTimeZone(Calendar.getInstance().getTimeZone());
    }

    private String time;

    public BaseEvent(long timestamp) {
        // SimpleDateFormat is not thread-safe, so each use of the shared instance is synchronized
        // on it.
        synchronized (sdf) {
            time = sdf.format(timestamp);
        }
    }

    @Override
    public String getTime() {
        return time;
    }


}
