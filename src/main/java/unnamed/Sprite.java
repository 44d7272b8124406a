/*
 * Plays frame animations cut from one sheet image, with frame rectangles and animation step lists
 * read from a binary resource. Each instance draw blits the current frame through a temporary clip
 * and then moves the animation forward one tick, so playback speed follows how often the sprite is
 * drawn. The copy constructor shares the image, frames and animations but has its own playback
 * state. setFrame pins a still frame until setAnimation is called.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画精灵。
 * .bin 格式：帧数 n（字节），n 个帧（图中 x、y、宽、高、锚点 x、锚点 y，各为 short）；
 * 动作数 m（字节），m 个动作（帧数 k（字节），k 个 帧编号、持续帧数 字节对）。
 */
public final class Sprite {
	// 共享的图片与帧数据
	private Image image;
	private short[][] frames;
	private byte[][] animations;
	private String pngName;
	// 当前动作与播放位置
	private int animation = 0;
	private int step = 0;
	private int ticks = 0;
	// 由 setFrame 指定的静止帧，-1 表示播放动作
	private int fixedFrame = -1;
	private boolean active = true;
	private boolean looping = false;
	/// 当前动作已播放到最后一帧。
	public boolean animationEnded = false;
	/// 不循环的动作已播放完毕。
	public boolean finished = false;

	public Sprite(String binName, String pngName) {
		this.pngName = pngName;
		DataInputStream dis = null;
		try {
			dis = ResourceLoader.open( binName );
			frames = new short[dis.readByte()][6];
			for( int i = 0 ; i < frames.length ; i++ )
				for( int j = 0 ; j < 6 ; j++ )
					frames[i][j] = dis.readShort();
			animations = new byte[dis.readByte()][];
			for( int i = 0 ; i < animations.length ; i++ ) {
				// Each step is two bytes: a frame index and the number of draws it lasts.
				animations[i] = new byte[dis.readByte() * 2];
				dis.readFully( animations[i] );
			}
			dis.close();
		} catch( Exception e ) {
			System.out.println( "sprite " + binName + ": " + e );
			// The fallback is one zero-width frame and one single-step animation, so drawing skips
			// the blit and playback code still has valid data.
			frames = new short[][] { { 0, 0, 0, 0, 0, 0 } };
			animations = new byte[][] { { 0, 1 } };
			try {
				if( dis != null )
					dis.close();
			} catch( Exception x ) {
			}
		}
		// The image is loaded even when the data failed, and it is null if the png is missing.
		image = ResourceLoader.loadImage( pngName );
	}

	/**
	 * 与另一个精灵共享图片和帧数据，播放状态独立。
	 */
	public Sprite(Sprite other) {
		image = other.image;
		frames = other.frames;
		animations = other.animations;
		pngName = other.pngName;
		// A copy starts on animation 0 at step 0, active, with no fixed frame.
		looping = other.looping;
	}

	public final void load(boolean loop) {
		// Reloads the image if release cleared it, then restarts playback.
		if( image == null )
			image = ResourceLoader.loadImage( pngName );
		looping = loop;
		active = true;
		restart();
	}

	public final void release() {
		image = null;
	}

	public final void restart() {
		step = 0;
		ticks = 0;
		animationEnded = false;
		finished = false;
	}

	public final void setActive(boolean b) {
		active = b;
	}

	public final void setLooping(boolean b) {
		looping = b;
	}

	public final void setFrame(int frame) {
		fixedFrame = frame;
	}

	public final void setAnimation(int anim) {
		fixedFrame = -1;
		// The modulo keeps non-negative animation numbers in range.
		animation = anim % animations.length;
		restart();
	}

	public final boolean isFinished() {
		return finished;
	}

	public final int getFrameWidth(int frame) {
		return frames[frame][2];
	}

	public final int getFrameHeight(int frame) {
		return frames[frame][3];
	}

	public final int getHeight() {
		return frames[currentFrame()][3];
	}

	private int currentFrame() {
		if( fixedFrame >= 0 )
			return fixedFrame % frames.length;
		// Frame indexes from the data are taken modulo the frame count.
		return animations[animation][step * 2] % frames.length;
	}

	/**
	 * 在 (x, y) 绘制当前帧（锚点对齐），并推进动作。
	 */
	public final void draw(Graphics g, int x, int y) {
		short[] f = frames[currentFrame()];
		if( image != null && f[2] > 0 ) {
			// The clip is saved because clipRect only narrows it, and it is restored after the
			// blit.
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			// The anchor is subtracted from the position. For example, anchor (8, 16) drawn at
			// (50, 60) puts the frame's top-left at (42, 44).
			int left = x - f[4], top = y - f[5];
			g.clipRect( left, top, f[2], f[3] );
			// The sheet is shifted so that the frame's sheet position lands at left, top, and the
			// clip hides the rest of the sheet.
			g.drawImage( image, left - f[0], top - f[1], Graphics.LEFT | Graphics.TOP );
			g.setClip( cx, cy, cw, ch );
		}
		// A fixed frame, an inactive sprite or a finished non-looping animation does not advance.
		if( fixedFrame < 0 && active && !finished )
			advance();
	}

	private void advance() {
		byte[] anim = animations[animation];
		// Ticks count draws. For example, with a duration of 3, the third draw moves to the next
		// step; a duration of 0 or 1 moves on every draw.
		if( ++ticks < anim[step * 2 + 1] )
			return;
		ticks = 0;
		// animationEnded is set on reaching the last step, and it stays true after a loop until
		// restart clears it.
		if( step * 2 + 2 < anim.length ) {
			step++;
			if( step * 2 + 2 >= anim.length )
				animationEnded = true;
		} else {
			animationEnded = true;
			if( looping )
				step = 0;
			else
				finished = true;
		}
	}

	/**
	 * 用指定动作绘制精灵。
	 */
	public static void draw(Graphics g, Sprite sprite, int x, int y, int anim) {
		if( sprite == null )
			return;
		// The animation is switched only when it differs, so calling this every frame with the
		// same anim keeps playback going.
		if( sprite.fixedFrame >= 0 || sprite.animation != anim % sprite.animations.length )
			sprite.setAnimation( anim );
		sprite.draw( g, x, y );
	}
}
