/*
 * Builds message timestamps and the relative time labels shown in chat lists. getDateFotSample
 * sorts a date against now by whole calendar days and writes placeholder tokens instead of day
 * words. replacDateForSample then swaps those tokens for resource strings, so the two calls belong
 * together and DAY_TOKENS must stay in step with the resource array. getUTCDate produces a
 * local-time stamp with an offset suffix.
 */
package com.rentedex.uc.commmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具类
 */
public class DateUtil {

	/**
	 * getDateFotSample 写进时间标签的日期词，replacDateForSample 按下标换成 R.array.uc_date_day
	 * 里的文字。顺序必须和 uc_date_day 一致：昨天、前天、星期日 … 星期六。
	 * 带花括号，互相不是子串，替换时不会串。
	 */
	private static final String[] DAY_TOKENS = { "{yesterday}", "{beforeyesterday}", "{sunday}",
			"{monday}", "{tuesday}", "{wednesday}", "{thursday}", "{friday}", "{saturday}" };

	/** DAY_TOKENS 里星期日所在的下标，后面依次是星期一到星期六 */
	private static final int WEEK_TOKEN_START = 2;

	/**
	 * The multiplication starts from a long literal, so it is done in long arithmetic.
	 */
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	/**
	 * 消息时间戳：yyyy-MM-dd'T'HH:mm:ss.SSS 加时区偏移，如 2024-05-01T10:00:00.000+08:00。
	 * 数字是本机时区的时间（不是 UTC）：ChatMessage 和 DomXMLReader 取前 19/23 位按本机时区解析，
	 * 偏移只是说明，解析时被截掉。
	 */
	public static String getUTCDate() {
		Date now = new Date();
		// Locale.US keeps the digits ASCII whatever the device locale is.
		String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(now);
		// getOffset includes daylight saving at this instant. Dividing the milliseconds by 60000
		// gives minutes: 28800000 becomes 480, which formats as "+08:00", and -210 becomes
		// "-03:30".
		int offsetMinutes = TimeZone.getDefault().getOffset(now.getTime()) / 60000;
		char sign = offsetMinutes < 0 ? '-' : '+';
		offsetMinutes = Math.abs(offsetMinutes);
		return time + String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
	}

	/**
	 * 按 pattern 解析日期，失败返回 null
	 */
	public static Date parseDateFormat(String s, String pattern) {
		try {
			// A new formatter on each call avoids sharing SimpleDateFormat's mutable state between
			// threads. It uses the default locale and time zone, and parse reads from the start
			// and ignores trailing text.
			return new SimpleDateFormat(pattern).parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getDateFormat(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 聊天气泡上方的时间标签（相对 now）：
	 * 今天 "HH:mm"；昨天 "{yesterday} HH:mm"；前天 "{beforeyesterday} HH:mm"；
	 * 再往前 6 天以内 "{monday} HH:mm" 这样的星期；今年 "MM-dd HH:mm"；其他 "yyyy-MM-dd HH:mm"。
	 * 日期词由 replacDateForSample 换成显示文字。d 为 null（解析失败）时返回 null，不显示时间。
	 */
	public static String getDateFotSample(Date now, Date d) {
		if (d == null) {
			return null;
		}
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTime(now);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		String time = getDateFormat(d, "HH:mm");

		// 按日历天数算差：都取当天零点，四舍五入抵消夏令时的 23/25 小时
		long days = Math.round((startOfDay(nowCal) - startOfDay(cal)) / (double) ONE_DAY);
		if (days == 0) {
			return time;
		} else if (days == 1) {
			return DAY_TOKENS[0] + " " + time;
		} else if (days == 2) {
			return DAY_TOKENS[1] + " " + time;
		} else if (days > 2 && days < 7) {
			// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7. Subtracting SUNDAY gives 0 to 6,
			// then WEEK_TOKEN_START is added: Wednesday (4) gives 2 + 4 - 1 = 5, which is
			// "{wednesday}".
			return DAY_TOKENS[WEEK_TOKEN_START + cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY] + " " + time;
		} else if (cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)) {
			return getDateFormat(d, "MM-dd HH:mm");
		}
		return getDateFormat(d, "yyyy-MM-dd HH:mm");
	}

	/**
	 * 把 getDateFotSample 写的日期词换成 dayWords（R.array.uc_date_day）里同下标的文字
	 */
	public static String replacDateForSample(String label, String[] dayWords) {
		String result = label;
		// min() means a shorter resource array leaves the remaining tokens in place instead of
		// throwing. label must not be null, and a label without tokens comes back unchanged.
		int count = Math.min(DAY_TOKENS.length, dayWords.length);
		for (int i = 0; i < count; i++) {
			result = result.replace(DAY_TOKENS[i], dayWords[i]);
		}
		return result;
	}

	private static long startOfDay(Calendar source) {
		// The calendar is cloned so zeroing its fields leaves the caller's calendar untouched.
		Calendar cal = (Calendar) source.clone();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
