/*
 * Samples a trajectory over a time span by propagating a fixed start position and velocity with
 * Astro.kepler. Each 7-float vertex holds an offset-shifted position followed by four 1s. updateTo
 * moves the start of the sampled window to a given epoch, while the window still runs toward
 * endEpoch.
 */
package com.melvitro.physics.conic;

import com.melvitro.physics.Astro;
import com.melvitro.physics.Vector;
import com.melvitro.physics.simobject.Body;

public class TimeConic implements Conic {
    private Body parent;
    private float[] path;
    /**
     * Default resolution.
     */
    public static final int DEFAULT_RESOLUTION = 100;
    private Vector startPos;
    private Vector startVel;
    private double startEpoch, endEpoch;
    private float x, y, z;
    private Vector tmpPos;
    private Vector tmpVel;

    private float size;

    /**
     * Create a TimeConic object.
     * @param parent The parent (gravitating body)
     * @param pos Position at start epoch
     * @param vel Velocity at start epoch
     * @param startEpoch Starting epoch in TAI seconds
     * @param endEpoch Ending epoch in TAI seconds
     */
    public TimeConic(Body parent, Vector pos, Vector vel, double startEpoch, double endEpoch) {
        this.parent = parent;
        path = new float[DEFAULT_RESOLUTION * 7];
        startPos = pos;
        startVel = vel;
        this.startEpoch = startEpoch;
        this.endEpoch = endEpoch;
        tmpPos = new Vector(0, 0, 0);
        tmpVel = new Vector(0, 0, 0);
        updatePath(startEpoch);

        // The size is the straight-line distance from the start position to the position
        // propagated to endEpoch.
        Vector s = pos, e = Astro.kepler(startPos, startVel, this.parent.MU, endEpoch - startEpoch)[0];
        size = (float) e.subtract(s).magnitude();
    }

    public void updateTo(double epoch) {
        updatePath(epoch);
    }

    private void updatePath(double epoch) {
        double endTime = endEpoch - epoch;
        double startTime = epoch - startEpoch;
        for (int i = 0; i < path.length; i += 7) {
            // i steps by 7 over path.length floats, so i / path.length runs from 0 to just below
            // 1; e.g. at epoch = startEpoch with 700 floats, i = 350 samples halfway through the
            // span.
            double time = startTime + i * endTime / path.length;
            Astro.kepler(tmpPos, tmpVel, startPos, startVel, parent.MU, time);
            path[i] = (float) tmpPos.x + x;
            path[i + 1] = (float) tmpPos.y + y;
            path[i + 2] = (float) tmpPos.z + z;
            path[i + 3] = 1;
            path[i + 4] = 1;
            path[i + 5] = 1;
            path[i + 6] = 1;
        }
    }

    public float[] getPath() {
        return path;
    }

    public void setResolution(int resolution) {
        path = new float[resolution * 7];
        // setResolution, setOffset and recalculate all rebuild from startEpoch, replacing any
        // window set by updateTo.
        updateTo(startEpoch);
    }

    public int getResolution() {
        return path.length / 7;
    }

    public void setOffset(float x, float y, float z) {
        // The offset is applied during regeneration rather than by shifting existing points.
        this.x = x;
        this.y = y;
        this.z = z;
        updateTo(startEpoch);
    }

    @Override
    public float getSize() {
        return size;
    }

    @Override
    public void recalculate() {
        updateTo(startEpoch);
    }

    @Override
    public Body getParent() {
        return parent;
    }
}
