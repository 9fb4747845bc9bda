package com.melvitro.physics;

/**
 * Classical orbital elements: semi-major axis a (negative for a hyperbola),
 * eccentricity e, inclination i, longitude of the ascending node, argument of
 * periapsis peri, true anomaly v and semi-latus rectum p. Angles are in radians
 * once toRadians has been called.
 */
public class Orbit {
	public double a, e, i, node, peri, v, p;

	public Orbit(double a, double e, double i, double node, double peri, double v) {
		this.a = a;
		this.e = e;
		this.i = i;
		this.node = node;
		this.peri = peri;
		this.v = v;
		p = a * (1 - e * e);
	}

	/**
	 * Turns i, node, peri and v from degrees into radians.
	 */
	public void toRadians() {
		i = Math.toRadians(i);
		node = Math.toRadians(node);
		peri = Math.toRadians(peri);
		v = Math.toRadians(v);
	}

	public double getPeriod(double mu) {
		return 2 * Math.PI * Math.sqrt(a * a * a / mu);
	}

	public double periapsis() {
		return a * (1 - e);
	}

	public double apoapsis() {
		return e >= 1 ? Double.POSITIVE_INFINITY : a * (1 + e);
	}
}
