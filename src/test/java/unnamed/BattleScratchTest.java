package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleScratchTest {
	AttributeCalc b;
	Graphics g;

	void run(int n) {
		for (int i = 0; i < n; i++) {
			b.tick();
			b.paint(g);
		}
	}

	void press(int bits) {
		KeyInput.pressed = bits;
		run(1);
		KeyInput.pressed = 0;
		run(1);
	}

	@Test
	public void scratch() throws Exception {
		start();
		g = Image.createImage(176, 220).getGraphics();
		synchronized (game) {
			KeyInput.setState((byte) 0);
			game.menu.setState(6);
			SaveData.resetSlot();
			MapScene.battleDrawn = true;
			b = new AttributeCalc(game.mapScene, (byte) 0, new byte[] { 0, 1 }, new byte[] { 0 }, (byte) 1);
			game.mapScene.battle = b;
			b.load();
			b.ready = true;
			run(2);
			System.out.println("mode " + b.mode);
			for (int i = 0; i < 2; i++) ((Monster) b.monsters.elementAt(i)).gauge = -10000;
			int hp0 = ((Monster) b.monsters.elementAt(0)).hp;
			press(32768); // command 1
			assertEquals(1, b.command);
			press(65536);
			System.out.println("mode " + b.mode);
			press(65536);
			System.out.println("mode after target " + b.mode);
			run(30);
			System.out.println("mode " + b.mode + " hp " + ((Monster) b.monsters.elementAt(0)).hp + " was " + hp0);
			// ult: none -> rage
			press(32768);
			press(65536);
			System.out.println("mode rage? " + b.mode);
			press(0x800000);
			System.out.println("mode " + b.mode);
			SaveData.ultLevels[0] = 2;
			press(65536);
			run(40);
			System.out.println("after ult " + ((Monster) b.monsters.elementAt(0)).hp + " " + ((Monster) b.monsters.elementAt(1)).hp + " ult " + SaveData.ultLevels[0] + " mode " + b.mode + " states " + ((Monster) b.monsters.elementAt(0)).state + ((Monster) b.monsters.elementAt(1)).state);
			press(65536);
			run(40);
			System.out.println("after ult2 mode " + b.mode + " exp " + SaveData.roleStats[0][4] + " lvl " + SaveData.roleStats[0][1] + " money " + SaveData.money + " gain " + b.gainExp);
			// monster attack
			b = new AttributeCalc(game.mapScene, (byte) 0, new byte[] { 2 }, new byte[] { 0 }, (byte) 1);
			game.mapScene.battle = b;
			b.load();
			run(2);
			int hp = SaveData.roleStats[0][2];
			run(100);
			System.out.println("role hp " + hp + " -> " + SaveData.roleStats[0][2] + " mode " + b.mode);
			SaveData.roleStats[0][2] = 1;
			run(100);
			System.out.println("role hp " + SaveData.roleStats[0][2] + " mode " + b.mode);
			press(0x400000);
			System.out.println("mode " + b.mode + " ev " + AttributeCalc.eventId);
			run(40);
			System.out.println("mode " + b.mode + " ev " + AttributeCalc.eventId + " status " + NetworkSender.getStatus());
		}
	}
}
