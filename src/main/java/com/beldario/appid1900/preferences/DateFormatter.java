/*
 * Turns epoch-millisecond timestamps into long dates for the default locale. Russian gets day,
 * full month name and year; any other language puts the month first.
 */
package com.beldario.appid1900.preferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatter {

    SimpleDateFormat dateFormat;

    public DateFormatter() {
        String dateformat;
        if (Locale.getDefault().getLanguage().equals("ru")) {
            dateformat = "dd MMMM yyyy";
        } else {
            dateformat = "MMMM dd yyyy";
        }
        dateFormat = new SimpleDateFormat(dateformat, Locale.getDefault());
    }

    public String formatDate(long date) {
        // The long is boxed, and SimpleDateFormat.format takes a Number as milliseconds since the
        // epoch; the pattern was fixed once in the constructor.
        return dateFormat.format(date);
    }
}
