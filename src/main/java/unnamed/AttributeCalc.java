/*
 * Runs a side-view battle between the party roles in SaveData and monsters built from enemy ids,
 * and computes role HP, MP and level experience. load() has to finish (BattleLoader then sets
 * ready) before tick() or paint(), since it fills the monster list and the homeY and roleY
 * positions. Each tick() updates the monsters and moves a lunging attacker, then acts on mode:
 * input modes let monsters build gauges and read keys only when calm(), STRIKE steps a role
 * forward and deals damage, SETTLE waits for animations then picks a win, the revive offer or the
 * next living role. The public hooks such as setBusy, startHurt, endAttack, setMode and
 * removeMonster let outside code report animation progress, and retry, onSuccess and onFailure
 * finish an SMS purchase.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 战斗：怪物蓄满气槽后自动攻击，没有怪物行动时由玩家为当前人物选择指令。
 * 也提供人物属性的计算（体魄、内力上限与升级经验）。
 */
public final class AttributeCalc {
	/// 战斗中正在进行的短信购买：7 复活，8 怒气；-1 为无。
	public static int eventId = -1;
	/// 战斗已载入。
	public volatile boolean ready = false;
	/// 怪物正在播放受击动作。
	public boolean hurtPlaying;
	/// 怪物正在攻击 / 行动。
	public boolean attacking;
	public boolean acting;
	/// 怪物正在播放消失效果。
	public boolean dying;
	/// 受击结束时加到怪物生命上的值。
	public int hpChange;

	// 战斗模式：选指令、列表、选目标、人物出招、结算、胜利、复活提示、发送短信、怒气提示
	static final byte MENU = 0, LIST = 1, TARGET = 2, STRIKE = 3, SETTLE = 5, WIN = 6, REVIVE = 7, SENDING = 8, RAGE = 9;
	// 人物属性成长：体魄、内力的初值与每级增量，每级攻击、防御增量
	private static final int[] HP_BASE = { 100, 80 }, HP_GROW = { 20, 15 };
	private static final int[] MP_BASE = { 30, 50 }, MP_GROW = { 5, 8 };
	private static final int[] ATTACK_GROW = { 3, 2 }, DEFENSE_GROW = { 2, 1 };
	// 技能（按 GameData.skillDescriptions）：内力消耗，倍率（回春术为恢复的百分比），目标（0 敌方一人，1 敌方全体，2 我方一人）
	private static final int[][] SKILLS = { { 10, 150, 0 }, { 15, 30, 2 }, { 20, 100, 1 }, { 25, 200, 0 } };
	// 终极技能的倍率（群攻不计防御）
	private static final int ULT_RATE = 200;
	// 人物站位的横坐标
	private static final int ROLE_X = 140;
	/**
	 * Background colours are picked by battleType & 3, so any battle type maps to one of these
	 * four.
	 */
	private static final int[] SKY = { 0x304870, 0x503050, 0x284028, 0x402020 };
	private static final int[] GROUND = { 0x587838, 0x685848, 0x406040, 0x503828 };
	private static Random random = new Random();

	private MapScene scene;
	private byte battleType;
	private byte[] enemyIds;
	/// 队伍中的人物编号。
	byte[] party;
	/// 各怪物及其站位的纵坐标。
	Vector monsters = new Vector();
	private int[] homeY;
	private int[] roleY;
	/// 当前模式。
	byte mode = SETTLE;
	// 购买短信前所在的提示模式
	private byte offerMode;
	// 有人出招或攻击中：气槽暂停
	private boolean busy;
	// 人物出招的进度（>0 为上前中），怪物攻击的进度
	private int stage, step;
	/// 正在选指令的人物（party 下标）、指令光标、列表光标、目标光标。
	int current, command, listCursor, targetCursor;
	// 打开的列表（指令编号 0 技能，3 药品，4 商店）；目标是否为我方
	private int listKind;
	private boolean targetRoles;
	// 选定的指令与参数（技能编号或物品包下标），出招的人物与目标
	private int action, actionArg, actor;
	private Vector targets = new Vector();
	// 正被击中的怪物；攻击中的怪物、其目标与伤害
	private Monster hurtTarget;
	private int attacker = -1, attackRole, attackDamage;
	/// 已打倒的怪物给的经验和银两（未加倍）。
	int gainExp, gainMoney;
	// 提示文字、伤害数字、胜利结算文字
	private String note;
	private int noteTicks;
	private String pop;
	private int popX, popY, popTicks, popColor;
	private Vector winLines = new Vector();
	private Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	public AttributeCalc(MapScene scene, byte battleType, byte[] enemies, byte[] party, byte type) {
		this.scene = scene;
		this.battleType = battleType;
		this.enemyIds = enemies;
		this.party = party;
	}

