/*
 * Holds one calendar day as a day of month, a zero-based month and a full year. It can be built
 * from Android Time, epoch millis, "d.m.y" text or the clock. Arithmetic runs through
 * GregorianCalendar or Time, and the results are copied back into the fields, so most mutators
 * change the object in place. Relative labels measure against today(), which returns a fixed day
 * while GV.screenshotMode is on. Equality, ordering and hashing share the packed number from
 * myHashCode.
 */
package com.telvitix.monetal;

import android.content.Context;
import android.text.format.Time;

import com.telvitix.monetal.models.Singleton;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class DateTime implements Serializable, Comparable {
    
    static final long serialVersionUID = 1L;
    /**
     * Day is 1-based, month uses Calendar numbering 0..11, and year is the full year. Setters
     * clamp a negative month to 0 but check no upper bound.
     */
    public int day, month, year;
    /**
     * Shared by every instance: daysInYear turns it on and dayAndDayOFWeek reads it, and nothing
     * here turns it off.
     */
    public static boolean yearMode;
    
    
    public DateTime(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
        if(month < 0) {
            this.month = 0;
        }
    }
    
    public DateTime(Time time) {
        this.day = time.monthDay;
        this.month = time.month;
        this.year = time.year;
        if(month < 0) {
            this.month = 0;
        }
    }
    
    /**
     * Expects day, 1-based month and year joined by dots, and stores month minus one. A text month
     * of 0 becomes -1 and is clamped to 0. Fewer than three parts or non-digits throw.
     */
    public DateTime(String dateString) {
        String[] parts = dateString.split("\\."); // 01.01.2020
        this.day = Integer.parseInt(parts[0]); // 01
        this.month = Integer.parseInt(parts[1]) - 1; // 01 - 1
        this.year = Integer.parseInt(parts[2]);
        if(month < 0) {
            this.month = 0;
        }
    }
    
    public DateTime(long milis) {
        Time time = new Time();
        time.set(milis);
        this.day = time.monthDay;
        this.month = time.month;
        this.year = time.year;
        if(month < 0) {
            this.month = 0;
        }
    }
    
    public DateTime() {
        Time time = new android.text.format.Time();
        time.setToNow();
        this.day = time.monthDay;
        this.month = time.month;
        this.year = time.year;
        if(month < 0) {
            this.month = 0;
        }
    }
    
    /**
     * In screenshot mode a fixed day replaces the clock, and every label built on today() follows
     * it.
     */
    public static DateTime today() {
        if(GV.screenshotMode) {
            return new DateTime(18, 2, 2018);
        } else {
            return new DateTime();
        }
    }
    
    /**
     * Outside screenshot mode the clock goes back one calendar day through Calendar, so month and
     * year boundaries roll over.
     */
    public static DateTime yesterday() {
        if(GV.screenshotMode) {
            return new DateTime(17, 2, 2018);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, -1);
            return new DateTime(cal.getTimeInMillis());
        }
    }
    
    /**
     * The calendar normalizes overflow: day 30 of month 0 plus 5 days becomes day 4 of month 1.
     * The result round-trips through millis before the fields are overwritten.
     */
    public void incrementByDays(int days) {
        Calendar calendar = new GregorianCalendar(year, month, day);
        calendar.add(Calendar.DATE, days);
        DateTime shifted = new DateTime(calendar.getTimeInMillis());
        year = shifted.year;
        month = shifted.month;
        day = shifted.day;
    }
    
    /**
     * getActualMaximum counts leap years, so month 1 yields 29 or 28.
     */
    public int daysInMonth() {
        return new GregorianCalendar(year, month, day).getActualMaximum(Calendar.DATE) ;
    }
    
    /**
     * A year after the current year Y is mirrored to 2Y − year + 1 (Y+3 becomes Y−2) before
     * counting 365 or 366 days. This also switches yearMode on.
     */
    public int daysInYear() {
        int year = this.year;
        if(year > new DateTime().year) {
            yearMode = true;
            year = 2 * new DateTime().year - this.year + 1;
        }
        return new GregorianCalendar(year, month, day).getActualMaximum(Calendar.DAY_OF_YEAR);
    }
    
    public boolean sameMonthWith(DateTime date) {
        return this.month == date.month && this.year == date.year;
    }
    
    /**
     * Drops one leading zero, so day 05 prints as 5 while the month keeps its zero. A day one
     * after today() returns the tomorrow string instead.
     */
    public String getDayMonthYear(Context context) {
        Time time = new Time();
        time.set(getMilis());
        String string = time.format("%d.%m.%Y");
        if(string.startsWith("0")) {
            string = string.replaceFirst("0", "");
        }
        if(diff() == 1) {
            return context.getString(R.string.tomorrow);
        }
        return string;
    }
    
    /**
     * Time.set takes day, zero-based month and year, and toMillis(false) gives local midnight,
     * which getDaysBetween compares.
     */
    public long getMilis() {
        Time time = new Time();
        time.set(day, month, year);
        return time.toMillis(false);
    }
    
    /**
     * Only month and year change; the day is kept as is.
     */
    public void incrementMonth() {
        if(month == Calendar.DECEMBER) {
            year++;
            month = Calendar.JANUARY;
        } else
            month++;
    }
    
    /**
     * Mutates this object and returns it, so calls can be chained.
     */
    public DateTime decrementMonth() {
        if(month == Calendar.JANUARY) {
            year--;
            month = Calendar.DECEMBER;
        } else month--;
        return this;
    }
    
    @Override
    public String toString() {
        // Prints the stored zero-based month (day 5 of month 0 gives "5.0." plus the year);
        // toStringWP adds one.
        return day + "." + month + "." + year;
    }
    public String toStringWP() {
        return day + "." + (month + 1) + "." + year;
    }
    
    /**
     * In yearMode, prints day.month.year with a 1-based month. Otherwise prints the day and
     * weekday, swapped for the lowercased today or yesterday string, with the yesterday check
     * running last.
     */
    public String dayAndDayOFWeek(Context context) {
        String string;
        if(!yearMode) {
            SimpleDateFormat dayOfTheWeek = new SimpleDateFormat(", EEEE");
            Date d = new Date(year, month, day - 1);
            String dayOfTheWeekStr = dayOfTheWeek.format(d);
            string = day + dayOfTheWeekStr;
            if(DateTime.today().equals(this)) {
                string = day + ", " + context.getString(R.string.today).toLowerCase();
            }
            if(DateTime.yesterday().equals(this)) {
                string = day + ", " + context.getString(R.string.yesterday).toLowerCase();
            }
        } else {
            string = day + "." + (month + 1) + "." + year;
        }
        return string;
    }
    
    public String dayOFWeek() {
        SimpleDateFormat dayOfTheWeek = new SimpleDateFormat("EEEE");
        Date d = new Date(year, month, day - 1);
        return dayOfTheWeek.format(d);
    }
    
    public String dayAndMonth() {
        
        SimpleDateFormat d = new SimpleDateFormat("d LLLL");
        return d.format(new Date(year, month, day));
    }
    
    /**
     * Returns the today string for today(); otherwise day and month, plus the year only when it
     * differs from today's.
     */
    public String dayMonthOptionalYear(Context context) {
        if(equals(today())) {
            return context.getString(R.string.today);
        }
        String dayMonth = dayAndMonth();
        if(year != today().year) {
            dayMonth += " " + year;
        }
        return dayMonth;
    }
    
    /**
     * Month and day stay below 100, so numeric order matches date order: day 9 of month 2 gives
     * year*10000 + 209.
     */
    public long myHashCode() {
        return  year * 10000L + month * 100L + day;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(getClass() != obj.getClass()) {
            return false;
        }
        DateTime other = (DateTime) obj;
        if(this.year != other.year) {
            return false;
        }
        if(this.month != other.month) {
            return false;
        }
        if(this.day != other.day) {
            return false;
        }
        return true;
    }
    
    /**
     * A future year is shown as the mirrored number 2Y − year + 1. Past years get month and year,
     * and the current year gets the month only.
     */
    public String getName(Context context) {
        
        String name;
        if(GV.showingTotalForEveryYear) {
            return context.getString(R.string.total);
        }
        
        if(year <= today().year) {
            if (year < today().year) {
                name = getMonth() + " " + year;
            } else {
                name = getMonth();
            }
        } else {
            name = String.valueOf(2 * today().year - year + 1);
        }
        
        return name;
    }
    
    /**
     * Pinning the day to 1 stops a current day beyond the target month's length from rolling into
     * the next month.
     */
    public String getMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL");
        String currentMonth = monthFormat.format(calendar.getTime());
        return GV.capitalizeString(currentMonth);
    }
    
    /**
     * Today gives the capitalized weekday. Otherwise the plural form follows the last digit: 1
     * selects the singular string, 2–4 the few form, and anything else or 10..20 the many form. So
     * −21 gives daysAgo1 and −12 stays daysAgo7.
     */
    public String getDescription(Context context, boolean showDOFW) {
        long diff = diff();
        String description = "";
        if(diff == 0) {
            String dayOFW = dayOFWeek();
            return dayOFW.substring(0, 1).toUpperCase() + dayOFW.substring(1);
        }
        if(diff < 0) {
            description = String.format(context.getString(R.string.daysAgo7), Math.abs(diff));
            String s = String.valueOf(diff);
            String lastChar = s.substring(s.length() - 1);
            if((Math.abs(diff) < 10 || Math.abs(diff) > 20) && lastChar.equals("1")) {
                description = String.format(context.getString(R.string.daysAgo1), Math.abs(diff));
               
            }
            if((Math.abs(diff) < 10 || Math.abs(diff) > 20) && (lastChar.equals("2") || lastChar.equals("3") || lastChar.equals("4"))) {
                description = String.format(context.getString(R.string.daysAgo2), Math.abs(diff));
            }
        }
        
        if(diff > 0) {
            description = String.format(context.getString(R.string.afterDays5), Math.abs(diff));
            String s = String.valueOf(diff);
            String lastChar = s.substring(s.length() - 1);
            if((diff < 10 || diff > 20) && lastChar.equals("1")) {
                description = String.format(context.getString(R.string.afterDays1), Math.abs(diff));
               
            }
            if((diff < 10 || diff > 20) && (lastChar.equals("2") || lastChar.equals("3") || lastChar.equals("4"))) {
                description = String.format(context.getString(R.string.afterDays2), Math.abs(diff));
            }
        }
        if(!description.isEmpty()) {
            if(showDOFW) {
                description = description + ", " + dayOFWeek();
            }
        }
        return description;
    }
    
    /**
     * Same plural choice as the past branch of getDescription; returns empty for today and future
     * days.
     */
    public String daysAgo(Context context) {
        long diff = diff();
        String description = "";
        
        if(diff < 0) {
            description = String.format(context.getString(R.string.daysAgo7), Math.abs(diff));
            String s = String.valueOf(diff);
            String lastChar = s.substring(s.length() - 1);
            if((Math.abs(diff) < 10 || Math.abs(diff) > 20) && lastChar.equals("1")) {
                description = String.format(context.getString(R.string.daysAgo1), Math.abs(diff));
            }
            if((Math.abs(diff) < 10 || Math.abs(diff) > 20) && (lastChar.equals("2") || lastChar.equals("3") || lastChar.equals("4"))) {
                description = String.format(context.getString(R.string.daysAgo2), Math.abs(diff));
            }
        }
        return description;
    }
    
    /**
     * With F the year at transaction index 0 and Y the current year, builds day 1 of month index 1
     * in year 2Y − F + 2, which getName's mirroring shows as F − 1.
     */
    public static DateTime getTotalYear() {
        if(!Singleton.data.transactions.isEmpty()) {
            int startYear = today().year + (today().year - Singleton.data.transactions.get(0).date.year);
            startYear += 2;
            return new DateTime(1, 1, startYear);
        } else {
            return new DateTime();
        }
    }
    
    /**
     * This date minus the argument, in whole days, positive when this date is later. The span is
     * rounded, so a daylight-saving hour between the two midnights doesn't drop a day.
     */
    public long getDaysBetween(DateTime date) {
        
        // Both ends are local midnights from getMilis.
        Date date_first = new Date(date.getMilis());
        Date date_second = new Date(this.getMilis());
        
        //Comparing dates
        long difference = date_second.getTime() - date_first.getTime();
        //Converting the difference in milliseconds to days
        long differenceInDays = Math.round((double) difference / TimeUnit.DAYS.toMillis(1));
        
        
        return differenceInDays;
    }
    
    public long diff() {
        return getDaysBetween(today());
    }
    
    
    public DateTime getCopy() {
        return new DateTime(day, month, year);
    }
    
    /**
     * Long.compare yields exactly −1, 0 or 1, which isInFuture and isInPast test for.
     */
    @Override
    public int compareTo(Object other) {
        DateTime d = (DateTime) other;
        
        return Long.compare(this.myHashCode(), d.myHashCode());
    }
    
    public void set(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
        if(month < 0) {
            this.month = 0;
        }
    }
    
    public boolean isInFuture() {
        return compareTo(today()) == 1;
    }
    
    public boolean isInPast() {
        return compareTo(today()) == -1;
    }
    
    /**
     * The calendar keeps the current time of day and steps back across month and year boundaries.
     */
    public static DateTime getDayBeforeToday(int daysBefore) {
        Calendar cal = Calendar.getInstance();
        DateTime today = today();
        cal.set(today.year, today.month, today.day);
        cal.add(Calendar.DAY_OF_MONTH, -daysBefore);
        Time time = new Time();
        time.set(cal.getTime().getTime());
        return new DateTime(time);
    }
    
    @Override
    public int hashCode() {
        return (int) this.myHashCode();
    }
    
    /**
     * An empty code gives null. A "w" code with a Monday-first digit at index 2 gives the next
     * such weekday. A "y" code followed by day.month (1-based month) gives that day in the year
     * after today(). Any other code gives the same day one month on.
     */
    public DateTime getNextRepeatDate(String repeat) {
        if (repeat.equals("")) {
            return null;
        }
        if(repeat.charAt(0) == 'w') {
            int desiredDay = Integer.parseInt(String.valueOf(repeat.charAt(2)));
            // map Monday-first weekday (1..7) to Calendar.DAY_OF_WEEK
            int calendarDay = desiredDay == 1 ? Calendar.MONDAY : Calendar.SUNDAY;
            if(desiredDay == 2) {
                calendarDay = Calendar.TUESDAY;
            }
            if(desiredDay == 3) {
                calendarDay = Calendar.WEDNESDAY;
            }
            if(desiredDay == 4) {
                calendarDay = Calendar.THURSDAY;
            }
            if(desiredDay == 5) {
                calendarDay = Calendar.FRIDAY;
            }
            if(desiredDay == 6) {
                calendarDay = Calendar.SATURDAY;
            }
            if(desiredDay == 7) {
                calendarDay = Calendar.SUNDAY;
            }
            // Searching from the next day puts the result 1 to 7 days ahead, so Wednesday asking
            // for Wednesday gets the following week.
            java.util.GregorianCalendar gc = new java.util.GregorianCalendar(year, month, day + 1);
            while(gc.get(Calendar.DAY_OF_WEEK) != calendarDay) {
                gc.add(Calendar.DATE, 1);
            }
            // Date.getYear counts from 1900, and getMonth is already zero-based.
            return new DateTime(gc.getTime().getDate(), gc.getTime().getMonth(), gc.getTime().getYear() + 1900);
        } else if(repeat.charAt(0) == 'y') {
            String date = repeat.replace("y ", "");
            return new DateTime(date + "." + (today().year + 1));
        } else {
            DateTime date = getCopy();
            date.incrementMonth();
            return date;
        }
    }

}
