package com.melvitro.physics;

import com.melvitro.physics.simobject.Body;

/**
 * An entry into a body's sphere of influence, timeToEnter seconds ahead.
 */
public class Collision {
	public Body body;
	public double timeToEnter;

	public Collision(Body body, double timeToEnter) {
		this.body = body;
		this.timeToEnter = timeToEnter;
	}
}
