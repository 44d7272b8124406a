/*
 * Draws text wrapped to a pixel width, either anchored inside the current clip or inside
 * scrollable boxes kept in three static vectors. createBox wraps the text once and stores the
 * box's geometry and scroll state in a short array. It appends that array, the line list and the
 * renderer at the same position, so a box id indexes all three vectors. drawBox, getBoxState,
 * getIndex and moveTo then read or change the array; getIndex and moveTo act only on the first box
 * whose active entry a caller has set to 1. reset clears all three vectors together, so ids start
 * again from 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文字绘制：按裁剪区宽度折行的锚点文字，以及可上下滚动的静态文本框。
 * 文本中的 '~' 为换行。
 */
public final class MenuCursor {
	// 锚点：整块文字在 y 处垂直居中（与 Graphics.VCENTER 同义）
	private static final int BLOCK_VCENTER = 1024;
	// 文本框数据 short[] 各项的下标
	private static final int X = 0, Y = 1, W = 2, H = 3, OFFSET_X = 4, OFFSET_Y = 5, ANCHOR = 6, GAP = 7,
			TOP = 8, PADDING = 9, WRAP = 10, ACTIVE = 11, VISIBLE = 12, COUNT = 13;
	// 已创建的文本框：数据、折好的行、绘制者
	private static Vector boxes = new Vector();
	private static Vector boxLines = new Vector();
	private static Vector boxRenderers = new Vector();

	private int color;
	private Font font;

	public MenuCursor() {
		this( 0, Font.getDefaultFont() );
	}

	public MenuCursor(int color, Font font) {
		this.color = color;
		this.font = font;
	}

	/**
	 * 按裁剪区宽度折行绘制文字，(x, y) 相对裁剪区原点。
	 * 锚点 HCENTER / RIGHT 使每行以 x 居中 / 右齐，否则左齐；
	 * 1024 或 VCENTER 使整块以 y 垂直居中，BOTTOM 使整块底边在 y，否则顶边在 y。
	 */
	public final void drawText(Graphics g, int x, int y, String text, int anchor) {
		// Wrapping uses the full clip width whatever x is. Lines are spaced by font height alone;
		// no gap is added here.
		Vector lines = wrap( text, font, g.getClipWidth() );
		int n = lines.size();
		int lh = font.getHeight();
		// x and y are relative to the clip origin: the clip's y is added here, and the clip's x is
		// added when each line is drawn.
		y += g.getClipY();
		// Centring lifts the block by half its height. For example, 3 lines of a 12-pixel font
		// start 18 pixels above y.
		if( ( anchor & ( BLOCK_VCENTER | Graphics.VCENTER ) ) != 0 )
			y -= n * lh / 2;
		else if( ( anchor & Graphics.BOTTOM ) != 0 )
			y -= n * lh;
		for( int i = 0 ; i < n ; i++ )
			drawLine( g, (String) lines.elementAt( i ), g.getClipX() + x, y + i * lh, anchor );
	}

