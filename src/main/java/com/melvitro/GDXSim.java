/*
 * Entry point of the libGDX game. create() builds the asset manager and the UI skin, and puts a
 * generated bordered font scaled to screen density in place of the skin's default font. It then
 * builds the solar system, sets its epoch to the current wall-clock time in seconds, feeds it tilt
 * data and then the body table, and finally shows the loading screen. dispose() releases the
 * current screen, the assets and the skin.
 */
package com.melvitro;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.melvitro.physics.SolarSystem;
import com.melvitro.plans.Mission;
import com.melvitro.render.screens.LoadingScreen;

import java.util.Scanner;

public class GDXSim extends Game {
	public static final String PREFERENCES_FILE_NAME = "gdxSimSettings";
	
	public AssetManager assets;
	public Skin skin;
	public SolarSystem solarSystem;
	
	public Mission mission;
	
	@Override
	public void create () {
		assets = new AssetManager();
		skin = new Skin(Gdx.files.internal("skins/uiskin.json"));
		float uiSize = Gdx.graphics.getDensity();
		skin.getFont("default-font").getData().setScale(uiSize);
		
		FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/arial.ttf"));
		FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
		// Font pixel size grows with screen density: at density 2 this is 36, and the border below
		// is 36/10 = 3 by integer division.
		parameter.size = (int) (18*Gdx.graphics.getDensity());
		parameter.color = Color.WHITE;
		parameter.borderColor = Color.BLACK;
		parameter.borderWidth = parameter.size/10;
		BitmapFont font = generator.generateFont(parameter);
		font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// Only the generator is released here; the generated font keeps its own texture and stays
		// usable.
		generator.dispose();
		// Replaces the "default-font" entry that was scaled above, so widgets built from the skin
		// use this font.
		skin.add("default-font", font, BitmapFont.class);
		
		solarSystem = new SolarSystem();
		// currentTimeMillis()/1000.0 gives the epoch in seconds with a fractional part.
		solarSystem.setEpoch(System.currentTimeMillis()/1000.0);
		Scanner tilt = getScanner("data/tilt.csv");
		solarSystem.addTiltData(tilt);
		tilt.close();
		
		FileHandle bodyFile = Gdx.files.internal("data/majorBodiesStandard.csv");
		solarSystem.loadJPLBodies(bodyFile.read());
		setScreen(new LoadingScreen(this));
	}
	
	/**
	 * Opens an internal (packaged) file; the caller owns the Scanner and must close it, as
	 * create() does with the tilt file.
	 */
	public static Scanner getScanner(String path) {
		return new Scanner(Gdx.files.internal(path).read());
	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public void dispose() {
		super.dispose();
		// libGDX's Game.dispose only hides the current screen, so the screen is released here
		// explicitly.
		screen.dispose();
		assets.dispose();
		skin.dispose();
	}
}
