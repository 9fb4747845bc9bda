package com.melvitro.plans;

import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.SimObject;

/**
 * A change of parent body at a given epoch, where an object's path leaves one
 * sphere of influence for another.
 */
public class Patch {
	public SimObject object;
	public double epoch;
	public Body from, to;

	public Patch(SimObject object, double epoch, Body from, Body to) {
		this.object = object;
		this.epoch = epoch;
		this.from = from;
		this.to = to;
	}

	public void execute() {
		object.setParent(to);
	}
}
