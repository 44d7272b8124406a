/*
 * Holds the whole game state in static fields and moves it to and from record stores, one record
 * per store. The static initialiser first builds a new-game state, then reads the global record,
 * so slot labels and counters survive restarts. readSlot unpacks a slot record over the role, bag,
 * map and scene fields and refills the live party list. commitSlot packs the same fields in the
 * same order, so packSlot and unpackSlot must change together. Between saves, setParty and write
 * take party and scene state from the map code.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * 游戏状态与存档。
 * 存档放在记录库中：全局记录库 cxbj_data，三个存档位 cxbj_slot0..2（0 为自动存档），每库一条记录。
 * 全局记录：3 × (存档位地图 byte，标签 UTF)，9 × 短信计数 int，双倍经验、双倍银两、水晶事件、音乐 各一 byte。
 * 存档位记录：人物数 byte，每人 9 × 属性 int、5 × 装备 byte、5 个装备包（表）、技能（块）、终极技 int；
 * 物品包（表），银两 int，任务 byte，地图数 byte 及每图的宝箱（表）；
 * 队伍、主角、遇敌表、当前动作、队槽编号（块）；等待动作（表）；npc 位置（表）。
 * 块 = short 长度（-1 为 null）+ 字节；表 = short 条数 + 各条的块。
 */
public final class SaveData {
	/// 地图数，每张地图一个宝箱表。
	private static final int MAP_COUNT = 13;
	/// 人物的初始攻击与防御。
	private static final int[] BASE_ATTACK = { 12, 10 };
	private static final int[] BASE_DEFENSE = { 4, 3 };
	private static final String STORE_DATA = "cxbj_data";
	private static final String STORE_SLOT = "cxbj_slot";

	/// 人物属性：[0] 在队伍中，[1] 等级，[2] 体魄，[3] 内力，[4] 经验，[5] 攻击，[6] 防御，[7] [8] 备用。
	public static int[][] roleStats;
	/// 各人物各装备槽的物品包，元素为 byte[]{物品, 数量}。
	public static Vector[][] equipBags;
	/// 各人物已装备的物品，-1 为空。
	public static byte[][] equipIds;
	/// 各人物装备带来的技能（Byte）。
	public static Vector[] equipEffects;
	/// 各人物终极技能的使用次数。
	public static int[] ultLevels;
	/// 物品包，元素为 byte[]{物品, 数量}。
	public static Vector itemBag = new Vector();
	public static int money;
	/// 各地图的宝箱（地图文件中的 byte[7]，[5] 为已打开）。
	public static Vector[] mapObjects;
	/// 当前任务，-1 为无。
	public static int currentQuest = -1;
	/// 各计费点已发送的短信数：0..6 地图，7、8 战斗。
	public static int[] sendCounts = new int[9];
	/// 各存档位所在的地图，-1 为空。
	public static byte[] slotIds = { -1, -1, -1 };
	/**
	 * Labels are stored in the global record; a null label is written as an empty string.
	 */
	public static String[] slotLabels = new String[3];
	/// 当前存档位，未存档或读档时为 -1。
	public static int currentSlot = -1;
	/**
	 * These four values are stored as single bytes in the global record, so only their low 8 bits
	 * survive a save.
	 */
	public static int doubleExp;
	public static int doubleMoney;
	public static int eventState;
	public static int musicTrack = -1;
	/// 由 MapScene.saveGame 交来、由 MapScene 读档时取回的场景状态。
	public static byte[] partyData;
	public static byte[] playerData;
	public static byte[] spawnData;
	public static byte[] groupAction;
	public static byte[] groupIds;
	/// 等待中的动作。
	public static byte[][] waitingActions;
	/// npc 的位置，元素为 byte[]{npc, x, y, 朝向}。
	public static Vector npcPlacements;

	static {
		// resetSlot runs first so every array exists even when no global record or slot can be
		// read. Its fillParty call does nothing while MapScene.game is null.
		resetSlot();
		loadData();
	}

	/**
	 * 读取存档位。
	 * @param slot 存档位，-1 为新游戏。
	 * @return 存档存在并读出时为 true。
	 */
	public static boolean readSlot(int slot) {
		if (slot < 0)
			return false;
		byte[] data = load(STORE_SLOT + slot);
		if (data == null)
			return false;
		// An unpack failure returns false, but any fields assigned before the failure keep their
		// new values.
		try {
			unpackSlot(data);
		} catch (Exception e) {
			return false;
		}
		// currentSlot changes only after a successful unpack.
		currentSlot = slot;
		fillParty();
		return true;
	}

