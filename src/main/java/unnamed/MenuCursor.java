package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCursor {
	public MenuCursor() {
	}

	public MenuCursor(int color, Font font) {
	}

	public final void drawText(Graphics g, int x, int y, String text, int anchor) {
	}

	public static void createBox(String text, int x, int y, int w, int h, int a, int b, int anchor, int c, int d, int e, MenuCursor renderer, boolean f) {
	}

	public static short[] getBox(int id) {
		return null;
	}

	public static void drawBox(Graphics g, int id) {
	}

	public static int getBoxState(int id) {
		return 0;
	}

	public static int getIndex() {
		return 0;
	}

	public static void moveTo(int index, boolean down) {
	}

	public static void reset() {
	}

	public static String format(String text, int from, int sent, int left) {
		return text;
	}
}
