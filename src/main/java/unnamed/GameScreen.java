/*
 * Runs the field part of the game: it restores a saved game or starts a new scene in numbered load
 * stages, then on each tick sends keys, updates and drawing to the map walker, scripts, menus,
 * battle, world map, item bag or shop, chosen by phase and screenMode. Static tables read from
 * resource files when the class initialises feed the other screens. Nearly all state sits in
 * static fields shared with ScriptSystem, ScreenHolder, FightScene and GameMenu. Screen changes
 * set inTransition and transitionStep: paint draws a black frame and advances the step, update
 * does the switch on the next tick and sets step 1, and paint's next black frame ends the
 * transition.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene {

	/**
	 * Six shorts per row, read from XExpre; expressionNames holds the two strings read for the
	 * same row.
	 */
	public static short[][] expressionTable = null;
	public static String[][] expressionNames = null;
	/**
	 * One byte per mission flag, filled from a save or by loadMission. Entries 11 to 20 belong to
	 * the ten world-map cities: 0 refuses entry, 1 shows the blinking marker, and 1 or more allows
	 * entry. An exit whose trigger flag is 5 is hidden.
	 */
	public static byte[] missionData = null;
	/**
	 * Pairs of strings: the even index holds the text before the first comma of an entry, the odd
	 * index holds the rest.
	 */
	public static String[] missionList = null;
	/**
	 * Seven shorts per skill; the first two come from single bytes in the file.
	 */
	public static short[][] skillTable = null;
	public static String[] skillNames = null;

	/**
	 * Rows of ten shorts; the row count is read separately from the name count, so the two arrays
	 * can differ in length.
	 */
	public static short[][] bugbearTable = null;
	public static String[] bugbearNames = null;

	public static String[] heroNames = { "段子羽", "张宇真", "史青" };
	/**
	 * Eight bytes per row, read from XSmeltList.
	 */
	public static byte[][] smeltTable = null;
	public static byte facing = 0;// 朝向,0下,1上,2右,3左
	private static boolean sequencePending = false; // 按键后需要更新动画序列
	/**
	 * Kept sorted by posY so paint draws from back to front; spriteBuffer keeps the unsorted load
	 * order of heroes, then exits, then monsters.
	 */
	public static AnimationPlayer[] sprites = null; // 场景sprite图数组
	public static AnimationPlayer[] spriteBuffer = null;// 精灵图数组缓存
	public static Hero[] heroes = null; // 角色数组
	public static Exit[] exits = null; // 出入口
	public static Chaser[] bugbears = null;// 可追踪怪物精灵数组
	public static AnimationPlayer[] effects = null; // 特效精灵数组,为出入口特效
	public static boolean canTriggerBattle = true; // 是否进入战斗判定开关
	public static int phase = 0;// 0地图,1脚本,3游戏菜单,4战斗,5世界地图,6物品,7商店
	public static int screenMode = 0; // 0场景,4战斗,5世界地图
	public static boolean inTransition = false;// 正处在全屏切换当中
	public static int transitionStep = 0;// 切换的子状态
	/**
	 * 1 is steady rain. -2 starts a flash: a white frame, then -1 and 0 each skip the overlay for
	 * one frame before it returns to 1.
	 */
	public static int rainState = 0;
	public static Image[] rainImages = null;
	/**
	 * For rain, row 0 holds x,y pairs whose upper 16 bits keep the reset start point, and row 1
	 * holds two random values per drop. For clouds, each row is x, y, speed.
	 */
	public static int[][] rainDrops = null;
	public static AnimationPlayer rainSprite = null;
	public static int rainRange = 0;
	/**
	 * Ten x,y pairs where the splash sprite is drawn; rainRange is the number of 20x10 cells they
	 * are picked from.
	 */
	public static short[] rainPositions = null;
	public static int partySize = 1;
	public static int weather = 0;
	private DataInputStream reader = null;
	private byte[] readBuffer = null;
	public static String message = "";
	public static AnimationPlayer alertMarker = null;// 感叹号精灵
	public static AnimationPlayer heroSprite = null;// 地图人的精灵
	public static Image[] mapImages = null;// 0世界地图,1世界地点
	/**
	 * World-map collision grid of 16-pixel cells, indexed [row][column]; the value 1 blocks
	 * movement.
	 */
	private static byte[][] mapGrid = null;
	public static int currentCity = 0;// 当前所在城市,-1为不在城市
	/**
	 * Two values per city, read at 2*city and 2*city+1 and passed with the city index to
	 * MathUtil.drawFrame for the city name image.
	 */
	public static int[] cityIconOffsets = { 206, 149, 178, 220, 66, 230, 52, 115, 135, 123, 69, 56, 35, 7, 102, 0, 127, 53, 184, 1 };
	public static int[][] cityAreas = { { 165, 165, 48, 27, 1, 2 }, { 135, 217, 72, 80, 5, 1 },
			{ 9, 232, 75, 60, 31, 1 }, { 6, 133, 63, 64, 43, 1 }, { 107, 138, 31, 45, 53, 1 },
			{ 16, 70, 71, 54, 64, 1 }, { 14, 19, 24, 36, 71, 1 }, { 120, 0, 24, 19, 76, 1 },
			{ 107, 60, 22, 28, 81, 1 }, { 203, 0, 32, 64, 91, 1 } };// 城市区域:左,上,宽,高,进入的地图,出场位置
	public static int[][] cityLevels = { { 1 }, { 5, 6 }, { 31, 33 }, { 43 }, { 51, 53, 63 }, { 62, 64 }, { 71 },
			{ 76 }, { 81, 83 }, { 91 } };// 每个城市包含的地图编号
	/**
	 * Increases once per non-transition tick and wraps to 0 after passing 1000000.
	 */
	public static int tickCounter = 0;
	private static boolean moveToggle = false;// 受阻时绕行方向来回切换
	/**
	 * Four x,y offsets from heroSprite that isBlocked tests: (-4,-4), (4,-4), (-4,0) and (4,0).
	 */
	private static byte[] probeOffsets = new byte[] { -4, -4, 4, -4, -4, 0, 4, 0 };
	/**
	 * Six x,y offsets around a probed point that findInteractable tests against each exit.
	 */
	private static byte[] neighborOffsets = new byte[] { -8, -4, 8, -4, -8, 2, 8, 2, 0, -4, 0, 2 };
	/**
	 * Sized from the screen width in loadSkills; element 0 is cleared after every transition and
	 * element 1 holds screenHeight/16.
	 */
	public static byte[] scratchBuffer = null;

	static {
		// The tables load once, at class initialisation. A loader that fails prints a message and
		// leaves its table null or partly filled. loadSkills also sizes scratchBuffer from
		// whatever screen size GameState holds at that moment.
		loadExpressions();
		loadMissionList();
		loadSkills();
		loadBugbears();
		loadSmeltList();
	}

	/**
	 * The controller is kept so world-map city entry can call changeScene.
	 */
	public GameScreen(Controller manager) {
		this.manager = manager;
	}

	// 返回true表示全部加载步骤已完成
	public final boolean loadStep() {
		// Called repeatedly with the inherited stage counter, which goes up by one on every call
		// until stage 16 returns true. With a save slot set, stages 0, 3, 5, 6, 7, 9 and 10 read
		// the save and the others skip straight to the common stages 11 to 16. Stage 10 clears
		// saveSlot, so stages 11 onward take the else branch.
		int index;
		if (GameState.saveSlot != 0) {
			try {
				switch (stage) {
				case 0:
					phase = 0;
					weather = 0;
					readBuffer = FileUtil.readSave(GameState.saveSlot);
					reader = new DataInputStream(new ByteArrayInputStream(readBuffer));
					break;
				case 10:
					// Clearing the slot here makes every later stage, and any later load, take the
					// new-scene path.
					GameState.saveSlot = 0;
					break;
				case 3:
					// The save holds, in read order: scene int, interface column int, interface
					// row int, weather byte, music byte, the hero blocks, the item block, mission
					// flags, then tasks. The stages must keep this order to stay aligned with the
					// bytes.
					GameState.sceneId = reader.readInt();
					GameState.entryPoint = -1;
					ScriptSystem.loadScene();
					ScriptSystem.interfaceCol = reader.readInt();
					ScriptSystem.interfaceRow = reader.readInt();

					weather = reader.readByte();
					ScriptSystem.musicId = reader.readByte();

					// Weather resources depend on the restored weather, so they are built only
					// after it has been read.
					loadWeather(weather);
					break;
				case 5:
					partySize = 0;
					// heroes must already exist here; load reads one fixed-size block per
					// hero in array order.
					for (int i = 0; i < heroes.length; i++) {
						heroes[i].load(reader);
					}
					break;
				case 6:
					// Item count and medicine row count are shorts, then four shorts per item,
					// then gold as an int.
					GameMenu.itemCount = reader.readShort();
					GameMenu.medicineRowCount = reader.readShort();
					GameMenu.items = null;
					GameMenu.items = new short[GameMenu.itemCount][4];
					for (index = 0; index < GameMenu.itemCount; index++) {
						for (int j = 0; j < 4; j++) {
							GameMenu.items[index][j] = reader.readShort();
						}
					}
					GameMenu.gold = reader.readInt();
					break;
				case 9:
					// Task count is one signed byte, so more than 127 tasks would read as
					// negative.
					GameMenu.taskCount = reader.readByte();
					GameMenu.taskList = null;
					GameMenu.taskList = new byte[GameMenu.taskCount];
					for (index = 0; index < GameMenu.taskCount; index++) {
						GameMenu.taskList[index] = reader.readByte();
					}
					break;
				case 7:
					// A short count followed by that many flag bytes; the array replaces whatever
					// loadMission loaded.
					short missionCount = reader.readShort();
					missionData = null;
					missionData = new byte[missionCount];
					for (index = 0; index < missionCount; index++) {
						missionData[index] = reader.readByte();
					}

					break;
				}
			} catch (Exception exc) {
				// A read error is only printed; the stage still advances, so loading carries on
				// with whatever was read.
				exc.printStackTrace();
			} finally {
				// This runs after every save stage. Closing the DataInputStream only closes a
				// ByteArrayInputStream, which has no effect, so later stages keep reading the same
				// bytes even though readBuffer is cleared.
				try {
					if (reader != null) {
						readBuffer = null;
						reader.close();
					}
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		} else {
			// A new scene uses the sceneId and entryPoint already set in GameState.
			switch (stage) {
			case 0:
				phase = 0;
				weather = 0;
				break;
			case 1:
				ScriptSystem.loadScene();
				break;
			}
		}
		switch (stage) {
		case 11:
			ScreenHolder.loadMap();
			break;
		case 12:
			updateExits();
			break;
		case 13:
			// Walks the party as a linked list through nextId, starting at hero 0 and stopping
			// at -1, and stacks every member on the leader's position, sequence and frame.
			// partySize ends up as the party size.
			int member = 0;
			partySize = 0;
			while (member != -1) {
				heroes[member].hasPendingMoves = false;
				heroes[member].moveCount = 0;
				heroes[member].setPosition(heroes[0].tileCol, heroes[0].tileRow);
				heroes[member].setSequence(heroes[0].sequenceIndex);
				heroes[member].setFrame(heroes[0].frameIndex);
				heroes[member].enabled = true;
				heroes[member].onMap = true;
				heroes[member].updateOnMap();
				partySize++;
				member = heroes[member].nextId;
			}
			break;
		case 14:
			// Scans every map cell's low byte for spawn markers. 221 to 230 create a Chaser with
			// actor id marker-221 (229 gives actor 8), and 231 to 238 create an exit arrow with
			// sequence marker-231 (233 gives sequence 2). A used marker's low byte is cleared;
			// markers beyond the capacity of bugbears or effects stay in the cell.
			int marker, row, col, bugbearIndex = 0, arrowIndex = 0;
			effects = new AnimationPlayer[ScriptSystem.objectTable.length];
			for (row = 0; row < ScreenHolder.mapCells.length; row++) {// 行
				for (col = 0; col < ScreenHolder.mapCells[row].length; col++) {// 列
					marker = ScreenHolder.mapCells[row][col] & 0xFF;
					if ((marker < 221) || (marker > 230)) {
						if ((marker >= 231) && (marker <= 238)) {
							int direction = marker - 231;
							if (arrowIndex < effects.length) {
								effects[arrowIndex] = new Exit("exitArrow", 0);
								effects[arrowIndex].setSequence(direction);
								effects[arrowIndex].onMap = true;
								effects[arrowIndex].setPosition(col, row);
								ScreenHolder.mapCells[row][col] &= 0xFF00;
								arrowIndex++;
							}
						}
					} else {
						int actorId = marker - 221;// 怪物精灵编号
						// Monsters are created only if bugbears was already allocated before this
						// stage.
						if (bugbears != null) {
							if (bugbearIndex < bugbears.length) {
								bugbears[bugbearIndex] = new Chaser("bugbear", 0, actorId);
								bugbears[bugbearIndex].setPosition(col, row);
								// Monster ids start at 300, which paint and the depth sort
								// use to tell monsters apart from other sprites.
								bugbears[bugbearIndex].id = 300 + bugbearIndex;
								ScreenHolder.mapCells[row][col] &= 0xFF00;
								bugbearIndex++;
							}
						}
					}
				}
			}
			break;
		case 15:
			// Builds the draw list as heroes, then exits, then monsters, copies it to spriteBuffer
			// before any sorting, and refreshes each sprite's onMap state.
			int heroLen = heroes == null ? 0 : heroes.length;
			int bugbearLen = bugbears == null ? 0 : bugbears.length;
			int exitLen = exits == null ? 0 : exits.length;
			sprites = new AnimationPlayer[heroLen + bugbearLen + exitLen];
			spriteBuffer = new AnimationPlayer[heroLen + bugbearLen + exitLen];
			int spriteIndex = 0;
			if (heroLen != 0) {
				for (int i = 0; i < heroes.length; i++) {
					sprites[i] = heroes[i];
				}
				spriteIndex += heroLen;
			}
			if (exitLen != 0) {
				System.arraycopy(exits, 0, sprites, spriteIndex, exits.length);
				spriteIndex += exitLen;
			}
			if (bugbearLen != 0) {
				System.arraycopy(bugbears, 0, sprites, spriteIndex, bugbears.length);
			}
			System.arraycopy(sprites, 0, spriteBuffer, 0, spriteBuffer.length);
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].updateOnMap();
			}

			break;
		case 16:
			// Last stage: the first depth sort runs, the scene's music is set to musicId + ".mid",
			// and it starts only when sound is on. No stage++ follows, so later calls repeat this
			// stage.
			updateSprites();
			GameState.soundPlayer.soundName = ScriptSystem.musicId + ".mid";
			if (GameState.soundOn) {
				GameState.soundPlayer.stop();
				GameState.soundPlayer.prepare(0, -1);
				GameState.soundPlayer.play();
			}
			return true;// 最后一个加载步骤
		}
		stage++;
		return false;
	}

	/**
	 * An exit is active (onMap == true) unless one of its triggers points at a mission flag equal
	 * to 5. triggerData holds groups of three and only the first entry of each group is read.
	 */
	public static void updateExits() {
		int i, j, triggerLength;
		for (i = 0; i < exits.length; i++) {
			triggerLength = exits[i].triggerData.length;
			exits[i].onMap = true;
			for (j = 0; j < triggerLength; j = j + 3) {
				if (missionData[exits[i].triggerData[j]] == 5) {
					exits[i].onMap = false;
					break;
				}
			}
		}
	}

	/**
	 * Keys are ignored during a transition. Otherwise sequencePending is set so the next move
	 * reapplies the walking sequence, and the key goes to the handler for the current phase.
	 */
	public final void onKeyPressed(int key) {

		if (!inTransition) {
			sequencePending = true;
			switch (phase) {
			case 0:
				switch (key) {
				// On the map, -6 opens the game menu at subState 0 and '7' at subState 2, both
				// with page 6; '1' and '3' open the item bag in modes 1 and 2.
				case -6:
					GameMenu.arrowFrame = 0;
					GameMenu.subState = 0;
					GameMenu.page = 6;
					phase = 3;
					break;
				case '1':
					ItemMenu.show(1);
					phase = 6;
					break;
				case '3':
					ItemMenu.show(2);
					phase = 6;
					break;
				case '7':
					GameMenu.arrowFrame = 0;
					GameMenu.subState = 2;
					GameMenu.page = 6;
					phase = 3;
					break;
				}
				break;
			case 1:
				ScriptSystem.handleKey(key);
				break;
			case 3:
				GameMenu.handleKey(key);
				break;
			case 4:
				FightScene.handleKey(key);
				break;
			case 5:
				// On the world map only the normalised code -5 acts, and only while standing on a
				// city.
				switch (KeyState.normalizeKeyCode(key)) {
				case -5:
					if (currentCity != -1) {
						// A closed city (flag 0) shows the message and returns without clearing
						// it, so the next key press only clears it. message is only ever assigned
						// string literals, which are interned, so comparing by reference with ""
						// works.
						if (message == "" && missionData[currentCity + 11] == 0) {
							message = "不可以进入";
							return;
						}
						if (missionData[currentCity + 11] >= 1) {
							// Enters the city's first map; city 1 gives scene 5, entry point 1.
							GameState.sceneId = cityAreas[currentCity][4];
							GameState.entryPoint = cityAreas[currentCity][5];
							manager.changeScene(4);
						}
					}
					break;
				default:
					break;
				}
				message = "";
				break;
			case 6:
				ItemMenu.handleKey(key);
				break;
			case 7:
				ShopMenu.onKey(key);
				break;
			}
		}

	}

	/**
	 * Any release also re-arms the walking sequence update.
	 */
	public final void onKeyReleased(int key) {
		if (!inTransition) {
			sequencePending = true;
		}
	}

	/**
	 * Draw order: the scene, then weather (scene only), then the phase overlay, then the
	 * transition fill on top. The transition steps are advanced here in paint, and update acts on
	 * the new step on the next tick.
	 */
	public final void paint(Graphics g) {
		int i;
		// 脚本震屏:奇数帧整屏偏移
		if (phase == 1 && ScriptSystem.shaking && ScriptSystem.shakeOffsets[3] % 2 != 0) {
			// The shake offset is not undone in this method, so it applies to everything drawn
			// later in this call.
			g.translate(ScriptSystem.shakeOffsets[0], ScriptSystem.shakeOffsets[1]);
		}

		switch (screenMode) {
		case 0:// map
			ScreenHolder.paintMap(g);
			if (phase != 1) {
				if (effects != null) {
					// Exit arrow effects advance one frame per paint and are hidden during
					// scripts.
					for (i = 0; i < effects.length; i++) {
						if (effects[i] != null) {// 特效可能为空
							effects[i].nextFrame();
							effects[i].updateOnMap();
							effects[i].drawFrame(g);
						}
					}
				}
			}
			// 脚本状态下不显示怪物
			for (i = 0; i < sprites.length; i++) {
				// In phase 1, sprites with id >= 300 (the monsters) are hidden; the tiles
				// near each sprite are redrawn so foreground tiles cover it.
				if (sprites[i].onMap && sprites[i].visible) {
					if (sprites[i].id < 300 || phase != 1) {
						sprites[i].drawFrame(g);
						ScreenHolder.drawNearbyTiles(g, sprites[i].posX, sprites[i].posY);
					}
				}
			}
			break;
		case 4:
			FightScene.paint(g);
			break;
		case 5:
			// World map: background, the current city's name, the hero, then a marker on each city
			// whose flag is 1, centred in its area.
			g.drawImage(mapImages[0], 0, 0, g.TOP | g.LEFT);
			if (currentCity != -1) {
				// currentCity << 1 selects the pair of cityIconOffsets for that city, so city 2
				// uses entries 4 and 5.
				MathUtil.drawFrame(g, mapImages[1], currentCity, cityIconOffsets[currentCity << 1],
						cityIconOffsets[(currentCity << 1) + 1], 18, 64);
			}

			heroSprite.drawFrame(g);

			for (i = 0; i < 10; i++) {
				// City 0's area (165,165,48,27) puts the marker at (165+24, 165+13) = (189,178).
				if (missionData[i + 11] == 1) {
					alertMarker.drawFrameAt(g, cityAreas[i][0] + (cityAreas[i][2] >> 1), cityAreas[i][1]
							+ (cityAreas[i][3] >> 1));
				}
			}
			alertMarker.nextFrame();
			// The message panel is 160x30, centred on the screen; the clip is widened first so it
			// is not cut off.
			if (message != "") {
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				MathUtil.drawPanel(g, 0x372015, 0x6E3612, 0xFFF685, 0x994E35, GameState.centerX - 80, GameState.centerY - 20, 160,
						30);
				g.setColor(0xFFFFFF);
				g.drawString(message, GameState.centerX, GameState.centerY - 14, g.HCENTER | g.TOP);
			}
			break;
		}
		if (screenMode == 0) {
			paintWeather(g, weather);
		}

		switch (phase) {
		case 1:// scripts
			ScriptSystem.paint(g);
			break;
		case 6:// items
			// Centres the item bag's 176x208 area: on a 240x320 screen the offset is (32,56). The
			// translate is undone afterwards so later drawing is unaffected.
			g.translate((GameState.screenWidth - 176) >> 1, (GameState.screenHeight - 208) >> 1);
			ItemMenu.paint(g);
			g.translate(-((GameState.screenWidth - 176) >> 1), -((GameState.screenHeight - 208) >> 1));
			break;
		case 7:// shop
			g.translate((GameState.screenWidth - 187) >> 1, (GameState.screenHeight - 215) >> 1);
			ShopMenu.paint(g);
			g.translate(-((GameState.screenWidth - 187) >> 1), -((GameState.screenHeight - 215) >> 1));
			break;
		case 3:// menu
			// The menu is drawn with its origin 94 left of and 107 above the screen centre; while
			// page is 6 nothing is drawn.
			g.translate(GameState.centerX - 94, GameState.centerY - 107);
			if ((GameMenu.page != 6)) {
				GameMenu.paint(g);
			}
			g.translate(-GameState.centerX + 94, -GameState.centerY + 107);
			break;
		}
		if (inTransition) {
			// Each paint draws black and moves one step along a chain: 0 to 4, 7 to 8, 10 to 11.
			// Step 4 then goes to 2 (phase 0), 3 (phase 4) or 5 (phase 1), and step 8 goes to 6.
			// Steps 2, 3, 5, 6 and 11 wait for update, which sets 1; step 1 draws one last black
			// frame and ends the transition.
			switch (transitionStep) {
			case 1:
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				transitionStep = 0;
				inTransition = false;
				break;
			case 11:// worldMap
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				break;
			case 0:
			case 7:
			case 10:
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				if (transitionStep == 7) {
					transitionStep = 8;
				} else if (transitionStep == 0) {
					transitionStep = 4;
				} else if (transitionStep == 10) {
					transitionStep = 11;
				}
				break;
			case 4:
			case 8:
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				if (transitionStep == 8) {
					transitionStep = 6;
				} else if (phase == 4) {
					transitionStep = 3;
				} else if (phase == 1) {
					transitionStep = 5;
				} else if (phase == 0) {
					transitionStep = 2;
				}
				break;
			}
		}
	}

	/**
	 * Must be called with the same weather that was passed to loadWeather. Case 2 calls release
	 * without a null check, so it expects the cloud sprite to exist.
	 */
	public static final void unloadWeather(int weather) {
		switch (weather) {
		case 1:
			rainRange = 0;
			rainPositions = null;
			if (rainSprite != null) {
				rainSprite.release();
				rainSprite = null;
			}
			for (int i = 0; i < rainImages.length; i++) {
				rainImages[i] = null;
			}
			rainImages = null;
			rainDrops = null;
			break;
		case 2:
			rainSprite.release();
			rainSprite = null;
			break;
		}
		System.gc();
	}

	/**
	 * Builds resources for weather 1 (rain) or 2 (clouds); other values build nothing. Pair each
	 * call with unloadWeather using the same value.
	 */
	public static final void loadWeather(int weather) {
		switch (weather) {
		case 1:
			// On a 240-pixel-wide screen this is 12*32 = 384 cells. cell % 12 picks a column times
			// 20 px and cell / 12 a row times 10 px, so cell 25 gives (20,20).
			rainRange = (GameState.screenWidth / 20) * (32);
			rainPositions = new short[20];
			int i;
			for (i = 0; i < 20; i += 2) {
				int cell = MathUtil.randomInt(rainRange);
				rainPositions[i] = (short) ((cell % 12) * 20);
				rainPositions[i + 1] = (short) ((cell / 12) * 10);
			}
			rainSprite = new AnimationPlayer("rainy", 0);
			int[][] bitmap = null;
			// The new array holds zeros, so the OR leaves black pixels carrying only an alpha of
			// 0x66 or 0x33.
			bitmap = new int[2][(GameState.screenWidth << 4)];
			for (i = 0; i < (GameState.screenWidth << 4); i++) {
				bitmap[0][i] |= 0x66000000;
				bitmap[1][i] |= 0x33000000;
			}
			rainImages = new Image[2];
			// The darker 0x66 strip goes in slot 1, the slot paintWeather draws while rainState is
			// 1.
			rainImages[1] = Image.createRGBImage(bitmap[0], GameState.screenWidth, 16, true);
			rainImages[0] = Image.createRGBImage(bitmap[1], GameState.screenWidth, 16, true);
			// 创建坐标X、Y,速度X、Y
			int[] cellOrder = new int[((GameState.screenWidth / (20)) * (GameState.screenHeight / (10)))];
			rainDrops = new int[2][cellOrder.length * 1 / 6 * 2];
			int last = cellOrder.length - 1;
			int pick = 0;
			int tmp = 0;
			for (i = 0; i < cellOrder.length; i++)
				cellOrder[i] = i + 1;
			// Swaps a random slot with the last unfixed slot for half the array's length. The
			// drops then take their cells from the front entries.
			for (i = 0; i < cellOrder.length >> 1; i++) {// 随机打乱
				pick = MathUtil.randomInt(cellOrder.length);
				tmp = cellOrder[pick];
				cellOrder[pick] = cellOrder[last];
				cellOrder[last] = tmp;
				last--;
			}
			i = 0;
			while (i < rainDrops[0].length) {
				// The entry's value picks the cell; value 25 gives x = (25%12+1)*20 = 40 and y =
				// (25/12+1)*10 = 30.
				rainDrops[0][i] = ((cellOrder[i >> 1] % 12) + 1) * 20;
				rainDrops[0][i + 1] = ((cellOrder[i >> 1] / 12) + 1) * 10;
				// 高16位存放重置时使用的坐标
				if (rainDrops[0][i + 1] - ((GameState.screenWidth - rainDrops[0][i]) << 1) < 0) {
					rainDrops[0][i] |= rainDrops[0][i] + (rainDrops[0][i + 1] >> 1) << 16;
				} else {
					rainDrops[0][i + 1] |= rainDrops[0][i + 1] - ((GameState.screenWidth - rainDrops[0][i]) << 1) << 16;
					rainDrops[0][i] |= GameState.screenWidth << 16;
				}
				// Row 1 gets 3, 8 or 13, passed as the first value to MathUtil.drawLine, and a
				// speed of 5 to 19.
				rainDrops[1][i] = (MathUtil.randomInt(3) * 5) + 3;
				rainDrops[1][i + 1] = MathUtil.randomInt(15) + 5;
				i = i + 2;
			}
			rainState = 1;
			break;
		case 2:
			// A single cloud starts 70 px past the right edge at a random height between 25 and
			// screenHeight-26, moving 2 to 5 px per frame.
			rainDrops = new int[1][3];
			rainDrops[0][0] = GameState.screenWidth + 70;
			rainDrops[0][1] = MathUtil.randomInt(GameState.screenHeight - 50) + 25;
			rainDrops[0][2] = MathUtil.randomInt(4) + 2;
			rainSprite = new AnimationPlayer("yun", 0);
			rainSprite.setSequence(0);

			break;
		}
		System.gc();
	}

	/**
	 * Draws the current weather over the scene and advances its animation, so weather moves only
	 * while paint runs. rainState, rainDrops and rainPositions change on every call.
	 */
	private static void paintWeather(Graphics g, int weather) {
		int i;
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		switch (weather) {
		case 0:

			break;
		case 1:
			// Each frame of steady rain has a 5% chance of starting a flash.
			if (rainState == 1 && MathUtil.randomInt(100) < 5) {
				rainState = -2;
			}
			int stripCount = GameState.screenHeight >> 4;
			switch (rainState) {
			case -2:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				rainState++;
				break;
			case -1:
				rainState++;
				break;
			case 0:
				rainState++;
				break;
			case 1:
				for (i = 0; i < stripCount; i++) {
					g.drawImage(rainImages[rainState], 0, i << 4, g.TOP | g.LEFT);
				}
				break;
			}
			g.setColor(0xDAE4EF);
			int dropLength = rainDrops[0].length;
			for (i = 0; i < dropLength; i += 2) {
				// The low 16 bits hold the current x and y: x falls by the speed and y rises by
				// twice the speed.
				rainDrops[0][i] -= rainDrops[1][i + 1];
				rainDrops[0][i + 1] += rainDrops[1][i + 1] << 1;
				MathUtil.drawLine(g, rainDrops[1][i] & 0xFFFF, rainDrops[0][i] & 0xFFFF, (rainDrops[0][i + 1] & 0xFFFF) - 13);
				// A drop resets when its x drops below 6, its y passes the bottom, or on a 10%
				// roll. Its low words are restored from the high words (high 55, low 12 becomes
				// low 55) and both random values are rerolled.
				if (((rainDrops[0][i] & 0xFFF) < 6) || ((rainDrops[0][i + 1] & 0xFFF) > GameState.screenHeight)
						|| (MathUtil.randomInt(100) < 10)) {
					// 从高16位恢复初始坐标
					rainDrops[0][i] = rainDrops[0][i] & ~0xFFFF | (rainDrops[0][i] >> 16) & 0xFFFF;
					rainDrops[0][i + 1] = rainDrops[0][i + 1] & ~0xFFFF | (rainDrops[0][i + 1] >> 16) & 0xFFFF;
					rainDrops[1][i] = (MathUtil.randomInt(3) * 5) + 3;
					rainDrops[1][i + 1] = MathUtil.randomInt(15) + 5;
				}
			}
			// The splash sprite is drawn at all ten positions. When its animation wraps to the
			// first frame, the positions are rerolled and one of sequences 0 to 2 is chosen.
			for (i = 0; i < 20; i += 2) {
				rainSprite.drawFrameAt(g, rainPositions[i], rainPositions[i + 1]);
			}
			rainSprite.nextFrame();
			if (rainSprite.isFirstFrame()) {
				for (i = 0; i < 20; i += 2) {
					int cell = MathUtil.randomInt(rainRange);
					rainPositions[i] = (short) ((cell % 12) * 20);
					rainPositions[i + 1] = (short) ((cell / 12) * 10);
				}
				rainSprite.setSequence(MathUtil.randomInt(3));
			}
			break;
		case 2:
			// Clouds drift left by their speed and are recycled 70 px past the left edge, or once
			// moveClouds has pushed them more than 30 px off the top or bottom.
			for (i = 0; i < rainDrops.length; i++) {
				rainSprite.drawFrameAt(g, rainDrops[i][0], rainDrops[i][1]);
				rainDrops[i][0] -= rainDrops[i][2];
				if (rainDrops[i][0] < -70 || rainDrops[i][1] > GameState.screenHeight + 30 || rainDrops[i][1] < -30) {
					rainDrops[i][0] = GameState.screenWidth + 70;
					rainDrops[i][1] = MathUtil.randomInt(GameState.screenHeight - 50) + 25;
					rainDrops[i][2] = MathUtil.randomInt(4) + 2;
				}
			}
			break;
		}
	}

	/**
	 * Each sprite and image array is checked for null first, so with no world map loaded this only
	 * clears mapGrid.
	 */
	private static void releaseWorldMap() {

		mapGrid = null;
		if (mapImages != null) {
			for (int i = 0; i < mapImages.length; i++) {
				mapImages[i] = null;
			}
			mapImages = null;
		}

		if (alertMarker != null) {
			alertMarker.release();
			alertMarker = null;
		}
		if (heroSprite != null) {
			heroSprite.release();
			heroSprite = null;
		}
	}

	/**
	 * Loads the world map images and collision grid, picks the city the player left, and places
	 * the hero there. world0.bin holds a width byte, a height byte, then height rows of width
	 * bytes.
	 */
	public static void loadWorldMap() {
		mapImages = new Image[2];
		mapImages[0] = MathUtil.loadImage("/scene/worldMap.png");
		mapImages[1] = MathUtil.loadImage("/scene/cityName.png");

		DataInputStream dis = null;
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream("/scene/world0.bin"));
			byte width = dis.readByte();
			byte height = dis.readByte();
			mapGrid = new byte[height][width];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					mapGrid[i][j] = dis.readByte();
				}
			}
			dis.close();
			System.out.println("-------------------------World Map load over!------------------------->>>OK");
		} catch (Exception exc) {
			System.out.println("WoldMap data init Error");
		}
		int i;
		int j;
		// Finds the city whose map list contains the scene just left; prevSceneId 33 gives city 2.
		// If nothing matches, currentCity keeps its old value. Setting i to the length after break
		// ends the outer loop.
		for (i = 0; i < cityLevels.length; i++) {
			for (j = 0; j < cityLevels[i].length; j++) {
				if (GameState.prevSceneId == cityLevels[i][j]) {
					currentCity = i;
					i = cityLevels.length;
					break;
				}
			}
		}
		alertMarker = new AnimationPlayer("tanhao", 0);// 一直闪烁的感叹号
		heroSprite = new AnimationPlayer("hero01", 0);
		heroSprite.setSequence(1);
		System.out.println("iCityIndex = " + currentCity);
		System.out.println("cityArea[iCityIndex][0]　= " + cityAreas[currentCity][0]);
		System.out.println("(cityArea[iCityIndex][2] >> 1)= " + (cityAreas[currentCity][2] >> 1));
		System.out.println("cityArea[iCityIndex][1] = " + cityAreas[currentCity][1]);
		System.out.println("(cityArea[iCityIndex][3] >> 1) = " + (cityAreas[currentCity][3] >> 1));
		// The hero starts at the centre of the city's area, 18 px further right and down for city
		// 3: area (6,133,63,64) gives (6+31+18, 133+32+18) = (55,183).
		if (currentCity == 3) {
			heroSprite.posX = cityAreas[currentCity][0] + (cityAreas[currentCity][2] >> 1) + 18;
			heroSprite.posY = cityAreas[currentCity][1] + (cityAreas[currentCity][3] >> 1) + 18;

		} else {
			heroSprite.posX = cityAreas[currentCity][0] + (cityAreas[currentCity][2] >> 1);
			heroSprite.posY = cityAreas[currentCity][1] + (cityAreas[currentCity][3] >> 1);
		}
	}

	/**
	 * During a transition, acts on steps 2, 3, 5, 6 and 11 and then hands over to paint with step
	 * 1; steps 0, 1 and any other value wait. Otherwise it runs one tick of the current phase.
	 */
	public final void update() {
		byte sequence;
		if (inTransition) {
			switch (transitionStep) {
			// Starts a random battle that can be escaped from.
			case 2:
				FightScene.randomBattle = true;
				FightScene.canEscape = true;
				FightScene.initBattle();
				screenMode = 4;
				phase = 4;
				break;
			// Leaves a battle for the map: frees battle resources, restarts the scene music if
			// sound is on, and redraws the map.
			case 3:
				FightScene.releaseBattle();
				System.gc();

				GameState.soundPlayer.soundName = ScriptSystem.musicId + ".mid";
				if (GameState.soundOn) {
					GameState.soundPlayer.stop();
					GameState.soundPlayer.prepare(0, -1);
					GameState.soundPlayer.play();
				}
				ScreenHolder.renderMap();
				screenMode = 0;
				phase = 0;
				break;
			// Leaves a battle back into a running script, phase 1.
			case 6:
				FightScene.releaseBattle();
				screenMode = 0;
				System.gc();
				ScreenHolder.renderMap();
				phase = 1;
				break;
			// Script-driven switch: from battle view back to the map, or from the map into a
			// battle. In any other screenMode it returns and keeps step 5.
			case 5:
				if (screenMode == 4) {
					screenMode = 0;
				} else if (screenMode == 0) {
					FightScene.initBattle();
					screenMode = 4;
				} else {
					return;
				}
				break;
			case 11:
				loadWorldMap();
				GameState.soundPlayer.soundName = "5.mid";
				if (GameState.soundOn) {
					GameState.soundPlayer.stop();
					GameState.soundPlayer.prepare(0, -1);
					GameState.soundPlayer.play();
				}
				screenMode = 5;
				phase = 5;
				break;
			case 0:
			case 1:
			default:
				return;
			}
			// Every completed switch clears scratchBuffer[0] before the final black frame.
			scratchBuffer[0] = 0;
			transitionStep = 1;
		} else {
			if (++tickCounter > 1000000) {
				tickCounter = 0;
			}
			switch (phase) {
			case 0:
				// moveHeroDir may start a script, which changes phase, so sprites update only if
				// the map is still active. Sprites flagged finished get an extra frame.
				moveHeroDir(KeyState.keyFlags, 0);
				if ((phase == 0)) {
					updateSprites();
					for (int i = 0; i < sprites.length; i++) {
						if (sprites[i].finished) {
							sprites[i].nextFrame();
						}
					}
				}
				break;
			case 1:
				ScriptSystem.update();
				break;
			case 3://menu
				GameMenu.update();
				break;
			case 4://fight
				FightScene.update();
				break;
			case 5:// 世界地图
				// World-map walking moves 4 px per tick. On a wall the step is undone and tryStep
				// tries a sidestep at right angles: left or right when moving vertically, up or
				// down when moving horizontally. moveToggle picks the side and flips when that
				// sidestep is also blocked.
				sequence = -1;
				if ((KeyState.keyFlags & 0x0001) != 0) {
					sequence = 0;
					heroSprite.posY -= 4;
					if (isBlocked()) {
						heroSprite.posY += 4;
						if (moveToggle) {
							moveToggle = !tryStep(4);
						} else {
							moveToggle = tryStep(8);
						}
					}
				} else if ((KeyState.keyFlags & 0x0008) != 0) {
					sequence = 3;
					heroSprite.posX += 4;
					if (isBlocked()) {
						heroSprite.posX -= 4;
						if (moveToggle) {
							if (tryStep(1)) {
								moveToggle = false;
							}
						} else if (tryStep(2)) {
							moveToggle = true;
						}
					}
				} else if ((KeyState.keyFlags & 0x0002) != 0) {
					sequence = 1;
					heroSprite.posY += 4;
					if (isBlocked()) {
						heroSprite.posY -= 4;
						if (moveToggle) {
							if (tryStep(4)) {
								moveToggle = false;
							}
						} else if (tryStep(8)) {
							moveToggle = true;
						}
					}
				} else if ((KeyState.keyFlags & 0x0004) != 0) {
					sequence = 2;
					heroSprite.posX -= 4;
					if (isBlocked()) {
						heroSprite.posX += 4;
						if (moveToggle) {
							if (tryStep(1)) {
								moveToggle = false;
							}
						} else if (tryStep(2)) {
							moveToggle = true;
						}
					}
				}
				// The walking sequence is set only once after a key event; frames advance on every
				// tick with movement.
				if (sequence != -1) {
					if (sequencePending) {
						sequencePending = false;
						heroSprite.setSequence(sequence);
					}
					heroSprite.nextFrame();
				}
				// 目前的城市
				currentCity = -1;
				// A city counts when (posX+8, posY) lies inside its area, edges included; city 0
				// covers x 165 to 213 and y 165 to 192.
				for (byte cityIndex = 0; cityIndex < 10; cityIndex++) {
					if ((heroSprite.posX + 8 >= cityAreas[cityIndex][0])
							&& (heroSprite.posX + 8 <= cityAreas[cityIndex][0] + cityAreas[cityIndex][2])
							&& (heroSprite.posY >= cityAreas[cityIndex][1])
							&& (heroSprite.posY <= cityAreas[cityIndex][1] + cityAreas[cityIndex][3])) {
						currentCity = cityIndex;
						break;
					}
				}

				break;
			case 6://beibao
				ItemMenu.update();
				break;
			case 7://shangdian
				break;
			}
		}
	}

	// 1上,2下,4左,8右
	private static void moveHeroDir(int keyFlags, int mode) {
		// mode 0 is the player's move. When it is blocked, one retry runs at right angles in mode
		// 1, on the side moveToggle picks, and a blocked retry flips moveToggle. checkCollision
		// returns 1 for blocked and 0 for free; on 0, findInteractable returns -1 for blocked, 0
		// for free, or an event code. direction is the sequence (0 up, 1 down, 2 left, 3 right),
		// and facing uses 1 up, 0 down, 3 left, 2 right.
		int direction = -1;
		int eventCode = 0;
		boolean blocked;
		if ((keyFlags & 1) != 0) {
			direction = 0;
			facing = 1;
			eventCode = ScreenHolder.checkCollision(heroes[0].pixelX, heroes[0].pixelY - ScreenHolder.scrollStep);
			blocked = eventCode == 1;
			if (eventCode == 0) {
				eventCode = findInteractable(heroes[0].posX, heroes[0].posY - ScreenHolder.scrollStep);
				blocked = eventCode == -1;
			}
			if (blocked) {
				if (mode == 0) {
					if (moveToggle) {
						moveHeroDir(8, 1);
					} else {
						moveHeroDir(4, 1);
					}
				} else {
					moveToggle = !moveToggle;
				}
				return;
			}
			if (eventCode == 0) {
				// The leader does not move past the map's top edge. The view scrolls while the
				// hero is above the screen centre; the other directions follow the same pattern.
				heroes[0].moveBy(0, heroes[0].pixelY > 0 ? -ScreenHolder.scrollStep : 0, 0);
				if (heroes[0].posY < GameState.centerY) {
					ScreenHolder.scroll(0);
				}
			}
		} else if ((keyFlags & 2) != 0) {
			direction = 1;
			facing = 0;
			eventCode = ScreenHolder.checkCollision(heroes[0].pixelX, heroes[0].pixelY + ScreenHolder.scrollStep);
			blocked = eventCode == 1;
			if (eventCode == 0) {
				eventCode = findInteractable(heroes[0].posX, heroes[0].posY + ScreenHolder.scrollStep);
				blocked = eventCode == -1;
			}
			if (blocked) {
				if (mode == 0) {
					if (moveToggle) {
						moveHeroDir(8, 1);
					} else {
						moveHeroDir(4, 1);
					}
				} else {
					moveToggle = !moveToggle;
				}
				return;
			}
			if (eventCode == 0) {
				heroes[0].moveBy(0, heroes[0].pixelY < ScreenHolder.mapPixelHeight ? ScreenHolder.scrollStep : 0, 1);
				if (heroes[0].posY > GameState.centerY) {
					ScreenHolder.scroll(1);
				}
			}
		} else if ((keyFlags & 4) != 0) {
			direction = 2;
			facing = 3;
			eventCode = ScreenHolder.checkCollision(heroes[0].pixelX - ScreenHolder.scrollStep, heroes[0].pixelY);
			blocked = eventCode == 1;
			if (eventCode == 0) {
				eventCode = findInteractable(heroes[0].posX - ScreenHolder.scrollStep, heroes[0].posY);
				blocked = eventCode == -1;
			}
			if (blocked) {
				if (mode == 0) {
					if (moveToggle) {
						moveHeroDir(1, 1);
					} else {
						moveHeroDir(2, 1);
					}
				} else {
					moveToggle = !moveToggle;
				}
				return;
			}
			if (eventCode == 0) {
				heroes[0].moveBy(heroes[0].pixelX > 0 ? -ScreenHolder.scrollStep : 0, 0, 2);
				if (heroes[0].posX < GameState.centerX) {
					ScreenHolder.scroll(2);
				}
			}
		} else if ((keyFlags & 8) != 0) {
			direction = 3;
			facing = 2;
			eventCode = ScreenHolder.checkCollision(heroes[0].pixelX + ScreenHolder.scrollStep, heroes[0].pixelY);
			blocked = eventCode == 1;
			if (eventCode == 0) {
				eventCode = findInteractable(heroes[0].posX + ScreenHolder.scrollStep, heroes[0].posY);
				blocked = eventCode == -1;
			}
			if (blocked) {
				if (mode == 0) {
					if (moveToggle) {
						moveHeroDir(1, 1);
					} else {
						moveHeroDir(2, 1);
					}
				} else {
					moveToggle = !moveToggle;
				}
				return;
			}
			if (eventCode == 0) {
				heroes[0].moveBy(heroes[0].pixelX < ScreenHolder.mapPixelWidth ? ScreenHolder.scrollStep : 0, 0, 3);
				if (heroes[0].posX > GameState.centerX) {
					ScreenHolder.scroll(3);
				}
			}
		}
		if (direction >= 0 && eventCode == 0) {
			// Followers replay the leader's recorded moves. moveBuffer holds (dx, dy, sequence)
			// triples, and moveCount 2 reads entries 6, 7 and 8. Each member feeds the one after
			// it, and the chain stops at the first member with no pending moves.
			int leader = 0;
			int follower = 0;
			// 队友沿领队记录的路线跟随
			while ((follower = heroes[leader].nextId) != -1) {
				if (heroes[leader].hasPendingMoves) {
					if (heroes[follower].sequenceIndex != heroes[leader].moveBuffer[heroes[leader].moveCount * 3 + 2]) {
						heroes[follower]
								.setSequence(heroes[leader].moveBuffer[heroes[leader].moveCount * 3 + 2]);
					}
					heroes[follower].moveBy(heroes[leader].moveBuffer[heroes[leader].moveCount * 3],
							heroes[leader].moveBuffer[heroes[leader].moveCount * 3 + 1],
							heroes[leader].moveBuffer[heroes[leader].moveCount * 3 + 2]);
					heroes[follower].nextFrame();
					leader = follower;
				} else {
					break;
				}
			}
			if (sequencePending) {
				sequencePending = false;
				heroes[0].setSequence(direction);
			}
			heroes[0].nextFrame();
		}
		// Codes 11 to 20 select objectTable row eventCode-11, so code 13 uses row 2. From index 2
		// the row holds triples of (flag index, value, dialog key); the first triple whose flag
		// equals its value starts that dialog script instead of leaving the scene.
		if (eventCode >= 11 && eventCode <= 20) {
			int entryLength;
			if ((entryLength = ScriptSystem.objectTable[(eventCode - 11)].length) > 2) {
				for (int i = 2; i < entryLength; i = i + 3) {
					if (GameScreen.missionData[ScriptSystem.objectTable[(eventCode - 11)][i]] == ScriptSystem.objectTable[(eventCode - 11)][i + 1]) {
						ScriptSystem.dialogKey = ScriptSystem.objectTable[(eventCode - 11)][i + 2];
						ScriptSystem.advance(eventCode);
						ScriptSystem.mode = 0;
						phase = 1;
						return;
					}
				}
			}
			// Otherwise the row's entries 0 and 1 give the target scene and entry point. Scene 0
			// opens the world map through transition step 10; any other scene is loaded by the
			// controller.
			GameState.prevSceneId = GameState.sceneId;
			GameState.sceneId = ScriptSystem.objectTable[(eventCode - 11)][0];
			GameState.entryPoint = ScriptSystem.objectTable[(eventCode - 11)][1];
			if (GameState.sceneId == 0) {
				inTransition = true;
				transitionStep = 10;
			} else {
				GameMIDlet.controller.changeScene(4);
			}
		} else if (eventCode >= 50) {
			ScriptSystem.advance(eventCode);
			ScriptSystem.mode = 0;
			phase = 1;
		}
		// After a sidestep retry, the sequence update is re-armed so the next real move restores
		// the key's direction.
		if (mode == 1) {
			sequencePending = true;
		}
	}

	/**
	 * Tries a 4-px world-map step: 1 up, 8 right, 2 down, 4 left. Returns true when the step was
	 * blocked and undone, false when the hero kept it; other values move nothing and return false.
	 */
	private static final boolean tryStep(int direction) {
		boolean result = false;
		if (direction == 1) {
			heroSprite.posY -= 4;
			if (isBlocked()) {
				heroSprite.posY += 4;
				result = true;
			}
		} else if (direction == 8) {
			heroSprite.posX += 4;
			if (isBlocked()) {
				heroSprite.posX -= 4;
				result = true;
			}
		} else if (direction == 2) {
			heroSprite.posY += 4;
			if (isBlocked()) {
				heroSprite.posY -= 4;
				result = true;
			}
		} else if (direction == 4) {
			heroSprite.posX -= 4;
			if (isBlocked()) {
				heroSprite.posX += 4;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Out of bounds counts as blocked: y+4 past the bottom, y < 8, x+8 past the right edge, or x <
	 * 8. Otherwise each probe point is divided into 16-px cells; at (100,50) the first probe
	 * (96,46) tests row 2, column 6. The outer grid loops only repeat the same four probes.
	 */
	private static boolean isBlocked() {
		if ((heroSprite.posY + 4 > GameState.screenHeight) || (heroSprite.posY < 8) || (heroSprite.posX + 8 > GameState.screenWidth)
				|| (heroSprite.posX < 8)) {
			return true;
		}
		byte probeCount = 4;
		int playerTileX, playerTileY;
		for (int i = 0; i < mapGrid.length; i++) {
			for (int j = 0; j < mapGrid[0].length; j++) {
				for (int k = 0; k < probeCount; k++) {
					playerTileX = (heroSprite.posX + probeOffsets[k << 1]) >> 4;// >>4对应到网格
					playerTileY = (heroSprite.posY + probeOffsets[(k << 1) + 1]) >> 4;
					if (mapGrid[playerTileY][playerTileX] == 1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// 更新并按纵坐标排序场景sprites数组
	public static final void updateSprites() {
		int i, j;
		for (i = 0; i < sprites.length; i++) {
			sprites[i].updateOnMap();
		}
		int bugbearIndex, prev;
		// The first enabled monster that has arrived, while battles are allowed, is disabled and
		// starts transition step 0, the battle chain. The method then returns without sorting.
		if (bugbears != null && phase!=1) {
			for (bugbearIndex = 0; bugbearIndex < bugbears.length; bugbearIndex++) {
				if (bugbears[bugbearIndex].enabled) {
					bugbears[bugbearIndex].nextFrame();
					if (canTriggerBattle && bugbears[bugbearIndex].arrived) {
						bugbears[bugbearIndex].enabled = false;
						bugbears[bugbearIndex].updateOnMap();
						inTransition = true;
						transitionStep = 0;
						return;
					}
				}
			}
		}
		// 排序场景sprites数组
		AnimationPlayer swap = null;
		// Insertion sort by posY, ascending. On equal posY the higher id goes first, so a monster
		// (id 300 and up) is drawn before a hero at the same height, which puts the hero on top.
		for (i = 1; i < sprites.length; i++) {
			j = i;
			prev = j - 1;
			while ((sprites[j].posY < sprites[prev].posY)
					|| ((sprites[j].posY == sprites[prev].posY) && (sprites[j].id > sprites[prev].id))) {
				swap = sprites[j];
				sprites[j] = sprites[prev];
				sprites[prev] = swap;
				prev--;
				j--;
				if (prev < 0 || j < 0) {
					break;
				}
			}
		}

	}

	// 地图滚动时移动云朵
	public static void moveClouds(int direction) {
		if (rainDrops == null || weather != 2) {
			return;
		}
		int i;
		switch (direction) {
		case 0:
			for (i = 0; i < rainDrops.length; i++) {
				rainDrops[i][1] += ScreenHolder.scrollStep;
			}
			break;
		case 1:
			for (i = 0; i < rainDrops.length; i++) {
				rainDrops[i][1] -= ScreenHolder.scrollStep;
			}
			break;
		case 2:
			for (i = 0; i < rainDrops.length; i++) {
				rainDrops[i][0] += ScreenHolder.scrollStep;
			}
			break;
		case 3:
			for (i = 0; i < rainDrops.length; i++) {
				rainDrops[i][0] -= ScreenHolder.scrollStep;
			}
			break;
		}
	}

	/**
	 * Tests six points around (posX,posY) against each exit that is of interact type 1, enabled
	 * and on the map. The first hit turns that exit toward the hero and returns its findTrigger
	 * result; with no hit it returns 0.
	 */
	private static int findInteractable(int posX, int posY) {
		int i, j;
		for (i = 0; i < exits.length; i++) {
			for (j = 0; j < 12; j += 2) {
				if (exits[i].interactType == 1&&exits[i].enabled&&exits[i].onMap && exits[i].containsPoint(posX + neighborOffsets[j], posY + neighborOffsets[j + 1])) {
					exits[i].setSequence(facing);
					return exits[i].findTrigger();
				}
			}
		}
		return 0;
	}

	/**
	 * Frees scene sprites, the map, a running battle, script, menu and shop state, weather and the
	 * world map, stops the music, and resets every mode flag to its starting value.
	 */
	public final void unload() {
		int i;
		if (exits != null) {// 此处有if修饰，防止非法访问
			for (i = 0; i < exits.length; i++) {
				exits[i].release();
				exits[i] = null;
			}
		}
		exits = null;
		if (bugbears != null) {// 此处有if修饰，防止非法访问
			for (i = 0; i < bugbears.length; i++) {
				bugbears[i].release();
				bugbears[i] = null;
			}
		}
		bugbears = null;
		if (sprites != null) {
			for (i = 0; i < sprites.length; i++) {
				sprites[i] = null;
			}
		}
		sprites = null;
		if (spriteBuffer != null) {
			for (i = 0; i < spriteBuffer.length; i++) {
				// The copy loop stops at the first null slot.
				if (spriteBuffer[i] == null) {
					break;
				}
				spriteBuffer[i] = null;
			}
		}
		spriteBuffer = null;
		ScreenHolder.unloadMap();
		if (screenMode == 4) {
			FightScene.releaseBattle();// for free sprites
		}
		ScriptSystem.reset();
		GameMenu.releaseImages();
		ShopMenu.reset();
		// Weather is released with its current value before being zeroed, because unloadWeather
		// must see the same weather that loadWeather built.
		unloadWeather(weather);
		weather = 0;
		releaseWorldMap();
		GameState.soundPlayer.stop();
		facing = 0;
		sequencePending = false;
		canTriggerBattle = true;
		phase = 0;
		screenMode = 0;
		inTransition = false;
		transitionStep = 0;
		partySize = 0;
		weather = 0;
	}

	/**
	 * XSmeltList holds a count byte and then eight bytes per row. On error the message is printed
	 * and the table may be partly filled.
	 */
	private static void loadSmeltList() {
		DataInputStream dis = null;// 精炼列表
		dis = new DataInputStream("".getClass().getResourceAsStream("/scene/" + "XSmeltList" + ".sys"));
		try {
			byte size = dis.readByte();
			smeltTable = new byte[size][8];
			for (int i = 0; i < size; i++) {
				smeltTable[i][0] = dis.readByte();
				smeltTable[i][1] = dis.readByte();
				smeltTable[i][2] = dis.readByte();
				smeltTable[i][3] = dis.readByte();
				smeltTable[i][4] = dis.readByte();
				smeltTable[i][5] = dis.readByte();
				smeltTable[i][6] = dis.readByte();
				smeltTable[i][7] = dis.readByte();
			}
		} catch (Exception exc) {
			System.out.println("Smelt init Error:at GameScreen static block");
		} finally {
			try {
				dis.close();
			} catch (Exception exc) {
				System.out.println("Smelt init Error:at GameScreen static block");
			}
		}
	}

	/**
	 * XExpre holds a count short, then per row two UTF strings followed by six shorts.
	 */
	private static void loadExpressions() {
		DataInputStream dis = null;
		dis = new DataInputStream("".getClass().getResourceAsStream("/scene/" + "XExpre" + ".sys"));
		try {
			short size = dis.readShort();
			expressionTable = null;
			expressionNames = null;
			expressionTable = new short[size][6];
			expressionNames = new String[size][2];
			for (int i = 0; i < expressionTable.length; i++) {
				expressionNames[i][0] = dis.readUTF();
				expressionNames[i][1] = dis.readUTF();
				expressionTable[i][0] = dis.readShort();
				expressionTable[i][1] = dis.readShort();
				expressionTable[i][2] = dis.readShort();
				expressionTable[i][3] = dis.readShort();
				expressionTable[i][4] = dis.readShort();
				expressionTable[i][5] = dis.readShort();
			}
			System.out.println("-------------------------Expression load over!------------------------->>>OK");
		} catch (Exception exc) {
			System.out.println("Expression init Error:at GameScreen static block");
		} finally {
			try {
				dis.close();
			} catch (Exception exc) {
				System.out.println("Expression init Error:at GameScreen static block");
			}
		}
	}

	/**
	 * Replaces missionData with the resource's defaults. A header other than "MissionB" makes the
	 * controller change to scene 3 instead.
	 */
	public static void loadMission() {
		DataInputStream dis = null;// 任务与事件数据
		dis = new DataInputStream("".getClass().getResourceAsStream("/scene/" + "XMission" + ".sys"));
		try {
			if (dis.readUTF().equals("MissionB")) {
				short missionCount = dis.readShort();
				missionData = null;
				missionData = new byte[missionCount];
				for (int i = 0; i < missionCount; i++) {
					missionData[i] = dis.readByte();
				}
				System.out.println("-------------------------Mission load over!-------------------->>>OK");
			} else {
				GameMIDlet.controller.changeScene(3);
			}
		} catch (Exception exc) {
			System.out.println("Mission init Error:at GameScreen static block");
		} finally {
			try {
				dis.close();
			} catch (Exception exc) {
				System.out.println("Mission init Error:at GameScreen static block");
			}
		}
	}

	/**
	 * Reads only if no list is loaded yet. XMissionList holds a count short, then one UTF entry
	 * per mission split at its first comma: "A,B,C" gives "A" and "B,C". An entry without a comma
	 * throws, and the rest stays null.
	 */
	private static void loadMissionList() {
		DataInputStream dis = null;
		if (missionList == null) {
			dis = new DataInputStream("".getClass().getResourceAsStream("/scene/" + "XMissionList" + ".sys"));
			try {
				int i;
				missionList = new String[(dis.readShort() << 1)];
				String entry = null;
				for (i = 0; i < missionList.length; i = i + 2) {
					entry = dis.readUTF();
					missionList[i] = entry.substring(0, entry.indexOf(","));
					missionList[(i + 1)] = entry.substring(entry.indexOf(",") + 1, entry.length());
				}

				System.out.println("-------------------------MissionList load over!-------------------->>>OK");
			} catch (Exception exc) {
				System.out.println("MissionList init Error:at GameScreen static block");
			} finally {
				try {
					dis.close();
				} catch (Exception exc) {
					System.out.println("MissionList init Error:at GameScreen static block");
				}
			}
		}
	}

	/**
	 * Reads only if no skill table is loaded. The "SkillB" header is followed by an int count,
	 * then per skill a name, two bytes and five shorts. A wrong header changes the controller to
	 * scene 3.
	 */
	private static void loadSkills() {
		DataInputStream dis = null;
		if (skillTable == null) {
			dis = new DataInputStream("".getClass().getResourceAsStream("/scene/" + "XSkill" + ".sys"));
			try {
				if (dis.readUTF().equals("SkillB")) {
					int length = dis.readInt();
					skillTable = new short[length][7];
					skillNames = new String[length];
					for (int i = 0; i < skillTable.length; i++) {
						skillNames[i] = dis.readUTF();
						skillTable[i][0] = (short) dis.readByte();
						skillTable[i][1] = (short) dis.readByte();
						skillTable[i][2] = dis.readShort();
						skillTable[i][3] = dis.readShort();
						skillTable[i][4] = dis.readShort();
						skillTable[i][5] = dis.readShort();
						skillTable[i][6] = dis.readShort();
					}
					System.out.println("-------------------------Skill load over!-------------------->>>OK");
				} else {
					GameMIDlet.controller.changeScene(3);
				}
			} catch (Exception exc) {
				System.out.println("Skill init Error:at GameScreen static block");
			} finally {
				try {
					dis.close();
				} catch (Exception exc) {
					System.out.println("Skill init Error:at GameScreen static block");
				}
			}
		}
		// This runs even when the skills were already loaded. On a 240x320 screen it allocates 17
		// bytes and stores 20 in element 1.
		scratchBuffer = new byte[(GameState.screenWidth >> 4) + 2];
		scratchBuffer[1] += GameState.screenHeight >> 4;
		scratchBuffer[0] = 0;
	}

	/**
	 * Reads only if the table is not loaded yet. XBugbear holds the name count, the row count, all
	 * names, and then ten shorts per row.
	 */
	private static void loadBugbears() {
		DataInputStream dis = null;// 可追踪怪数据
		if (bugbearTable == null) {
			dis = new DataInputStream("".getClass().getResourceAsStream("/scene/" + "XBugbear" + ".sys"));
			try {
				short bugbearCount = dis.readShort();
				short bugbearTableLength = dis.readShort();
				bugbearNames = new String[bugbearCount];
				bugbearTable = new short[bugbearTableLength][10];
				for (int i = 0; i < bugbearCount; i++)
					bugbearNames[i] = dis.readUTF();
				for (int i = 0; i < bugbearTableLength; i++)
					for (int j = 0; j < 10; j++) {
						bugbearTable[i][j] = dis.readShort();
					}
				System.out.println("-------------------------Bugbear load over!-------------------->>>OK");
			} catch (Exception exc) {
				System.out.println("Bugbear init Error:at GameScreen static block");
				System.out.println(exc);
			} finally {
				try {
					dis.close();
				} catch (Exception exc) {
					System.out.println("Bugbear init Error:at GameScreen static block");
					System.out.println(exc);
				}
			}
		}
	}
}
