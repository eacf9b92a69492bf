package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import controller.GameMIDlet;

import org.junit.Test;

/**
 * The people of the town (scene 2) and their scripts: talking, rewards, a choice, a person a
 * mission flag hides, the shop; then the script faults these rest on.
 */
public class ScriptTest
{
	/** What GameScreen does when the hero walks into NPC record r (spriteBuffer index r). */
	static void talk(int record)
	{
		ScriptSystem.advance(GameScreen.exits[record - 3].findTrigger());
		ScriptSystem.mode = 0;
		GameScreen.phase = 1;
	}

	/** Ticks until the script shows mode m (1 a dialogue line, 15 the choice menu). */
	static void until(int m)
	{
		for (int i = 0; i < 200 && ScriptSystem.mode != m; i++)
		{
			Emulator.ticks(1);
			if (ScriptSystem.mode == 1 && m != 1 || ScriptSystem.mode == 2 && m != 2)
			{
				Emulator.key(-5);
			}
		}
		assertEquals(m, ScriptSystem.mode);
	}

	static String text()
	{
		return new String(ScriptSystem.textChars);
	}

	/** Fire through dialogue lines, banners and pictures until the script hands back the map. */
	static void finish()
	{
		for (int i = 0; i < 400 && GameScreen.phase != 0; i++)
		{
			Emulator.ticks(1);
			if (ScriptSystem.mode == 1 || ScriptSystem.mode == 2 || ScriptSystem.mode == 14)
			{
				Emulator.key(-5);
			}
		}
		assertEquals(0, GameScreen.phase);
	}

	@Test
	public void walkIntoTheElderAndPageHisWords() throws Exception
	{
		Emulator.newGame();
		Emulator.hold(-3, 6);
		Emulator.hold(-1, 4);
		assertEquals(1, GameScreen.phase);
		until(1);
		assertEquals("村长", ScriptSystem.speaker);
		int row = ScriptSystem.charsPerRow;
		assertTrue(ScriptSystem.textChars.length > 2 * row);
		assertFalse(ScriptSystem.textDone);
		Emulator.key(-5); // completes the page
		Emulator.ticks(1);
		assertTrue(ScriptSystem.textDone);
		Emulator.key(-5); // next page
		assertEquals(2 * row, ScriptSystem.charOffset);
		Emulator.ticks(1);
		Emulator.key(-5);
		Emulator.ticks(1);
		Emulator.key(-5); // closes
		assertEquals(0, ScriptSystem.mode);
		finish();
	}

	@Test
	public void theElderRewardsReachTheBagAndPurse() throws Exception
	{
		Emulator.newGame();
		int gold = GameMenu.gold;
		talk(4);
		until(1);
		Emulator.key(-5);
		Emulator.ticks(1);
		Emulator.key(-5);
		Emulator.key(-5);
		until(2);
		assertEquals("获得:村长信物x1", text());
		assertEquals(null, ScriptSystem.colorRanges); // not the dialogue's colours
		finish();
		assertEquals(1, GameMenu.countItemsOfType(40));
		assertEquals(gold + 100, GameMenu.gold);
		assertEquals(6, GameScreen.heroes[0].skillIds[3]);
		assertEquals(3, GameMenu.taskList[GameMenu.taskCount - 1]);
		assertEquals(1, GameScreen.missionData[2]);
	}

	@Test
	public void theMerchantsChoiceBranches() throws Exception
	{
		Emulator.newGame();
		talk(9);
		until(15);
		Emulator.key(-2);
		Emulator.key(-5);
		until(1);
		assertEquals("最近山里不太平,出门多带些金创药。", text());
		finish();
		talk(9);
		until(15);
		Emulator.key(-1); // wraps to the last choice
		Emulator.key(-5);
		until(1);
		assertEquals("慢走。", text());
		finish();
	}

	@Test
	public void theGuardLeavesForTheTokenAndStaysHidden() throws Exception
	{
		Emulator.newGame();
		Exit guard = GameScreen.exits[10 - 3];
		talk(10);
		finish();
		assertTrue(guard.onMap);
		assertEquals(7, ScriptSystem.dialogKey);
		talk(4);
		finish();
		talk(10);
		finish();
		assertEquals(5, GameScreen.missionData[3]);
		Emulator.ticks(5);
		assertFalse(guard.onMap);
		assertFalse(guard.visible);
	}

	@Test
	public void theShopSellsWhileTheGoldLasts() throws Exception
	{
		Emulator.newGame();
		GameMenu.gold = 30;
		int potions = GameMenu.countItemsOfType(10);
		talk(9);
		until(15);
		Emulator.key(-5);
		for (int i = 0; i < 20 && GameScreen.phase != 7; i++)
		{
			Emulator.ticks(1);
		}
		assertEquals(7, GameScreen.phase);
		assertEquals(10, ShopMenu.selectedItem);
		Emulator.key(-5);
		assertEquals("够买成功!", ShopMenu.message);
		Emulator.ticks(1);
		assertEquals(0x8D5C1E, Emulator.pixel(40, 150)); // its panel, over the list
		assertEquals(10, GameMenu.gold);
		assertEquals(potions + 1, GameMenu.countItemsOfType(10));
		Emulator.key(-2); // only closes the message
		assertFalse(ShopMenu.messageShown);
		Emulator.key(-5);
		assertEquals("金钱不足!", ShopMenu.message);
		assertEquals(10, GameMenu.gold);
		Emulator.key(-5);
		for (int i = 0; i < 6; i++)
		{
			Emulator.key(-2);
		}
		assertEquals(3, ShopMenu.firstVisible);
		assertEquals(41, ShopMenu.selectedItem);
		Emulator.ticks(25);
		assertTrue(ShopMenu.scrollOffset > 0); // the long description scrolls by itself
		Emulator.key(-7);
		until(1);
		assertEquals("多谢惠顾,欢迎再来!", text());
		finish();
	}

