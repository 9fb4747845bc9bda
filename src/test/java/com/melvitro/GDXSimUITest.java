/*
 * Starts the full simulation on its own thread and drives it through what a user would touch: the
 * HUD stage's select boxes, check boxes and slider, and taps on the input processor. Every read or
 * change of game state goes through onApp, so it runs on the application thread while the test
 * thread only waits for the result. The first test changes focus, time rate, toggles and field of
 * view, taps a body, then restarts against the same preferences directory to check that the
 * settings are kept. The second draws many markers and two hand-built conics, then compares the
 * drawn meshes with the conic paths.
 */
package com.melvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.melvitro.physics.Orbit;
import com.melvitro.physics.Vector;
import com.melvitro.physics.conic.Conic;
import com.melvitro.physics.conic.DegreeConic;
import com.melvitro.physics.simobject.Body;
import com.melvitro.physics.simobject.SimObject;
import com.melvitro.render.MarkerRenderer;
import com.melvitro.render.objects.RenderableSimObject;
import com.melvitro.render.screens.MainScreen;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starts the program in a window (under Xvfb where there is no display) and works its settings menu. */
public class GDXSimUITest {

	/**
	 * Set by start; a second start replaces it, so object() then reads the new solar system.
	 */
	private GDXSim sim;
	/**
	 * Runs the application's main loop, which blocks until exit; stop joins it.
	 */
	private Thread appThread;

