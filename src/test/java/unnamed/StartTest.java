package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The start: logos, the sound prompt, then the title menu whose cursor moves with the arrows.
 */
public class StartTest
{
	static int selected(Scene menu) throws Exception
	{
		Field f = MenuScreen.class.getDeclaredField("selectedIndex");
		f.setAccessible(true);
		return f.getInt(menu);
	}

	@Test
	public void logosPromptAndTitleMenu() throws Exception
	{
		Controller c = Emulator.start();
		assertEquals(240, GameState.screenWidth);
		assertEquals(160, GameState.centerY);
		assertTrue(c.getScene() instanceof SplashScreen);
		Emulator.ticks(1);
		// the first logo on white
		assertEquals(0xFFFFFF, Emulator.pixel(2, 2));
		// the prompt is not up yet: a soft key does nothing
		Emulator.key(-6);
		Emulator.ticks(1);
		assertTrue(c.getScene() instanceof SplashScreen);
		Emulator.ticks(60);
		// the prompt on black
		assertEquals(0x000000, Emulator.pixel(2, 2));
		Emulator.key(-6);
		assertTrue(GameState.soundOn);
		Scene menu = Emulator.enter(MenuScreen.class);
		assertEquals(0, selected(menu));
		Emulator.key(-2);
		assertEquals(1, selected(menu));
		Emulator.key(-1);
		Emulator.key(-1);
		assertEquals(5, selected(menu));
	}
}