	/**
	 * 载入怪物与人物精灵（由 BattleLoader 在单独线程中调用）。
	 */
	public final void load() {
		int n = enemyIds.length;
		// Monster spacing shrinks with count: 3 monsters give gap min(40, 30) = 30 and rows at y
		// 70, 100 and 130; odd indexes stand 44 pixels further right.
		int gap = n > 0 ? Math.min( 40, 90 / n ) : 0;
		homeY = new int[n];
		for( int i = 0 ; i < n ; i++ ) {
			homeY[i] = 100 - gap * ( n - 1 ) / 2 + i * gap;
			monsters.addElement( new Monster( this, enemyIds[i], 28 + ( i & 1 ) * 44, homeY[i] ) );
		}
		roleY = new int[party.length];
		for( int i = 0 ; i < party.length ; i++ ) {
			// Roles are spaced 40 pixels apart around y 100, so a party of two stands at 80 and
			// 120.
			roleY[i] = 100 - 20 * ( party.length - 1 ) + i * 40;
			scene.loadRoleSprite( party[i] );
		}
	}

	// ===== 人物属性 =====

	public static int calcMaxHp(int role, int level) {
		return HP_BASE[role] + HP_GROW[role] * ( level - 1 );
	}

	public static int calcMaxMp(int role, int level) {
		return MP_BASE[role] + MP_GROW[role] * ( level - 1 );
	}

	/**
	 * 升到 level 级所需的累计经验。
	 */
	public static int calcExpNeeded(int level) {
		// Level 2 needs 100 experience in total and level 3 needs 300.
		return 50 * level * ( level - 1 );
	}

	// ===== 逻辑 =====

	public final void tick() {
		// 画面出现前不动，也不收按键
		if( !MapScene.battleDrawn ) {
			KeyInput.clearKey();
			return;
		}
		if( noteTicks > 0 )
			noteTicks--;
		if( popTicks > 0 )
			popTicks--;
		// Every monster updates each tick; one back in state 0 that is not the attacker is snapped
		// to its home spot.
		for( int i = 0 ; i < monsters.size() ; i++ ) {
			Monster m = monster( i );
			m.update();
			// 受击后退的怪物回到原位
			if( m.state == 0 && i != attacker )
				m.setPosition( m.startX, homeY[i] );
		}
		// The attacker closes in over four ticks toward ROLE_X - 26 and the target's row; from
		// startX 28 the x at step 2 is 28 + 86 * 2 / 4 = 71.
		if( attacker >= 0 && step < 4 ) {
			// 攻击中的怪物扑向目标
			Monster m = monster( attacker );
			step++;
			m.setPosition( m.startX + ( ROLE_X - 26 - m.startX ) * step / 4, homeY[attacker] + ( roleY[attackRole] - homeY[attacker] ) * step / 4 );
		}
		switch( mode ) {
		case MENU:
		case LIST:
		case TARGET:
			// The return below skips clearKey, because input() clears keys itself whenever it uses
			// one.
			runGauges();
			if( calm() )
				input();
			return;
		case STRIKE:
			// stage starts at 1 and the hit lands when it passes 6, so the role walks forward for
			// six ticks and paintRole moves it 6 pixels per stage.
			if( stage > 0 && ++stage > 6 )
				strike();
			break;
		case SETTLE:
			if( !calm() )
				break;
			// A dead current role whose nextLiving is itself means no role is alive, so the revive
			// offer is shown instead of a menu.
			if( allDefeated() )
				win();
			else if( !alive( current ) && nextLiving( current ) == current )
				mode = REVIVE;
			else {
				if( !alive( current ) )
					current = nextLiving( current );
				mode = MENU;
			}
			break;
		case WIN:
			// 结算至少显示片刻再收键
			if( ++stage > 8 && KeyInput.isPressed( 65536 | 0x400000 | 0x800000 ) ) {
				KeyInput.clearKey();
				scene.endBattle();
			}
			return;
		case REVIVE:
		case RAGE:
			// The left soft key buys through SMS: the slot (7 revive, 8 rage) goes to the menu
			// screen and eventId, and offerMode is kept so retry and onFailure can return to this
			// prompt.
			if( KeyInput.isPressed( 0x400000 ) ) {
				KeyInput.clearKey();
				// 购买：发送短信，画面转为发送中
				offerMode = mode;
				GameMenuScreen.sendSlot = (byte) ( mode == REVIVE ? 7 : 8 );
				eventId = GameMenuScreen.sendSlot;
				mode = SENDING;
				MapScene.refreshAudio();
			} else if( KeyInput.isPressed( 0x800000 ) ) {
				KeyInput.clearKey();
				if( mode == RAGE )
					mode = MENU;
				else
					gameOver();
			}
			return;
		default:
			break;
		}
		// STRIKE, SETTLE and other modes drop any presses so they are not acted on later when the
		// menu opens.
		KeyInput.clearKey();
	}

