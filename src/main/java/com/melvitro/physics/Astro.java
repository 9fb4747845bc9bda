package com.melvitro.physics;

/**
 * Two-body routines. SI units and radians unless said otherwise.
 */
public class Astro {

	private static final double TOLERANCE = 1e-12;
	private static final int MAX_ITERATIONS = 100;

	/**
	 * Orbital elements of a state. For an equatorial orbit the node is 0, for a
	 * circular one the periapsis is at the node, so that toRV gives the state
	 * back.
	 */
	public static Orbit toOrbitalElements(Vector pos, Vector vel, double mu) {
		double r = pos.magnitude();
		double speed2 = dot(vel, vel);
		double rv = dot(pos, vel);

		Vector h = cross(pos, vel);
		double hMag = h.magnitude();

		Vector eVec = pos.clone().multiply(speed2 - mu / r)
				.subtract(vel.clone().multiply(rv)).multiply(1 / mu);
		double e = eVec.magnitude();

		double i = Math.acos(h.z / hMag);

		// Node line, and the in-plane direction 90 degrees ahead of it
		double nMag = Math.hypot(h.x, h.y);
		double node = nMag > TOLERANCE * hMag ? Math.atan2(h.x, -h.y) : 0;
		Vector n = new Vector(Math.cos(node), Math.sin(node), 0);
		Vector m = cross(h, n).multiply(1 / hMag);

		double peri = e > TOLERANCE ? Math.atan2(dot(eVec, m), dot(eVec, n)) : 0;
		double u = Math.atan2(dot(pos, m), dot(pos, n));

		double a = 1 / (2 / r - speed2 / mu);

		Orbit orb = new Orbit(a, e, i, wrap(node), wrap(peri), wrap(u - peri));
		orb.p = hMag * hMag / mu;
		return orb;
	}

	/**
	 * @return {pos, vel} of the orbit's p, e, i, node, peri and v
	 */
	public static Vector[] toRV(Orbit orb, double mu) {
		double cosV = Math.cos(orb.v), sinV = Math.sin(orb.v);
		double r = orb.p / (1 + orb.e * cosV);
		double s = Math.sqrt(mu / orb.p);

		double cosI = Math.cos(orb.i), sinI = Math.sin(orb.i);
		double cosR = Math.cos(orb.node), sinR = Math.sin(orb.node);
		double cosW = Math.cos(orb.peri), sinW = Math.sin(orb.peri);

		// Periapsis direction and the in-plane direction 90 degrees ahead of it
		Vector pDir = new Vector(cosR * cosW - sinR * sinW * cosI,
				sinR * cosW + cosR * sinW * cosI, sinW * sinI);
		Vector qDir = new Vector(-cosR * sinW - sinR * cosW * cosI,
				-sinR * sinW + cosR * cosW * cosI, cosW * sinI);

		Vector pos = pDir.clone().multiply(r * cosV).add(qDir.clone().multiply(r * sinV));
		Vector vel = pDir.multiply(-s * sinV).add(qDir.multiply(s * (orb.e + cosV)));
		return new Vector[] { pos, vel };
	}

	/**
	 * Propagates a state by dt seconds.
	 * 
	 * @return new {pos, vel}; the arguments are not changed
	 */
	public static Vector[] kepler(Vector pos, Vector vel, double mu, double dt) {
		Vector outPos = new Vector(0, 0, 0);
		Vector outVel = new Vector(0, 0, 0);
		kepler(outPos, outVel, pos, vel, mu, dt);
		return new Vector[] { outPos, outVel };
	}

	/**
	 * Propagates a state by dt seconds into outPos and outVel, which may be pos
	 * and vel themselves. Universal variable formulation.
	 */
	public static void kepler(Vector outPos, Vector outVel, Vector pos, Vector vel, double mu, double dt) {
		double r0 = pos.magnitude();
		double speed2 = dot(vel, vel);
		double alpha = 2 / r0 - speed2 / mu;

		if (alpha > 0) {
			// Whole periods of an ellipse change nothing
			dt %= 2 * Math.PI / Math.sqrt(mu * alpha * alpha * alpha);
		}
		if (dt == 0) {
			set(outPos, pos);
			set(outVel, vel);
			return;
		}

		double sqrtMu = Math.sqrt(mu);
		double rv = dot(pos, vel) / sqrtMu;

		double chi;
		if (alpha < -TOLERANCE / r0) {
			double a = 1 / alpha;
			double sign = Math.signum(dt);
			chi = sign * Math.sqrt(-a) * Math.log((-2 * mu * alpha * dt)
					/ (dot(pos, vel) + sign * Math.sqrt(-mu * a) * (1 - r0 * alpha)));
		} else {
			chi = sqrtMu * dt * (alpha > TOLERANCE / r0 ? alpha : 1 / r0);
		}
		if (Double.isNaN(chi) || Double.isInfinite(chi))
			chi = sqrtMu * dt / r0;

		// Newton's method on F(chi) = 0, which rises with chi; a step that leaves the
		// bracket found so far, or does not halve the one before, widens or bisects it.
		double lo = Double.NEGATIVE_INFINITY, hi = Double.POSITIVE_INFINITY;
		double lastStep = Double.POSITIVE_INFINITY;
		double z, c, s, r;
		for (int k = 0; k < 4 * MAX_ITERATIONS; k++) {
			z = alpha * chi * chi;
			c = stumpffC(z);
			s = stumpffS(z);
			double chi2 = chi * chi;
			r = chi2 * c + rv * chi * (1 - z * s) + r0 * (1 - z * c);
			double f = rv * chi2 * c + (1 - alpha * r0) * chi2 * chi * s + r0 * chi - sqrtMu * dt;
			if (f < 0 || (Double.isNaN(f) && chi < 0))
				lo = chi;
			else
				hi = chi;
			double next = chi - f / r;
			if (Math.abs(next - chi) <= TOLERANCE * Math.max(1, Math.abs(chi))) {
				chi = next;
				break;
			}
			boolean bracketed = lo > Double.NEGATIVE_INFINITY && hi < Double.POSITIVE_INFINITY;
			if (!(next > lo && next < hi) || (bracketed && Math.abs(next - chi) > lastStep / 2)) {
				if (lo == Double.NEGATIVE_INFINITY)
					next = hi - Math.max(1, Math.abs(hi));
				else if (hi == Double.POSITIVE_INFINITY)
					next = lo + Math.max(1, Math.abs(lo));
				else
					next = (lo + hi) / 2;
			}
			lastStep = Math.abs(next - chi);
			chi = next;
		}
		z = alpha * chi * chi;
		c = stumpffC(z);
		s = stumpffS(z);
		double chi2 = chi * chi;

		double f = 1 - chi2 / r0 * c;
		double g = dt - chi2 * chi / sqrtMu * s;
		double px = f * pos.x + g * vel.x;
		double py = f * pos.y + g * vel.y;
		double pz = f * pos.z + g * vel.z;
		r = Math.sqrt(px * px + py * py + pz * pz);
		double fDot = sqrtMu / (r * r0) * (alpha * chi2 * chi * s - chi);
		double gDot = 1 - chi2 / r * c;

		double vx = fDot * pos.x + gDot * vel.x;
		double vy = fDot * pos.y + gDot * vel.y;
		double vz = fDot * pos.z + gDot * vel.z;

		outPos.x = px;
		outPos.y = py;
		outPos.z = pz;
		outVel.x = vx;
		outVel.y = vy;
		outVel.z = vz;
	}

