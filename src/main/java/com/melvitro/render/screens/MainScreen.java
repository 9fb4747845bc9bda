/*
 * Runs the main 3D view of the solar system. The constructor builds a renderable for every
 * simulation object from the loaded textures and one shared sphere model, sets up the camera,
 * lights, skybox and Saturn's rings, and finally restores the saved focus. Each frame advances the
 * simulation by timestep times delta and positions the focus's family relative to the focus. It
 * then moves the point light to the sun and draws skybox, rings, orbits and bodies in one
 * ModelBatch pass, followed by markers, labels and the HUD. Taps pick a new focus by projecting
 * positions to the screen, and setFocus refreshes orbit meshes, ambient light and listeners.
 */
package com.melvitro.render.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.melvitro.GDXSim;
import com.melvitro.physics.Vector;
import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.SimObject;
import com.melvitro.render.HUD;
import com.melvitro.render.MarkerRenderer;
import com.melvitro.render.ZUpCameraController;
import com.melvitro.render.objects.RenderableBody;
import com.melvitro.render.objects.RenderableSimObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class MainScreen extends GestureDetector.GestureAdapter implements Screen{

    /**
     * Tap radius before density scaling, which is applied in the constructor.
     */
    private static final int SELECTION_THRESHOLD = 30;
    /**
     * Both bounds are multiplied by the camera's distance from the focus to decide which orbits
     * are drawn.
     */
    private static final float MIN_CONIC_SIZE = 0.01f;
    private static final float MAX_CONIC_SIZE = 5f;
    private static final boolean ALWAYS_DRAW_ORBITS = false; //Enable to draw all conics, for debugging

    private GDXSim sim;
    private SimObject sun;
    private Map<SimObject, RenderableSimObject> renderMap;
    private MarkerRenderer markerRenderer;

    private ModelBatch modelBatch;
    private Environment environment;
    private PointLight sunLight;
    private ColorAttribute ambientLight;
    private PerspectiveCamera cam;
    private Viewport viewport;

    public interface FocusChangeListener{
        void focusChanged(SimObject focus);
    }

    private SimObject focus;
    private Set<FocusChangeListener> fcListeners;

    /**
     * Render units per simulation unit; for example, 1.5e11 maps to 1500, inside the camera's far
     * plane of 6000.
     */
    private float scale = 1E-8f;
    /**
     * Simulation speed multiplier; at 0 each frame advances the simulation by zero.
     */
    public double timestep = 0;
    /**
     * Replaced in the constructor with the density-scaled threshold.
     */
    public int selectionThreshold = 100;
    private float ambientLightValue = 0;
    private boolean orbitsEnabled;

    private HUD hud;

    private ZUpCameraController camController;
    /**
     * Pixels reserved at the left; the viewport is shifted right by half of this.
     */
    private int leftGutter = 0;


    private ModelInstance skybox;
    private ModelInstance ring, ringBack;


    public MainScreen(final GDXSim sim){
        modelBatch = new ModelBatch();

        this.sim = sim;
        sun = sim.solarSystem.getObject("Sun");
        renderMap = new HashMap<SimObject, RenderableSimObject>();

        Preferences prefs = Gdx.app.getPreferences(GDXSim.PREFERENCES_FILE_NAME);


        environment = new Environment();
        // Kept as a field so updateLighting can change its colour in place without rebuilding the
        // environment.
        ambientLight = new ColorAttribute(ColorAttribute.AmbientLight, ambientLightValue, ambientLightValue, ambientLightValue, 1f);
        environment.set(ambientLight);
        sunLight = new PointLight();
        environment.add(sunLight);

        cam = new PerspectiveCamera(65, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        //Use an ExtendViewport so that the camera's FOV will extend.
        viewport = new ExtendViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), cam);
        viewport.apply();
        cam.position.set(0, -7, 7);
        cam.lookAt(0, 0, 0);
        cam.near = 1;
        cam.far = 6000;
        cam.update();

        camController = new ZUpCameraController(cam, this);
        // Auto update is off because render calls camController.update itself, after
        // viewport.apply.
        camController.autoUpdate = false;

        markerRenderer = new MarkerRenderer(sim, cam);

        fcListeners = new HashSet<FocusChangeListener>();

        hud = new HUD(this, sim.skin);

        // For example, a density of 2 gives a 60-pixel tap radius.
        selectionThreshold = (int) (SELECTION_THRESHOLD*Gdx.graphics.getDensity());

        Map<String, Texture> textures = new HashMap<String, Texture>();

        // Reads the same listing the loading screen queued, so every get finds a loaded texture.
        Scanner texScan = new Scanner(Gdx.files.internal("textures/listing.txt").read());
        while(texScan.hasNextLine()) {
            String line = texScan.nextLine();
            Texture tex = sim.assets.get("textures/" + line, Texture.class);

            //Removes the extension from the file name
            textures.put(line.split("\\.")[0], tex);
        }
        texScan.close();

        ModelBuilder builder = new ModelBuilder();
        //A sphere shared by the skybox and the bodies
        Model model = builder.createSphere(2f, 2f, 2f, 50, 50, new Material(), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates);

        Material matRing = new Material(TextureAttribute.createDiffuse(sim.assets.get("textures/rings.png", Texture.class)));
        //A flat square textured with Saturn's rings.
        Model ringModel = builder.createRect(-0.5f, -0.5f, 0, 0.5f, -0.5f, 0, 0.5f, 0.5f, 0, -0.5f, 0.5f, 0, 0, 0, 1, matRing, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates);
        ring = new ModelInstance(ringModel);
        // Second instance of the same model, later turned to face the opposite way.
        ringBack= new ModelInstance(ringModel); //For the shadow side.
        // Alpha blending lets the transparent parts of the ring texture show what is behind them.
        ring.materials.get(0).set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
        ringBack.materials.get(0).set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));

        skybox = new ModelInstance(model);
        Texture tex = textures.get("skymap");
        Material mat = new Material(TextureAttribute.createDiffuse(tex));
        skybox.nodes.get(0).parts.get(0).material.set(mat);
        // Face culling is off so the sphere's inside is drawn while the camera sits within it.
        skybox.materials.get(0).set(new IntAttribute(IntAttribute.CullFace, GL20.GL_NONE));

        RenderableSimObject rso;
        // Bodies get a sphere and, if a texture key matches the lowercased name, a texture. Other
        // objects only get orbit lines. Every renderable receives the current scale.
        for(SimObject ob : sim.solarSystem.simObjects){
            if(ob instanceof Body){
                RenderableBody rb = new RenderableBody((Body) ob, model);
                rso = rb;
                String id = ob.name.toLowerCase();
                if(textures.containsKey(id)){
                    rb.setTexture(textures.get(id));
                }

                renderMap.put(ob, rso);
            } else {
                rso = new RenderableSimObject(ob);
                renderMap.put(ob, rso);
            }

            rso.setScale(scale);
        }

        // Falls back to "Earth" when no focus is saved. setFocus runs last because it needs
        // renderMap and camController filled.
        SimObject focus = sim.solarSystem.getObject(prefs.getString("focus", "Earth"));

        setFocus(focus);

    }

    public void show(){
        InputProcessor gd = new GestureDetector(this);
        // Input goes to the HUD first, then gestures, then the camera controller.
        Gdx.input.setInputProcessor(new InputMultiplexer(hud, gd, camController));

        //Let shaders set the point size
        Gdx.gl.glEnable(GL20.GL_VERTEX_PROGRAM_POINT_SIZE);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

    }

    @Override
    public void render(float delta) {
        // Advances the simulation before anything is positioned, so the frame shows the new state.
        sim.solarSystem.update(timestep * delta);

        Vector3 tmp = new Vector3();
        Vector3 tmp2 = new Vector3();

        viewport.apply();

        camController.update(delta);

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        // The focus is taken from the camera controller, not from the field.
        SimObject focus = camController.getFocus().object;
        // Only the focus's family is repositioned and drawn in this frame.
        Collection<SimObject> visible = focus.getFamily();

        Vector focusPos = focus.getAbsolutePos();

        // The camera's distance from the origin, where the focus sits. At distance 10, orbits
        // sized between 0.1 and 50 are drawn.
        float worldWidth = cam.position.len();
        float maxSize = MAX_CONIC_SIZE*worldWidth;
        float minSize = MIN_CONIC_SIZE*worldWidth;

        for(SimObject ob : visible){
            RenderableSimObject instance = renderMap.get(ob);
            instance.updatePos(focusPos);
        }

        //Move the shader light to match the sun.
        renderMap.get(sun).getTranslation(tmp);
        // Intensity is the squared render distance from the focus to the sun, reduced by the
        // ambient share. For example, with the sun 1500 away and ambient 0, it is 2.25e6.
        float intensity = tmp.len2();
        intensity *= (1-ambientLightValue);
        sunLight.set(Color.WHITE, tmp.x, tmp.y, tmp.z, intensity);


        // The skybox is centred on the camera with radius far/2 (3000), so it stays inside the far
        // plane.
        float skyboxScale = cam.far*0.5f;
        skybox.transform.setToTranslation(cam.position).scl(skyboxScale);
        skybox.calculateTransforms();
        skybox.transform.rotate(Vector3.X, 23.439291f);
        skybox.calculateTransforms();


        RenderableBody saturn = (RenderableBody)renderMap.get(sim.solarSystem.getObject("Saturn"));
        // For example, r 0.6 gives a ring diameter of about 2.79.
        float ringSize = saturn.r * 2.3267f * 2; //planet radius * ring-to-planet radius ratio * 2 for the diameter
        saturn.getTranslation(tmp);
        // rotate(Z, axis) turns the ring's +Z normal onto Saturn's spin axis; ringBack below is
        // turned onto the negated axis.
        ring.transform.setToTranslationAndScaling(tmp.x, tmp.y, tmp.z, ringSize, ringSize, ringSize).rotate(Vector3.Z, saturn.rotAxis);
        tmp2.set(saturn.rotAxis).scl(-1);
        ringBack.transform.setToTranslationAndScaling(tmp.x, tmp.y, tmp.z, ringSize, ringSize, ringSize).rotate(Vector3.Z, tmp2);
        ringBack.calculateTransforms();


        modelBatch.begin(cam);
        // The skybox is rendered without the environment, so lights don't affect it.
        modelBatch.render(skybox);
        modelBatch.render(ring, environment);
        modelBatch.render(ringBack, environment);

        for(SimObject ob : visible){
            RenderableSimObject instance = renderMap.get(ob);
            if (orbitsEnabled)
                instance.drawOrbit(modelBatch, ob, minSize, maxSize, ALWAYS_DRAW_ORBITS);
            instance.drawPhysical(modelBatch, environment);
        }

        modelBatch.end();

        if(markerRenderer.isLabelsEnabled || markerRenderer.isMarkersEnabled) {
            markerRenderer.begin();

            for (SimObject ob : visible) {
                RenderableSimObject instance = renderMap.get(ob);

                instance.getTranslation(tmp);

                // tmp2 is reused here now that the ring setup is finished with it.
                Vector3 labelPos = tmp2;
                if (instance instanceof RenderableBody) {
                    float r = ((RenderableBody) instance).r;
                    // Bodies get a label on their rim, r from the centre along the camera's up
                    // vector turned 45° about the view direction.
                    labelPos.set(cam.up).nor().rotate(cam.direction, 45).scl(r).add(tmp);
                } else {
                    labelPos.set(tmp);
                }


                markerRenderer.draw(viewport, tmp, labelPos, ob.name);
            }
            markerRenderer.end();
        }

        hud.render();

    }

    @Override
    public boolean tap (float x, float y, int count, int button) {
        SimObject selecting = getObject((int) x, (int) y);
        if(selecting != null){
            setFocus(selecting);
        }
        // Returning false lets later processors also see the tap.
        return false;
    }

    public void setFocus(SimObject f){
        focus = f;
        // The camera controller receives the renderable; render later reads the focus back from
        // it.
        camController.setFocus(renderMap.get(f));
        Vector focusPos = f.getAbsolutePos();

        for(SimObject ob : f.getFamily()){
            // Rebuilds the first conic of every family member relative to the new focus.
            renderMap.get(ob).updateMesh(focusPos);
        }

        updateLighting();

        // Listeners are notified only after the camera, meshes and lighting have been updated.
        for(FocusChangeListener fcListener: fcListeners){
            fcListener.focusChanged(f);
        }
    }

    public void addFocusChangeListener(FocusChangeListener fcListener){
        fcListeners.add(fcListener);
    }

    public void removeFocusChangeListener(FocusChangeListener fcListener){
        fcListeners.remove(fcListener);
    }

    private void updateLighting(){
        // The sun gets full ambient light, since the point light sits at its centre.
        updateLighting(focus == sun ? 1.0f : ambientLightValue);
    }

    private void updateLighting(float value) {
        ambientLight.color.r = value;
        ambientLight.color.g = value;
        ambientLight.color.b = value;
    }

    /**
     * Finds the object in the focus's family whose projected position is closest to the given screen point.
     *
     * @param screenX The horizontal coordinate, origin is the upper left corner
     * @param screenY The vertical coordinate, origin is the upper left corner
     * @return The closest object, or null if none is within selectionThreshold pixels
     */
    public SimObject getObject(int screenX, int screenY) {
        // Flips to the bottom-left origin that viewport.project returns.
        int flippedY = Gdx.graphics.getHeight() - screenY;

        float min = Float.MAX_VALUE;
        SimObject closest = null;

        Vector3 pos = new Vector3();
        SimObject focus = camController.getFocus().object;

        for(SimObject o : focus.getFamily()){
            RenderableSimObject instance = renderMap.get(o);
            instance.getTranslation(pos);

            viewport.project(pos);
            // The target's z is 1, so a point with projected depth between 0 and 1 adds at most 1
            // to the squared distance.
            float dist2 = pos.dst2(screenX, flippedY, 1);
            if(dist2 < min){
                min = dist2;
                closest = o;
            }
        }

        // For example, with a 60-pixel threshold, squared distance 3600 still selects and 3601
        // does not.
        if(Math.sqrt(min) > selectionThreshold) closest = null;
        return closest;
    }

    @Override
    public void resize(int width, int height) {
        resizeViewport(width, height);
        hud.updateViewport(this);
        markerRenderer.updateViewport(viewport);
    }

    private void resizeViewport(int width, int height) {
        viewport.update(width, height);
        // The viewport is shifted right by half the gutter after update has placed it.
        viewport.setScreenX(leftGutter/2);
    }

    public void setSplit(int leftGutter) {
        this.leftGutter = leftGutter;
        // Reapplies the split at the current window size.
        resizeViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        // Every renderable is updated, including those outside the focus's family.
        for(RenderableSimObject o : renderMap.values())
            o.setScale(scale);
    }

    public Viewport getViewport(){
        return viewport;
    }

    public void setAmbientLight(float light) {
        this.ambientLightValue = light;
        updateLighting();

    }

    public boolean isOrbitsEnabled() {
        return orbitsEnabled;
    }

    public void setOrbitsEnabled(boolean orbitsEnabled) {
        this.orbitsEnabled = orbitsEnabled;
    }

    public boolean isMarkersEnabled() {
        return markerRenderer.isMarkersEnabled;
    }

    public void setMarkersEnabled(boolean markersEnabled) {
        markerRenderer.isMarkersEnabled = markersEnabled;
    }

    public void setFOV(float fov){
        cam.fieldOfView = fov;
    }

    public boolean isLabelsEnabled() {
        return markerRenderer.isLabelsEnabled;
    }

    public void setLabelsEnabled(boolean isLabelsEnabled) {
        markerRenderer.isLabelsEnabled = isLabelsEnabled;
    }

    public void pause(){
        hud.pause();
    }

    public void resume(){
    }

    public void hide(){

    }

    public void dispose(){
        modelBatch.dispose();
        hud.dispose();
        markerRenderer.dispose();
        // The skybox model is the sphere shared by all bodies, and the ring model is shared by
        // both ring instances, so each model is disposed once.
        skybox.model.dispose();
        ring.model.dispose();
        for(RenderableSimObject o : renderMap.values())
            o.dispose();
        renderMap.clear();
    }
}