	// 怪物蓄气，蓄满的怪物攻击一个活着的人物
	private void runGauges() {
		// While a role strikes or a monster attacks, no gauge moves and no new attack starts.
		if( busy )
			return;
		for( int i = 0 ; i < monsters.size() ; i++ )
			if( monster( i ).state != 3 )
				monster( i ).recover();
		if( !calm() )
			return;
		// Only the first ready monster in list order attacks in a tick, and only when nothing else
		// is moving.
		for( int i = 0 ; i < monsters.size() ; i++ ) {
			Monster m = monster( i );
			if( m.state == 0 && m.hp > 0 && m.gauge >= 150 ) {
				m.gauge = 0;
				// nextInt(len) - 1 lies in -1..len-2 and nextLiving starts one past it, so a
				// random role is tried first and dead ones are skipped to the next living one.
				int k = nextLiving( random.nextInt( party.length ) - 1 );
				attacker = i;
				attackRole = k;
				// Damage is monster attack minus the role's defense (stat 6), at least 1: attack
				// 12 against defense 15 still deals 1.
				attackDamage = Math.max( 1, m.attack - SaveData.roleStats[party[k]][6] );
				acting = attacking = true;
				setBusy( true );
				step = 0;
				m.setState( 2 );
				m.setSubState( 1 );
				m.sprite.setAnimation( 1 );
				return;
			}
		}
	}

	// 指令、列表与目标的按键
	private void input() {
		// Up or left move back, down or right move forward; fire or the left soft key confirm, the
		// right soft key goes back.
		boolean prev = KeyInput.isPressed( 4096 | 16384 ), next = KeyInput.isPressed( 8192 | 32768 );
		boolean ok = KeyInput.isPressed( 65536 | 0x400000 ), back = KeyInput.isPressed( 0x800000 );
		// With no relevant key held nothing is cleared, so the frame passes without change.
		if( !prev && !next && !ok && !back )
			return;
		KeyInput.clearKey();
		// party[current] is the role number used for stats, while current is its slot in the
		// party.
		int role = party[current];
		if( mode == MENU ) {
			if( prev && command > 0 )
				command--;
			else if( next && command < 4 )
				command++;
			else if( ok )
				choose( role );
		} else if( mode == LIST ) {
			int size = listSize( role );
			if( prev && listCursor > 0 )
				listCursor--;
			else if( next && listCursor < size - 1 )
				listCursor++;
			else if( back )
				mode = MENU;
			else if( ok )
				pick( role );
		} else {
			if( prev || next )
				targetCursor = nextTarget( targetCursor, prev ? -1 : 1 );
			else if( back )
				mode = action == 0 || action == 3 ? LIST : MENU;
			else if( ok )
				execute( role );
		}
	}

	// 选定指令
	private void choose(int role) {
		action = command;
		// Commands: 0 skill list, 1 attack one enemy, 2 ultimate on all enemies, 3 medicine list,
		// 4 shop list; 2 is handled by default.
		switch( command ) {
		case 0:
		case 3:
		case 4:
			listKind = command;
			listCursor = 0;
			// An empty list shows a note and leaves the mode at MENU.
			if( listSize( role ) == 0 ) {
				say( command == 0 ? "没有技能！" : "没有药品！" );
				return;
			}
			mode = LIST;
			break;
		case 1:
			openTarget( false );
			break;
		default:
			// The ultimate uses one charge from ultLevels; with none left the rage purchase offer
			// opens.
			if( SaveData.ultLevels[role] <= 0 ) {
				mode = RAGE;
				return;
			}
			SaveData.ultLevels[role]--;
			startStrike( true );
			break;
		}
	}

