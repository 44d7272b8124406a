/*
 * Tests saving and loading: through the system menu of the running game, across two separate phone
 * processes that share file record stores, and directly on SaveData. mark moves the player off the
 * start tile, plants distinctive values and returns where the player stands. scramble wipes those
 * values, and assertMarked checks that a load brought every one of them back. The restart test
 * runs this class's own main twice as child processes through GameHarness.phone, first with save
 * and then with load plus the printed position, and compares the last printed line of each.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveLoadTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Boots the shared game once for the class; each test sets up its own starting state after
		// that.
		start();
	}

	/** A new game; MapScene's new game keeps these from the last game (as in BattleTest). */
	/** From the map: left soft opens the 7-entry bar, cursor 6 (one left of 0) is the system menu. */
	static void systemMenu() throws Exception {
		// awaitMap(4) waits for the map's 7-entry bar with input back in map mode. LEFT from
		// cursor 0 wraps round to 6.
		key(LEFT_SOFT);
		awaitMap(4);
		key(LEFT);
		assertEquals(6, game.menu.cursor);
		key(FIRE);
		awaitMenu(25);
	}

	static void awaitMenu(final int s) throws Exception {
		await(new Condition() {
			public boolean holds() throws Exception {
				// Waits until KeyInput's private state is 0 and the title menu has reached s.
				// awaitMap below does the same for KeyInput state 2 and the map's state.
				return ((Byte) get(KeyInput.class, "state")).byteValue() == 0 && menuState() == s;
			}
		});
	}

	static void awaitMap(final int s) throws Exception {
		await(new Condition() {
			public boolean holds() throws Exception {
				return ((Byte) get(KeyInput.class, "state")).byteValue() == 2 && mapState() == s;
			}
		});
	}

	static String dialog() throws Exception {
		return (String) get(game.menu, "dialogTitle");
	}

	/** Walks the player off the start tile, then marks the running game so a load can be told from it; returns {map, tileX, tileY, party size}. */
	static int[] mark() throws Exception {
		MapScene m = game.mapScene;
		int x = m.actorTileX, y = m.actorTileY;
		int[] dirs = { RIGHT, LEFT, DOWN, UP };
		// Tries right, left, down and up in turn, each held for 4 frames and followed by a wait
		// until walkable, and stops at the first that moves the player. The assertion below fails
		// if none of them does.
		for (int i = 0; i < dirs.length && x == m.actorTileX && y == m.actorTileY; i++) {
			hold(dirs[i], 4);
			await(new Condition() {
				public boolean holds() throws Exception {
					return walkable();
				}
			});
		}
		assertFalse(x == m.actorTileX && y == m.actorTileY);
		// The planted values change under the game lock, as every state change from the test
		// thread does. They are money 1234, an item {1,3}, equipment id 3, a piece {4,1} and quest
		// 0.
		synchronized (game) {
			SaveData.money = 1234;
			SaveData.itemBag.addElement(new byte[] { 1, 3 });
			SaveData.equipIds[0][0] = 3;
			SaveData.equipBags[0][1].addElement(new byte[] { 4, 1 });
			SaveData.currentQuest = 0;
			Vector boxes = SaveData.mapObjects[m.mapId];
			// Only when the current map has map objects is byte 5 of the first one set to 1;
			// assertMarked skips that check under the same condition.
			if (boxes.size() > 0)
				((byte[]) boxes.elementAt(0))[5] = 1;
			return new int[] { m.mapId, m.actorTileX, m.actorTileY, game.partyList.size() };
		}
	}

	static void scramble() {
		synchronized (game) {
			// resetSlot and money 1 undo the marks, and the extra party member changes the party
			// size. A load that restored nothing therefore fails assertMarked.
			SaveData.resetSlot();
			SaveData.money = 1;
			game.partyList.addElement(new Byte((byte) 1));
		}
	}

	static void assertMarked(int[] at) throws Exception {
		synchronized (game) {
			MapScene m = game.mapScene;
			assertEquals(at[0], m.mapId);
			assertEquals(at[1], m.actorTileX);
			assertEquals(at[2], m.actorTileY);
			assertEquals(1234, SaveData.money);
			byte[] last = (byte[]) SaveData.itemBag.lastElement();
			assertEquals(1, last[0]);
			assertEquals(3, last[1]);
			assertEquals(3, SaveData.equipIds[0][0]);
			assertEquals(4, ((byte[]) SaveData.equipBags[0][1].elementAt(0))[0]);
			assertEquals(0, SaveData.currentQuest);
			Vector boxes = SaveData.mapObjects[m.mapId];
			if (boxes.size() > 0)
				assertEquals(1, ((byte[]) boxes.elementAt(0))[5]);
			assertEquals(at[3], game.partyList.size());
			// Besides the party size, the first member must be 0.
			assertEquals("0", game.partyList.elementAt(0).toString());
		}
	}

	@Test
	public void saveInSystemMenuThenLoadFromTitleAfterRestart() throws Exception {
		// 两个各自的手机进程，共用 user.home 下的文件记录库：一个存档，重启后的另一个从标题读档
		Process clean = new ProcessBuilder("rm", "-rf", "target/phone-home").start();
		// The shared user.home is removed first, and rm must exit with 0, so the save phone starts
		// with no file record stores from an earlier run.
		assertEquals(0, clean.waitFor());
		// The save phone prints AT map x y party. substring(3) passes those four numbers on as the
		// load phone's arguments after load.
		String at = last(phone(SaveLoadTest.class, new String[] { "save" }));
		assertTrue(at, at.startsWith("AT "));
		assertEquals("LOADED", last(phone(SaveLoadTest.class, ("load " + at.substring(3)).split(" "))));
	}

	static String last(String out) {
		// The phone's result is the last line of its output after trimming, so other lines printed
		// before it do not matter.
		String[] lines = out.trim().split("\n");
		return lines[lines.length - 1].trim();
	}

	/**
	 * The phones of saveInSystemMenuThenLoadFromTitleAfterRestart. save: a new game, the talk with 百里香, a step,
	 * then 存档 in slot 1; prints AT map x y party. load map x y party: 追忆前尘 slot 1 from the title of a fresh phone,
	 * the game as saved, then on through the roadsign to 后山; prints LOADED.
	 */
	public static void main(String[] args) throws Exception {
		// File record stores have to be chosen before start(), which hands rms to the emulator;
		// user.home is set by phone().
		rms = "file";
		try {
			start();
			// StoryMapTest.boot is called by hand to set that class's map field, since no JUnit
			// runner runs its @BeforeClass in this process.
			StoryMapTest.boot();
			if (args[0].equals("save")) {
				StoryMapTest.toControl();
				StoryMapTest.talk();
				StoryMapTest.finishDialog();
				await(new Condition() {
					public boolean holds() throws Exception {
						return SaveData.currentQuest == 0 && walkable();
					}
				});
				int[] at = mark();
				systemMenu();
				key(FIRE);
				// FIRE on the first system entry shows the auto-save notice. The keys after it go
				// on to save in slot 1, which is checked through slotIds[1] and slotLabels[1].
				assertEquals("此为自动存档！", dialog());
				key(RIGHT_SOFT);
				key(DOWN);
				key(FIRE);
				key(DOWN);
				key(FIRE);
				assertEquals(at[0], SaveData.slotIds[1]);
				assertEquals("等级1", SaveData.slotLabels[1]);
				System.out.println("AT " + at[0] + " " + at[1] + " " + at[2] + " " + at[3]);
			} else {
				// A fresh phone shows the title in state 8. RIGHT and FIRE open the load list
				// (state 1), and the DOWN/FIRE pairs pick slot 1.
				assertEquals(8, menuState());
				key(RIGHT);
				key(FIRE);
				awaitMenu(1);
				key(DOWN);
				key(FIRE);
				key(DOWN);
				key(FIRE);
				awaitMap(1);
				// lastLoadResult must be true. The four numbers from the command line are then
				// checked as the marked state.
				assertTrue(KeyInput.lastLoadResult);
				int[] at = new int[4];
				for (int i = 0; i < 4; i++)
					at[i] = Integer.parseInt(args[i + 1]);
				assertMarked(at);
				// 路牌在 (13,6)
				StoryMapTest.walk(DOWN, new Condition() {
					public boolean holds() throws Exception {
						return game.mapScene.actorTileY == 6;
					}
				});
				// Walking right from row 6 must still reach the roadsign and change to map 1 (后山),
				// so the loaded game's scripts run as in a new one.
				StoryMapTest.walk(RIGHT, new Condition() {
					public boolean holds() throws Exception {
						return mapState() != 1;
					}
				});
				await(new Condition() {
					public boolean holds() throws Exception {
						return mapState() == 1 && game.mapScene.mapId == 1;
					}
				});
				System.out.println("LOADED");
			}
			// The exit code is 0 on success and 1 for any throwable, stack trace included. phone()
			// waits up to 150 seconds and then reads only the log.
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	@Test
	public void loadFromSystemMenu() throws Exception {
		newGame();
		int[] at = mark();
		synchronized (game) {
			// commitSlot(2) saves the marked game straight into slot 2. After scramble, the system
			// menu's load path must bring all of it back.
			game.menu.commitSlot(2);
		}
		scramble();
		systemMenu();
		key(RIGHT);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		awaitMap(1);
		assertMarked(at);
	}

	@Test
	public void exitToTitleAutoSavesOnlyWithoutSave() throws Exception {
		newGame();
		synchronized (game) {
			// Marking slot 0 empty makes exit to the title write the auto-save: slot 0 gets the
			// current map id and becomes the current slot.
			SaveData.slotIds[0] = -1;
		}
		systemMenu();
		key(LEFT);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		awaitMenu(8);
		assertEquals(game.mapScene.mapId, SaveData.slotIds[0]);
		assertEquals(0, SaveData.currentSlot);
		// 已有存档时退出不再自动存档
		newGame();
		synchronized (game) {
			// With currentSlot 1, leaving for the title must keep slot 1 current and must not
			// auto-save into slot 0.
			SaveData.currentSlot = 1;
		}
		systemMenu();
		key(LEFT);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		awaitMenu(8);
		assertEquals(1, SaveData.currentSlot);
	}

	@Test
	public void emptySlotSaysNoSave() throws Exception {
		synchronized (game) {
			KeyInput.setState((byte) 0);
			game.menu.setState(1);
			SaveData.slotIds[2] = -1;
		}
		key(UP);
		key(FIRE);
		assertEquals("没有存档", dialog());
		key(RIGHT_SOFT);
		assertEquals(1, menuState());
		// readSlot also reports false for slot -1.
		assertFalse(SaveData.readSlot(-1));
	}

	@Test
	public void dataSurviveRestart() throws Exception {
		synchronized (game) {
			SaveData.resetSlot();
			SaveData.money = 4321;
			// loadSlot(2) and slotIds[2] = 0 give slot 2 map 0 before commitSlot writes it.
			// commitData then writes the send counts and the music track.
			SaveData.loadSlot(2);
			SaveData.slotIds[2] = 0;
			SaveData.commitSlot(2);
			SaveData.sendCounts[8] = 2;
			SaveData.musicTrack = 1;
			SaveData.commitData();
			// 丢掉内存中的状态，像重启一样从记录库读回
			SaveData.slotIds = new byte[] { -1, -1, -1 };
			SaveData.slotLabels = new String[3];
			SaveData.sendCounts = new int[9];
			SaveData.musicTrack = -1;
			SaveData.resetSlot();
			// loadData is private, so it is called through reflection to read everything back from
			// the record stores.
			Method m = SaveData.class.getDeclaredMethod("loadData");
			m.setAccessible(true);
			m.invoke(null);
			assertEquals(0, SaveData.slotIds[2]);
			assertEquals("等级1", SaveData.slotLabels[2]);
			assertEquals(2, SaveData.sendCounts[8]);
			assertEquals(1, SaveData.musicTrack);
			assertTrue(SaveData.readSlot(2));
			assertEquals(4321, SaveData.money);
			assertEquals(2, SaveData.currentSlot);
			// The shared send count and music track are reset and committed, so later tests in
			// this JVM start from the defaults.
			SaveData.sendCounts[8] = 0;
			SaveData.musicTrack = -1;
			SaveData.commitData();
		}
	}

	@Test
	public void partyChangeGivesNewMemberLevelOne() throws Exception {
		synchronized (game) {
			SaveData.resetSlot();
			assertEquals(0, SaveData.roleStats[1][1]);
			// Adding role 1 gives it level 1 and max HP from AttributeCalc.calcMaxHp(1, 1).
			// Dropping it zeroes roleStats[1][0] but keeps the level, 5 here, which comes back
			// when it rejoins. The array's order sets the party's order.
			SaveData.setParty(new byte[] { 0, 1 });
			assertEquals(1, SaveData.roleStats[1][0]);
			assertEquals(1, SaveData.roleStats[1][1]);
			assertEquals(AttributeCalc.calcMaxHp(1, 1), SaveData.roleStats[1][2]);
			assertEquals(2, game.partyList.size());
			SaveData.roleStats[1][1] = 5;
			SaveData.setParty(new byte[] { 0 });
			assertEquals(0, SaveData.roleStats[1][0]);
			assertEquals(1, game.partyList.size());
			SaveData.setParty(new byte[] { 1, 0 });
			assertEquals(5, SaveData.roleStats[1][1]);
			assertEquals("1", game.partyList.elementAt(0).toString());
		}
	}
}
