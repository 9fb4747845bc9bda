/*
 * Shows a progress screen while the asset manager loads the textures named in the listing file.
 * The constructor queues every listed file, and each render call draws the percentage as a label
 * over a green bar, then advances loading with update. Once update reports completion, it switches
 * to MainScreen, which reads the same listing to fetch the loaded textures. Leaving the screen
 * disposes its stage and shape renderer.
 */
package com.melvitro.render.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.melvitro.GDXSim;

import java.util.Scanner;

public class LoadingScreen implements Screen{

    private final GDXSim sim;

    private Stage stage;
    private Table table;
    private Label progressLabel;

    private ShapeRenderer sr;

    public LoadingScreen(GDXSim sim) {
        this.sim = sim;
        // Each line of the listing is a file name under textures/, and each one is queued as a
        // Texture.
        Scanner texScan = new Scanner(Gdx.files.internal("textures/listing.txt").read());
        while(texScan.hasNextLine()) {
            sim.assets.load("textures/" + texScan.nextLine(), Texture.class);
        }
        texScan.close();
    }

    public void show() {
        stage = new Stage();
        table = new Table();
        sr = new ShapeRenderer();
        table.setFillParent(true);
        stage.addActor(table);

        progressLabel = new Label("", sim.skin);
        // The label is given half the stage width, and that width is also the full length of the
        // progress bar.
        table.add(progressLabel).expand().width(stage.getWidth()/2);
    }

    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        float progress = sim.assets.getProgress();
        // For example, progress 0.426 is formatted as "Loading: 43%".
        progressLabel.setText("Loading: " + String.format("%.0f%%", 100*progress));

        sr.setColor(Color.GREEN);
        sr.begin(ShapeRenderer.ShapeType.Filled);
        // The bar starts at the label's position and covers the share of its width given by
        // progress. It is drawn before the stage, so the text stays on top.
        sr.box(progressLabel.getX(), progressLabel.getY(), 0, progressLabel.getWidth() * progress, progressLabel.getHeight(), 1);
        sr.end();

        stage.act();
        stage.draw();

        // update loads more queued assets and returns true only when all are loaded, so
        // MainScreen's constructor can fetch every texture synchronously.
        if (sim.assets.update()) {
            sim.setScreen(new MainScreen(sim));
        }
    }

    public void resize(int width, int height) {
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Resources are released on hide. show builds new ones, so the screen can be shown again.
     */
    public void hide() {
        dispose();
    }

    public void dispose() {
        stage.dispose();
        sr.dispose();
    }
}