	private int listSize(int role) {
		if( listKind == 0 )
			return SaveData.equipEffects[role].size();
		return listKind == 3 ? SaveData.itemBag.size() : GameData.itemIds.length;
	}

	// 选定列表中的一项
	private void pick(int role) {
		if( listKind == 0 ) {
			// For skills the list holds skill ids as Byte, which index SKILLS.
			actionArg = ( (Byte) SaveData.equipEffects[role].elementAt( listCursor ) ).byteValue();
			int[] sk = SKILLS[actionArg];
			// Inner power is stat 3; an all-enemy skill pays now and strikes at once, while
			// single-target skills pay later in execute after a target is chosen.
			if( SaveData.roleStats[role][3] < sk[0] )
				say( "内力不足！" );
			else if( sk[2] == 1 ) {
				SaveData.roleStats[role][3] -= sk[0];
				startStrike( true );
			} else
				openTarget( sk[2] == 2 );
		} else if( listKind == 3 ) {
			// For medicine the bag index, not the item id, is kept, since useItem reads and may
			// remove that bag entry.
			actionArg = listCursor;
			openTarget( true );
		} else {
			// 商店：买一件放进物品包
			int id = GameData.itemIds[listCursor];
			int price = GameData.itemStats[id][10];
			byte[] entry = null;
			// The scan finds a bag stack of the same item id, so a purchase adds to it instead of
			// making a new entry.
			for( int i = 0 ; i < SaveData.itemBag.size() ; i++ )
				if( ( (byte[]) SaveData.itemBag.elementAt( i ) )[0] == id )
					entry = (byte[]) SaveData.itemBag.elementAt( i );
			if( SaveData.money < price )
				say( "银两不够！" );
			else if( entry != null && entry[1] >= 99 )
				say( "数量已满！" );
			else {
				SaveData.money -= price;
				if( entry == null )
					SaveData.itemBag.addElement( new byte[] { (byte) id, 1 } );
				else
					entry[1]++;
				say( "买到" + GameData.itemNames[id] );
			}
		}
	}

	private void openTarget(boolean roles) {
		targetRoles = roles;
		targetCursor = nextTarget( -1, 1 );
		mode = TARGET;
	}

	// 下一个可选的目标：活着的人物或怪物
	private int nextTarget(int from, int dir) {
		int n = targetRoles ? party.length : monsters.size();
		for( int k = 1 ; k <= n ; k++ ) {
			// The double modulo keeps the index in range going backward: n = 3, from 0, dir -1
			// gives (-1 % 3 + 3) % 3 = 2.
			int i = ( ( from + dir * k ) % n + n ) % n;
			if( targetRoles ? alive( i ) : monster( i ).state != 3 && monster( i ).hp > 0 )
				return i;
		}
		// If no living target exists the cursor stays put, or falls back to 0 when starting from
		// -1.
		return from < 0 ? 0 : from;
	}

	// 对选定的目标施行指令
	private void execute(int role) {
		int[] s = SaveData.roleStats[role];
		if( !targetRoles ) {
			// A single-enemy skill pays its cost only here, after the target is confirmed; a plain
			// attack costs nothing.
			if( action == 0 )
				s[3] -= SKILLS[actionArg][0];
			startStrike( false );
			return;
		}
		int r = party[targetCursor];
		int[] t = SaveData.roleStats[r];
		int max = calcMaxHp( r, t[1] );
		if( action == 0 ) {
			// 回春术
			if( t[2] >= max ) {
				say( "状态已满！" );
				return;
			}
			s[3] -= SKILLS[actionArg][0];
			int old = t[2];
			// Healing is a share of max HP, capped at max: max 140 with rate 30 heals 42.
			t[2] = Math.min( max, t[2] + max * SKILLS[actionArg][1] / 100 );
			popup( "+" + ( t[2] - old ), ROLE_X, roleY[targetCursor] - 30, 0x00FF00 );
		} else if( !useItem( actionArg, r ) ) {
			say( "状态已满！" );
			return;
		}
		// Only a successful heal or item use ends the turn.
		endTurn();
	}

