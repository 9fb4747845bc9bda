/*
 * Keeps a flat list of simulation objects and one shared epoch: update advances that epoch, moves
 * every object to it, then updates the mission if one is set. Bodies load from comma-separated
 * rows whose parent is an index into the list built so far, so parents must come first. Ships load
 * from three-line records and are attached to the object named Earth, which must already be
 * loaded.
 */
package com.melvitro.physics;

import com.melvitro.horizons.MajorBodyLoader;
import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.Ship;
import com.melvitro.physics.simobject.SimObject;
import com.melvitro.plans.Mission;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SolarSystem {
	private double epoch;

	public List<SimObject> simObjects = new ArrayList<SimObject>();
	public Mission mission;
	private MajorBodyLoader loader = new MajorBodyLoader();

	public void update(double delta) {
		epoch += delta;

		for (SimObject o : simObjects) {
			o.updateTo(epoch);
		}

		if (mission != null) {
			mission.update();
		}
	}

	public void setEpoch(double epoch) {
		this.epoch = epoch;
		// Calling update with zero syncs every object to the new epoch without advancing time.
		update(0);
	}

	public SimObject getObject(String name) {
		// Linear, case-insensitive search that returns the first match, or null when none matches.
		for (int i = 0; i < simObjects.size(); i++) {
			SimObject o = simObjects.get(i);

			if (o.name.equalsIgnoreCase(name))
				return o;
		}

		return null;
	}

	public void addObject(SimObject object) {
		simObjects.add(object);
	}

	public void addObjectAndSync(SimObject object) {
		// The epoch is set before adding, so the new object starts in step with the system's
		// clock.
		object.setEpoch(epoch);
		addObject(object);
	}

	public void loadBodies(Scanner scan) {
		// Assumes the first line is a header
		scan.nextLine();

		while (scan.hasNextLine()) {
			String[] values = scan.nextLine().split(",");

			simObjects.add(getBody(values));
		}

		scan.close();
	}
	
	public void loadJPLBodies(Scanner scan) {
		simObjects.addAll(loader.getBodies(scan));
	}

	public void loadJPLBodies(InputStream in) {
		Scanner scan = new Scanner(in);
		loadJPLBodies(scan);
		scan.close();
	}

	public void addTiltData(Scanner scan) {
		loader.addTiltData(scan);
	}

	/**
	 * Column 0 is ignored; columns 1 to 11 are read in fixed order, and a short row throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Body getBody(String[] values) {
		String name = values[1];
		int parentID = Integer.parseInt(values[2]);
		double mass = Double.parseDouble(values[3]);
		double radius = Double.parseDouble(values[4]);
		double a = Double.parseDouble(values[5]);
		double e = Double.parseDouble(values[6]);
		double i = Double.parseDouble(values[7]);
		double node = Double.parseDouble(values[8]);
		double peri = Double.parseDouble(values[9]);
		double v = Double.parseDouble(values[10]);
		double epoch = Double.parseDouble(values[11]);

		// The epoch column is a Julian date, turned into seconds since JD 2440587.5, which is
		// 1970-01-01.
		epoch = Time.jdToTAI(epoch);

		Orbit orb = new Orbit(a, e, i, node, peri, v);
		orb.toRadians();

		// 6.67384e-11 is the gravitational constant
		if (parentID < 0) {
			// A negative parent index makes a root body with no orbit.
			return new Body(name, radius, 6.67384e-11 * mass);
		} else {
			// The parent is looked up by its position in simObjects, so it must already have been
			// added.
			return new Body(name, (Body) simObjects.get(parentID), orb, radius,
					mass * 6.67384e-11, epoch);
		}
	}

	public void loadShips(Scanner scan) {
		Body earth = (Body) getObject("Earth");

		if (earth == null) {
			// Ships need Earth as their parent, so bodies must be loaded first.
			throw new IllegalStateException();
		} else {
			while (scan.hasNextLine()) {
				String name = scan.nextLine();
				// Each record's middle line is skipped; only the name and the last line are used.
				scan.nextLine();
				String line2 = scan.nextLine();

				Ship ship = new Ship(name, earth, getOrbit(line2, earth.MU));

				SolarSystem.adjustForTilt(ship);

				simObjects.add(ship);
			}

			scan.close();
		}
	}

	public static void adjustForTilt(Ship ship) {
		double a = Math.toRadians(23.439291); // Obliquity of Ecliptic (rads)
		double sin = Math.sin(a);
		double cos = Math.cos(a);

		// Rotate the position and velocity vectors by the obliquity of the
		// ecliptic.
		ship.setPos(Vector.rot1(ship.getPos(), sin, cos));
		ship.setVel(Vector.rot1(ship.getVel(), sin, cos));
	}

	private Orbit getOrbit(String line2, double mu) {
		double i = Double.parseDouble(line2.substring(8, 16));
		double node = Double.parseDouble(line2.substring(17, 25)); // Right
																	// ascension
		double e = Double.parseDouble("." + line2.substring(26, 33));
		double peri = Double.parseDouble(line2.substring(34, 42));
		double meanAnom = Double.parseDouble(line2.substring(43, 51));
		double meanMotion = Double.parseDouble(line2.substring(52, 63));

		// Rev(?)/day -> rad/s
		meanMotion = 2 * meanMotion * Math.PI / 86400D;

		// Kepler's third law: a = (mu / n^2)^(1/3). For example, 1 rev/day gives n = 2π/86400 ≈
		// 7.27e-5 rad/s.
		double a = Math.pow(mu / Math.pow(meanMotion, 2D), 1D / 3D);

		// Mean anomaly is solved into eccentric anomaly, then turned into the true anomaly the
		// Orbit needs.
		double E = Astro.kepEqtnE(meanAnom, e);

		double v = Astro.anomalyToV(e, E);

		Orbit orb = new Orbit(a, e, i, node, peri, v);
		orb.toRadians();

		return orb;
	}
}
