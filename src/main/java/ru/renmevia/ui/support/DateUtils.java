/*
 * Converts between Date and text in several fixed patterns, creating a new SimpleDateFormat on
 * each call, so no formatter is shared between calls. Formatters use the default locale and time
 * zone. Each parse wraps a ParseException in a RuntimeException.
 */
package ru.renmevia.ui.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_FORMAT_VK = "dd.MM.yyyy";
    private static final String DATE_FORMAT_VK_SHORT = "dd.MM";
    private static final String DATE_FORMAT_FB = "MM/dd/yyyy";
    /**
     * Date and time are joined with no separator, so input must have the hour directly after the
     * day.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd" + "HH:mm:ss";


	/**
	 * True only when both dates are non-null and share year, month and day of month in the local
	 * time zone; time of day is ignored.
	 */
	public static boolean isSameDay(Date d1, Date d2){
	return d1 != null && (d2 != null && d1.getYear() == d2.getYear() & d1.getMonth() == d2.getMonth() & d1.getDate() == d2.getDate());
	}

    public static String toJsonString(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        return formatter.format(date);
    }

    public static Date parseDate(String jsonDate) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            // A null input or the literal text null returns null instead of being parsed.
            return jsonDate != null && !jsonDate.equals("null") ? formatter.parse(jsonDate) : null;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static Date parseDateFB(String jsonDate) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_FB);
            return formatter.parse(jsonDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static Date parseDateVk(String jsonDate) {
        try {
            // A value of at most five characters is read as day.month with no year. The year is
            // then set 12 years before the current one if that day and month fall on or before
            // today in the calendar year. It is set 13 years back if they fall later, for example
            // in a later month, or in the same month with a later day. Longer values must match
            // the full day.month.year pattern.
            if(jsonDate.length() <= DATE_FORMAT_VK_SHORT.length()){
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_VK_SHORT);
                Date out = formatter.parse(jsonDate);
                Date now = new Date();
                out.setYear(now.getYear()-12);
	            if(out.getMonth()>=now.getMonth()){
		            if(out.getMonth()==now.getMonth()&&out.getDate()<=now.getDate()){

		            }else
		            out.setYear(now.getYear()-13);
	            }
                return out;
            }else {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_VK);
                return formatter.parse(jsonDate);
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }


    public static Date parseDateTime(String jsonDate) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT);
            return formatter.parse(jsonDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }



}
