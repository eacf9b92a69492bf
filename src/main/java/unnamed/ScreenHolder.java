package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static holder for the tile map: cell data, tile sheet, and a ring-buffered off-screen image of
 * the visible tiles. Tiles are 16x16 pixels throughout, so every shift by 4 converts between
 * pixels and tiles.
 */
public final class ScreenHolder
{
	//Graphics of the map buffer
	public static Graphics mapGraphics = null;
	//Map buffer image
	public static Image mapBuffer = null;

	//Tile sheet file name suffix
	public static String mapImageSuffix = "";
	//Tile sheet image
	public static Image tileImage = null;
	//Tile position in the tile sheet - horizontal
	public static int[] tileOffsetX = null;
	//Tile position in the tile sheet - vertical
	public static int[] tileOffsetY = null;
	//Map cells: base tile in the high byte, overlay tile in the low byte
	public static short[][] mapCells = null;
	//Tile attribute flags
	public static byte[] tileFlags = null;

	//Current map width in pixels
	public static int mapPixelWidth = 0;
	//Current map height in pixels
	public static int mapPixelHeight = 0;

	//Ring buffer start position in the map buffer - horizontal
	public static int ringCol = 0;
	//Ring buffer start position in the map buffer - vertical
	public static int ringRow = 0;

	//Pixel offset of the map buffer on screen - horizontal
	public static int pixelOffsetX = 0;
	//Pixel offset of the map buffer on screen - vertical
	public static int pixelOffsetY = 0;
	//First rendered map tile - column
	public static int tileStartCol = 0;
	//First rendered map tile - row
	public static int tileStartRow = 0;

	//Visible tile columns
	public static int viewTileCols = 0;
	//Visible tile rows
	public static int viewTileRows = 0;

	//Map buffer width in pixels
	public static int bufferWidth = 0;
	//Map buffer height in pixels
	public static int bufferHeight = 0;

	//Map scroll step
	public static int scrollStep = 8;
	//Map scroll rate
	public static int scrollSpeed = 8;

	//Probe point offsets for the tile collision test
	private static byte[] probeOffsets = new byte[]{
		-7, -16,
		7, -16,
		-7, -1,
		7, -1,
		0, -16,
		0, -1
	};

	//Neighbor cell offsets whose overlay tiles are redrawn
	private static byte[] neighborOffsets = new byte[]
	{
		-1, -2,
		0, -2,
		1, -2,
		-1, -1,
		0, -1,
		1, -1,
		-1, 0,
		0, 0,
		1, 0,
		-1, -3,
		0, -3,
		1, -3
	};

	//Unload map
	public static final void unloadMap()
	{
		// Drops the tile sheet and lookup tables. The buffer image and tile flags are kept, so a
		// later load reuses the same buffer size.
		tileImage = null;
		tileOffsetX = null;
		tileOffsetY = null;

		//Release map cells
		for (int i = 0; i < ScreenHolder.mapCells.length; i++)
		{
			// Must run before mapCells is cleared; calling this when no map is loaded throws on
			// the null array.
			ScreenHolder.mapCells[i] = null;
		}
		ScreenHolder.mapCells = null;
	}

	//Load map
	public static final void loadMap()
	{
		try
		{
			// The map file name is built from GameState.sceneId, so that field must be set
			// before this call.
			loadMapData("/scene/map" + GameState.sceneId + ".bin");

			//update viewport
			updateViewport();
		}
		catch (Exception ex)
		{
			// A failed load is only logged, so mapCells may be left partly filled or null for
			// later callers.
			ex.printStackTrace();
			System.out.println("--------------------------------------------MapSystem readMap have a Error-------------------------------------------------------->>>Error");
		}
	}

