/*
 * Formats times for display: relative "ago" labels, month-day clock strings and the current local
 * time, and normalizes timestamp strings. convertTime and getStandardTime take epoch seconds, not
 * milliseconds.
 */
package com.rentedex.uc.commmon;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * 显示距当前时间已过去多久
	 * 
	 * @param createTime
	 */
	public static String convertTime(long createTime) {
		// Converted to seconds to match createTime; each bucket uses integer division, so 90000
		// seconds shows 1天前 and exactly 86400 falls through to 24小时前. A gap of 60 seconds or less,
		// including a future createTime, shows 刚刚.
		long currentTime = System.currentTimeMillis() / 1000;
		String timePassed;
		long time = currentTime - createTime;
		if (time > 24 * 60 * 60) {// 秒
			timePassed = time / (24 * 60 * 60) + "天前";
		} else if (time > 60 * 60) {
			timePassed = time / (60 * 60) + "小时前";
		} else if (time > 60) {
			timePassed = time / (60) + "分钟前";
		} else {
			timePassed = "刚刚";
		}
		return timePassed;
	}

	public static String getStandardTime(long createTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
		// Seconds are scaled to milliseconds; the device's default time zone is used.
		Date date = new Date(createTime * 1000);
		return sdf.format(date);
	}

	/*
	 * 获取当前时间
	 */
	public static String getNowTime() {

		// Minute precision, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		Date date = new Date();

		return sdf.format(date);

	}

	/**
	 * 时间格式化字符串转换成时间戳
	 * 
	 * @param date_str
	 *            字符串日期，如：yyyy-MM-dd HH:mm:ss
	 */
	public static String string2TimeStamp(String date_str) {

		Timestamp ts = new Timestamp(System.currentTimeMillis());
		try {
			// valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and toString adds
			// fractional seconds, so input without them comes back with ".0" appended; any other
			// input is caught and null returned.
			ts = Timestamp.valueOf(date_str);

			return ts.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
