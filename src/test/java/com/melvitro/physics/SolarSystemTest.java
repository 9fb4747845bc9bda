/*
 * Tests SolarSystem loading ships from two-line sets and bodies from element CSV, running a
 * scripted burn through update, and rejecting bad script lines; most tests start from the same
 * Sun, Earth and Moon.
 */
package com.melvitro.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvitro.ScriptLoader;
import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.SimObject;

import java.util.Scanner;

import org.junit.Test;

public class SolarSystemTest {

	/**
	 * Earth's gravitational parameter (m^3/s^2), used both to build the Earth and to turn ship
	 * states back into elements.
	 */
	static final double MU_EARTH = 3.986004418e14;

	private static final String TLES = "ISS\n"
			+ "1 25544U 98067A   16032.50000000  .00016717  00000-0  10270-3 0  9005\n"
			+ "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537\n"
			+ "RETRO\n"
			+ "1 99999U 16001A   16032.50000000  .00000000  00000-0  00000-0 0  9990\n"
			+ "2 99999 143.5000  10.0000 0123456  20.0000  30.0000 14.00000000    10\n";

	/** The Sun, the Earth at 1 AU and the Moon on the far side of the Earth. */
	static SolarSystem earthAndMoon() {
		SolarSystem ss = new SolarSystem();
		Body sun = new Body("Sun", 6.957e8, 1.32712440018e20);
		Body earth = new Body("Earth", sun, new Vector(1.496e11, 0, 0), new Vector(0, 29780, 0), 6.371e6,
				MU_EARTH, 0);
		// Relative to the Earth, -x with -y velocity turns the same way as the Earth's own orbit.
		Body moon = new Body("Moon", earth, new Vector(-3.844e8, 0, 0), new Vector(0, -1022, 0), 1.7374e6,
				4.9048695e12, 0);
		ss.addObject(sun);
		ss.addObject(earth);
		ss.addObject(moon);
		return ss;
	}

	@Test
	public void loadShipsReadsTwoLineSetsIntoTheEcliptic() {
		SolarSystem ss = earthAndMoon();
		ss.loadShips(new Scanner(TLES));

		double[][] expected = { { 51.6416, 0.0006703 }, { 143.5, 0.0123456 } };
		String[] names = { "ISS", "RETRO" };
		for (int k = 0; k < 2; k++) {
			SimObject ship = ss.getObject(names[k]);
			// Ships are attached to the Earth, so their states are geocentric.
			assertSame(ss.getObject("Earth"), ship.parent);
			double tilt = Math.toRadians(23.439291);
			// Turning back by the obliquity about x undoes the ecliptic tilt, so inclination and
			// eccentricity can be compared with the two-line sets.
			Vector pos = Vector.rot1(ship.getPos(), -Math.sin(tilt), Math.cos(tilt));
			Vector vel = Vector.rot1(ship.getVel(), -Math.sin(tilt), Math.cos(tilt));
			Orbit orb = Astro.toOrbitalElements(pos, vel, MU_EARTH);
			assertEquals(expected[k][0], Math.toDegrees(orb.i), 1e-6);
			assertEquals(expected[k][1], orb.e, 1e-7);
		}
	}

	@Test(expected = IllegalStateException.class)
	public void loadShipsNeedsTheEarth() {
		// With no Earth to attach ships to, loading must fail.
		new SolarSystem().loadShips(new Scanner(TLES));
	}

	@Test
	public void scriptedBurnRunsOnceAtItsEpoch() {
		SolarSystem ss = earthAndMoon();
		ss.loadShips(new Scanner(TLES));
		SimObject iss = ss.getObject("ISS");
		// Speed reference: the two-body state 2000 s ahead with no burn.
		Vector[] coasting = Astro.kepler(iss.getPos(), iss.getVel(), MU_EARTH, 2000);

		// The lower-case id still finds ISS; the burn is due at 1000 s with 100 m/s.
		ss.mission = new ScriptLoader(ss).getMission(new Scanner("# raise the orbit\nmaneuver Burn:iss,1000,100\n"));
		// At 500 s the burn is not yet due, so coasting the remaining 1500 s matches the
		// reference.
		ss.update(500);
		assertEquals(Astro.kepler(iss.getPos(), iss.getVel(), MU_EARTH, 1500)[1].magnitude(),
				coasting[1].magnitude(), 1e-6);
		// Passing the epoch leaves the speed 100 m/s above coasting.
		ss.update(1500);
		assertEquals(coasting[1].magnitude() + 100, iss.getVel().magnitude(), 1e-6);
		// A zero step must not burn again.
		ss.update(0);
		assertEquals(coasting[1].magnitude() + 100, iss.getVel().magnitude(), 1e-6);
	}

	@Test
	public void scriptErrorsAreRejected() {
		SolarSystem ss = earthAndMoon();
		ScriptLoader loader = new ScriptLoader(ss);
		// Too few arguments, an unknown object and an unknown maneuver type.
		for (String line : new String[] { "maneuver Burn:Earth,1000", "maneuver Burn:Nowhere,1000,100",
				"maneuver Maneuver:Earth,1000" }) {
			try {
				loader.getMission(new Scanner(line));
				// AssertionError escapes the catch below, so a line that loads fails the test.
				throw new AssertionError(line);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void loadBodiesReadsOrbitalElements() {
		SolarSystem ss = new SolarSystem();
		// Parent -1 marks the root; angles are in degrees and the epoch is a Julian date.
		ss.loadBodies(new Scanner("id,name,parent,mass,radius,a,e,i,node,peri,v,epoch\n"
				+ "0,Sun,-1,1.98855e30,6.957e8,0,0,0,0,0,0,2451545.0\n"
				+ "1,Mars,0,6.4171e23,3.3895e6,2.279e11,0.0934,1.85,49.56,286.5,20,2451545.0\n"));
		// Lookup by name ignores case.
		Body mars = (Body) ss.getObject("mars");
		assertSame(ss.getObject("Sun"), mars.parent);
		assertTrue(((Body) ss.getObject("Sun")).children.contains(mars));
		Orbit orb = mars.getOrbit();
		assertEquals(2.279e11, orb.a, 1e3);
		assertEquals(0.0934, orb.e, 1e-9);
		assertEquals(1.85, Math.toDegrees(orb.i), 1e-9);
		assertEquals(20, Math.toDegrees(orb.v), 1e-9);
		assertEquals(Time.jdToTAI(2451545.0), mars.getEpoch(), 0);
	}
}
