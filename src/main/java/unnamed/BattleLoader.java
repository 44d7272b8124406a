/*
 * Calls load() on scene.battle from whichever thread runs it, then sets its volatile ready flag
 * for the game loop to see.
 */
package unnamed;

/**
 * 在单独线程中载入战斗（怪物与人物精灵），载入完毕后置 ready。
 */
public final class BattleLoader implements Runnable {
	private MapScene scene;

	public BattleLoader(MapScene scene) {
		this.scene = scene;
	}

	public final void run() {
		AttributeCalc battle = scene.battle;
		battle.load();
		battle.ready = true;
	}
}
