/*
 * Tests the boot sequence and the five-entry title menu: moving between entries, the help and
 * about pages, and exit. Before each test, the key state is forced to 0 and the menu state to 8
 * under the game's lock. entry() maps the cursor through the private menuOptions into the menu's
 * text. Exit ends the MIDlet, so that test runs main in a separate phone and reads its output.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
	@BeforeClass
	public static void boot() throws Exception {
		start();
	}

	@Before
	public void toTitle() throws Exception {
		synchronized (game) {
			KeyInput.setState((byte) 0);
			game.menu.setState(8);
		}
	}

	private static String entry() throws Exception {
		int[] options = (int[]) get(game.menu, "menuOptions");
		return GameText.menuItems[options[game.menu.cursor]];
	}

	@Test
	public void logosPassAfterThreeSecondsEachToTitleMenu() {
		// Each boot record is {state, time}. Gaps of at least 2900 between records stand for the
		// three seconds each logo is shown.
		int[] channel = (int[]) bootStates.elementAt(0);
		int[] logo = (int[]) bootStates.elementAt(1);
		int[] title = (int[]) bootStates.elementAt(2);
		assertEquals(11, channel[0]);
		assertEquals(12, logo[0]);
		assertEquals(8, title[0]);
		assertTrue("channel logo shown 3 s", logo[1] - channel[1] >= 2900);
		assertTrue("mb logo shown 3 s", title[1] - logo[1] >= 2900);
	}

	@Test
	public void leftRightAndFourSixCycleTheFiveEntries() throws Exception {
		String[] seen = new String[5];
		for (int i = 0; i < 5; i++) {
			seen[i] = entry();
			// Five RIGHT presses bring the cursor back to the first entry.
			key(RIGHT);
		}
		assertArrayEquals(new String[] { "初入江湖", "追忆前尘", "游戏帮助", "游戏关于", "游戏退出" }, seen);
		assertEquals("初入江湖", entry());
		key(LEFT);
		assertEquals("游戏退出", entry());
		// The number keys 6 and 4 move the cursor the same way as RIGHT and LEFT, including the
		// wrap.
		key(num(6));
		assertEquals("初入江湖", entry());
		key(num(4));
		assertEquals("游戏退出", entry());
	}

	@Test
	public void helpTextScrollsAndRightSoftGoesBack() throws Exception {
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		assertEquals(3, menuState());
		await(new Condition() {
			public boolean holds() {
				return MenuCursor.getBox(0) != null;
			}
		});
		// State 2 means the box can scroll down; after one DOWN and two frames it is 3.
		assertEquals("long help text can scroll down", 2, MenuCursor.getBoxState(0));
		int top = MenuCursor.getIndex();
		key(DOWN);
		assertEquals(top + 1, MenuCursor.getIndex());
		frames(2);
		assertEquals(3, MenuCursor.getBoxState(0));
		key(UP);
		assertEquals(top, MenuCursor.getIndex());
		key(RIGHT_SOFT);
		assertEquals(8, menuState());
		assertEquals("游戏帮助", entry());
	}

	@Test
	public void aboutPageAndRightSoftGoesBack() throws Exception {
		// Two LEFT presses wrap from the first entry back to the about entry, which opens state 4.
		key(LEFT);
		key(LEFT);
		key(FIRE);
		assertEquals(4, menuState());
		key(RIGHT_SOFT);
		assertEquals(8, menuState());
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		// the game ends its MIDlet for good, so it runs in a phone of its own
		String out = phone(TitleMenuTest.class, new String[0]);
		assertTrue("the MIDlet told the phone it ended", out.contains("notifyDestroyed"));
	}

	/** The phone of exitEndsTheProgram: boots, picks 游戏退出 and gives the game time to end. */
	public static void main(String[] args) throws Exception {
		start();
		key(LEFT);
		assertEquals("游戏退出", entry());
		key(FIRE);
		// Twenty frames give the game time to end its MIDlet before the process exits.
		frames(20);
		System.exit(0);
	}
}
