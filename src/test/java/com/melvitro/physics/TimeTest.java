/*
 * Checks Time's Julian-date conversions by round trip through GregorianCalendar, and against fixed
 * values for one date and for sidereal time.
 */
package com.melvitro.physics;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

public class TimeTest {

	@Test
	public void julianDatesRoundTrip() {
		int[][] dates = { { 2016, 2, 15, 6, 0 }, { 2016, 1, 20, 12, 30 }, { 2016, 3, 10, 0, 0 },
				{ 2023, 12, 31, 18, 0 } };
		for (int[] d : dates) {
			double jd = Time.getJulianDate(d[0], d[1], d[2], d[3], d[4], 0);
			GregorianCalendar c = Time.getGregorianDate(jd);
			String expected = d[0] + "-" + d[1] + "-" + d[2] + " " + d[3] + ":" + d[4];
			// Calendar months count from zero, hence the +1.
			String actual = c.get(GregorianCalendar.YEAR) + "-" + (c.get(GregorianCalendar.MONTH) + 1) + "-"
					+ c.get(GregorianCalendar.DAY_OF_MONTH) + " " + c.get(GregorianCalendar.HOUR_OF_DAY) + ":"
					+ c.get(GregorianCalendar.MINUTE);
			assertEquals(expected, actual);
		}
		// Julian days start at noon, so midnight ends in .5.
		assertEquals(2457419.5, Time.getJulianDate(2016, 2, 1, 0, 0, 0), 1e-9);
	}

	@Test
	public void siderealTimeAtJ2000() {
		// gsTime returns radians; 280.46061837 degrees is sidereal time at J2000.
		assertEquals(280.46061837, Math.toDegrees(Time.gsTime(2451545.0)), 1e-6);
	}
}
