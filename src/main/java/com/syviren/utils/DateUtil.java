/*
 * Formats, parses, subtracts and shifts java.util.Date values, creating a new SimpleDateFormat or
 * Calendar on each call so none is shared between threads.
 */
package com.syviren.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static String dateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // A bad string becomes an unchecked IllegalArgumentException naming the pattern and
            // the text, with the ParseException as its cause.
            throw new IllegalArgumentException("not a date of " + pattern + ": " + text, e);
        }
    }

    /**
     * Seconds from second to first: positive when first is the later one.
     */
    public static long twoDateDiffSecond(Date first, Date second) {
        // Integer division truncates toward zero: a 1999 ms gap gives 1, and -1999 ms gives -1.
        return (first.getTime() - second.getTime()) / 1000;
    }

    public static Date rollYear(Date date, int years) {
        // Works in the default time zone; adding one year to 29 February lands on 28 February.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }
}
