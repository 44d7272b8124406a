package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way the phone does (MainMIDlet in MicroEmulator, no window,
 * in-memory record stores) and drives it by key codes of the default device.
 */
final class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static KeyInput game;
	/** The title screens seen while the game booted: {menu state, ms since start} in order. */
	static Vector bootStates = new Vector();
	/** The phone's record stores: memory, or file (under user.home) for a phone that is started again. */
	static String rms = "memory";

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Boots the emulator only on the first call in this JVM; later calls return the same game at
	 * once. Synchronized so two callers can't start two emulators.
	 */
	static synchronized KeyInput start() throws Exception {
		if (game == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "--propertiesjad",
					"src/main/resources/META-INF/MANIFEST.MF", "common.com.mbounce.game.midlet.MainMIDlet" });
			long t0 = System.currentTimeMillis();
			int last = -1;
			// Polls every 20 ms until the menu reaches state 8, the title state newGame forces, or
			// 15 s pass. A slow boot returns with game not yet at 8, or null if MapScene.game
			// never appeared.
			while (last != 8 && System.currentTimeMillis() - t0 < 15000) {
				if (MapScene.game != null && MapScene.game.menu != null) {
					game = MapScene.game;
					int s = menuState();
					if (s != last)
						bootStates.addElement(new int[] { s, (int) (System.currentTimeMillis() - t0) });
					last = s;
				}
				Thread.sleep(20);
			}
		}
		return game;
	}

	/**
	 * Runs a class's main() in a phone process of its own, with user.home (where file record stores live) at
	 * target/phone-home; returns what it printed.
	 */
	static String phone(Class main, String[] args) throws Exception {
		Vector cmd = new Vector();
		cmd.addElement(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addElement("-Duser.home=" + new File("target/phone-home").getAbsolutePath());
		cmd.addElement("-cp");
		cmd.addElement(System.getProperty("java.class.path"));
		cmd.addElement(main.getName());
		for (int i = 0; i < args.length; i++)
			cmd.addElement(args[i]);
		// One log per class and first argument, such as target/phone-SaveLoadTest-save.log, so the
		// save and load phones keep separate logs.
		File log = new File("target/phone-" + main.getSimpleName() + (args.length > 0 ? "-" + args[0] : "") + ".log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// A phone that runs past 150 s fails the test. Its exit code is never checked, only its
		// output.
		if (!p.waitFor(150, TimeUnit.SECONDS))
			throw new AssertionError("the phone did not end: " + log);
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	/** From the title menu: 初入江湖, skips the story, and OKs the opening dialogs until the player can walk. */
	static void newGame() throws Exception {
		start();
		synchronized (game) {
			KeyInput.setState((byte) 0);
			game.menu.setState(8);
		}
		key(FIRE);
		key(RIGHT_SOFT);
		// between two script steps the player looks free for a frame: wait until it stays so
		final int[] calm = { 0 };
		await(new Condition() {
			public boolean holds() throws Exception {
				if (!walkable()) {
					calm[0] = 0;
					// Map state 1 while not walkable is taken as a dialog waiting for OK.
					if (mapState() == 1)
						key(FIRE);
					return false;
				}
				// Needs more than 10 walkable polls in a row, at least 200 ms at 20 ms each,
				// because a script frees the player for a single frame between steps.
				return ++calm[0] > 10;
			}
		}, 60000);
	}

	/** The player walks the map: map screen, no menu, battle or script holding the input. */
	static boolean walkable() throws Exception {
		return game.mapScene != null && mapState() == 1 && game.mapScene.subMode == 0
				&& ((Boolean) get(game.mapScene, "inputEnabled")).booleanValue()
				&& ((Integer) get(game.mapScene, "pendingAction")).intValue() == 0;
	}

	static int num(int n) {
		return KeyInput.KEY_NUM0 + n;
	}

	/** Presses and releases a key, giving the game loop time to take it. */
	static void key(int code) throws Exception {
		game.keyPressed(code);
		frames(3);
		game.keyReleased(code);
		frames(1);
	}

	/** Holds a key down for the given number of frames. */
	static void hold(int code, int n) throws Exception {
		game.keyPressed(code);
		frames(n);
		game.keyReleased(code);
		frames(1);
	}

	static void frames(int n) throws InterruptedException {
		// One frame is taken as 70 ms, so key() holds a key for 210 ms and waits 70 ms after the
		// release.
		Thread.sleep(n * 70L);
	}

	static void await(Condition c) throws Exception {
		await(c, 10000);
	}

	static void await(Condition c, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!c.holds()) {
			// The deadline is checked after holds(), so holds() runs at least once even with a
			// zero timeout.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in " + timeout + " ms");
			Thread.sleep(20);
		}
	}

	static Object get(Object target, String name) throws Exception {
		// A Class target reads or writes a static field. Only fields declared on that exact class
		// are found, not inherited ones.
		Class cls = target instanceof Class ? (Class) target : target.getClass();
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target instanceof Class ? null : target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Class cls = target instanceof Class ? (Class) target : target.getClass();
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target instanceof Class ? null : target, value);
	}

	static int menuState() throws Exception {
		return ((Integer) get(game.menu, "state")).intValue();
	}

	static int mapState() throws Exception {
		return ((Integer) get(game.mapScene, "state")).intValue();
	}
}
