package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import controller.GameMIDlet;

import org.junit.Test;

/**
 * A new game from the title menu: the intro, then the town (scene 2) with the party; walking with
 * the party; the weather a script sets.
 */
public class NewGameTest
{
	/** 新游戏 on the title menu, the intro (skipped with F1 or run out), until the opening script ends. */
	static void newGame(boolean skipIntro) throws Exception
	{
		Emulator.start();
		GameMIDlet.controller.changeScene(3);
		Emulator.enter(MenuScreen.class);
		Emulator.key(-5);
		Emulator.enter(IntroScene.class);
		assertEquals("4.mid", GameState.soundPlayer.soundName);
		if (skipIntro)
		{
			Emulator.key(-6);
		}
		Emulator.enter(GameScreen.class);
		for (int i = 0; i < 200 && GameScreen.phase != 0; i++)
		{
			Emulator.ticks(1);
		}
		Emulator.ticks(1);
	}

	static void newGame() throws Exception
	{
		newGame(true);
	}

	/** Runs script lines the way a scene's dialog runs them when an NPC is met. */
	static void script(String line)
	{
		ScriptSystem.dialogTable.put("99", new String[] {line});
		ScriptSystem.dialogKey = 99;
		ScriptSystem.advance(99);
		GameScreen.phase = 1;
		Emulator.ticks(3);
	}

	@Test
	public void newGameReachesTheTownWithTheParty() throws Exception
	{
		newGame(false);
		assertEquals(2, GameState.sceneId);
		assertEquals(0, GameScreen.phase);
		assertEquals("2.mid", GameState.soundPlayer.soundName);
		assertEquals(40, ScreenHolder.mapCells[0].length);
		assertEquals(30, ScreenHolder.mapCells.length);
		Hero[] h = GameScreen.heroes;
		// the opening joined both companions: the party list 0 -> 1 -> 2
		assertEquals(3, GameScreen.partySize);
		assertEquals(1, h[0].nextId);
		assertEquals(2, h[1].nextId);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(20, h[i].tileCol);
			assertEquals(15, h[i].tileRow);
			assertTrue(h[i].visible);
		}
		assertEquals(1, GameScreen.missionData[11]);
		assertTrue(GameScreen.skillTable.length >= 138);
		assertTrue(GameScreen.expressionTable.length > 72);
	}

	@Test
	public void walkingWithTheParty() throws Exception
	{
		newGame();
		Hero[] h = GameScreen.heroes;
		Emulator.hold(-4, 8);
		assertEquals(392, h[0].pixelX);
		// the leader has scrolled the view; the followers replay his steps three behind
		assertEquals(16, ScreenHolder.tileStartCol);
		assertEquals(368, h[1].pixelX);
		assertEquals(344, h[2].pixelX);
		// the townsman at (24,13) stops him below, then he slides aside
		Emulator.hold(-1, 3);
		assertEquals(232, h[0].pixelY);
		assertEquals(392, h[0].pixelX);
		Emulator.hold('2', 10);
		// the wall on row 10 stops him at row 11; he slides west along it
		assertEquals(192, h[0].pixelY);
		assertTrue(h[0].pixelX < 376);
		assertTrue(ScreenHolder.tileStartRow < 5);
		assertTrue(h[1].pixelY > 192 || h[1].pixelX > h[0].pixelX);
		for (int i = 1; i < GameScreen.sprites.length; i++)
		{
			assertTrue(GameScreen.sprites[i - 1].posY <= GameScreen.sprites[i].posY);
		}
	}

	@Test
	public void rainAndCloudFromAScript() throws Exception
	{
		newGame();
		int grass = Emulator.pixel(60, 250);
		script("-28#1");
		assertEquals(1, GameScreen.weather);
		// a frame that starts and ends in state 1 had no lightning: the dark overlay covers the map
		int before;
		do
		{
			before = GameScreen.rainState;
			Emulator.ticks(1);
		}
		while (before != 1 || GameScreen.rainState != 1);
		assertTrue(Emulator.pixel(60, 250) != grass);
		script("-28#2");
		assertEquals(2, GameScreen.weather);
		int y = GameScreen.rainDrops[0][1];
		// walking up scrolls the map down under the screen, and the cloud with it
		Emulator.hold(-1, 6);
		assertTrue(GameScreen.rainDrops[0][1] > y);
	}
}
