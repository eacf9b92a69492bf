/*
 * Abstract contract for game scenes: each loads stepwise via loadStep, paints, updates, handles
 * keys and frees resources in unload.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
	public Controller manager = null;
	public int stage = 0;

	/**
	 * Returns true once loading finishes; IntroScene advances stage each call.
	 */
	public abstract boolean loadStep();

	public abstract void paint(Graphics g);

	public abstract void update();

	public abstract void unload();

	public abstract void onKeyPressed(int key);

	public abstract void onKeyReleased(int key);
}
