package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import controller.GameMIDlet;

import org.junit.Test;

/**
 * The in-game menu from the town: open and close, equipment, the bag, saving and loading.
 */
public class GameMenuTest
{
	/** Pages through a script until the map has control again. */
	static void talk()
	{
		for (int i = 0; i < 60 && GameScreen.phase != 0; i++)
		{
			Emulator.ticks(2);
			Emulator.key(-5);
		}
		Emulator.ticks(1);
	}

	/** A new game, then the old doctor south-west of the start gives his bag. */
	static void doctor() throws Exception
	{
		Emulator.newGame();
		walk(-2, 4);
		walk(-3, 10);
		talk();
		assertEquals(1, GameScreen.missionData[31]);
	}

	static void walk(int key, int ticks)
	{
		Emulator.hold(key, ticks);
		Emulator.ticks(1);
	}

	/** Presses the keys in order, a tick after each. */
	static void keys(int[] codes)
	{
		for (int i = 0; i < codes.length; i++)
		{
			Emulator.key(codes[i]);
			Emulator.ticks(1);
		}
	}

	/** F1 on the map: the root list once the images are in. */
	static void openMenu()
	{
		Emulator.key(-6);
		Emulator.ticks(5);
		assertEquals(3, GameScreen.phase);
		assertEquals(5, GameMenu.page);
	}

	@Test
	public void menuOpensAndCloses() throws Exception
	{
		Emulator.newGame();
		openMenu();
		assertNotNull(GameMenu.images);
		// the menu's black panel over the map, its corner at (26,53)
		assertEquals(0x000000, Emulator.pixel(26 + 40, 53 + 30));
		Emulator.key(-7);
		Emulator.ticks(5);
		assertEquals(0, GameScreen.phase);
		assertNull(GameMenu.images);
	}

	@Test
	public void tasksKeyWithNoTaskGoesBackToTheList() throws Exception
	{
		Emulator.newGame();
		assertEquals(0, GameMenu.taskCount);
		// a skill's description read, then the menu closed
		openMenu();
		keys(new int[] {-2, -5, -2, -7, -7, -7});
		Emulator.ticks(5);
		Emulator.key('7');
		Emulator.ticks(5);
		assertEquals(3, GameMenu.page);
		// no stale description under the "no task" panel
		assertEquals(0, GameMenu.lines.size());
		// used to read the description of a task that isn't there
		keys(new int[] {-2});
		assertEquals(5, GameMenu.page);
	}

	@Test
	public void equippingChangesTheTotals() throws Exception
	{
		doctor();
		Hero hero = GameScreen.heroes[0];
		int attack = hero.totalAttack, defence = hero.totalDefense, rows = GameMenu.itemCount;
		openMenu();
		keys(new int[] {-5});
		// the HP label after the figure (the figure's clip used to hide it)
		assertTrue(Emulator.pixel(26 + 30, 53 + 57) != 0);
		// the weapon slot, the items that fit it: 重剑 (level 3), 皮甲, 青锋剑
		keys(new int[] {-2, -5});
		assertEquals(3, GameMenu.filteredCount);
		assertEquals(14, GameMenu.statDeltas[2]);
		keys(new int[] {-5, -5});
		assertEquals("\u7b49\u7ea7\u4e0d\u8db3\u65e0\u6cd5\u88c5\u5907", GameMenu.message);
		assertEquals(attack, hero.totalAttack);
		keys(new int[] {-5, -7, -4, -4});
		assertEquals(12, GameMenu.statDeltas[2]);
		assertEquals(8, GameMenu.statDeltas[3]);
		keys(new int[] {-5, -5});
		assertEquals("\u9752\u950b\u5251\u5df2\u88c5\u5907", GameMenu.message);
		assertEquals(attack + 12, hero.totalAttack);
		assertEquals(defence + 8, hero.totalDefense);
		assertEquals(0, hero.equipSlots[0][1] & 0xFF);
		assertEquals(rows - 1, GameMenu.itemCount);
		keys(new int[] {-5});
		assertTrue(!GameMenu.showMessage);
	}

	@Test
	public void detailsOfAScrolledEquipmentStrip() throws Exception
	{
		Emulator.newGame();
		for (int i = 0; i < 8; i++)
		{
			GameMenu.addItem(3, 0, 0, 0);
		}
		openMenu();
		keys(new int[] {-5, -2, -5, -4, -4, -4, -4, -4, -4, -4});
		assertEquals(1, GameMenu.scrollOffset);
		// the eighth 皮甲's details (the guard used the bag's row formula and left them empty)
		keys(new int[] {-5, -2, -5});
		assertEquals(3, GameMenu.subState);
		assertEquals("\u76ae\u7532", GameMenu.lines.elementAt(0));
	}

	@Test
	public void potionHealsAndSellingPaysHalf() throws Exception
	{
		doctor();
		Hero hero = GameScreen.heroes[0];
		hero.curHp = 10;
		openMenu();
		// the bag, sorted by id downwards: 重剑, 铁矿 x2, 行军散, 回气丹 x2, 金创药 x3, ...
		keys(new int[] {-2, -5, -2, -4, -4, -4, -4, -5, -5});
		assertEquals("\u91d1\u521b\u836f\u4f7f\u7528\u6210\u529f", GameMenu.message);
		assertEquals(60, hero.curHp);
		assertEquals(2, GameMenu.countItemsOfType(10));
		keys(new int[] {-5, -3, -3, -3, -5, -2, -5});
		assertEquals("\u83b7\u5f97\u91d1\u94b1:5", GameMenu.message);
		assertEquals(5, GameMenu.gold);
		// the gold label under the grid (the last cell's clip used to hide it)
		assertTrue(Emulator.pixel(26 + 60, 53 + 155) != 0);
		assertEquals(1, GameMenu.countItemsOfType(20));
	}

