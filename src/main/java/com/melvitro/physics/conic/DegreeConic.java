/*
 * Samples a whole orbit evenly in true anomaly from an Orbit's elements. setOrbit builds a
 * rotation from inclination, node and periapsis argument. updatePath then fills path with
 * resolution vertices of 7 floats each, using the conic equation and that rotation. Every point
 * includes the x, y, z offset, so the offset survives regeneration.
 */
package com.melvitro.physics.conic;

import com.badlogic.gdx.math.MathUtils;
import com.melvitro.physics.Orbit;
import com.melvitro.physics.simobject.Body;

public class DegreeConic implements Conic {
    public static final int DEFAULT_RESOLUTION = 100;

    private Orbit orb;
    private float p, e;
    private float x, y, z;
    /**
     * Row 0 is the periapsis direction and row 1 the in-plane direction 90 degrees ahead of it,
     * both in the reference frame.
     */
    private float[][] trans;

    private int resolution;
    private float[] path;

    private Body parent;

    public DegreeConic(Body parent, Orbit orb) {
        this.parent = parent;
        trans = new float[3][3];
        // Allocates path before setOrbit writes into it; orb is still null here, so setResolution
        // does not regenerate.
        setResolution(DEFAULT_RESOLUTION);
        setOrbit(orb);
    }

    public DegreeConic() {
        // path stays null until setResolution is called.
        trans = new float[3][3];
        resolution = DEFAULT_RESOLUTION;
    }

    private void setOrbit(Orbit orb) {
        this.orb = orb;
        float i = (float) orb.i, R = (float) orb.node, w = (float) orb.peri;
        p = (float) orb.p;
        e = (float) orb.e;

        float cosI = MathUtils.cos(i), sinI = MathUtils.sin(i);
        float cosR = MathUtils.cos(R), sinR = MathUtils.sin(R);
        float cosW = MathUtils.cos(w), sinW = MathUtils.sin(w);


        trans[0][0]=cosR*cosW-sinR*sinW*cosI;
        trans[0][1]=sinR*cosW+cosR*sinW*cosI;
        trans[0][2]=sinW*sinI;
        trans[1][0]=-cosR*sinW-sinR*cosW*cosI;
        trans[1][1]=-sinR*sinW+cosR*cosW*cosI;
        trans[1][2]=cosW*sinI;
        trans[2][0]=sinR*sinI;
        trans[2][1]=-cosR*sinI;
        trans[2][2]=cosI;

        updatePath();
    }

    private void getPosition(float v, float[] path, int offset) {
        float cosV = MathUtils.cos(v), sinV = MathUtils.sin(v);

        // Conic equation r = p / (1 + e cos v) split into in-plane components; e.g. p = 2, e =
        // 0.5, v = 0 gives r_p = 2 / 1.5 ≈ 1.33 and r_q = 0.
        final float r_p=p*cosV/(1+e*cosV);
        final float r_q=p*sinV/(1+e*cosV);

        final float r_i = trans[0][0]*r_p+trans[1][0]*r_q;
        final float r_j = trans[0][1]*r_p+trans[1][1]*r_q;
        final float r_k = trans[0][2]*r_p+trans[1][2]*r_q;

        path[offset] = x + r_i;
        path[offset + 1] = y + r_j;
        path[offset + 2] = z + r_k;

        // The four floats after x, y, z in each 7-float vertex are always 1.
        path[offset + 3] = 1;
        path[offset + 4] = 1;
        path[offset + 5] = 1;
        path[offset + 6] = 1;
    }

    public Orbit getOrbit() {
        return orb;
    }

    public float[] getPath() {
        return path;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
        path = new float[resolution * 7];
        if (orb != null) updatePath();
    }

    public void setOffset(float x, float y, float z) {
        // Shifts existing points by the change in offset instead of regenerating; e.g. old x 0 and
        // new x 5 moves every x by 5.
        for (int i = 0;i < path.length; i += 7) {
            path[i] = path[i] - this.x + x;
            path[i + 1] = path[i + 1] - this.y + y;
            path[i + 2] = path[i + 2] - this.z + z;
        }
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getResolution() {
        return resolution;
    }

    private void updatePath() {
        for (int i = 0; i < resolution; i++) {
            // With resolution 100 the step is 3.6 degrees, running from 0 up to just below 2π, so
            // the last point does not repeat the first.
            float v = i *  MathUtils.PI * 2 / resolution;
            getPosition(v, path, i * 7);
        }
    }

    @Override
    public float getSize() {
        return p;
    }

    @Override
    public void recalculate() {
        updatePath();
    }

    @Override
    public Body getParent() {
        return parent;
    }
}