	//Read map
	private static final void loadMapData(String path) throws Exception
	{
		// The header holds width and height as signed bytes, so dimensions above 127 read as
		// negative and fail the array allocation.
		DataInputStream dis = new DataInputStream(" ".getClass().getResourceAsStream(path));
		//Read map width
		int currentMapWidth = dis.readByte();
		//Read map height
		int currentMapHeight = dis.readByte();
		//Allocation space
		ScreenHolder.mapCells = null;
		// The array is indexed as [row][column], which is why height comes first.
		ScreenHolder.mapCells = new short[currentMapHeight][currentMapWidth];
		//Read tile sheet suffix name
		ScreenHolder.tileImage = null;
		// The suffix includes the file extension; the flag file name is later cut at its first
		// dot.
		ScreenHolder.mapImageSuffix = dis.readUTF();
		ScreenHolder.tileImage = Image.createImage("/scene/map" + ScreenHolder.mapImageSuffix);
		//set map width
		ScreenHolder.mapPixelWidth = currentMapWidth << 4;
		//set map height
		ScreenHolder.mapPixelHeight = currentMapHeight << 4;
		//Read every map cell
		for (int row = 0; row < ScreenHolder.mapCells.length; row++)
		{
			for (int col = 0; col < ScreenHolder.mapCells[0].length; col++)
			{
				// Cells are read row by row, each one a big-endian short.
				ScreenHolder.mapCells[row][col] = dis.readShort();
			}
		}
		//Tile sheet size in tiles
		int cols = ScreenHolder.tileImage.getWidth() / 16;
		// Partial tiles at the sheet's right or bottom edge are dropped by the integer division,
		// yet the loops below still visit them. A 40-pixel-wide sheet gives 2 columns, but the
		// loop also stores an X of 32.
		int rows = ScreenHolder.tileImage.getHeight() / 16;
		//Tile positions in the tile sheet (horizontal)
		ScreenHolder.tileOffsetX = new int[cols * rows + 1];
		//Tile positions in the tile sheet (vertical)
		ScreenHolder.tileOffsetY = new int[cols * rows + 1];
		// Index 0 is reserved because tile value 0 means an empty cell and is never drawn. A 64x32
		// sheet yields indexes 1 to 8, in row-major order.
		int index = 1;
		//Store the upper left corner of every tile; index 0 stays empty
		for (int sheetY = 0; sheetY < ScreenHolder.tileImage.getHeight(); sheetY += 16)
		{
			for (int sheetX = 0; sheetX < ScreenHolder.tileImage.getWidth(); sheetX += 16)
			{
				ScreenHolder.tileOffsetX[index] = sheetX;
				ScreenHolder.tileOffsetY[index++] = sheetY;
			}
		}
		//Read tile attributes
		// With a suffix of "town.png", this reads "/scene/townBlock.bin".
		loadTileFlags(ScreenHolder.mapImageSuffix.substring(0, ScreenHolder.mapImageSuffix.indexOf(".")));
		dis.close();
		System.out.println("-------------------------Map read over!!!---------------------->>>OK");
	}

	//Read tile attribute data
	private static void loadTileFlags(String sheetName) throws Exception
	{
		DataInputStream dis = new DataInputStream(" ".getClass().getResourceAsStream("/scene/" + sheetName + "Block.bin"));
		// The count is masked to 0..255. The tile ids used in checkCollision must stay below this
		// count, or the lookup goes out of range.
		int tileCount = dis.readByte() & 0xff;
		ScreenHolder.tileFlags = new byte[tileCount];
		//Read tile attributes
		for (int index = 0; index < tileCount; index++)
		{
			ScreenHolder.tileFlags[index] = dis.readByte();
		}
		dis.close();
	}

