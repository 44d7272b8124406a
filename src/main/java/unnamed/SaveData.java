package unnamed;

import java.util.Vector;

public final class SaveData {
	public static int[][] roleStats;
	public static Vector[][] equipBags;
	public static byte[][] equipIds;
	public static Vector[] equipEffects;
	public static int[] ultLevels;
	public static Vector itemBag = new Vector();
	public static int money;
	public static Vector[] mapObjects;
	public static int currentQuest = -1;
	public static int[] sendCounts = new int[7];
	public static byte[] slotIds = { -1, -1, -1 };
	public static String[] slotLabels = new String[3];
	public static int currentSlot = -1;
	public static int doubleExp;
	public static int doubleMoney;
	public static int eventState;
	public static int musicTrack = -1;
	public static byte[] partyData;
	public static byte[] playerData;
	public static byte[] spawnData;
	public static byte[] eventData;
	public static byte[] actionData;
	public static byte[][] npcData;
	public static Vector playerSpawns;

	public static boolean readSlot(int slot) {
		return false;
	}

	public static void resetSlot() {
	}

	public static void loadSlot(int slot) {
	}

	public static void commitSlot(int slot) {
	}

	public static void commitData() {
	}

	public static void setItems(byte[] party) {
	}

	public static void write(byte[] party, byte[] player, byte[] spawn, byte[] event, java.util.Vector waiting, byte[] action, java.util.Vector npcs) {
	}
}
