/*
 * Checks the SMS purchase flow on the map. Each test starts a new game through the shared harness
 * and clears the send counters and boosts. It then drives the value-added list by keys and reads
 * the resulting menu type, message and SaveData fields. Every real send fails on the emulator, so
 * sendPaid waits for the sender to report -1 and then forces its status to 1 by reflection, which
 * the game then treats as a sent SMS. All tests share one game and the static SaveData, so the
 * reset before each test keeps one test's counts out of the next.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.Test;

/** The SMS purchases: paid only when the SMS was really sent; on the emulator every send fails. */
public class PurchaseTest {
	/**
	 * Runs before every test. The counters are cleared under the game's lock, the same lock the
	 * harness takes for every state change from the test thread.
	 */
	@Before
	public void onTheMap() throws Exception {
		newGame();
		synchronized (game) {
			for (int i = 0; i < SaveData.sendCounts.length; i++)
				SaveData.sendCounts[i] = 0;
			SaveData.doubleExp = 0;
			SaveData.doubleMoney = 0;
			SaveData.eventState = 0;
			game.mapScene.encountersOff = false;
		}
	}

	/** Opens entry n of the value-added list. */
	private static void boost(int n) throws Exception {
		// Right soft opens the list (menu type 1), n presses of DOWN move the cursor to entry n,
		// and FIRE opens that entry's prompt.
		key(RIGHT_SOFT);
		for (int i = 0; i < n; i++)
			key(DOWN);
		key(FIRE);
	}

	/** Left soft sends; waits for the sender to answer, then lets this test's own call say it was sent. */
	private static void sendPaid() throws Exception {
		key(LEFT_SOFT);
		// Waits for the failed send to report -1, pauses, and then writes 1 into the private
		// static status by reflection; game code that reads the status afterwards sees 1.
		await(new Condition() {
			public boolean holds() {
				return NetworkSender.getStatus() == -1;
			}
		});
		Thread.sleep(100);
		set(NetworkSender.class, "status", Integer.valueOf(1));
	}

	/**
	 * Polls until the map's menu type matches, within the harness's default ten seconds, because
	 * the send result is handled on the game loop and not on the test thread.
	 */
	private static void awaitMenu(final int menuType) throws Exception {
		await(new Condition() {
			public boolean holds() {
				return game.mapScene.menuType == menuType;
			}
		});
	}

	@Test
	public void valueAddedListOpensEachPromptWithItsCounts() throws Exception {
		key(RIGHT_SOFT);
		assertEquals(1, game.mapScene.menuType);
		assertArrayEquals(GameText.boostItems, game.menu.dialogOptions);
		key(FIRE);
		assertEquals(5, game.mapScene.menuType);
		assertTrue(game.mapScene.message.startsWith("点击“点播”，您将获取10000银两"));
		assertTrue(game.mapScene.message.contains("您已经发送0条短信，还需发送3条短信"));
		key(RIGHT_SOFT);
		assertEquals("back to the list", 1, game.mapScene.menuType);
		// Five presses of DOWN reach entry 5. That entry first opens a role choice, and FIRE takes
		// the first role before the prompt appears.
		for (int i = 0; i < 5; i++)
			key(DOWN);
		key(FIRE);
		assertTrue("终极神装 asks for a role", (Boolean) get(game.mapScene, "itemChoiceOpen"));
		key(FIRE);
		assertEquals(5, game.mapScene.menuType);
		assertTrue(game.mapScene.message.contains("凌涵柏终极神装一套"));
		// The first RIGHT_SOFT goes from the prompt back to the list, and the second goes from the
		// list back to the map (state 1).
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		assertEquals(1, mapState());
	}

	@Test
	public void sendFailsOnTheEmulatorAndGrantsNothing() throws Exception {
		int money = SaveData.money;
		boost(0);
		// A send shows menu type 7 at once; after the emulator's failure the prompt (type 5)
		// returns and nothing is granted.
		key(LEFT_SOFT);
		assertEquals(7, game.mapScene.menuType);
		awaitMenu(5);
		assertEquals(-1, NetworkSender.getStatus());
		assertEquals(money, SaveData.money);
		assertEquals(0, SaveData.sendCounts[0]);
	}

	@Test
	public void countRuleFreeFirstSmsThenGrantMoney() throws Exception {
		int money = SaveData.money;
		boost(0);
		sendPaid();
		awaitMenu(5);
		// The prompt asks for 3 when 0 have been sent. One paid send leaves the count at 2 because
		// the free SMS is counted with it, so 1 more is needed and no money is given yet.
		assertEquals("the free SMS counts with the first paid one", 2, SaveData.sendCounts[0]);
		assertTrue(game.mapScene.message.contains("您已经发送2条短信，还需发送1条短信"));
		assertEquals(money, SaveData.money);
		sendPaid();
		// The second paid send reaches the total. Menu type 6 appears, the money arrives a few
		// frames later, and the slot's count goes back to 0.
		awaitMenu(6);
		frames(3);
		assertEquals(money + 10000, SaveData.money);
		assertEquals(0, SaveData.sendCounts[0]);
		key(FIRE);
		assertEquals(1, mapState());
	}

