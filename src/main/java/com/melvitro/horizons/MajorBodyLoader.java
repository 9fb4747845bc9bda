/*
 * Builds the tree of Body objects from standardized body rows. Tilt rows are stored by id first,
 * and getBodies then reads every row into a temporary PseudoBody. Id 10 becomes the root body. Ids
 * ending in "99" orbit it, and every other id orbits the body whose id is its first digit followed
 * by "99". Each child's state is made relative to its parent after the parent is moved to the
 * child's epoch. Bodies built in the loop take spin rate and axis from the tilt data when a row
 * exists for their id.
 */
package com.melvitro.horizons;

import com.melvitro.physics.Vector;
import com.melvitro.physics.simobject.Body;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class MajorBodyLoader {
	
	private Map<Integer, String[]> tiltData;
	
	public MajorBodyLoader() {
		tiltData = new HashMap<>();
	}
	
	public void addTiltData(Scanner scan) {
		while(scan.hasNextLine()) {
			String[] tokens = scan.nextLine().split(",");
			int id = Integer.parseInt(tokens[0]);
			// A later row with the same id replaces an earlier one.
			tiltData.put(id, tokens);
		}
	}
	
	public Collection<Body> getBodies(Scanner scan) {
		Map<Integer, PseudoBody> pseudoBodies = new HashMap<>();
		while(scan.hasNextLine()) {
			String line = scan.nextLine();
			String[] v = line.split(",");
			int id = Integer.parseInt(v[0]);
			String name = v[1];
			double epoch = Double.parseDouble(v[2]);
			Vector pos = new Vector(Double.parseDouble(v[4]), Double.parseDouble(v[5]), Double.parseDouble(v[6]));
			Vector vel = new Vector(Double.parseDouble(v[7]), Double.parseDouble(v[8]), Double.parseDouble(v[9]));
			double mass = Double.parseDouble(v[11]);
			double radius = Double.parseDouble(v[12]);
			pseudoBodies.put(id, new PseudoBody(name, epoch, pos, vel, mass, radius));
		}
		Map<Integer, Body> bodyMap = new HashMap<>();
		
		// gravitational parameter = G * mass
		PseudoBody pseudoSun = pseudoBodies.get(10);
		Body sun = new Body(pseudoSun.name, pseudoSun.radius, 6.67384e-11*pseudoSun.mass);
		bodyMap.put(10, sun);
		
		// Visits ids in HashMap order, so a moon may be reached before its planet; the planet is
		// then built on demand.
		for(Integer id : pseudoBodies.keySet()) {
			if(!bodyMap.containsKey(id)) {
				String s = id.toString();
				Body body;
				if(s.endsWith("99")) {
					body = pseudoBodies.get(id).toBody(sun);
				} else {
					// Example: id 301 gives "3" + "99" = 399 as parent.
					int parentId = Integer.parseInt(s.charAt(0) + "99");
					if(!bodyMap.containsKey(parentId)) {
						Body planet = pseudoBodies.get(parentId).toBody(sun);
						bodyMap.put(parentId, planet);
						setTilt(parentId, planet);
					}
					Body parent = bodyMap.get(parentId);
					body = pseudoBodies.get(id).toBody(parent);
				}
				bodyMap.put(id, body);
				setTilt(id, body);
			}
		}
		// The collection is a view of the map's values and follows no id order.
		return bodyMap.values();
	}
	
	/**
	 * Column 3 is the spin rate. Columns 4 and 5 are the pole's right ascension and declination in
	 * degrees, turned into a unit vector (cos dec·cos ra, cos dec·sin ra, sin dec). That vector is
	 * then rotated about the first axis by the fixed angle.
	 */
	private void setTilt(int id, Body body) {
		if(tiltData.containsKey(id)) {
			String[] tokens = tiltData.get(id);
			float rotRate = Float.parseFloat(tokens[3]);
			body.rotRate = rotRate;
			double ra = Math.toRadians(Float.parseFloat(tokens[4]));
			double dec = Math.toRadians(Float.parseFloat(tokens[5]));
			double i = Math.cos(dec)*Math.cos(ra);
			double j = Math.cos(dec)*Math.sin(ra);
			double k = Math.sin(dec);
			
			Vector rotAxis = new Vector(i,j,k);
			double tilt = Math.toRadians(23.439291);
			Vector.rot1(rotAxis, Math.sin(tilt), Math.cos(tilt));
			
			body.rotAxis = rotAxis;
		}
	}
	
	private class PseudoBody {
		private String name;
		private double epoch;
		private Vector pos;
		private Vector vel;
		private double mass;
		private double radius;
		
		public PseudoBody(String name, double epoch, Vector pos, Vector vel, double mass, double radius) {
			this.name = name;
			this.epoch = epoch;
			this.pos = pos;
			this.vel = vel;
			this.mass = mass;
			this.radius = radius;
		}
		
		/**
		 * Moves the parent to this row's epoch when they differ, then subtracts the parent's
		 * position and velocity in place. Each PseudoBody must therefore be converted only once;
		 * the bodyMap check ensures this.
		 */
		public Body toBody(Body parent) {
			if(epoch != parent.getEpoch()) {
				parent.updateTo(epoch);
			}
			pos.subtract(parent.getPos());
			vel.subtract(parent.getVel());
			return new Body(name, parent, pos, vel, radius, 6.67384e-11*mass, epoch);
		}
	}
}
