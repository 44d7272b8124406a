/*
 * A map character that can walk a route of grid points, with an optional sprite chosen from facing
 * and state. Its position in pixels is turned into grid coordinates and a cell index for draw
 * ordering, and placing a character with a sprite adds it to the shared scene's sprite list. Each
 * frame, update() moves it up to 4 pixels toward the next point, horizontal moves first. At the
 * end of the route it stops, may leave the map, and hands the camera focus back to the scene.
 */
package unnamed;

import java.util.Vector;

/**
 * 地图上的人物：主角、npc、遇敌标记，以及镜头目标（没有精灵）。
 * 精灵的动作编号 = 朝向（0 上，1 下，2 左，3 右）+ 4 * 状态（0 站立，1 行走）。
 */
public final class Actor {
	/// 所在的地图场景。
	public static MapScene scene;
	/// 说话时头顶的表情泡。
	public static Sprite npcFace;
	/// 水晶罩（遇敌关闭时画在主角身上）。
	public static Sprite rock;
	// 沿路线行走时每帧移动的像素
	private static final int SPEED = 4;
	/// 像素位置（所在格的左上角）。
	public int pixelX;
	public int pixelY;
	/// 所在的格，及格序号 row * mapCols + col（决定绘制顺序）。
	public int gridX;
	public int gridY;
	public int cellIndex;
	/// 朝向：0 上，1 下，2 左，3 右。
	public byte facing = 1;
	/// 自己的精灵（与共享精灵共用图片，播放状态独立）。
	public Sprite sprite;
	/// 表情泡及其是否显示。
	public Sprite bubble;
	public boolean bubbleVisible;
	/// 为 true 且遇敌关闭时画水晶罩。
	public boolean visible;
	/// 路线已走完（没有路线时也为 true）。
	public boolean done = true;
	// 0 站立，1 行走
	private int state;
	// 站立时也播放动作
	private boolean animated = true;
	// 正在播放的动作编号
	private int shownAnimation = -1;
	// 路线（格坐标 byte[2]）及下一个目标点
	private Vector route;
	private int routeIndex;
	// 走完路线后离开地图
	private boolean leaveAtEnd;

	/**
	 * @param shared 共享的精灵；null 为没有精灵的镜头目标。
	 */
	public Actor(Sprite shared) {
		if( shared != null ) {
			// Each character gets its own Sprite built from the shared one, so the image data is
			// shared but the frame and animation are separate per character.
			sprite = new Sprite( shared );
			sprite.setLooping( true );
			if( npcFace != null )
				bubble = new Sprite( npcFace );
			showAnimation();
		}
	}

	/**
	 * 遇敌标记：放在格 (gridX, gridY) 上。
	 */
	public Actor(Sprite shared, int gridX, int gridY) {
		this( shared );
		// Grid coordinates are turned into pixels here; for example grid (3, 2) with 16-pixel
		// tiles gives pixel (48, 32).
		setPosition( gridX * MapScene.tileWidth, gridY * MapScene.tileHeight );
	}

	public final int getSortY() {
		return cellIndex;
	}

	/**
	 * @return 已放在地图上。
	 */
	public final boolean isActive() {
		// Only characters with a sprite are added to the list (see setPosition), so a camera
		// target without a sprite reports false.
		return scene != null && scene.sprites.contains( this );
	}

	public final void setAnimated(boolean b) {
		animated = b;
		updateActive();
	}

	/**
	 * 放在格 (x, y) 上，朝向 facing，停止行走。
	 */
	public final void setPlacement(int x, int y, int facing) {
		// Dropping the route and setting state 0 before the animation update makes the standing
		// animation for the new facing play.
		route = null;
		done = true;
		state = 0;
		this.facing = (byte) facing;
		setPosition( x * MapScene.tileWidth, y * MapScene.tileHeight );
		showAnimation();
		updateActive();
	}

