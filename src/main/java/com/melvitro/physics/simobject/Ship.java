/*
 * A SimObject whose conic sections come from a ConicQuilt built for it. Propagation fires the
 * first planned patch once its epoch is passed. Any change of state invalidates the quilt, and
 * getConicSections rebuilds it before returning.
 */
package com.melvitro.physics.simobject;

import com.melvitro.physics.ConicQuilt;
import com.melvitro.physics.Orbit;
import com.melvitro.physics.Vector;
import com.melvitro.physics.conic.Conic;
import com.melvitro.plans.Patch;

import java.util.List;

public class Ship extends SimObject {
    private ConicQuilt conic;

    /**
     * Create a new Ship.
     * @param name Name of this Ship
     * @param parent Parent of this Ship
     * @param orb Orbital parameters of this Ship
     */
    public Ship(String name, Body parent, Orbit orb) {
        super(name, parent, orb);
        // Created after super returns; the orbit-based super constructor assigns pos and vel
        // directly, so the setState override is not reached before the quilt exists.
        conic = new ConicQuilt(this);
    }

    @Override
    public void updateTo(double epoch) {
        super.updateTo(epoch);
        if (!conic.getPatches().isEmpty() && epoch > conic.getPatches().get(0).epoch) {
            Patch nextPatch = conic.getPatches().get(0);
            nextPatch.execute();
        }
    }

    @Override
    public void setState(Vector pos, Vector vel) {
        super.setState(pos, vel);
        conic.invalidate();
    }

    @Override
    public List<Conic> getConicSections() {
        conic.update();
        return conic.getConics();
    }
}
