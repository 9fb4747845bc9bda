/*
 * Holds a moving object's position and velocity relative to a parent Body, together with the epoch
 * they belong to. updateTo turns an epoch into a signed time step for update, which by default
 * propagates along a two-body orbit of the parent's MU. Absolute position and velocity are summed
 * up the parent chain. setParent uses them to move the state into a new parent's frame and to keep
 * children lists in step.
 */
package com.melvitro.physics.simobject;

import com.melvitro.physics.Astro;
import com.melvitro.physics.Orbit;
import com.melvitro.physics.Vector;
import com.melvitro.physics.conic.Conic;

import java.util.ArrayList;
import java.util.List;

public abstract class SimObject {
    protected Vector pos, vel;
    public String name;
    public Body parent;
    /**
     * Point in time which this object was updated to.
     */
    protected double lastUpdatedEpoch;

    /**
     * Create a blank SimObject.
     * @param name Name of the object
     */
    public SimObject(String name) {
        this.name = name;
        pos = new Vector(0, 0, 0);
        vel = new Vector(0, 0, 0);
        lastUpdatedEpoch = 0;
    }

    /**
     * Create a new SimObject.
     *
     * @param name Name of the object
     * @param parent Parent object
     * @param pos Position relative to parent
     * @param vel Velocity relative to parent
     */
    public SimObject(String name, Body parent, Vector pos, Vector vel) {
        this.name = name;
        // this.parent is still null, so setParent only registers with the parent; setState then
        // goes through any subclass override.
        setParent(parent);
        setState(pos, vel);
        lastUpdatedEpoch = 0;
    }

    /**
     * Create a new SimObject from orbital parameters.
     * @param name Name of this object
     * @param parent The gravitating parent of this object
     * @param orb Orbit around the parent
     */
    public SimObject(String name, Body parent, Orbit orb) {
        this.name = name;
        setParent(parent);
        // The orbit is converted with the parent's MU, so parent must be non-null here.
        Vector[] state = Astro.toRV(orb, parent.MU);
        pos = state[0];
        vel = state[1];
        lastUpdatedEpoch = 0;
    }

    /**
     * Set the position and velocity of this SimObject relative to its parent.
     * @param pos Position relative to parent
     * @param vel Velocity relative to parent
     */
    public void setState(Vector pos, Vector vel) {
        // pos and vel keep the given vectors themselves, and update later propagates into them in
        // place.
        this.pos = pos;
        this.vel = vel;
    }

    /**
     * Set position relative to parent. Does not check if orbit remains valid.
     * @param pos Position relative to parent
     */
    public void setPos(Vector pos) {
        setState(pos, vel);
    }

    /**
     * Set velocity relative to parent. Does not check if orbit remains valid.
     * @param vel Velocity relative to parent
     */
    public void setVel(Vector vel) {
        setState(pos, vel);
    }

    /**
     * Get current position.
     * @return Position relative to parent
     */
    public Vector getPos() {
        return pos.clone();
    }

    /**
     * Get position relative to the root body.
     * @return Absolute position
     */
    public Vector getAbsolutePos() {
        return getAbsolutePos(pos);
    }

    /**
     * Get position relative to the root body, given a different position relative to parent
     * @param v Position relative to parent
     * @return Given position adjusted for parent
     */
    public Vector getAbsolutePos(Vector v) {
        Vector result = v.clone();
        // Recurses up the chain; e.g. a moon at (1,0,0) from a planet at (10,0,0) from the root
        // gives (11,0,0).
        if (parent != null) {
            result.add(parent.getAbsolutePos());
        }
        return result;
    }

    /**
     * Get current velocity
     *
     * @return Velocity relative to parent
     */
    public Vector getVel() {
        return vel.clone();
    }

    /**
     * Get velocity relative to the root body.
     *
     * @return Absolute velocity
     */
    public Vector getAbsoluteVel() {
        Vector result = vel.clone();

        if (parent == null) return result;
        result.add(parent.getAbsoluteVel());
        return result;
    }

    /**
     * Update state of the object.
     * @param epoch Point in time to update to, in TAI seconds
     */
    public void updateTo(double epoch) {
        // Negative when rewinding; e.g. a last epoch of 100 and an epoch of 160 give 60. The epoch
        // is recorded only after update, so update and its overrides still see the old value
        // through getEpoch.
        double delta = epoch - lastUpdatedEpoch;
        update(delta);
        lastUpdatedEpoch = epoch;
    }

    /**
     * For subclasses. Action to do where delta may be positive or negative.
     * @param delta Seconds to advance/rewind by
     */
    protected void update(double delta) {
        // pos and vel are passed as both input and output, so the state is propagated in place; a
        // root object does not move.
        if (parent != null)
            Astro.kepler(pos, vel, pos, vel, parent.MU, delta);
    }

    /**
     * Get orbital elements of this object.
     * @return Orbit object for this object
     */
    public Orbit getOrbit() {
        // Requires a parent, whose MU defines the orbit.
        return Astro.toOrbitalElements(pos, vel, parent.MU);
    }

    /**
     * Get a list of conic sections.
     * @return A list of conic sections
     */
    public abstract List<Conic> getConicSections();

    /**
     * Set the parent of this object.
     * @param b New parent
     */
    public void setParent(Body b) {
        // A null parent is ignored and the current one kept.
        if (b == null) return;
        if (this.parent != null) {
            // Absolute values are read before the parent changes, because getAbsolutePos walks the
            // current chain; e.g. absolute (11,0,0) under a new parent at (10,0,0) becomes
            // (1,0,0).
            Vector absPos = getAbsolutePos();
            Vector absVel = getAbsoluteVel();
            this.parent.children.remove(this);
            Vector pos = absPos.subtract(b.getAbsolutePos());
            Vector vel = absVel.subtract(b.getAbsoluteVel());
            setState(pos, vel);
        }
        b.children.add(this);
        this.parent = b;
    }

    /**
     * The last updated epoch.
     * @return TAI seconds
     */
    public double getEpoch() {
        return lastUpdatedEpoch;
    }

    /**
     * Set epoch without changing state.
     * @param epoch TAI seconds
     */
    public void setEpoch(double epoch) {
        // The next updateTo measures its delta from this epoch.
        this.lastUpdatedEpoch = epoch;
    }

    @Override
    public String toString() {
        return name;
    }

    public ArrayList<SimObject> getFamily() {
        // Gathers this Body's own children, then the children of each ancestor (which include this
        // object and its siblings), and finally the root itself; a root gets its children plus
        // itself.
        ArrayList<SimObject> family = new ArrayList<>();
        if (this instanceof Body) {
            Body me = (Body) this;
            family.addAll(me.children);
        }
        Body nextParent = parent;
        SimObject lastParent = this;
        while (nextParent != null) {
            family.addAll(nextParent.children);
            lastParent = nextParent;
            nextParent = nextParent.parent;
        }
        family.add(lastParent);
        return family;
    }
}