	// 以锚点的水平部分绘制一行
	private void drawLine(Graphics g, String line, int x, int y, int anchor) {
		// x is the anchor point, and the left edge comes from the measured width, so drawString
		// can always use TOP|LEFT. For example, a 40-pixel line centred at 60 starts at 40.
		if( ( anchor & Graphics.HCENTER ) != 0 )
			x -= font.stringWidth( line ) / 2;
		else if( ( anchor & Graphics.RIGHT ) != 0 )
			x -= font.stringWidth( line );
		// Colour and font are set on the passed Graphics for every line and stay changed after the
		// call returns.
		g.setColor( color );
		g.setFont( font );
		g.drawString( line, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * 把文字按宽度折成行（任意字符处可断行，'~' 强制换行，末尾的空行不计）。
	 * @return 各行字符串。
	 */
	static Vector wrap(String text, Font font, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		// Each character is measured with charWidth, so a line can end after any character; word
		// boundaries play no part.
		for( int i = 0 ; i < text.length() ; i++ ) {
			char c = text.charAt( i );
			// '~' always ends the current line, even an empty one. For example, "a~~b" gives "a",
			// "", "b".
			if( c == '~' ) {
				lines.addElement( line.toString() );
				line.setLength( 0 );
				lineWidth = 0;
				continue;
			}
			int cw = font.charWidth( c );
			// 放不下且本行非空时先断行（每行至少一个字符）
			if( lineWidth + cw > width && line.length() > 0 ) {
				lines.addElement( line.toString() );
				line.setLength( 0 );
				lineWidth = 0;
			}
			line.append( c );
			lineWidth += cw;
		}
		// Text ending in '~' adds no final empty line, and empty text gives an empty vector.
		if( line.length() > 0 )
			lines.addElement( line.toString() );
		return lines;
	}

	/**
	 * 创建文本框，编号依次为 0、1、2…（reset 后从 0 起）。
	 * @param x y w h 文本框在屏幕上的矩形
	 * @param offsetX offsetY 文字区相对文本框左上角的偏移（文字区相应变窄、变矮）
	 * @param anchor 行的水平对齐（HCENTER / RIGHT / 否则左齐）；含 VCENTER 或 1024 时，文字不满一框则整块垂直居中
	 * @param gap 行间距（像素）
	 * @param top 起初显示的第一行
	 * @param padding 文字区四周的留白
	 * @param renderer 提供颜色和字体
	 * @param wrapAround true 时越过首 / 末行的滚动转到另一端，false 时停在端点
	 */
	public static void createBox(String text, int x, int y, int w, int h, int offsetX, int offsetY, int anchor,
			int gap, int top, int padding, MenuCursor renderer, boolean wrapAround) {
		// The text area is the box minus the offset on one side and the padding on both sides. For
		// example, w 100, offsetX 10 and padding 4 give 82.
		int areaW = w - offsetX - ( padding << 1 );
		int areaH = h - offsetY - ( padding << 1 );
		Vector lines = wrap( text, renderer.font, areaW );
		// Every line but the last is followed by a gap, hence areaH + gap. For example, areaH 50,
		// font 12 and gap 2 give 52 / 14 = 3 lines. At least one line is always shown.
		int visible = Math.max( 1, ( areaH + gap ) / ( renderer.font.getHeight() + gap ) );
		// The active entry is left at 0 here; it changes only through the array returned by
		// getBox. Values are narrowed to short, so arguments outside -32768..32767 wrap.
		short[] box = new short[14];
		box[X] = (short) x;
		box[Y] = (short) y;
		box[W] = (short) w;
		box[H] = (short) h;
		box[OFFSET_X] = (short) offsetX;
		box[OFFSET_Y] = (short) offsetY;
		box[ANCHOR] = (short) anchor;
		box[GAP] = (short) gap;
		box[PADDING] = (short) padding;
		box[WRAP] = (short) ( wrapAround ? 1 : 0 );
		box[VISIBLE] = (short) visible;
		box[COUNT] = (short) lines.size();
		// TOP is set last because lastTop reads VISIBLE and COUNT. The requested top is clamped to
		// 0..COUNT-VISIBLE.
		box[TOP] = (short) Math.max( 0, Math.min( top, lastTop( box ) ) );
		boxes.addElement( box );
		boxLines.addElement( lines );
		boxRenderers.addElement( renderer );
	}

	/**
	 * @return 文本框数据（下标 11 为“当前框”标记：getIndex / moveTo 作用于第一个标记为 1 的框），未创建时为 null。
	 */
	public static short[] getBox(int id) {
		// Returns null for any id outside the vectors, including every id after reset.
		return id >= 0 && id < boxes.size() ? (short[]) boxes.elementAt( id ) : null;
	}

	/**
	 * 在文本框内绘制可见的各行（裁剪区设为文本框，调用者自行恢复）。
	 */
	public static void drawBox(Graphics g, int id) {
		short[] box = getBox( id );
		if( box == null )
			return;
		Vector lines = (Vector) boxLines.elementAt( id );
		MenuCursor r = (MenuCursor) boxRenderers.elementAt( id );
		int step = r.font.getHeight() + box[GAP];
		int areaX = box[X] + box[OFFSET_X] + box[PADDING];
		int areaY = box[Y] + box[OFFSET_Y] + box[PADDING];
		int areaW = box[W] - box[OFFSET_X] - ( box[PADDING] << 1 );
		int areaH = box[H] - box[OFFSET_Y] - ( box[PADDING] << 1 );
		int anchor = box[ANCHOR];
		// 不满一框时按锚点垂直居中
		if( box[COUNT] < box[VISIBLE] && ( anchor & ( BLOCK_VCENTER | Graphics.VCENTER ) ) != 0 )
			areaY += ( areaH - ( box[COUNT] * step - box[GAP] ) ) / 2;
		// lineX is the anchor point handed to drawLine, which subtracts each line's width itself.
		int lineX = areaX;
		if( ( anchor & Graphics.HCENTER ) != 0 )
			lineX += areaW / 2;
		else if( ( anchor & Graphics.RIGHT ) != 0 )
			lineX += areaW;
		// The clip covers the whole box, including offset and padding, and it replaces the
		// caller's clip rather than narrowing it.
		g.setClip( box[X], box[Y], box[W], box[H] );
		int end = Math.min( box[TOP] + box[VISIBLE], box[COUNT] );
		for( int i = box[TOP] ; i < end ; i++ )
			r.drawLine( g, (String) lines.elementAt( i ), lineX, areaY + ( i - box[TOP] ) * step, anchor );
	}

	/**
	 * @return 0 不能滚动，1 可向上，2 可向下，3 两者皆可（框不存在时为 0）。
	 */
	public static int getBoxState(int id) {
		short[] box = getBox( id );
		if( box == null )
			return 0;
		// Bit 1 means lines lie above TOP and bit 2 means lines lie below the visible window. For
		// example, TOP 0 with lines hidden below gives 2.
		return ( box[TOP] > 0 ? 1 : 0 ) | ( box[TOP] < lastTop( box ) ? 2 : 0 );
	}

	/**
	 * @return 当前框首个可见行的序号（从 1 数起），没有当前框时为 0。
	 */
	public static int getIndex() {
		short[] box = activeBox();
		// Returns TOP plus one, so a box scrolled to the start reports 1.
		return box == null ? 0 : box[TOP] + 1;
	}

	/**
	 * 从第 index 行（从 0 数起）向下或向上滚动一行，停在端点（或按框的设定转到另一端）。
	 */
	public static void moveTo(int index, boolean down) {
		short[] box = activeBox();
		if( box == null )
			return;
		// The new top is worked out from the index passed in, not from the stored TOP. Passing
		// getIndex()-1 therefore scrolls from the current position.
		int top = down ? index + 1 : index - 1;
		int last = lastTop( box );
		// Wrap applies only when something can scroll. For example, with last 4, moving up from 0
		// gives -1, which becomes 4, and moving down from 4 gives 5, which becomes 0.
		if( box[WRAP] == 1 && last > 0 )
			top = top < 0 ? last : top > last ? 0 : top;
		// The clamp also holds out-of-range indexes inside 0..last when wrap is off.
		box[TOP] = (short) Math.max( 0, Math.min( top, last ) );
	}

	// 首个可见行的最大值
	private static int lastTop(short[] box) {
		// For example, COUNT 10 and VISIBLE 3 give 7; a box that fits all its lines gives 0.
		return Math.max( 0, box[COUNT] - box[VISIBLE] );
	}

	// 第一个标记为当前的文本框
	private static short[] activeBox() {
		for( int i = 0 ; i < boxes.size() ; i++ ) {
			short[] box = (short[]) boxes.elementAt( i );
			if( box[ACTIVE] == 1 )
				return box;
		}
		return null;
	}

	/**
	 * 忘掉所有文本框（换屏时调用）。
	 */
	public static void reset() {
		boxes.removeAllElements();
		boxLines.removeAllElements();
		boxRenderers.removeAllElements();
	}

	/**
	 * 从 from 处起，把第一个 "X" 换成已发送条数，其后第一个 "Y" 换成还需发送条数。
	 */
	public static String format(String text, int from, int sent, int left) {
		// After the X is replaced, the search for Y starts past the inserted number. For example,
		// "X/Y" with sent 12 and left 3 becomes "12/Y" (from 2) and then "12/3". With no X, Y is
		// searched from the original from.
		int i = text.indexOf( 'X', from );
		if( i >= 0 ) {
			text = text.substring( 0, i ) + sent + text.substring( i + 1 );
			from = i + String.valueOf( sent ).length();
		}
		i = text.indexOf( 'Y', from );
		if( i >= 0 )
			text = text.substring( 0, i ) + left + text.substring( i + 1 );
		return text;
	}
}
