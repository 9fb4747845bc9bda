package com.melvitro.plans.maneuver;

import com.melvitro.physics.Vector;
import com.melvitro.physics.simobject.SimObject;

/**
 * Changes the object's speed by deltaV m/s along its velocity; a negative
 * deltaV slows it down.
 */
public class Burn extends Maneuver {
	private final double deltaV;

	public Burn(SimObject object, double epoch, double deltaV) {
		super(object, epoch);
		this.deltaV = deltaV;
	}

	@Override
	public void execute() {
		Vector vel = object.getVel();
		Vector change = vel.clone().multiply(deltaV / vel.magnitude());
		object.setVel(vel.add(change));
	}
}
