/*
 * Drives a new game through the scripted opening of the village and mountain maps and reads
 * MapScene's private fields by reflection. The helpers build on one another. newGame opens the
 * first dialog, toControl finishes it and waits out 百里香's walk, and talk reaches her. toMountain
 * passes the roadsign, and toSceneOne walks into scene 1. A test can therefore start from any of
 * these points. Some tests feed single script commands straight to MapScene.applyPacket or a fresh
 * ActionQueue under the game lock.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The new game: story, the village and mountain maps, their scripts, boxes, roadsign, scene change, ending. */
public class StoryMapTest {
	/**
	 * Taken once in boot; every test reads the scene through it, including after starting new
	 * games.
	 */
	static MapScene map;

	@BeforeClass
	public static void boot() throws Exception {
		start();
		map = game.mapScene;
	}

	static Object m(String name) throws Exception {
		return get(map, name);
	}

	static boolean flag(int i) throws Exception {
		// Flag 0 is what the helpers wait on for an open dialog, and finishDialog presses OK until
		// it clears.
		return ((boolean[]) m("eventFlags"))[i];
	}

	static Actor player() throws Exception {
		return (Actor) m("player");
	}

	static Actor npc(int i) throws Exception {
		return ((Actor[]) m("npcSprites"))[i];
	}

	static boolean input() throws Exception {
		return ((Boolean) m("inputEnabled")).booleanValue();
	}

	static int cameraX() throws Exception {
		return ((Integer) m("cameraX")).intValue();
	}

	/** Holds a key until the condition holds, released under the game lock so no extra frame moves. */
	static void walk(final int code, final Condition until) throws Exception {
		// The release inside the condition happens while the game lock is held, so no frame can
		// run between the check and the release. The finally block releases again if await times
		// out or throws.
		game.keyPressed(code);
		try {
			await(new Condition() {
				public boolean holds() throws Exception {
					synchronized (game) {
						if (!until.holds())
							return false;
						game.keyReleased(code);
						return true;
					}
				}
			});
		} finally {
			game.keyReleased(code);
		}
	}

	/** OK in a dialog: pressed until the dialog takes it. */
	static void ok() throws Exception {
		game.keyPressed(FIRE);
		// Instead of a fixed number of frames, FIRE stays down until KeyInput.isPressed(65536)
		// turns false.
		await(new Condition() {
			public boolean holds() {
				return !KeyInput.isPressed(65536);
			}
		});
		game.keyReleased(FIRE);
	}

	static int dialog(String name) throws Exception {
		// Reads a static int field of MapScene by name, such as dialogGroup or dialogId.
		return ((Integer) get(MapScene.class, name)).intValue();
	}

	static void finishDialog() throws Exception {
		// At most 40 OK presses are made; the assertion catches a dialog that does not end within
		// them.
		for (int i = 0; i < 40 && flag(0); i++)
			ok();
		assertFalse(flag(0));
	}

	/** 初入江湖 from the title menu; returns with the opening dialog open. */
	static void newGame() throws Exception {
		synchronized (game) {
			KeyInput.setState((byte) 0);
			game.menu.setState(8);
		}
		key(FIRE);
		// FIRE on the title's entry leads to menu state 28. RIGHT_SOFT leaves it, and the wait
		// ends when the map runs (state 1) with the opening dialog open.
		assertEquals(28, menuState());
		key(RIGHT_SOFT);
		await(new Condition() {
			public boolean holds() throws Exception {
				return mapState() == 1 && flag(0);
			}
		});
	}

	/** New game, opening dialog and 百里香's walk done: the player has control at (2,6). */
	static void toControl() throws Exception {
		newGame();
		finishDialog();
		await(new Condition() {
			public boolean holds() throws Exception {
				// npc(1) stays null until the script creates it. Its done flag together with
				// restored input means the walk is over.
				return npc(1) != null && npc(1).done && input();
			}
		});
	}

