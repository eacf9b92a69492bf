package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static shop screen: a four-row scrolling item list, a description that scrolls by itself, and a
 * purchase message.
 */
public final class ShopMenu
{
	//Currently selected item id
	public static int selectedItem = 0;
	//Description scroll offset
	public static int scrollOffset = 0;
	//Description lines
	public static Vector descLines = new Vector();

	//Merchandise list menu
	//First visible list entry
	public static int firstVisible = 0;
	//Cursor row in the list
	public static int cursorRow = 0;
	//Number of listed items
	public static int itemCount = 0;
	//Ids of the listed items
	public static byte[] itemIds = null;

	//Shop menu images
	public static Image[] menuImages = null;

	//Whether a message is shown
	public static boolean messageShown = false;
	//Message text
	public static String message = "";
	
	 //Load the item list of a shop category
		public static void loadCategory(int category)
		{
			menuImages = new Image[5];
			//Border
		    menuImages[0] = MathUtil.loadImage("/gamemenu/border0.png");
		    menuImages[1] = MathUtil.loadImage("/gamemenu/border1.png");
		    menuImages[2] = MathUtil.loadImage("/gamemenu/border2.png");
		    menuImages[3] = MathUtil.loadImage("/gamemenu/border3.png");
		    menuImages[4] = MathUtil.loadImage("/gamemenu/menuBack.png");    
		    
			itemCount = 0;
			itemIds = null;
			itemIds = new byte[10];
			//item type
			int itemType = 0;
			int i = 0;
			//Collect the items of the category
			for (i = 0; i < GameScreen.expressionTable.length; i++)
			{
				boolean shouldInsert = false;
				itemType = GameScreen.expressionTable[i][0];
				switch (category)
				{
					case 0:
						// Category 0 takes items whose type value has bits above the low byte.
						if (itemType >> 8 != 0)
						{
							shouldInsert = true;
						}
						break;
					case 1:
						if (itemType >= 0 && itemType <= 3)
						{
							shouldInsert = true;
						}
						break;
					case 2:
						if (itemType == 4 || itemType == 5 || itemType == 6)
						{
							shouldInsert = true;
						}
						break;
					case 3:
						if (itemType == 7)
						{
							shouldInsert = true;
						}
						break;
				}
				if (shouldInsert)
				{
					//Grow the id array
					if (itemCount >= itemIds.length)
					{
						//Reallocated array space
						byte[] grownIds = new byte[itemCount + 10];
						System.arraycopy(itemIds, 0, grownIds, 0, itemCount);
						itemIds = grownIds;
					}
					itemIds[itemCount] = (byte) i;
					itemCount++;
				}
			}
			//The first item is chosen by default
			ShopMenu.selectedItem = itemIds[0];
			//Reset the description scroll
			ShopMenu.scrollOffset = -20;
			ShopMenu.descLines.removeAllElements();
			//Commodity description
			MathUtil.wrapText(descLines, GameScreen.expressionNames[selectedItem][1], 160, 0);
	}

	public static void reset()
	{
		if (menuImages != null)
		{
			for (int i = 0; i < menuImages.length; i++)
			{
				menuImages[i] = null;
			}
			menuImages = null;
		}

		ShopMenu.cursorRow = 0;
		ShopMenu.firstVisible = 0;
		ShopMenu.messageShown = false;
		ShopMenu.message = "";
		ShopMenu.itemIds = null;
		ShopMenu.descLines.removeAllElements();
	}

	public static void onKey(int key)
	{
		// While a message is shown, any key only closes it.
		if (ShopMenu.messageShown)
		{
			ShopMenu.messageShown = false;
			return;
		}
		// Key -7 leaves the shop and returns to the script that opened it (phase 1).
		if (key == -7)
		{
			ShopMenu.reset();
			GameScreen.phase = 1;
			return;
		}
		if (key == -5)
		{
			String text = "";
			//Pay with gold
			if (GameMenu.gold >= GameScreen.expressionTable[ShopMenu.selectedItem][1])
			{
				GameMenu.gold -= GameScreen.expressionTable[ShopMenu.selectedItem][1];
				GameMenu.addItem(ShopMenu.selectedItem, 0, 0, 0);
				text = "够买成功!";
			}
			else
			{
				text = "金钱不足!";
			}
			ShopMenu.message = text;
			ShopMenu.messageShown = true;
			return;
		}
		if (key == -1)
		{
			// The cursor stays within rows 0 to 3. Moving past either end scrolls firstVisible
			// instead.
			ShopMenu.cursorRow--;
			if (ShopMenu.cursorRow < 0)
			{
				ShopMenu.cursorRow = 0;
				if (ShopMenu.firstVisible > 0)
				{
					ShopMenu.firstVisible--;
				}
			}
		}
		else
		{
			if (key == -2)
			{
				ShopMenu.cursorRow++;
				if (ShopMenu.cursorRow > 3)
				{
					ShopMenu.cursorRow = 3;
					if (ShopMenu.firstVisible + 4 < ShopMenu.itemCount)
					{
						ShopMenu.firstVisible++;
					}
				}
				else if (ShopMenu.cursorRow >= ShopMenu.itemCount)
				{
					// With fewer than four items the cursor stops on the last one.
					ShopMenu.cursorRow = ShopMenu.itemCount - 1;
				}
			}
		}
		//Re-initialize the description scroll
		ShopMenu.scrollOffset = -20;
		//Re-initialize equipment description lines
		ShopMenu.descLines.removeAllElements();
		//Get equipment selected
		ShopMenu.selectedItem = ShopMenu.itemIds[ShopMenu.firstVisible + ShopMenu.cursorRow];
		//Table product description
		MathUtil.wrapText(descLines, GameScreen.expressionNames[ShopMenu.selectedItem][1], 160, 0);
	}