	//Update visible area
	private static void updateViewport()
	{
		try
		{
			//Visible tile columns
			ScreenHolder.viewTileCols = (GameState.screenWidth >> 4) + 1;
			//Visible tile rows
			ScreenHolder.viewTileRows = (GameState.screenHeight >> 4) + 1;
			// One extra column is always added, so the view can show a partly scrolled tile. One
			// more is added when the screen is not a multiple of 16. A width of 240 gives 16
			// columns, and 250 gives 17.
			if (GameState.screenWidth % 16 != 0)
			{
				ScreenHolder.viewTileCols++;
			}
			if (GameState.screenHeight % 16 != 0)
			{
				ScreenHolder.viewTileRows++;
			}
			// Centers the view on ScriptSystem.interfaceCol and interfaceRow, then clamps it to the map
			// edges below.
			ScreenHolder.tileStartCol = ScriptSystem.interfaceCol - (ScreenHolder.viewTileCols >> 1);//First rendered tile - horizontal position
			ScreenHolder.tileStartRow = ScriptSystem.interfaceRow - (ScreenHolder.viewTileRows >> 1);//First rendered tile - vertical position
			//Handling to right border
			if (ScriptSystem.interfaceCol + (ScreenHolder.viewTileCols >> 1) >= ScreenHolder.mapCells[0].length)
			{
				// A view clamped at the right or bottom edge starts with a -16 offset. This is the
				// end offset that scroll() case 3 or case 1 checks.
				ScreenHolder.pixelOffsetX = -16;
				ScreenHolder.tileStartCol -= (ScreenHolder.viewTileCols >> 1) - (ScreenHolder.mapCells[0].length - ScriptSystem.interfaceCol);
				if (ScreenHolder.viewTileCols % 2 != 0)
				{
					ScreenHolder.tileStartCol--;
				}
			}
			//Handling to left border
			if (ScreenHolder.tileStartCol <= 0)
			{
				// The left check runs after the right one, so a map narrower than the view ends up
				// pinned to column 0.
				ScreenHolder.tileStartCol = 0;
				ScreenHolder.pixelOffsetX = 0;
			}
			//Handling to bottom border
			if (ScriptSystem.interfaceRow + (ScreenHolder.viewTileRows >> 1) >= ScreenHolder.mapCells.length)
			{
				ScreenHolder.pixelOffsetY = -16;
				ScreenHolder.tileStartRow -= (ScreenHolder.viewTileRows >> 1) - (ScreenHolder.mapCells.length - ScriptSystem.interfaceRow);
				if (ScreenHolder.viewTileRows % 2 != 0)
				{
					ScreenHolder.tileStartRow--;
				}
			}
			//Handling to top border
			if (ScreenHolder.tileStartRow <= 0)
			{
				ScreenHolder.tileStartRow = 0;
				ScreenHolder.pixelOffsetY = 0;
			}

			//Render map buffer
			renderMap();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	//****************************************Render map buffer**************************************//
	public static final void renderMap()
	{
		// The buffer is created only once, sized from the first view. Later maps reuse it even if
		// viewTileCols or viewTileRows change.
		if (ScreenHolder.mapBuffer == null)
		{
			//Buffer width in pixels
			ScreenHolder.bufferWidth = 16 * ScreenHolder.viewTileCols;
			//Buffer height in pixels
			ScreenHolder.bufferHeight = 16 * ScreenHolder.viewTileRows;
			//Buffer image
			ScreenHolder.mapBuffer = Image.createImage(bufferWidth, bufferHeight);
			//Buffer graphics
			ScreenHolder.mapGraphics = mapBuffer.getGraphics();
		}
		// Clears the whole buffer to black first, so cells beyond the map edge stay black.
		ScreenHolder.mapGraphics.setColor(0);
		//Reset the clip
		ScreenHolder.mapGraphics.setClip(0, 0, ScreenHolder.bufferWidth, ScreenHolder.bufferHeight);
		//Clear the buffer
		ScreenHolder.mapGraphics.fillRect(0, 0, ScreenHolder.bufferWidth, ScreenHolder.bufferHeight);
		//Initialize the ring buffer start
		ScreenHolder.ringCol = ScreenHolder.viewTileCols - 1;
		// With the ring start at the last slot, paintMap computes 0-pixel leading strips, so the
		// buffer is drawn unsplit.
		ScreenHolder.ringRow = ScreenHolder.viewTileRows - 1;

		//Visible rows
		for (int screenRow = 0; screenRow < ScreenHolder.viewTileRows && screenRow < ScreenHolder.mapCells.length && ScreenHolder.tileStartRow + screenRow < ScreenHolder.mapCells.length; screenRow++)
		{
			//Visible columns
			for (int screenCol = 0; screenCol < ScreenHolder.viewTileCols && screenCol < ScreenHolder.mapCells[0].length && ScreenHolder.tileStartCol + screenCol < ScreenHolder.mapCells[0].length; screenCol++)
			{
				ScreenHolder.mapGraphics.setClip(screenCol << 4, screenRow << 4, 16, 16);
				//Base layer
				int backTile = (ScreenHolder.mapCells[ScreenHolder.tileStartRow + screenRow][ScreenHolder.tileStartCol + screenCol] >> 8) & 0xff;
				if (backTile != 0)
				{
					ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (screenCol << 4) - ScreenHolder.tileOffsetX[backTile], (screenRow << 4) - ScreenHolder.tileOffsetY[backTile], 20);
				}
				//Overlay layer
				int overlayTile = ScreenHolder.mapCells[ScreenHolder.tileStartRow + screenRow][ScreenHolder.tileStartCol + screenCol] & 0xff;
				// Overlay values above 200 are event markers and are never drawn.
				if (overlayTile != 0 && overlayTile <= 200)
				{
					ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (screenCol << 4) - ScreenHolder.tileOffsetX[overlayTile], (screenRow << 4) - ScreenHolder.tileOffsetY[overlayTile], 20);
				}
			}
		}
	}

