/*
 * Drives the map's system menu and the shop through key presses from a fresh game, then checks the
 * menu and map states, the cursor, and the SaveData values that each action changes. Before each
 * test, @Before calls newGame(). Helpers open a menu-bar entry, read private fields by name
 * through the harness's get, and count items in a bag. Tests that seed SaveData or GameData hold
 * the game's lock while they write.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The map's seven-entry system menu and the shop. */
public class SystemMenuTest {
	@Before
	public void onTheMap() throws Exception {
		newGame();
	}

	/**
	 * KeyInput's state field is static, so it is read through its class; the harness returns it
	 * boxed as a Byte.
	 */
	private static int screen() throws Exception {
		return ((Byte) get(KeyInput.class, "state")).intValue();
	}

	private static String dialogTitle() throws Exception {
		return (String) get(game.menu, "dialogTitle");
	}

	/** Opens entry n of the menu bar. */
	private static void open(int n) throws Exception {
		// LEFT_SOFT opens the bar with the cursor on entry 0, as the first test shows, so n RIGHT
		// presses land on entry n before FIRE opens it.
		key(LEFT_SOFT);
		for (int i = 0; i < n; i++)
			key(RIGHT);
		key(FIRE);
	}

	/**
	 * Each bag entry is a byte[] of {id, count}, and this returns the count of the first entry
	 * whose id matches. A bag holding only {3, 1} gives 1 for id 3 and 0 for any other id.
	 */
	private static int count(Vector bag, int id) {
		for (int i = 0; i < bag.size(); i++)
			if (((byte[]) bag.elementAt(i))[0] == id)
				return ((byte[]) bag.elementAt(i))[1];
		return 0;
	}

	@Test
	public void menuBarMovesOpensAndGoesBack() throws Exception {
		key(LEFT_SOFT);
		assertEquals(4, mapState());
		key(RIGHT);
		key(RIGHT);
		assertEquals(2, game.menu.cursor);
		// From cursor 2, three LEFT presses go 2→1→0→6, so the cursor wraps around the seven
		// entries.
		key(LEFT);
		key(LEFT);
		key(LEFT);
		assertEquals("wraps", 6, game.menu.cursor);
		key(FIRE);
		assertEquals(0, screen());
		assertEquals(25, menuState());
		// The first RIGHT_SOFT goes back to screen 2 and keeps the cursor on 6. The second closes
		// the bar and returns to map state 1.
		key(RIGHT_SOFT);
		assertEquals(2, screen());
		assertEquals(6, game.menu.cursor);
		key(RIGHT_SOFT);
		assertEquals(1, mapState());
	}

	@Test
	public void roleStatusSwitchesRoleInAPartyOfTwo() throws Exception {
		synchronized (game) {
			// The only thing the test relies on from this packet is that it leaves two roles in
			// the party.
			game.mapScene.applyPacket(new byte[] { 0, 0, 0, 0, 11, 0, 2, 0, 1 });
		}
		assertEquals(2, game.partyList.size());
		open(0);
		assertEquals(20, menuState());
		key(RIGHT);
		assertEquals(1, get(game.menu, "selectedRole"));
		key(LEFT);
		assertEquals(0, get(game.menu, "selectedRole"));
		frames(2);
		key(RIGHT_SOFT);
		assertEquals(4, mapState());
	}

