/*
 * Formats, parses and converts date-time values for the SDK, using SimpleDateFormat and Calendar,
 * with the pattern strings kept as constants. Many entry points that take a numeric timestamp
 * first pass it through parseToMillis, so they accept either a 13-digit millisecond value or a
 * value in seconds. Parse failures are logged through Logger.getDefault().errorException and
 * replaced by a fallback result instead of being thrown. The fallback is 0, an empty string, the
 * input unchanged, or the current time, depending on the method. Duration helpers split or format
 * spans given either in milliseconds or in seconds, depending on the method. Each call builds its
 * own SimpleDateFormat, so no formatter state is shared between calls.
 */
package com.galbedex.rcsdk.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 时间格式化、解析与时长换算工具。
 */
public class DateUtils {

    // ---- 常用格式 ----
    public static final String YEAR             = "yyyy";
    public static final String MONTH            = "MM";
    public static final String MONTH_NUMBER     = "M";
    public static final String DAY_OF_MONTH     = "dd";
    public static final String HOUR_MINUTE      = "HH:mm";
    public static final String TIME_PATTERN     = "HH:mm:ss";

    public static String DATETIME_MILLIS_PATTERN = "yyyy-MM-dd HH:mm:ss.S";

    // ISO 8601 完整模式
    public static final String ISO_DATETIME_ZONE       = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String ISO_DATETIME            = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The offset is a quoted literal, so formatting always prints +08:00 whatever the zone is, and
     * parsing requires that exact text.
     */
    public static final String ISO_DATETIME_PLUS8      = "yyyy-MM-dd'T'HH:mm:ss'+08:00'";
    public static final String ISO_DATETIME_MILLIS_ZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // ---- 格式化类常量 ----
    public static final String DATE_SLASH_PADDED        = "yyyy/MM/dd";
    public static final String DATE_SLASH_FORMAT        = "yyyy/MM/dd";
    public static final String DATE_SLASH               = "yyyy/M/d";
    public static final String DATE_DASH                = "yyyy-MM-dd";
    public static final String DATE_DOT                 = "yyyy.MM.dd";
    public static final String DATE_COMPACT             = "ddMMyy";
    public static final String DATE_MINUTE_SLASH        = "yyyy/M/d HH:mm";
    public static final String DATE_WEEKDAY_MINUTE      = "yyyy/MM/ddEE HH:mm";
    public static final String DATETIME_COMPACT         = "yyyyMMddHHmmss";
    public static final String DATETIME_MINUTE_DASH     = "yyyy-MM-dd HH:mm";
    public static final String DATETIME_MINUTE_SLASH    = "yyyy/MM/dd HH:mm";
    public static final String DATETIME_SECOND_DASH     = "yyyy-MM-dd HH:mm:ss";
    public static final String DATETIME_SECOND_SLASH    = "yyyy/MM/dd HH:mm:ss";
    public static final String DATETIME_SECOND_SHORT_SLASH = "yyyy/M/d HH:mm:ss";
    public static final String DATETIME_SECOND_SPACED   = "yyyy/M/d   HH:mm:ss";
    public static final String TIME_COMPACT             = "HHmmss";
    public static final String MONTH_DAY_DASH           = "MM-dd";
    public static final String MONTH_DAY_SLASH          = "MM/dd";
    public static final String MONTH_DAY_HOUR_MINUTE    = "MM-dd HH:mm";
    public static final String MONTH_DAY_COLON          = "MM:dd";
    public static final String YEAR_MONTH               = "yyyy-MM";
    public static final String COMPACT_TIMESTAMP_SHORT  = "yyMMddHHmm";

    // ============================= 当前时刻 / 日历获取 =============================

