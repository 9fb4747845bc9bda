package com.melvitro.physics;

/**
 * A mutable 3D vector in double precision. add, subtract and multiply change
 * this vector and return it, so calls can be chained.
 */
public class Vector {
	public double x, y, z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector add(Vector v) {
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}

	public Vector subtract(Vector v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}

	public Vector multiply(double s) {
		x *= s;
		y *= s;
		z *= s;
		return this;
	}

	public double magnitude() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	@Override
	public Vector clone() {
		return new Vector(x, y, z);
	}

	/**
	 * Rotates v in place about the x axis (equatorial to ecliptic for the
	 * obliquity's sine and cosine).
	 * 
	 * @return v
	 */
	public static Vector rot1(Vector v, double sin, double cos) {
		double y = cos * v.y + sin * v.z;
		double z = -sin * v.y + cos * v.z;
		v.y = y;
		v.z = z;
		return v;
	}
}
