/*
 * Holds one course from the course list, with its start and end times kept as text and turned into
 * epoch milliseconds on demand. Parsing uses the device's default time zone, since the pattern
 * carries none.
 */
package com.zalrerex.cloudlivepublish.model.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A course of the course list. Times are "yyyy-MM-dd HH:mm:ss".
 */
public class CourseBean implements Serializable {
    public String courseId;
    public String courseName;
    public String startTime;
    public String endTime;
    public String detailEndTime;
    public String sessionId;
    public String token;
    public int bid;
    public int status;
    public String fullMode;

    public long getLongStartTime() {
        return toMillis(startTime);
    }

    public long getLongEndTime() {
        return toMillis(endTime);
    }

    /**
     * 0 when the time is missing or not in the expected form.
     */
    private static long toMillis(String time) {
        try {
            // A new formatter on each call, as SimpleDateFormat is not thread-safe;
            // DateFormat.parse reads only the leading match, so extra text after the seconds is
            // ignored.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public void setFullMode(String fullMode) {
        this.fullMode = fullMode;
    }
}
