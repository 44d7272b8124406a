/*
 * Entry point that creates one game canvas, runs its loop on a new thread and shows it, and reads
 * the SMS billing settings from the application properties. Stopping the canvas loop through
 * destroyApp leads the loop to call exit(), which ends the MIDlet.
 */
package common.com.mbounce.game.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyInput;

/**
 * 游戏的 MIDlet 入口，同时保存短信计费设置（来自 JAD/manifest 属性）。
 */
public class MainMIDlet extends MIDlet {
	/// 当前运行的 MIDlet。
	public static MainMIDlet instance;
	// 游戏画布
	private KeyInput canvas;

	public MainMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp can run again after a pause, so the canvas and its thread are created only the
		// first time and later calls just show it again.
		if( canvas == null ) {
			canvas = new KeyInput();
			new Thread( canvas ).start();
		}
		Display.getDisplay( this ).setCurrent( canvas );
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Clearing this flag ends the canvas loop, which then calls exit() once it leaves the
		// loop.
		KeyInput.running = false;
	}

	/**
	 * 游戏请求退出时由画布调用。
	 */
	public final void exit() {
		destroyApp( true );
		notifyDestroyed();
	}

	/// 每条短信的资费（元）。
	public final int getPrice() {
		try {
			// A missing property makes getAppProperty return null, and a non-number fails to
			// parse; both fall into the catch and give a price of 2.
			return Integer.parseInt( getAppProperty( "SMS-Price" ).trim() );
		} catch( Exception e ) {
			return 2;
		}
	}

	/// 计费提示文字。
	public final String getNotice() {
		return getAppProperty( "SMS-Notice" );
	}

	/// 计费短信的号码与内容。
	public final String getAddress() {
		return getAppProperty( "SMS-Address" );
	}

	public final String getText() {
		return getAppProperty( "SMS-Text" );
	}

	/// 第一条免费短信的号码与内容，未设置时为 null。
	public final String getFreeSmsAddress() {
		return getAppProperty( "SMS-Free-Address" );
	}

	public final String getFreeSmsContent() {
		return getAppProperty( "SMS-Free-Text" );
	}
}
