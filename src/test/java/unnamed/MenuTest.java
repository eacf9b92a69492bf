/*
 * Checks the title menu's entries. Before each test the emulator starts, the controller switches
 * to scene 3, and the MenuScreen is entered. Tests pick an entry with choose and read MenuScreen's
 * private state through field. Static GameState values (soundOn, saveSlots, saveSlot) are also
 * checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import controller.GameMIDlet;

/**
 * The title menu's entries: load list, help, settings, about and quit.
 */
public class MenuTest
{
	/**
	 * The MenuScreen instance entered in titleMenu, whose fields field() reads.
	 */
	private Scene	menu;

	static Object field(Scene menu, String name) throws Exception
	{
		Field f = MenuScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		// get(menu) reads the instance field of this scene, not a static one.
		return f.get(menu);
	}

	@Before
	public void titleMenu() throws Exception
	{
		Emulator.start().changeScene(3);
		menu = Emulator.enter(MenuScreen.class);
	}

	/** Moves the cursor to entry i and presses fire. */
	private void choose(int entry)
	{
		// Counts down from the first entry, one press per entry.
		for (int i = 0; i < entry; i++)
		{
			Emulator.key(-2);
		}
		Emulator.key(-5);
		Emulator.ticks(1);
	}

	@Test
	public void helpPagesTurnAndClamp() throws Exception
	{
		choose(2);
		assertEquals(3, field(menu, "state"));
		int lines = ((Vector) field(menu, "helpLines")).size();
		int pages = ((Integer) field(menu, "pageCount")).intValue();
		// pageCount is lines divided by 8, rounded up; for example, 17 lines give (17 + 7) / 8 = 3
		// pages.
		assertEquals((lines + 7) / 8, pages);
		Emulator.key(-3);
		assertEquals(1, field(menu, "pageIndex"));
		// Two presses more than needed show that pageIndex stops at pageCount instead of passing
		// it.
		for (int i = 0; i < pages + 2; i++)
		{
			Emulator.key(-4);
		}
		assertEquals(pages, field(menu, "pageIndex"));
		Emulator.key(-7);
		assertEquals(6, field(menu, "state"));
	}

	@Test
	public void settingsToggleSound() throws Exception
	{
		GameState.soundOn = false;
		choose(3);
		Emulator.key(-5);
		assertTrue(GameState.soundOn);
		Emulator.key(-5);
		assertFalse(GameState.soundOn);
	}

	@Test
	public void aboutLinesComeFromTheFileAndScroll() throws Exception
	{
		Vector about = (Vector) field(menu, "aboutLines");
		// At 20 pixels a line, the text is taller than 185, so there is room to scroll.
		assertTrue(about.size() * 20 > 185);
		assertTrue(((String) about.elementAt(0)).startsWith("这是"));
		choose(4);
		int offset = ((Integer) field(menu, "scrollOffset")).intValue();
		Emulator.ticks(5);
		// scrollOffset grows by one each tick: 5 ticks add 5.
		assertEquals(offset + 5, field(menu, "scrollOffset"));
	}

	@Test
	public void loadListShowsStoredHeadersAndRefusesEmptySlots() throws Exception
	{
		GameState.saveSlots[1] = new String[] {"第一章", "2026-12-18", "13:00"};
		// A record is written for slot 1, its header is reset in memory, and loadHeaders reads it
		// back from the store.
		FileUtil.writeRecord(1, new byte[] {1});
		GameState.saveSlots[1] = new String[] {"无记录", "", ""};
		FileUtil.loadHeaders();
		assertEquals("第一章", GameState.saveSlots[1][0]);
		assertEquals("无记录", GameState.saveSlots[0][0]);
		choose(1);
		// Slot 0 has no record, so fire leaves subMode at 0 with no prompt.
		Emulator.key(-5);
		assertEquals(0, field(menu, "subMode"));
		Emulator.key(-2);
		Emulator.key(-5);
		assertEquals("是否读取记录", field(menu, "message"));
		Emulator.key(-7);
		assertEquals(0, field(menu, "subMode"));
		Emulator.key(-6);
		Emulator.key(-5);
		Emulator.key(-6);
		assertEquals(3, GameState.saveSlot);
	}

	@Test
	public void quitEndsTheMidlet() throws Exception
	{
		choose(5);
		// Quit first goes to state 4; -7 returns to state 6, and -5 then -6 stop the controller.
		assertEquals(4, field(menu, "state"));
		Emulator.key(-7);
		assertEquals(6, field(menu, "state"));
		Emulator.key(-5);
		Emulator.key(-6);
		assertFalse(GameMIDlet.controller.running);
	}
}
