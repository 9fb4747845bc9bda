package com.melvitro.physics;

import com.melvitro.physics.conic.Conic;
import com.melvitro.physics.conic.DegreeConic;
import com.melvitro.physics.conic.TimeConic;
import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.SimObject;
import com.melvitro.plans.Patch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class responsible for breaking down the path of an object into patched conics
 * and calculating encounters with bodies.
 */
public class ConicQuilt {

	private List<Conic> conics;
	private boolean isUpToDate;
	private boolean isStable;

	private List<Patch> patches;

	private double expirationEpoch;

	private static final int MAX_DEPTH = 5;

	private final SimObject object;

	/**
	 * Creates a new ConicQuilt.
	 * 
	 * @param object
	 *            The associated Object
	 */
	public ConicQuilt(SimObject object) {
		this.object = object;

		conics = new ArrayList<Conic>();

		isUpToDate = false;
		isStable = false;

		patches = new ArrayList<Patch>();
	}

	/**
	 * Gets the patches.
	 * 
	 * @return A list of all of the patches caused by this object.
	 */
	public List<Patch> getPatches() {
		return patches;
	}

	private void addConics() {
		addConics(object.parent, object.getPos(), object.getVel(),
				object.getEpoch(), 0);
	}

	/**
	 * Recursively calculates all conic sections
	 * 
	 * @param parent
	 *            Current parent body
	 * @param pos
	 *            Current position (relative to parent)
	 * @param vel
	 *            Current velocity (relative to parent)
	 * @param epoch
	 *            Current epoch
	 * @param depth
	 *            Current recursion depth
	 */
	private void addConics(Body parent, Vector pos, Vector vel, double epoch,
			int depth) {
		Orbit orb = Astro.toOrbitalElements(pos, vel, parent.MU);
		boolean isEscaping = (orb.e >= 1.0 || orb.a * (1 + orb.e) > parent.soiRadius);

		double conicDuration;
		Body newParent = null;

		if (isEscaping) {
			double timeToEscape = Astro.timeToEscape(pos, vel, orb, parent.MU,
					parent.soiRadius);

			conicDuration = timeToEscape;
			newParent = parent.parent;
		} else {
			conicDuration = orb.getPeriod(parent.MU);
		}

		Collision collision = getNextCollision(object, pos, vel, parent,
				epoch, conicDuration, 1000);

		if (collision != null) {
			conicDuration = collision.timeToEnter;
			newParent = collision.body;
		}

		if (collision == null && !isEscaping) {
			// this will only get one conic orbit section.
			DegreeConic front = new DegreeConic(parent, orb);
			conics.add(front);

		} else if (newParent != null) {
			TimeConic front = new TimeConic(parent, pos, vel, epoch, epoch
					+ conicDuration);
			conics.add(front);

			// Get the position and velocity at the beginning of the next orbit
			Vector[] nextStateToOldParent = Astro.kepler(pos, vel, parent.MU,
					conicDuration);
			Vector nextPos;
			Vector nextVel;

			if (newParent == parent.parent) {
				// Patched conic
				Vector[] nextStateParent = parent.getFutureState(epoch
						- parent.getEpoch() + conicDuration);

				nextPos = nextStateToOldParent[0].add(nextStateParent[0]);
				nextVel = nextStateToOldParent[1].add(nextStateParent[1]);
			} else {
				Vector[] nextStateParent = newParent.getFutureState(epoch
						- newParent.getEpoch() + conicDuration);

				nextPos = nextStateToOldParent[0].subtract(nextStateParent[0]);
				nextVel = nextStateToOldParent[1].subtract(nextStateParent[1]);
			}

			patches.add(new Patch(object, epoch + conicDuration, parent,
					newParent));

			if (depth + 1 < MAX_DEPTH)
				addConics(newParent, nextPos, nextVel, epoch + conicDuration,
						depth + 1);
		}
	}

