package com.ralrevik.playe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions of the app. Server times ("updated_at") are "yyyy-MM-dd HH:mm:ss" in UTC;
 * dates shown to the user are dd/MM/yyyy in the device's time zone, like the birthday field.
 */
public class DateHelper {
	private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DISPLAY_FORMAT = "dd/MM/yyyy";

	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * A chat message time (milliseconds) as a display date.
	 */
	public String format(long time) {
		return new SimpleDateFormat(DISPLAY_FORMAT, Locale.US).format(new Date(time));
	}

	/**
	 * Milliseconds as a server time, the form toMillis reads back.
	 */
	public String formatDate(long time) {
		return serverFormat().format(new Date(time));
	}

	public String formatDate(Date date, SimpleDateFormat format) {
		return format.format(date);
	}

	/**
	 * Reads a "yyyy-MM-dd" date; anything after the date (such as a time) is ignored.
	 */
	public Date parseDate(String date) throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
	}

	/**
	 * A server time in milliseconds, or 0 when it cannot be read.
	 */
	public long toMillis(String time) {
		try {
			return serverFormat().parse(time).getTime();
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * A server time as a display date; text that is no server time is returned unchanged.
	 */
	public String toDisplayDate(String time) {
		try {
			return new SimpleDateFormat(DISPLAY_FORMAT, Locale.US).format(serverFormat().parse(time));
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * Days in a month given as picker texts, month 1 to 12: ("2016", "02") gives 29.
	 */
	public static int getDaysInMonth(String year, String month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()) - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private static SimpleDateFormat serverFormat() {
		SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
