/*
 * Builds a SimpleDateFormat pinned to the configured time zone, read once at construction, with
 * Europe/Paris when unset.
 */
package fr.seltetix.watchdogkiosque.utils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateFormatWithTZ extends SimpleDateFormat {

    public DateFormatWithTZ(String s) {
        super(s);
        this.setTimeZone(TimeZone.getTimeZone(Config.getInstance().getTimeZone()));
    }
}
