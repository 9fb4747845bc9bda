/*
 * Tests DegreeConic, built from orbital elements, and TimeConic, built from a state between two
 * times, through their packed float paths.
 */
package com.melvitro.physics.conic;

import static org.junit.Assert.assertEquals;

import com.melvitro.physics.Astro;
import com.melvitro.physics.Orbit;
import com.melvitro.physics.Vector;
import com.melvitro.physics.simobject.Body;

import org.junit.Test;

public class ConicTest {

	private static final double MU = 3.986004418e14;
	private final Body earth = new Body("Earth", 6.371e6, MU);

	/**
	 * Each point takes seven floats, with x, y and z first.
	 */
	private static void assertPoint(float[] path, int index, double x, double y, double z, double tolerance) {
		assertEquals(x, path[index * 7], tolerance);
		assertEquals(y, path[index * 7 + 1], tolerance);
		assertEquals(z, path[index * 7 + 2], tolerance);
	}

	@Test
	public void degreeConicStartsAtPeriapsisAndFollowsItsOffset() {
		Orbit orb = new Orbit(1e7, 0.3, 40, 60, 80, 123);
		orb.toRadians();
		DegreeConic conic = new DegreeConic(earth, orb);
		// Zeroing the anomaly after construction gives the periapsis, where the path must start
		// whatever anomaly the orbit held.
		orb.v = 0;
		Vector peri = Astro.toRV(orb, MU)[0];
		assertPoint(conic.getPath(), 0, peri.x, peri.y, peri.z, 1e-3 * peri.magnitude());

		float[] before = conic.getPath().clone();
		// Every point shifts by the offset; 10 m allows for float rounding near 1e7 m.
		conic.setOffset(1000, -2000, 3000);
		for (int k = 0; k < conic.getResolution(); k++)
			assertPoint(conic.getPath(), k, before[k * 7] + 1000, before[k * 7 + 1] - 2000, before[k * 7 + 2] + 3000,
					10);
	}

	@Test
	public void timeConicRunsFromStartToEnd() {
		Vector pos = new Vector(7e6, 0, 1e6);
		Vector vel = new Vector(0, 1.2e4, 0);
		// The path covers 1e5 s, from 100 to 100 + 1e5.
		TimeConic conic = new TimeConic(earth, pos, vel, 100, 100 + 1e5);
		float[] path = conic.getPath();
		assertPoint(path, 0, pos.x, pos.y, pos.z, 1);

		Vector end = Astro.kepler(pos, vel, MU, 1e5)[0];
		int last = path.length / 7 - 1;
		double gap = Math.hypot(Math.hypot(path[last * 7] - end.x, path[last * 7 + 1] - end.y), path[last * 7 + 2] - end.z);
		// The last point must lie within 2% of the conic's size from the two-body end state.
		assertEquals(0, gap, 0.02 * conic.getSize());

		// Setting the current resolution again keeps the point count.
		conic.setResolution(conic.getResolution());
		assertEquals(path.length, conic.getPath().length);
	}
}
