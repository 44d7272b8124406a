/*
 * Holds the shared state for typing dialogue text a few characters per frame, page by page inside
 * the current clip, plus helpers for wrapped text, two sound effects and substring replacement.
 * drawText wraps the text once, then reveals two characters per call; isTyping, isPageDone and
 * skipTyping let the caller end a page and move on, and reset starts over. Sound players are
 * created on first use, rewound for repeats, and switched off for good after any failure.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 对话文字的打字效果、折行文字、菜单音效与胜利效果、文字替换。
 */
public final class Effects {
	// 每帧打出的字数
	private static final int SPEED = 2;
	// 音效资源：菜单音、胜利音
	private static final String[] SOUNDS = { "menu.wav", "victory.wav" };
	// 音效播放器；创建失败（如没有音频设备）的记为静音，不再尝试
	private static Player[] players = new Player[2];
	/**
	 * Once a sound is marked silent it is never tried again, so a missing audio device costs one
	 * failed attempt only.
	 */
	private static boolean[] silent = new boolean[2];

	/// 当前页已全部显示（调用者置 true 可立即显示整页）。
	public static boolean finished = false;
	// 正在打的文字及其折好的行
	private static String typedText;
	private static Vector lines;
	// 当前页的首行、每页行数、当前页已打出的字数
	private static int page, perPage = 1, shown;

	/**
	 * 在裁剪区内逐帧打出文字，一页放不下时分页。
	 */
	public static void drawText(Graphics g, String text, Font font, int color) {
		// Passing different text starts a new typing run; the same text on later frames keeps its
		// progress.
		if( lines == null || !text.equals( typedText ) ) {
			reset();
			typedText = text;
			lines = MenuCursor.wrap( text, font, g.getClipWidth() );
		}
		int lh = font.getHeight();
		// Lines per page follow the clip height: a 60-pixel clip with 15-pixel lines gives 4, and
		// at least 1 is kept.
		perPage = Math.max( 1, g.getClipHeight() / lh );
		int end = Math.min( page + perPage, lines.size() );
		int pageChars = 0;
		for( int i = page ; i < end ; i++ )
			pageChars += ( (String) lines.elementAt( i ) ).length();
		// Setting finished from outside shows the whole page at once; otherwise two more
		// characters appear each call until the page is full.
		shown = finished ? pageChars : Math.min( shown + SPEED, pageChars );
		if( shown == pageChars )
			finished = true;
		g.setColor( color );
		g.setFont( font );
		int left = shown;
		// The shown count is spent line by line, so a line still being typed is drawn cut short
		// and lines after it are not drawn.
		for( int i = page ; i < end && left > 0 ; i++ ) {
			String s = (String) lines.elementAt( i );
			if( left < s.length() )
				s = s.substring( 0, left );
			left -= s.length();
			g.drawString( s, g.getClipX(), g.getClipY() + ( i - page ) * lh, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * @return 当前页还在打字。
	 */
	public static boolean isTyping() {
		return !finished;
	}

	/**
	 * @return 全部文字都已显示（最后一页打完）。
	 */
	public static boolean isPageDone() {
		// No lines at all also counts as done once finished is set.
		return finished && ( lines == null || page + perPage >= lines.size() );
	}

	/**
	 * 转到下一页，重新开始打字。
	 */
	public static void skipTyping() {
		// The next page starts on the following call to drawText; it does not check whether
		// another page exists, so callers check isPageDone first.
		page += perPage;
		shown = 0;
		finished = false;
	}

	/**
	 * 开始新的文字。
	 */
	public static void reset() {
		typedText = null;
		lines = null;
		page = 0;
		shown = 0;
		finished = false;
	}

	/**
	 * 从裁剪区左上角起折行绘制文字（'~' 为换行）。
	 */
	public static void drawWrappedText(Graphics g, String text, Font font, int color) {
		new MenuCursor( color, font ).drawText( g, 0, 0, text, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * 播放菜单音效。
	 */
	public static void playSound() {
		play( 0 );
	}

	/**
	 * 胜利效果：全部怪物被打败时播放胜利音效。
	 */
	public static void start() {
		play( 1 );
	}

	// 从头播放一个音效；没有音频设备等任何失败都保持静音
	private static void play(int n) {
		if( silent[n] )
			return;
		try {
			if( players[n] == null ) {
				players[n] = Manager.createPlayer( ResourceLoader.open( SOUNDS[n] ), "audio/x-wav" );
				players[n].realize();
				players[n].prefetch();
			} else {
				// An existing player is stopped and rewound so a repeated sound restarts from the
				// beginning.
				players[n].stop();
				players[n].setMediaTime( 0 );
			}
			players[n].start();
		} catch( Throwable e ) {
			silent[n] = true;
			if( players[n] != null )
				players[n].close();
			players[n] = null;
		}
	}

	/**
	 * 把文字中所有的 from 换成 to。
	 */
	public static String replace(String text, String from, String to) {
		// An empty search string is returned unchanged because indexOf would find it at start
		// forever.
		if( from.length() == 0 )
			return text;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		// Matches are replaced left to right without overlap: replace("a-b-c", "-", "+") gives
		// "a+b+c".
		while( ( i = text.indexOf( from, start ) ) >= 0 ) {
			sb.append( text.substring( start, i ) ).append( to );
			start = i + from.length();
		}
		return sb.append( text.substring( start ) ).toString();
	}
}