	@Test
	public void aGreatPillFillsTheWholeParty() throws Exception
	{
		doctor();
		GameMenu.addItem(12, 0, 0, 0);
		for (int i = 0; i != -1; i = GameScreen.heroes[i].nextId)
		{
			GameScreen.heroes[i].curHp = 1;
			GameScreen.heroes[i].curMp = 0;
		}
		openMenu();
		// the bag: 重剑, 铁矿 x2, 行军散, 大还丹, ...
		keys(new int[] {-2, -5, -2, -4, -4, -4, -5, -5});
		assertEquals("\u5927\u8fd8\u4e39\u4f7f\u7528\u6210\u529f", GameMenu.message);
		assertEquals(0, GameMenu.countItemsOfType(12));
		for (int i = 0; i != -1; i = GameScreen.heroes[i].nextId)
		{
			Hero hero = GameScreen.heroes[i];
			assertEquals(hero.totalMaxHp, hero.curHp);
			assertEquals(hero.totalMaxMp, hero.curMp);
		}
		// the same pill without the party flag fills the one who takes it (nothing used to)
		short kind = GameScreen.expressionTable[12][0];
		GameScreen.expressionTable[12][0] = (short) (kind & ~0x4000);
		try
		{
			GameMenu.addItem(12, 0, 0, 0);
			GameScreen.heroes[0].curHp = 1;
			GameScreen.heroes[0].curMp = 0;
			GameScreen.heroes[1].curHp = 1;
			keys(new int[] {-5, -5, -5});
			assertEquals("\u5927\u8fd8\u4e39\u4f7f\u7528\u6210\u529f", GameMenu.message);
			assertEquals(GameScreen.heroes[0].totalMaxHp, GameScreen.heroes[0].curHp);
			assertEquals(GameScreen.heroes[0].totalMaxMp, GameScreen.heroes[0].curMp);
			assertEquals(1, GameScreen.heroes[1].curHp);
		}
		finally
		{
			GameScreen.expressionTable[12][0] = kind;
		}
	}

	@Test
	public void saveThenLoadRestoresTheGame() throws Exception
	{
		doctor();
		walk(-4, 3);
		Hero hero = GameScreen.heroes[0];
		hero.curHp = 33;
		int col = hero.tileCol, row = hero.tileRow, view = ScreenHolder.tileStartCol, rows = GameMenu.itemCount;
		openMenu();
		// the system page, save, slot 0: empty, so it is written at once
		keys(new int[] {-1, -5, -5, -5});
		assertEquals("\u5c0f\u9547", GameState.saveSlots[0][0]);
		// written again: a taken slot asks first
		keys(new int[] {-5});
		assertEquals(1, GameMenu.confirmMode);
		keys(new int[] {-5});
		assertEquals(0, GameMenu.confirmMode);
		// the headers come back from the record store as at start-up
		GameState.saveSlots[0][0] = "\u65e0\u8bb0\u5f55";
		FileUtil.loadHeaders();
		assertEquals("\u5c0f\u9547", GameState.saveSlots[0][0]);
		for (int n = 0; n < 2; n++)
		{
			// play on: hurt, rich, the doctor forgotten, a row sold, walked off
			hero.curHp = 1;
			GameMenu.gold = 999;
			GameScreen.missionData[31] = 0;
			GameMenu.removeItem(0);
			if (n == 0)
			{
				// load from this menu: back, load, slot 0, "是否读取记录", yes
				keys(new int[] {-7, -2, -5, -5});
				assertEquals(2, GameMenu.confirmMode);
				keys(new int[] {-5});
			}
			else
			{
				// load from the title menu
				GameMIDlet.controller.changeScene(3);
				Emulator.enter(MenuScreen.class);
				keys(new int[] {-2, -5, -5, -5});
			}
			Emulator.enter(GameScreen.class);
			hero = GameScreen.heroes[0];
			assertEquals(0, GameScreen.phase);
			assertEquals(2, GameState.sceneId);
			assertEquals(col, hero.tileCol);
			assertEquals(row, hero.tileRow);
			assertEquals(view, ScreenHolder.tileStartCol);
			assertEquals(33, hero.curHp);
			assertEquals(3, GameScreen.partySize);
			assertEquals(rows, GameMenu.itemCount);
			assertEquals(55, GameMenu.items[0][1] & 0xFF);
			assertEquals(0, GameMenu.gold);
			assertEquals(1, GameScreen.missionData[31]);
			// and the menu opens again in the restored game
			openMenu();
		}
	}

	@Test
	public void anEmptySlotIsNotLoaded() throws Exception
	{
		Emulator.newGame();
		openMenu();
		// the system page, load, slot 2
		keys(new int[] {-1, -5, -2, -5, -2, -2, -5});
		assertEquals(1, GameMenu.subState);
		assertEquals(0, GameMenu.confirmMode);
		assertEquals(0, GameState.saveSlot);
		Scene game = Emulator.controller.getScene();
		Emulator.ticks(2);
		assertTrue(game == Emulator.controller.getScene());
	}
}
