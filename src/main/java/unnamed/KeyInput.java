/*
 * Full-screen canvas that turns key events into a bit mask and runs the game loop on its own
 * thread. Each frame, under the canvas lock, it updates either the menu screen or the map scene by
 * state, then repaints and waits out the rest of a 66 ms frame. paint takes the same lock, so
 * drawing never overlaps an update. When running goes false the loop leaves and the MIDlet exits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import common.com.mbounce.game.midlet.MainMIDlet;

/**
 * 游戏画布：按键状态、游戏循环与画面切换。
 */
public final class KeyInput extends Canvas implements Runnable {
	/// 屏幕尺寸。
	public static int screenWidth;
	public static int screenHeight;
	/// 当前按下的按键位：上 4096，下 8192，左 16384，右 32768，确定 65536，
	/// 左软键 0x400000，右软键 0x800000，数字键 n 为 1 << n。
	public static int pressed = 0;
	/// 为 false 时游戏结束。
	public static boolean running = true;
	/// 最近一次读档的结果。
	public static boolean lastLoadResult;
	// 画面状态：0 菜单界面，2 地图
	private static byte state = 0;
	// 每帧的毫秒数
	private static final int FRAME_TIME = 66;
	public GameMenuScreen menu;
	public MapScene mapScene;
	/// 队伍中的人物编号（Byte）。
	public Vector partyList = new Vector();

	public KeyInput() {
		setFullScreenMode( true );
		screenWidth = getWidth();
		screenHeight = getHeight();
		mapScene = new MapScene( this );
		menu = new GameMenuScreen( this );
	}

	public static boolean isPressed(int mask) {
		return ( pressed & mask ) != 0;
	}

	public static boolean anyKeyPressed() {
		return pressed != 0;
	}

	public static void clearKey() {
		pressed = 0;
	}

	/**
	 * 切换画面：0 菜单界面，2 地图。
	 */
	public static void setState(byte s) {
		state = s;
		// Keys are cleared on every screen switch so a press on the old screen does not reach the
		// new one.
		clearKey();
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while( running ) {
			long now = System.currentTimeMillis();
			// Updates hold the canvas lock, the same one the synchronized paint uses, so a frame
			// is never drawn halfway through an update.
			synchronized( this ) {
				if( state == 0 )
					menu.update( (int) ( now - last ) );
				else
					mapScene.update( (int) ( now - last ) );
			}
			last = now;
			repaint();
			serviceRepaints();
			// The wait fills the frame to 66 ms but never drops below 10 ms: an update taking 70
			// ms still sleeps 10.
			long wait = FRAME_TIME - ( System.currentTimeMillis() - now );
			try {
				Thread.sleep( wait > 10 ? wait : 10 );
			} catch( InterruptedException e ) {
			}
		}
		// Leaving the loop ends the MIDlet from this thread.
		MainMIDlet.instance.exit();
	}

	protected final synchronized void paint(Graphics g) {
		g.setClip( 0, 0, screenWidth, screenHeight );
		if( state == 0 )
			menu.paint( g );
		else
			mapScene.render( g );
	}

	/**
	 * Later frames use the new size, since all drawing reads these static fields.
	 */
	protected final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	protected final void keyPressed(int keyCode) {
		pressed |= toBits( keyCode );
	}

	protected final void keyRepeated(int keyCode) {
		// Repeats OR in the same bits, so a held key keeps registering after the game clears the
		// mask.
		pressed |= toBits( keyCode );
	}

	protected final void keyReleased(int keyCode) {
		pressed &= ~toBits( keyCode );
	}

	// 把按键码换成按键位；数字键 2/4/6/8/5 兼作方向与确定
	private int toBits(int keyCode) {
		switch( keyCode ) {
		// -6 and -7 map to the left and right soft key bits.
		case -6:
			return 0x400000;
		case -7:
			return 0x800000;
		case KEY_NUM2:
			// Number keys 2, 8, 4, 6 and 5 set both their digit bit (1 << n, here 4) and the up,
			// down, left, right or fire bit.
			return 4 | 4096;
		case KEY_NUM8:
			return 256 | 8192;
		case KEY_NUM4:
			return 16 | 16384;
		case KEY_NUM6:
			return 64 | 32768;
		case KEY_NUM5:
			return 32 | 65536;
		default:
			break;
		}
		// The other number keys give only their digit bit, 1 << n.
		if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
			return 1 << ( keyCode - KEY_NUM0 );
		int action = 0;
		try {
			// getGameAction can throw IllegalArgumentException for a code it does not know; the
			// key then gives no bits.
			action = getGameAction( keyCode );
		} catch( IllegalArgumentException e ) {
		}
		switch( action ) {
		case UP:
			return 4096;
		case DOWN:
			return 8192;
		case LEFT:
			return 16384;
		case RIGHT:
			return 32768;
		case FIRE:
			return 65536;
		default:
			return 0;
		}
	}
}