    /** 当前时间毫秒（System.currentTimeMillis） */
    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /** 当前时间秒（Calendar 方式） */
    public static int currentSeconds() {
        return (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }

    // ============================= Millis/Seconds 转换 =============================

    /** 毫秒 → 秒（截断） */
    public static int millisToSeconds(long millis) {
        return (int) (millis / 1000);
    }

    public static long secondsToMillisLong(long seconds) {
        return seconds * 1000;
    }

    public static long secondsToMillis(int seconds) {
        // The 1000L literal makes the multiplication long, so the int seconds value is widened
        // first rather than overflowing as an int product.
        return seconds * 1000L;
    }

    // ============================= formatDate / reformatDate 入口 =============================

    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    public static String formatLongDate(long ts, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // The timestamp goes through parseToMillis as text: a 13-digit value is taken as
        // milliseconds and any other length as seconds, so 1500 formats the instant 1500000 ms.
        return sdf.format(Long.valueOf(parseToMillis(String.valueOf(ts))));
    }

    public static String reformatDate(String date, String current_format, String target_format) {
        SimpleDateFormat sdf1 = new SimpleDateFormat(current_format);
        SimpleDateFormat sdf2 = new SimpleDateFormat(target_format);
        try {
            // On a parse failure the catch leaves date as it was, so the caller gets its input
            // back in the original format.
            date = sdf2.format(sdf1.parse(date));
        } catch (Exception e) {
            Logger.getDefault().errorException(e);
        }
        return date;
    }

    /** 将 "yyyy-MM-dd'T'HH:mm:ss" 格式字符串按指定格式输出（空返回空字符串） */
    public static String formatDateString(String dateString, String format) {
        if (TextUtils.isEmpty(dateString)) {
            return "";
        }
        // parseIsoCalendar falls back to the current time when parsing fails, so unparsable
        // non-empty text formats as now rather than as an empty string.
        Calendar calendar = parseIsoCalendar(dateString);
        return calendar == null ? "" : formatDate(calendar.getTime(), format);
    }

    /** "yyyy-MM-dd'T'HH:mm:ss.SSSZ" 字符串 → 默认时区下的 "yyyy-MM-dd HH:mm:ss"（空返回空字符串） */
    public static String formatIsoMillisDateTime(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATETIME_MILLIS_ZONE);
        sdf.setTimeZone(TimeZone.getDefault());
        // The ParsePosition overload returns null on failure instead of throwing ParseException,
        // and the check below turns that into an empty string.
        Date date = sdf.parse(dateString, new ParsePosition(0));
        if (date == null) {
            return "";
        }
        // Reusing the same formatter keeps the default time zone set above, so the instant, parsed
        // with its own offset, is printed in local time.
        sdf.applyPattern(DATETIME_SECOND_DASH);
        return sdf.format(date);
    }

    /** 毫秒戳 → 格式化字符串 */
    public static String formatMillis(long millis, String format) {
        // Same routing as formatLongDate: the value is read as seconds unless its decimal form has
        // exactly 13 digits.
        return formatDate(new Date(parseToMillis(String.valueOf(millis))), format);
    }

    public static String formatMillisAsDate(long millis, String format) {
        // Takes the same steps as formatMillis.
        return formatDate(new Date(parseToMillis(String.valueOf(millis))), format);
    }

