package b00li.util;

/**
 * Calendar implementation with limited function. Only helps parsing date/datetime
 * from timestamp. And validate datetime integrity.
 */
public class FastCalendar {

    /**
     * Gregorian rule: every 4th year is leap, except centuries not divisible by 400. So 1900 is
     * common and 2000 is leap. The bit test rejects non-multiples of 4 first.
     */
    public static boolean isLeapYear(int year) {
        if ((year & 3) != 0) return false;
        if (year % 400 == 0) return true;
        if (year % 100 != 0) return true;
        return false;
    }

    public static class DateDay {
        public int year;
        public int month;        // 0~11
        public int dayOfMonth;   // 1~31
        public int dayOfWeek;    // 0~6  for Sunday~Saturday
    }

    public static class DateTimeDay extends DateDay {
        public int hour;         // 0~23
        public int minute;       // 0~59
        public int second;       // 0~59
        public int milliSecond;  // 0~999
    }

    /**
     * One entry per year from 1900 to 2099. timestamp is the millisecond of Jan 1 00:00 counted
     * from the epoch, in the zone-shifted scale that parse uses.
     */
    private static class YearInfo {
        public int year;
        public long timestamp;
        public boolean leap;

        YearInfo(int year, long timestamp, boolean leap) {
            this.year = year;
            this.timestamp = timestamp;
            this.leap = leap;
        }

        /**
         * Year lengths in ms: 366 * 86,400,000 = 31,622,400,000 and 365 * 86,400,000 =
         * 31,536,000,000.
         */
        long getEndTimeStamp() { return leap ? timestamp + 31622400000L : timestamp + 31536000000L;}
    }

    /**
     * timestamp is the month's start as an offset from Jan 1 of its year, not an absolute instant.
     */
    private static class MonthDayInfo {
        public long timestamp;
        public int days;

        MonthDayInfo(long timestamp, int days) {
            this.timestamp = timestamp;
            this.days = days;
        }

        public long getEndTimeStamp() { return timestamp + days * 24 * 3600000L; }
    }

    private static YearInfo[] yearInfos;
    private static MonthDayInfo[] commonMonthInfos;
    private static MonthDayInfo[] leapMonthInfos;

    private long tzOffsetMS;

    static {
        // The table covers exactly 1900 to 2099. getYearInfo and toTimestamp reject anything
        // outside it.
        yearInfos = new YearInfo[200];
        commonMonthInfos = new MonthDayInfo[12];
        leapMonthInfos = new MonthDayInfo[12];

        for (int i = 0; i < 200; i++)
            yearInfos[i] = new YearInfo(1900 + i, 0, isLeapYear(1900 + i));

        // Index 70 (1970) keeps timestamp 0 as the anchor. Each later year adds the previous
        // year's length, so 1971 starts at 31,536,000,000.
        for (int i = 1971; i < 2100; i++) {
            YearInfo yearInfo = yearInfos[i - 1901];
            YearInfo currYearInfo = yearInfos[i - 1900];
            if (yearInfo.leap)
                currYearInfo.timestamp = yearInfo.timestamp + 31622400000L;
            else
                currYearInfo.timestamp = yearInfo.timestamp + 31536000000L;
        }

        // Going backwards, subtract the length of the year being filled. So 1969 starts at
        // -31,536,000,000, and leap 1968 starts a further 366 days earlier.
        for (int i = 1969; i >= 1900; i--) {
            YearInfo yearInfo = yearInfos[i - 1899];
            YearInfo currYearInfo = yearInfos[i - 1900];
            if (currYearInfo.leap)
                currYearInfo.timestamp = yearInfo.timestamp - 31622400000L;
            else
                currYearInfo.timestamp = yearInfo.timestamp - 31536000000L;
        }

        // Offsets within a year. The leap table differs only from March on, by one day.
        commonMonthInfos[0] = new MonthDayInfo(0, 31);

        commonMonthInfos[1] = new MonthDayInfo(commonMonthInfos[0].getEndTimeStamp(), 28);
        commonMonthInfos[2] = new MonthDayInfo(commonMonthInfos[1].getEndTimeStamp(), 31);
        commonMonthInfos[3] = new MonthDayInfo(commonMonthInfos[2].getEndTimeStamp(), 30);
        commonMonthInfos[4] = new MonthDayInfo(commonMonthInfos[3].getEndTimeStamp(), 31);
        commonMonthInfos[5] = new MonthDayInfo(commonMonthInfos[4].getEndTimeStamp(), 30);
        commonMonthInfos[6] = new MonthDayInfo(commonMonthInfos[5].getEndTimeStamp(), 31);
        commonMonthInfos[7] = new MonthDayInfo(commonMonthInfos[6].getEndTimeStamp(), 31);
        commonMonthInfos[8] = new MonthDayInfo(commonMonthInfos[7].getEndTimeStamp(), 30);
        commonMonthInfos[9] = new MonthDayInfo(commonMonthInfos[8].getEndTimeStamp(), 31);
        commonMonthInfos[10] = new MonthDayInfo(commonMonthInfos[9].getEndTimeStamp(), 30);
        commonMonthInfos[11] = new MonthDayInfo(commonMonthInfos[10].getEndTimeStamp(), 31);

        leapMonthInfos[0] = new MonthDayInfo(0, 31);
        leapMonthInfos[1] = new MonthDayInfo(leapMonthInfos[0].getEndTimeStamp(), 29);
        leapMonthInfos[2] = new MonthDayInfo(leapMonthInfos[1].getEndTimeStamp(), 31);
        leapMonthInfos[3] = new MonthDayInfo(leapMonthInfos[2].getEndTimeStamp(), 30);
        leapMonthInfos[4] = new MonthDayInfo(leapMonthInfos[3].getEndTimeStamp(), 31);
        leapMonthInfos[5] = new MonthDayInfo(leapMonthInfos[4].getEndTimeStamp(), 30);
        leapMonthInfos[6] = new MonthDayInfo(leapMonthInfos[5].getEndTimeStamp(), 31);
        leapMonthInfos[7] = new MonthDayInfo(leapMonthInfos[6].getEndTimeStamp(), 31);
        leapMonthInfos[8] = new MonthDayInfo(leapMonthInfos[7].getEndTimeStamp(), 30);
        leapMonthInfos[9] = new MonthDayInfo(leapMonthInfos[8].getEndTimeStamp(), 31);
        leapMonthInfos[10] = new MonthDayInfo(leapMonthInfos[9].getEndTimeStamp(), 30);
        leapMonthInfos[11] = new MonthDayInfo(leapMonthInfos[10].getEndTimeStamp(), 31);
    }

