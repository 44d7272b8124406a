package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Effects {
	public static boolean finished = false;

	public static void drawText(Graphics g, String text, Font font, int color) {
	}

	public static boolean isTyping() {
		return false;
	}

	public static boolean isPageDone() {
		return true;
	}

	public static void skipTyping() {
	}

	public static void reset() {
	}

	public static void drawWrappedText(Graphics g, String text, Font font, int color) {
	}

	public static void playSound() {
	}

	public static void start() {
	}

	public static String replace(String text, String from, String to) {
		return text;
	}
}
