/*
 * Checks the text helpers: wrapping at a pixel width and at tildes, centred drawing relative to
 * the clip, a scrolling text box held in MenuCursor's static state, typewriter paging in Effects,
 * and placeholder replacement. start() boots the game once, and every test uses the small plain
 * system font. Tests that touch shared static state run under the game's lock and reset it
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
	static Font font;

	@BeforeClass
	public static void boot() throws Exception {
		start();
		font = Font.getFont(0, 0, 8);
	}

	@Test
	public void wrapsToWidthAndBreaksAtTilde() {
		String text = "一个与俗世格格不入的平凡人，却是苍玄宝鉴的有缘之人";
		// Each tilde ends a line. The pair gives an empty line, "ab" follows, and the trailing
		// tilde adds no extra line.
		Vector lines = MenuCursor.wrap(text + "~~ab~", font, 60);
		assertTrue(lines.size() > 3);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.size() - 2; i++) {
			assertTrue(font.stringWidth((String) lines.elementAt(i)) <= 60);
			all.append(lines.elementAt(i));
		}
		assertEquals(text, all.toString());
		assertEquals("", lines.elementAt(lines.size() - 2));
		assertEquals("ab", lines.lastElement());
		// Even at a width of 1, each character still gets its own line, so "中文" wraps into 2
		// lines.
		assertEquals(2, MenuCursor.wrap("中文", font, 1).size());
	}

	@Test
	public void centeredTextIsPlacedRelativeToTheClip() {
		Image img = Image.createImage(176, 220);
		Graphics g = img.getGraphics();
		// The image is filled with the default black, so any pixel with a non-zero RGB value
		// counts as drawn text.
		g.fillRect(0, 0, 176, 220);
		g.setClip(20, 100, 100, 60);
		// The point (50, 30) is measured from the clip origin (20, 100). The asserts below
		// therefore expect the text centred near x 70, with its two lines around y 130.
		new MenuCursor(0xFFFFFF, font).drawText(g, 50, 30, "中中~中中", 1025);
		int[] rgb = new int[176 * 220];
		img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		int minX = 999, maxX = -1, minY = 999, maxY = -1;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) != 0) {
				minX = Math.min(minX, i % 176); maxX = Math.max(maxX, i % 176);
				minY = Math.min(minY, i / 176); maxY = Math.max(maxY, i / 176);
			}
		int lh = font.getHeight();
		assertTrue("ink x " + minX + ".." + maxX, Math.abs((minX + maxX) / 2 - 70) <= 2);
		assertTrue(minY >= 130 - lh && maxY <= 130 + lh && maxY - minY > lh / 2);
	}

	@Test
	public void introBoxScrollsByKeysWithinItsLimits() throws Exception {
		synchronized (game) {
			KeyInput.setState((byte) 0);
			game.menu.setState(31);
		}
		await(new Condition() {
			public boolean holds() {
				return MenuCursor.getBox(0) != null;
			}
		});
		assertEquals(1, MenuCursor.getIndex());
		assertEquals(2, MenuCursor.getBoxState(0));
		key(DOWN);
		assertEquals(2, MenuCursor.getIndex());
		assertEquals(3, MenuCursor.getBoxState(0));
		key(UP);
		key(UP);
		assertEquals(1, MenuCursor.getIndex());
		synchronized (game) {
			short[] box = MenuCursor.getBox(0);
			// 200 up moves are more than enough to reach the top. The index stops at box[13] -
			// box[12] + 1 and the box state becomes 1.
			for (int i = 0; i < 200; i++)
				MenuCursor.moveTo(MenuCursor.getIndex() - 1, true);
			assertEquals(1, MenuCursor.getBoxState(0));
			assertEquals(box[13] - box[12] + 1, MenuCursor.getIndex());
			MenuCursor.reset();
			assertNull(MenuCursor.getBox(0));
			// A one-character box with box[11] set to 1 goes to state 0 after one up move, and its
			// index stays at 1.
			MenuCursor.createBox("短", 0, 0, 100, 100, 0, 0, 2050, 2, 0, 5, new MenuCursor(0, font), false);
			MenuCursor.getBox(0)[11] = 1;
			MenuCursor.moveTo(MenuCursor.getIndex() - 1, true);
			assertEquals(0, MenuCursor.getBoxState(0));
			assertEquals(1, MenuCursor.getIndex());
			MenuCursor.reset();
		}
	}

	static int skips;

	/** OK key as MapScene handles it; true when the whole text has been shown. */
	static boolean ok() {
		if (Effects.isTyping())
			Effects.finished = true;
		else if (Effects.isPageDone())
			return true;
		else {
			Effects.skipTyping();
			skips++;
		}
		return false;
	}

	@Test
	public void dialogTypesPageByPage() throws Exception {
		Graphics g = Image.createImage(176, 220).getGraphics();
		g.setClip(10, 10, 60, font.getHeight());
		String text = "一个与俗世格格不入的平凡人，却是苍玄宝鉴的有缘之人";
		int pages = MenuCursor.wrap(text, font, 60).size();
		synchronized (game) {
			Effects.reset();
			Effects.drawText(g, text, font, 0);
			assertTrue(Effects.isTyping());
			// Twenty more draws finish typing the first page without any key, but there are still
			// more pages.
			for (int i = 0; i < 20; i++)
				Effects.drawText(g, text, font, 0);
			assertFalse(Effects.isTyping());
			assertFalse(Effects.isPageDone());
			skips = 0;
			// The clip is one line high, so each wrapped line is a page. Each page after the first
			// needs one skip, giving pages - 1 skips.
			do
				Effects.drawText(g, text, font, 0);
			while (!ok());
			assertEquals(pages - 1, skips);
			// A different text starts typing again, and an empty text counts as a finished page
			// straight away.
			Effects.drawText(g, "新的对话", font, 0);
			assertTrue(Effects.isTyping());
			Effects.reset();
			Effects.drawText(g, "", font, 0);
			assertTrue(Effects.isPageDone());
			Effects.reset();
		}
	}

	@Test
	public void formatFillsCountsAndReplaceAll() {
		assertEquals("~您已经发送12条短信，还需发送0条短信。",
				MenuCursor.format("~您已经发送X条短信，还需发送Y条短信。", 0, 12, 0));
		// With 3 as the start argument, the first X and Y stay as they are and the later pair gets
		// 1 and 2.
		assertEquals("XaY1b2", MenuCursor.format("XaYXbY", 3, 1, 2));
		assertEquals("凌涵柏和凌涵柏", Effects.replace("*和*", "*", "凌涵柏"));
		assertEquals("无", Effects.replace("无", "*", "x"));
		// These two calls only run; nothing is asserted about them.
		Effects.playSound();
		Effects.start();
	}
}
