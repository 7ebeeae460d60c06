/*
 * Groups stateless date helpers that format with SimpleDateFormat, shift dates with Calendar, and
 * compare or subtract millisecond times. Every method builds a fresh formatter or Calendar per
 * call, so no state is shared between calls. The add helpers, getLastDayOfMonth, strToDate and
 * dateToStr treat a null date as the current moment. The pattern-taking formatters pass their
 * arguments through unchecked.
 */
package com.lorvolio.mastermoni.util

import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtil {

    fun getNowDateTime(formatStr: String?): String {
        // A null or empty pattern falls back to a 14-digit stamp running from year to second, with
        // no separators.
        val df = SimpleDateFormat(if (TextUtils.isEmpty(formatStr)) "yyyyMMddHHmmss" else formatStr)
        val now = Date()
        return df.format(now)
    }

    val nowTime: String
        get() {
            val df = SimpleDateFormat("HH:mm:ss")
            val now = Date()
            return df.format(now)
        }

    val nowTimeDetail: String
        get() {
            val df = SimpleDateFormat("HH:mm:ss.SSS")
            val now = Date()
            return df.format(now)
        }

    fun formatDate(time: Long): String {
        val date = Date(time)
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return formatter.format(date)
    }

    fun formatDate(date: Date?, formatStr: String?): String {
        // Unlike getNowDateTime, there is no fallback here: the pattern and date go straight to
        // SimpleDateFormat.
        val formatter = SimpleDateFormat(formatStr)
        return formatter.format(date)
    }


    /**
     * @param startDate
     * @param hours     为正表示加小时，为负表示减小时
     * @return
     */
    fun dateAddHours(startDate: Date?, hours: Int): Date {
        val date = startDate ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        // HOUR is the 12-hour field, and the default lenient Calendar carries any overflow into
        // larger fields. For example, 10 PM is HOUR 10 with PM; adding 5 sets 15, which resolves
        // to 3 AM the next day.
        calendar[Calendar.HOUR] = calendar[Calendar.HOUR] + hours
        return calendar.time
    }

    /**
     * @param date
     * @param minutes 为正表示加分钟，为负表示减分钟
     * @return
     */
    fun dateAddMinutes(date: Date?, minutes: Int): Date {
        val startDate = date ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = startDate
        // Overflow carries the same way: minute 50 plus 20 sets 70, which becomes 10 minutes past
        // the next hour.
        calendar[Calendar.MINUTE] = calendar[Calendar.MINUTE] + minutes
        return calendar.time
    }

    /**
     * @param startDate
     * @param seconds   为正表示加秒，为负表示减秒
     * @return
     */
    fun dateAddSeconds(startDate: Date?, seconds: Int): Date {
        val date = startDate ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar[Calendar.SECOND] = calendar[Calendar.SECOND] + seconds
        return calendar.time
    }

    /**
     * date加/减年
     *
     * @param startDate 为null表示当前
     * @param years     为正表示加年，为负表示减年
     * @return
     */
    fun dateAddYears(startDate: Date?, years: Int): Date {
        val date = startDate ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        // A leap day moved to a non-leap year has no matching day, so it rolls forward to the
        // first of March.
        calendar[Calendar.YEAR] = calendar[Calendar.YEAR] + years
        return calendar.time
    }

    /**
     * date加/减月
     *
     * @param startDate 为null表示当前
     * @param months    为正表示加月，为负表示减月
     * @return
     */
    fun dateAddMonths(startDate: Date?, months: Int): Date {
        val date = startDate ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        // MONTH is zero-based, and it carries into the year: 11 plus 2 becomes the second month of
        // the next year. Because the day is kept, the 31st moved into a 30-day month spills into
        // the month after.
        calendar[Calendar.MONTH] = calendar[Calendar.MONTH] + months
        return calendar.time
    }

    /**
     * date加/减天数
     *
     * @param startDate 为null表示当前
     * @param days      为正表示加天数，为负表示减天数
     * @return
     */
    fun dateAddDays(startDate: Date?, days: Int): Date {
        val date = startDate ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Days carry across month and year ends, so the 30th of a 30-day month plus 3 lands on the
        // 3rd of the next month.
        calendar[Calendar.DAY_OF_MONTH] = calendar[Calendar.DAY_OF_MONTH] + days
        return calendar.time
    }

    /**
     * 比较myDate与compareDate的大小。
     *
     * @param myDate
     * @param compareDate
     * @return 如果myDate<compareDate返回 -1 ;myDate==compareDate返回 0 ; myDate>compareDate返回 1
     */
    fun dateCompare(myDate: Date?, compareDate: Date?): Int {
        val c1 = Calendar.getInstance()
        val c2 = Calendar.getInstance()
        c1.time = myDate
        c2.time = compareDate
        // Compares the two millisecond instants and gives -1, 0 or 1. dateMin and dateMax test for
        // exactly 1 and -1.
        return c1.compareTo(c2)
    }

    /**
     * 取两个日期中较早的一个
     *
     * @param date
     * @param compareDate
     * @return
     */
    fun dateMin(date: Date?, compareDate: Date?): Date? {
        // A null on one side returns the other side, so two nulls give null.
        if (date == null) {
            return compareDate
        }
        if (compareDate == null) {
            return date
        }
        // Only a strictly later date is swapped for compareDate; an equal or earlier date returns
        // date itself.
        if (1 == dateCompare(date, compareDate)) {
            return compareDate
        }
        return if (0 == dateCompare(date, compareDate)) {
            date
        } else date
    }

    /**
     * 取两个日期中较晚的一个
     *
     * @param date
     * @param compareDate
     * @return
     */
    fun dateMax(date: Date?, compareDate: Date?): Date? {
        if (date == null) {
            return compareDate
        }
        if (compareDate == null) {
            return date
        }
        if (1 == dateCompare(date, compareDate)) {
            return date
        }
        if (-1 == dateCompare(date, compareDate)) {
            return compareDate
        }
        return date
    }

    /**
     * 根据年、月获取月末的日期
     *
     * @param startDate
     * @param month
     * @return
     */
    fun getLastDayOfMonth(startDate: Date?, month: Int): Int {
        val date = startDate ?: Date()
        val cal = Calendar.getInstance()
        cal.time = date
        val year = cal[Calendar.YEAR] //年
        // Sets the zero-based month index to day 1 in the start date's year, so the day before it
        // falls in the previous month. Passing 2 therefore lands on the first day of the third
        // month, and one day back gives 28 or 29. In effect, the caller passes the 1-based month
        // number.
        cal[year, month] = 1 // 月, 日
        // 下月1日减一天即为本月最后一天
        cal.add(Calendar.DATE, -1)
        return cal[Calendar.DATE]
    }

    /**
     * 字符串时间转date
     *
     * @param dateStr
     * yyyy-MM-dd HH:mm:ss
     * @return
     */
    fun strToDate(dateStr: String?): Date? {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return try {
            if (dateStr == null) {
                Date()
            } else {
                //严格检查日期格式
                simpleDateFormat.isLenient = false
                simpleDateFormat.parse(dateStr)
            }
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * date转时间字符串
     *
     * @param date
     * @return (HH:mm)
     */
    fun dateToHourMin(date: Date?): String {
        val pattern = "HH:mm"
        val simpleDateFormat = SimpleDateFormat(pattern)
        return simpleDateFormat.format(date)
    }

    /**
     * 将日期转换成字符串的方法。
     *
     * @param date
     * 日期。
     * @return 字符类型的日期。
     */
    fun dateToStr(date: Date?): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return if (date == null) {
            simpleDateFormat.format(Date())
        } else simpleDateFormat.format(date)
    }

    fun dateToHourMin(date1: Date?, format: String?): String {
        val simpleDateFormat = SimpleDateFormat(format)
        return simpleDateFormat.format(date1)
    }


    /**
     * 日期1减日期2
     *
     * @param date1
     * @param date2
     * @return
     */
    fun dateMinus(date1: Date, date2: Date): Long {
        var diff: Long
        var minus = 0L //mm

        try {
            diff = (date1.time - date2.time)
            // Integer division truncates toward zero, so 90 s gives 1 and -90 s gives -1.
            minus = diff / 60000
        } catch (e: Exception) {
        }

        return minus
    }

    fun dateMinus(date1: Date, date2: Date, type: String): Long {
        var diff: Long
        var minus = 0L //mm
        var days = 0L

        try {
            diff = (date1.time - date2.time)
            // 1000*60*60*24 equals 86400000, which fits in Int. Type "mm" returns minutes and any
            // other string returns whole days, so 36 hours gives 2160 or 1.
            days = diff / (1000 * 60 * 60 * 24)
            minus = diff / (60 * 1000)
        } catch (e: Exception) {
        }

        return if (type == "mm") minus else days
    }

    fun formatSecToHHmm(sec:Int):String
    {
        // Minutes are not zero-padded and hours are not capped at 24, so 3900 s gives "1:5".
        val h = sec/3600
        val m = (sec-h*3600)/60

        return "$h:$m"
    }
}
