/*
 * Builds the on-screen settings menu as a scene2d stage: a root table holding a slide-out pane and
 * a Menu button that toggles it. Each setting widget passes its value to MainScreen through a
 * change listener. All but the time speed also store their value in the preferences, which are
 * flushed by pause, and dispose calls pause. Stored values are applied at construction by setting
 * each widget after its listener is attached, so the listener carries them to the screen.
 * updateBounds sizes the table to the window and tells the screen how much width the open menu
 * covers; updateViewport and the menu button both call it.
 */
package com.melvitro.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.melvitro.GDXSim;
import com.melvitro.physics.simobject.SimObject;
import com.melvitro.render.screens.MainScreen;

import java.util.LinkedHashMap;

public class HUD extends Stage {

    /**
     * Base size of the menu button and setting rows before density scaling; multiplied by
     * Gdx.graphics.getDensity() to get pixels, e.g. 50 at density 2 gives 100.
     */
    public final static int BUTTON_SIZE = 50;

    /**
     * True while the menu is open; the menu button flips it as soon as the slide starts, not when
     * it finishes.
     */
    private boolean isShowing;

    /**
     * The root table group which contains the entire HUD.
     */
    private Table rootTable;
    /**
     * The settings menu table.
     */
    private SettingsTable settingsTable;
    /**
     * The {@link com.badlogic.gdx.scenes.scene2d.actions.MoveToAction} action which hides the menu.
     */
    private MoveToAction moveBackAction;
    /**
     * Access to program settings.
     */
    private Preferences prefs;

    /**
     * BUTTON_SIZE scaled by screen density, set in makeRootTable; it sizes the layout and is the
     * strip of the hidden table left on screen.
     */
    private int buttonSize;

    public HUD(final MainScreen screen, Skin skin) {
        super(new ScreenViewport(new OrthographicCamera()));
        prefs = Gdx.app.getPreferences(GDXSim.PREFERENCES_FILE_NAME);

        rootTable = new Table(skin);
        addActor(rootTable);

        // makeRootTable must run first because it creates settingsTable, which addSettings fills.
        makeRootTable(screen, skin);
        addSettings(screen, skin);

    }

