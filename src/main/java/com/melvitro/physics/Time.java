package com.melvitro.physics;

import java.util.GregorianCalendar;

/**
 * A static class that converts dates into Julian dates, their Gregorian
 * counterpart, and the Greenwich sidereal time.
 */
public class Time {
	public static double JD_1900 = 2415019.5;

	private static int[] L_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };

	/*
	 * Converts a date in the Gregorian calendar to a Julian Date. This is
	 * calculating the difference of the given date since 12 noon on Jan 1st,
	 * 4713 BC.
	 */
	public static double getJulianDate(int yr, int mo, int d, int h, int min,
			double s) {
		double t1 = 367 * (double) yr;

		int t2 = (int) (7.0 * ((int) ((mo + 9) / 12.0) + yr) / 4.0);

		int t3 = (int) (mo * 275 / 9.0);

		int t4 = d;

		double t5 = 1721013.5;

		double t6 = (((s / 60 + min) / 60) + h) / 24;

		return -t2 + t1 + t3 + t4 + t5 + t6;
	}

	/**
	 * Converts Julian Dates into Gregorian (Normal Human) dates.
	 * 
	 * @param jd
	 *            The Julian Date
	 * @return A Calendar for the corresponding Gregorian date.
	 */
	public static GregorianCalendar getGregorianDate(double jd) {
		/* Set year values */
		double year = 1900 + Math.floor((jd - JD_1900) / 365.25);
		double leapYears = Math.floor((year - 1900 - 1) * 0.25);
		double days = jd - JD_1900 - ((year - 1900) * 365.0 + leapYears);

		if (days < 1.0) {
			year--;
			leapYears = Math.floor((year - 1900 - 1) * 0.25);
			days = jd - JD_1900 - (((year - 1900) * 365.0) + leapYears);
		}

		/* Determine month */
		boolean isLeapYear = false;
		if (year % 4.0 == 0.0)
			isLeapYear = true;

		double dayOfYear = Math.floor(days);

		int monSum = 0;
		int monCount = 0;
		while (monSum < dayOfYear) {
			monSum += L_MONTH[monCount];
			if (isLeapYear && monCount == 1)
				monSum++;
			monCount++;
		}

		int day = (int) dayOfYear - monSum;

		/* Determine hours, minutes, seconds */
		double t = (days - dayOfYear) * 24.0;
		double h = Math.floor(t);
		double min = Math.floor((t - h) * 60.0);
		double s = (t - h - min / 60.0) * 3600.0;

		return new GregorianCalendar((int) year, monCount, day, (int) h,
				(int) min, (int) s);
	}

	/**
	 * This converts milliseconds since the Unix epoch to Julian Date.
	 * 
	 * @param millis
	 *            time in milliseconds since the Unix epoch
	 */
	public static double getJulianDate(long millis) {
		return millis / (1000 * 60 * 60 * 24.0) + 2440587.5;
	}

	/**
	 * Gets the current Julian Date. This is the same thing as
	 * getJulianDate(System.currentTimeMillis())
	 * 
	 * @return The Julian Date right now! Or as close as possible!
	 */
	public static double getJulianDate() {
		return getJulianDate(System.currentTimeMillis());
	}
	
	public static double jdToTAI(double jd) {
		return (jd - 2440587.5) * 86400D;
	}
	
	/**
	 * Gets the Greenwich sidereal time angle using the IAU-82 model. Output
	 * is in radians.
	 * 
	 * @param jdut1
	 *            Julian Date (UT1)
	 * @return The sidereal angle in radians
	 */
	public static double gsTime(double jdut1) {
		double tut1 = (jdut1 - 2451545)/ 36525D;
		
		return gsTimeFromTUT1(tut1);
	}
	
	public static double gsTimeFromTAI(double taiSeconds) {		
		double tut1 = taiSeconds / 3.15576E9 - 0.3;
		
		return gsTimeFromTUT1(tut1);
	}
	
	private static double gsTimeFromTUT1(double tut1) {
		//IAU-82 Model
		double temp = -6.2E-6 * tut1 * tut1 * tut1 + 0.093104 * tut1 * tut1
				+ 3.1644001848128660e+09D * tut1 + 6.731054841e+04;
		
		//Convert seconds of time to radians and wrap into [0, 2pi)
		temp = (Math.toRadians(temp) / 240D) % (2 * Math.PI);
		if (temp < 0.0)
			temp += (Math.PI*2);
		return temp;
	}
}