	@Test
	public void equipUnequipAndLevelTooLow() throws Exception {
		synchronized (game) {
			// Weapon id 3 goes into the bag of slot 0, and id 7 goes into the bag of slot 4, where
			// the level check later refuses it.
			SaveData.equipBags[0][0].addElement(new byte[] { 3, 1 });
			SaveData.equipBags[0][4].addElement(new byte[] { 7, 1 });
		}
		int attack = SaveData.roleStats[0][5];
		open(1);
		assertEquals(21, menuState());
		// The first FIRE opens slot 0's bag (state 26). The second equips its entry, which takes
		// it out of the bag, adds 10 to roleStats[0][5] and adds skill 0 to the role's effects.
		key(FIRE);
		assertEquals("the bag of the slot", 26, menuState());
		key(FIRE);
		assertEquals(21, menuState());
		assertEquals(3, SaveData.equipIds[0][0]);
		assertEquals(attack + 10, SaveData.roleStats[0][5]);
		assertTrue("the weapon's skill", SaveData.equipEffects[0].contains(new Byte((byte) 0)));
		assertEquals(0, SaveData.equipBags[0][0].size());
		// FIRE on a filled slot opens a dialog. DOWN then FIRE picks its second option, which
		// unequips the item, puts it back in the bag and restores the stat.
		key(FIRE);
		assertTrue(game.menu.dialogActive);
		key(DOWN);
		key(FIRE);
		assertEquals("unequipped", -1, SaveData.equipIds[0][0]);
		assertEquals(attack, SaveData.roleStats[0][5]);
		assertEquals(1, count(SaveData.equipBags[0][0], 3));
		// Four DOWN presses move from slot 0 to slot 4. The first FIRE opens the bag and the
		// second tries to equip id 7, which brings up the level message and leaves the slot at -1.
		for (int i = 0; i < 4; i++)
			key(DOWN);
		key(FIRE);
		key(FIRE);
		assertEquals("您的级别不够，不能使用该装备！", dialogTitle());
		assertEquals(-1, SaveData.equipIds[0][4]);
	}

	@Test
	public void skillsListOfTheRole() throws Exception {
		synchronized (game) {
			SaveData.equipEffects[0].addElement(new Byte((byte) 2));
			SaveData.equipEffects[0].addElement(new Byte((byte) 1));
		}
		open(2);
		assertEquals(22, menuState());
		// The cursor goes 0→1 and then wraps to 0, so the skill list holds two entries here.
		key(DOWN);
		assertEquals(1, game.menu.cursor);
		key(DOWN);
		assertEquals(0, game.menu.cursor);
		frames(2);
		key(RIGHT_SOFT);
		assertEquals(4, mapState());
	}

	@Test
	public void potionsHealUpToTheMaximumAndRagePillAddsUltimateUse() throws Exception {
		// The maximum is taken before health is set to 1, from roleStats[0][1].
		final int max = AttributeCalc.calcMaxHp(0, SaveData.roleStats[0][1]);
		synchronized (game) {
			SaveData.itemBag.removeAllElements();
			SaveData.itemBag.addElement(new byte[] { 0, 2 });
			SaveData.itemBag.addElement(new byte[] { 10, 1 });
			SaveData.roleStats[0][2] = 1;
			SaveData.roleStats[0][3] = 0;
		}
		int ult = SaveData.ultLevels[0];
		open(3);
		assertEquals(23, menuState());
		key(FIRE);
		assertTrue((Boolean) get(game.menu, "usingItem"));
		// for the first use 金创药 restores mana as well
		GameData.itemStats[0][5] = 50;
		try {
			key(FIRE);
		} finally {
			GameData.itemStats[0][5] = 0;
		}
		// One potion adds half the maximum. With a maximum of 200, health goes from 1 to 101, and
		// the second potion caps it at 200.
		assertEquals(1 + max / 2, SaveData.roleStats[0][2]);
		assertTrue(SaveData.roleStats[0][3] > 0);
		assertEquals("health and mana from one potion", 1, count(SaveData.itemBag, 0));
		key(FIRE);
		assertEquals("capped", max, SaveData.roleStats[0][2]);
		assertEquals("both potions used", 0, count(SaveData.itemBag, 0));
		// Two FIRE presses use item 10, which raises the role's ultimate level by one and leaves
		// the bag empty.
		key(FIRE);
		key(FIRE);
		assertEquals(ult + 1, SaveData.ultLevels[0]);
		assertEquals(0, SaveData.itemBag.size());
		synchronized (game) {
			SaveData.itemBag.addElement(new byte[] { 0, 1 });
		}
		// With health already at the maximum, using a potion shows the full-state message and does
		// not take the potion.
		key(FIRE);
		key(FIRE);
		assertEquals("状态已满！", dialogTitle());
		assertEquals(1, count(SaveData.itemBag, 0));
		key(FIRE);
		key(RIGHT_SOFT);
		// One RIGHT gives tab 1 and three give tab 0, so the bag has three tabs that wrap.
		key(RIGHT);
		assertEquals("bag tabs", 1, get(game.menu, "tabIndex"));
		key(RIGHT);
		key(RIGHT);
		assertEquals(0, get(game.menu, "tabIndex"));
	}