	/** Walks to 百里香 at (5,4) and talks to her. */
	static void talk() throws Exception {
		// Walks right until pixelX reaches 80, then up until the talk opens a dialog.
		walk(RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return player().pixelX >= 80;
			}
		});
		walk(UP, new Condition() {
			public boolean holds() throws Exception {
				return flag(0);
			}
		});
	}

	/** From the talk to the mountain map with its opening pan and dialog done. */
	static void toMountain() throws Exception {
		toControl();
		talk();
		finishDialog();
		// The walk right ends when the map leaves state 1 for the change. The wait then lasts
		// until map 1 is running.
		walk(RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return mapState() != 1;
			}
		});
		await(new Condition() {
			public boolean holds() throws Exception {
				return mapState() == 1 && map.mapId == 1;
			}
		});
	}

	/** Through the mountain's pan, dialog and shake into scene 1. */
	static void toSceneOne() throws Exception {
		toMountain();
		await(new Condition() {
			public boolean holds() throws Exception {
				return flag(0);
			}
		});
		finishDialog();
		await(new Condition() {
			public boolean holds() throws Exception {
				return input();
			}
		});
		// GameData.lastMap becomes 1 once the scene change has been taken.
		walk(RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return GameData.lastMap == 1;
			}
		});
	}

	@Test
	public void newGameShowsStoryAndRunsTheOpening() throws Exception {
		newGame();
		assertEquals(0, map.mapId);
		assertEquals("青石村", m("title"));
		assertTrue(((Integer) m("titleTimer")).intValue() > 0);
		Actor p = player();
		assertEquals(2, p.gridX);
		assertEquals(6, p.gridY);
		assertEquals(3, p.facing);
		assertTrue(p.isActive());
		assertEquals(0, dialog("dialogGroup"));
	}

	@Test
	public void scriptQueueTakesSideBySideWaitsAndReachesItsLastSlot() throws Exception {
		newGame();
		synchronized (game) {
			// A queue of its own on the current map, so the map's running script is left alone.
			ActionQueue queue = new ActionQueue(map);
			queue.initQueue();
			// slot 1 holds the roadsign's and the stall's waits side by side
			queue.nextGroup();
			assertEquals(0, queue.processGroup(0, 0, 0).size());
			assertEquals(2, queue.waitingActions.size());
			// the table ends with a slot-ending marker: the last slot has no action
			int last = 0;
			// Summing column 2 of actionTable gives the index of the last slot; for example, rows
			// with 1, 2 and 1 give 4. The queue is stepped there and must yield no action.
			for (int i = 0; i < GameData.actionTable.length; i++)
				last += GameData.actionTable[i][2];
			while (queue.groupIndex < last)
				queue.nextGroup();
			assertEquals(0, queue.processGroup(0, 0, 0).size());
		}
	}

	@Test
	public void scriptCommandsReadTheirArgumentsAndMoveTheScriptOn() throws Exception {
		toControl();
		final ActionQueue queue = (ActionQueue) m("actionQueue");
		synchronized (game) {
			map.applyPacket(new byte[] { 20, 0, 1, 0, 3, 0, 30, 2 });
			// the current action clears the shake: the script goes on once it is off
			queue.groupAction = new byte[] { 21, 0, 1, 0, 3, 0, 99, 2 };
			map.applyPacket(queue.groupAction);
			// While the script waits on the shake command, pendingAction is 7. The wait below ends
			// when it is back to 0, with effect 2 off.
			assertEquals(7, ((Integer) m("pendingAction")).intValue());
		}
		await(new Condition() {
			public boolean holds() throws Exception {
				return ((Integer) m("pendingAction")).intValue() == 0;
			}
		});
		assertFalse(((boolean[]) m("effectActive"))[2]);
		synchronized (game) {
			// encounters at (4,4): type 1, after the trigger tile's coordinates
			map.applyPacket(new byte[] { 22, 0, 0, 0, 15, 2, 4, 4, 1, 1, 0 });
			assertEquals(1, ((Byte) m("encounterType")).intValue());
			// setting the party is done at once: the group moves on
			int slot = queue.groupIndex;
			queue.groupAction = new byte[] { 23, 0, 1, 0, 11, 0, 1, 0 };
			map.applyPacket(queue.groupAction);
			// Within applyPacket itself, the group index moves on by one.
			assertEquals(slot + 1, queue.groupIndex);
		}
	}

	@Test
	public void dialogTypesShowsNameAndBubbleThenGoesOn() throws Exception {
		newGame();
		while (((Integer) m("dialogIndex")).intValue() == 0)
			ok();
		assertTrue(Effects.isTyping());
		ok();
		assertEquals(1, ((Integer) m("dialogIndex")).intValue());
		assertFalse(Effects.isTyping());
		assertEquals("凌涵柏", GameData.dialogNames[dialog("dialogId")]);
		assertTrue(player().bubbleVisible);
		ok();
		assertFalse(flag(0));
		await(new Condition() {
			public boolean holds() throws Exception {
				return npc(1) != null && npc(1).isActive();
			}
		});
	}

	@Test
	public void routeWalksBailixiangWithTheCameraOnHer() throws Exception {
		newGame();
		finishDialog();
		// The camera focuses on npc 1 with input off and scrolls left (cameraX below 0) while she
		// walks. After her walk ends at (5,4), input comes back with cameraX at 0.
		await(new Condition() {
			public boolean holds() throws Exception {
				return npc(1) != null && m("focusSprite") == npc(1);
			}
		});
		assertFalse(input());
		await(new Condition() {
			public boolean holds() throws Exception {
				return cameraX() < 0;
			}
		});
		await(new Condition() {
			public boolean holds() throws Exception {
				return npc(1).done;
			}
		});
		assertEquals(5, npc(1).gridX);
		assertEquals(4, npc(1).gridY);
		assertSame(m("cameraTarget"), m("focusSprite"));
		await(new Condition() {
			public boolean holds() throws Exception {
				return input() && cameraX() == 0;
			}
		});
	}

	@Test
	public void routeWithFlagOneLeavesTheMapAtItsEnd() throws Exception {
		toControl();
		synchronized (game) {
			// command 1 from a waiting event: 百里香 walks (5,4) -> (5,6), flag 1, camera stays
			map.applyPacket(new byte[] { 20, 0, 0, 1, 1, 0, 0, 1, 1, 2, 5, 6 });
			assertFalse(npc(1).done);
		}
		// She ends on row 6 no longer active, and the camera target is still the focus sprite.
		await(new Condition() {
			public boolean holds() throws Exception {
				return npc(1).done;
			}
		});
		assertEquals(6, npc(1).gridY);
		assertFalse(npc(1).isActive());
		assertSame(m("cameraTarget"), m("focusSprite"));
	}

	@Test
	public void walkingStopsAtWallsSlidesPastCornersAndCameraFollows() throws Exception {
		toControl();
		walk(RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return player().pixelX >= 40;
			}
		});
		// The player stops exactly on pixel 40 because walk releases the key under the lock.
		assertEquals(40, player().pixelX);
		walk(UP, new Condition() {
			public boolean holds() throws Exception {
				return player().pixelY <= 80;
			}
		});
		// Moving up past the pillar at (3,5) shifts the player 2 pixels left instead of stopping.
		assertEquals("slid left past the pillar at (3,5)", 38, player().pixelX);
		walk(DOWN, new Condition() {
			public boolean holds() throws Exception {
				return player().pixelY >= 96;
			}
		});
		// Eight frames left reach the wall. Four more frames must not move the player, and the
		// stop lies between 16 and 31.
		hold(LEFT, 8);
		int x = player().pixelX;
		hold(LEFT, 4);
		assertEquals(x, player().pixelX);
		assertTrue(x >= 16 && x < 32);
		walk(RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return player().pixelX >= 112;
			}
		});
		// Once the player is at pixel 112 or beyond, the camera scrolls and cameraX goes negative.
		await(new Condition() {
			public boolean holds() throws Exception {
				return cameraX() < 0;
			}
		});
	}

	@Test
	public void talkingJoinsPartyRemovesGateAndSetsQuest() throws Exception {
		toControl();
		ActionQueue queue = (ActionQueue) m("actionQueue");
		// Before the talk, the first waiting action is of type 1; after the talk, no waiting
		// action of type 1 is left.
		assertEquals(1, ((byte[]) queue.waitingActions.elementAt(0))[0]);
		talk();
		assertEquals(1, dialog("dialogGroup"));
		assertEquals("turned to the player", 1, npc(1).facing);
		finishDialog();
		await(new Condition() {
			public boolean holds() throws Exception {
				return SaveData.currentQuest == 0;
			}
		});
		assertEquals(2, game.partyList.size());
		assertEquals("1", game.partyList.elementAt(1).toString());
		assertFalse(npc(1).isActive());
		for (int i = 0; i < queue.waitingActions.size(); i++)
			assertTrue(((byte[]) queue.waitingActions.elementAt(i))[0] != 1);
		// Key 7 opens menu state 24 while a quest is set, and the quest has a text in
		// GameData.questTexts.
		key(num(7));
		assertEquals(24, menuState());
		assertNotNull(GameData.questTexts[SaveData.currentQuest]);
		key(RIGHT_SOFT);
		await(new Condition() {
			public boolean holds() throws Exception {
				return mapState() == 1;
			}
		});
	}

	@Test
	public void roadsignIsBlockedByTheGateBeforeTheTalk() throws Exception {
		toControl();
		// Walking right before the talk ends in a dialog of group 2, and the player stays on map 0
		// in state 1.
		walk(RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return flag(0) || mapState() != 1;
			}
		});
		assertEquals(2, dialog("dialogGroup"));
		finishDialog();
		assertEquals(1, mapState());
		assertEquals(0, map.mapId);
	}

	@Test
	public void treasureBoxesGiveTheirItemOnce() throws Exception {
		toControl();
		int money = SaveData.money;
		// Each box raises flag 8 with its popup. Waiting for the flag to clear lets the second box
		// raise it again. Walking back onto the opened box must add neither a second piece nor
		// more money.
		walk(DOWN, new Condition() {
			public boolean holds() throws Exception {
				return flag(8);
			}
		});
		assertEquals("获得 皮护腕 X 1", m("popupText"));
		Vector wrists = SaveData.equipBags[0][1];
		assertEquals(1, wrists.size());
		assertArrayEquals(new byte[] { 4, 1 }, (byte[]) wrists.elementAt(0));
		await(new Condition() {
			public boolean holds() throws Exception {
				return !flag(8);
			}
		});
		walk(LEFT, new Condition() {
			public boolean holds() throws Exception {
				return flag(8);
			}
		});
		assertEquals("获得 银两 X 5", m("popupText"));
		// The popup reads 5 while the money grows by 500.
		assertEquals(money + 500, SaveData.money);
		walk(LEFT, new Condition() {
			public boolean holds() throws Exception {
				return player().pixelX <= 32;
			}
		});
		walk(DOWN, new Condition() {
			public boolean holds() throws Exception {
				return player().pixelY >= 128;
			}
		});
		assertEquals("walked onto the opened box", 2, player().gridX);
		assertEquals(1, ((byte[]) wrists.elementAt(0))[1]);
		assertEquals(money + 500, SaveData.money);
	}

	@Test
	public void stallOpensTheShop() throws Exception {
		toControl();
		// Walking up into the stall puts the map in state 4 with menu type 2 and the item
		// categories as options.
		walk(UP, new Condition() {
			public boolean holds() throws Exception {
				return mapState() == 4;
			}
		});
		assertEquals(2, map.menuType);
		assertSame(GameText.itemCategories, game.menu.dialogOptions);
		key(RIGHT_SOFT);
		assertEquals(1, mapState());
	}

	@Test
	public void roadsignLeadsToTheMountainAndItsEvents() throws Exception {
		toMountain();
		// On arrival, the mountain has spawn table {0,1} and two monster actors, and the first of
		// them is among the map's sprites.
		assertArrayEquals(new byte[] { 0, 1 }, (byte[]) m("spawnTable"));
		assertEquals(2, ((Vector) m("monsterActors")).size());
		assertTrue(map.sprites.contains(((Vector) m("monsterActors")).elementAt(0)));
		// The pan is over when flag 13 is set and cameraX is -48; then a dialog of group 3 opens.
		await(new Condition() {
			public boolean holds() throws Exception {
				return flag(13) && cameraX() == -48;
			}
		});
		await(new Condition() {
			public boolean holds() throws Exception {
				return flag(0);
			}
		});
		assertEquals(3, dialog("dialogGroup"));
		finishDialog();
		await(new Condition() {
			public boolean holds() throws Exception {
				return input();
			}
		});
		// The first walk right stops when effect 2 turns on, and the second when scene 1 is
		// entered. The player then arrives at gridX 7 with the quest set to -1.
		walk(RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return ((boolean[]) m("effectActive"))[2];
			}
		});
		walk(RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return GameData.lastMap == 1;
			}
		});
		await(new Condition() {
			public boolean holds() throws Exception {
				return mapState() == 1 && player().gridX == 7;
			}
		});
		assertEquals(-1, SaveData.currentQuest);
	}

	@Test
	public void sceneOneBattleThenWarpHomeAndEnding() throws Exception {
		toSceneOne();
		await(new Condition() {
			public boolean holds() throws Exception {
				return mapState() == 1 && flag(0);
			}
		});
		assertEquals(7, player().gridX);
		assertEquals(96, npc(1).pixelX);
		assertEquals(80, npc(1).pixelY);
		finishDialog();
		await(new Condition() {
			public boolean holds() throws Exception {
				return map.subMode == 3 && map.battle.ready;
			}
		});
		// Before the battle is fought by keys, every role's stat 5 is set to 999.
		for (int r = 0; r < SaveData.roleStats.length; r++)
			SaveData.roleStats[r][5] = 999;
		// Steers the battle cursor onto command 1, UP when above it and DOWN when below, and
		// presses FIRE there. This repeats for up to 200 keys while the map stays in sub-mode 3.
		for (int i = 0; i < 200 && map.subMode == 3; i++)
			key(map.battle.command > 1 ? UP : map.battle.command < 1 ? DOWN : FIRE);
		await(new Condition() {
			public boolean holds() throws Exception {
				return flag(0);
			}
		});
		finishDialog();
		// After the last dialog the game shows menu state 30 on map 0, and RIGHT_SOFT leaves it
		// for the title (state 8).
		await(new Condition() {
			public boolean holds() throws Exception {
				return menuState() == 30;
			}
		});
		assertEquals(0, map.mapId);
		key(RIGHT_SOFT);
		assertEquals(8, menuState());
	}
}
