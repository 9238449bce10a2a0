/*
 * Loads the status icons from the application's resources into public static Image fields; those
 * fields start null until loadImages runs.
 */
package com.yahoo.everywhere.j2me.Messenger;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Facilities to load and store status icons.
 */
public class YmIcons {
	
	public static Image online;
	public static Image offline;
	public static Image busy;
	public static Image idle;
	public static Image down;
	public static Image right;

	/**
	 * Loads images
	 */
	public static void loadImages() {
		try
		{
			online = Image.createImage("/icons/on.png");
			offline = Image.createImage("/icons/off.png");
			busy = Image.createImage("/icons/busy.png");
			idle = Image.createImage("/icons/idle.png");
			down = Image.createImage("/icons/down.png");
			right = Image.createImage("/icons/right.png");
		}
		catch(IOException e)
		{
			// A failed load stops at that image, so earlier fields are loaded and later ones keep
			// their previous value; the error is only logged.
			MessengerUtils.printError("Cannot load icons: " + e.getMessage());
		}
	}
}