	@Test
	public void aShortShopListKeepsTheCursorOnItsItems() throws Exception
	{
		Emulator.newGame();
		short[][] table = GameScreen.expressionTable;
		short kind6 = table[6][0], kind31 = table[31][0];
		table[6][0] = table[31][0] = 8; // category 2 left with 布靴 (4) and 玉佩 (5)
		try
		{
			NewGameTest.script("-38#2");
			assertEquals(7, GameScreen.phase);
			Emulator.key(-2);
			Emulator.key(-2);
			assertEquals(1, ShopMenu.cursorRow);
			assertEquals(5, ShopMenu.selectedItem);
			GameMenu.gold = 1000;
			int swords = GameMenu.countItemsOfType(0);
			Emulator.key(-5);
			assertEquals(swords, GameMenu.countItemsOfType(0));
			assertEquals(1, GameMenu.countItemsOfType(5));
		}
		finally
		{
			table[6][0] = kind6;
			table[31][0] = kind31;
		}
	}

	@Test
	public void anArrivalScriptRunsOnTheLoadedMapAndTheNoticeBoardTalks() throws Exception
	{
		Emulator.newGame();
		talk(11);
		until(15);
		Emulator.key(-2);
		Emulator.key(-5);
		Scene town = Emulator.controller.getScene();
		for (int i = 0; i < 20 && Emulator.controller.getScene() == town; i++)
		{
			Emulator.ticks(1);
		}
		assertNotSame(town, Emulator.enter(GameScreen.class));
		assertEquals(1, GameScreen.phase);
		until(1);
		assertEquals("段子羽", ScriptSystem.speaker);
		assertEquals(0, GameScreen.heroes[0].sequenceIndex); // its first line turned him up
		finish();
		assertEquals(12, GameScreen.heroes[0].tileCol);
		Emulator.hold(-1, 2);
		assertEquals(1, GameScreen.phase);
		until(1);
		assertEquals("告示", ScriptSystem.speaker);
		finish();
		Emulator.hold(-3, 2); // the merchant: his choice still branches after the guide's branch
		until(15);
		Emulator.key(-2);
		Emulator.key(-5);
		until(1);
		assertEquals("最近山里不太平,出门多带些金创药。", text());
		finish();
	}

	/** The first x on row 60 whose colour differs from the left edge's. */
	static int firstEdge()
	{
		for (int x = 1; x < 240; x++)
		{
			if (Emulator.pixel(x, 60) != Emulator.pixel(0, 60))
			{
				return x;
			}
		}
		return -1;
	}

	@Test
	public void aShakeAfterASceneChangeMovesTheMap() throws Exception
	{
		Emulator.newGame();
		Emulator.newGame(); // the first town was unloaded
		int still = firstEdge();
		talk(5);
		for (int i = 0; i < 300 && !ScriptSystem.shaking; i++)
		{
			Emulator.ticks(1);
			if (ScriptSystem.mode == 1 || ScriptSystem.mode == 2 || ScriptSystem.mode == 14)
			{
				Emulator.key(-5);
			}
		}
		assertTrue(ScriptSystem.shaking);
		boolean moved = false;
		for (int i = 0; i < 4; i++)
		{
			Emulator.ticks(1);
			moved |= Emulator.pixel(still, 60) == Emulator.pixel(still - 1, 60);
		}
		assertTrue(moved);
		finish();
	}

	@Test
	public void theMonkeyWalksAndHidesUntilShown() throws Exception
	{
		Emulator.newGame();
		Exit monkey = GameScreen.exits[8 - 3];
		Exit acrobat = GameScreen.exits[7 - 3];
		Emulator.hold(-4, 18);
		Emulator.hold(-1, 6);
		assertEquals(1, GameScreen.phase);
		assertEquals(5, ScriptSystem.dialogKey);
		int farthest = 0;
		for (int i = 0; i < 300 && ScriptSystem.lineIndex < 14; i++)
		{
			Emulator.ticks(1);
			if (ScriptSystem.mode == 1)
			{
				Emulator.key(-5);
			}
			farthest = Math.max(farthest, monkey.tileCol);
			if (ScriptSystem.lineIndex == 12) // waiting after -12 hid him, updateOnMap run each tick
			{
				assertFalse(monkey.onMap && monkey.visible);
			}
		}
		assertEquals(32, farthest);
		assertTrue(monkey.onMap && monkey.visible);
		assertFalse(acrobat.onMap); // -11 hid him
		finish();
		assertTrue(acrobat.onMap);
		assertEquals(30, monkey.tileCol);
	}

	@Test
	public void moversOnOneLineKeepTheirOwnSpeeds() throws Exception
	{
		Emulator.newGame();
		// the monkey two tiles east at 4 pixels a tick, the acrobat two tiles west at 2
		NewGameTest.script("-7#2,8,32,13,3,4,0,7,27,12,2,2,0,");
		assertEquals(4, ScriptSystem.actionTable[0][4]);
		assertEquals(-2, ScriptSystem.actionTable[1][4]);
		Emulator.ticks(20);
		assertEquals(32, GameScreen.exits[8 - 3].tileCol);
		assertEquals(27, GameScreen.exits[7 - 3].tileCol);
	}
}
