package com.melvitro.plans;

import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.SimObject;

/**
 * A change of parent body at a given epoch, where an object's path leaves one
 * sphere of influence for another.
 */
public class Patch {
	private final SimObject object;
	public double epoch;
	private final Body to;

	public Patch(SimObject object, double epoch, Body from, Body to) {
		this.object = object;
		this.epoch = epoch;
		this.to = to;
	}

	public void execute() {
		object.setParent(to);
	}
}