	// 用物品包中的一件：药品按百分比恢复，怒气丸加一次终极技能
	private boolean useItem(int index, int r) {
		byte[] e = (byte[]) SaveData.itemBag.elementAt( index );
		short[] st = GameData.itemStats[e[0]];
		int[] s = SaveData.roleStats[r];
		boolean used = false;
		// Item stat 1 equal to 2 marks a rage item, which adds an ultimate charge with no cap
		// check.
		if( st[1] == 2 ) {
			SaveData.ultLevels[r]++;
			used = true;
		}
		int max = calcMaxHp( r, s[1] );
		if( st[4] > 0 && s[2] < max ) {
			int old = s[2];
			s[2] = Math.min( max, s[2] + max * st[4] / 100 );
			popup( "+" + ( s[2] - old ), ROLE_X, roleY[targetCursor] - 30, 0x00FF00 );
			used = true;
		}
		max = calcMaxMp( r, s[1] );
		if( st[5] > 0 && s[3] < max ) {
			s[3] = Math.min( max, s[3] + max * st[5] / 100 );
			used = true;
		}
		// The count drops only when something took effect, and the stack is removed when it
		// reaches zero; the item's index is no longer valid after removal.
		if( used && --e[1] <= 0 )
			SaveData.itemBag.removeElementAt( index );
		return used;
	}

	// 人物上前出招：all 为打全体
	private void startStrike(boolean all) {
		// Targets are chosen now from living, visible monsters: all of them for group attacks,
		// otherwise only the one under targetCursor.
		targets.removeAllElements();
		for( int i = 0 ; i < monsters.size() ; i++ )
			if( monster( i ).state != 3 && monster( i ).hp > 0 && ( all || i == targetCursor ) )
				targets.addElement( monster( i ) );
		actor = current;
		setBusy( true );
		stage = 1;
		mode = STRIKE;
	}

	// 出招命中：目标受击
	private void strike() {
		// All targets can have fallen before the hit lands; the turn then ends with no damage.
		if( targets.size() == 0 ) {
			endTurn();
			return;
		}
		int atk = SaveData.roleStats[party[actor]][5];
		int rate = action == 2 ? ULT_RATE : action == 0 ? SKILLS[actionArg][1] : 100;
		// Damage is attack (stat 5) times rate: attack 20 with a 150% skill gives 30, less a
		// single target's defense of 8 gives 22; group hits skip defense.
		int dmg = atk * rate / 100;
		if( targets.size() == 1 )
			dmg -= GameData.monsterTable[( (Monster) targets.elementAt( 0 ) ).index][6];
		// The loss is kept negative in hpChange for the monster side to apply later, and is never
		// smaller than 1.
		hpChange = -Math.max( 1, dmg );
		for( int i = 0 ; i < targets.size() ; i++ ) {
			hurtTarget = (Monster) targets.elementAt( i );
			// Each target is pushed 5 pixels back from its start; tick() later snaps it home once
			// its state is 0 again.
			hurtTarget.setOffset( hurtTarget.startX - 5, hurtTarget.y );
			hurtTarget.reset();
		}
		Monster first = (Monster) targets.elementAt( 0 );
		popup( String.valueOf( hpChange ), first.x, first.y - first.spriteHeight - 12, 0xFF2020 );
		endTurn();
	}

	private void endTurn() {
		// Play moves to the next living role right away, and SETTLE decides what happens once the
		// animations finish.
		current = nextLiving( current );
		mode = SETTLE;
	}

	// 胜利：经验和银两归队伍，经验够了就升级
	private void win() {
		// Experience and money are doubled by their flags; money goes to the shared purse once,
		// and every party member gets the full experience.
		int exp = gainExp * ( SaveData.doubleExp == 1 ? 2 : 1 );
		int money = gainMoney * ( SaveData.doubleMoney == 1 ? 2 : 1 );
		SaveData.money += money;
		winLines.addElement( "战斗胜利！" );
		winLines.addElement( "经验+" + exp + "  银两+" + money );
		for( int i = 0 ; i < party.length ; i++ ) {
			int[] s = SaveData.roleStats[party[i]];
			s[4] += exp;
			boolean up = false;
			// The loop can raise several levels at once: 350 experience at level 1 passes 100 and
			// 300 but not 600, ending at level 3.
			while( s[4] >= calcExpNeeded( s[1] + 1 ) ) {
				s[1]++;
				s[5] += ATTACK_GROW[party[i]];
				s[6] += DEFENSE_GROW[party[i]];
				up = true;
			}
			if( up ) {
				// A level-up fully restores HP and MP at the new level's maximum.
				s[2] = calcMaxHp( party[i], s[1] );
				s[3] = calcMaxMp( party[i], s[1] );
				winLines.addElement( GameData.roleNames[party[i]] + "升到" + s[1] + "级！" );
			}
		}
		stage = 0;
		mode = WIN;
	}