	/**
	 * 移到像素位置 (px, py)；有精灵的人物同时放上地图。
	 */
	public final void setPosition(int px, int py) {
		pixelX = px;
		pixelY = py;
		gridX = px / MapScene.tileWidth;
		gridY = py / MapScene.tileHeight;
		if( scene == null )
			return;
		// Without a scene there is no column count, so gridX and gridY are still updated but
		// cellIndex keeps its old value.
		cellIndex = gridY * scene.mapCols + gridX;
		// The contains check stops a character from being listed twice, since setPosition runs
		// every frame while walking.
		if( sprite != null && !scene.sprites.contains( this ) )
			scene.sprites.addElement( this );
	}

	public final void setDirection(int facing) {
		this.facing = (byte) facing;
		showAnimation();
	}

	/**
	 * 沿路线逐格行走：先到第一个点，再依次走向其后各点。
	 * @param points 格坐标 byte[2]。
	 * @param flag 1 为走完后离开地图。
	 */
	public final void setRoute(Vector points, int flag) {
		route = points;
		routeIndex = 0;
		leaveAtEnd = flag == 1;
		done = false;
		// With an empty route routeIndex stays 0, so the next update() sees 0 >= 0 and finishes
		// the route at once, releasing focus.
		if( points.size() > 0 ) {
			byte[] first = (byte[]) points.elementAt( 0 );
			setPosition( first[0] * MapScene.tileWidth, first[1] * MapScene.tileHeight );
			routeIndex = 1;
		}
	}

	/**
	 * @param state 0 站立，1 行走。
	 */
	public final void setState(int state) {
		this.state = state;
		showAnimation();
		updateActive();
	}

	/**
	 * 每帧：沿路线走一步，走完时结束路线并交还镜头。
	 */
	public final void update() {
		if( route == null )
			return;
		// The route is done only after the last point has been reached exactly, because routeIndex
		// moves on only then.
		if( routeIndex >= route.size() ) {
			route = null;
			done = true;
			setState( 0 );
			// A leaving character is removed from the sprite list before focus is released, so the
			// scene no longer draws or sorts it.
			if( leaveAtEnd )
				scene.sprites.removeElement( this );
			scene.releaseFocus( this );
			return;
		}
		byte[] point = (byte[]) route.elementAt( routeIndex );
		int dx = point[0] * MapScene.tileWidth - pixelX;
		int dy = point[1] * MapScene.tileHeight - pixelY;
		int x = pixelX, y = pixelY;
		// 先横向再纵向，一次只沿一个方向走
		if( dx != 0 ) {
			facing = (byte) ( dx < 0 ? 2 : 3 );
			// The step is capped at SPEED and at the remaining distance, so a point is never
			// passed: dx = -10 moves -4, while dx = 3 moves 3 and lands on the point.
			x += dx < 0 ? Math.max( dx, -SPEED ) : Math.min( dx, SPEED );
		} else if( dy != 0 ) {
			facing = (byte) ( dy < 0 ? 0 : 1 );
			y += dy < 0 ? Math.max( dy, -SPEED ) : Math.min( dy, SPEED );
		}
		setPosition( x, y );
		// Setting state 1 every frame keeps the walking animation running; it only restarts when
		// the facing changes, because showAnimation skips unchanged numbers.
		setState( 1 );
		// Arriving on both axes exactly moves to the next point; the next frame then starts moving
		// toward it.
		if( x == point[0] * MapScene.tileWidth && y == point[1] * MapScene.tileHeight )
			routeIndex++;
	}

	// 按朝向与状态换动作（不变时不重播）
	private void showAnimation() {
		// For example facing 2 (left) while walking gives animation 2 + 4 * 1 = 6.
		int animation = facing + 4 * state;
		if( sprite != null && animation != shownAnimation ) {
			sprite.setAnimation( animation );
			shownAnimation = animation;
		}
	}

	// 行走时或 animated 时精灵播放动作
	private void updateActive() {
		// A standing character with animated false stops on its current frame; walking always
		// plays.
		if( sprite != null )
			sprite.setActive( animated || state == 1 );
	}
}