    /**
     * construct a time zone related calendar object for parsing timestamp
     * @param tzOffsetSeconds time zone offset to UTC standard time
     */
    public FastCalendar(long tzOffsetSeconds) {
        // The world's zones lie from -12 to +14 hours: -43200 to 50400 seconds is accepted.
        if (tzOffsetSeconds > 50400 || tzOffsetSeconds < -43200)
            throw new RuntimeException("Time zone offset invalid");
        tzOffsetMS = tzOffsetSeconds * 1000;
    }

    /**
     * parse timestamp to date
     * @param timestamp: timestamp to parse
     * @param dateDay: date object to store result, can be null
     * @return parsed result
     */
    public DateDay parseDate(long timestamp, DateDay dateDay) {
        if (dateDay == null)
            dateDay = new DateDay();
        parse(timestamp, dateDay);
        return dateDay;
    }

    private YearInfo getYearInfo(long timestamp) {
        YearInfo firstYearInfo = yearInfos[0];
        YearInfo lastYearInfo = yearInfos[yearInfos.length - 1];

        if ((timestamp < firstYearInfo.timestamp) ||
            (timestamp >= lastYearInfo.getEndTimeStamp())) {
            throw new RuntimeException("Invalid timestamp");
        }

        YearInfo yearInfo;
        // Dividing by the longest year length never overshoots. After k full years, elapsed time
        // is below (k+1) * 366 days, so the estimate is at most k and the scan only moves forward.
        int index = (int) ((timestamp - firstYearInfo.timestamp) / 31622400000L);
        for (int i = index; i < yearInfos.length; i++) {
            yearInfo = yearInfos[i];
            if ((timestamp >= yearInfo.timestamp) &&
                (timestamp < yearInfo.getEndTimeStamp())) {
                return yearInfo;
            }
        }

        throw new RuntimeException("Invalid timestamp");
    }

