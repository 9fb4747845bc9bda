/*
 * Common interface for sampled orbit paths: a flat float array of points that callers can
 * resample, shift by an offset and regenerate, plus a size and the gravitating parent body.
 */
package com.melvitro.physics.conic;

import com.melvitro.physics.simobject.Body;

public interface Conic {
    float[] getPath();
    /**
     * Sets the number of points on the conic section.
     * @param resolution Resolution of conic section
     */
    void setResolution(int resolution);
    int getResolution();
    void setOffset(float x, float y, float z);

    /**
     * Regenerate the path.
     */
    void recalculate();

    /**
     * Get the bounding length which this conic section extends to.
     * @return Bounding length of conic section
     */
    float getSize();

    Body getParent();
}
