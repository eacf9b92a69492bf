package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The panel of keys '1' and '3', drawn in a 176x208 box: mode 1 shows the introduction of the
 * profession system (职业系统), mode 2 the smelting recipes (炼化系统).
 * A recipe is one eight-byte row of GameScreen.smeltTable (/scene/XSmeltList.sys): [0] the item id
 * of the product, [1..6] three pairs of material item id and count (a count of 0 leaves the pair
 * unused), [7] the quality the product is given (GameMenu.addItem's second argument).
 */
public final class ItemMenu
{
	//1 profession system, 2 smelting system
	private static int mode = 0;
	//Lines of the introduction
	private static Vector lines = new Vector();
	//Introduction scroll offset
	private static int scrollOffset = 0;
	//Chosen recipe
	private static int selectedIndex = 0;
	//First visible recipe
	private static int firstVisible = 0;
	//Whether a message is shown
	private static boolean messageShown = false;
	//Message text
	private static String message = "";

	public static void show(int mode)
	{
		ItemMenu.mode = mode;
		ItemMenu.selectedIndex = 0;
		ItemMenu.firstVisible = 0;
		ItemMenu.scrollOffset = -20;
		ItemMenu.messageShown = false;
		ItemMenu.lines.removeAllElements();
		if (mode == 1)
		{
			//The paragraph after the <职业系统> heading of the help
			for (int i = 0; i < MenuScreen.helpText.length - 1; i++)
			{
				if (MenuScreen.helpText[i].equals("<职业系统>"))
				{
					MathUtil.wrapText(lines, MenuScreen.helpText[i + 1], 150, 0);
				}
			}
		}
	}

	public static void handleKey(int key)
	{
		// While a message is shown, any key only closes it.
		if (ItemMenu.messageShown)
		{
			ItemMenu.messageShown = false;
			return;
		}
		key = KeyState.normalizeKeyCode(key);
		// Key -7 closes the panel back to the map.
		if (key == -7)
		{
			ItemMenu.lines.removeAllElements();
			GameScreen.phase = 0;
			return;
		}
		if (ItemMenu.mode != 2 || GameScreen.smeltTable.length == 0)
		{
			return;
		}
		byte[] recipe = GameScreen.smeltTable[ItemMenu.selectedIndex];
		int i = 0;
		if (key == -5)
		{
			//Does the bag hold every material?
			boolean enough = true;
			for (i = 1; i < 7; i += 2)
			{
				if (GameMenu.countItemsOfType(recipe[i] & 0xFF) < recipe[i + 1])
				{
					enough = false;
				}
			}
			if (enough)
			{
				for (i = 1; i < 7; i += 2)
				{
					GameMenu.consumeItems(recipe[i] & 0xFF, recipe[i + 1]);
				}
				GameMenu.addItem(recipe[0] & 0xFF, recipe[7], 0, 0);
				ItemMenu.message = "炼化成功:" + GameScreen.expressionNames[recipe[0] & 0xFF][0];
			}
			else
			{
				ItemMenu.message = "材料不足!";
			}
			ItemMenu.messageShown = true;
		}
		else if (key == -1)
		{
			// The list shows four recipes; moving past either end scrolls firstVisible.
			if (ItemMenu.selectedIndex > 0)
			{
				ItemMenu.selectedIndex--;
			}
			if (ItemMenu.selectedIndex < ItemMenu.firstVisible)
			{
				ItemMenu.firstVisible = ItemMenu.selectedIndex;
			}
		}
		else if (key == -2)
		{
			if (ItemMenu.selectedIndex < GameScreen.smeltTable.length - 1)
			{
				ItemMenu.selectedIndex++;
			}
			if (ItemMenu.selectedIndex > ItemMenu.firstVisible + 3)
			{
				ItemMenu.firstVisible = ItemMenu.selectedIndex - 3;
			}
		}
	}

	public static void update()
	{
		//The introduction scrolls one pixel a tick when it is taller than its 170-pixel area
		if (ItemMenu.mode == 1 && ItemMenu.lines.size() * 20 > 170)
		{
			ItemMenu.scrollOffset++;
			//Restart after the last line has scrolled out
			if (ItemMenu.scrollOffset > ItemMenu.lines.size() * 20)
			{
				ItemMenu.scrollOffset = -20;
			}
		}
	}

	public static void paint(Graphics g)
	{
		int i = 0;
		g.setFont(MathUtil.font);
		MathUtil.drawPanel(g, 3612693, 7222802, 16774789, 10047029, 0, 0, 176, 208);
		g.setColor(16246106);
		g.drawString(ItemMenu.mode == 1 ? "职业系统" : "炼化系统", 88, 8, 17);
		g.setColor(12433828);
		g.drawLine(8, 26, 167, 26);
		if (ItemMenu.mode == 1)
		{
			//Clip the text area
			g.setClip(0, 30, 176, 170);
			g.setColor(16777215);
			for (i = 0; i < ItemMenu.lines.size(); i++)
			{
				// A negative offset is drawn as 0, so each scroll cycle pauses at the top.
				g.drawString((String) ItemMenu.lines.elementAt(i), 13, 32 + i * 20 - (ItemMenu.scrollOffset < 0 ? 0 : ItemMenu.scrollOffset), 20);
			}
			g.setClip(0, 0, 176, 208);
			return;
		}
		//Recipe list: the products
		g.setColor(16777215);
		for (i = 0; i < 4 && ItemMenu.firstVisible + i < GameScreen.smeltTable.length; i++)
		{
			g.drawString(GameScreen.expressionNames[GameScreen.smeltTable[ItemMenu.firstVisible + i][0] & 0xFF][0], 16, 33 + i * 20, 20);
		}
		MathUtil.drawSelection(g, 7222802, 16246106, 10047029, 10, 30 + (ItemMenu.selectedIndex - ItemMenu.firstVisible) * 20, 140, 24);
		MathUtil.drawScrollBar(g, 158, 34, GameScreen.smeltTable.length, 72, ItemMenu.firstVisible, 4);
		g.setColor(12433828);
		g.drawLine(8, 114, 167, 114);
		//Materials of the chosen recipe: name, held / needed
		if (GameScreen.smeltTable.length > 0)
		{
			byte[] recipe = GameScreen.smeltTable[ItemMenu.selectedIndex];
			int row = 0;
			for (i = 1; i < 7; i += 2)
			{
				if (recipe[i + 1] > 0)
				{
					int held = GameMenu.countItemsOfType(recipe[i] & 0xFF);
					//Enough in white, short in red
					g.setColor(held >= recipe[i + 1] ? 16777215 : 16731469);
					g.drawString(GameScreen.expressionNames[recipe[i] & 0xFF][0], 16, 120 + row * 20, 20);
					g.drawString(held + "/" + recipe[i + 1], 160, 120 + row * 20, 24);
					row++;
				}
			}
		}
		g.setColor(12433828);
		g.drawString("确定:炼化  右软键:返回", 88, 186, 17);
		//Smelting message
		if (ItemMenu.messageShown)
		{
			MathUtil.drawPanel(g, 9264158, 0, 16246106, 0, 89, 176, 30);
			g.setColor(16246106);
			g.drawString(ItemMenu.message, 88, 96, 17);
		}
	}
}
