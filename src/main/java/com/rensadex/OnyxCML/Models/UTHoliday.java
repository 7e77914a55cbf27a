/*
 * Holds one holiday rule and converts it to and from a compact string: either a fixed date MMDD
 * plus a day count, or X, a month, an occurrence digit and a weekday digit plus a day count.
 * Parsing fills the fields, then derives the end date from start and duration; setStartDate and
 * setEndDate instead keep start no later than end and derive the duration. Both derivations place
 * the dates in the current calendar year. getDescription and the date string methods turn the
 * fields into English text using the month, occurrence and day tables.
 */
package com.rensadex.OnyxCML.Models;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class UTHoliday implements Serializable {

    /**
     * True for the X form, where occurrence and dayOfWeek are used and startDay is not parsed.
     */
    public boolean isComplex;
    public int startMonth;
    public int startDay;
    public int endMonth;
    public int endDay;
    /**
     * 1 to 5, indexing occurences(), where 5 reads as Last.
     */
    public int occurrence;
    /**
     * 0 to 6, indexing days() from Sunday.
     */
    public int dayOfWeek;
    /**
     * Inclusive day count: 1 means the end date equals the start date.
     */
    public int duration;
    /**
     * Set only by the parsing constructor; generateHolidayString does not update it, and it stays
     * null after the no-arg constructor.
     */
    public String holidayString;

    /**
     * Each call returns a new array; index it with month - 1.
     */
    static public String[] months() {
        String[] months = {
                "January","February","March","April","May","June","July","August","September","October","November","December"
        };
        return months;
    }

    private static String[] occurences() {
        String[] occurrences = {
                "1st","2nd","3rd","4th","Last"
        };
        return occurrences;
    }

    static public String[] days() {
        String[] days = {
                "Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"
        };
        return days;
    }

    static public int numberOfDaysForMonth(int month) {
        // Days per month, January through December
        int[] numberOfDaysPerMonth = {31,28,31,30,31,30,31,31,30,31,30,31};
        // month must be 1 to 12 or the array index throws, and February is 28 regardless of leap
        // year.
        return numberOfDaysPerMonth[month - 1];
    }

    public UTHoliday() {
        init();
    }

    public UTHoliday(String holidayStringToParse) {
        init();
        parseHolidayString(holidayStringToParse);
    }

    private void init() {
        isComplex = false;
        startMonth = 1;
        startDay = 1;
        endMonth = 1;
        endDay = 1;
        duration = 1;
        occurrence = 1;
        // The defaults describe a one-day holiday on January 1, with dayOfWeek 0 reading as
        // Sunday.
        dayOfWeek = 0;
    }

    private void parseHolidayString(String holidayString) {
        //XMMOW1, XMMOWD or MMDDD1, MMDDD30
        this.holidayString = holidayString;

        String tmpDuration;
        // An empty string throws here, and non-digits where digits are expected make parseInt
        // throw NumberFormatException.
        if (this.holidayString.charAt(0) == "X".charAt(0)) {
            isComplex = true;
            // E.g. X11442: month 11, occurrence 4, weekday 4 (Thursday), duration 2. startDay
            // keeps its init value 1, so the end date below is counted from the first of the
            // month.
            this.startMonth = Integer.parseInt(this.holidayString.substring(1, 3));
            this.occurrence = Integer.parseInt(this.holidayString.substring(3, 4));
            this.dayOfWeek = Integer.parseInt(this.holidayString.substring(4, 5));
            tmpDuration = this.holidayString.substring(5);
        } else {
            isComplex = false;
            // E.g. 12253: December 25 for 3 days, ending December 27. Everything after position 4
            // is the duration, so it may have several digits.
            this.startMonth = Integer.parseInt(this.holidayString.substring(0, 2));
            this.startDay = Integer.parseInt(this.holidayString.substring(2, 4));
            tmpDuration = this.holidayString.substring(4);
        }
        // A string with nothing after the date part, such as 1225, means one day.
        this.duration = tmpDuration.length() == 0 ? 1 : Integer.parseInt(tmpDuration);
        updateEndDateWithStartDateAndDuration();
    }

    public String getDescription() {
        String description;
        if (isComplex) {
            StringBuilder descriptionBuilder = new StringBuilder();
            // E.g. month 11, occurrence 4, dayOfWeek 4, duration 2 gives November - 4th Thursday
            // for 2 days.
            descriptionBuilder.append(String.format(Locale.getDefault(), "%s - %s %s", months()[startMonth - 1], occurences()[occurrence - 1], days()[dayOfWeek]));
            if (duration > 1) descriptionBuilder.append(String.format(Locale.getDefault(), " for %d days", duration));
            description = descriptionBuilder.toString();
        } else {
            StringBuilder descriptionBuilder = new StringBuilder();
            // E.g. December 24 with duration 3 gives December 24 - December 26; a one-day holiday
            // shows only the start date.
            descriptionBuilder.append(String.format(Locale.getDefault(), "%s %d", months()[startMonth - 1], startDay));
            if (duration > 1) descriptionBuilder.append(String.format(Locale.getDefault(), " - %s %d", months()[endMonth - 1], endDay));
            description = descriptionBuilder.toString();
        }
        return description;
    }

    public void setStartDate(int startMonth, int startDay) {
        this.startMonth = startMonth;
        this.startDay = startDay;
        // Pulls the end up to the start if it now falls earlier, so the duration stays at least 1;
        // e.g. end March 5 with a new start April 10 moves the end to April 10, duration 1.
        if (this.endMonth < this.startMonth) {
            this.endMonth = this.startMonth;
            this.endDay = this.startDay;
        } else if (this.endMonth == this.startMonth && this.endDay < this.startDay) this.endDay = this.startDay;
        updateDurationFromStartAndEndDate();
    }

    public void setEndDate(int endMonth, int endDay) {
        this.endMonth = endMonth;
        this.endDay = endDay;
        // Mirror of setStartDate: a start later than the new end is pulled back to it.
        if (this.endMonth < this.startMonth) {
            this.startMonth = this.endMonth;
            this.startDay = this.endDay;
        } else if (this.endMonth == this.startMonth && this.endDay < this.startDay) this.startDay = this.endDay;
        updateDurationFromStartAndEndDate();
    }

    public void setDuration(int duration) {
        // Values below 1 leave the end on the start date, because no days are added.
        this.duration = duration;
        updateEndDateWithStartDateAndDuration();
    }

    public String generateHolidayString() {
        StringBuilder holidayStringBuilder = new StringBuilder();
        if (isComplex) {
            holidayStringBuilder.append("X");
            // Month and day are zero-padded to two digits but occurrence, weekday and duration are
            // not, so occurrence and dayOfWeek must be single digits to parse back. Duration is
            // always written, even when it is 1.
            holidayStringBuilder.append(startMonth < 10 ? "0" + startMonth : "" + startMonth);
            holidayStringBuilder.append(occurrence).append(dayOfWeek).append(duration);
        }
        else {
            holidayStringBuilder.append(startMonth < 10 ? "0" + startMonth : "" + startMonth);
            holidayStringBuilder.append(startDay < 10 ? "0" + startDay : "" + startDay);
            holidayStringBuilder.append(duration);
        }
        return holidayStringBuilder.toString();
    }

    public String startMonthString() {
        return months()[startMonth - 1];
    }

    public String endMonthString() {
        return months()[endMonth - 1];
    }

    public String durationString() {
        return duration > 1 ? duration + " days" : duration + " day";
    }

    public String startDateString() {
        return startMonthString() + " " + startDay;
    }

    public String endDateString() {
        return endMonthString() + " " + endDay;
    }

    private void updateDurationFromStartAndEndDate() {
        // Midnight of the start and end dates in the current year -> (year, month, dayOfMonth, hour, minutes, seconds)
        Calendar calendarStartDate = Calendar.getInstance();
        // Both dates fall in the current year, so a span across February counts one day more in a
        // leap year. E.g. December 24 to December 26 is 2 days apart, giving duration 3.
        calendarStartDate.set(calendarStartDate.get(Calendar.YEAR), startMonth - 1, startDay,0,0,0);
        long startTime = calendarStartDate.getTimeInMillis();

        Calendar calendarEndDate = Calendar.getInstance();
        calendarEndDate.set(calendarEndDate.get(Calendar.YEAR), endMonth - 1, endDay,0,0,0);
        long endTime = calendarEndDate.getTimeInMillis();

        // Rounded so that daylight saving shifts and leftover milliseconds don't drop a day
        duration = (int) Math.round((endTime - startTime) / (1000.0 * 60 * 60 * 24)) + 1;
    }

    private void updateEndDateWithStartDateAndDuration() {
        Calendar calendarEndDate = Calendar.getInstance();
        // Calendar rolls over months and the year: December 30 with duration 5 ends on January 3,
        // and only the month and day are kept.
        calendarEndDate.set(calendarEndDate.get(Calendar.YEAR), startMonth - 1, startDay,0,0,0);

        if (duration > 1) {
            calendarEndDate.add(Calendar.DATE, duration - 1 );
        }

        endMonth = calendarEndDate.get(Calendar.MONTH) + 1;
        endDay = calendarEndDate.get(Calendar.DAY_OF_MONTH);

    }
}
