package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AttributeCalc {
	public static int eventId = -1;
	public boolean ready = false;
	public boolean hurtPlaying;
	public boolean attacking;
	public boolean acting;
	public boolean dying;
	public int hpChange;

	public AttributeCalc(MapScene scene, byte battleType, byte[] enemies, byte[] party, byte type) {
	}

	public final void load() {
	}

	public final void tick() {
	}

	public final void paint(Graphics g) {
	}

	public static int calcMaxHp(int role, int level) {
		return 100;
	}

	public static int calcMaxMp(int role, int level) {
		return 50;
	}

	public static int calcExpNeeded(int level) {
		return 100;
	}

	public final void setBusy(boolean b) {
	}

	public final void startHurt() {
	}

	public final void setStage(int stage) {
	}

	public final void setStep(int step) {
	}

	public final void endAttack() {
	}

	public final void setMode(byte mode) {
	}

	public final void removeMonster(int index) {
	}

	public final boolean allDefeated() {
		return false;
	}

	public final void retry() {
	}

	public final void onSuccess() {
	}

	public final void onFailure() {
	}
}
