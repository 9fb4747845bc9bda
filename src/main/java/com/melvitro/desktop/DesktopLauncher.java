/*
 * Starts the simulation in a desktop window through the LWJGL3 backend, with default settings
 * apart from the title.
 */
package com.melvitro.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.melvitro.GDXSim;

public class DesktopLauncher {
	public static void main(String[] arg) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("GDXSim");
		new Lwjgl3Application(new GDXSim(), config);
	}
}