	@Test
	public void questAndHelpPages() throws Exception {
		open(4);
		assertEquals(24, menuState());
		// RIGHT_SOFT, RIGHT and FIRE reach state 31. There the box is built asynchronously, so the
		// test waits until it exists before scrolling.
		key(RIGHT_SOFT);
		key(RIGHT);
		key(FIRE);
		assertEquals(31, menuState());
		await(new Condition() {
			public boolean holds() {
				return MenuCursor.getBox(0) != null;
			}
		});
		key(DOWN);
		assertEquals(3, MenuCursor.getBoxState(0));
		key(RIGHT_SOFT);
		assertEquals(4, mapState());
	}

	/**
	 * The packet opens a dialog listing the item categories. The helper presses DOWN category
	 * times and FIRE, then picks among the trade actions the same way.
	 */
	private static void shop(int category, int trade) throws Exception {
		synchronized (game) {
			game.mapScene.applyPacket(new byte[] { 0, 0, 0, 0, 14, 0 });
		}
		assertEquals(4, mapState());
		assertArrayEquals(GameText.itemCategories, game.menu.dialogOptions);
		for (int i = 0; i < category; i++)
			key(DOWN);
		key(FIRE);
		assertArrayEquals(GameText.tradeActions, game.menu.dialogOptions);
		for (int i = 0; i < trade; i++)
			key(DOWN);
		key(FIRE);
	}

	@Test
	public void shopBuysWithMoneyAndSaysWhenThereIsTooLittle() throws Exception {
		synchronized (game) {
			SaveData.money = 500;
		}
		int potions = count(SaveData.itemBag, 0);
		shop(2, 0);
		assertEquals(27, menuState());
		assertEquals(0, game.menu.shopMode);
		// Two RIGHT presses set the quantity to 2, and the total of 200 means 100 per potion.
		key(RIGHT);
		key(RIGHT);
		assertEquals(200, game.menu.totalPrice);
		key(FIRE);
		key(FIRE);
		assertEquals(300, SaveData.money);
		assertEquals(potions + 2, count(SaveData.itemBag, 0));
		assertEquals(potions + 2, game.menu.itemCounts[0]);
		// The quantity resets after a purchase, so FIRE on its own charges nothing.
		key(FIRE);
		assertEquals("nothing chosen, nothing charged", 300, SaveData.money);
		synchronized (game) {
			SaveData.money = 50;
		}
		// One potion at 100 with 50 money brings up the not-enough dialog. Its second option
		// closes the dialog and stays in the shop at state 27.
		key(RIGHT);
		key(FIRE);
		assertEquals("您没有足够的银两，需要购买吗？", dialogTitle());
		key(DOWN);
		key(FIRE);
		assertFalse(game.menu.dialogActive);
		assertEquals(27, menuState());
		assertEquals(50, SaveData.money);
		key(RIGHT_SOFT);
		assertEquals(1, mapState());
	}

	@Test
	public void shopSellsOwnedItemsAtHalfPriceAndLeaves() throws Exception {
		synchronized (game) {
			SaveData.money = 0;
			SaveData.itemBag.removeAllElements();
			SaveData.itemBag.addElement(new byte[] { 1, 3 });
			SaveData.equipBags[0][0].addElement(new byte[] { 3, 1 });
		}
		shop(2, 1);
		assertEquals(1, game.menu.shopMode);
		// Sell mode lists only owned items: the bag holds one entry, three of id 1. Selling one of
		// them pays 50 and leaves two.
		assertEquals(1, game.menu.itemCounts.length);
		key(RIGHT);
		key(FIRE);
		key(FIRE);
		assertEquals(50, SaveData.money);
		assertEquals(2, count(SaveData.itemBag, 1));
		key(RIGHT_SOFT);
		// Category 1 in sell mode lists the weapon with id 3 that was put in slot 0's bag.
		shop(1, 1);
		assertEquals("weapons", 3, ((short[]) get(game.menu, "shopItems"))[0]);
		key(RIGHT_SOFT);
		synchronized (game) {
			game.mapScene.applyPacket(new byte[] { 0, 0, 0, 0, 14, 0 });
		}
		// Three DOWN presses reach the fourth option of the first dialog, which leaves the shop
		// for map state 1.
		for (int i = 0; i < 3; i++)
			key(DOWN);
		key(FIRE);
		assertEquals("离开", 1, mapState());
	}
}
