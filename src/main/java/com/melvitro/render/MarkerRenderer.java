/*
 * Draws a small billboard marker and an optional text label for each on-screen object in a frame.
 * Calls go begin, then draw once per object, then end: begin opens the 2D sprite batch for labels
 * and restarts the decal pool, draw queues a pooled decal and writes the label, and end closes the
 * sprite batch and flushes the decals through the 3D camera. updateViewport keeps the label
 * projection matching the viewport's world size.
 */
package com.melvitro.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.melvitro.GDXSim;

public class MarkerRenderer {

    public static final int MARKER_SIZE = 3;
    /**
     * Decals created up front; draw adds more whenever a frame needs more than this.
     */
    private static final int DECAL_CAPACITY = 100;

    /**
     * Privately long-held temporary vectors.
     */
    private Vector3 tmp1, tmp2;

    private DecalBatch decalBatch;
    private Array<Decal> decals;
    /**
     * Decals used so far this frame, which is also the pool index of the next one.
     */
    private int numOfDecals = 0;

    /**
     * The LibGDX 2D sprite batch.
     */
    private SpriteBatch batch;
    /**
     * The matrix4 object used by the sprite batch.
     */
    private Matrix4 projection;

    private BitmapFont font;

    /**
     * MARKER_SIZE scaled by density; the label's pixel offset from the projected point.
     */
    private float markerSize;
    public boolean isLabelsEnabled;
    public boolean isMarkersEnabled;

    public MarkerRenderer(GDXSim sim, Camera cam) {
        batch = new SpriteBatch();
        projection = new Matrix4();

        markerSize = MARKER_SIZE * Gdx.graphics.getDensity();
        font = sim.skin.getFont("default-font");

        decalBatch = new DecalBatch(new CameraGroupStrategy(cam));
        TextureRegion tex = new TextureRegion(sim.assets.get("textures/marker.png", Texture.class));
        decals = new Array<>();
        for (int i = 0; i < DECAL_CAPACITY; i++) {
            // All decals share the marker texture and alpha blending; size and position are set
            // per draw.
            final Decal decal = Decal.newDecal(1f, 1f, tex);
            decal.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            decals.add(decal);
        }

        tmp1 = new Vector3();
        tmp2 = new Vector3();
    }

    public void updateViewport(Viewport viewport) {
        // Update the projection to use the new resolution
        projection.setToOrtho2D(0, 0, viewport.getWorldWidth(), viewport.getWorldHeight());
        batch.setProjectionMatrix(projection);
    }

    public void begin() {
        batch.begin();
        numOfDecals = 0;
    }

    public void draw(Viewport viewport, Vector3 pos, Vector3 labelPos, String text) {
        // The viewport must hold a PerspectiveCamera, whose fieldOfView sizes the marker.
        final PerspectiveCamera cam = (PerspectiveCamera) viewport.getCamera();

        // Objects outside the view frustum get neither marker nor label.
        if (cam.frustum.pointInFrustum(pos)) {
            if (isMarkersEnabled) {
                tmp1.set(pos);
                cam.project(tmp1, 0, 0, viewport.getWorldWidth(), viewport.getWorldHeight());

                Vector3 offsetDirection;
                // The view direction is used for the nudge unless it is nearly horizontal (|z| ≤
                // 0.1), in which case up is used.
                if (Math.abs(cam.direction.z) > .1)
                    offsetDirection = cam.direction;
                else
                    offsetDirection = cam.up;

                tmp2.set(offsetDirection);
                tmp2.scl(MARKER_SIZE);
                tmp1.add(tmp2);
                cam.unproject(tmp1, 0, 0, viewport.getWorldWidth(), viewport.getWorldHeight());
                // Size is the world distance between pos and the shifted point after unprojecting,
                // then scaled by 0.0003 per degree of field of view, e.g. a factor of 0.0195 at 65
                // degrees.
                float decalSize = tmp1.sub(pos).len();
                decalSize *= .0003 * cam.fieldOfView;
                // Pool exhausted: a new decal is made from the first decal's texture, so the pool
                // size never limits how many markers are drawn.
                if (numOfDecals == decals.size) {
                    final Decal extra = Decal.newDecal(1f, 1f, decals.first().getTextureRegion());
                    extra.setBlending(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    decals.add(extra);
                }
                final Decal decal = decals.get(numOfDecals);
                decal.setScale(decalSize);
                decal.setPosition(pos);
                // Turns the billboard to face the camera.
                decal.lookAt(cam.position, cam.up);
                decalBatch.add(decal);
                numOfDecals++;
            }

            if (!text.isEmpty() && isLabelsEnabled) {
                // project writes screen coordinates into labelPos in place, so the caller's vector
                // is changed.
                cam.project(labelPos, 0, 0, viewport.getWorldWidth(), viewport.getWorldHeight());
                // Text sits up and right of the point by markerSize and is lifted one further line
                // height.
                font.draw(batch, text, labelPos.x + markerSize, labelPos.y + markerSize + font.getLineHeight());
            }
        }
    }

    public void end() {
        // Labels are drawn before the decals are flushed, so markers are rendered after the text.
        batch.end();
        decalBatch.flush();
    }

    public void dispose() {
        decalBatch.dispose();
        batch.dispose();
    }

}