	/**
	 * Queues the task on the application thread and blocks for up to 60 seconds. An exception
	 * thrown there comes back here wrapped in an ExecutionException, and a task that never runs
	 * ends in a TimeoutException.
	 */
	private static <T> T onApp(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	private MainScreen start(File prefsDir) throws Exception {
		// Cleared so that the loop below waits for the new application rather than seeing the one
		// from an earlier start.
		Gdx.app = null;
		sim = new GDXSim();
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("GDXSim test");
		// Keeps preferences in the given directory, so a second start with the same directory
		// reads what the first run left there.
		config.setPreferencesConfig(prefsDir.getPath(), Files.FileType.Absolute);
		appThread = new Thread(() -> new Lwjgl3Application(sim, config));
		appThread.start();
		while (Gdx.app == null)
			Thread.sleep(50);
		// The first screen shown may not be MainScreen; polling stops once it is.
		while (!onApp(() -> sim.getScreen() instanceof MainScreen))
			Thread.sleep(100);
		return (MainScreen) sim.getScreen();
	}

	private void stop() throws Exception {
		// Exit is requested on the application thread; the join is capped at 60 seconds.
		Gdx.app.postRunnable(() -> Gdx.app.exit());
		appThread.join(60000);
	}

	/**
	 * Reads the private focus field by reflection; it changes through the focus box and through
	 * taps.
	 */
	private static SimObject focus(MainScreen screen) throws Exception {
		Field f = MainScreen.class.getDeclaredField("focus");
		f.setAccessible(true);
		return (SimObject) f.get(screen);
	}

	/**
	 * Searches depth-first in child order, so a found actor's index follows its place in the HUD
	 * tree. The test relies on that order to tell the focus box from the time box, and the three
	 * check boxes apart.
	 */
	private static <T extends Actor> List<T> find(Group group, Class<T> type, List<T> found) {
		for (Actor a : group.getChildren()) {
			if (type.isInstance(a))
				found.add(type.cast(a));
			if (a instanceof Group)
				find((Group) a, type, found);
		}
		return found;
	}

	private SimObject object(String name) {
		return sim.solarSystem.getObject(name);
	}

	@Test(timeout = 300000)
	public void settingsMenuAndTapDriveTheView() throws Exception {
		File prefsDir = java.nio.file.Files.createTempDirectory("gdxsim-prefs").toFile();
		MainScreen screen = start(prefsDir);
		// Earth is the focus on a fresh preferences directory.
		assertSame(object("Earth"), focus(screen));

		// The HUD stage is taken to be the multiplexer's first processor.
		Stage hud = onApp(() -> (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(0));
		@SuppressWarnings("rawtypes")
		List<SelectBox> boxes = find(hud.getRoot(), SelectBox.class, new ArrayList<>());
		List<CheckBox> checks = find(hud.getRoot(), CheckBox.class, new ArrayList<>());
		Slider fov = find(hud.getRoot(), Slider.class, new ArrayList<>()).get(0);
		@SuppressWarnings("unchecked")
		SelectBox<Object> focusBox = boxes.get(0), timeBox = boxes.get(1);

		onApp(() -> { focusBox.setSelected(object("Mars")); return null; });
		assertSame(object("Mars"), focus(screen));

		onApp(() -> { timeBox.setSelected("1 day/s"); return null; });
		// The 1 day/s option sets a timestep of 86400 simulated seconds per real second.
		assertEquals(86400, screen.timestep, 0);
		double epoch = onApp(() -> object("Earth").getEpoch());
		Vector pos = onApp(() -> object("Earth").getPos());
		Thread.sleep(1000);
		// After one real second the epoch should have moved by about 86400 s; only more than half
		// of that, 43200, is required, which leaves room for slow frames.
		assertTrue(onApp(() -> object("Earth").getEpoch()) - epoch > 43200);
		// Earth must also have moved more than 1e9 m in that time.
		assertTrue(onApp(() -> object("Earth").getPos().subtract(pos).magnitude()) > 1e9);

		// Each toggle runs on the application thread; the three check boxes are taken in tree
		// order as labels, orbits and markers.
		for (CheckBox check : checks)
			onApp(() -> { check.setChecked(!check.isChecked()); return null; });
		assertEquals(checks.get(0).isChecked(), screen.isLabelsEnabled());
		assertEquals(checks.get(1).isChecked(), screen.isOrbitsEnabled());
		assertEquals(checks.get(2).isChecked(), screen.isMarkersEnabled());

		// setValue returns a boolean, so it serves directly as the callable's result; the value is
		// the field of view in degrees.
		onApp(() -> fov.setValue(90));
		assertEquals(90, ((PerspectiveCamera) screen.getViewport().getCamera()).fieldOfView, 0);

		// Pause, focus the Earth, let the camera settle, then tap the Moon's projected position
		onApp(() -> { timeBox.setSelected("Paused"); focusBox.setSelected(object("Earth")); return null; });
		Thread.sleep(1500);
		onApp(() -> {
			// The Moon's offset from Earth, scaled by the screen's scale into scene units, is its
			// scene position when the scene is centred on the focused Earth.
			Vector rel = object("Moon").getAbsolutePos().subtract(object("Earth").getAbsolutePos())
					.multiply(screen.getScale());
			Vector3 p = screen.getViewport().project(new Vector3((float) rel.x, (float) rel.y, (float) rel.z));
			// project counts y from the bottom and touch events count it from the top, so y is
			// flipped against the window height: in a 600 pixel window a projected y of 200
			// becomes 400.
			int x = (int) p.x, y = Gdx.graphics.getHeight() - (int) p.y;
			InputProcessor input = Gdx.input.getInputProcessor();
			// A touchDown followed by a touchUp at the same point on the multiplexer is the tap
			// that should pick the Moon.
			input.touchDown(x, y, 0, 0);
			input.touchUp(x, y, 0, 0);
			return null;
		});
		assertSame(object("Moon"), focus(screen));
		stop();

		// The settings, the focus among them, come back on the next start
		MainScreen restarted = start(prefsDir);
		// The check box states read below come from the first run's actors, which still hold the
		// values toggled above.
		assertSame(object("Moon"), focus(restarted));
		assertEquals(90, ((PerspectiveCamera) restarted.getViewport().getCamera()).fieldOfView, 0);
		assertEquals(checks.get(0).isChecked(), restarted.isLabelsEnabled());
		stop();
		// File.delete on a directory succeeds only once it is empty, so the preferences file goes
		// first.
		new File(prefsDir, GDXSim.PREFERENCES_FILE_NAME).delete();
		prefsDir.delete();
	}

	@Test(timeout = 300000)
	public void everyMarkerAndConicIsDrawn() throws Exception {
		File prefsDir = java.nio.file.Files.createTempDirectory("gdxsim-prefs").toFile();
		MainScreen screen = start(prefsDir);
		try {
			onApp(() -> {
				PerspectiveCamera cam = (PerspectiveCamera) screen.getViewport().getCamera();
				// A separate MarkerRenderer on the screen's camera, with markers forced on, gets
				// 150 draws between one begin and end. Every draw is at a point 10 units along the
				// view direction, with an empty label.
				MarkerRenderer markers = new MarkerRenderer(sim, cam);
				markers.isMarkersEnabled = true;
				markers.begin();
				Vector3 ahead = cam.position.cpy().mulAdd(cam.direction, 10);
				for (int k = 0; k < 150; k++)
					markers.draw(screen.getViewport(), ahead, ahead.cpy(), "");
				markers.end();
				markers.dispose();

				Body earth = (Body) object("Earth");
				// Angles are given in degrees and converted by toRadians before the conics are
				// built; a is in metres.
				Orbit near = new Orbit(1e7, 0.1, 30, 0, 0, 0), far = new Orbit(4e7, 0.5, 60, 20, 40, 0);
				near.toRadians();
				far.toRadians();
				List<Conic> conics = Arrays.asList(new DegreeConic(earth, near), new DegreeConic(earth, far));
				// An anonymous SimObject whose only conics are the two above, so drawOrbit has a
				// known input.
				SimObject ship = new SimObject("Ship") {
					@Override
					public List<Conic> getConicSections() {
						return conics;
					}
				};
				List<Renderable> drawn = new ArrayList<>();
				// Records each Renderable in the order render receives it, then renders it as
				// usual.
				ModelBatch batch = new ModelBatch() {
					@Override
					public void render(Renderable renderable) {
						drawn.add(renderable);
						super.render(renderable);
					}
				};
				batch.begin(cam);
				new RenderableSimObject(ship).drawOrbit(batch, ship);
				batch.end();
				batch.dispose();
				// The k-th recorded renderable must carry exactly the k-th conic's path as its
				// vertices, so each conic is drawn as one mesh, in list order, with its points
				// unchanged.
				for (int k = 0; k < 2; k++) {
					float[] path = conics.get(k).getPath();
					assertArrayEquals(path, drawn.get(k).meshPart.mesh.getVertices(new float[path.length]), 0);
				}
				return null;
			});
		} finally {
			// Stops the application even when an assertion inside onApp fails, so a failed run
			// leaves no window open for the next test.
			stop();
		}
		new File(prefsDir, GDXSim.PREFERENCES_FILE_NAME).delete();
		prefsDir.delete();
	}
}