	// 放弃复活：游戏结束，回到主菜单
	private void gameOver() {
		// Clearing eventId, ending the battle and unloading the map come before the canvas
		// switches to the menu screen in its state 8.
		eventId = -1;
		scene.endBattle();
		MapScene.game.mapScene.unloadMap();
		KeyInput.setState( (byte) 0 );
		MapScene.game.menu.setState( 8 );
	}

	// 没有怪物、人物在出招或动作中
	boolean calm() {
		if( busy || attacking || dying || hurtPlaying )
			return false;
		for( int i = 0 ; i < monsters.size() ; i++ ) {
			Monster m = monster( i );
			// A monster still in state 0 with no HP left has not started its exit yet, so settling
			// waits for it as well as for hurt, attacking and unfinished vanishing monsters.
			if( m.state == 1 || m.state == 2 || m.state == 0 && m.hp <= 0 || m.state == 3 && !m.finished )
				return false;
		}
		return true;
	}

	private boolean alive(int k) {
		return SaveData.roleStats[party[k]][2] > 0;
	}

	// from 之后第一个活着的人物；都倒下时为 from
	private int nextLiving(int from) {
		// For a party of two, from 1 checks 0 first and then 1 itself.
		for( int k = 1 ; k <= party.length ; k++ )
			if( alive( ( from + k ) % party.length ) )
				return ( from + k ) % party.length;
		return from;
	}

	private Monster monster(int i) {
		return (Monster) monsters.elementAt( i );
	}

	private void say(String text) {
		note = text;
		// Notes stay for 20 ticks and damage pops for 12, counted down in tick().
		noteTicks = 20;
	}

	private void popup(String text, int x, int y, int color) {
		pop = text;
		popX = x;
		popY = y;
		popColor = color;
		popTicks = 12;
	}

	// ===== 怪物调用 =====

	public final void setBusy(boolean b) {
		busy = b;
	}

	/**
	 * 被击中的怪物开始受击动作。
	 */
	public final void startHurt() {
		hurtTarget.setState( 1 );
		hurtTarget.setSubState( 2 );
		hurtTarget.sprite.setAnimation( 2 );
	}

	public final void setStage(int stage) {
		this.stage = stage;
	}

	public final void setStep(int step) {
		this.step = step;
	}

	/**
	 * 怪物攻击动作结束：伤害落到目标人物身上。
	 */
	public final void endAttack() {
		int[] s = SaveData.roleStats[party[attackRole]];
		s[2] = Math.max( 0, s[2] - attackDamage );
		popup( "-" + attackDamage, ROLE_X, roleY[attackRole] - 30, 0xFF2020 );
		// Clearing attacker stops the lunge and lets tick() return this monster to its home spot.
		attacker = -1;
	}

	/**
	 * 切换模式；怪物以 5 请求结算。选指令中当前人物还活着时不打断。
	 */
	public final void setMode(byte m) {
		// A request to settle is ignored while a living role is choosing, so monster events don't
		// cut off the player's menu; it still applies when the current role has fallen.
		if( m == SETTLE && mode <= TARGET && alive( current ) )
			return;
		mode = m;
	}

	/**
	 * 怪物倒下（id 为其在怪物表中的编号）：记下它给的经验和银两。
	 */
	public final void removeMonster(int id) {
		// Columns 4 and 5 of the monster table give its experience and money, added up until win()
		// pays them out.
		gainExp += GameData.monsterTable[id][4];
		gainMoney += GameData.monsterTable[id][5];
		dying = true;
	}

	/**
	 * @return 所有怪物都已消失。
	 */
	public final boolean allDefeated() {
		// A monster counts only once it is in state 3 and its vanish has finished; an empty
		// monster list gives true.
		for( int i = 0 ; i < monsters.size() ; i++ )
			if( monster( i ).state != 3 || !monster( i ).finished )
				return false;
		return true;
	}

	// ===== 短信购买（由 GameMenuScreen.paintSending 调用） =====

	/**
	 * 还需再发短信：回到购买提示。
	 */
	public final void retry() {
		eventId = -1;
		mode = offerMode;
	}

	public final void onSuccess() {
		// eventId 7 (revive) restores every role to full HP and zeroes all gauges so no monster
		// strikes at once; otherwise the current role gets 15 ultimate charges.
		if( eventId == 7 ) {
			// 全体复活，体魄全满，怪物重新蓄气
			for( int i = 0 ; i < party.length ; i++ )
				SaveData.roleStats[party[i]][2] = calcMaxHp( party[i], SaveData.roleStats[party[i]][1] );
			for( int i = 0 ; i < monsters.size() ; i++ )
				monster( i ).gauge = 0;
			mode = SETTLE;
		} else {
			SaveData.ultLevels[party[current]] += 15;
			mode = MENU;
		}
		eventId = -1;
	}

