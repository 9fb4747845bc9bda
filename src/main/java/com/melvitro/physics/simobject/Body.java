/*
 * Adds children, a gravitational MU, a sphere-of-influence radius and a spin angle to a SimObject.
 * Constructors with a parent propagate to the given epoch and compute the SOI from the orbit. They
 * also create one DegreeConic of the current orbit, and by default spin once per orbital period.
 * Each update advances the angle by rotRate, except for a body named "Earth", whose angle comes
 * from Time.gsTimeFromTAI.
 */
package com.melvitro.physics.simobject;

import com.melvitro.physics.Astro;
import com.melvitro.physics.Orbit;
import com.melvitro.physics.Time;
import com.melvitro.physics.Vector;
import com.melvitro.physics.conic.Conic;
import com.melvitro.physics.conic.DegreeConic;

import java.util.ArrayList;
import java.util.List;

/**
 * A planet or moon in the Simulation.
 */
public class Body extends SimObject {
    /**
     * The rotation angle. Units degrees.
     */
    public float rotation;
    /**
     * The rotation rate, in degrees/sec
     */
    public float rotRate;
    /**
     * The rotation axis.
     */
    public Vector rotAxis;
    /**
     * The radius of the body.
     */
    public double radius;
    /**
     * The MU constant of the body.
     */
    public final double MU;
    /**
     * All child bodies.
     */
    public List<SimObject> children;
    /**
     * SOI of this body
     */
    public double soiRadius;
    /**
     * Assigned only by the constructors that take a parent; a root body leaves it null.
     */
    private List<Conic> conics;

    /**
     * Create a body without a parent.
     * @param name Name of this body
     * @param radius Radius
     * @param MU MU constant
     */
    public Body(String name, double radius, double MU) {
        super(name);
        this.radius = radius;
        this.MU = MU;
        children = new ArrayList<>();
        soiRadius = getSOIRadius();
    }

    /**
     * Create new Body with orbit around other body.
     *
     * @param name Name of this body
     * @param parent Parent of this body
     * @param orb Orbit of this body
     * @param radius Radius
     * @param MU MU constant
     * @param epoch Epoch to update to
     */
    public Body(String name, Body parent, Orbit orb, double radius, double MU, double epoch) {
        super(name, parent, orb);
        this.radius = radius;
        this.MU = MU;
        children = new ArrayList<>();
        soiRadius = getSOIRadius();
        // Setting the epoch first makes updateTo run with a delta of zero, so nothing is
        // propagated; rotRate is still 0 here, so only an "Earth" body's rotation changes.
        lastUpdatedEpoch = epoch;
        updateTo(epoch);
        conics = new ArrayList<>();
        // getOrbit needs the parent and state to be set already; the conic is given the parent
        // body, not this one.
        conics.add(new DegreeConic(parent, getOrbit()));
        rotRate = getSynchronousRotationRate();
    }

    /**
     * Create new Body with position and velocity around another body.
     *
     * @param name Name of this body
     * @param parent Parent of this body
     * @param pos Initial position relative to parent
     * @param vel Initial velocity relative to parent
     * @param radius Radius
     * @param MU MU constant
     * @param epoch Epoch to update to
     */
    public Body(String name, Body parent, Vector pos, Vector vel, double radius, double MU, double epoch) {
        super(name, parent, pos, vel);
        this.radius = radius;
        this.MU = MU;
        children = new ArrayList<>();
        soiRadius = getSOIRadius();
        lastUpdatedEpoch = epoch;
        updateTo(epoch);
        conics = new ArrayList<>();
        conics.add(new DegreeConic(parent, getOrbit()));
        rotRate = getSynchronousRotationRate();
    }

    /**
     * Add a child body to this body.
     * @param b Body to add
     */
    public void add(Body b) {
        // The parent-taking constructors already assign a parent through setParent, so only
        // parentless objects can be added here.
        if (b.parent != null) throw new IllegalStateException();
        children.add(b);
        b.parent = this;
    }

    private double getSOIRadius() {
        // Laplace sphere of influence a·(MU/parentMU)^(2/5); the gravitational constant cancels in
        // the ratio. e.g. a ratio of 1e-6 gives a factor of about 0.004, so a = 1.5e8 yields about
        // 6e5.
        return parent == null ? Double.MAX_VALUE : getOrbit().a * Math.pow(MU / parent.MU, 2d / 5d);
    }

    /**
     * Get future state of this body.
     * @param delta How far to update
     * @return Position vector and velocity vector relative to parent
     */
    public Vector[] getFutureState(double delta) {
        // Propagates from the current state by delta seconds under the parent's MU, so a parent is
        // required.
        return Astro.kepler(getPos(), getVel(), parent.MU, delta);
    }

    /**
     * Get the state of this body in the future.
     *
     * @param pos Position vector to put the result in
     * @param vel Velocity vector to put the result in
     * @param delta Time ahead to get state (seconds)
     */
    public void getFutureState(Vector pos, Vector vel, double delta) {
        Astro.kepler(pos, vel, getPos(), getVel(), parent.MU, delta);
    }

    @Override
    public List<Conic> getConicSections() {
        return conics;
    }

    @Override
    protected void update(double delta) {
        super.update(delta);
        if (name.equals("Earth")) {
            double theta = Time.gsTimeFromTAI(getEpoch());
            rotation = (float) Math.toDegrees(theta);
        } else {
            // Java's % keeps the sign, so a negative delta can leave the angle between -360 and 0;
            // e.g. 350 + 20 = 370 wraps to 10.
            rotation += rotRate * delta;
            rotation %= 360;
        }
    }

    private float getSynchronousRotationRate() {
        // Degrees per second for one turn per orbit; a period of 86400 s gives about 0.00417.
        return (float) (360 / getOrbit().getPeriod(parent.MU));
    }
}
