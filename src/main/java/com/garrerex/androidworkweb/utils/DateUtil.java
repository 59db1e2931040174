/*
 * Computes the next local midnight as epoch milliseconds.
 */
package com.garrerex.androidworkweb.utils;

import java.util.Calendar;

public class DateUtil {

    /**
     * 获取下一个零点（本地时区，也就是今天 24 点）的时间戳，单位毫秒。
     */
    public static long getTimesnight() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The time fields are cleared first, so adding one day to today's 00:00 gives tomorrow's
        // 00:00, rolling over month and year ends.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }
}
