package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import controller.GameMIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * Doors, the world map and its cities. Map 1 (city 0's town): entry 1 at the crossroads (12,12)
 * facing east, entry 2 at the south gate (12,21); door 0 below the gate to the world map, door 1
 * at the east end of the road to map 2 (the party lands at (37,15)). World map: mountains in
 * column 14 from row 6 down; city 0 open, city 1 (below it) locked.
 */
public class WorldTest
{
	/** A new game from the title menu, played until the party walks in the town. */
	@Before
	public void newGame() throws Exception
	{
		Emulator.newGame();
	}

	/** Goes to a scene's entry as the world map and script -13 do. */
	static void travel(int scene, int entry) throws Exception
	{
		GameState.sceneId = scene;
		GameState.entryPoint = entry;
		GameMIDlet.controller.changeScene(4);
		Emulator.enter(GameScreen.class);
	}

	/** From map 1's south gate through door 0: the hero stands on city 0. */
	static void toWorldMap() throws Exception
	{
		travel(1, 2);
		Emulator.hold(-2, 3);
		Emulator.ticks(2);
		assertEquals(5, GameScreen.phase);
		assertEquals(5, GameScreen.screenMode);
		assertEquals(1, GameState.prevSceneId);
		assertEquals(189, GameScreen.heroSprite.posX);
		assertEquals(178, GameScreen.heroSprite.posY);
		assertEquals("5.mid", GameState.soundPlayer.soundName);
	}

	@Test
	public void doorLandsThePartyAtTheTargetEntry() throws Exception
	{
		travel(1, 1);
		GameScreen.missionData[21] = 1;
		int gold = GameMenu.gold;
		Emulator.hold(-4, 24);
		Emulator.ticks(1);
		Emulator.enter(GameScreen.class);
		assertEquals(2, GameState.sceneId);
		assertEquals(37, GameScreen.heroes[0].tileCol);
		assertEquals(15, GameScreen.heroes[0].tileRow);
		assertEquals(3, GameScreen.partySize);
		assertEquals(1, GameScreen.missionData[21]);
		assertEquals(gold, GameMenu.gold);
	}

	@Test
	public void worldMapBlocksOnTheGridAndRefusesALockedCity() throws Exception
	{
		toWorldMap();
		int ground = Emulator.pixel(180, 222);
		Emulator.hold(-2, 10);
		assertEquals(1, GameScreen.currentCity);
		// city 1's name is drawn
		assertNotEquals(ground, Emulator.pixel(180, 222));
		Emulator.key(-5);
		Emulator.ticks(1);
		assertEquals("不可以进入", GameScreen.message);
		// the message box over the map
		assertEquals(0x372015, Emulator.pixel(45, 165));
		Emulator.key(-5);
		Emulator.ticks(3);
		assertEquals("", GameScreen.message);
		assertEquals(5, GameScreen.phase);
		// the mountains in column 14 (x 224 on) stop him; he slides along them
		Emulator.hold(-4, 10);
		assertEquals(217, GameScreen.heroSprite.posX);
	}

	@Test
	public void openCityLoadsItsScene() throws Exception
	{
		toWorldMap();
		Emulator.key(-5);
		Emulator.ticks(1);
		Emulator.enter(GameScreen.class);
		assertEquals(1, GameState.sceneId);
		assertEquals(0, GameScreen.phase);
		assertEquals(12, GameScreen.heroes[0].tileCol);
		assertEquals(21, GameScreen.heroes[0].tileRow);
	}
}