    /** 长/短两种风格日期展示（跨年带年份，否则只显示月/日） */
    public static String formatDateShort(long millis) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(parseToMillis(String.valueOf(millis)));
        // Compares calendar years in the default zone: the same year gives MM/dd, and any other
        // year gives yyyy/MM/dd.
        SimpleDateFormat sdf = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                ? new SimpleDateFormat(MONTH_DAY_SLASH)
                : new SimpleDateFormat(DATE_SLASH_PADDED);
        return sdf.format(c2.getTime());
    }

    public static Calendar parseCalendar(String dateString, String pattern) {
        SimpleDateFormat inputFormat = new SimpleDateFormat(pattern);
        // Starts at the current time, so a failed parse returns now rather than null.
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(dateString);
            calendar.setTime(date);
        } catch (Exception e) {
            Logger.getDefault().errorException(e);
        }
        return calendar;
    }

    public static String formatCalendar(Calendar calendar, String pattern) {
        return formatDate(calendar.getTime(), pattern);
    }

    public static String formatNow(String pattern) {
        Calendar currentcal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(currentcal.getTime());
    }

    public static Calendar parseIsoCalendar(String dateString) {
        // Text longer than 20 characters is cut to its first 19, which drops any fraction or zone
        // suffix; a 28-character value with millis and offset keeps only the part through the
        // seconds.
        if (dateString != null && dateString.length() > 20) {
            dateString = dateString.substring(0, 19);
        }
        Calendar calendar = Calendar.getInstance();
        // Null input and unparsable input both return a calendar set to the current time.
        if (dateString == null) {
            return calendar;
        }
        Date date = null;
        try {
            date = new SimpleDateFormat(ISO_DATETIME).parse(dateString);
        } catch (ParseException e) {
            Logger.getDefault().errorException(e);
        }
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    /** 当前时间作为 ISO8601 字符串 */
    public static String nowIso8601() {
        return formatIso8601(GregorianCalendar.getInstance());
    }

    /** Calendar → ISO8601 字符串（时区偏移写成 +08:00 形式） */
    public static String formatIso8601(Calendar cal) {
        Date date = cal.getTime();
        String formatted = new SimpleDateFormat(ISO_DATETIME_ZONE).format(date);
        // Z renders the offset as +HHMM after the 19-character date-time, so characters 0 to 21
        // end with the offset hours; inserting a colon there turns +0800 into +08:00.
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    /**
     * Reads the value as seconds or milliseconds the same way parseToMillis does, so a 10-digit
     * value is multiplied by 1000.
     */
    public static Date toDate(long mills) {
        return new Date(parseToMillis(String.valueOf(mills)));
    }

    // ============================= parseTo* / diff / compare =============================

    public static long parseMillis(String dateString, String pattern) {
        SimpleDateFormat inputFormat = new SimpleDateFormat(pattern);
        // Stays 0 when the text does not match the pattern.
        long millis = 0;
        try {
            Date date = inputFormat.parse(dateString);
            millis = date.getTime();
        } catch (ParseException e) {
            Logger.getDefault().errorException(e);
        }
        return millis;
    }

    public static long diffMillis(String dateString1, String dateString2, String pattern1, String pattern2) {
        SimpleDateFormat sdf1 = new SimpleDateFormat(pattern1);
        SimpleDateFormat sdf2 = new SimpleDateFormat(pattern2);
        long ts = 0;
        try {
            Date date1 = sdf1.parse(dateString1);
            Date date2 = sdf2.parse(dateString2);
            // The result is positive when the first string is later; each side is read with its
            // own pattern, and any parse failure yields 0.
            ts = date1.getTime() - date2.getTime();
        } catch (ParseException e) {
            Logger.getDefault().errorException(e);
        }
        return ts;
    }

    public static long parseToSeconds(String dateString, String pattern) {
        SimpleDateFormat inputFormat = new SimpleDateFormat(pattern);
        long milliseconds = 0;
        try {
            Date date = inputFormat.parse(dateString);
            // Gives whole seconds, truncated; the result is 0 on failure.
            milliseconds = date.getTime() / 1000;
        } catch (ParseException e) {
            Logger.getDefault().errorException(e);
        }
        return milliseconds;
    }

    /** 秒或毫秒数字串 → 毫秒戳（13 位视为毫秒，否则按秒处理） */
    public static long parseToMillis(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return 0;
        }
        long millis = 0;
        // The choice rests on string length alone: "1500" becomes 1500000, while a 13-character
        // string is kept as it is. Non-numeric text is logged and yields 0.
        if (dateString.length() == 13) {
            try {
                millis = Long.parseLong(dateString);
            } catch (Exception e) {
                Logger.getDefault().errorException(e);
            }
        } else {
            try {
                millis = Long.parseLong(dateString) * 1000;
            } catch (Exception e) {
                Logger.getDefault().errorException(e);
            }
        }
        return millis;
    }

    /** 毫秒戳 → 距当前的天数（向下取整，已过去返回 0） */
    public static long daysUntil(long date) {
        // Takes raw milliseconds, without the parseToMillis conversion the other timestamp methods
        // use.
        long diff = date - System.currentTimeMillis();
        if (diff <= 0) {
            return 0;
        }
        // Integer division drops partial days, so a target 1.5 days ahead gives 1.
        return diff / (24L * 60L * 60L * 1000L);
    }

    /** 判断一个时间戳（秒或毫秒，由 parseToMillis 处理）是否已经过去 */
    public static boolean isPast(long date) {
        long dateMillis = parseToMillis(String.valueOf(date));
        // Zero and negative inputs count as already past.
        if (dateMillis <= 0) {
            return true;
        }
        // A moment exactly equal to now also counts as past, because the test is >=.
        return (Calendar.getInstance().getTime().getTime() - dateMillis) >= 0;
    }

    public static boolean isNotFuture(String date) {
        // Empty input, text not matching yyyy-MM-dd'T'HH:mm:ss, and a moment equal to now all
        // return true.
        if (TextUtils.isEmpty(date)) {
            return true;
        }

        Calendar currentcal = Calendar.getInstance();
        SimpleDateFormat outputFormatter = new SimpleDateFormat(ISO_DATETIME);
        try {
            Date oDate = outputFormatter.parse(date);
            return (currentcal.getTime().getTime() - oDate.getTime()) >= 0;
        } catch (ParseException e) {
            Logger.getDefault().errorException(e);
            return true;
        }
    }

    // ============================= duration split / format / remaining =============================

    public static List<String> splitDuration(long duration) {
        List<String> list = new ArrayList<>();
        // Peels whole days, hours, minutes and seconds off the millisecond span in turn, leaving
        // the millisecond remainder in duration.
        long dayCount = duration / 86400000L;
        duration = duration - dayCount * 86400000L;
        long hourCount = duration / 3600000L;
        duration = duration - hourCount * 3600000L;
        long minutesCount = duration / 60000L;
        duration = duration - minutesCount * 60000L;
        long secondCount = duration / 1000L;
        duration = duration - secondCount * 1000L;

        // Returns five strings (days, hours, minutes, seconds, milliseconds), each padded to at
        // least two digits; 90061001 ms gives 01, 01, 01, 01, 01, and a remainder of 123 ms stays
        // 123.
        list.add(dayCount < 10 ? "0" + Long.toString(dayCount) : Long.toString(dayCount));
        list.add(hourCount < 10 ? "0" + Long.toString(hourCount) : Long.toString(hourCount));
        list.add(minutesCount < 10 ? "0" + Long.toString(minutesCount) : Long.toString(minutesCount));
        list.add(secondCount < 10 ? "0" + Long.toString(secondCount) : Long.toString(secondCount));
        list.add((duration < 10 ? "0" : "") + duration);

        return list;
    }

    public static List<String> remainingDuration(String date) {
        List<String> items = new ArrayList<String>();
        Calendar currentcal = Calendar.getInstance();
        SimpleDateFormat outputFormatter = new SimpleDateFormat(ISO_DATETIME);
        try {
            // Null or unparsable text is caught here, and a target already past skips the split;
            // both leave the list empty, so callers must check its size before indexing.
            Date oDate = outputFormatter.parse(date);
            long duration = oDate.getTime() - currentcal.getTime().getTime();
            if (duration > 0) {
                items = DateUtils.splitDuration(duration);
            }
        } catch (Exception e) {
            Logger.getDefault().errorException(e);
        }
        return items;
    }

    public static String formatDurationFull(long duration) {
        // Input is in seconds. Each compound %= narrows duration to the remainder for the next
        // unit, so 3725 gives hour 1, minute 2, second 5, printed as 1小时2分5秒; inner zero units
        // still print, as in 1小时0分5秒.
        long day = duration / 86400;
        long hour;
        long minute;
        long second;

        hour = (duration %= 86400) / 3600;
        minute = (duration %= 3600) / 60;
        second = duration % 60;

        String result = "";
        if (day > 0) {
            result = day + "天" + hour + "小时" + minute + "分" + second + "秒";
        } else if (hour > 0) {
            result = hour + "小时" + minute + "分" + second + "秒";
        } else if (minute > 0) {
            result = minute + "分" + second + "秒";
        } else {
            result = second + "秒";
        }
        return result;
    }

    public static String formatDurationMinutes(long duration) {
        // Takes seconds but drops them from the output: anything under a minute prints 0分, and
        // 90061 prints 1天1小时1分.
        long day = duration / 86400;
        long hour;
        long minute;

        hour = (duration %= 86400) / 3600;
        minute = (duration %= 3600) / 60;


        String result = "";
        if (day > 0) {
            result = day + "天" + hour + "小时" + minute + "分";
        } else if (hour > 0) {
            result = hour + "小时" + minute + "分";
        } else {
            result = minute + "分";
        }
        return result;
    }

    /** 秒数 → HH:mm:ss（小时数含整天，不截断） */
    public static String formatClock(long duration) {
        String time;
        long day = duration / 86400;
        long hour;
        long minute;
        long second;

        hour = (duration %= 86400) / 3600;
        minute = (duration %= 3600) / 60;
        second = duration % 60;

        // Whole days fold back into hours, so 90061 seconds prints 25:01:01, and the hour part can
        // exceed two digits.
        hour = hour + day * 24;

        time = (hour < 10) ? "0" + Long.toString(hour) : Long.toString(hour);
        time += ":";
        time += (minute < 10) ? "0" + Long.toString(minute) : Long.toString(minute);
        time += ":";
        time += (second < 10) ? "0" + Long.toString(second) : Long.toString(second);

        return time;
    }

    // ============================= 字段抽取 =============================

    public static String getMinuteField(String dateString, String pattern) {
        SimpleDateFormat inputFormat = new SimpleDateFormat(pattern);
        String minute = "";
        try {
            Date date = inputFormat.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int min = cal.get(Calendar.MINUTE);
            // Returns the parsed minute in the default zone as two digits, or an empty string when
            // parsing fails.
            minute = min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
        } catch (ParseException e) {
            Logger.getDefault().errorException(e);
        }
        return minute;
    }

    public static String getHourField(String dateString, String pattern) {
        SimpleDateFormat inputFormat = new SimpleDateFormat(pattern);
        String hour = "";
        try {
            Date date = inputFormat.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int aHour = cal.get(Calendar.HOUR_OF_DAY);
            // Same as getMinuteField but reads HOUR_OF_DAY, which runs from 0 to 23.
            hour = aHour < 10 ? "0" + String.valueOf(aHour) : String.valueOf(aHour);
        } catch (ParseException e) {
            Logger.getDefault().errorException(e);
        }
        return hour;
    }

    // ============================= 工时换算 =============================

    /** 毫秒时长 → 工时（每天按 8 小时计；余下整 30 分钟记半小时，超过 30 分钟进一小时） */
    public static String toWorkHours(long duration) {
        // The int product 86400000 fits in an int. Days, hours and minutes are found by
        // subtraction, and leftover seconds are ignored.
        long day = duration / (1000 * 3600 * 24);
        long hour;
        long minute;
        hour = (duration -= day * (1000 * 3600 * 24)) / (1000 * 3600);
        minute = (duration -= hour * (1000 * 3600)) / (1000 * 60);
        String time = "";

        // Exactly 30 minutes adds 0.5 and prints as a double, so 1 day 2 h 30 min gives 10.5.
        // Other minute counts round up above 30 and down below 30 and print as a whole number: 2 h
        // 45 min gives 3, and 2 h 29 min gives 2.
        if (minute == 30) {
            time = String.valueOf(day * 8 + hour + 0.5);
        } else {
            time = String.valueOf(day * 8 + (minute > 30 ? hour + 1 : hour));
        }

        return time;
    }

    /** 毫秒 → 天数（整天不带小数，否则保留两位小数） */
    public static String formatDays(long millis) {
        DecimalFormat df = null;
        // Exact multiples of a day print without decimals, so 172800000 gives 2. Other values are
        // divided by a float day length and keep two places, so 129600000 gives 1.50.
        if (millis % 86400000L == 0) {
            df = new DecimalFormat("0");
            return df.format(millis / 86400000L);
        }
        df = new DecimalFormat("0.00");
        return df.format(millis / 8.64E7F);
    }

    // ============================= 时区 =============================

    public static String defaultTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        // false asks for the standard-time name rather than the daylight-saving one, in short
        // form.
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    // ============================= 当天起止时间 =============================

    /** 当天 00:00:00 起始时间（GregorianCalendar） */
    public static java.util.Date startOfToday() {
        java.util.Calendar today = new java.util.GregorianCalendar();
        // Clears each time field below the day, so the result is the start of today in the default
        // zone.
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE,      0);
        today.set(java.util.Calendar.SECOND,      0);
        today.set(java.util.Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /** 当天 23:59:59 结束时间（GregorianCalendar） */
    public static java.util.Date endOfToday() {
        java.util.Calendar today = new java.util.GregorianCalendar();
        // Moves today's calendar to 23:59:59 in the default zone.
        today.set(java.util.Calendar.HOUR_OF_DAY, 23);
        today.set(java.util.Calendar.MINUTE,      59);
        today.set(java.util.Calendar.SECOND,      59);
        return today.getTime();
    }

    /** 给定时间戳所对应日的 23:59:59 */
    public static long endOfDayMillis(long ts) {
        // Formats the timestamp (seconds or milliseconds, through formatMillis) as its calendar
        // day, appends the last second, and parses the result back. The return value is in
        // milliseconds in the default zone, or 0 if that round trip fails.
        return parseMillis(formatMillis(ts, DATE_SLASH_PADDED) + " 23:59:59",
                           DATETIME_SECOND_SLASH);
    }

    /** 星期序号（1-7）→ "一二三四五六日" */
    public static String weekdayChinese(int dayOfWeek) {
        String[] weekdays = {"一", "二", "三", "四", "五", "六", "日"};
        // Numbering starts on Monday: 1 gives 一 and 7 gives 日, and anything outside 1 to 7 gives
        // an empty string.
        if (dayOfWeek >= 1 && dayOfWeek <= 7) {
            return weekdays[dayOfWeek - 1];
        }
        return "";
    }
}
