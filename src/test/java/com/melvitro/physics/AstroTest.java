/*
 * Tests Astro's two-body routines by round trips rather than stored answers: propagation forward
 * and back, elements to state and back, and escape time checked by propagating to it. Small cases
 * of Kepler's equation and of the x rotation are checked against hand-worked results.
 */
package com.melvitro.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AstroTest {

	private static final double MU_SUN = 1.32712440018e20;
	private static final double MU_EARTH = 3.986004418e14;

	private static void assertVector(Vector expected, Vector actual, double tolerance) {
		assertEquals(expected.x, actual.x, tolerance);
		assertEquals(expected.y, actual.y, tolerance);
		assertEquals(expected.z, actual.z, tolerance);
	}

	/**
	 * Position and velocity are each compared within relative times their own expected magnitude.
	 */
	private static void assertState(Vector[] expected, Vector[] actual, double relative) {
		assertVector(expected[0], actual[0], relative * expected[0].magnitude());
		assertVector(expected[1], actual[1], relative * expected[1].magnitude());
	}

	@Test
	public void keplerPropagatesEllipsesAndHyperbolas() {
		Vector pos = new Vector(1.4e11, 3e10, 1e9);
		Vector vel = new Vector(-5e3, 3.2e4, 2e3);
		double period = Astro.toOrbitalElements(pos, vel, MU_SUN).getPeriod(MU_SUN);
		Vector[] start = { pos.clone(), vel.clone() };

		// one period and many periods return to the start; the arguments are untouched
		assertState(start, Astro.kepler(pos, vel, MU_SUN, period), 1e-9);
		// Agreement to 1e-7 after 400 extra periods needs dt to be cut back to within one period
		// first.
		assertState(Astro.kepler(pos, vel, MU_SUN, 0.3 * period),
				Astro.kepler(pos, vel, MU_SUN, 400.3 * period), 1e-7);
		assertVector(start[0], pos, 0);

		// a hyperbolic leg forwards then backwards
		Vector hPos = new Vector(7e6, 0, 1e6);
		// At r ≈ 7.07e6 m the escape speed is about 10.6 km/s, below this speed of about 12.0
		// km/s, so the path is a hyperbola.
		Vector hVel = new Vector(0, 1.2e4, 1e3);
		Vector[] out = Astro.kepler(hPos, hVel, MU_EARTH, 2e5);
		assertTrue(out[0].magnitude() > 1e9);
		Vector[] back = Astro.kepler(out[0], out[1], MU_EARTH, -2e5);
		assertState(new Vector[] { hPos, hVel }, back, 1e-8);

		// a nearly radial hyperbola far out: a second, and a long way back and forth
		Vector rPos = new Vector(1.68e9, -8.1e8, -3.1e8);
		// Here r ≈ 1.89e9 m and the speed ≈ 740 m/s, against an escape speed near 650 m/s. Over
		// one second gravity shifts x far less than the 1 mm tolerance, so x falls by just the 661
		// m of velocity.
		Vector rVel = new Vector(-661, 307, 129.5);
		Vector[] second = Astro.kepler(rPos, rVel, MU_EARTH, 1);
		assertEquals(1.68e9 - 661, second[0].x, 1e-3);
		Vector[] earlier = Astro.kepler(rPos, rVel, MU_EARTH, -1e7);
		assertState(new Vector[] { rPos, rVel }, Astro.kepler(earlier[0], earlier[1], MU_EARTH, 1e7), 1e-8);

		// dt = 0 leaves the state exactly as it was
		Vector[] same = Astro.kepler(hPos, hVel, MU_EARTH, 0);
		assertVector(hPos, same[0], 0);
		assertVector(hVel, same[1], 0);

		// the in-place form equals the copying one
		Vector[] copied = Astro.kepler(pos, vel, MU_SUN, 1e6);
		Astro.kepler(pos, vel, pos, vel, MU_SUN, 1e6);
		assertVector(copied[0], pos, 0);
		assertVector(copied[1], vel, 0);
	}

	@Test
	public void elementsAndStateRoundTrip() {
		Vector[][] states = {
				// inclined ellipse
				{ new Vector(6.5e6, 1e6, 2e6), new Vector(-1e3, 7e3, 3e3) },
				// open orbit
				{ new Vector(7e6, 1e5, -3e5), new Vector(500, 1.1e4, 4e3) },
				// retrograde circular orbit in the equator
				{ new Vector(0, 7e6, 0), new Vector(Math.sqrt(MU_EARTH / 7e6), 0, 0) } };
		for (Vector[] state : states) {
			Orbit orb = Astro.toOrbitalElements(state[0], state[1], MU_EARTH);
			assertState(state, Astro.toRV(orb, MU_EARTH), 1e-9);
		}
		Orbit open = Astro.toOrbitalElements(states[1][0], states[1][1], MU_EARTH);
		assertTrue(open.e > 1 && open.a < 0);
		assertEquals(Double.POSITIVE_INFINITY, open.apoapsis(), 0);

		// h = pos × vel points along −z for this state, so i = acos(−1) = π, and the circular
		// speed sqrt(mu/r) gives a = 7e6 m.
		Orbit circular = Astro.toOrbitalElements(states[2][0], states[2][1], MU_EARTH);
		assertEquals(Math.PI, circular.i, 1e-9);
		assertEquals(7e6, circular.a, 1);
	}

	@Test
	public void timeToEscapeLandsOnTheSphereOfInfluence() {
		double soi = 9.24e8;
		// Both states are hyperbolic and start moving inward (pos·vel < 0), so the escape time
		// must cover the pass through periapsis. Arrival must be on the sphere within 1e-8
		// relative and moving outward.
		Vector[][] states = { { new Vector(7e6, 0, 0), new Vector(-800, 1.09e4, 0) },
				{ new Vector(-7e6, 2e6, 0), new Vector(-3e3, -1.1e4, 1e3) } };
		for (Vector[] state : states) {
			Orbit orb = Astro.toOrbitalElements(state[0], state[1], MU_EARTH);
			double t = Astro.timeToEscape(state[0], state[1], orb, MU_EARTH, soi);
			Vector[] there = Astro.kepler(state[0], state[1], MU_EARTH, t);
			assertEquals(soi, there[0].magnitude(), soi * 1e-8);
			assertTrue(there[0].x * there[1].x + there[0].y * there[1].y + there[0].z * there[1].z > 0);
		}
	}

	@Test
	public void rot1TiltsThePoleByTheObliquity() {
		double obliquity = Math.toRadians(23.439291);
		// rot1 sends (0, 0, 1) to (0, sin, cos).
		Vector pole = Vector.rot1(new Vector(0, 0, 1), Math.sin(obliquity), Math.cos(obliquity));
		assertVector(new Vector(0, Math.sin(obliquity), Math.cos(obliquity)), pole, 1e-15);
	}

	@Test
	public void keplersEquationInDegrees() {
		// E = 90 degrees gives M = π/2 − 0.5·sin(π/2) radians, hence this M. With e = 0.5,
		// tan(v/2) = sqrt(3)·tan 45°, so v = 120 degrees.
		double M = 90 - Math.toDegrees(0.5);
		assertEquals(90, Astro.kepEqtnE(M, 0.5), 1e-9);
		assertEquals(120, Astro.anomalyToV(0.5, 90), 1e-9);
	}
}
