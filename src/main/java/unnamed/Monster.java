/*
 * Represents one enemy in battle. It loads shared sprite templates once for the whole class,
 * copies its stats from a GameData.monsterTable row and reports back to its AttributeCalc owner.
 * Each tick, update advances a small state machine: it ends an attack, applies the owner's
 * hpChange after a hurt animation, and enters the dead state once hp drops to zero or below.
 * render draws the body and a health bar, or once dead the vanish effect, after which the owner
 * may start Effects when all enemies are defeated.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏中的动作主体类。
 */
public final class Monster {
	/// 主体状态：待机 0，受击 1，攻击 2，死亡 3。
	int state = 0;
	/// 当前动画动作编号。
	private int subState = 0;
	// 消失特效的共享精灵
	private static Sprite sharedSprite = null;
	/// 主体在怪物数据表中的索引。
	int index = 0;
	// 消失特效是否已播放完毕
	boolean finished = false;
	/// 绘图坐标。
	int x = 0;
	int y = 0;
	// 主体精灵的图素尺寸
	int spriteWidth = 0;
	int spriteHeight = 0;
	/// 主体生命力。
	int hp = 0;
	int maxHp = 0;
	int attack = 0;
	/// 初始坐标。
	int startX = 0;
	private int startY = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	int gauge = 0;
	// 主体精灵
	Sprite sprite = null;
	// 消失特效精灵
	private Sprite vanishSprite = null;
	private AttributeCalc owner = null;
	/// 主体精灵集。
	public static Sprite[] sprites = null;
	private static boolean isLoaded = false;

	public Monster(AttributeCalc calc, int id, int px, int py) {
		owner = calc;
		index = id;
		x = px; startX = px;
		y = py; startY = py;
		// 载入各主体共享的消失特效精灵
		if( sharedSprite == null ) {
			sharedSprite = new Sprite("xiaoshi.bin", "xiaoshi.png");
			sharedSprite.setActive( true );
		}
		// 非共享精灵载入
		short s = GameData.monsterTable[id][ 7 ];
		// The template cache holds 22 entries, so column 7 of the monster row must be below 22.
		if( sprites == null )
			sprites = new Sprite[22];
		// 如果精灵尚未被载入，则载入
		if( sprites[s] == null ) {
			sprites[s] = new Sprite("diren".concat( String.valueOf( s ) ).concat( ".bin" ), "diren".concat( String.valueOf( s ) ).concat( ".png" ) );
			sprites[s].setActive( true );
		}
		if( sprite == null ) {
			// Each monster builds its own sprite from the shared template; frame 0 gives the
			// height used to place the health bar.
			sprite = new Sprite( sprites[s] );
			sprite.setActive( true );
			spriteWidth = sprite.getFrameWidth( 0 );
			spriteHeight = sprite.getFrameHeight( 0 );
		}
		if( vanishSprite == null ) {
			vanishSprite = new Sprite( sharedSprite );
			vanishSprite.setActive( true );
		}
		hp = GameData.monsterTable[id][1];
		maxHp = GameData.monsterTable[id][2];
		attack = GameData.monsterTable[id][3];
	}

	/**
	 * 主体气槽时钟逻辑。
	 */
	public final void recover() {
		// Grows by 2 per call while below 150, so starting from 0 it stops at 150.
		if( gauge < 150 )
			gauge += 2;
	}

	public final void reset() {
		setPosition( offsetX, offsetY );
		owner.setBusy(false);
		owner.hurtPlaying = true;
		owner.startHurt();
		owner.setStage(0);
	}

	public final void update() {
		if( state == 2 ) {
			// Only subState 1 of the attack state does anything here: when the attack animation
			// ends, the monster returns to its start position and hands control back to the owner
			// in mode 5.
			switch( subState ) {
			case 1:
				if( sprite.animationEnded ) {
					sprite.restart();
					owner.setStep(0);
					owner.endAttack();
					setPosition( startX, startY );
					owner.setBusy(false);
					owner.attacking = false;
					owner.acting = false;
					setSubState( 0 );
					setState( 0 );
					owner.setMode((byte) 5);
				}
				break;
			default:
				break;
			}
			return;
		}
		if( state == 1 ) {
			if( sprite.animationEnded ) {
				owner.hurtPlaying =false;
				sprite.restart();
				// Damage is applied only when the hurt animation ends, by adding owner.hpChange.
				hp += owner.hpChange;
				setState( 0 );
				setSubState( 0 );
				return;
			}
		} else if( state !=3
				// 如果主体生命力耗尽
				&& hp <= 0 ) {
			owner.removeMonster( index );
			// 切换为死亡状态
			setState( 3 );
		}
	}

	public final void render(Graphics g) {
		// 如果主体非死亡状态
		if( state !=3 ) {
			// 则绘制之
			Sprite.draw( g, sprite, x , y , subState );
			int barY = y - spriteHeight;
			// 绘制生命条
			g.setColor( 0x00FFFFFF );
			g.fillRect( x - 25, barY , 50, 4 );
			// The clip narrows the red fill to hp*50 divided by column 1 of the monster row; 30 hp
			// out of 120 leaves 12 pixels red.
			g.setClip(x - 25, 0 , ( hp  * 50 ) /
					GameData.monsterTable[index][1], KeyInput.screenHeight );
			g.setColor( 0x00FF0000);
			g.fillRect( x - 25, barY , 50, 4 );
			// Restores the full-screen clip for later drawing.
			g.setClip( 0, 0, KeyInput.screenWidth , KeyInput.screenHeight );
			g.setColor( 0x00000000 );
			g.drawRect(x - 25, barY, 50, 4 );
			return;
		}
		// 否则出现消失效果
		if( finished )
			return;
		Sprite.draw( g, vanishSprite, x,  y , 0 );
		// Setting finished stops the effect from being drawn again after it ends.
		if( vanishSprite.animationEnded ) {
			finished = true;
			owner.dying = false;
			if( owner.allDefeated() )
				Effects.start();
			owner.setMode((byte) 5);
		}
	}

	public final void setPosition(int i, int j) {
		x = i;
		y = j;
	}

	public final void setOffset(int i, int j) {
		offsetX = i;
		offsetY = j;
	}

	public final void setState(int i) {
		state = i;
	}

	public final void setSubState(int i) {
		subState = i;
	}

}