	/**
	 * 新游戏的状态。
	 */
	public static void resetSlot() {
		int roles = GameData.roleNames.length;
		roleStats = new int[roles][9];
		equipIds = new byte[roles][5];
		equipBags = new Vector[roles][5];
		equipEffects = new Vector[roles];
		ultLevels = new int[roles];
		// Each role gets its own empty vectors, and every equipment slot starts at -1.
		for (int r = 0; r < roles; r++) {
			for (int s = 0; s < 5; s++) {
				equipIds[r][s] = -1;
				equipBags[r][s] = new Vector();
			}
			equipEffects[r] = new Vector();
		}
		// Only role 0 gets level-1 stats and a place in the party. Other roles stay at level 0
		// until setParty initialises them.
		initRole(0);
		roleStats[0][0] = 1;
		itemBag = new Vector();
		// The starting bag holds one entry: item 0, count 2.
		itemBag.addElement(new byte[] { 0, 2 });
		money = 500;
		mapObjects = new Vector[MAP_COUNT];
		for (int i = 0; i < MAP_COUNT; i++)
			mapObjects[i] = new Vector();
		currentQuest = -1;
		currentSlot = -1;
		partyData = new byte[] { 0 };
		playerData = null;
		spawnData = null;
		groupAction = null;
		groupIds = null;
		waitingActions = new byte[0][];
		npcPlacements = new Vector();
		fillParty();
	}

	/**
	 * 以 slot 为当前存档位，并按领队等级设其标签。
	 */
	public static void loadSlot(int slot) {
		currentSlot = slot;
		int lead = partyData != null && partyData.length > 0 ? partyData[0] : 0;
		// Only the label in memory changes here; commitData writes it to the store.
		slotLabels[slot] = "等级" + roleStats[lead][1];
	}

	/**
	 * 把当前状态写入存档位。
	 */
	public static void commitSlot(int slot) {
		// If packSlot fails it returns null, and store then writes nothing.
		store(STORE_SLOT + slot, packSlot());
	}

