/*
 * Plays real battles through the game harness. Each test starts a new game from the title menu and
 * opens a battle by handing a script packet to the map scene. It then presses keys, waits until
 * the battle settles and checks the numbers in SaveData. Shared state is read or changed while
 * holding the game's monitor. After a fight opens, enemy gauges are pushed far negative so
 * monsters act only when a test raises them. paidSend waits for each message send to report
 * failure, then overwrites the sender's status with success.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
	/**
	 * The battle under test, set by fight or taken from the map scene after an encounter.
	 */
	AttributeCalc b;

	/** A new game from the title menu (the opening dialog stays open: battles do not need the map's input). */
	@Before
	public void newGame() throws Exception {
		start();
		synchronized (game) {
			KeyInput.setState((byte) 0);
			game.menu.setState(8);
			// Double rewards and both battle send counters start at zero, so reward and revive
			// checks begin from known values.
			SaveData.doubleExp = SaveData.doubleMoney = 0;
			SaveData.sendCounts[7] = SaveData.sendCounts[8] = 0;
		}
		key(FIRE);
		// The fire key must lead to menu state 28 before the right soft key starts the game and
		// the map reaches state 1.
		assertEquals(28, menuState());
		key(RIGHT_SOFT);
		await(new Condition() {
			public boolean holds() throws Exception {
				return mapState() == 1;
			}
		});
	}

	/** Opens a scripted battle (script command 7) against the monsterTable ids and waits for the command menu. */
	void fight(int... ids) throws Exception {
		// Packet layout used here: byte 1 map id, byte 4 command 7, byte 7 monster count, then ids
		// from byte 8. For example, fight(1, 0) builds 10 bytes with 2, 1, 0 at bytes 7..9.
		byte[] p = new byte[8 + ids.length];
		p[1] = game.mapScene.mapId;
		p[4] = 7;
		p[7] = (byte) ids.length;
		for (int i = 0; i < ids.length; i++)
			p[8 + i] = (byte) ids[i];
		synchronized (game) {
			game.mapScene.applyPacket(p);
			b = game.mapScene.battle;
		}
		awaitMenu();
		// Gauges far below zero keep the monsters idle while the test works the menus.
		gauges(-100000);
	}

	void gauges(int v) {
		synchronized (game) {
			for (int i = 0; i < b.monsters.size(); i++)
				m(i).gauge = v;
		}
	}

	Monster m(int i) {
		return (Monster) b.monsters.elementAt(i);
	}

	void awaitMode(final int mode) throws Exception {
		await(new Condition() {
			public boolean holds() {
				synchronized (game) {
					// Waits until the battle is ready, has been drawn, is in the wanted mode and
					// reports calm, so key presses are not lost mid-animation.
					return b.ready && MapScene.battleDrawn && b.mode == mode && b.calm();
				}
			}
		});
	}

	void awaitMenu() throws Exception {
		awaitMode(AttributeCalc.MENU);
	}

	/** Puts the command cursor on command c (0 技能 .. 4 商店) and chooses it. */
	void command(int c) throws Exception {
		// Four LEFT presses bring the cursor to command 0 from any of the five commands, then c
		// RIGHT presses reach c; the assertion checks where the cursor ended up.
		for (int i = 0; i < 4; i++)
			key(LEFT);
		for (int i = 0; i < c; i++)
			key(RIGHT);
		assertEquals(c, b.command);
		key(FIRE);
	}

	@Test
	public void commandsByKeysChangeHpMpAndUltimateCount() throws Exception {
		synchronized (game) {
			SaveData.equipEffects[0].removeAllElements();
			SaveData.equipEffects[0].addElement(new Byte((byte) 0));
			SaveData.ultLevels[0] = 1;
			SaveData.roleStats[0][2] = 30;
			SaveData.itemBag.removeAllElements();
			SaveData.itemBag.addElement(new byte[] { 0, 2 });
		}
		fight(1, 0); // 野狼 40 生命 防御 1，山贼 60 生命 防御 2
		int atk = SaveData.roleStats[0][5];
		command(1); // 普通攻击，第一个目标
		assertEquals(AttributeCalc.TARGET, b.mode);
		key(FIRE);
		awaitMenu();
		// Normal damage is attack minus defence. For example, attack 12 leaves the wolf with 40 -
		// 11 = 29.
		assertEquals(40 - (atk - 1), m(0).hp);
		assertEquals(60, m(1).hp);

		int mp = SaveData.roleStats[0][3];
		command(0); // 技能：剑气斩 1.5 倍，内力 10
		key(FIRE);
		key(DOWN); // 换到山贼
		key(FIRE);
		awaitMenu();
		assertEquals(mp - 10, SaveData.roleStats[0][3]);
		// The skill multiplies attack by 3 / 2 in integer maths. For example, attack 12 gives 18 -
		// 2 = 16, leaving 44.
		assertEquals(60 - (atk * 3 / 2 - 2), m(1).hp);

		command(3); // 药品：金创药恢复五成体魄
		key(FIRE);
		key(FIRE);
		awaitMenu();
		// The medicine adds half the level-1 maximum HP to the 30 set above, and the bag count
		// drops from 2 to 1.
		assertEquals(30 + AttributeCalc.calcMaxHp(0, 1) / 2, SaveData.roleStats[0][2]);
		assertEquals(1, ((byte[]) SaveData.itemBag.elementAt(0))[1]);

		int hp0 = m(0).hp, hp1 = m(1).hp;
		command(2); // 终极技能：全体两倍攻击
		awaitMenu();
		assertEquals(0, SaveData.ultLevels[0]);
		// The ultimate deals twice the attack to every monster with no defence subtracted, and
		// uses up the single charge.
		assertEquals(hp0 - atk * 2, m(0).hp);
		assertEquals(hp1 - atk * 2, m(1).hp);
	}

	@Test
	public void victoryGivesDoubledExpAndMoneyLevelsUpAndReturnsToMap() throws Exception {
		synchronized (game) {
			SaveData.doubleExp = 1;
			// With double experience, the 20-point win gives 80 + 40 = 120.
			SaveData.roleStats[0][4] = 80;
			SaveData.roleStats[0][2] = 10;
		}
		int money = SaveData.money, atk = SaveData.roleStats[0][5];
		fight(0);
		synchronized (game) {
			// HP 3 makes one normal attack win the fight.
			m(0).hp = 3;
		}
		command(1);
		key(FIRE);
		awaitMode(AttributeCalc.WIN);
		int[] s = SaveData.roleStats[0];
		assertEquals(80 + 2 * 20, s[4]);
		assertEquals(money + 30, SaveData.money);
		assertEquals(2, s[1]); // 100 经验升 2 级，体魄、内力补满
		assertEquals(AttributeCalc.calcMaxHp(0, 2), s[2]);
		assertEquals(AttributeCalc.calcMaxMp(0, 2), s[3]);
		assertEquals(atk + 3, s[5]);
		// A few frames pass before the fire key that leaves the win screen.
		frames(10);
		key(FIRE);
		await(new Condition() {
			public boolean holds() {
				return game.mapScene.subMode == 0 && !MapScene.battleDrawn;
			}
		});
	}

	@Test
	public void monsterAttacksARoleWhenItsGaugeIsFull() throws Exception {
		fight(0); // 山贼攻击 8
		int hp = SaveData.roleStats[0][2];
		// A gauge of 140 lets the monster act, and the role takes 8 minus its defence.
		gauges(140);
		await(new Condition() {
			public boolean holds() {
				return b.attacking;
			}
		});
		awaitMenu();
		assertEquals(hp - (8 - SaveData.roleStats[0][6]), SaveData.roleStats[0][2]);
	}

	void defeat() throws Exception {
		fight(2);
		synchronized (game) {
			// With 1 HP and gauge 148, the next attack drops the party to 0 HP and opens the
			// revive offer.
			SaveData.roleStats[0][2] = 1;
		}
		gauges(148);
		awaitMode(AttributeCalc.REVIVE);
		assertEquals(0, SaveData.roleStats[0][2]);
		assertEquals(-1, AttributeCalc.eventId);
	}

	@Test
	public void unpaidReviveGrantsNothingAndGivingUpReturnsToTitle() throws Exception {
		defeat();
		// The left soft key tries to buy a revive through send slot 7. The failed send returns to
		// the offer with nothing given and no count added.
		key(LEFT_SOFT);
		assertEquals(7, GameMenuScreen.sendSlot);
		assertEquals(AttributeCalc.SENDING, b.mode);
		awaitMode(AttributeCalc.REVIVE);
		assertEquals(0, SaveData.roleStats[0][2]);
		assertEquals(-1, AttributeCalc.eventId);
		assertEquals(0, SaveData.sendCounts[7]);
		// The right soft key gives up; the test waits until key input state is 0 and the title
		// menu is back in state 8.
		key(RIGHT_SOFT);
		await(new Condition() {
			public boolean holds() throws Exception {
				return ((Byte) get(KeyInput.class, "state")).byteValue() == 0 && menuState() == 8;
			}
		});
		assertEquals(0, game.mapScene.subMode);
	}

	/** Buys from the offer on screen, letting each SMS report success; returns once the offer is left. */
	void paidSend(int offer) throws Exception {
		try {
			// Loops while the offer stays on screen, since one purchase may take several messages.
			while (b.mode == offer) {
				key(LEFT_SOFT);
				await(new Condition() {
					public boolean holds() {
						return NetworkSender.getStatus() == -1;
					}
				});
				frames(2);
				set(NetworkSender.class, "status", Integer.valueOf(1));
				await(new Condition() {
					public boolean holds() {
						return b.mode != AttributeCalc.SENDING;
					}
				});
			}
		} finally {
			set(NetworkSender.class, "status", Integer.valueOf(-1));
		}
	}

	@Test
	public void paidReviveRevivesTheParty() throws Exception {
		defeat();
		paidSend(AttributeCalc.REVIVE);
		awaitMenu();
		// Reviving restores full HP for the role's current level.
		assertEquals(AttributeCalc.calcMaxHp(0, SaveData.roleStats[0][1]), SaveData.roleStats[0][2]);
		assertEquals(-1, AttributeCalc.eventId);
	}

	@Test
	public void ultimateWithoutUsesOffersRageAndShopNeedsMoney() throws Exception {
		synchronized (game) {
			SaveData.ultLevels[0] = 0;
			SaveData.money = 150;
			SaveData.itemBag.removeAllElements();
		}
		fight(0);
		command(2);
		assertEquals(AttributeCalc.RAGE, b.mode);
		key(LEFT_SOFT);
		// The rage offer uses send slot 8; a failed send grants no charges, and a paid one sets
		// 15.
		assertEquals(8, GameMenuScreen.sendSlot);
		awaitMode(AttributeCalc.RAGE); // 发送失败：什么也不给
		assertEquals(0, SaveData.ultLevels[0]);
		paidSend(AttributeCalc.RAGE);
		assertEquals(15, SaveData.ultLevels[0]);
		awaitMenu();

		command(4); // 商店：金创药 100 两
		assertEquals(AttributeCalc.LIST, b.mode);
		key(FIRE);
		// The first purchase takes 100 of the 150 and adds one medicine. The second press fails
		// for lack of money and changes nothing but the note.
		assertEquals(50, SaveData.money);
		assertEquals(1, ((byte[]) SaveData.itemBag.elementAt(0))[1]);
		key(FIRE);
		assertEquals(50, SaveData.money);
		assertEquals(1, ((byte[]) SaveData.itemBag.elementAt(0))[1]);
		assertEquals("银两不够！", get(b, "note"));
		key(RIGHT_SOFT);
		// The right soft key leaves the shop list for the command menu.
		assertEquals(AttributeCalc.MENU, b.mode);
	}

	@Test
	public void walkingOntoAnEncounterMarkerStartsABattleThatRemovesIt() throws Exception {
		StoryMapTest.boot();
		// Walks down to row 9, then right into the marker at (4, 9); map sub-mode 3 means a battle
		// has begun.
		StoryMapTest.toMountain(); // 后山：遇敌表 山贼、野狼，标记在 (4,9) 与 (10,2)
		await(new Condition() {
			public boolean holds() throws Exception {
				return StoryMapTest.flag(0);
			}
		});
		StoryMapTest.finishDialog();
		await(new Condition() {
			public boolean holds() throws Exception {
				return StoryMapTest.input();
			}
		});
		final Vector markers = (Vector) get(game.mapScene, "monsterActors");
		final Actor marker = (Actor) markers.elementAt(0);
		assertEquals(4, marker.gridX);
		StoryMapTest.walk(DOWN, new Condition() {
			public boolean holds() throws Exception {
				return StoryMapTest.player().gridY == 9;
			}
		});
		StoryMapTest.walk(RIGHT, new Condition() {
			public boolean holds() {
				return game.mapScene.subMode == 3;
			}
		});
		b = game.mapScene.battle;
		awaitMenu();
		gauges(-100000);
		int exp = 0, money = SaveData.money;
		synchronized (game) {
			for (int i = 0; i < b.monsters.size(); i++) {
				assertTrue(m(i).index == 0 || m(i).index == 1);
				// The expected experience sums column 4 of monsterTable for each monster present.
				exp += GameData.monsterTable[m(i).index][4];
				m(i).hp = 1;
			}
			// Every monster has 1 HP and the ultimate hits them all, so one command wins.
			SaveData.ultLevels[0] = 1;
		}
		command(2);
		awaitMode(AttributeCalc.WIN);
		assertEquals(exp, b.gainExp);
		assertTrue(SaveData.money > money);
		frames(10);
		key(FIRE);
		await(new Condition() {
			public boolean holds() {
				return game.mapScene.subMode == 0;
			}
		});
		// After the return to the map, the marker is gone from both the encounter list and the
		// sprite list.
		assertFalse(markers.contains(marker));
		assertFalse(game.mapScene.sprites.contains(marker));
	}
}
