/*
 * Builds a Ship from a state around Earth in the earthAndMoon solar system and checks how its path
 * is split into conics and patches. A bound low orbit stays one closed conic, an escape changes
 * parent to the Sun, and a path into the Moon's sphere is handed to the Moon.
 */
package com.melvitro.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvitro.physics.conic.Conic;
import com.melvitro.physics.conic.DegreeConic;
import com.melvitro.physics.conic.TimeConic;
import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.Ship;
import com.melvitro.plans.Patch;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class ConicQuiltTest {

	private final SolarSystem ss = SolarSystemTest.earthAndMoon();
	private final Body earth = (Body) ss.getObject("Earth");

	private Ship ship(Vector pos, Vector vel) {
		return new Ship("Probe", earth, Astro.toOrbitalElements(pos, vel, SolarSystemTest.MU_EARTH));
	}

	/**
	 * The patch list is read from the Ship's private conic field by reflection.
	 */
	@SuppressWarnings("unchecked")
	private static List<Patch> patches(Ship ship) throws Exception {
		Field f = Ship.class.getDeclaredField("conic");
		f.setAccessible(true);
		return ((ConicQuilt) f.get(ship)).getPatches();
	}

	@Test
	public void lowOrbitIsOneClosedConic() throws Exception {
		// 7546 m/s is the circular speed at 7e6 m.
		Ship ship = ship(new Vector(7e6, 0, 0), new Vector(0, 7546, 0));
		List<Conic> conics = ship.getConicSections();
		assertEquals(1, conics.size());
		assertTrue(conics.get(0) instanceof DegreeConic);
		assertTrue(patches(ship).isEmpty());
	}

	@Test
	public void escapePatchesToTheSun() throws Exception {
		// 1.2e4 m/s exceeds the escape speed of about 10.7 km/s at 7e6 m. One second past the
		// patch epoch the ship is under the Sun and off Earth's child list.
		Ship ship = ship(new Vector(7e6, 0, 0), new Vector(0, 1.2e4, 0));
		List<Conic> conics = ship.getConicSections();
		assertTrue(conics.get(0) instanceof TimeConic);
		assertSame(earth, conics.get(0).getParent());
		Patch patch = patches(ship).get(0);
		assertSame(ss.getObject("Sun"), conics.get(1).getParent());

		ship.updateTo(patch.epoch + 1);
		assertSame(ss.getObject("Sun"), ship.parent);
		assertTrue(ship.getPos().magnitude() > 1e11);
		assertTrue(!earth.children.contains(ship));
	}

	@Test
	public void pathIntoTheMoonsSphereIsPatchedToTheMoon() throws Exception {
		// At r ≈ 3.9e8 m this speed is below the escape speed of about 1.43 km/s, so even a bound
		// orbit becomes a timed conic once it enters the Moon's sphere.
		Ship ship = ship(new Vector(-3.844e8, 7e7, 0), new Vector(0, -1322, 0));
		List<Conic> conics = ship.getConicSections();
		assertTrue(conics.get(0) instanceof TimeConic);
		assertSame(ss.getObject("Moon"), conics.get(1).getParent());
	}
}
