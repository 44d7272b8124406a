package unnamed;

/**
 * 在单独线程中载入战斗。
 */
public final class BattleLoader implements Runnable {
	private MapScene scene;

	public BattleLoader(MapScene scene) {
		this.scene = scene;
	}

	public final void run() {
		scene.battle.load();
		scene.battle.ready = true;
	}
}