	//****************************************Paint the map buffer to screen**************************************//
	public static final void paintMap(Graphics g)
	{
		//Pixel size of the parts before the ring buffer start, horizontal and vertical
		int leftWidth = ScreenHolder.bufferWidth - (ScreenHolder.ringCol + 1 << 4);
		// The buffer is split at the ring start into four strips that are painted back in order.
		// For example, a 16-column buffer with ringCol 3 gives leftWidth = 256 - 64 = 192.
		int topHeight = ScreenHolder.bufferHeight - (ScreenHolder.ringRow + 1 << 4);

		//Clear the screen white
		g.setColor(-1);
		// Clears a fixed 240x320 area, whatever the screen size is.
		g.fillRect(0, 0, 240, 320);
		//Upper left part
		g.setClip(ScreenHolder.pixelOffsetX, ScreenHolder.pixelOffsetY, leftWidth, topHeight);
		g.drawImage(ScreenHolder.mapBuffer, ScreenHolder.pixelOffsetX - (ScreenHolder.ringCol + 1 << 4),
				ScreenHolder.pixelOffsetY - (ScreenHolder.ringRow + 1 << 4), 20);
		//Upper right part
		g.setClip(leftWidth + ScreenHolder.pixelOffsetX, ScreenHolder.pixelOffsetY, ScreenHolder.bufferWidth - leftWidth, topHeight);
		g.drawImage(ScreenHolder.mapBuffer, leftWidth + ScreenHolder.pixelOffsetX, ScreenHolder.pixelOffsetY - (ScreenHolder.ringRow + 1 << 4), 20);
		//Lower left part
		g.setClip(ScreenHolder.pixelOffsetX, topHeight + ScreenHolder.pixelOffsetY, leftWidth, ScreenHolder.bufferHeight - topHeight);
		g.drawImage(ScreenHolder.mapBuffer, ScreenHolder.pixelOffsetX - (ScreenHolder.ringCol + 1 << 4), topHeight + ScreenHolder.pixelOffsetY, 20);
		//Lower right part
		g.setClip(leftWidth + ScreenHolder.pixelOffsetX, topHeight + ScreenHolder.pixelOffsetY, ScreenHolder.bufferWidth - leftWidth, ScreenHolder.bufferHeight - topHeight);
		g.drawImage(ScreenHolder.mapBuffer, leftWidth + ScreenHolder.pixelOffsetX, topHeight + ScreenHolder.pixelOffsetY, 20);
	}