	/**
	 * 写入全局记录。
	 */
	public static void commitData() {
		// The write order must match loadData field for field.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			for (int i = 0; i < 3; i++) {
				out.writeByte(slotIds[i]);
				out.writeUTF(slotLabels[i] == null ? "" : slotLabels[i]);
			}
			for (int i = 0; i < sendCounts.length; i++)
				out.writeInt(sendCounts[i]);
			out.writeByte(doubleExp);
			out.writeByte(doubleMoney);
			out.writeByte(eventState);
			out.writeByte(musicTrack);
			// A write failure is dropped silently, and the global record stays as it was.
			store(STORE_DATA, bos.toByteArray());
		} catch (IOException e) {
		}
	}

	/**
	 * 队伍变动（脚本指令 11）：设各人物是否在队伍中，新入队者从 1 级起。
	 */
	public static void setParty(byte[] party) {
		// The party array is kept by reference and also becomes the saved party block.
		partyData = party;
		for (int r = 0; r < roleStats.length; r++)
			roleStats[r][0] = 0;
		for (int i = 0; i < party.length; i++) {
			// Level 0 marks a role that has never been initialised. A returning member keeps its
			// stats; only a first-time member is set to level 1.
			if (roleStats[party[i]][1] == 0)
				initRole(party[i]);
			roleStats[party[i]][0] = 1;
		}
		fillParty();
	}

	/**
	 * 收下 MapScene.saveGame 交来的场景状态。
	 */
	public static void write(byte[] party, byte[] player, byte[] spawn, byte[] event, Vector waiting, byte[] action, Vector npcs) {
		// Arrays and the npc vector are kept by reference. Only the waiting vector is copied into
		// a new array, and that copy holds the same byte arrays.
		partyData = party;
		playerData = player;
		spawnData = spawn;
		groupAction = event;
		waitingActions = new byte[waiting.size()][];
		waiting.copyInto(waitingActions);
		groupIds = action;
		npcPlacements = npcs;
	}

	// 读出全局记录（启动时一次）
	private static void loadData() {
		byte[] data = load(STORE_DATA);
		// With no global record, the defaults from the field initialisers stay.
		if (data == null)
			return;
		// Fields read before an IOException keep their new values, and the rest keep their old
		// ones.
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < 3; i++) {
				slotIds[i] = in.readByte();
				slotLabels[i] = in.readUTF();
			}
			for (int i = 0; i < sendCounts.length; i++)
				sendCounts[i] = in.readInt();
			doubleExp = in.readByte();
			doubleMoney = in.readByte();
			eventState = in.readByte();
			musicTrack = in.readByte();
		} catch (IOException e) {
		}
	}

	// 人物的 1 级属性
	private static void initRole(int r) {
		// Level 1 with HP and MP at their level-1 maximum from AttributeCalc, and no experience.
		roleStats[r][1] = 1;
		roleStats[r][2] = AttributeCalc.calcMaxHp(r, 1);
		roleStats[r][3] = AttributeCalc.calcMaxMp(r, 1);
		roleStats[r][4] = 0;
		roleStats[r][5] = BASE_ATTACK[r];
		roleStats[r][6] = BASE_DEFENSE[r];
	}

	// 按队伍重填游戏中的队伍列表
	private static void fillParty() {
		// With no game yet, there is no list to fill.
		if (MapScene.game == null || partyData == null)
			return;
		Vector list = MapScene.game.partyList;
		// The list is rebuilt in party order, holding Byte wrappers.
		list.removeAllElements();
		for (int i = 0; i < partyData.length; i++)
			list.addElement(new Byte(partyData[i]));
	}

	private static byte[] packSlot() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// The role count is written as a byte; unpackSlot sizes every per-role array from it.
			out.writeByte(roleStats.length);
			for (int r = 0; r < roleStats.length; r++) {
				for (int i = 0; i < 9; i++)
					out.writeInt(roleStats[r][i]);
				// equipIds rows have 5 entries, matching the readFully into a 5-byte row on load.
				out.write(equipIds[r]);
				for (int s = 0; s < 5; s++)
					writeList(out, equipBags[r][s]);
				byte[] effects = new byte[equipEffects[r].size()];
				for (int i = 0; i < effects.length; i++)
					effects[i] = ((Byte) equipEffects[r].elementAt(i)).byteValue();
				writeBytes(out, effects);
				out.writeInt(ultLevels[r]);
			}
			writeList(out, itemBag);
			out.writeInt(money);
			out.writeByte(currentQuest);
			// The map count is saved, so unpackSlot sizes mapObjects from the record rather than
			// from MAP_COUNT.
			out.writeByte(mapObjects.length);
			for (int i = 0; i < mapObjects.length; i++)
				writeList(out, mapObjects[i]);
			// Any of these five blocks may be null; it is then written as length -1 and read back
			// as null.
			writeBytes(out, partyData);
			writeBytes(out, playerData);
			writeBytes(out, spawnData);
			writeBytes(out, groupAction);
			writeBytes(out, groupIds);
			out.writeShort(waitingActions.length);
			for (int i = 0; i < waitingActions.length; i++)
				writeBytes(out, waitingActions[i]);
			writeList(out, npcPlacements);
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private static void unpackSlot(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// readByte is signed, so the count read back matches the one written for values up to 127.
		int roles = in.readByte();
		roleStats = new int[roles][9];
		equipIds = new byte[roles][5];
		equipBags = new Vector[roles][5];
		equipEffects = new Vector[roles];
		ultLevels = new int[roles];
		for (int r = 0; r < roles; r++) {
			for (int i = 0; i < 9; i++)
				roleStats[r][i] = in.readInt();
			in.readFully(equipIds[r]);
			for (int s = 0; s < 5; s++)
				equipBags[r][s] = readList(in);
			byte[] effects = readBytes(in);
			equipEffects[r] = new Vector();
			for (int i = 0; i < effects.length; i++)
				equipEffects[r].addElement(new Byte(effects[i]));
			ultLevels[r] = in.readInt();
		}
		itemBag = readList(in);
		money = in.readInt();
		currentQuest = in.readByte();
		// mapObjects is replaced by an array of the saved size.
		mapObjects = new Vector[in.readByte()];
		for (int i = 0; i < mapObjects.length; i++)
			mapObjects[i] = readList(in);
		partyData = readBytes(in);
		playerData = readBytes(in);
		spawnData = readBytes(in);
		groupAction = readBytes(in);
		groupIds = readBytes(in);
		waitingActions = new byte[in.readShort()][];
		for (int i = 0; i < waitingActions.length; i++)
			waitingActions[i] = readBytes(in);
		npcPlacements = readList(in);
	}

	// 块：short 长度（-1 为 null）+ 字节
	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		// Lengths are shorts, so the record format holds blocks of at most 32767 bytes.
		if (b == null) {
			out.writeShort(-1);
			return;
		}
		out.writeShort(b.length);
		out.write(b);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		// A negative length means null. readFully throws if the data ends early.
		int n = in.readShort();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	// 表：short 条数 + 各条的块
	private static void writeList(DataOutputStream out, Vector v) throws IOException {
		out.writeShort(v.size());
		for (int i = 0; i < v.size(); i++)
			writeBytes(out, (byte[]) v.elementAt(i));
	}

	private static Vector readList(DataInputStream in) throws IOException {
		// A list has no null form, so a negative count makes the read fail. Its elements may still
		// be null blocks.
		int n = in.readShort();
		if (n < 0)
			throw new IOException();
		Vector v = new Vector();
		for (int i = 0; i < n; i++)
			v.addElement(readBytes(in));
		return v;
	}

	// 记录库：每库一条记录，编号 1
	private static void store(String name, byte[] data) {
		if (data == null)
			return;
		RecordStore rs = null;
		try {
			// The store is created if missing. In a fresh store the first record gets id 1, which
			// later saves overwrite.
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static byte[] load(String name) {
		RecordStore rs = null;
		try {
			// A missing store throws and yields null, which readSlot and loadData treat as no
			// data.
			rs = RecordStore.openRecordStore(name, false);
			return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
