/*
 * Draws and steps frame-based animations whose data is loaded once per name and shared between
 * players. loadAnimation finds a name in the static cache or reads it from the /animationFile/
 * resources, links the player to that AnimationData and adds one to its reference count; release
 * undoes this and evicts the entry when the count reaches zero. A sequence is a list of frame
 * indices, a frame is a list of parts, and each part places one image region relative to a point,
 * mirrored about that point when its flag bytes are -1. setSequence, setFrame and nextFrame move
 * through the current sequence with wraparound, and the three draw methods render the parts of the
 * selected frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class AnimationPlayer
{
	public int					id					= 0;
	/**
	 * Index into data.sequences; setSequence wraps it with a modulo, but direct writes to this
	 * public field are not range-checked.
	 */
	public int					sequenceIndex		= 0;
	/**
	 * Position inside the current sequence rather than a frame number: the frame drawn is
	 * data.sequences[sequenceIndex][frameIndex].
	 */
	public int					frameIndex			= 0;

	public int					restSequence		= 0;															
	/**
	 * Shared with every player that loaded the same name; null until loadAnimation runs, and null
	 * again after release drops the count to zero.
	 */
	private AnimationData		data				= null;
	/**
	 * Anchor point for drawFrame and containsPoint, with posY acting as the bottom row of the hit
	 * box.
	 */
	public int					posX				= 0;
	public int					posY				= 0;
	public boolean				visible				= true;
	public boolean				enabled				= true;
	public boolean				onMap				= false;
	public boolean				finished			= false;

	public int					interactType		= 0;

	public String				animName			= "";

	public int					loadMode			= 0;
	public int					tileCol				= 0;
	public int					tileRow				= 0;

	/**
	 * Static map from animation name to AnimationData, shared by all players; loadAnimation fills
	 * it and release removes an entry when its last reference goes.
	 */
	public static Hashtable		cache				= new Hashtable();

	/**
	 * Loads or reuses the data at once, so each constructed player holds one reference until
	 * release(); a missing resource is only reported through printed stack traces and leaves
	 * arrays null.
	 */
	public AnimationPlayer(String animName, int loadMode)
	{
		this.animName = animName;
		this.loadMode = loadMode;

		load();
	}

	/**
	 * Calling this again on a player that already holds data adds a second reference to the same
	 * cached entry.
	 */
	public final void load()
	{
		loadAnimation(animName, loadMode, this);
	}

	public boolean updateOnMap()
	{
		return false;
	}

	public void moveBy(int dx, int dy, int flag)
	{
	}

	/**
	 * The hit box is 15 pixels wide and 15 tall with posY as its bottom row, bounds inclusive; for
	 * position (100, 50) it accepts x 93..107 and y 36..50.
	 */
	public final boolean containsPoint(int x, int y)
	{
		if (x >= posX - 7 && x <= posX + 7 && y >= posY - 14 && y <= posY)
		{
			return true;
		}
		return false;
	}

	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	/**
	 * Renders every part of the current frame relative to (posX, posY); part fields are region
	 * index, dx, dy and the two flags, and region fields are source x, source y, width and height.
	 * Each part is mirrored about its own point (posX+dx, posY+dy): unflipped it fills the w×h box
	 * right of and below that point, the horizontal flag moves the box to the left, and the
	 * vertical flag moves it above.
	 */
	public final void drawFrame(Graphics g)
	{
		// Every lookup chains sequence, frame, part and region, so a stored frame or region index
		// outside its array throws ArrayIndexOutOfBoundsException here.
		for (int i = 0; i < data.frames[data.sequences[sequenceIndex][frameIndex]].length; i++)
		{
			// Both flags set: rotating 180 degrees equals flipping both ways, and the bottom-right
			// anchor at the part point puts the box up and left of it.
			if (data.frames[data.sequences[sequenceIndex][frameIndex]][i][3] == -1
					&& data.frames[data.sequences[sequenceIndex][frameIndex]][i][4] == -1)
			{
				// The clip is set to the part's destination box before each draw, and it stays
				// narrowed to the last part after the loop, so later drawing on this Graphics
				// needs its own clip.
				g.setClip(posX
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						posY
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2]
								- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3]);
				g.drawRegion(data.image, data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3],
						Sprite.TRANS_ROT180, posX
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][1],
						posY + data.frames[data.sequences[sequenceIndex][frameIndex]][i][2],
						Graphics.BOTTOM | Graphics.RIGHT);
			}
			else if (data.frames[data.sequences[sequenceIndex][frameIndex]][i][4] == -1)
			{
				// Vertical flag only: TRANS_MIRROR_ROT180 is a vertical mirror, and the
				// bottom-left anchor puts the box above the point.
				g.setClip(posX + data.frames[data.sequences[sequenceIndex][frameIndex]][i][1],
						posY
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2]
								- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3]);
				g.drawRegion(data.image, data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3],
						Sprite.TRANS_MIRROR_ROT180, posX + data.frames[data.sequences[sequenceIndex][frameIndex]][i][1],
						posY + data.frames[data.sequences[sequenceIndex][frameIndex]][i][2], Graphics.BOTTOM
								| Graphics.LEFT);
			}
			else if (data.frames[data.sequences[sequenceIndex][frameIndex]][i][3] == -1)
			{
				// Horizontal flag only: TRANS_MIRROR with a top-right anchor puts the box to the
				// left of the point.
				g.setClip(posX
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						posY + data.frames[data.sequences[sequenceIndex][frameIndex]][i][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3]);
				g.drawRegion(data.image, data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3],
						Sprite.TRANS_MIRROR, posX + data.frames[data.sequences[sequenceIndex][frameIndex]][i][1],
						posY + data.frames[data.sequences[sequenceIndex][frameIndex]][i][2], Graphics.TOP
								| Graphics.RIGHT);
			}
			else
			{
				// Unflipped parts skip drawRegion; only this clip selects the region out of the
				// whole image drawn next.
				g.setClip(posX + data.frames[data.sequences[sequenceIndex][frameIndex]][i][1], posY
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3]);
				// The image is offset by the region's source corner so that corner lands on the
				// part point. Example: region {32, 16, 10, 12}, part dx -5, dy -12 and position
				// (100, 50) give clip (95, 38, 10, 12) and image origin (63, 22), so image pixel
				// (32, 16) appears at (95, 38).
				g.drawImage(data.image, posX + data.frames[data.sequences[sequenceIndex][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][0], posY
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][1], 0);
			}
		}
	}

	/**
	 * Uses the same boxes and clipping as drawFrame, but around (x, y) instead of posX and posY;
	 * flipped parts go through MathUtil.drawRegion, which gets the box's top-left corner and the
	 * code 3, 1 or 2 for both flags, the vertical flag alone or the horizontal flag alone.
	 */
	public final void drawFrameAt(Graphics g, int x, int y)
	{
		for (int i = 0; i < data.frames[data.sequences[sequenceIndex][frameIndex]].length; i++)
		{
			if (data.frames[data.sequences[sequenceIndex][frameIndex]][i][3] == -1
					&& data.frames[data.sequences[sequenceIndex][frameIndex]][i][4] == -1)
			{
				g.setClip(x
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						y + data.frames[data.sequences[sequenceIndex][frameIndex]][i][2]
								- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3]);
				// The destination is the box's top-left corner, (x+dx-w, y+dy-h), the same corner
				// the clip starts at.
				MathUtil.drawRegion(g, data.image, data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3], x
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][1]
								- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2], y
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2]
								- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3], 3);
			}
			else if (data.frames[data.sequences[sequenceIndex][frameIndex]][i][4] == -1)
			{
				g.setClip(x + data.frames[data.sequences[sequenceIndex][frameIndex]][i][1], y
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3]);
				// Destination (x+dx, y+dy-h): the box sits above the part point.
				MathUtil.drawRegion(g, data.image, data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3], x
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][1], y
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2]
								- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3], 1);
			}
			else if (data.frames[data.sequences[sequenceIndex][frameIndex]][i][3] == -1)
			{
				g.setClip(x
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						y + data.frames[data.sequences[sequenceIndex][frameIndex]][i][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3]);
				// Destination (x+dx-w, y+dy): the box sits left of the part point.
				MathUtil.drawRegion(g, data.image, data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3], x
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][1]
								- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2], y
								+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2], 2);
			}
			else
			{
				g.setClip(x + data.frames[data.sequences[sequenceIndex][frameIndex]][i][1], y
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][3]);
				// Unflipped parts use the same offset image plus clip as drawFrame.
				g.drawImage(data.image, x + data.frames[data.sequences[sequenceIndex][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][0], y
						+ data.frames[data.sequences[sequenceIndex][frameIndex]][i][2]
						- data.regions[data.frames[data.sequences[sequenceIndex][frameIndex]][i][0]][1], 0);
			}
		}
	}

	/**
	 * Draws frame frameIndex of sequence index at (x, y) without touching sequenceIndex, so
	 * frameIndex must also be valid within sequence index; the four part cases match drawFrame and
	 * use Graphics.drawRegion.
	 */
	public final void drawSequenceAt(Graphics g, int x, int y, int index)
	{
		// Each part replaces this full-size clip, so it stays in effect only when the frame has no
		// parts.
		g.setClip(0, 0, 240, 320);

		for (int i = 0; i < data.frames[data.sequences[index][frameIndex]].length; i++)
		{
			if (data.frames[data.sequences[index][frameIndex]][i][3] == -1
					&& data.frames[data.sequences[index][frameIndex]][i][4] == -1)
			{
				g.setClip(x
						+ data.frames[data.sequences[index][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						y + data.frames[data.sequences[index][frameIndex]][i][2]
								- data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3]);
				g.drawRegion(data.image, data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3],
						Sprite.TRANS_ROT180, x
								+ data.frames[data.sequences[index][frameIndex]][i][1], y
								+ data.frames[data.sequences[index][frameIndex]][i][2], Graphics.BOTTOM
								| Graphics.RIGHT);
			}
			else if (data.frames[data.sequences[index][frameIndex]][i][4] == -1)
			{
				g.setClip(x + data.frames[data.sequences[index][frameIndex]][i][1], y
						+ data.frames[data.sequences[index][frameIndex]][i][2]
						- data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3]);
				g.drawRegion(data.image, data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3],
						Sprite.TRANS_MIRROR_ROT180, x + data.frames[data.sequences[index][frameIndex]][i][1], y
								+ data.frames[data.sequences[index][frameIndex]][i][2], Graphics.BOTTOM
								| Graphics.LEFT);
			}
			else if (data.frames[data.sequences[index][frameIndex]][i][3] == -1)
			{
				g.setClip(x
						+ data.frames[data.sequences[index][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						y + data.frames[data.sequences[index][frameIndex]][i][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3]);
				g.drawRegion(data.image, data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][0],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][1],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3],
						Sprite.TRANS_MIRROR, x
								+ data.frames[data.sequences[index][frameIndex]][i][1], y
								+ data.frames[data.sequences[index][frameIndex]][i][2], Graphics.TOP
								| Graphics.RIGHT);
			}
			else
			{
				g.setClip(x + data.frames[data.sequences[index][frameIndex]][i][1], y
						+ data.frames[data.sequences[index][frameIndex]][i][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][2],
						data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][3]);
				g.drawImage(data.image, x + data.frames[data.sequences[index][frameIndex]][i][1]
						- data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][0], y
						+ data.frames[data.sequences[index][frameIndex]][i][2]
						- data.regions[data.frames[data.sequences[index][frameIndex]][i][0]][1], 0);
			}
		}
	}

	/**
	 * Wraps the index and restarts at frame 0, because the old frameIndex may exceed the new
	 * sequence's length; with 3 sequences, setSequence(4) selects 1. A negative argument keeps a
	 * negative remainder.
	 */
	public final void setSequence(int sequenceIndex)
	{
		this.sequenceIndex = sequenceIndex % data.sequences.length;
		frameIndex = 0;
	}

	/**
	 * Wraps against the current sequence's length, so call setSequence first when changing both;
	 * with length 4, setFrame(6) gives 2.
	 */
	public final void setFrame(int frameIndex)
	{
		this.frameIndex = frameIndex % data.sequences[sequenceIndex].length;
	}

	public final int getFrameCount()
	{
		return data.sequences[sequenceIndex].length;
	}

	public final boolean isLastFrame()
	{
		if (frameIndex == data.sequences[sequenceIndex].length - 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Advances with wraparound and reports whether the new position is the last one; with length
	 * 4, moving from 2 to 3 returns true and moving from 3 to 0 returns false. A one-frame
	 * sequence returns true on every call.
	 */
	public final boolean nextFrame()
	{
		frameIndex++;
		frameIndex %= data.sequences[sequenceIndex].length;

		if (frameIndex == data.sequences[sequenceIndex].length - 1)
		{
			return true;
		}
		return false;
	}

	public final boolean isFirstFrame()
	{
		if (frameIndex == 0)
		{
			return true;
		}
		return false;
	}

	public void release()
	{
		// When other references remain, this player keeps its data link, so a second release on
		// the same player lowers the shared count again.
		if (data != null)
		{
			// refCount is shared by all players of this name; only the release that brings it to
			// zero frees the arrays and image.
			if (--data.refCount == 0)
			{
				data.clear();

				// clear() keeps name, so the key is still there to use; removing the entry makes
				// the next load of this name read the files again instead of getting the emptied
				// object.
				cache.remove(data.name);

				// With data null, the draw and frame methods throw NullPointerException until
				// load() links the player again.
				data = null;
				System.gc();
			}
		}
	}

	/**
	 * The cache is keyed by name only, so loadMode matters just on the first request: a name first
	 * loaded with mode 1 is later returned without regions or image even for mode 0.
	 */
	public final static void loadAnimation(String animName, int loadMode, AnimationPlayer player)
	{
		AnimationData data = null;
		if (cache.containsKey(animName))
		{
			data = (AnimationData) cache.get(animName);
		}
		else
		{
			data = new AnimationData();
			data.name = animName;
			// The entry is cached before the files are read, so a failed read still leaves it in
			// the map with whatever arrays were filled.
			cache.put(animName, data);

			// The resources read are path + "Head.x" for regions, path + ".x" for frames and
			// sequences, and path + ".png" for the image.
			String path = "/animationFile/" + animName;

			switch (loadMode)
			{
				// Full load: the draw methods need regions and image as well as frames and
				// sequences.
				case 0:
					loadHeader(path, data);
					loadBody(path, data);
					data.image = MathUtil.loadImage(path + ".png");
					break;

				// Body only: stepping through sequences and frames works, but regions and image
				// stay null, so drawing a frame with parts throws NullPointerException. Any other
				// mode caches an entry with nothing loaded.
				case 1:
					loadBody(path, data);
					break;
			}
		}
		player.data = data;
		// Counted for every caller, whether the data was cached or new, so a new entry starts at
		// 1.
		player.data.refCount++;
	}

	private final static void loadHeader(String path, AnimationData data)
	{
		int i = 0;
		// If the resource is missing, the stream is null and the first readShort throws
		// NullPointerException, which the catch below prints, leaving regions null.
		InputStream is = new Object().getClass().getResourceAsStream(path + "Head.x");
		DataInputStream dis = new DataInputStream(is);

		try
		{
			// Layout: a short count, then four big-endian shorts per region, for source x, source
			// y, width and height.
			data.regions = new short[dis.readShort()][4];
			for (i = 0; i < data.regions.length; i++)
			{
				data.regions[i][0] = dis.readShort();
				data.regions[i][1] = dis.readShort();
				data.regions[i][2] = dis.readShort();
				data.regions[i][3] = dis.readShort();
			}

			dis.close();

			System.gc();
		}
		catch (Exception e)
		{
			// Errors are only printed; a file that ends early leaves the remaining regions as
			// zeros.
			e.printStackTrace();
		}
	}

	/**
	 * Layout: a short frame count; for each frame a short part count, and for each part three
	 * shorts and two bytes; then a short sequence count, and for each sequence a short length and
	 * that many shorts. Example: a frame with 2 parts takes 2 + 2×8 = 18 bytes.
	 */
	private final static void loadBody(String path, AnimationData data)
	{
		int i = 0, j = 0;
		InputStream is = new Object().getClass().getResourceAsStream(path + ".x");
		DataInputStream dis = new DataInputStream(is);

		try
		{
			// each frame part: region index, x offset, y offset, horizontal flip flag, vertical flip flag (-1 = flipped)
			data.frames = new short[dis.readShort()][][];
			for (i = 0; i < data.frames.length; i++)
			{
				data.frames[i] = new short[dis.readShort()][5];
				for (j = 0; j < data.frames[i].length; j++)
				{
					data.frames[i][j][0] = dis.readShort();
					data.frames[i][j][1] = dis.readShort();
					data.frames[i][j][2] = dis.readShort();
					// readByte is signed, so a stored byte 0xFF becomes the -1 that the draw
					// methods test.
					data.frames[i][j][3] = dis.readByte();
					data.frames[i][j][4] = dis.readByte();
				}
			}

			data.sequences = new short[dis.readShort()][];
			for (i = 0; i < data.sequences.length; i++)
			{
				// Entries are indices into data.frames and are not checked against its length.
				data.sequences[i] = new short[dis.readShort()];
				for (j = 0; j < data.sequences[i].length; j++)
				{
					data.sequences[i][j] = dis.readShort();
				}
			}

			dis.close();

			System.gc();
		}
		catch (Exception e)
		{
			// Failures are only printed; a failure in the frame section leaves sequences null.
			e.printStackTrace();
		}
	}
}