	//Get the view center column
	public static final int getCenterCol()
	{
		// This mirrors the centering in updateViewport, before any edge clamping.
		return ScreenHolder.tileStartCol + (ScreenHolder.viewTileCols >> 1);
	}

	//Get the view center row
	public static final int getCenterRow()
	{
		return ScreenHolder.tileStartRow + (ScreenHolder.viewTileRows >> 1);
	}

	//****************************************Tile collision test**************************************//
	public static final int checkCollision(int pixelX, int pixelY)
	{
		int xTile = 0;
		int yTile = 0;
		//Map size limit
		if (pixelX < 7 || pixelY < 7
				|| pixelX > ScreenHolder.mapPixelWidth - 7
				|| pixelY > ScreenHolder.mapPixelHeight - 7)
		{
			// Positions within 7 pixels of any map edge always count as blocked.
			return 1;
		}
		// Tests the six probe points in pairs from probeOffsets. They lie at X -7, 0 and +7, on
		// the row 16 pixels above the position and the row 1 pixel above it.
		for (byte i = 0; i < 12; i += 2)
		{
			//Probe point coordinates
			xTile = pixelX + ScreenHolder.probeOffsets[i];
			yTile = pixelY + ScreenHolder.probeOffsets[i + 1];
			//Convert to tile coordinates
			xTile >>= 4;
			yTile >>= 4;
			if (xTile >= 0 && xTile < ScreenHolder.mapCells[0].length
					&& yTile >= 0 && yTile < ScreenHolder.mapCells.length)
			{
				//Overlay values above 200 are event triggers
				if ((ScreenHolder.mapCells[yTile][xTile] & 0xff) > 200)
				{
					// An event trigger returns its value minus 200, so tile 203 returns 3. This is
					// checked before blocking, so events win over walls. A trigger value of 201
					// returns 1, the same as blocked.
					return (ScreenHolder.mapCells[yTile][xTile] & 0xff) - 200;
				}
				//Base layer blocks
				if ((ScreenHolder.tileFlags[(ScreenHolder.mapCells[yTile][xTile] >> 8) & 0xff] & 1) != 0)
				{
					// Bit 1 of a base tile's flags means it blocks movement.
					return 1;
				}
				//Overlay layer blocks
				if ((ScreenHolder.mapCells[yTile][xTile] & 0xff) <= 200
						&& (ScreenHolder.tileFlags[ScreenHolder.mapCells[yTile][xTile] & 0xff] & 2) != 0)
				{
					// Bit 2 of an overlay tile's flags means it blocks movement.
					return 1;
				}
			}
		}
		return 0;
	}

	//Redraw the overlay tiles of the 12 cells around a position
	public static final void drawNearbyTiles(Graphics g, int screenX, int screenY)
	{
		int viewCol = 0;
		int viewRow = 0;
		int mapCol = 0;
		int mapRow = 0;
		int overlayTile = 0;

		// Covers 3 columns by 4 rows around the position: the cell itself, the three rows above
		// it, and the columns on either side.
		for (int index = 0; index < 12 * 2; index += 2)
		{
			//Cell position relative to the map buffer
			viewCol = (screenX - ScreenHolder.pixelOffsetX >> 4) + ScreenHolder.neighborOffsets[index];
			viewRow = (screenY - ScreenHolder.pixelOffsetY >> 4) + ScreenHolder.neighborOffsets[index + 1];
			//map cell position
			mapCol = ScreenHolder.tileStartCol + viewCol;
			mapRow = ScreenHolder.tileStartRow + viewRow;
			if (mapCol >= 0 && mapCol < ScreenHolder.mapCells[0].length &&
					mapRow >= 0 && mapRow < ScreenHolder.mapCells.length)
			{
				//Designated render area
				g.setClip((viewCol << 4) + ScreenHolder.pixelOffsetX, (viewRow << 4) + ScreenHolder.pixelOffsetY, 16, 16);
				//Overlay tile
				overlayTile = ScreenHolder.mapCells[mapRow][mapCol] & 0xff;
				// Only tiles with a flag value below 2 are redrawn, so tiles with the bit-2 value
				// are skipped.
				if (overlayTile != 0 && overlayTile <= 200 && ScreenHolder.tileFlags[overlayTile] < 2)
				{
					g.drawImage(ScreenHolder.tileImage, (viewCol << 4) - ScreenHolder.tileOffsetX[overlayTile] + ScreenHolder.pixelOffsetX,
							(viewRow << 4) - ScreenHolder.tileOffsetY[overlayTile] + ScreenHolder.pixelOffsetY, 20);
				}
			}
		}
	}

