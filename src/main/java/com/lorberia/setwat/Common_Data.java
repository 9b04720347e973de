/*
 * Holds the picture folder path and the two date patterns that the screens share. getDateTime
 * stamps a history row in the stored pattern, and convet_datetime_format turns that text into the
 * display pattern, or returns the text unchanged when it does not parse.
 */
package com.lorberia.setwat;

import android.os.Environment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The picture folder and the date formats that both screens share.
 */
public class Common_Data {

    /* The app's own picture folder on external storage, ending in a separator. */
    public static final String FILEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "SetWat" + File.separator;

    /* Stored form of the history datetime. As text it sorts oldest to newest. */
    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * In Locale.US this pattern turns "2025-12-31 23:59:59" into "31 Dec 2025, 11:59 PM", which
     * HistoryTest checks.
     */
    private static final String DISPLAY_FORMAT = "dd MMM yyyy, hh:mm a";

    public static void CreatePath() {
        // Also creates any missing parent folders; a folder that already exists is left as it is.
        new File(FILEPATH).mkdirs();
    }

    public static String getDateTime() {
        // A new formatter is made on every call, so no SimpleDateFormat is shared between threads.
        return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Turns a stored datetime into the date and time that History shows. Text in another form is
     * shown as it is.
     */
    public static String convet_datetime_format(String datetime) {
        try {
            // The text must begin with the stored pattern, because DateFormat.parse may stop
            // before the end of its input.
            Date date = new SimpleDateFormat(STORED_FORMAT, Locale.US).parse(datetime);
            return new SimpleDateFormat(DISPLAY_FORMAT, Locale.US).format(date);
        } catch (ParseException e) {
            return "" + datetime;
        }
    }
}
