package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, text, image and number helpers shared by the scenes.
 */
public final class MathUtil
{
	//The UI font and the x advance of one CJK character in it
	public static Font			font		= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int			charSpacing	= font.charWidth('\u4e2d');

	private static Random		random		= new Random();

	/**
	 * Loads an image from the JAR; null when it fails.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			System.out.println("image not loaded: " + path);
			return null;
		}
	}

	/**
	 * Appends to out the lines of text, each no wider than width in font.
	 */
	public static void wrapText(Vector out, String text, int width, int flag)
	{
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int w = font.charWidth(text.charAt(i));
			if (lineWidth + w > width && i > start)
			{
				out.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		if (start < text.length())
		{
			out.addElement(text.substring(start));
		}
	}

	/**
	 * Draws the part sx, sy, w, h of img with its top-left at x, y, clipped to that box.
	 */
	private static void drawClipped(Graphics g, Image img, int sx, int sy, int x, int y, int w, int h)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Cell cell of a horizontal strip of w x h cells, top-left at x, y.
	 */
	public static void drawFrame(Graphics g, Image img, int cell, int x, int y, int w, int h)
	{
		drawClipped(g, img, cell * w, 0, x, y, w, h);
	}

	/**
	 * Row row of a vertical strip of h-high rows, its first w pixels.
	 */
	public static void drawTile(Graphics g, Image img, int row, int x, int y, int w, int h)
	{
		drawClipped(g, img, 0, row * h, x, y, w, h);
	}

	/**
	 * Cell (row, col) of a grid of w x h cells.
	 */
	public static void drawTile(Graphics g, Image img, int row, int col, int x, int y, int w, int h)
	{
		drawClipped(g, img, col * w, row * h, x, y, w, h);
	}

	/**
	 * A number from a strip of the digits 0-9; with after false its last digit stands at x, with
	 * after true its first digit stands one cell after x.
	 */
	public static void drawNumber(Graphics g, Image img, int value, int x, int y, int w, int h, boolean after)
	{
		String digits = Integer.toString(Math.abs(value));
		int left = after ? x + w : x - (digits.length() - 1) * w;
		for (int i = 0; i < digits.length(); i++)
		{
			drawFrame(g, img, digits.charAt(i) - '0', left + i * w, y, w, h);
		}
	}

	/**
	 * Big digits of w x h, spacing apart, centred on x.
	 */
	public static void drawEffect(Graphics g, Image img, int value, int x, int y, int w, int h, int spacing)
	{
		String digits = Integer.toString(Math.abs(value));
		int left = x - (digits.length() * spacing) / 2;
		for (int i = 0; i < digits.length(); i++)
		{
			drawFrame(g, img, digits.charAt(i) - '0', left + i * spacing, y, w, h);
		}
	}

	/**
	 * Graphics.drawRegion with a top-left anchor.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform)
	{
		g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Three nested 1-px frames, outer, middle and inner from the outside in.
	 */
	public static void drawSelection(Graphics g, int outer, int middle, int inner, int x, int y, int w, int h)
	{
		g.setColor(outer);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(middle);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(inner);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/**
	 * A box filled with fill, framed by outer outside and inner inside.
	 */
	public static void drawPanel(Graphics g, int fill, int outer, int inner, int x, int y, int w, int h)
	{
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(outer);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(inner);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/**
	 * A box filled with fill, framed by outer, middle and inner from the outside in.
	 */
	public static void drawPanel(Graphics g, int fill, int outer, int middle, int inner, int x, int y, int w, int h)
	{
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		drawSelection(g, outer, middle, inner, x, y, w, h);
	}

	/**
	 * A vertical scroll bar of height at x, y for visible of total entries from first on.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int total, int height, int first, int visible)
	{
		g.setColor(0x6E3612);
		g.drawLine(x + 2, y, x + 2, y + height);
		if (total <= visible)
		{
			return;
		}
		g.setColor(0xFFF685);
		g.fillRect(x, y + height * first / total, 5, Math.max(height * visible / total, 2));
	}

	/**
	 * One slanted rain streak of len in the current colour, from x, y down and to the left.
	 */
	public static void drawLine(Graphics g, int len, int x, int y)
	{
		g.drawLine(x, y, x - (len >> 1), y + len);
	}

	/**
	 * A random value from 0 to bound-1; 0 when bound <= 0.
	 */
	public static int randomInt(int bound)
	{
		if (bound <= 0)
		{
			return 0;
		}
		return random.nextInt(bound);
	}

	/**
	 * The integer square root of v.
	 */
	public static int squareRoot(int v)
	{
		if (v <= 0)
		{
			return 0;
		}
		int r = (int) Math.sqrt(v);
		while (r * r > v)
		{
			r--;
		}
		while ((r + 1) * (r + 1) <= v)
		{
			r++;
		}
		return r;
	}
}