	/**
	 * Updates the ConicQuilt. This must be called at least once before the list
	 * of patched conics is requested. The algorithm tries to avoid
	 * re-calculating any patched conics as much as possible, if the object's
	 * epoch has changed.
	 */
	public void update() {
		if (!isUpToDate || (!isStable && object.getEpoch() > expirationEpoch)) {
			conics.clear();
			patches.clear();
			addConics();

			isUpToDate = true;

			if (conics.size() == 1) {
				// A single closed conic expires after one orbital period
				expirationEpoch = object.getEpoch()
						+ object.getOrbit().getPeriod(object.parent.MU);
			} else {
				// There's nothing to expire
				expirationEpoch = Double.MAX_VALUE;
			}
		} else {
			if (conics.size() > 1) {
				TimeConic c = (TimeConic) conics.get(0);
				c.updateTo(object.getEpoch());
			}
		}
	}

	/**
	 * Calculates the next collision
	 * 
	 * @param object
	 *            The object whose path is checked
	 * @param pos
	 *            Current position (relative to parent)
	 * @param vel
	 *            Current velocity (relative to parent)
	 * @param parent
	 *            Current parent body
	 * @param epoch
	 *            Current epoch
	 * @param seekRange
	 *            The range of time in which to check for collisions
	 * @param steps
	 *            How many points to check in the range.
	 */
	private Collision getNextCollision(SimObject object, Vector pos,
			Vector vel, Body parent, double epoch, double seekRange, int steps) {
		/*
		 * This function takes in the position and velocity and determines
		 * whether or not it will cross any SOIs of child bodies of parent.
		 */

		Set<Body> neighbors = getNeighbors(object, parent);
		Set<Body> potentialColliders = new HashSet<Body>();

		// Check to see which bodies it can realistically intersect with
		Orbit sOrb = Astro.toOrbitalElements(pos, vel, parent.MU);

		double sApo = sOrb.apoapsis();
		double sPeri = sOrb.periapsis();

		for (Body b : neighbors) {
			Orbit bOrb = b.getOrbit();

			double bPeri = bOrb.periapsis();
			double bApo = bOrb.apoapsis();

			if (sPeri < b.soiRadius + bApo
					&& bPeri - b.soiRadius < sApo) {
				potentialColliders.add(b);
			}
		}

		if (!potentialColliders.isEmpty()) {
			potentialColliders = neighbors;

			double minDistance = Double.MAX_VALUE;

			Vector nextPos = new Vector(0, 0, 0);
			Vector nextVel = new Vector(0, 0, 0);

			Vector cPos = new Vector(0, 0, 0);
			Vector cVel = new Vector(0, 0, 0);

			for (int i = 0; i < steps; i++) {
				double delta = i * seekRange / steps;
				Astro.kepler(nextPos, nextVel, pos, vel, parent.MU, delta);

				for (Body c : potentialColliders) {
					c.getFutureState(cPos, cVel, epoch - c.getEpoch() + delta);
					double distance = cPos.subtract(nextPos).magnitude();

					if (distance < minDistance) {
						minDistance = distance;
					}

					if (distance < c.soiRadius) {
						return new Collision(c, delta);
					}
				}
			}
			return null;
		} else {
			isStable = true;
			return null;
		}
	}

	private Set<Body> getNeighbors(SimObject object, Body parent) {
		Set<Body> neighbors = new HashSet<Body>();

		for (SimObject n : parent.children) {
			if (n instanceof Body) {
				neighbors.add((Body) n);
			}
		}

		SimObject curParent = object;

		while (curParent != null) {
			neighbors.remove(curParent);
			curParent = curParent.parent;
		}

		return neighbors;
	}

	/**
	 * Invalidates the conic quilt. When update() is called again, it will
	 * recalculate the entire chain of conics.
	 */
	public void invalidate() {
		isUpToDate = false;
		isStable = false;
	}

	/**
	 * 
	 * @return The list of conics calculated for the associated object.
	 */
	public List<Conic> getConics() {
		return conics;
	}
}