	/**
	 * Seconds until the distance from the parent first reaches soiRadius while
	 * moving outward.
	 */
	public static double timeToEscape(Vector pos, Vector vel, Orbit orb, double mu, double soiRadius) {
		double a = orb.a, e = orb.e;
		double cosAnomaly = (1 - soiRadius / a) / e;
		double n = Math.sqrt(mu / Math.abs(a * a * a));
		double m0, mR;
		if (e < 1) {
			// in (-pi, pi), negative while falling towards the periapsis
			double e0 = 2 * Math.atan(Math.sqrt((1 - e) / (1 + e)) * Math.tan(orb.v / 2));
			double eR = Math.acos(cosAnomaly);
			m0 = e0 - e * Math.sin(e0);
			mR = eR - e * Math.sin(eR);
		} else {
			double f0 = 2 * atanh(Math.sqrt((e - 1) / (e + 1)) * Math.tan(orb.v / 2));
			double fR = Math.log(cosAnomaly + Math.sqrt(cosAnomaly * cosAnomaly - 1));
			m0 = e * Math.sinh(f0) - f0;
			mR = e * Math.sinh(fR) - fR;
		}
		return (mR - m0) / n;
	}

	/**
	 * Solves Kepler's equation M = E - e sin E.
	 * 
	 * @param M
	 *            Mean anomaly in degrees
	 * @return Eccentric anomaly in degrees
	 */
	public static double kepEqtnE(double M, double e) {
		double m = Math.toRadians(M);
		double E = e < 0.8 ? m : Math.PI;
		for (int k = 0; k < MAX_ITERATIONS; k++) {
			double step = (E - e * Math.sin(E) - m) / (1 - e * Math.cos(E));
			E -= step;
			if (Math.abs(step) < TOLERANCE)
				break;
		}
		return Math.toDegrees(E);
	}

	/**
	 * @param E
	 *            Eccentric anomaly in degrees
	 * @return True anomaly in degrees
	 */
	public static double anomalyToV(double e, double E) {
		double half = Math.toRadians(E) / 2;
		return Math.toDegrees(2 * Math.atan2(Math.sqrt(1 + e) * Math.sin(half),
				Math.sqrt(1 - e) * Math.cos(half)));
	}

	private static double stumpffC(double z) {
		if (z > 1e-6)
			return (1 - Math.cos(Math.sqrt(z))) / z;
		if (z < -1e-6)
			return (Math.cosh(Math.sqrt(-z)) - 1) / -z;
		return 0.5 - z / 24 + z * z / 720;
	}

	private static double stumpffS(double z) {
		if (z > 1e-6) {
			double sz = Math.sqrt(z);
			return (sz - Math.sin(sz)) / (sz * z);
		}
		if (z < -1e-6) {
			double sz = Math.sqrt(-z);
			return (Math.sinh(sz) - sz) / (sz * -z);
		}
		return 1.0 / 6 - z / 120 + z * z / 5040;
	}

	private static double atanh(double x) {
		return 0.5 * Math.log((1 + x) / (1 - x));
	}

	private static double wrap(double angle) {
		return angle < 0 ? angle + 2 * Math.PI : angle;
	}

	private static double dot(Vector u, Vector v) {
		return u.x * v.x + u.y * v.y + u.z * v.z;
	}

	private static Vector cross(Vector u, Vector v) {
		return new Vector(u.y * v.z - u.z * v.y, u.z * v.x - u.x * v.z, u.x * v.y - u.y * v.x);
	}

	private static void set(Vector out, Vector in) {
		out.x = in.x;
		out.y = in.y;
		out.z = in.z;
	}
}