	public final void onFailure() {
		eventId = -1;
		mode = offerMode;
	}

	// ===== 绘制 =====

	public final void paint(Graphics g) {
		int w = KeyInput.screenWidth, h = KeyInput.screenHeight;
		g.setClip( 0, 0, w, h );
		// While sending, the menu screen draws the whole frame instead of the battle.
		if( mode == SENDING ) {
			MapScene.game.menu.paintSending( g );
			return;
		}
		g.setFont( font );
		// The top 50 pixels are sky and the rest is ground, then monsters, roles, the target arrow
		// and the damage pop are drawn over them.
		g.setColor( SKY[battleType & 3] );
		g.fillRect( 0, 0, w, h );
		g.setColor( GROUND[battleType & 3] );
		g.fillRect( 0, 50, w, h - 50 );
		for( int i = 0 ; i < monsters.size() ; i++ )
			monster( i ).render( g );
		for( int i = 0 ; i < party.length ; i++ )
			paintRole( g, i );
		if( mode == TARGET ) {
			Monster m = targetRoles ? null : monster( targetCursor );
			// The yellow arrow sits above a monster's sprite, or 30 pixels above the chosen role.
			int x = m == null ? ROLE_X : m.x, y = m == null ? roleY[targetCursor] - 30 : m.y - m.spriteHeight - 8;
			g.setColor( 0xFFFF00 );
			g.fillTriangle( x - 5, y - 6, x + 5, y - 6, x, y );
		}
		if( popTicks > 0 ) {
			g.setColor( popColor );
			// The damage text rises one pixel per tick as popTicks counts down from 12.
			g.drawString( pop, popX, popY - ( 12 - popTicks ), Graphics.TOP | Graphics.HCENTER );
		}
		if( mode == REVIVE || mode == RAGE ) {
			paintOffer( g, w, h );
			return;
		}
		// The bottom panel starts at y 150; the offer prompts return earlier and cover the screen
		// instead.
		GameMenuScreen.drawRoundedPanel( g, 0x203050, 0, 0, 150, w - 1, h - 151, 5 );
		if( mode == WIN ) {
			for( int i = 0 ; i < winLines.size() ; i++ )
				text( g, (String) winLines.elementAt( i ), 8, 154 + i * 15, 0xFFFFFF );
		} else
			paintPanel( g );
		if( noteTicks > 0 ) {
			GameMenuScreen.drawRoundedPanel( g, 0xFFF0C0, 0, 30, 90, w - 60, 24, 5 );
			text( g, note, w / 2 - font.stringWidth( note ) / 2, 95, 0 );
		}
	}

	private void paintRole(Graphics g, int i) {
		int r = party[i];
		int[] s = SaveData.roleStats[r];
		// The striking role moves 6 pixels left per stage, up to 36 pixels before the hit.
		int x = ROLE_X - ( mode == STRIKE && i == actor ? stage * 6 : 0 ), y = roleY[i];
		// A fallen role is drawn as a grey block instead of its sprite, though its bars stay.
		if( s[2] > 0 )
			Sprite.draw( g, scene.roleSprites[r], x, y, 1 );
		else {
			g.setColor( 0x606060 );
			g.fillRect( x - 12, y - 8, 24, 8 );
		}
		if( i == current && mode <= TARGET ) {
			g.setColor( 0xFFFF00 );
			g.fillRect( x - 18, y - 10, 4, 4 );
		}
		bar( g, x - 15, y + 3, s[2], calcMaxHp( r, s[1] ), 0xFF0000 );
		bar( g, x - 15, y + 8, s[3], calcMaxMp( r, s[1] ), 0x0000FF );
	}

	private void bar(Graphics g, int x, int y, int v, int max, int color) {
		g.setColor( 0xFFFFFF );
		g.fillRect( x, y, 30, 3 );
		g.setColor( color );
		// Bars are 30 pixels wide and capped at full: 70 of 140 fills 15 pixels.
		g.fillRect( x, y, 30 * Math.min( v, max ) / max, 3 );
	}

