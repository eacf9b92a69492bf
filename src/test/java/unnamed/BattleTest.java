package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battles on map 2: the chasing monster south-west of the start, and the swordsman at (24,17).
 */
public class BattleTest
{
	/** A new game, then down the road until the chasing monster touches the hero. */
	static void randomBattle() throws Exception
	{
		Emulator.newGame();
		meetTheMonster();
	}

	/** Down the road until the chasing monster touches the hero; its monsters never dodge. */
	static void meetTheMonster()
	{
		Emulator.controller.keyPressed(-2);
		for (int i = 0; i < 60 && GameScreen.phase != 4; i++)
		{
			Emulator.ticks(1);
		}
		Emulator.controller.keyReleased(-2);
		Emulator.ticks(1);
		for (int i = 0; i < FightScene.monsters.length; i++)
		{
			FightScene.monsters[i].stats[4] = 0;// no dodging
		}
	}

	/** Ticks until it is a hero's turn to choose (or the battle is over). */
	static void untilTurn()
	{
		for (int i = 0; i < 400 && !(FightScene.state == 0 && !FightScene.enemyTurn) && FightScene.state < 14; i++)
		{
			Emulator.ticks(1);
		}
	}

	static void keys(int... codes)
	{
		for (int i = 0; i < codes.length; i++)
		{
			Emulator.key(codes[i]);
		}
	}

	@Test
	public void monsterTouchStartsARandomBattle() throws Exception
	{
		randomBattle();
		assertEquals(4, GameScreen.screenMode);
		assertFalse(GameScreen.bugbears[0].enabled);
		assertEquals("9.mid", GameState.soundPlayer.soundName);
		assertEquals(3, FightScene.heroes.length);
		int n = FightScene.monsters.length;
		assertTrue(n >= 1 && n <= 3);
		for (int i = 0; i < n; i++)
		{
			int row = FightScene.enemyTypes[i * 2 + 1];
			assertEquals(FightScene.enemyTypes[i * 2] * 4, row);// kinds 0, 1 variant 1 of ElementB
			assertEquals(GameScreen.bugbearTable[row][0], FightScene.monsters[i].stats[8]);
		}
		for (int i = 0; i < FightScene.drops.length; i++)
		{
			assertEquals(10, FightScene.drops[i][1]);
		}
	}

	@Test
	public void theStatusBarShowsTheChosenHero() throws Exception
	{
		Emulator.newGame();
		Hero[] h = GameScreen.heroes;
		h[0].nextId = 2; // the party 0 -> 2 -> 1, so battle slot 1 holds hero 2
		h[2].nextId = 1;
		h[1].nextId = -1;
		h[2].curHp = 1;
		meetTheMonster();
		untilTurn();
		keys(-3);
		Emulator.ticks(1);
		assertEquals(2, FightScene.heroes[FightScene.selectedHero].id);
		int nearlyEmpty = Emulator.pixel(200, 280);
		keys(-4);
		Emulator.ticks(1);
		assertEquals(0, FightScene.heroes[FightScene.selectedHero].id);
		assertTrue(Emulator.pixel(200, 280) != nearlyEmpty); // hero 0's bar is full
	}

	@Test
	public void aChaserLongAwaySnapsOntoTheHero() throws Exception
	{
		Emulator.newGame();
		Chaser chaser = GameScreen.bugbears[0];
		chaser.chasing = true;
		chaser.chaseTicks = 4; // four ticks farther than 9 pixels from hero 0
		Emulator.ticks(1);
		assertEquals(GameScreen.heroes[0].posX, chaser.posX);
		assertEquals(GameScreen.heroes[0].posY, chaser.posY);
	}

	@Test
	public void attacksKillAndVictoryPaysExpAndGold() throws Exception
	{
		randomBattle();
		// a defence above the blow takes nothing (and heals nothing)
		FightScene.monsters[FightScene.monsters.length - 1].stats[2] = 1000;
		short hp = FightScene.monsters[FightScene.monsters.length - 1].stats[0];
		keys(-5, -5, -5);
		assertEquals(0, FightScene.monsters[FightScene.monsters.length - 1].pendingDamage);
		untilTurn();
		assertEquals(hp, FightScene.monsters[FightScene.monsters.length - 1].stats[0]);
		for (int i = 0; i < FightScene.monsters.length; i++)
		{
			FightScene.monsters[i].stats[0] = 1;
			FightScene.monsters[i].stats[2] = 0;
		}
		int gold = GameMenu.gold;
		int exp = GameScreen.heroes[1].exp;
		while (FightScene.state == 0)
		{
			keys(-5, -5, -5);
			untilTurn();
		}
		assertEquals(14, FightScene.state);
		for (int i = 0; i < FightScene.monsters.length; i++)
		{
			assertTrue(FightScene.monsters[i].vanished);// the vanishing played
		}
		assertEquals(gold + FightScene.totalGold, GameMenu.gold);
		assertEquals(exp + FightScene.totalExp, GameScreen.heroes[1].exp);
		for (int i = 0; i < 400 && GameScreen.screenMode == 4; i++)
		{
			keys(-5);// skips the pages
			Emulator.ticks(1);
		}
		assertEquals(0, GameScreen.phase);
		assertEquals("2.mid", GameState.soundPlayer.soundName);
	}

