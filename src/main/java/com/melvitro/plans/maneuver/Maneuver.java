package com.melvitro.plans.maneuver;

import com.melvitro.physics.simobject.SimObject;

/**
 * An action on an object at an epoch (TAI seconds). Scripts name subclasses of
 * this package by their simple name.
 */
public abstract class Maneuver {
	public final SimObject object;
	public final double epoch;

	public Maneuver(SimObject object, double epoch) {
		this.object = object;
		this.epoch = epoch;
	}

	public abstract void execute();
}
