package com.ixnolin.tools.jalali;

/**
 * A date of the Jalali (Solar Hijri) calendar. Months 1..6 have 31 days, 7..11 have 30, Esfand has 29, or 30 in
 * a leap year; leap years follow the 33-year cycle (year mod 33 in 1, 5, 9, 13, 17, 22, 26, 30).
 */
public final class JalaliDate {
    public final int year;
    public final int month;
    public final int day;

    public JalaliDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static boolean isLeapYear(int year) {
        switch (Math.floorMod(year, 33)) {
            case 1: case 5: case 9: case 13: case 17: case 22: case 26: case 30:
                return true;
            default:
                return false;
        }
    }

    public boolean isValid() {
        if (year < 1 || month < 1 || month > 12 || day < 1) return false;
        int days = month <= 6 ? 31 : month <= 11 ? 30 : isLeapYear(year) ? 30 : 29;
        return day <= days;
    }
}