    private void addSettings(final MainScreen screen, Skin skin) {
        final SelectBox<Object> focusSelector = new SelectBox<>(skin);
        focusSelector.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The items come from the family list set in the focus listener below, so each
                // selection is cast back to SimObject.
                SimObject focus = (SimObject) focusSelector.getSelected();
                screen.setFocus(focus);
                prefs.putString("focus", focus.name);
            }
        });
        // Keeps the selector in step when focus changes elsewhere: the list is rebuilt from the
        // new focus's family and that focus is selected in it.
        screen.addFocusChangeListener(new MainScreen.FocusChangeListener() {
            @Override
            public void focusChanged(SimObject focus) {
                focusSelector.setItems(focus.getFamily().toArray());
                focusSelector.setSelected(focus);
            }
        });
        settingsTable.addSetting("Focus planet", focusSelector);

        final SelectBox<Object> timeSelector = new SelectBox<>(skin);
        // LinkedHashMap keeps insertion order, so the dropdown lists speeds from slowest to
        // fastest; values are simulated seconds per real second, and 0 pauses.
        final LinkedHashMap<String, Double> timesteps = new LinkedHashMap<>();
        timesteps.put("Paused", 0.0);
        timesteps.put("Realtime", 1.0);
        timesteps.put("1 min/s", 60.0);
        timesteps.put("1 hour/s", 3600.0);
        timesteps.put("1 day/s", 86400.0);
        timesteps.put("1 week/s", 604800.0);
        // 365.24 days of 86400 seconds each.
        timesteps.put("1 year/s", 3.1556736e7);
        timeSelector.setItems(timesteps.keySet().toArray());
        timeSelector.addListener(new ChangeListener() {
           @Override
           public void changed(ChangeEvent event, Actor actor) {
               Object key = timeSelector.getSelected();
               screen.timestep = timesteps.get(key);
           }
        });
        // Index 1 is Realtime; selecting it after the listener is attached sends 1.0 to
        // screen.timestep. The time speed is not read back from preferences.
        timeSelector.setSelectedIndex(1);
        settingsTable.addSetting("Time speed", timeSelector);

        final SelectBox<Object> ambSelector = new SelectBox<>(skin);
        final LinkedHashMap<String, Float> brights = new LinkedHashMap<>();
        // Ambient levels handed to screen.setAmbientLight, from 0 up to fully lit at 1.
        brights.put("Realistic", 0f);
        brights.put("Lighter", .2f);
        brights.put("Fully lit", 1f);
        ambSelector.setItems(brights.keySet().toArray());
        ambSelector.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Object key = ambSelector.getSelected();
                screen.setAmbientLight(brights.get(key));
                // The label, not the level, is stored, so it can be reselected by name at startup.
                prefs.putString("ambient", (String) key);
            }
        });
        ambSelector.setSelected(prefs.getString("ambient"));
        settingsTable.addSetting("Brightness", ambSelector);

        final CheckBox plabelCheckbox = new CheckBox("", skin);
        plabelCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                boolean isLabelsEnabled = plabelCheckbox.isChecked();
                screen.setLabelsEnabled(isLabelsEnabled);
                prefs.putBoolean("isLabelsEnabled", isLabelsEnabled);
            }
        });
        // Defaults when nothing is stored: labels off here, orbits and markers on below.
        plabelCheckbox.setChecked(prefs.getBoolean("isLabelsEnabled", false));
        settingsTable.addSetting("Planet labels", plabelCheckbox);

        final CheckBox orbitCheckbox = new CheckBox("", skin);
        orbitCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                boolean isOrbitsEnabled = orbitCheckbox.isChecked();
                screen.setOrbitsEnabled(isOrbitsEnabled);
                prefs.putBoolean("isOrbitsEnabled", isOrbitsEnabled);
            }
        });
        orbitCheckbox.setChecked(prefs.getBoolean("isOrbitsEnabled", true));
        settingsTable.addSetting("Orbits visible", orbitCheckbox);

        final CheckBox markerCheckbox = new CheckBox("", skin);
        markerCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                boolean isMarkersEnabled = markerCheckbox.isChecked();
                screen.setMarkersEnabled(isMarkersEnabled);
                prefs.putBoolean("isMarkersEnabled", isMarkersEnabled);
            }
        });
        markerCheckbox.setChecked(prefs.getBoolean("isMarkersEnabled", true));
        settingsTable.addSetting("Markers visible", markerCheckbox);

        final Slider fovSlider = new Slider(10f, 120f, 5f, false, skin);
        fovSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final float fov = fovSlider.getValue();
                screen.setFOV(fov);
                // Stored as an int; with a minimum of 10 and a step of 5 the slider's values are
                // whole numbers anyway.
                prefs.putInteger("fov", (int) fov);
            }
        });
        // The row is added before the value is set so the readout listener that SettingsTable
        // attaches in addSetting shows the stored value; 65 is used when none is stored.
        settingsTable.addSetting("Field of view: ", fovSlider);
        fovSlider.setValue(prefs.getInteger("fov", 65));
    }

    private void makeRootTable(final MainScreen screen, Skin skin) {

        buttonSize = (int) (BUTTON_SIZE * Gdx.graphics.getDensity());

        Table menuTable = new Table(skin);
        menuTable.setBackground("default-pane");
        // The pane takes the left cell and grows to fill the table while the button sits in a
        // narrow right-hand cell, so shifting the table left by its width minus buttonSize leaves
        // only the button visible.
        rootTable.add(menuTable).top().left().expand().fill();

        Button menuButton = new TextButton("Menu", skin);
        // moveBackAction's target x depends on the window width and is set in updateBounds; the
        // forward action always returns to x = 0.
        moveBackAction = new MoveToAction();
        moveBackAction.setDuration(.2f);
        final MoveToAction moveForwardAction = new MoveToAction();
        moveForwardAction.setPosition(0, 0);
        moveForwardAction.setDuration(.2f);
        menuButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                MoveToAction action;
                if (isShowing)
                    action = moveBackAction;
                else
                    action = moveForwardAction;
                // Both actions are reused, so each is reset before being added again; updateBounds
                // then recomputes the screen split and the back target for the new state.
                action.reset();
                rootTable.addAction(action);
                isShowing = !isShowing;
                updateBounds(screen);
            }
        });
        rootTable.add(menuButton).height(buttonSize).top();

        settingsTable = new SettingsTable(skin);
        final ScrollPane scroll = new ScrollPane(settingsTable, skin);
        // Only vertical scrolling, so rows keep the pane's width.
        scroll.setScrollingDisabled(true, false);
        menuTable.add(scroll).expand().fillX().top().pad(buttonSize/5);

        // As a capture listener this sees scroll events before the widgets under the pointer. A
        // scroll to the right of the menu pane clears the stage's scroll focus so the ScrollPane
        // stops taking wheel input there; returning false lets the event carry on.
        rootTable.addCaptureListener(new InputListener() {
            @Override
            public boolean scrolled(InputEvent event, float x, float y, float amountX, float amountY) {
                if (x > menuTable.getX() + menuTable.getWidth())
                    setScrollFocus(null);
                return false;
            }
        });
    }

    /**
     * Updates the bounds of the gui after the window has been resized.
     * @param screen The main screen.
     */
    public void updateBounds(MainScreen screen) {
        int fullWidth = Gdx.graphics.getWidth();
        int height = Gdx.graphics.getHeight();
        // Example at 1000 px wide and density 1: buttonSize 50, maxWidth 550. A preferred width of
        // 400 keeps the table 400 wide, gives a split of 350 when showing and hides it at x =
        // -350; a preferred width of 600 makes it 1000 wide with split 0 and hidden x = -950.
        final int maxWidth = fullWidth/2 + buttonSize;
        int width, prefWidth = (int) rootTable.getPrefWidth();

        /*
         * If the the use of less than 50% of the screen is required to display the table, make that the
         * width of the table. If the preferred table width begins to exceed 50% then we set the width of
         * the table to the full screen.
         */
        if(prefWidth < maxWidth)
            // Table No Bigger Than 1/2 Screen
            width = prefWidth;
        else
            width = fullWidth;

        // The screen gives up width only when the menu is open and narrower than maxWidth; a
        // full-width menu covers the view instead.
        if (isShowing && prefWidth < maxWidth)
            screen.setSplit(prefWidth - buttonSize);
        else
            screen.setSplit(0);

        // Hidden position: only the menu button stays on screen
        int x = -width + buttonSize;

        rootTable.setSize(width, height);
        moveBackAction.setPosition(x, 0);

        // While a slide is running the table's position is left to the action; otherwise it snaps
        // to the position for the current state.
        if (rootTable.getActions().size == 0)
            rootTable.setX(isShowing ? 0 : x);
        rootTable.setY(0);
    }

    public void render() {
        // The stage's viewport is applied before acting and drawing, and act advances the slide
        // actions before the frame is drawn.
        getViewport().apply();
        act();
        draw();
    }

    public void updateViewport(MainScreen screen) {
        // Passing true centres the camera so stage coordinates start at the window's bottom-left
        // corner.
        getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        updateBounds(screen);
    }

    public void pause() {
        // Preferences written by the listeners are held in memory until flushed here.
        prefs.flush();
    }

    @Override
    public void dispose() {
        pause();
        super.dispose();
    }
}
