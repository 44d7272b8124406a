package unnamed;

import java.util.Vector;

public final class Actor {
	public static MapScene scene;
	public static Sprite npcFace;
	public static Sprite rock;
	public int pixelX;
	public int pixelY;
	public int gridX;
	public int gridY;
	public int cellIndex;
	public byte facing;
	public Sprite sprite;
	public Sprite bubble;
	public boolean bubbleVisible;
	public boolean visible;
	public boolean done;

	public Actor(Sprite sprite) {
		this.sprite = sprite;
	}

	public Actor(Sprite sprite, int gridX, int gridY) {
		this.sprite = sprite;
	}

	public final int getSortY() {
		return cellIndex;
	}

	public final boolean isActive() {
		return false;
	}

	public final void setAnimated(boolean b) {
	}

	public final void setPlacement(int x, int y, int facing) {
	}

	public final void setPosition(int px, int py) {
	}

	public final void setDirection(int facing) {
	}

	public final void setRoute(Vector points, int flag) {
	}

	public final void setState(int state) {
	}

	public final void update() {
	}
}
