/*
 * Drives ItemMenu from the map through the emulator. Each test starts a new game with an empty
 * bag, stocks materials with GameMenu.addItem, and presses a map key. It then checks
 * GameScreen.phase, the bag counts, sampled pixels, and ItemMenu's static message or lines, read
 * by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import controller.GameMIDlet;

import org.junit.Test;

/**
 * Keys '1' and '3' on the map: the profession introduction and smelting (recipe 0: 3 铁矿 (20) +
 * 1 灵芝 (23) -> 精钢剑 (30); recipe 1: 2 寒玉 (21) + 1 铁矿 -> 寒玉佩 (31)).
 */
public class ItemMenuTest
{
	/** A new game on the map with an empty bag. */
	static void onMap() throws Exception
	{
		Emulator.newGame();
		assertEquals(0, GameScreen.phase);
		GameMenu.reset();
	}

	static String message() throws Exception
	{
		// The field is read by reflection, and get(null) works because it is static.
		Field f = ItemMenu.class.getDeclaredField("message");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	@Test
	public void smeltWithEnoughMaterialsTakesThemAndGivesTheProduct() throws Exception
	{
		onMap();
		// Four 铁矿 against recipe 0's three, so exactly one should be left (4 - 3 = 1).
		for (int i = 0; i < 4; i++)
		{
			GameMenu.addItem(20, 0, 0, 0);
		}
		GameMenu.addItem(23, 0, 0, 0);
		Emulator.key('3');
		Emulator.ticks(1);
		assertEquals(6, GameScreen.phase);
		// No cursor key is pressed after '3', so fire smelts recipe 0.
		Emulator.key(-5);
		Emulator.ticks(1);
		assertEquals(1, GameMenu.countItemsOfType(20));
		assertEquals(0, GameMenu.countItemsOfType(23));
		assertEquals(1, GameMenu.countItemsOfType(30));
		assertEquals("炼化成功:精钢剑", message());
		// the message panel, centred (32, 56) + (2, 91)
		assertEquals(9264158, Emulator.pixel(34, 147));
		// any key closes it; the panel stays
		Emulator.key(-7);
		Emulator.ticks(1);
		assertEquals(6, GameScreen.phase);
	}

	@Test
	public void smeltWithTooFewMaterialsChangesNothing() throws Exception
	{
		onMap();
		GameMenu.addItem(21, 0, 0, 0);
		GameMenu.addItem(21, 0, 0, 0);
		Emulator.key('3');
		// One step down selects recipe 1, which needs 2 寒玉 and 1 铁矿; the bag holds no 铁矿.
		Emulator.key(-2);
		Emulator.key(-5);
		Emulator.ticks(1);
		assertEquals(2, GameMenu.countItemsOfType(21));
		// Both 寒玉 stay in a single bag row, so no row was added or removed.
		assertEquals(1, GameMenu.itemCount);
		assertEquals(0, GameMenu.countItemsOfType(31));
		assertEquals("材料不足!", message());
		// The failure message uses the same panel as a successful smelt.
		assertEquals(9264158, Emulator.pixel(34, 147));
	}

	@Test
	public void professionIntroductionAndF2BackToTheMap() throws Exception
	{
		onMap();
		Emulator.key('1');
		Emulator.ticks(1);
		assertEquals(6, GameScreen.phase);
		// the panel's fill
		assertEquals(3612693, Emulator.pixel(36, 100));
		Field f = ItemMenu.class.getDeclaredField("lines");
		f.setAccessible(true);
		String first = (String) ((java.util.Vector) f.get(null)).elementAt(0);
		assertTrue(first, first.startsWith("游戏中可以选择三大系"));
		Emulator.key(-7);
		Emulator.ticks(1);
		assertEquals(0, GameScreen.phase);
		// After closing, that pixel no longer shows the panel's fill.
		assertTrue(Emulator.pixel(36, 100) != 3612693);
	}
}