    /**
     * Shifts to local time first, so year, month, day and weekday are all local. Returns ms since
     * local midnight, which parseDateTime splits up. The weekday counts from 1970-01-01, a
     * Thursday (4). For -1 ms the rounded-up day count is 1, and (11 - 1) % 7 = 3, Wednesday.
     */
    private long parse(long timestamp, DateDay dateDay) {
        timestamp += tzOffsetMS;
        
        YearInfo yearInfo = getYearInfo(timestamp);
        
        dateDay.year = yearInfo.year;

        long dayTime = timestamp - yearInfo.timestamp;
        // 2678400000 ms is 31 days, and no month is longer, so the guess never lands past the
        // right month. Example: March 1 of a common year is 59 days in, so the guess is 1 and the
        // loop steps to 2.
        int i = (int) (dayTime / 2678400000L);    //estimation and optimization for month info array
        MonthDayInfo monthInfo = null;
        MonthDayInfo[] monthInfos = yearInfo.leap ? leapMonthInfos : commonMonthInfos;
        for (; i < monthInfos.length; i++) {
            monthInfo = monthInfos[i];
            if ((dayTime >= monthInfo.timestamp) &&
                (dayTime < monthInfo.getEndTimeStamp())) {
                break;
            }
        }

        dateDay.month = i;

        dayTime = dayTime - monthInfo.timestamp;
        dateDay.dayOfMonth = (int) (dayTime / (24 * 3600000L)) + 1;

        //calcuate day of week;
        if (timestamp >= 0)
            dateDay.dayOfWeek = (int) (((timestamp / (24 * 3600000L)) + 4) % 7);
        else
            // days before the epoch are counted by rounding up, so a day's first millisecond belongs to that day
            dateDay.dayOfWeek = (int) ((11 - ((-timestamp + 24 * 3600000L - 1) / (24 * 3600000L)) % 7) % 7);

        return dayTime;
    }

    /**
     * parse timestamp to date time
     * @param timestamp: timestamp to parse
     * @param dateTimeDay: date time object to store result, can be null
     * @return parsed date time result
     */
    public DateTimeDay parseDateTime(long timestamp, DateTimeDay dateTimeDay) {
        if (dateTimeDay == null)
            dateTimeDay = new DateTimeDay();

        long dayTime = parse(timestamp, dateTimeDay);

        dateTimeDay.hour = (int) ((dayTime / 3600000) % 24);
        dateTimeDay.minute = (int) ((dayTime / 60000) % 60);
        dateTimeDay.second = (int) ((dayTime / 1000) % 60);
        dateTimeDay.milliSecond = (int) (dayTime % 1000);

        return dateTimeDay;
    }

    /**
     * Get timestamp from date info, must be full correct date info.
     *
     * Use DateTimeDay to get more accurate timestamp, milli-second part will be ignored if
     * use DatDay object only.
     *
     * NOTICE: day of week value does not participate in the calculation.
     *
     * @param date date info
     * @return timestamp boxed into Long object, null represents invalid date
     */
    public Long toTimestamp(DateDay date) {
        // Bounds mirror the year table. The month is checked before it is used as an index.
        if (date.year < 1900 || date.year > 2099 ||
            date.month < 0 || date.month > 11)
            return null;

        YearInfo yearInfo = yearInfos[date.year - 1900];
        MonthDayInfo[] monthDayInfos = yearInfo.leap ? leapMonthInfos : commonMonthInfos;
        MonthDayInfo monthDayInfo = monthDayInfos[date.month];

        long timestamp = yearInfo.timestamp + monthDayInfo.timestamp;  // begin of month timestamp

        // The upper bound comes from the leap-aware table, so Feb 29 passes only in leap years.
        if (date.dayOfMonth < 1 || date.dayOfMonth > monthDayInfo.days)
            return null;
        timestamp += (date.dayOfMonth - 1) * 24 * 3600000L;

        // A plain DateDay yields local midnight of that day, converted back to UTC.
        if (!(date instanceof DateTimeDay))
            return (timestamp - tzOffsetMS);

        DateTimeDay dateTime = (DateTimeDay) date;

        //hour
        if (dateTime.hour < 0 || dateTime.hour > 23)
            return null;
        // Each field is range-checked before it is added, so the int products stay small: at most
        // 23 * 3,600,000 = 82,800,000.
        timestamp += 3600000 * dateTime.hour;

        // minute
        if (dateTime.minute < 0 || dateTime.minute > 59)
            return null;
        timestamp += 60000 * dateTime.minute;

        // second
        if (dateTime.second < 0 || dateTime.second > 59)
            return null;
        timestamp += 1000 * dateTime.second;

        // milli-second
        if (dateTime.milliSecond < 0 || dateTime.milliSecond > 999)
            return null;
        timestamp += dateTime.milliSecond;

        // Subtracting the offset reverses the addition at the start of parse.
        return timestamp - tzOffsetMS;
    }
}