	/**
	 * Moves the view one scrollStep in a direction: 0 is up, 1 is down, 2 is left and 3 is right.
	 * When the offset crosses a whole tile, it redraws one ring-buffer row or column. It returns
	 * false only when it cannot move further.
	 */
	public static final boolean scroll(int direction)
	{
		int j = 0;
		int slot = 0;
		//Select the scroll direction
		switch (direction)
		{
			case 0://Reveal the row above
				//Already at the top row
				if (ScreenHolder.tileStartRow <= 0)
				{
					//Move on until the offset reaches its start position
					if (ScreenHolder.pixelOffsetY != 0)
					{
						ScreenHolder.pixelOffsetY += ScreenHolder.scrollStep;
						GameScreen.moveClouds(0);
						return true;
					}
					return false;
				}
				// scrollStep must divide 16. If it does not, the offset jumps past the exact 0 and
				// -16 values that the edge checks compare against.
				ScreenHolder.pixelOffsetY += ScreenHolder.scrollStep;
				if (ScreenHolder.pixelOffsetY >= 0)
				{
					// Upward scrolling keeps the offset between -16 and 0. Crossing 0 wraps it to
					// -16 and brings in a new top row.
					ScreenHolder.pixelOffsetY = -16;//Reset the starting position
					ScreenHolder.tileStartRow--;
					//Render the new row into the ring buffer
					for (j = 0; j < ScreenHolder.viewTileCols; j++)
					{
						// Each buffer column is rotated by ringCol, so map column tileStartCol+j
						// lands in the slot that paintMap shows at screen column j.
						slot = (j + ScreenHolder.ringCol + 1) % ScreenHolder.viewTileCols;
						ScreenHolder.mapGraphics.setClip(slot << 4, ScreenHolder.ringRow << 4, 16, 16);
						ScreenHolder.mapGraphics.setColor(0);
						//Clear the cell black
						ScreenHolder.mapGraphics.fillRect(slot << 4, ScreenHolder.ringRow << 4, 16, 16);
						//Out of bounds block not processed
						if (slot < ScreenHolder.mapCells[0].length)
						{
							//Base layer
							int backTile = (ScreenHolder.mapCells[ScreenHolder.tileStartRow][ScreenHolder.tileStartCol + j] >> 8) & 0xff;
							if (backTile != 0)
							{
								ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (slot << 4) - ScreenHolder.tileOffsetX[backTile], (ScreenHolder.ringRow << 4) - ScreenHolder.tileOffsetY[backTile], 20);
							}
							//Overlay layer
							int overlayTile = ScreenHolder.mapCells[ScreenHolder.tileStartRow][ScreenHolder.tileStartCol + j] & 0xff;
							if (overlayTile != 0 && overlayTile <= 200)
							{
								ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (slot << 4) - ScreenHolder.tileOffsetX[overlayTile], (ScreenHolder.ringRow << 4) - ScreenHolder.tileOffsetY[overlayTile], 20);
							}
						}
					}

					//Move the ring buffer start row back
					ScreenHolder.ringRow = --ScreenHolder.ringRow < 0 ? ScreenHolder.viewTileRows - 1 : ScreenHolder.ringRow;
				}
				break;
			case 1://Reveal the row below
				//The map is not taller than the view
				if (ScreenHolder.viewTileRows > ScreenHolder.mapCells.length)
				{
					return false;
				}
				//Already at the bottom row
				if (ScreenHolder.tileStartRow + ScreenHolder.viewTileRows >= ScreenHolder.mapCells.length)
				{
					//Move on until the offset reaches its end position
					if (ScreenHolder.pixelOffsetY != -16)
					{
						ScreenHolder.pixelOffsetY -= ScreenHolder.scrollStep;
						GameScreen.moveClouds(1);
						return true;
					}
					return false;
				}
				ScreenHolder.pixelOffsetY -= ScreenHolder.scrollStep;
				if (ScreenHolder.pixelOffsetY <= -16)
				{
					ScreenHolder.pixelOffsetY = 0;
					//Move the ring buffer start row on
					ScreenHolder.ringRow = ++ScreenHolder.ringRow >= ScreenHolder.viewTileRows ? 0 : ScreenHolder.ringRow;
					//Render the new row into the ring buffer
					for (j = 0; j < ScreenHolder.viewTileCols; j++)
					{
						slot = (j + ScreenHolder.ringCol + 1) % ScreenHolder.viewTileCols;
						ScreenHolder.mapGraphics.setClip(slot << 4, ScreenHolder.ringRow << 4, 16, 16);
						ScreenHolder.mapGraphics.setColor(0);
						//Clear the cell black
						ScreenHolder.mapGraphics.fillRect(slot << 4, ScreenHolder.ringRow << 4, 16, 16);
						//Out of bounds block not processed
						if (slot < ScreenHolder.mapCells[0].length)
						{
							//Base layer
							int backTile = (ScreenHolder.mapCells[ScreenHolder.tileStartRow + ScreenHolder.viewTileRows][ScreenHolder.tileStartCol + j] >> 8) & 0xff;
							if (backTile != 0)
							{
								ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (slot << 4) - ScreenHolder.tileOffsetX[backTile], (ScreenHolder.ringRow << 4) - ScreenHolder.tileOffsetY[backTile], 20);
							}
							//Overlay layer
							int overlayTile = ScreenHolder.mapCells[ScreenHolder.tileStartRow + ScreenHolder.viewTileRows][ScreenHolder.tileStartCol + j] & 0xff;
							if (overlayTile != 0 && overlayTile <= 200)
							{
								ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (slot << 4) - ScreenHolder.tileOffsetX[overlayTile], (ScreenHolder.ringRow << 4) - ScreenHolder.tileOffsetY[overlayTile], 20);
							}
						}
					}

					ScreenHolder.tileStartRow++;
				}
				break;
			case 2://Reveal the column to the left
				if (ScreenHolder.tileStartCol <= 0)
				{

					if (ScreenHolder.pixelOffsetX != 0)
					{
						ScreenHolder.pixelOffsetX += ScreenHolder.scrollStep;
						GameScreen.moveClouds(2);
						return true;
					}
					return false;
				}
				ScreenHolder.pixelOffsetX += ScreenHolder.scrollStep;
				if (ScreenHolder.pixelOffsetX >= 0)
				{
					ScreenHolder.pixelOffsetX = -16;//Reset the starting position
					ScreenHolder.tileStartCol--;
					//Render the new column into the ring buffer
					for (j = 0; j < ScreenHolder.viewTileRows; j++)
					{
						slot = (j + ScreenHolder.ringRow + 1) % ScreenHolder.viewTileRows;
						ScreenHolder.mapGraphics.setClip(ScreenHolder.ringCol << 4, slot << 4, 16, 16);
						ScreenHolder.mapGraphics.setColor(0);
						//Clear the cell black
						ScreenHolder.mapGraphics.fillRect(ScreenHolder.ringCol << 4, slot << 4, 16, 16);
						//Out of bounds block not processed
						if (slot < ScreenHolder.mapCells.length)
						{
							//Base layer
							int backTile = (ScreenHolder.mapCells[ScreenHolder.tileStartRow + j][ScreenHolder.tileStartCol] >> 8) & 0xff;
							if (backTile != 0)
							{
								ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (ScreenHolder.ringCol << 4) - ScreenHolder.tileOffsetX[backTile], (slot << 4) - ScreenHolder.tileOffsetY[backTile], 20);
							}
							//Overlay layer
							int overlayTile = ScreenHolder.mapCells[ScreenHolder.tileStartRow + j][ScreenHolder.tileStartCol] & 0xff;
							if (overlayTile != 0 && overlayTile <= 200)
							{
								ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (ScreenHolder.ringCol << 4) - ScreenHolder.tileOffsetX[overlayTile], (slot << 4) - ScreenHolder.tileOffsetY[overlayTile], 20);
							}
						}
					}

					//Move the ring buffer start column back
					ScreenHolder.ringCol = --ScreenHolder.ringCol < 0 ? ScreenHolder.viewTileCols - 1 : ScreenHolder.ringCol;
				}
				break;
			case 3://Reveal the column to the right
				//The map is not wider than the view
				if (ScreenHolder.viewTileCols > ScreenHolder.mapCells[0].length)
				{
					return false;
				}
				//Already at the last column
				if (ScreenHolder.tileStartCol + ScreenHolder.viewTileCols >= ScreenHolder.mapCells[0].length)
				{
					//Move on until the offset reaches its end position
					if (ScreenHolder.pixelOffsetX != -16)
					{
						ScreenHolder.pixelOffsetX -= ScreenHolder.scrollStep;
						GameScreen.moveClouds(3);
						return true;
					}
					return false;
				}

				ScreenHolder.pixelOffsetX -= ScreenHolder.scrollStep;
				if (ScreenHolder.pixelOffsetX <= -16)
				{
					ScreenHolder.pixelOffsetX = 0;//Reset the starting position
					//Move the ring buffer start column on
					ScreenHolder.ringCol = ++ScreenHolder.ringCol >= ScreenHolder.viewTileCols ? 0 : ScreenHolder.ringCol;
					//Render the new column into the ring buffer
					for (j = 0; j < ScreenHolder.viewTileRows; j++)
					{
						slot = (j + ScreenHolder.ringRow + 1) % ScreenHolder.viewTileRows;
						ScreenHolder.mapGraphics.setClip(ScreenHolder.ringCol << 4, slot << 4, 16, 16);
						ScreenHolder.mapGraphics.setColor(0);
						// Clears the cell to black before drawing, so nothing from the earlier
						// tile is left behind.
						ScreenHolder.mapGraphics.fillRect(ScreenHolder.ringCol << 4, slot << 4, 16, 16);
						//Out of bounds block not processed
						if (slot < ScreenHolder.mapCells.length)
						{
							//Base layer
							int backTile = (ScreenHolder.mapCells[ScreenHolder.tileStartRow + j][ScreenHolder.tileStartCol + ScreenHolder.viewTileCols] >> 8) & 0xff;
							if (backTile != 0)
							{
								ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (ScreenHolder.ringCol << 4) - ScreenHolder.tileOffsetX[backTile], (slot << 4) - ScreenHolder.tileOffsetY[backTile], 20);
							}
							//Overlay layer
							int overlayTile = ScreenHolder.mapCells[ScreenHolder.tileStartRow + j][ScreenHolder.tileStartCol + ScreenHolder.viewTileCols] & 0xff;
							if (overlayTile != 0 && overlayTile <= 200)
							{
								ScreenHolder.mapGraphics.drawImage(ScreenHolder.tileImage, (ScreenHolder.ringCol << 4) - ScreenHolder.tileOffsetX[overlayTile], (slot << 4) - ScreenHolder.tileOffsetY[overlayTile], 20);
							}
						}
					}
					ScreenHolder.tileStartCol++;
				}
				break;
			default:
				break;
		}
		// Clouds are moved on every successful step, including steps that do not cross a
		// tile.
		GameScreen.moveClouds(direction);
		return true;
	}
}