	@Test
	public void skillRefusedForMpThenOneThatHits() throws Exception
	{
		randomBattle();
		Hero hero = GameScreen.heroes[0];
		hero.curMp = 0;
		keys(-5, -3, -1, -5);// the ring, left to defend, up to skills, open the list
		assertEquals(6, FightScene.state);
		keys(-5);
		assertEquals("内力不足", FightScene.message);
		keys(-5);
		hero.curMp = hero.totalMaxMp;
		AnimationSprite enemy = FightScene.monsters[FightScene.monsters.length - 1];
		enemy.stats[0] = 5000;
		keys(-5, -5);
		assertEquals(hero.totalMaxMp - GameScreen.skillTable[FightScene.skillId][2], hero.curMp);
		assertTrue(enemy.pendingDamage > 0);
		untilTurn();
		assertEquals(5000 - enemy.pendingDamage, enemy.stats[0]);
	}

	@Test
	public void medicineHealsAndRevives() throws Exception
	{
		randomBattle();
		GameMenu.items = new short[7][4];
		GameMenu.itemCount = 0;
		GameMenu.medicineRowCount = 0;
		GameMenu.addItem(10, 0, 0, 0);// 金创药, 50 HP
		GameMenu.addItem(14, 0, 0, 0);// 续命丸, revives with 30 %
		BattleHero fallen = FightScene.heroes[1];
		fallen.pendingDamage = 9999;
		fallen.takeDamage();
		GameScreen.heroes[0].curHp = 10;
		// the ring, down to the shop, right to medicine, the list (highest id first), 金创药
		keys(-5, -2, -4, -5, -2, -5);
		assertEquals(7, FightScene.state);
		keys(-4, -7);
		assertEquals(0, FightScene.selectedHero);
		keys(-5, -5);
		untilTurn();
		assertEquals(60, GameScreen.heroes[0].curHp);
		assertEquals(2, FightScene.selectedHero);
		keys(-5, -2, -4, -5, -5, -5);// 续命丸 (the first row), on the fallen one
		untilTurn();
		assertTrue(fallen.enabled);
		assertEquals(GameScreen.heroes[1].totalMaxHp * 30 / 100, GameScreen.heroes[1].curHp);
		// 大还丹 without the party flag fills the one who takes it (nothing used to)
		short kind = GameScreen.expressionTable[12][0];
		GameScreen.expressionTable[12][0] = (short) (kind & ~0x4000);
		try
		{
			GameMenu.addItem(12, 0, 0, 0);
			Hero taker = GameScreen.heroes[FightScene.heroes[FightScene.selectedHero].id];
			taker.curHp = 1;
			taker.curMp = 0;
			keys(-5, -2, -4, -5, -5, -5);
			for (int i = 0; i < 100 && FightScene.state == 8; i++)
			{
				Emulator.ticks(1);
			}
			assertEquals(taker.totalMaxHp, taker.curHp);
			assertEquals(taker.totalMaxMp, taker.curMp);
		}
		finally
		{
			GameScreen.expressionTable[12][0] = kind;
		}
	}

	@Test
	public void defeatReachesGameOver() throws Exception
	{
		randomBattle();
		for (int i = 0; i < 3; i++)
		{
			GameScreen.heroes[i].totalMagicDefense = 0;// no dodging
		}
		for (int i = 0; i < FightScene.monsters.length; i++)
		{
			FightScene.monsters[i].stats[0] = 5000;
			FightScene.monsters[i].stats[1] = 5000;
		}
		for (int i = 0; i < 20 && FightScene.state == 0; i++)
		{
			keys(-5, -3, -5);// defend
			untilTurn();
		}
		assertEquals(16, FightScene.state);
		Emulator.ticks(20);
		assertEquals(0xFF0000, Emulator.pixel(2, 2) & 0xFF0000);
		keys(-5);
		Emulator.enter(MenuScreen.class);
	}

	@Test
	public void scriptedBattleHandsBackToItsScript() throws Exception
	{
		Emulator.newGame();
		Emulator.hold(-2, 4);
		for (int i = 0; i < 12 && GameScreen.phase == 0; i++)
		{
			Emulator.hold(-4, 1);// into the swordsman
		}
		assertEquals(40, ScriptSystem.dialogKey);
		for (int i = 0; i < 100 && GameScreen.phase != 4; i++)
		{
			keys(-5);
			Emulator.ticks(1);
		}
		assertFalse(FightScene.randomBattle);
		assertEquals(2, FightScene.monsters.length);
		assertEquals(1, FightScene.enemyTypes[1]);// kind 0 variant 2
		assertEquals(999, ScriptSystem.params[0]);
		for (int i = 0; i < 3; i++)
		{
			GameScreen.heroes[i].curHp = 1;
			GameScreen.heroes[i].totalMagicDefense = 0;
		}
		FightScene.monsters[0].stats[1] = 5000;
		FightScene.monsters[1].stats[1] = 5000;
		for (int i = 0; i < 20 && FightScene.state == 0; i++)
		{
			keys(-5, -3, -5);
			untilTurn();
		}
		// lost, but no game over: back on the map in the script, which goes on
		for (int i = 0; i < 100 && GameScreen.phase != 0; i++)
		{
			keys(-5);
			Emulator.ticks(1);
		}
		assertEquals(0, GameScreen.screenMode);
		assertEquals(1, GameScreen.missionData[26]);
		assertEquals(1, GameScreen.heroes[0].curHp);
	}

	@Test
	public void theShopReachesItsLastItem() throws Exception
	{
		randomBattle();
		GameMenu.gold = 0;
		keys(-5, -2, -5);// the ring, down to the shop
		keys(-2, -2, -2, -2, -2, -2, -2);
		assertEquals(72, FightScene.selectedItem);
		keys(-5);
		assertEquals("金钱不足", FightScene.message);
	}
}
