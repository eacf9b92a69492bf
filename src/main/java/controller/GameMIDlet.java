/*
 * Entry point that builds one Controller canvas on the first start and shows it on every start;
 * destroying the MIDlet clears the Controller's running flag so its tick loop ends.
 */
package controller;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Controller;

/**
 * The MIDlet: makes the Controller once and shows it.
 */
public final class GameMIDlet extends MIDlet
{
	public static GameMIDlet	instance	= null;
	public static Controller	controller	= null;

	public GameMIDlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		// A restart after a pause reuses the Controller, since each new one starts its own loop
		// thread.
		if (controller == null)
		{
			controller = new Controller();
		}
		Display.getDisplay(this).setCurrent(controller);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (controller != null)
		{
			controller.running = false;
		}
	}

	/**
	 * Ends the MIDlet.
	 */
	public void exitGame()
	{
		// notifyDestroyed does not call destroyApp, so the loop is stopped here first.
		destroyApp(true);
		notifyDestroyed();
	}
}
