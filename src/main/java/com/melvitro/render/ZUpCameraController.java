/*
 * Orbit-style camera control that keeps world Z as up and works in coordinates where the focus
 * object sits at the origin. setFocus rebases target into the new focus's frame without moving the
 * camera, and update glides target toward the origin each frame until it locks there. Zoom keeps
 * the camera's distance within bounds tied to the near and far planes; when it leaves them, the
 * camera moves to a middle distance and the screen scale is multiplied instead. Scroll speed
 * follows distance.
 */
package com.melvitro.render;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.math.Vector3;
import com.melvitro.physics.Vector;
import com.melvitro.render.objects.RenderableBody;
import com.melvitro.render.objects.RenderableSimObject;
import com.melvitro.render.screens.MainScreen;

public class ZUpCameraController extends CameraInputController {

    /**
     * Determines how quickly the target moves towards the center before a lock.
     */
    private final static float MOVE_P = 8f;
    /**
     * The most the camera (and following the near/far plane ratio) can move away from the origin.
     */
    private final static float MAX_QUOTIENT = 1e13f;

    /**
     * The current focus object of the camera.
     */
    private RenderableSimObject focus;
    /**
     * The radius used to determine a distance threshold between the camera and planets.
     */
    public float radius;

    /**
     * Whether the camera is locked on the focus object.
     */
    private boolean locked;

    /**
     * A temporary long-held Vector3 objects.
     */
    private Vector3 tmpV1, tmpV2;

    /**
     * The MainScreen this controller exists on. Used for reading and adjusting the scale.
     */
    private MainScreen screen;

    public ZUpCameraController(Camera camera, MainScreen screen) {
        super(camera);
        this.screen = screen;
        // Initial radius until a focus supplies one.
        radius = .001f;
        tmpV1 = new Vector3();
        tmpV2 = new Vector3();
    }

    public void setFocus(RenderableSimObject f) {
        // Radius is updated first, so the collision check uses the new body's size before the
        // camera is moved.
        updateRadius(f);
        if (focus != null) {


            /*
             * If there was a previous focus, we should re-position the camera relative to the new focus.
             */
            getRelativeCameraPos(target, tmpV1);

            // This should be the old target position.
            Vector oldTarget = focus.object.getAbsolutePos().multiply(screen.getScale());
            // Adding the old focus's scaled absolute position gives the target in absolute terms;
            // subtracting the new focus's position re-expresses it relative to the new focus, so
            // the view does not jump.
            tmpV2.set((float) oldTarget.x, (float) oldTarget.y, (float) oldTarget.z).add(target);
            Vector newTarget = f.object.getAbsolutePos().multiply(screen.getScale());
            target.set(tmpV2).sub((float) newTarget.x, (float) newTarget.y, (float) newTarget.z);

            /*
             * Readjust the camera position to be offset to the new target location.
             */
            camera.position.set(target).add(tmpV1);

        }
        focus = f;
        // Unlocking lets update pull target toward the new focus.
        locked = false;
    }

    private void updateRadius(RenderableSimObject focus) {
        // Bodies supply their r; other objects count as points with radius 0.
        if (focus instanceof RenderableBody)
            radius = ((RenderableBody)focus).r;
        else
            radius = 0;

        checkRadiusCollision();
    }

    public RenderableSimObject getFocus() {
        return focus;
    }

    private void getRelativeCameraPos(Vector3 origin, Vector3 pos) {
        pos.set(camera.position);
        pos.sub(origin);
    }

    public void update(float delta) {
        // Reset the camera's orientation.
        camera.lookAt(target);
        super.update();

        // Each frame target shrinks toward the origin by 1 - 8·delta, e.g. about 0.87 at 60 fps,
        // while the camera keeps its offset from target. It locks once target is within a
        // thousandth of the camera-target distance from the origin.
        if (!locked) {
            getRelativeCameraPos(target, tmpV1);
            final float dst = target.len();
            target.scl(1 - (MOVE_P * delta));
            camera.position.set(target).add(tmpV1);
            if (dst < tmpV1.len() * .001)
                lock();
        }
    }

    private void lock() {
        locked = true;
        getRelativeCameraPos(target, tmpV1);
        // Snaps the remaining offset to zero while keeping the camera's position relative to
        // target.
        target.setZero();
        camera.position.set(target).add(tmpV1);
    }

