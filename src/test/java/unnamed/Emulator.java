package unnamed;

import controller.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once in MicroEmulator's headless device (240x320, records in memory), stops the
 * Controller's own loop and lets a test drive its ticks, keys and paints.
 */
final class Emulator
{
	static Controller	controller;
	static Image		screen;

	static synchronized Controller start() throws Exception
	{
		if (controller == null)
		{
			new Thread()
			{
				public void run()
				{
					org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
							"--appclassloader", "system", "controller.GameMIDlet"});
				}
			}.start();
			for (int i = 0; i < 100 && GameMIDlet.controller == null; i++)
			{
				Thread.sleep(100);
			}
			controller = GameMIDlet.controller;
			controller.running = false;
			Thread.sleep(300);
			screen = Image.createImage(240, 320);
		}
		return controller;
	}

	/**
	 * n ticks, each painted as the loop paints it.
	 */
	static void ticks(int n)
	{
		for (int i = 0; i < n; i++)
		{
			controller.tick();
			Graphics g = screen.getGraphics();
			controller.paint(g);
		}
	}

	/**
	 * Ticks until the current scene is loaded (is an instance of type) and has painted once.
	 */
	static Scene enter(Class type) throws Exception
	{
		for (int i = 0; i < 400; i++)
		{
			ticks(1);
			if (type.isInstance(controller.getScene()) && controller.getScene().stage >= 16)
			{
				ticks(1);
				return controller.getScene();
			}
		}
		throw new AssertionError("never loaded: " + type.getName() + ", now " + controller.getScene());
	}

	/**
	 * A new game from the title menu, the intro skipped with F1, on the map once its opening
	 * script has run.
	 */
	static void newGame() throws Exception
	{
		start();
		controller.changeScene(3);
		enter(MenuScreen.class);
		key(-5);
		enter(IntroScene.class);
		key(-6);
		enter(GameScreen.class);
		for (int i = 0; i < 200 && GameScreen.phase != 0; i++)
		{
			ticks(1);
			key(-5);
		}
		ticks(1);
	}

	/** Holds a key down for n ticks. */
	static void hold(int key, int n)
	{
		controller.keyPressed(key);
		ticks(n);
		controller.keyReleased(key);
	}

	static void key(int code)
	{
		controller.keyPressed(code);
		controller.keyReleased(code);
	}

	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