	public static void paint(Graphics g)
	{
		int i = 0;
		int j = 0;
		//Draw background
		for (i = 0; i < 13; i++)
		{
			for (j = 0; j < 11; j++)
			{
				g.drawImage(menuImages[4], 4 + j * 16, 3 + i * 16, 20);
			}
		}//Background painting

		//Draw the frame
		g.setColor(0);
		//Top
		g.fillRect(5, 3, 178, 5);
		//Bottom
		g.fillRect(5, 207, 178, 5);
		//Left
		g.fillRect(5, 3, 5, 209);
		//Right
		g.fillRect(177, 3, 5, 209);
		//Divider between list and description
		g.fillRect(8, 115, 169, 4);
		//Draw the border
		g.setColor(12433828);
		g.drawRect(6, 4, 173, 205);
		g.drawRect(7, 5, 171, 203);
		//Divider line
		g.drawLine(8, 116, 177, 116);

		//Draw four corners of the border
		g.drawImage(menuImages[0], 3, 0, 20);
		g.drawImage(menuImages[1], 173, 0, 20);
		g.drawImage(menuImages[2], 0, 201, 20);
		g.drawImage(menuImages[3], 172, 204, 20);

		//Draw item list table
		if (itemIds != null)
		{
			//Display no more than four items
			for (i = 0; i < 4 && i < ShopMenu.itemCount; i++)
			{
				// Rows are taken from firstVisible, so row i shows entry firstVisible+i.
				g.drawString(GameScreen.expressionNames[ShopMenu.itemIds[ShopMenu.firstVisible + i]][0],
						15, 10 + i * 20, 0);
			}
		}
		//Highlight the selected row
		MathUtil.drawSelection(g, 7222802, 16246106, 10047029, 10, 8 + ShopMenu.cursorRow * 20, 140, 24);
		//Draw scroll bar
		MathUtil.drawScrollBar(g, 160, 20, ShopMenu.itemCount, 60, ShopMenu.firstVisible, 4);

		//Draw the player in hand gold
		g.setColor(16246106);
		
		//-- Gold Section --
		//Draw the gold label
		g.drawString("金钱:", 88, 94, 24);
		//Draw how much gold the player own
		g.drawString(Integer.toString(GameMenu.gold), 88, 94, 20);

		//Draw description section
		int lineCount = ShopMenu.descLines.size();
		//Clip the description area
		g.setColor(12433828);
		g.setClip(0, 123, 187, 80);
		//Dynamically Rolling Text
		for (i = 0; i < lineCount; i++)
		{
			// A negative offset is drawn as 0, so each scroll cycle pauses for 20 frames at the
			// top. The cycle starts at -20.
			g.drawString((String) ShopMenu.descLines.elementAt(i), 15, 123 + i * 20 - (ShopMenu.scrollOffset < 0 ? 0 : ShopMenu.scrollOffset), 20);
		}
		//Scroll the description when it does not fit
		if (lineCount * 20 > 80)
		{
			//Scroll one pixel per frame
			ShopMenu.scrollOffset++;
			//Restart after the last line has scrolled out
			if (ShopMenu.scrollOffset > lineCount * 20)
			{
				//Reset the start point
				ShopMenu.scrollOffset = -20;
			}
		}

		//Purchase message
		if (ShopMenu.messageShown)
		{
			g.setClip(0, 0, 187, 215);
			//Draw message panel
			MathUtil.drawPanel(g, 9264158, 0, 16246106, 6, 93, 176, 30);
			//Print message text
			g.setColor(16246106);
			g.drawString(ShopMenu.message, 94, 98, 17);
		}
	}
}
