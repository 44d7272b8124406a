/*
 * Draws one map cell centred on a point, either as a pinned frame of its own copy of a sprite or
 * as a filled square in the colour held in value. The cell size is static and shared by every
 * tile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图图块：图块集中的一帧，或一块纯色（图块集为 null 时 value 为颜色）。
 */
public final class Tile {
	private static int width = 16;
	private static int height = 16;
	private Sprite sheet;
	private int frame;
	private int value;

	public Tile(Sprite sheet, int frame, int value) {
		if( sheet != null ) {
			// The copy lets setFrame pin this tile's frame without changing the shared sprite.
			this.sheet = new Sprite( sheet );
			this.sheet.setFrame( frame );
		}
		this.frame = frame;
		this.value = value;
	}

	public static void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * 以 (x, y) 为中心绘制图块。
	 */
	public final void draw(Graphics g, int x, int y, int cell) {
		if( sheet == null ) {
			g.setColor( value );
			// For example, the default 16-pixel size at (40, 40) fills 32..47 on both axes.
			g.fillRect( x - width / 2, y - height / 2, width, height );
			return;
		}
		sheet.draw( g, x, y );
	}
}