	// 底部面板：人物状态与指令、列表或目标
	private void paintPanel(Graphics g) {
		int role = party[current];
		int[] s = SaveData.roleStats[role];
		text( g, GameData.roleNames[role] + " 体" + s[2] + "/" + calcMaxHp( role, s[1] ) + " 内" + s[3] + "/" + calcMaxMp( role, s[1] ), 6, 153, 0xFFFFFF );
		if( mode == MENU ) {
			for( int i = 0 ; i < 5 ; i++ ) {
				String label = i == 2 ? GameText.skillButtons[2].substring( 0, 4 ) : GameText.skillButtons[i];
				// Three commands go on the first row at x 8, 64, 120 and two on the second; the
				// ultimate label is cut to its first four characters in the grid.
				text( g, label, i < 3 ? 8 + i * 56 : 8 + ( i - 3 ) * 56, i < 3 ? 170 : 186, i == command ? 0xFFFF00 : 0xC0C0C0 );
			}
			// With the ultimate selected the line below shows its full label and charges left,
			// otherwise the money.
			text( g, command == 2 ? GameText.skillButtons[2] + SaveData.ultLevels[role] : "银两 " + SaveData.money, 6, 203, 0xFFFFFF );
		} else if( mode == LIST ) {
			int n = listSize( role );
			// Six rows show at once and the view scrolls to keep the cursor on the last row:
			// cursor 8 shows rows 3 to 8.
			int top = Math.max( 0, listCursor - 5 );
			GameMenuScreen.drawRoundedPanel( g, 0xF0E0B0, 0, 20, 28, 136, 104, 5 );
			for( int i = top ; i < n && i < top + 6 ; i++ )
				text( g, entry( role, i ), 28, 34 + ( i - top ) * 16, i == listCursor ? 0xFF0000 : 0 );
			String info = listKind == 0 ? GameData.skillDescriptions[( (Byte) SaveData.equipEffects[role].elementAt( listCursor ) ).byteValue()]
					: listKind == 3 ? GameData.getDescription( ( (byte[]) SaveData.itemBag.elementAt( listCursor ) )[0] ) : "银两 " + SaveData.money;
			// The clip keeps the wrapped description inside the panel and is reset to the full
			// screen afterwards so later drawing is not cut.
			g.setClip( 6, 168, KeyInput.screenWidth - 12, 50 );
			new MenuCursor( 0xFFFFFF, font ).drawText( g, 0, 0, info, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, KeyInput.screenWidth, KeyInput.screenHeight );
		} else if( mode == TARGET )
			text( g, "选择目标" + ( targetRoles ? "：" + GameData.roleNames[party[targetCursor]] : "" ), 8, 175, 0xFFFF00 );
	}

	// 列表第 i 项的文字
	private String entry(int role, int i) {
		if( listKind == 0 ) {
			int id = ( (Byte) SaveData.equipEffects[role].elementAt( i ) ).byteValue();
			return GameData.skillNames[id] + " 内力" + SKILLS[id][0];
		}
		if( listKind == 3 ) {
			byte[] e = (byte[]) SaveData.itemBag.elementAt( i );
			return GameData.itemNames[e[0]] + " x" + e[1];
		}
		int id = GameData.itemIds[i];
		return GameData.itemNames[id] + " " + GameData.itemStats[id][10] + "两";
	}

	// 复活或怒气的短信购买提示
	private void paintOffer(Graphics g, int w, int h) {
		int slot = mode == REVIVE ? 7 : 8;
		// The prompt text is filled with how many messages this slot has sent and how many remain
		// before the threshold.
		String msg = MenuCursor.format( mode == REVIVE ? GameText.reviveMessage : GameText.rageMessage, 0, SaveData.sendCounts[slot],
				GameMenuScreen.sendThreshold - SaveData.sendCounts[slot] );
		GameMenuScreen.drawRoundedPanel( g, 0xF0E0B0, 0, 6, 10, w - 12, h - 40, 5 );
		g.setClip( 12, 16, w - 24, h - 52 );
		new MenuCursor( 0, font ).drawText( g, 0, 0, msg, Graphics.TOP | Graphics.LEFT );
		g.setClip( 0, 0, w, h );
		text( g, "点播", 6, h - 20, 0xFFFFFF );
		String right = mode == REVIVE ? "放弃" : "返回";
		text( g, right, w - 6 - font.stringWidth( right ), h - 20, 0xFFFFFF );
	}

	private void text(Graphics g, String s, int x, int y, int color) {
		g.setColor( color );
		g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
	}
}