    @Override
    protected boolean process(float deltaX, float deltaY, int button) {
        if (button == rotateButton) {
            float rotX = deltaX * -rotateAngle;
            float rotY = deltaY * rotateAngle;

            // Pitch is the angle between view direction and +Z, 0 to 180 degrees; a step that
            // would pass either end is replaced by one computed from the current pitch.
            final float pitch = (float) Math.toDegrees(getPitch());
            final float nextPitch = pitch  - rotY;

            if (nextPitch > 180f)
                rotY = 180f - pitch;
            else if (nextPitch < 0f)
                rotY = -pitch;

            // Pitch turns about the right vector flattened onto the XY plane and yaw about world
            // Z, which keeps Z as up.
            tmpV1.set(camera.direction).crs(camera.up);
            tmpV1.z = 0;
            camera.rotateAround(target, tmpV1.nor(), rotY);
            camera.rotateAround(target, Vector3.Z, rotX);
        } else if(button == translateButton) {
            camera.translate(tmpV1.set(camera.direction).crs(camera.up).nor().scl(-deltaX * translateUnits));
            camera.translate(tmpV2.set(camera.up).scl(-deltaY * translateUnits));
            // Target follows the pan only when the inherited translateTarget flag is set.
            if (translateTarget) target.add(tmpV1).add(tmpV2);
        } else if (button == forwardButton) {
            camera.translate(tmpV1.set(camera.direction).scl(translateUnits * deltaY));
            if (forwardTarget) target.add(tmpV1);
        }
        if (autoUpdate) camera.update();
        return true;
    }

    private double getPitch() {
        return angle(camera.direction, Vector3.Z);
    }

    private double angle(Vector3 u, Vector3 v) {
        return Math.acos(u.dot(v) / (u.len() * v.len()));
    }

    @Override
    public boolean zoom(float amount) {
        boolean zoomed = super.zoom(amount);

        // Distance from the origin, where target settles once locked.
        float zoom = camera.position.len();
        // Allowed range: ten times near up to a hundredth of far.
        float min = camera.near * 10;
        float max = camera.far / 100;
        if (zoom < min) {
            float excess = min - zoom;
            centerZoom(min, max, excess);
        } else if (zoom > max) {
            float excess = max - zoom;
            centerZoom(min, max, excess);
        }

        // Then the planet collision floor and the cap of MAX_QUOTIENT times scale are applied, and
        // scroll steps are rescaled for the new distance.
        checkRadiusCollision();
        checkMaxZoom();

        setZoomFactors();

        return zoomed;
    }

    private void checkRadiusCollision() {
        float zoom = camera.position.len();
        // Check against the potential collision with planets.
        float rMin = camera.near + (radius * 1.2f);
        if (zoom < rMin)
            setZoomLevel(rMin);
    }

    private void checkMaxZoom() {
        float zoom = camera.position.len();
        float maxZoom = MAX_QUOTIENT * screen.getScale();
        if (zoom > maxZoom) {
            setZoomLevel(maxZoom);
        }
    }

    private void setZoomFactors() {
        float zoom = camera.position.len();
        // Scroll step is a fiftieth of the distance, at least 1e-5, e.g. -2 at distance 100 with a
        // pinch factor of 200.
        scrollFactor = -Math.max(Math.abs(zoom)/50, .00001f);
        pinchZoomFactor = -scrollFactor * 100;
    }

    private void setZoomLevel(float zoom) {
        // Keeps the direction from the origin and changes only the distance.
        camera.position.nor().scl(zoom);
        setZoomFactors();
    }

    private void centerZoom(float min, float max, float excess) {
        // Example: min 1 and max 10 give a center of 3.7; from a distance of 0.5 the ratio is 7.4,
        // so the camera moves to 3.7, the screen scale is multiplied by 7.4, and excess times
        // ratio is applied as a further zoom.
        final float center = min + ((max - min) * .3f);
        final float zoom = camera.position.len();
        final float ratio = center/zoom;
        setZoomLevel(center);
        super.zoom(excess * ratio);
        float scale = screen.getScale();
        scale *= ratio;
        screen.setScale(scale);
        // The radius is read again after the scale change and the collision floor rechecked.
        updateRadius(focus);
    }
}
