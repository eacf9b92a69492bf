package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The panel of keys '1' and '3', drawn in a 176x208 box.
 */
public final class ItemMenu
{
	public static void show(int mode)
	{
	}

	public static void handleKey(int key)
	{
		GameScreen.phase = 0;
	}

	public static void update()
	{
	}

	public static void paint(Graphics g)
	{
	}
}