	/** Each entry of the list, with its send slot filled up to the last SMS. */
	private static void buy(int entry, int slot) throws Exception {
		// Filling the slot to one below the threshold lets a single paid send complete the
		// purchase. Entry and slot numbers differ; for example, entry 3 uses slot 1.
		SaveData.sendCounts[slot] = GameMenuScreen.sendThreshold - 1;
		boost(entry);
		if (entry == 5)
			key(FIRE);
		sendPaid();
		awaitMenu(6);
		key(FIRE);
	}

	@Test
	public void eachPaidEntryGrantsItsGoods() throws Exception {
		int exp = SaveData.roleStats[0][4];
		buy(1, 2);
		assertEquals(exp + 10000, SaveData.roleStats[0][4]);
		buy(2, 3);
		assertEquals(1, SaveData.doubleExp);
		buy(3, 1);
		assertEquals(1, SaveData.doubleMoney);
		buy(4, 4);
		boolean pills = false;
		// Looks for a bag entry with id byte 10 and a count byte of at least 15.
		for (int i = 0; i < SaveData.itemBag.size(); i++)
			pills |= ((byte[]) SaveData.itemBag.elementAt(i))[0] == 10 && ((byte[]) SaveData.itemBag.elementAt(i))[1] >= 15;
		assertTrue("15 rage pills", pills);
		buy(5, 5);
		// Each of role 0's five equipment bags must end with the code that GameData.itemCodes[0]
		// lists for that slot.
		for (int slot = 0; slot < 5; slot++)
			assertEquals(GameData.itemCodes[0][slot], ((byte[]) SaveData.equipBags[0][slot].lastElement())[0]);
		// Opening entry 2 again while doubleExp is already 1 shows the notice instead of the
		// prompt. FIRE and RIGHT_SOFT then close it back to the map.
		boost(2);
		assertEquals("double experience is on already", GameText.doubleExpNotice, get(game.mapScene, "choiceTitle"));
		key(FIRE);
		key(RIGHT_SOFT);
		assertEquals(1, mapState());
	}

	@Test
	public void crystalOnKeyNineTurnsEncountersOffOnceBought() throws Exception {
		// Key 9 opens the crystal prompt directly. The failed send leaves eventState at 0 and
		// encounters on. Only a paid send, with slot 6 filled to one short, returns the game to
		// the map with both switched.
		key(num(9));
		assertEquals(5, game.mapScene.menuType);
		assertTrue(game.mapScene.message.startsWith("点击“点播”，您将获取水晶罩"));
		key(LEFT_SOFT);
		awaitMenu(5);
		assertEquals(0, SaveData.eventState);
		assertFalse(game.mapScene.encountersOff);
		SaveData.sendCounts[6] = GameMenuScreen.sendThreshold - 1;
		sendPaid();
		await(new Condition() {
			public boolean holds() throws Exception {
				return mapState() == 1;
			}
		});
		assertEquals(1, SaveData.eventState);
		assertTrue(game.mapScene.encountersOff);
		// Once the crystal is bought, key 9 toggles encounters instead of opening the prompt.
		key(num(9));
		assertFalse("bought: 9 switches it", game.mapScene.encountersOff);
	}

	@Test
	public void shopOffersMoneyBySmsWhenThereIsTooLittle() throws Exception {
		synchronized (game) {
			// Setting money to 0 leaves the purchase unpaid, so the game offers money by SMS (menu
			// state 29).
			SaveData.money = 0;
		}
		synchronized (game) {
			game.mapScene.applyPacket(new byte[] { 0, 0, 0, 0, 14, 0 });
		}
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		key(FIRE);
		assertEquals(29, menuState());
		assertTrue(((String) get(game.menu, "dialogText")).startsWith("点击“点播”，您将获取10000银两"));
		// LEFT_SOFT sends (state 32). The failure returns to state 27 with money still 0.
		key(LEFT_SOFT);
		assertEquals(32, menuState());
		await(new Condition() {
			public boolean holds() throws Exception {
				return menuState() == 27;
			}
		});
		assertEquals(0, SaveData.money);
		key(FIRE);
		key(FIRE);
		// The shop counts its sends in GameMenuScreen.sendSlot. With that slot filled to one
		// short, a single paid send grants the 10000.
		SaveData.sendCounts[GameMenuScreen.sendSlot] = GameMenuScreen.sendThreshold - 1;
		sendPaid();
		await(new Condition() {
			public boolean holds() throws Exception {
				return menuState() == 27;
			}
		});
		assertEquals(10000, SaveData.money);
	}

	@Test
	public void mapMusicAndMenuSoundStartWhenAsked() throws Exception {
		key(LEFT_SOFT);
		// Left soft from the map sets musicPending. After right soft, the flag clears once the
		// game has handled it.
		assertTrue(game.mapScene.musicPending);
		key(RIGHT_SOFT);
		await(new Condition() {
			public boolean holds() {
				return !game.mapScene.musicPending;
			}
		});
		Object[] players = (Object[]) get(Effects.class, "players");
		boolean[] silent = (boolean[]) get(Effects.class, "silent");
		// Effects keeps a player and a silent flag per sound. Sound 0 counts as played if it has a
		// player or is marked silent.
		assertTrue("the menu sound was played", players[0] != null || silent[0]);
	}
}
