package unnamed;

import common.com.mbounce.game.midlet.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One screen object serves the splash sequence, the title menu and every in-game panel. state
 * selects both the input branch in update and the drawing branch in paint, so a new state needs a
 * case in both.
 */
public final class GameMenuScreen {

    private int screenWidth;
    private int screenHeight;
    private int state = 0;
    private int stateIndex = 0;
    /**
     * Each main-menu position maps to an option code handled in update case 8 and to a
     * GameText.menuItems index in paint.
     */
    private int[] menuOptions;
    /**
     * Splash states shown in order before the main menu.
     */
    private int[] stateSequence;
    private KeyInput canvas;
    public static boolean freshSave = true;
    public static NetworkSender smsSender;
    public static NetworkSender backupSmsSender;
    private int tickCounter = 0;
    private Image channelImage;
    private int splashFrame = 0;
    private Sprite laohujiAnim;
    public byte itemCategory = 0;
    /**
     * shopMode 0 buys at full price; shopMode 1 sells at half price.
     */
    public int shopMode = 0;
    private Image watermarkImage;
    private short[] shopItems = null;
    private Image bgImage;
    private Sprite arrowAnim;
    private Font normalFont;
    private Font boldFont;
    private Font smallFont;
    private MenuCursor textBox;
    private Image confirmImage;
    private Image cancelImage;
    /**
     * Strip frame used for each label slot. zi1Frames entries 0 to 2 serve the info rows and 3 to
     * 9 the seven attribute rows. zi2Frames entries 0 to 4 serve the equip slots, 5 to 7 the
     * storage tabs, and 8 to 10 the save-screen tabs.
     */
    private static byte[] zi1Frames = { 0, 1, 9, 3, 4, 2, 5, 6, 7, 8 };
    private static byte[] zi2Frames = { 6, 7, 8, 9, 10, 0, 1, 2, 3, 4, 5 };
    private Image attrSmallBlackImage;
    private Image attrSmallGrayImage;
    private Image attrBigGrayImage;
    private Image zi1Image;
    private Image zi2Image;
    private Image zi4Image;
    private Image zi5Image;
    private Image numberImage;
    private Image nameImage;
    private Sprite leftArrowAnim;
    private Sprite rightArrowAnim;
    private Image[] rolePortraits;
    private int selectedOption;
    /**
     * A role number used to index SaveData's per-role arrays.
     */
    private int selectedRole;
    private Vector filteredItems;
    /**
     * Window of visible rows: scrollTop to scrollBottom inclusive, with at most 3 rows.
     */
    private int scrollTop;
    private int scrollBottom;
    private int visibleRows;
    /**
     * Chosen quantity for each shop row, parallel to itemCounts.
     */
    public int[] sellCounts;
    /**
     * -1 means no pending action. 0 means confirming in state 29 opens the sending screen.
     */
    private byte confirmAction;
    private String dialogText;
    public int totalPrice;
    public byte[] itemCounts;
    private int selectedSlot;
    public int cursor;
    public int savedCursor;
    private int tabIndex;
    private boolean usingItem;
    private int useMode;
    private int useTargetIndex;
    public boolean dialogActive;
    public int dialogCursor;
    private String dialogTitle;
    private byte dialogType;
    public String[] dialogOptions;
    private MenuCursor wrapTextBox;
    private MenuCursor centerTextBox;
    /**
     * Shared by every drawFramePanel call and loaded on first use.
     */
    private static Image kuangImage = null;
    /**
     * Paints counted since a send result appeared.
     */
    private int sendTicks;
    public static byte sendThreshold = 1;
    public static byte sendSlot = 0;
    private Player musicPlayer;

    public GameMenuScreen(KeyInput canvas) {
        this.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.textBox = new MenuCursor(16709294, this.normalFont);
        this.confirmImage = null;
        this.cancelImage = null;
        this.attrSmallBlackImage = null;
        this.attrSmallGrayImage = null;
        this.attrBigGrayImage = null;
        this.zi1Image = null;
        this.zi2Image = null;
        this.zi4Image = null;
        this.zi5Image = null;
        this.numberImage = null;
        this.nameImage = null;
        this.leftArrowAnim = null;
        this.rightArrowAnim = null;
        this.rolePortraits = null;
        this.selectedOption = 0;
        this.selectedRole = 0;
        this.filteredItems = null;
        this.scrollTop = 0;
        this.scrollBottom = 0;
        this.visibleRows = 0;
        this.sellCounts = null;
        this.confirmAction = -1;
        this.dialogText = null;
        this.totalPrice = 0;
        this.itemCounts = null;
        this.selectedSlot = 0;
        this.cursor = 0;
        this.savedCursor = 0;
        this.usingItem = false;
        this.useMode = 0;
        this.useTargetIndex = 0;
        this.dialogActive = false;
        this.dialogCursor = 0;
        this.dialogTitle = null;
        this.dialogType = 0;
        this.dialogOptions = null;
        this.wrapTextBox = new MenuCursor(65280, this.normalFont);
        this.centerTextBox = new MenuCursor(0, this.normalFont);
        this.sendTicks = 0;
        this.canvas = canvas;
        this.stateIndex = 0;
        this.state = 0;
        // Both senders are static and are replaced each time a screen is constructed.
        GameMenuScreen.smsSender = new NetworkSender();
        GameMenuScreen.freshSave = false;
        GameMenuScreen.backupSmsSender = new NetworkSender();
        // Sends needed before the reward. With price 1 and both free-send values present, the
        // threshold is 2 / 1 + 1 = 3, and paintSending credits 2 for the first success. That takes
        // the count from 0 to 2, then to 3 on the next success. Otherwise the threshold is 2 /
        // price: price 1 needs 2 sends, price 2 needs 1.
        if (MainMIDlet.instance.getPrice() == 1 && MainMIDlet.instance.getFreeSmsAddress() != null && MainMIDlet.instance.getFreeSmsContent() != null) {
            GameMenuScreen.sendThreshold = (byte)(2 / MainMIDlet.instance.getPrice() + 1);
        }
        else {
            GameMenuScreen.sendThreshold = (byte)(2 / MainMIDlet.instance.getPrice());
        }
        // The splash sequence runs through states 11 and 12, then the main menu (state 8).
        this.stateSequence = new int[] { 11, 12 };
        this.menuOptions = new int[] { 0, 1, 3, 4, 5 };
        this.screenWidth = KeyInput.screenWidth;
        this.screenHeight = KeyInput.screenHeight;
        this.state = this.stateSequence[this.stateIndex];
    }

    public final void update(final int delta) {
        switch (this.state) {
            case 0: {
                return;
            }
            case 1: {
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    if (this.dialogActive) {
                        // The count is added before the modulo because Java's % keeps the sign of
                        // the left operand. This way 0 - 1 wraps to 1 instead of -1.
                        this.dialogCursor = (this.dialogCursor - 1 + 2) % 2;
                        return;
                    }
                    this.cursor = (this.cursor - 1 + 3) % 3;
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    if (this.dialogActive) {
                        this.dialogCursor = (this.dialogCursor + 1) % 2;
                        return;
                    }
                    this.cursor = (this.cursor + 1) % 3;
                    return;
                }
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    if (this.dialogActive) {
                        this.hideDialog();
                        return;
                    }
                    this.setState(8);
                    this.cursor = this.savedCursor;
                    return;
                }
                // 4259840 is 0x10000 | 0x400000, the same pair of key bits tested elsewhere by
                // their separate masks.
                if (KeyInput.isPressed(4259840)) {
                    KeyInput.clearKey();
                    if (this.dialogActive) {
                        if (SaveData.slotIds[this.cursor] != -1 && this.dialogCursor == 1) {
                            // The slot is read first, then the global state switches and the map
                            // enters mode 7. Only a filled slot (not -1) and dialog option 1 load.
                            KeyInput.lastLoadResult = SaveData.readSlot(this.cursor);
                            KeyInput.setState((byte)2);
                            this.canvas.mapScene.setMode(7);
                        }
                        this.hideDialog();
                        return;
                    }
                    if (SaveData.slotIds[this.cursor] == -1) {
                        this.showDialog((byte)2, "\u6ca1\u6709\u5b58\u6863", null);
                        return;
                    }
                    this.showDialog((byte)0, null, GameText.readButtons);
                    return;
                }
                break;
            }
            case 2: {
                return;
            }
            case 3:
            case 4: {
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    MenuCursor.moveTo(MenuCursor.getIndex() - 1, false);
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    MenuCursor.moveTo(MenuCursor.getIndex() - 1, true);
                    return;
                }
                // No clearKey here, because setState clears the key itself.
                if (KeyInput.isPressed(8388608)) {
                    this.setState(8);
                    this.cursor = this.savedCursor;
                    return;
                }
                break;
            }
            case 5: {
                if (KeyInput.isPressed(4259840)) {
                    KeyInput.running = false;
                    return;
                }
                break;
            }
            case 6:
            case 7: {
                if (KeyInput.isPressed(8388608)) {
                    this.setState(8);
                    return;
                }
                break;
            }
            case 8: {
                if (KeyInput.isPressed(65536)) {
                    KeyInput.clearKey();
                    // The main-menu position is kept so that sub-screens can put the cursor back
                    // on return.
                    this.savedCursor = this.cursor;
                    switch (this.menuOptions[this.cursor]) {
                        case 0: {
                            // A new game reads slot -1 and resets the slot data before the opening
                            // story (state 28) is shown. bgImage is dropped and reloaded by paint
                            // when the menu is shown again.
                            KeyInput.lastLoadResult = SaveData.readSlot(-1);
                            SaveData.resetSlot();
                            this.setState(28);
                            this.bgImage = null;
                            break;
                        }
                        case 1: {
                            this.setState(1);
                            this.bgImage = null;
                            break;
                        }
                        case 2: {
                            break;
                        }
                        case 3: {
                            this.setState(3);
                            break;
                        }
                        case 4: {
                            this.setState(4);
                            break;
                        }
                        case 5:
                        case 6: {
                            KeyInput.running = false;
                            break;
                        }
                        case 7: {
                            this.setState(7);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                if (KeyInput.isPressed(16384) || KeyInput.isPressed(16)) {
                    KeyInput.clearKey();
                    // Adding length - 1 instead of subtracting 1 keeps the value non-negative.
                    // With 5 options, 0 moves to 4.
                    this.cursor = (this.cursor + this.menuOptions.length - 1) % this.menuOptions.length;
                    return;
                }
                if (KeyInput.isPressed(32768) || KeyInput.isPressed(64)) {
                    KeyInput.clearKey();
                    this.cursor = (this.cursor + 1) % this.menuOptions.length;
                    return;
                }
                break;
            }
            case 10: {
                if (KeyInput.isPressed(4194304)) {
                    KeyInput.clearKey();
                    KeyInput.running = false;
                    return;
                }
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    this.setState(8);
                    this.watermarkImage = null;
                    return;
                }
                break;
            }
            case 11:
            case 12: {
                // Each splash state lasts until the summed delta exceeds 3000. After the last one
                // the main menu opens. state is set directly, not through setState, so cursor and
                // keys are not reset between splash images. channelImage is cleared so the next
                // splash loads its own picture.
                this.tickCounter += delta;
                if (this.tickCounter > 3000) {
                    ++this.stateIndex;
                    if (this.stateIndex == this.stateSequence.length) {
                        this.setState(8);
                        return;
                    }
                    this.tickCounter = 0;
                    this.channelImage = null;
                    this.state = this.stateSequence[this.stateIndex];
                    return;
                }
                break;
            }
            case 13: {
                // State 13 moves on at the first update, without waiting.
                ++this.stateIndex;
                if (this.stateIndex == this.stateSequence.length) {
                    this.channelImage = null;
                    this.setState(8);
                    return;
                }
                this.tickCounter = 0;
                this.channelImage = null;
                this.state = this.stateSequence[this.stateIndex];
                return;
            }
            case 14: {
                // State 14 waits for any key.
                if (KeyInput.anyKeyPressed()) {
                    ++this.stateIndex;
                    if (this.stateIndex == this.stateSequence.length) {
                        this.channelImage = null;
                        this.setState(8);
                        return;
                    }
                    this.tickCounter = 0;
                    this.channelImage = null;
                    this.state = this.stateSequence[this.stateIndex];
                    KeyInput.clearKey();
                    return;
                }
                break;
            }
            case 20: {
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    this.closeWithResult(true);
                    return;
                }
                if (KeyInput.isPressed(16384)) {
                    KeyInput.clearKey();
                    // partyList must not be empty, since the modulo divides by its size.
                    final int size = this.canvas.partyList.size();
                    this.tabIndex = (this.tabIndex - 1 + size) % size;
                    this.selectedRole = Integer.parseInt(this.canvas.partyList.elementAt(this.tabIndex).toString());
                    return;
                }
                if (KeyInput.isPressed(32768)) {
                    KeyInput.clearKey();
                    final int size = this.canvas.partyList.size();
                    this.tabIndex = (this.tabIndex + 1) % size;
                    this.selectedRole = Integer.parseInt(this.canvas.partyList.elementAt(this.tabIndex).toString());
                    return;
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    if (this.selectedOption == 1) {
                        this.selectedOption = 0;
                        return;
                    }
                    break;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    if (this.selectedOption == 0) {
                        this.selectedOption = 1;
                        return;
                    }
                }
                break;
            }
            case 21: {
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    if (this.canvas.menu.dialogActive) {
                        this.canvas.menu.dialogActive = false;
                        return;
                    }
                    this.closeWithResult(true);
                    return;
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    final int count = this.canvas.menu.dialogActive ? GameText.equipButtons.length : 5;
                    if (this.canvas.menu.dialogActive) {
                        this.canvas.menu.dialogCursor = (this.canvas.menu.dialogCursor - 1 + count) % count;
                    }
                    else {
                        this.canvas.menu.cursor = (this.canvas.menu.cursor - 1 + count) % count;
                    }
                    this.selectedSlot = this.cursor;
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    final int count = this.canvas.menu.dialogActive ? GameText.equipButtons.length : 5;
                    if (this.canvas.menu.dialogActive) {
                        this.canvas.menu.dialogCursor = (this.canvas.menu.dialogCursor + 1) % count;
                    }
                    else {
                        this.canvas.menu.cursor = (this.canvas.menu.cursor + 1) % count;
                    }
                    this.selectedSlot = this.cursor;
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(16384)) {
                    KeyInput.clearKey();
                    final int size = this.canvas.partyList.size();
                    this.tabIndex = (this.tabIndex - 1 + size) % size;
                    this.selectedRole = Integer.parseInt(this.canvas.partyList.elementAt(this.tabIndex).toString());
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(32768)) {
                    KeyInput.clearKey();
                    final int size = this.canvas.partyList.size();
                    this.tabIndex = (this.tabIndex + 1) % size;
                    this.selectedRole = Integer.parseInt(this.canvas.partyList.elementAt(this.tabIndex).toString());
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(4259840)) {
                    KeyInput.clearKey();
                    // A filled slot first opens the equip dialog. Option 0 opens the replacement
                    // list (state 26); any other option takes the piece off.
                    if (SaveData.equipIds[this.selectedRole][this.selectedSlot] != -1) {
                        if (!this.canvas.menu.dialogActive) {
                            this.canvas.menu.showDialog((byte)0, null, GameText.equipButtons);
                            return;
                        }
                        this.canvas.menu.dialogActive = false;
                        if (this.canvas.menu.dialogCursor == 0) {
                            this.dialogCursor = this.cursor;
                            // setState zeroes selectedRole, so the role is saved and restored
                            // around it. selectedSlot is not reset by setState.
                            final int role = this.selectedRole;
                            this.setState(26);
                            this.selectedRole = role;
                            this.resetListScroll(3);
                            return;
                        }
                        // unequip the item in the selected slot and put it back into the bag
                        final int role = this.selectedRole;
                        final int slot = this.selectedSlot;
                        // equipped is never -1 here because the branch is only entered when this
                        // slot holds a piece, so the effect lookup below always indexes itemStats.
                        final byte equipped = SaveData.equipIds[role][slot];
                        boolean found = false;
                        for (int i = 0; i < SaveData.equipBags[role][slot].size(); ++i) {
                            final byte[] entry = (byte[])SaveData.equipBags[role][slot].elementAt(i);
                            if (equipped == entry[0]) {
                                entry[1]++;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            SaveData.equipBags[role][slot].addElement(new byte[] { equipped, 1 });
                        }
                        final short effect = (equipped != -1) ? GameData.itemStats[equipped][3] : (short)-1;
                        // The returned piece's effect leaves equipEffects and its bonuses are
                        // subtracted before the slot is marked empty.
                        SaveData.equipEffects[role].removeElement(new Byte((byte)effect));
                        this.applyItemStats(role, equipped, 1);
                        SaveData.equipIds[role][slot] = -1;
                        return;
                    }
                    // No spare pieces for this slot: a message dialog shows, and the next confirm
                    // closes it.
                    if (SaveData.equipBags[this.selectedRole][this.selectedSlot].size() == 0) {
                        if (!this.canvas.menu.dialogActive) {
                            this.canvas.menu.showDialog((byte)2, "\u6ca1\u6709\u88c5\u5907\u53ef\u4ee5\u66f4\u6362\uff01", null);
                            return;
                        }
                        this.hideDialog();
                        return;
                    }
                    final int role = this.selectedRole;
                    final int slot = this.selectedSlot;
                    this.setState(26);
                    this.resetListScroll(3);
                    this.selectedRole = role;
                    this.selectedSlot = slot;
                    return;
                }
                break;
            }
            case 22: {
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    this.closeWithResult(true);
                    return;
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    final int size = SaveData.equipEffects[this.selectedRole].size();
                    // A zero size skips the move, which avoids a modulo by zero on an empty skill
                    // list.
                    if (size > 0) {
                        this.canvas.menu.cursor = (this.canvas.menu.cursor - 1 + size) % size;
                    }
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    final int size = SaveData.equipEffects[this.selectedRole].size();
                    if (size > 0) {
                        this.canvas.menu.cursor = (this.canvas.menu.cursor + 1) % size;
                    }
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(16384)) {
                    KeyInput.clearKey();
                    final int size = this.canvas.partyList.size();
                    this.tabIndex = (this.tabIndex - 1 + size) % size;
                    this.selectedRole = Integer.parseInt(this.canvas.partyList.elementAt(this.tabIndex).toString());
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(32768)) {
                    KeyInput.clearKey();
                    final int size = this.canvas.partyList.size();
                    this.tabIndex = (this.tabIndex + 1) % size;
                    this.selectedRole = Integer.parseInt(this.canvas.partyList.elementAt(this.tabIndex).toString());
                    Effects.playSound();
                    return;
                }
                break;
            }
            case 23: {
                if (this.usingItem) {
                    if (this.dialogActive) {
                        // While a dialog is open, only these keys are read, and they only close
                        // it.
                        if (KeyInput.isPressed(0x10000 | 0x400000 | 0x800000)) {
                            KeyInput.clearKey();
                            this.hideDialog();
                        }
                        return;
                    }
                    if (KeyInput.isPressed(8388608)) {
                        KeyInput.clearKey();
                        this.usingItem = false;
                        return;
                    }
                    if (KeyInput.isPressed(0x400000 | 0x10000)) {
                        KeyInput.clearKey();
                        // The target comes from the party list entry's text, so it is a role
                        // number rather than a list position.
                        final int targetRole = Integer.parseInt(this.canvas.partyList.elementAt(this.useTargetIndex).toString());
                        if (this.useMode == 0) {
                            final byte[] item = (byte[])SaveData.itemBag.elementAt(this.cursor);
                            // Stack size before use. The MP step compares against it so that an
                            // item already spent on HP is not spent a second time.
                            final byte count = item[1];
                            // A positive column 4 restores that percentage of max HP, truncated
                            // and capped at max. With max 200 and value 30, +60 is added.
                            if (GameData.itemStats[item[0]][4] > 0) {
                                final int hp = SaveData.roleStats[targetRole][2];
                                final int maxHp = AttributeCalc.calcMaxHp(targetRole, SaveData.roleStats[targetRole][1]);
                                if (hp < maxHp) {
                                    int newHp = hp + maxHp * GameData.itemStats[item[0]][4] / 100;
                                    if (newHp > maxHp) {
                                        newHp = maxHp;
                                    }
                                    SaveData.roleStats[targetRole][2] = newHp;
                                    // When the last piece is used, the row leaves the bag, the
                                    // target overlay closes, and the cursor moves to row 0 because
                                    // the old row is gone.
                                    if (item[1] > 0) {
                                        item[1]--;
                                        if (item[1] == 0) {
                                            SaveData.itemBag.removeElementAt(this.cursor);
                                            this.usingItem = false;
                                            this.cursor = 0;
                                        }
                                    }
                                }
                                else {
                                    this.showDialog((byte)2, "\u72b6\u6001\u5df2\u6ee1\uff01", null);
                                }
                            }
                            // Without an MP effect the action ends here, and any "full" dialog
                            // from the HP step stays open.
                            if (GameData.itemStats[item[0]][5] <= 0) {
                                return;
                            }
                            final int mp = SaveData.roleStats[targetRole][3];
                            final int maxMp = AttributeCalc.calcMaxMp(targetRole, SaveData.roleStats[targetRole][1]);
                            if (mp >= maxMp) {
                                this.showDialog((byte)2, "\u72b6\u6001\u5df2\u6ee1\uff01", null);
                                return;
                            }
                            // MP is restored the same way as HP, as a percentage of max MP with a
                            // cap.
                            int newMp = mp + maxMp * GameData.itemStats[item[0]][5] / 100;
                            if (newMp > maxMp) {
                                newMp = maxMp;
                            }
                            SaveData.roleStats[targetRole][3] = newMp;
                            // an item that restored health as well is used up once
                            if (item[1] > 0 && item[1] == count) {
                                item[1]--;
                                if (item[1] == 0) {
                                    SaveData.itemBag.removeElementAt(this.cursor);
                                    this.usingItem = false;
                                    this.cursor = 0;
                                }
                            }
                            // Clears any dialog the HP step opened.
                            this.hideDialog();
                        }
                        else {
                            // useMode 1 raises the target's ultLevels by one per piece used.
                            final byte[] item = (byte[])SaveData.itemBag.elementAt(this.cursor);
                            if (item[1] > 0) {
                                SaveData.ultLevels[targetRole]++;
                                item[1]--;
                                if (item[1] == 0) {
                                    SaveData.itemBag.removeElementAt(this.cursor);
                                    this.usingItem = false;
                                    this.cursor = 0;
                                }
                            }
                        }
                        return;
                    }
                    if (KeyInput.isPressed(4096)) {
                        KeyInput.clearKey();
                        this.useTargetIndex = (this.useTargetIndex - 1 + this.canvas.partyList.size()) % this.canvas.partyList.size();
                        return;
                    }
                    if (KeyInput.isPressed(8192)) {
                        KeyInput.clearKey();
                        this.useTargetIndex = (this.useTargetIndex + 1) % this.canvas.partyList.size();
                    }
                    return;
                }
                if (KeyInput.isPressed(0x400000 | 0x10000)) {
                    KeyInput.clearKey();
                    // Items can only be used from tab 0, the item bag. Items of kind 2 (column 1)
                    // switch to the ult-level mode.
                    if (this.tabIndex == 0) {
                        this.usingItem = true;
                        final byte[] item = (byte[])SaveData.itemBag.elementAt(this.cursor);
                        final short kind = GameData.itemStats[item[0]][1];
                        if (kind == 2) {
                            this.useMode = 1;
                        }
                        else {
                            this.useMode = 0;
                        }
                        this.useTargetIndex = 0;
                        return;
                    }
                    break;
                }
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    this.closeWithResult(true);
                    return;
                }
                if (KeyInput.isPressed(16384)) {
                    KeyInput.clearKey();
                    this.cursor = 0;
                    this.canvas.menu.tabIndex = (this.canvas.menu.tabIndex - 1 + 3) % 3;
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(32768)) {
                    KeyInput.clearKey();
                    this.cursor = 0;
                    this.canvas.menu.tabIndex = (this.canvas.menu.tabIndex + 1) % 3;
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    // Rows per tab: the item bag, filteredItems, or a fixed single row for tab 2.
                    // With no rows, only the sound plays.
                    int count = 0;
                    switch (this.tabIndex) {
                        case 0: {
                            count = SaveData.itemBag.size();
                            break;
                        }
                        case 1: {
                            count = this.filteredItems.size();
                            break;
                        }
                        case 2: {
                            count = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (count > 0) {
                        this.cursor = (this.canvas.menu.cursor - 1 + count) % count;
                    }
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    int count = 0;
                    switch (this.tabIndex) {
                        case 0: {
                            count = SaveData.itemBag.size();
                            break;
                        }
                        case 1: {
                            count = this.filteredItems.size();
                            break;
                        }
                        case 2: {
                            count = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (count > 0) {
                        this.canvas.menu.cursor = (this.canvas.menu.cursor + 1) % count;
                    }
                    Effects.playSound();
                    return;
                }
                break;
            }
            case 24: {
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    // quitRequested decides whether closing goes back to the menu or into map mode
                    // 1. It is cleared after the call.
                    this.closeWithResult(!this.canvas.mapScene.quitRequested);
                    this.canvas.mapScene.quitRequested = false;
                    return;
                }
                break;
            }
            case 25: {
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    if (this.dialogActive) {
                        this.hideDialog();
                    }
                    else {
                        this.closeWithResult(true);
                    }
                }
                else if (KeyInput.isPressed(16384)) {
                    KeyInput.clearKey();
                    if (!this.dialogActive) {
                        this.cursor = 0;
                        this.tabIndex = (this.tabIndex - 1 + 3) % 3;
                    }
                }
                else if (KeyInput.isPressed(32768)) {
                    KeyInput.clearKey();
                    if (!this.dialogActive) {
                        this.cursor = 0;
                        this.tabIndex = (this.tabIndex + 1) % 3;
                    }
                }
                else if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    // Inside a dialog, the cursor cycles over its options. Otherwise it cycles
                    // over 3 slots, or over a single row on tab 2.
                    final int count = this.dialogActive ? ((this.dialogOptions != null) ? this.dialogOptions.length : 0) : ((this.tabIndex == 2) ? 1 : 3);
                    if (count > 0) {
                        if (this.dialogActive) {
                            this.dialogCursor = (this.dialogCursor - 1 + count) % count;
                        }
                        else {
                            this.canvas.menu.cursor = (this.canvas.menu.cursor - 1 + count) % count;
                        }
                    }
                }
                else if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    final int count = this.dialogActive ? ((this.dialogOptions != null) ? this.dialogOptions.length : 0) : ((this.tabIndex == 2) ? 1 : 3);
                    if (count > 0) {
                        if (this.dialogActive) {
                            this.dialogCursor = (this.dialogCursor + 1) % count;
                        }
                        else {
                            this.canvas.menu.cursor = (this.canvas.menu.cursor + 1) % count;
                        }
                    }
                }
                if (KeyInput.isPressed(0x10000 | 0x400000)) {
                    KeyInput.clearKey();
                    if (!this.dialogActive) {
                        switch (this.tabIndex) {
                            case 0: {
                                // Slot 0 cannot be overwritten by hand, so a message dialog shows
                                // instead. The save at commitSlot also requires a cursor other
                                // than 0.
                                if (this.cursor == 0) {
                                    this.showDialog((byte)2, "\u6b64\u4e3a\u81ea\u52a8\u5b58\u6863\uff01", null);
                                    return;
                                }
                                this.showDialog((byte)0, null, GameText.archiveButtons);
                                return;
                            }
                            case 1: {
                                if (SaveData.slotIds[this.cursor] == -1) {
                                    this.showDialog((byte)2, "\u6ca1\u6709\u5b58\u6863", null);
                                    return;
                                }
                                this.showDialog((byte)0, null, GameText.readButtons);
                                return;
                            }
                            case 2: {
                                this.dialogActive = true;
                                this.showDialog((byte)0, null, GameText.confirmButtons);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    switch (this.tabIndex) {
                        case 0: {
                            // Saves only when a slot other than 0 is chosen and a dialog option
                            // other than 0 is chosen.
                            if (this.cursor != 0 && this.dialogCursor != 0) {
                                this.commitSlot(this.cursor);
                            }
                            break;
                        }
                        case 1: {
                            if (SaveData.slotIds[this.cursor] != -1) {
                                if (this.dialogCursor == 1) {
                                    // The slot is read before the party is rebuilt, so the party
                                    // list reflects the loaded roleStats: roles whose column 0 is
                                    // 1 are in the party.
                                    KeyInput.lastLoadResult = SaveData.readSlot(this.cursor);
                                    this.canvas.partyList.removeAllElements();
                                    for (int i = 0; i < SaveData.roleStats.length; ++i) {
                                        if (SaveData.roleStats[i][0] == 1) {
                                            this.canvas.partyList.addElement(new Byte((byte)i));
                                        }
                                    }
                                    KeyInput.setState((byte)2);
                                    this.canvas.mapScene.setMode(7);
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (this.dialogCursor == 1) {
                                // Before leaving, slot 0 is written when there is neither a
                                // current slot nor a filled slot 0, or when freshSave is set. The
                                // map is unloaded and the panel images are released before the
                                // title menu (state 8) is shown.
                                if ((SaveData.currentSlot == -1 && SaveData.slotIds[0] == -1) || GameMenuScreen.freshSave) {
                                    this.canvas.mapScene.saveGame();
                                    SaveData.loadSlot(0);
                                    SaveData.slotIds[0] = this.canvas.mapScene.mapId;
                                    SaveData.commitSlot(0);
                                    SaveData.commitData();
                                }
                                this.canvas.mapScene.unloadMap();
                                this.releaseImages();
                                KeyInput.setState((byte)0);
                                this.canvas.menu.setState(8);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every confirm made inside a dialog closes it, whatever option was chosen.
                    this.hideDialog();
                    return;
                }
                break;
            }
            case 26: {
                if (KeyInput.isPressed(8388608)) {
                    final int role = this.selectedRole;
                    KeyInput.clearKey();
                    this.setState(21);
                    this.canvas.menu.cursor = this.selectedSlot;
                    this.selectedRole = role;
                    return;
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    final int size = SaveData.equipBags[this.selectedRole][this.selectedSlot].size();
                    if (size > 0) {
                        this.canvas.menu.cursor = (this.canvas.menu.cursor - 1 + size) % size;
                    }
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    final int size = SaveData.equipBags[this.selectedRole][this.selectedSlot].size();
                    if (size > 0) {
                        this.canvas.menu.cursor = (this.canvas.menu.cursor + 1) % size;
                    }
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(0x10000 | 0x400000)) {
                    KeyInput.clearKey();
                    // An empty list ignores confirm.
                    if (SaveData.equipBags[this.selectedRole][this.selectedSlot].size() == 0) {
                        return;
                    }
                    if (this.dialogActive) {
                        this.hideDialog();
                        return;
                    }
                    final byte[] entry = (byte[])SaveData.equipBags[this.selectedRole][this.selectedSlot].elementAt(this.cursor);
                    final short requiredLevel = GameData.getStats(entry[0])[0];
                    // The role's roleStats column 1 must be at least column 0 of the piece's stats
                    // before it can be equipped. Otherwise a message dialog shows and nothing
                    // changes.
                    if (SaveData.roleStats[this.selectedRole][1] >= requiredLevel) {
                        final int role = this.selectedRole;
                        // The piece is moved before setState, and the role is restored after,
                        // since setState zeroes it.
                        this.moveItemToSlot(this.selectedRole, this.selectedSlot, this.cursor);
                        this.setState(21);
                        this.canvas.menu.cursor = this.selectedSlot;
                        this.selectedRole = role;
                        break;
                    }
                    this.showDialog((byte)2, "\u60a8\u7684\u7ea7\u522b\u4e0d\u591f\uff0c\u4e0d\u80fd\u4f7f\u7528\u8be5\u88c5\u5907\uff01", null);
                    return;
                }
                break;
            }
            case 27: {
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    if (this.dialogActive) {
                        this.hideDialog();
                        return;
                    }
                    this.closeWithResult(false);
                    return;
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    final int count = this.dialogActive ? GameText.buyCancelButtons.length : this.itemCounts.length;
                    if (count > 0) {
                        if (this.dialogActive) {
                            this.dialogCursor = (this.dialogCursor - 1 + count) % count;
                        }
                        else {
                            this.cursor = (this.cursor - 1 + count) % count;
                        }
                    }
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    final int count = this.dialogActive ? GameText.buyCancelButtons.length : this.itemCounts.length;
                    if (count > 0) {
                        if (this.dialogActive) {
                            this.dialogCursor = (this.dialogCursor + 1) % count;
                        }
                        else {
                            this.cursor = (this.cursor + 1) % count;
                        }
                    }
                    Effects.playSound();
                    return;
                }
                if (KeyInput.isPressed(16384)) {
                    KeyInput.clearKey();
                    if (!this.dialogActive) {
                        // The quantity cycles modulo limit. Buying allows 0 to 9. Selling allows 0
                        // up to the owned count; for example, owning 3 gives limit 4 and values 0,
                        // 1, 2, 3. An empty list gives limit 0 and leaves the quantity alone,
                        // which avoids a modulo by zero.
                        final int limit = (this.shopMode == 0) ? 10 : ((this.itemCounts.length > 0) ? this.itemCounts[this.cursor] + 1 : 0);
                        if (limit > 0) {
                            this.sellCounts[this.cursor] = (this.sellCounts[this.cursor] - 1 + limit) % limit;
                        }
                        short[] ids = null;
                        if (this.shopMode == 0) {
                            switch (this.itemCategory) {
                                case 0: {
                                    ids = GameData.weaponIds;
                                    break;
                                }
                                case 1: {
                                    ids = GameData.armorIds;
                                    break;
                                }
                                case 2: {
                                    ids = GameData.itemIds;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        else {
                            ids = this.shopItems;
                        }
                        // The total is rebuilt from every row after each change, not adjusted by
                        // the one row that moved.
                        this.totalPrice = 0;
                        for (int i = 0; i < ids.length; ++i) {
                            final short[] stats = GameData.getStats(ids[i]);
                            if (this.shopMode == 0) {
                                this.totalPrice += stats[10] * this.sellCounts[i];
                            }
                            else {
                                // The sell price is halved before multiplying, with integer
                                // division. A price of 25 sells for 12 each, so 3 of them give 36.
                                this.totalPrice += stats[10] / 2 * this.sellCounts[i];
                            }
                        }
                        return;
                    }
                    break;
                }
                if (KeyInput.isPressed(32768)) {
                    KeyInput.clearKey();
                    if (!this.dialogActive) {
                        // Same quantity limits as the left key, counting up instead of down.
                        final int limit = (this.shopMode == 0) ? 10 : ((this.itemCounts.length > 0) ? this.itemCounts[this.cursor] + 1 : 0);
                        if (limit > 0) {
                            this.sellCounts[this.cursor] = (this.sellCounts[this.cursor] + 1) % limit;
                        }
                        short[] ids = null;
                        if (this.shopMode == 0) {
                            switch (this.itemCategory) {
                                case 0: {
                                    ids = GameData.weaponIds;
                                    break;
                                }
                                case 1: {
                                    ids = GameData.armorIds;
                                    break;
                                }
                                case 2: {
                                    ids = GameData.itemIds;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        else {
                            ids = this.shopItems;
                        }
                        this.totalPrice = 0;
                        for (int i = 0; i < ids.length; ++i) {
                            final short[] stats = GameData.getStats(ids[i]);
                            if (this.shopMode == 0) {
                                this.totalPrice += stats[10] * this.sellCounts[i];
                            }
                            else {
                                this.totalPrice += stats[10] / 2 * this.sellCounts[i];
                            }
                        }
                        return;
                    }
                    break;
                }
                if (KeyInput.isPressed(4259840)) {
                    KeyInput.clearKey();
                    // In shopMode 0 goods are bought at full price and paid for. In shopMode 1
                    // they are sold at half price and credited.
                    if (this.shopMode == 0) {
                        if (this.totalPrice == 0) {
                            return;
                        }
                        // When the total exceeds the money held, a first confirm opens a dialog.
                        // Confirming option 0 of that dialog (with freshSave false) switches to
                        // the send-offer text in state 29. The state is set directly rather than
                        // through setState, so the shop lists and cursor survive the detour and
                        // state 29 can return to 27.
                        if (this.totalPrice > SaveData.money) {
                            if (this.canvas.menu.dialogActive) {
                                if (!GameMenuScreen.freshSave && this.dialogCursor == 0) {
                                    // confirmAction 0 makes the confirm key in state 29 go on to
                                    // the sending screen, state 32.
                                    this.state = 29;
                                    this.confirmAction = 0;
                                    // The message is filled with the current send count and the
                                    // sends still missing. For example, with threshold 3 and count
                                    // 2, it gets 2 and 1.
                                    this.dialogText = MenuCursor.format(GameText.moneyMessage, 0, SaveData.sendCounts[GameMenuScreen.sendSlot], GameMenuScreen.sendThreshold - SaveData.sendCounts[GameMenuScreen.sendSlot]);
                                }
                                this.hideDialog();
                                return;
                            }
                            if (GameMenuScreen.freshSave) {
                                this.showDialog((byte)2, "\u94f6\u4e24\u4e0d\u591f\uff01", GameText.buyCancelButtons);
                                return;
                            }
                            this.showDialog((byte)1, "\u60a8\u6ca1\u6709\u8db3\u591f\u7684\u94f6\u4e24\uff0c\u9700\u8981\u8d2d\u4e70\u5417\uff1f", GameText.buyCancelButtons);
                            return;
                        }
                        if (this.dialogActive) {
                            if (this.dialogCursor == 0) {
                                // Money is deducted before commitPurchase for the same reason: the
                                // rebuild through loadBuyList resets totalPrice to zero.
                                SaveData.money -= this.totalPrice;
                                this.commitPurchase(this.itemCategory);
                            }
                            this.hideDialog();
                            return;
                        }
                        this.showDialog((byte)1, "\u60a8\u786e\u8ba4\u8d2d\u4e70\u6240\u9009\u7269\u54c1\u5417\uff1f", GameText.buyCancelButtons);
                        return;
                    }
                    if (this.shopItems.length == 0) {
                        return;
                    }
                    if (this.dialogActive) {
                        if (this.dialogCursor == 0) {
                            // Money must be added before commitSellCounts. That call reloads the
                            // list, and the reload zeroes totalPrice.
                            SaveData.money += this.canvas.menu.totalPrice;
                            this.canvas.menu.commitSellCounts(this.itemCategory);
                        }
                        this.hideDialog();
                        return;
                    }
                    this.canvas.menu.showDialog((byte)1, "\u60a8\u786e\u5b9a\u51fa\u552e\u6240\u9009\u7269\u54c1\u5417\uff1f", GameText.sellCancelButtons);
                    return;
                }
                break;
            }
            case 28: {
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.setState((byte)2);
                    this.canvas.mapScene.setMode(0);
                    return;
                }
                break;
            }
            case 29: {
                // 0x400000 accepts the pending action and 0x800000 goes back to the shop. Both
                // clear confirmAction only on acceptance.
                if (KeyInput.isPressed(4194304)) {
                    KeyInput.clearKey();
                    switch (this.confirmAction) {
                        case 0: {
                            this.setState(32);
                            MapScene.refreshAudio();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.confirmAction = -1;
                    this.dialogText = null;
                }
                else if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    this.setState(27);
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    MenuCursor.moveTo(MenuCursor.getIndex() - 1, false);
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    MenuCursor.moveTo(MenuCursor.getIndex() - 1, true);
                }
                break;
            }
            case 30: {
                if (KeyInput.isPressed(8388608)) {
                    this.setState(8);
                    return;
                }
                break;
            }
            case 31: {
                if (KeyInput.isPressed(8388608)) {
                    KeyInput.clearKey();
                    this.closeWithResult(true);
                    return;
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.clearKey();
                    MenuCursor.moveTo(MenuCursor.getIndex() - 1, false);
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.clearKey();
                    MenuCursor.moveTo(MenuCursor.getIndex() - 1, true);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * true returns to map menu 0 with the saved cursor restored. false enters map mode 1 instead.
     */
    private void closeWithResult(final boolean exitMenu) {
        KeyInput.setState((byte)2);
        if (exitMenu) {
            this.canvas.mapScene.enterMenu((byte)0);
            this.canvas.menu.cursor = this.savedCursor;
            return;
        }
        this.canvas.mapScene.enterMode((byte)1);
    }

    /**
     * Entering a state resets cursor, tabIndex and selectedRole to 0, clears the pending key and
     * resets MenuCursor. Callers that must keep the role or the cursor set it again after this
     * call. selectedSlot, scroll positions and dialog fields are left untouched.
     */
    public final void setState(final int state) {
        this.cursor = 0;
        this.tabIndex = 0;
        this.selectedRole = 0;
        this.state = state;
        KeyInput.clearKey();
        MenuCursor.reset();
        Effects.playSound();
    }

    public final void paint(final Graphics g) {
        switch (this.state) {
            case 0: {
                return;
            }
            case 1: {
                // (screenWidth - slotWidth) >> 1, because shift binds looser than minus. With a
                // height of 208, each of the three slots is 56 px, spaced 60 px apart.
                drawFramePanel(g, 2445382, this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth, this.screenHeight, 1);
                final int slotWidth = (this.screenWidth << 2) / 5;
                final int slotX = this.screenWidth - slotWidth >> 1;
                int slotY = 10;
                final int slotHeight = (this.screenHeight - 10 - 20 - 8) / 3;
                for (int i = 0; i < 3; ++i) {
                    if (i == this.cursor) {
                        drawRoundedPanel(g, 16709294, 0, slotX, slotY, slotWidth, slotHeight, 5);
                        g.setColor(0);
                    }
                    else {
                        drawRoundedPanel(g, 5789013, 0, slotX, slotY, slotWidth, slotHeight, 5);
                        g.setColor(16777215);
                    }
                    g.setFont(this.normalFont);
                    final int mapIndex = SaveData.slotIds[i];
                    String label;
                    if (mapIndex == -1) {
                        label = "\u7a7a";
                    }
                    else {
                        label = GameData.mapNames[mapIndex] + "~" + SaveData.slotLabels[i];
                    }
                    // The clip keeps a long label inside its slot row and is reset right after.
                    g.setClip(0, slotY, this.screenWidth, slotHeight);
                    this.centerTextBox.drawText(g, this.screenWidth >> 1, slotHeight >> 1, label, 1025);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    slotY += slotHeight + 4;
                }
                this.paintConfirmButtons(g, true, true);
                if (this.dialogActive) {
                    this.paintDialogBox(g, this.screenWidth >> 1, this.screenHeight >> 1, 80);
                    return;
                }
                break;
            }
            case 2: {
                return;
            }
            case 3: {
                this.paintDialogPage(g, "\u6e38\u620f\u4ecb\u7ecd:~\u4e0d\u7ecf\u610f\u95f4\u8d70\u4e0a\u4e86\u9a71\u9b54\u7684\u9053\u8def\uff0c\u80cc\u8d1f\u8d77\u9a71\u9b54\u7684\u91cd\u4efb\uff01\u539f\u672c\u548c\u8c10\u7684\u4e16\u754c\u88ab\u7834\u574f\uff0c\u4ece\u6b64\uff0c\u751f\u6d3b\u5145\u6ee1\u6311\u6218\u4e0e\u8003\u9a8c\u3002\u4f20\u8bf4\uff0c\u552f\u6709\u96c6\u9f50\u82cd\u7384\u5b9d\u9274\u624d\u80fd\u53cd\u6297\u5f02\u9b54\u7684\u7edf\u6cbb\u3001\u62b5\u5fa1\u9b54\u65cf\u8840\u52ab\u3001\u5e73\u606f\u5bb6\u65cf\u7684\u53db\u4e71\u3002\u52a0\u5165\u5427\uff01\u4f60\u5c31\u662f\u8fd9\u573a\u6218\u4e89\u7684\u82f1\u96c4\uff01\u5929\u5c06\u964d\u5927\u4efb\u4e8e\u65af\u4eba\u4e5f\uff01\u4f60\u600e\u6562\u62d2\u7edd!~~\u4f7f\u7528\u89c4\u5219:~\u5f00\u59cb\u6e38\u620f\uff0c\u8fdb\u5165\u4ee5\u540e\u5f00\u59cb\u6b63\u5f0f\u8fdb\u884c\u6e38\u620f\u3002\u7b2c\u4e00\u6b21\u8fdb\u5165\u5f00\u59cb\u6e38\u620f\uff0c\u4f1a\u51fa\u73b0\u5f00\u573a\u52a8\u753b\u4e0e\u5267\u60c5\u3002\u6309\u201c\u8df3\u8fc7\u201d\u952e\u53ef\u4ee5\u8d8a\u8fc7\u5f00\u573a\u5267\u60c5\u4ecb\u7ecd\uff0c\u76f4\u63a5\u8fdb\u5165\u6e38\u620f\u3002\u6e38\u620f\u7ed3\u675f\u540e\uff0c\u53ef\u4f7f\u7528\u81ea\u52a8\u5b58\u6863\uff0c\u9700\u6b63\u5e38\u9000\u51fa\u6e38\u620f\u3002\u6e38\u620f\u7ed3\u675f\u540e\uff0c\u53ef\u624b\u52a8\u4e3a\u5f53\u524d\u8fdb\u5ea6\u5b58\u6863\u3002\u518d\u6b21\u8fdb\u5165\u6e38\u620f\u65f6\uff0c\u9009\u62e9\u201c\u8ffd\u5fc6\u524d\u5c18\u201d\u53ef\u4ee5\u9009\u62e9\u4e4b\u524d\u8fdb\u884c\u7684\u4efb\u610f\u4e00\u4e2a\u5b58\u6863\u5904\u8fdb\u5165\u3002\u8fdb\u5165\u83dc\u5355\u9875\u9762\uff0c\u5de6\u53f3\u79fb\u52a8\u9009\u9879\uff0c\u6309\u786e\u5b9a\u8fdb\u5165\u6240\u9009\u529f\u80fd\u3002~~\u3010\u6309\u952e\u63a7\u5236\u3011~~\u79fb\u52a8\uff1a~\u65b9\u5411\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u6216\u6570\u5b57\u952e2\u30014\u30016\u30018~~\u5bf9\u8bdd\u3001\u9009\u5b9a\u6216\u653b\u51fb\uff1a~\u786e\u5b9a\u952e\u6216\u6570\u5b57\u952e5~~\u7cfb\u7edf\u83dc\u5355\uff1a~\u5de6\u8f6f\u952e\u6216\u6570\u5b57\u952e1~~\u589e\u503c\u83dc\u5355\uff1a~\u53f3\u8f6f\u952e\u6216\u6570\u5b57\u952e3~~\u5267\u60c5\u53ca\u4efb\u52a1\u63d0\u793a\uff1a~\u6570\u5b57\u952e7~~\u6c34\u6676\u7f69\u4f7f\u7528\uff1a~\u6570\u5b57\u952e9");
                return;
            }
            case 4: {
                this.paintDialogPage(g, "\u6e38\u620f\u540d\u79f0\uff1a~\u82cd\u7384\u5b9d\u9274~~\u7248\u672c\u53f7\uff1a~v1.0.0~~\u5f00\u53d1\u5546\uff1a~\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4~~\u5ba2\u670d\u7535\u8bdd\uff1a~000-00000000");
                this.paintConfirmButtons(g, false, true);
                return;
            }
            case 5: {
                return;
            }
            case 6:
            case 7: {
                g.setColor(16711935);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                return;
            }
            case 8: {
                if (this.bgImage == null) {
                    this.bgImage = ResourceLoader.loadImage("bg");
                }
                if (this.arrowAnim == null) {
                    this.arrowAnim = new Sprite("arrow.bin", "arrow.png");
                    this.arrowAnim.load(true);
                }
                this.fillBand(g, 9174267, 0, this.screenHeight);
                g.drawImage(this.bgImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                Sprite.draw(g, this.arrowAnim, KeyInput.screenWidth >> 1, 182, 0);
                g.setColor(0);
                g.setFont(this.boldFont);
                // The label is centered at the fixed y of 182, on the arrow sprite.
                g.drawString(GameText.menuItems[this.menuOptions[this.cursor]], KeyInput.screenWidth - this.boldFont.stringWidth(GameText.menuItems[this.menuOptions[this.cursor]]) >> 1, 182 - this.boldFont.getHeight() / 2, 0);
                return;
            }
            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
                // The first paint only loads the sprite, and drawing starts on the next paint.
                // Once the sprite has finished, it is released and the main menu opens.
                if (this.laohujiAnim == null) {
                    System.out.println(11111111);
                    this.laohujiAnim = new Sprite("laohuji.bin", "laohuji.png");
                    this.laohujiAnim.load(true);
                }
                else {
                    final int centerX = KeyInput.screenWidth >> 1;
                    final int centerY = KeyInput.screenHeight >> 1;
                    Sprite.draw(g, this.laohujiAnim, centerX, centerY, 0);
                }
                if (this.laohujiAnim.finished) {
                    this.laohujiAnim = null;
                    this.setState(8);
                }
                return;
            }
            case 10: {
                g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
                g.setColor(1841947);
                g.fillRect(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
                if (this.watermarkImage == null) {
                    this.watermarkImage = ResourceLoader.loadImage("shuiyin.png");
                }
                g.drawImage(this.watermarkImage, KeyInput.screenWidth >> 1, KeyInput.screenHeight >> 1, 3);
                g.setFont(this.normalFont);
                g.setColor(16777215);
                final String noLabel = "\u5426";
                final String yesLabel = "\u662f";
                final int color = 16777215;
                g.setFont(this.normalFont);
                g.setColor(color);
                // Anchor 36 is LEFT | BOTTOM and 40 is RIGHT | BOTTOM.
                g.drawString(yesLabel, 2, KeyInput.screenHeight, 36);
                g.drawString(noLabel, KeyInput.screenWidth - 2, KeyInput.screenHeight, 40);
                g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", KeyInput.screenWidth - this.normalFont.stringWidth("\u786e\u8ba4\u9000\u51fa\uff1f") >> 1, KeyInput.screenHeight / 2 - this.normalFont.getHeight(), 0);
                return;
            }
            case 11: {
                if (this.channelImage == null) {
                    this.channelImage = ResourceLoader.loadImage("channel.png");
                }
                g.setColor(16777215);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // A failed image load leaves the plain fill.
                if (this.channelImage != null) {
                    g.drawImage(this.channelImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                }
                return;
            }
            case 12: {
                if (this.channelImage == null) {
                    this.channelImage = ResourceLoader.loadImage("mb_logo.png");
                }
                g.setColor(16777215);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.channelImage != null) {
                    g.drawImage(this.channelImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                }
                return;
            }
            case 13: {
                this.fillBand(g, 0, 0, this.screenHeight);
                g.setColor(16777215);
                g.setFont(this.normalFont);
                return;
            }
            case 14: {
                if (this.channelImage == null) {
                    this.channelImage = ResourceLoader.loadImage("splash.png");
                }
                g.setColor(0);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.channelImage != null) {
                    g.drawImage(this.channelImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                }
                g.setColor(16777215);
                // In a cycle of 10 paints, the prompt shows for 6 and hides for 4.
                if (++this.splashFrame <= 6) {
                    g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", this.screenWidth >> 1, this.screenHeight - this.screenHeight / 4, 33);
                    break;
                }
                if (this.splashFrame > 9) {
                    this.splashFrame = 0;
                }
                return;
            }
            case 20: {
                this.canvas.menu.paintRoleStatus(g);
                return;
            }
            case 21: {
                this.canvas.menu.paintEquipSlots(g, SaveData.equipIds[this.selectedRole]);
                if (this.canvas.menu.dialogActive) {
                    this.canvas.menu.paintDialogBox(g, this.screenWidth >> 1, this.screenHeight >> 1, 120);
                    return;
                }
                break;
            }
            case 22: {
                this.canvas.menu.paintEquipList(g, SaveData.equipEffects[this.selectedRole]);
                return;
            }
            case 23: {
                // Tab 2 shows an empty list.
                Vector filtered = null;
                switch (this.tabIndex) {
                    case 0: {
                        filtered = SaveData.itemBag;
                        break;
                    }
                    case 1: {
                        filtered = this.filteredItems;
                        break;
                    }
                    case 2: {
                        filtered = new Vector();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.paintStorageList(g, filtered);
                if (this.usingItem) {
                    this.paintUseTarget(g, this.useMode);
                    return;
                }
                break;
            }
            case 24: {
                if (SaveData.currentQuest == -1) {
                    this.paintMessage(g, "\u5f53\u524d\u6ca1\u6709\u4efb\u52a1\uff01");
                    return;
                }
                this.paintMessage(g, GameData.questTexts[SaveData.currentQuest]);
                return;
            }
            case 25: {
                this.canvas.menu.paintOptionList(g, GameText.exitButtons);
                if (this.dialogActive) {
                    this.paintDialogBox(g, this.screenWidth >> 1, this.screenHeight >> 1, 120);
                    return;
                }
                break;
            }
            case 26: {
                this.canvas.menu.paintItemInfoList(g, SaveData.equipBags[this.selectedRole][this.selectedSlot]);
                if (this.canvas.menu.dialogActive) {
                    this.canvas.menu.paintDialogBox(g, this.screenWidth >> 1, this.screenHeight >> 1, 120);
                    return;
                }
                break;
            }
            case 27: {
                if (this.shopMode == 1) {
                    this.paintShopList(g, this.shopMode, this.shopItems, this.itemCounts);
                }
                else {
                    switch (this.itemCategory) {
                        case 0: {
                            this.paintShopList(g, this.shopMode, GameData.weaponIds, this.itemCounts);
                            break;
                        }
                        case 1: {
                            this.paintShopList(g, this.shopMode, GameData.armorIds, this.itemCounts);
                            break;
                        }
                        case 2: {
                            this.paintShopList(g, this.shopMode, GameData.itemIds, this.itemCounts);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (this.dialogActive) {
                    this.paintDialogBox(g, this.screenWidth >> 1, 120, 150);
                    return;
                }
                break;
            }
            case 28: {
                this.paintStory(g, "\u4e00\u4e2a\u4e0e\u4fd7\u4e16\u683c\u683c\u4e0d\u5165\u7684\u5e73\u51e1\u4eba......~~\u5374\u662f\u201c\u82cd\u7384\u5b9d\u9274\u201d\u7684\u6709\u7f18\u4e4b\u4eba......~~\u4e0d\u7ecf\u610f\u4e4b\u95f4\u8d70\u8fdb\u9a71\u9b54\u4e16\u754c\uff0c~~\u4ece\u6b64\uff0c\u4ed6\u7684\u751f\u6d3b\u53d8\u5f97\u5982\u6b64\u98a0\u7c38\u574e\u5777\uff0c~~\u6574\u4e2a\u4e16\u754c\u7684\u547d\u8fd0\u4e5f\u56e0\u4e3a\u4ed6\u800c\u4e3a\u4e4b\u6539\u53d8......~~\u53cd\u6297\u5f02\u9b54\u7edf\u6cbb~~\u62b5\u5fa1\u9b54\u65cf\u8840\u52ab~~\u5e73\u606f\u5bb6\u65cf\u53db\u4e71......~~\u5176\u4e2d\uff0c\u6709\u8574\u542b\u53e4\u8001\u6587\u5316\u7684\u5947\u95e8\u9635\u6cd5......~~\u6709\u60ca\u5fc3\u52a8\u9b44\u7684\u6597\u6cd5\u573a\u666f......~~\u6709\u4ee4\u4eba\u532a\u5937\u6240\u601d\u7684\u865a\u5e7b\u5f02\u5883......~~\u6709\u8ba9\u4eba\u5fc3\u9a70\u795e\u5f80\u7684\u63a2\u7d22\u65c5\u884c......~~\u5f53\u7136,\u8fd8\u6709\u60b2\u6b22\u79bb\u5408\u7684\u60c5\u611f\u6545\u4e8b......~~\u8fd9\u5c31\u662f--\u82cd\u7384\u5b9d\u9274!");
                return;
            }
            case 29: {
                this.paintTextBox(g, this.dialogText);
                return;
            }
            case 30: {
                this.paintStory(g, "\u5c31\u8fd9\u6837~~\u5145\u6ee1\u6124\u6012\u7684\u51cc\u6db5\u67cf\u6ca1\u6709\u8f9c\u8d1f\u5927\u5bb6\u7684\u671f\u671b\uff0c~~\u4eb2\u624b\u6740\u6b7b\u4e86\u6050\u6016\u7684\u5f02\u9b54\u3002~~\u4f46\u4ed6\u7684\u5fc3\u4e2d\u5e76\u6ca1\u6709\u8fc7\u591a\u7684\u559c\u60a6\uff0c~~\u56e0\u4e3a\u5728\u8fd9\u573a\u9664\u9b54\u7684\u6218\u4e89\u4e2d\uff0c~~\u7236\u4eb2\u6c38\u8fdc\u5730\u79bb\u5f00\u4e86\u4ed6...");
                return;
            }
            case 31: {
                this.paintDialogPage(g, "\u6e38\u620f\u4ecb\u7ecd:~\u4e0d\u7ecf\u610f\u95f4\u8d70\u4e0a\u4e86\u9a71\u9b54\u7684\u9053\u8def\uff0c\u80cc\u8d1f\u8d77\u9a71\u9b54\u7684\u91cd\u4efb\uff01\u539f\u672c\u548c\u8c10\u7684\u4e16\u754c\u88ab\u7834\u574f\uff0c\u4ece\u6b64\uff0c\u751f\u6d3b\u5145\u6ee1\u6311\u6218\u4e0e\u8003\u9a8c\u3002\u4f20\u8bf4\uff0c\u552f\u6709\u96c6\u9f50\u82cd\u7384\u5b9d\u9274\u624d\u80fd\u53cd\u6297\u5f02\u9b54\u7684\u7edf\u6cbb\u3001\u62b5\u5fa1\u9b54\u65cf\u8840\u52ab\u3001\u5e73\u606f\u5bb6\u65cf\u7684\u53db\u4e71\u3002\u52a0\u5165\u5427\uff01\u4f60\u5c31\u662f\u8fd9\u573a\u6218\u4e89\u7684\u82f1\u96c4\uff01\u5929\u5c06\u964d\u5927\u4efb\u4e8e\u65af\u4eba\u4e5f\uff01\u4f60\u600e\u6562\u62d2\u7edd!~~\u4f7f\u7528\u89c4\u5219:~\u5f00\u59cb\u6e38\u620f\uff0c\u8fdb\u5165\u4ee5\u540e\u5f00\u59cb\u6b63\u5f0f\u8fdb\u884c\u6e38\u620f\u3002\u7b2c\u4e00\u6b21\u8fdb\u5165\u5f00\u59cb\u6e38\u620f\uff0c\u4f1a\u51fa\u73b0\u5f00\u573a\u52a8\u753b\u4e0e\u5267\u60c5\u3002\u6309\u201c\u8df3\u8fc7\u201d\u952e\u53ef\u4ee5\u8d8a\u8fc7\u5f00\u573a\u5267\u60c5\u4ecb\u7ecd\uff0c\u76f4\u63a5\u8fdb\u5165\u6e38\u620f\u3002\u6e38\u620f\u7ed3\u675f\u540e\uff0c\u53ef\u4f7f\u7528\u81ea\u52a8\u5b58\u6863\uff0c\u9700\u6b63\u5e38\u9000\u51fa\u6e38\u620f\u3002\u6e38\u620f\u7ed3\u675f\u540e\uff0c\u53ef\u624b\u52a8\u4e3a\u5f53\u524d\u8fdb\u5ea6\u5b58\u6863\u3002\u518d\u6b21\u8fdb\u5165\u6e38\u620f\u65f6\uff0c\u9009\u62e9\u201c\u8ffd\u5fc6\u524d\u5c18\u201d\u53ef\u4ee5\u9009\u62e9\u4e4b\u524d\u8fdb\u884c\u7684\u4efb\u610f\u4e00\u4e2a\u5b58\u6863\u5904\u8fdb\u5165\u3002\u8fdb\u5165\u83dc\u5355\u9875\u9762\uff0c\u5de6\u53f3\u79fb\u52a8\u9009\u9879\uff0c\u6309\u786e\u5b9a\u8fdb\u5165\u6240\u9009\u529f\u80fd\u3002~~\u3010\u6309\u952e\u63a7\u5236\u3011~~\u79fb\u52a8\uff1a~\u65b9\u5411\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u6216\u6570\u5b57\u952e2\u30014\u30016\u30018~~\u5bf9\u8bdd\u3001\u9009\u5b9a\u6216\u653b\u51fb\uff1a~\u786e\u5b9a\u952e\u6216\u6570\u5b57\u952e5~~\u7cfb\u7edf\u83dc\u5355\uff1a~\u5de6\u8f6f\u952e\u6216\u6570\u5b57\u952e1~~\u589e\u503c\u83dc\u5355\uff1a~\u53f3\u8f6f\u952e\u6216\u6570\u5b57\u952e3~~\u5267\u60c5\u53ca\u4efb\u52a1\u63d0\u793a\uff1a~\u6570\u5b57\u952e7~~\u6c34\u6676\u7f69\u4f7f\u7528\uff1a~\u6570\u5b57\u952e9");
                return;
            }
            case 32: {
                this.paintSending(g);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Flattens one category of owned goods into the parallel arrays shopItems (ids) and itemCounts
     * (stack sizes). Category 0 takes every role's bag slots from 1 up, category 1 takes every
     * role's slot 0, and category 2 takes the item bag. Ids and counts are copied out as values,
     * so later bag changes do not show here until the list is reloaded.
     */
    public final void loadSellList(final byte category) {
        this.shopItems = null;
        this.itemCounts = null;
        final Vector vector = new Vector();
        switch (category) {
            case 0: {
                for (int i = 0; i < SaveData.equipBags.length; ++i) {
                    for (int j = 1; j < SaveData.equipBags[i].length; ++j) {
                        for (int k = 0; k < SaveData.equipBags[i][j].size(); ++k) {
                            vector.addElement(SaveData.equipBags[i][j].elementAt(k));
                        }
                    }
                }
                this.shopItems = new short[vector.size()];
                this.itemCounts = new byte[vector.size()];
                for (int i = 0; i < this.shopItems.length; ++i) {
                    final byte[] entry = (byte[])vector.elementAt(i);
                    this.shopItems[i] = entry[0];
                    this.itemCounts[i] = entry[1];
                }
                break;
            }
            case 1: {
                for (int i = 0; i < SaveData.equipBags.length; ++i) {
                    for (int j = 0; j < SaveData.equipBags[i][0].size(); ++j) {
                        vector.addElement(SaveData.equipBags[i][0].elementAt(j));
                    }
                }
                this.shopItems = new short[vector.size()];
                this.itemCounts = new byte[vector.size()];
                for (int i = 0; i < this.shopItems.length; ++i) {
                    final byte[] entry = (byte[])vector.elementAt(i);
                    this.shopItems[i] = entry[0];
                    this.itemCounts[i] = entry[1];
                }
                break;
            }
            case 2: {
                for (int i = 0; i < SaveData.itemBag.size(); ++i) {
                    vector.addElement(SaveData.itemBag.elementAt(i));
                }
                this.shopItems = new short[vector.size()];
                this.itemCounts = new byte[vector.size()];
                for (int i = 0; i < this.shopItems.length; ++i) {
                    final byte[] entry = (byte[])vector.elementAt(i);
                    this.shopItems[i] = entry[0];
                    this.itemCounts[i] = entry[1];
                }
                break;
            }
            default: {
                break;
            }
        }
        // Every row starts at zero chosen and the total is cleared.
        this.resetSellCounts(this.itemCounts.length);
        if (this.shopMode == 1) {
            this.cursor = 0;
        }
    }

    /**
     * Writes the chosen sell quantities back into the bags. It walks the bags in exactly the order
     * loadSellList used, so index N here is row N of itemCounts and sellCounts. Changing either
     * traversal alone would sell the wrong stacks. Afterwards the list is rebuilt, which also
     * zeroes sellCounts and totalPrice.
     */
    private void commitSellCounts(final byte category) {
        int index = 0;
        switch (category) {
            case 0: {
                for (int i = 0; i < SaveData.equipBags.length; ++i) {
                    for (int j = 1; j < SaveData.equipBags[i].length; ++j) {
                        for (int k = 0; k < SaveData.equipBags[i][j].size(); ++k) {
                            final byte[] entry = (byte[])SaveData.equipBags[i][j].elementAt(k);
                            // Every row advances index, including removed ones, because the counts
                            // arrays still hold the rows as they were loaded. For example, with
                            // loaded counts {3, 1} and sold {1, 1}, the first stack becomes 2 and
                            // the second is removed.
                            final byte remaining = (byte)(this.itemCounts[index] - this.sellCounts[index]);
                            if (remaining == 0) {
                                SaveData.equipBags[i][j].removeElementAt(k);
                                // Stepping k back after removeElementAt keeps the element that
                                // slid into position k from being skipped.
                                --k;
                            }
                            else {
                                entry[1] = remaining;
                            }
                            ++index;
                        }
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0; i < SaveData.equipBags.length; ++i) {
                    for (int j = 0; j < SaveData.equipBags[i][0].size(); ++j) {
                        final byte[] entry = (byte[])SaveData.equipBags[i][0].elementAt(j);
                        final byte remaining = (byte)(this.itemCounts[index] - this.sellCounts[index]);
                        // In this category, any remainder at or below zero removes the row.
                        if (remaining <= 0) {
                            SaveData.equipBags[i][0].removeElementAt(j);
                            --j;
                        }
                        else {
                            entry[1] = remaining;
                        }
                        ++index;
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < SaveData.itemBag.size(); ++i) {
                    final byte[] entry = (byte[])SaveData.itemBag.elementAt(i);
                    final byte remaining = (byte)(this.itemCounts[index] - this.sellCounts[index]);
                    if (remaining == 0) {
                        SaveData.itemBag.removeElementAt(i);
                        --i;
                    }
                    else {
                        entry[1] = remaining;
                    }
                    ++index;
                }
                break;
            }
            default: {
                break;
            }
        }
        this.loadSellList(category);
    }

    private void paintStory(final Graphics g, final String text) {
        this.fillBand(g, 0, 0, this.screenHeight);
        g.setClip(10, 5, this.screenWidth - 20, this.screenHeight - 30);
        Effects.drawWrappedText(g, text, this.normalFont, 16777215);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        final String skipLabel = "\u8df3\u8fc7";
        final int color = 16777215;
        g.setFont(this.normalFont);
        g.setColor(color);
        g.drawString(skipLabel, KeyInput.screenWidth - 2, KeyInput.screenHeight, 40);
    }

    private void paintDialogPage(final Graphics g, final String s) {
        this.fillBand(g, 0, 0, this.screenHeight);
        this.paintBackground(g);
        this.paintMessageBox(g, s);
        this.paintConfirmButtons(g, false, true);
    }

    private void paintMessageBox(final Graphics g, final String text) {
        int upArrowY = 0;
        int downArrowY = 0;
        if (text != null) {
            final int boxWidth = KeyInput.screenWidth - 20;
            final int boxHeight = KeyInput.screenHeight - 50;
            upArrowY = 20;
            downArrowY = boxHeight + 25;
            short[] box;
            // Box 0 is built from the text only when getBox(0) is null. Later calls draw the
            // existing box, so different text needs the box cleared first.
            if ((box = MenuCursor.getBox(0)) == null) {
                MenuCursor.createBox(text, 10, 25, boxWidth, boxHeight, 0, 0, 2050, 2, 0, 5, this.textBox, false);
                box = MenuCursor.getBox(0);
            }
            box[11] = 1;
            MenuCursor.drawBox(g, 0);
            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
        }
        // Box state 1 adds the up arrow, 2 the down arrow, and 3 both.
        if (MenuCursor.getBoxState(0) == 1) {
            drawArrow(g, 5, 16777215, 1, KeyInput.screenWidth >> 1, upArrowY);
        }
        if (MenuCursor.getBoxState(0) == 2) {
            drawArrow(g, 5, 16777215, 2, KeyInput.screenWidth >> 1, downArrowY);
        }
        if (MenuCursor.getBoxState(0) == 3) {
            drawArrow(g, 5, 16777215, 1, KeyInput.screenWidth >> 1, upArrowY);
            drawArrow(g, 5, 16777215, 2, KeyInput.screenWidth >> 1, downArrowY);
        }
    }

    private void paintConfirmButtons(final Graphics g, final boolean showConfirm, final boolean showCancel) {
        if (this.confirmImage == null) {
            this.confirmImage = ResourceLoader.loadImage("queding");
        }
        if (this.cancelImage == null) {
            this.cancelImage = ResourceLoader.loadImage("quxiao");
        }
        if (showConfirm) {
            g.drawImage(this.confirmImage, 3, this.screenHeight - 3, 36);
        }
        g.drawImage(this.cancelImage, this.screenWidth - 3, this.screenHeight - 3, 40);
    }

    public final void fillBand(final Graphics g, final int color, final int y, final int height) {
        g.setColor(color);
        g.fillRect(0, y, this.screenWidth, height);
    }

    /**
     * Loads each image only while its field is null. Portraits are kept by role number in an array
     * of 4 and loaded as r<role>.png.
     */
    private void loadImages() {
        for (int i = 0; i < this.canvas.partyList.size(); ++i) {
            if (this.rolePortraits == null) {
                this.rolePortraits = new Image[4];
            }
            final int role = Integer.parseInt(this.canvas.partyList.elementAt(i).toString());
            if (this.rolePortraits[role] == null) {
                this.rolePortraits[role] = ResourceLoader.loadImage("r" + role + ".png");
            }
        }
        if (this.numberImage == null) {
            this.numberImage = ResourceLoader.loadImage("num");
        }
        if (this.zi4Image == null) {
            this.zi4Image = ResourceLoader.loadImage("zi4");
        }
        if (this.zi5Image == null) {
            this.zi5Image = ResourceLoader.loadImage("zi5");
        }
        if (this.attrSmallBlackImage == null) {
            this.attrSmallBlackImage = ResourceLoader.loadImage("attr_small_black");
        }
        if (this.attrSmallGrayImage == null) {
            this.attrSmallGrayImage = ResourceLoader.loadImage("attr_small_hui");
        }
        if (this.attrBigGrayImage == null) {
            this.attrBigGrayImage = ResourceLoader.loadImage("attr_big_hui");
        }
        if (this.zi1Image == null) {
            this.zi1Image = ResourceLoader.loadImage("zi1");
        }
        if (this.zi2Image == null) {
            this.zi2Image = ResourceLoader.loadImage("zi2");
        }
        if (this.nameImage == null) {
            this.nameImage = ResourceLoader.loadImage("name");
        }
        if (this.leftArrowAnim == null) {
            this.leftArrowAnim = new Sprite("l_arrow.bin", "l_arrow.png");
            this.leftArrowAnim.load(true);
        }
        if (this.rightArrowAnim == null) {
            this.rightArrowAnim = new Sprite("r_arrow.bin", "r_arrow.png");
            this.rightArrowAnim.load(true);
        }
    }

    /**
     * Drops the panel images. loadImages fetches them again on next use.
     */
    public final void releaseImages() {
        this.attrSmallBlackImage = null;
        this.attrSmallGrayImage = null;
        this.attrBigGrayImage = null;
        this.zi1Image = null;
        this.zi2Image = null;
        this.zi4Image = null;
        this.zi5Image = null;
        this.numberImage = null;
        this.nameImage = null;
        this.leftArrowAnim = null;
        this.rightArrowAnim = null;
        this.rolePortraits = null;
    }

    private void paintBackground(final Graphics g) {
        drawFramePanel(g, 2445382, this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth, this.screenHeight, 0);
    }

    /**
     * Seven attribute rows. The first three show current/max: roleStats 2 against calcMaxHp,
     * roleStats 3 against calcMaxMp, and roleStats 4 against calcExpNeeded(column 1 + 1). The rest
     * print roleStats 5 to 8. The side rows show name, column 1 and money.
     */
    private void paintRoleStatus(final Graphics g) {
        this.paintBackground(g);
        this.loadImages();
        final int labelHeight = this.zi1Image.getHeight() / 10;
        final int cellHeight = this.attrSmallBlackImage.getHeight();
        final int labelWidth = this.attrSmallBlackImage.getWidth();
        final int valueWidth = this.attrBigGrayImage.getWidth();
        final int nameHeight = this.nameImage.getHeight() / 4;
        final int x = this.screenWidth - labelWidth - valueWidth >> 1;
        int y = this.screenHeight - (cellHeight << 3);
        y += 17;
        g.drawImage(this.rolePortraits[this.selectedRole], x, 15, 0);
        for (int i = 0; i < 7; ++i) {
            g.drawImage(this.attrSmallBlackImage, x, y, 0);
            final int labelY = y + (cellHeight - labelHeight) / 2;
            g.setClip(0, labelY, this.screenWidth, labelHeight);
            // Label strips are vertical. The clip is one frame tall and the image is shifted up by
            // frame times height. With 12 px frames, frame 3 is drawn 36 px higher.
            g.drawImage(this.zi1Image, x + labelWidth / 2, labelY - GameMenuScreen.zi1Frames[i + 3] * labelHeight, 17);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.attrBigGrayImage, x + labelWidth, y, 0);
            switch (i) {
                case 0: {
                    this.paintDigitString(g, "" + SaveData.roleStats[this.selectedRole][i + 2] + "/" + AttributeCalc.calcMaxHp(this.selectedRole, SaveData.roleStats[this.selectedRole][1]), x + labelWidth + valueWidth / 2, y + cellHeight / 2, 1);
                    break;
                }
                case 1: {
                    this.paintDigitString(g, "" + SaveData.roleStats[this.selectedRole][i + 2] + "/" + AttributeCalc.calcMaxMp(this.selectedRole, SaveData.roleStats[this.selectedRole][1]), x + labelWidth + valueWidth / 2, y + cellHeight / 2, 1);
                    break;
                }
                case 2: {
                    this.paintDigitString(g, "" + SaveData.roleStats[this.selectedRole][i + 2] + "/" + AttributeCalc.calcExpNeeded(SaveData.roleStats[this.selectedRole][1] + 1), x + labelWidth + valueWidth / 2, y + cellHeight / 2, 1);
                    break;
                }
                default: {
                    this.paintDigits(g, SaveData.roleStats[this.selectedRole][i + 2], x + labelWidth + valueWidth / 2, y + cellHeight / 2, 1);
                    break;
                }
            }
            y += cellHeight;
        }
        final int infoX = this.screenWidth - x - (labelWidth << 1);
        int infoY = this.screenHeight - cellHeight * 11 - 20;
        infoY += 38;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < 3; ++i) {
            g.drawImage(this.attrSmallBlackImage, infoX, infoY, 0);
            g.drawImage(this.attrSmallGrayImage, infoX + labelWidth, infoY, 0);
            if (i == 0) {
                g.setClip(0, infoY + (cellHeight - nameHeight) / 2, this.screenWidth, nameHeight);
                g.drawImage(this.nameImage, infoX + labelWidth * 3 / 2, infoY + (cellHeight - nameHeight) / 2 - this.selectedRole * nameHeight, 17);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            else if (i == 1) {
                this.paintDigits(g, SaveData.roleStats[this.selectedRole][1], infoX + labelWidth + labelWidth / 2, infoY + cellHeight / 2, 1);
            }
            else {
                this.paintDigits(g, SaveData.money, infoX + labelWidth + labelWidth / 2, infoY + cellHeight / 2, 1);
            }
            final int labelY = infoY + (cellHeight - labelHeight) / 2;
            g.setClip(0, labelY, this.screenWidth, labelHeight);
            g.drawImage(this.zi1Image, infoX + labelWidth / 2, labelY - GameMenuScreen.zi1Frames[i] * labelHeight, 17);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            infoY += cellHeight;
        }
        if (this.canvas.partyList.size() > 1) {
            Sprite.draw(g, this.leftArrowAnim, 5, this.screenHeight >> 1, 0);
            Sprite.draw(g, this.rightArrowAnim, this.screenWidth - 5, this.screenHeight >> 1, 0);
        }
        this.paintConfirmButtons(g, false, true);
    }

    /**
     * Five slots. The selected row gets the highlighted frame and skips the gray value cell, so
     * its item name is drawn on the highlight instead.
     */
    private void paintEquipSlots(final Graphics g, final byte[] equipped) {
        this.paintBackground(g);
        this.loadImages();
        final int labelHeight = this.zi1Image.getHeight() / 10;
        final int slotLabelHeight = this.zi2Image.getHeight() / 11;
        final int cellHeight = this.attrSmallBlackImage.getHeight();
        final int labelWidth = this.attrSmallBlackImage.getWidth();
        final int valueWidth = this.attrBigGrayImage.getWidth();
        final int nameHeight = this.nameImage.getHeight() / 4;
        final int x = this.screenWidth - labelWidth - valueWidth >> 1;
        int y = this.screenHeight - cellHeight * 7 - 12;
        g.drawImage(this.rolePortraits[this.selectedRole], x, 15, 0);
        for (int i = 0; i < 5; ++i) {
            g.drawImage(this.attrSmallBlackImage, x, y, 0);
            final int labelY = y + (cellHeight - labelHeight) / 2;
            if (i == this.cursor) {
                drawFramePanel(g, 16709294, this.screenWidth >> 1, y + cellHeight / 2 - 1, labelWidth + valueWidth + 2, cellHeight + 4, 0);
            }
            g.setClip(0, labelY, this.screenWidth, slotLabelHeight);
            g.drawImage(this.zi2Image, x + labelWidth / 2, labelY - GameMenuScreen.zi2Frames[i] * slotLabelHeight, 17);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (i != this.cursor) {
                g.drawImage(this.attrBigGrayImage, x + labelWidth, y, 0);
            }
            final byte itemId;
            if ((itemId = equipped[i]) != -1) {
                g.setColor((i == this.cursor) ? 0 : 16777215);
                g.setFont(this.normalFont);
                g.drawString(GameData.itemNames[itemId], x + labelWidth + valueWidth / 2 - this.normalFont.stringWidth(GameData.itemNames[itemId]) / 2, y + 1, 0);
            }
            y += cellHeight;
        }
        y += 3;
        final int descHeight = cellHeight << 1;
        drawRoundedPanel(g, 4605510, 0, x, y, labelWidth + valueWidth, descHeight, 5);
        final byte selectedItem;
        if ((selectedItem = SaveData.equipIds[this.selectedRole][this.cursor]) != -1) {
            g.setClip(x + 2, y + 2, labelWidth + valueWidth - 4, descHeight - 4);
            Effects.drawWrappedText(g, GameData.getDescription(selectedItem), this.normalFont, 65280);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        final int infoX = this.screenWidth - x - (labelWidth << 1);
        int infoY = 4;
        if (this.canvas.partyList.size() > 1) {
            Sprite.draw(g, this.leftArrowAnim, 5, this.screenHeight >> 1, 0);
            Sprite.draw(g, this.rightArrowAnim, this.screenWidth - 5, this.screenHeight >> 1, 0);
        }
        for (int i = 0; i < 2; ++i) {
            g.drawImage(this.attrSmallBlackImage, infoX, infoY, 0);
            g.drawImage(this.attrSmallGrayImage, infoX + labelWidth, infoY, 0);
            if (i == 0) {
                g.setClip(0, 4 + (cellHeight - nameHeight) / 2, this.screenWidth, nameHeight);
                g.drawImage(this.nameImage, infoX + labelWidth * 3 / 2, 4 + (cellHeight - nameHeight) / 2 - this.selectedRole * nameHeight, 17);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            else {
                this.paintDigits(g, SaveData.roleStats[this.selectedRole][1], infoX + labelWidth + labelWidth / 2, infoY + cellHeight / 2, 1);
            }
            final int labelY = infoY + (cellHeight - labelHeight) / 2;
            g.setClip(0, labelY, this.screenWidth, labelHeight);
            g.drawImage(this.zi1Image, infoX + labelWidth / 2, labelY - GameMenuScreen.zi1Frames[i] * labelHeight, 17);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            infoY += cellHeight;
        }
        this.paintConfirmButtons(g, true, true);
    }

    /**
     * Builds the list of equipment stacks across all roles and slots. With includeEquipped, each
     * slot's worn piece is counted in too. Its stack is shown one higher as a new array, so the
     * bag itself is not changed. A worn piece with no stack in the bag is added as a count of 1.
     * For example, wearing id 5 with a bag stack [5, 2] lists [5, 3]. Rows that are not adjusted
     * are the bag's own arrays.
     */
    public final void buildFilteredItems(final boolean includeEquipped) {
        this.filteredItems = new Vector();
        for (int i = 0; i < SaveData.equipBags.length; ++i) {
            for (int j = 0; j < SaveData.equipBags[i].length; ++j) {
                if (includeEquipped) {
                    boolean found = false;
                    final byte equipped = SaveData.equipIds[i][j];
                    for (int k = 0; k < SaveData.equipBags[i][j].size(); ++k) {
                        final byte[] entry = (byte[])SaveData.equipBags[i][j].elementAt(k);
                        if (equipped == entry[0]) {
                            this.filteredItems.addElement(new byte[] { entry[0], (byte)(entry[1] + 1) });
                            found = true;
                        }
                        else {
                            this.filteredItems.addElement(entry);
                        }
                    }
                    if (!found && equipped != -1) {
                        this.filteredItems.addElement(new byte[] { equipped, 1 });
                    }
                }
                else {
                    for (int k = 0; k < SaveData.equipBags[i][j].size(); ++k) {
                        final byte[] entry = (byte[])SaveData.equipBags[i][j].elementAt(k);
                        this.filteredItems.addElement(entry);
                    }
                }
            }
        }
    }

    /**
     * The visible window goes back to rows 0 to 2.
     */
    public final void resetListScroll(final int n) {
        this.scrollTop = 0;
        this.scrollBottom = 2;
    }

    /**
     * Moves the three-row window one step when the cursor leaves it. Jumping to the last row pins
     * the window to the last three rows, and jumping to row 0 resets it. For example, with 5 rows
     * and window 0..2, cursor 3 gives window 1..3, and a wrap from 0 to 4 gives window 2..4.
     */
    private void updateScroll(final int n, final int count) {
        this.visibleRows = ((count >= 3) ? 3 : count);
        if (this.cursor > this.scrollBottom) {
            if (this.cursor == count - 1) {
                this.scrollBottom = count - 1;
                this.scrollTop = count - 3;
                return;
            }
            ++this.scrollBottom;
            ++this.scrollTop;
            return;
        }
        if (this.cursor < this.scrollTop) {
            if (this.cursor == 0) {
                this.scrollTop = 0;
                this.scrollBottom = 2;
                return;
            }
            --this.scrollTop;
            --this.scrollBottom;
        }
    }

    private void paintEquipList(final Graphics g, final Vector vector) {
        this.paintBackground(g);
        this.loadImages();
        final int labelHeight = this.zi1Image.getHeight() / 10;
        final int fontHeight = this.normalFont.getHeight();
        final int listWidth = 4 * this.screenWidth / 5;
        final int cellWidth = this.attrSmallBlackImage.getWidth();
        final int cellHeight = this.attrSmallBlackImage.getHeight();
        final int nameHeight = this.nameImage.getHeight() / 4;
        final int listX = this.screenWidth - listWidth >> 1;
        int rowY = 60;
        final int listHeight = (fontHeight + 4) * 3 - 4;
        g.drawImage(this.rolePortraits[this.selectedRole], listX, 15, 0);
        final int size = vector.size();
        this.updateScroll(3, size);
        drawRoundedPanel(g, 4605510, 0, listX - 2, 50, listWidth + 4, listHeight + 20, 5);
        if (this.scrollTop > 0) {
            drawArrow(g, 4, 16709294, 1, this.screenWidth >> 1, 58);
        }
        for (int i = 0; i < this.visibleRows; ++i) {
            if (i + this.scrollTop == this.cursor) {
                drawRoundedPanel(g, 16709294, 0, listX, rowY, listWidth, fontHeight, 5);
            }
            else {
                drawRoundedPanel(g, 5789013, 0, listX, rowY, listWidth, fontHeight, 5);
            }
            g.setFont(this.normalFont);
            g.setColor((i + this.scrollTop == this.cursor) ? 0 : 16777215);
            // Rows hold Byte skill ids and are parsed back from their text.
            final String s = GameData.skillNames[Byte.parseByte(vector.elementAt(this.scrollTop + i).toString())];
            g.drawString(s, this.screenWidth - this.normalFont.stringWidth(s) >> 1, rowY, 0);
            rowY += fontHeight + 4;
        }
        if (this.scrollBottom < size - 1) {
            drawArrow(g, 4, 16709294, 2, this.screenWidth >> 1, rowY - 2);
        }
        final int descY = 60 + (fontHeight + 4) * 3 + 10;
        final int descHeight = cellHeight + 4 << 1;
        drawRoundedPanel(g, 4605510, 0, listX - 2, descY, listWidth + 4, descHeight, 5);
        if (vector.size() > 0) {
            g.setClip(listX, descY + 2, listWidth, descHeight - 4);
            Effects.drawWrappedText(g, GameData.skillDescriptions[Byte.parseByte(vector.elementAt(this.cursor).toString())], this.normalFont, 65280);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        final int infoX = this.screenWidth - listX - (cellWidth << 1);
        int infoY = 5;
        if (this.canvas.partyList.size() > 1) {
            Sprite.draw(g, this.leftArrowAnim, 5, this.screenHeight >> 1, 0);
            Sprite.draw(g, this.rightArrowAnim, this.screenWidth - 5, this.screenHeight >> 1, 0);
        }
        for (int i = 0; i < 2; ++i) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.attrSmallBlackImage, infoX, infoY, 0);
            g.drawImage(this.attrSmallGrayImage, infoX + cellWidth, infoY, 0);
            if (i == 0) {
                g.setClip(0, 5 + (cellHeight - nameHeight) / 2, this.screenWidth, nameHeight);
                g.drawImage(this.nameImage, infoX + cellWidth * 3 / 2, 5 + (cellHeight - nameHeight) / 2 - this.selectedRole * nameHeight, 17);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            else {
                this.paintDigits(g, SaveData.roleStats[this.selectedRole][1], infoX + cellWidth + cellWidth / 2, infoY + cellHeight / 2, 1);
            }
            final int labelY = infoY + (cellHeight - labelHeight) / 2;
            g.setClip(0, labelY, this.screenWidth, labelHeight);
            g.drawImage(this.zi1Image, infoX + cellWidth / 2, labelY - GameMenuScreen.zi1Frames[i] * labelHeight, 17);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            infoY += cellHeight;
        }
        this.paintConfirmButtons(g, true, true);
    }

    /**
     * The num strip holds 13 equal frames side by side. Each digit is drawn with the clip one
     * frame wide and the strip shifted left by digit times the frame width. Anchor 6 is VCENTER |
     * LEFT. With a 130 px strip the frames are 10 px wide, so "250" centered at x 100 starts at
     * 85.
     */
    private void paintDigits(final Graphics g, final int value, int x, final int y, final int align) {
        if (this.numberImage == null) {
            this.numberImage = ResourceLoader.loadImage("num");
        }
        final int digitWidth = this.numberImage.getWidth() / 13;
        final String string = "" + value;
        if (align == 1) {
            x -= digitWidth * string.length() / 2;
        }
        for (int i = 0; i < string.length(); ++i) {
            final int digit = Integer.parseInt("" + string.charAt(i));
            g.setClip(x, 0, digitWidth, this.screenHeight);
            g.drawImage(this.numberImage, x - digit * digitWidth, y, 6);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            x += digitWidth;
        }
    }

    /**
     * Always centered, drawn the same way as paintDigits.
     */
    private void paintDigitString(final Graphics g, final String s, final int centerX, final int y, final int align) {
        if (this.numberImage == null) {
            this.numberImage = ResourceLoader.loadImage("num");
        }
        final int digitWidth = this.numberImage.getWidth() / 13;
        final String string = "" + s;
        int x = centerX - digitWidth * string.length() / 2;
        for (int i = 0; i < string.length(); ++i) {
            int frame;
            // frame 10 of the digit strip is the slash
            if (string.charAt(i) == '/') {
                frame = 10;
            }
            else {
                frame = Integer.parseInt("" + string.charAt(i));
            }
            g.setClip(x, 0, digitWidth, this.screenHeight);
            g.drawImage(this.numberImage, x - frame * digitWidth, y, 6);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            x += digitWidth;
        }
    }

    private void resetSellCounts(final int length) {
        this.sellCounts = new int[length];
        this.totalPrice = 0;
    }

    /**
     * Shows zi4 frame 2 only: the clip covers y to y + frame height, and the image starts two
     * frames higher, so the icon ends just left of x.
     */
    public final void paintCoinIcon(final Graphics g, final int x, final int y, final int value) {
        this.loadImages();
        final int labelHeight = this.zi4Image.getHeight() / 6;
        final int width = this.zi4Image.getWidth();
        g.setClip(0, y, this.screenWidth, labelHeight);
        g.drawImage(this.zi4Image, x - width, y - labelHeight * 2, 0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.paintDigits(g, value, x + 2, y + labelHeight / 2, 0);
    }

    /**
     * The list is a fixed 162 px wide with four columns from zi4 frames 0 to 3: name, price,
     * chosen quantity and owned count. The first column is 50 px wider than the gap, and the gap
     * is (112 - 4 * label width) / 3.
     */
    public final void paintShopList(final Graphics g, final int mode, final short[] ids, final byte[] counts) {
        drawFramePanel(g, 2445382, this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth, this.screenHeight, 0);
        this.loadImages();
        final int labelHeight = this.zi4Image.getHeight() / 6;
        final int width = this.zi4Image.getWidth();
        final int height = this.normalFont.getHeight();
        final int listX = this.screenWidth - 162 >> 1;
        int rowY = 35;
        final int listHeight = (height + 4) * 3 - 4;
        final int columnGap = (112 - (width << 2)) / 3;
        final int headerY = 35 - (labelHeight << 1);
        int columnX = listX + columnGap;
        for (int i = 0; i < 4; ++i) {
            g.setClip(0, headerY, this.screenWidth, labelHeight);
            g.drawImage(this.zi4Image, columnX, headerY - i * labelHeight, 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            columnX += ((i == 0) ? 50 : columnGap) + width;
        }
        final int length = ids.length;
        if (ids != null && ids.length > 0) {
            // Same window rules as updateScroll, applied to the shop rows.
            this.visibleRows = ((length >= 3) ? 3 : length);
            if (this.cursor > this.scrollBottom) {
                if (this.cursor == length - 1) {
                    this.scrollBottom = length - 1;
                    this.scrollTop = length - 3;
                }
                else {
                    ++this.scrollBottom;
                    ++this.scrollTop;
                }
            }
            else if (this.cursor < this.scrollTop) {
                if (this.cursor == 0) {
                    this.scrollTop = 0;
                    this.scrollBottom = 2;
                }
                else {
                    --this.scrollTop;
                    --this.scrollBottom;
                }
            }
        }
        drawRoundedPanel(g, 4605510, 0, listX - 2, 25, 166, listHeight + 20, 5);
        if (ids != null && ids.length > 0) {
            if (this.scrollTop > 0) {
                drawArrow(g, 4, 16709294, 1, this.screenWidth >> 1, 33);
            }
            for (int i = 0; i < this.visibleRows; ++i) {
                if (i + this.scrollTop == this.cursor) {
                    drawRoundedPanel(g, 16709294, 0, listX, rowY, 162, height, 5);
                }
                else {
                    drawRoundedPanel(g, 5789013, 0, listX, rowY, 162, height, 5);
                }
                g.setFont(this.normalFont);
                int cellX = listX + columnGap;
                for (int k = 0; k < 4; ++k) {
                    String s = null;
                    final short[] stats = GameData.getStats(ids[i + this.scrollTop]);
                    switch (k) {
                        case 0: {
                            s = GameData.itemNames[ids[i + this.scrollTop]];
                            break;
                        }
                        case 1: {
                            s = "" + ((mode == 0) ? (int)stats[10] : (stats[10] / 2));
                            break;
                        }
                        case 2: {
                            s = "" + this.sellCounts[i + this.scrollTop];
                            break;
                        }
                        case 3: {
                            s = "" + counts[i + this.scrollTop];
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    g.setColor((i + this.scrollTop == this.cursor) ? 0 : 16777215);
                    int textX = cellX + width / 2 - this.normalFont.stringWidth(s) / 2;
                    if (k == 0) {
                        textX = cellX;
                    }
                    g.drawString(s, textX, rowY, 0);
                    // Arrows on both sides mark the chosen quantity as adjustable on the cursor
                    // row.
                    if (k == 2 && i + this.scrollTop == this.cursor) {
                        drawArrow(g, 4, 16711680, 3, textX - 1, rowY + height / 2);
                        drawArrow(g, 4, 16711680, 4, textX + this.normalFont.stringWidth(s) + 1, rowY + height / 2);
                    }
                    cellX += ((k == 0) ? 50 : columnGap) + width;
                }
                rowY += height + 4;
            }
            if (this.scrollBottom < length - 1) {
                drawArrow(g, 4, 16709294, 2, this.screenWidth >> 1, rowY - 2);
            }
        }
        final int descY = 35 + (height + 4) * 3 + 25;
        int totalX = listX + columnGap;
        final int totalY = descY - 7 - labelHeight / 2;
        for (int k = 4; k < 6; ++k) {
            // Frame 4 with the total appears only when buying. Frame 5 shows current money, or
            // when selling the money after the sale.
            if (mode == 0 || (mode == 1 && k == 5)) {
                g.setClip(0, totalY, this.screenWidth, labelHeight);
                g.drawImage(this.zi4Image, totalX, totalY - k * labelHeight, 0);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (k == 4) {
                    this.paintDigits(g, this.totalPrice, totalX + width + 2, totalY + labelHeight / 2, 0);
                }
                else if (mode == 0) {
                    this.paintDigits(g, SaveData.money, totalX + width + 2, totalY + labelHeight / 2, 0);
                }
                else {
                    this.paintDigits(g, SaveData.money + this.totalPrice, totalX + width + 2, totalY + labelHeight / 2, 0);
                }
            }
            totalX += columnGap + 50 + width;
        }
        final int descHeight = height * 3;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        drawRoundedPanel(g, 4605510, 0, listX - 2, descY, 166, descHeight, 5);
        if (ids != null && ids.length > 0) {
            g.setColor(65280);
            g.setFont(this.normalFont);
            g.setClip(listX + 2, descY + 2, 158, descHeight - 4);
            Effects.drawWrappedText(g, GameData.getDescription(ids[this.cursor]), this.normalFont, 65280);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        if (ids != null && ids.length > 0) {
            this.paintConfirmButtons(g, true, true);
            return;
        }
        this.paintConfirmButtons(g, false, true);
    }

    /**
     * Sets itemCounts to the owned count for each catalogue row, or 0 when none is owned. Weapons
     * and armor are counted from buildFilteredItems, so in buy mode worn pieces count as owned.
     * Items and materials are counted from the item bag. Chosen quantities are reset afterwards.
     */
    public final void loadBuyList(final byte category) {
        switch (category) {
            case 0: {
                this.itemCounts = new byte[GameData.weaponIds.length];
                this.buildFilteredItems(this.shopMode == 0);
                for (int i = 0; i < GameData.weaponIds.length; ++i) {
                    for (int j = 0; j < this.filteredItems.size(); ++j) {
                        final byte[] entry = (byte[])this.filteredItems.elementAt(j);
                        if (GameData.weaponIds[i] == entry[0]) {
                            this.itemCounts[i] = entry[1];
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                this.itemCounts = new byte[GameData.armorIds.length];
                this.buildFilteredItems(this.shopMode == 0);
                for (int i = 0; i < GameData.armorIds.length; ++i) {
                    for (int j = 0; j < this.filteredItems.size(); ++j) {
                        final byte[] entry = (byte[])this.filteredItems.elementAt(j);
                        if (GameData.armorIds[i] == entry[0]) {
                            this.itemCounts[i] = entry[1];
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                this.itemCounts = new byte[GameData.itemIds.length];
                for (int i = 0; i < GameData.itemIds.length; ++i) {
                    for (int j = 0; j < SaveData.itemBag.size(); ++j) {
                        final byte[] entry = (byte[])SaveData.itemBag.elementAt(j);
                        if (GameData.itemIds[i] == entry[0]) {
                            this.itemCounts[i] = entry[1];
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                this.itemCounts = new byte[GameData.materialIds.length];
                for (int i = 0; i < GameData.materialIds.length; ++i) {
                    for (int j = 0; j < SaveData.itemBag.size(); ++j) {
                        final byte[] entry = (byte[])SaveData.itemBag.elementAt(j);
                        if (GameData.materialIds[i] == entry[0]) {
                            this.itemCounts[i] = entry[1];
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        this.resetSellCounts(this.itemCounts.length);
    }

    /**
     * Adds each row's chosen quantity to the matching bag. Equipment goes to the bag of role
     * stats[1], slot stats[2] % 10; for example, stats[2] = 13 goes to slot 3. An existing stack
     * of the same id grows, otherwise a new row is appended. The list is reloaded at the end,
     * which also resets quantities and the total.
     */
    public final void commitPurchase(final byte category) {
        switch (category) {
            case 0: {
                for (int i = 0; i < GameData.weaponIds.length; ++i) {
                    final short itemId = GameData.weaponIds[i];
                    if (this.sellCounts[i] > 0) {
                        final short[] stats = GameData.getStats(itemId);
                        final short role = stats[1];
                        final int slot = stats[2] % 10;
                        final int size;
                        if ((size = SaveData.equipBags[role][slot].size()) == 0) {
                            SaveData.equipBags[role][slot].addElement(new byte[] { (byte)itemId, (byte)this.sellCounts[i] });
                        }
                        else if (size > 0) {
                            for (int j = 0; j < size; ++j) {
                                final byte[] entry = (byte[])SaveData.equipBags[role][slot].elementAt(j);
                                if (entry[0] == itemId) {
                                    entry[1] += this.sellCounts[i];
                                    break;
                                }
                                if (j == size - 1) {
                                    SaveData.equipBags[role][slot].addElement(new byte[] { (byte)itemId, (byte)this.sellCounts[i] });
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0; i < GameData.armorIds.length; ++i) {
                    final short itemId = GameData.armorIds[i];
                    if (this.sellCounts[i] > 0) {
                        final short[] stats = GameData.getStats(itemId);
                        final short role = stats[1];
                        final int slot = stats[2] % 10;
                        final int size;
                        if ((size = SaveData.equipBags[role][slot].size()) == 0) {
                            SaveData.equipBags[role][slot].addElement(new byte[] { (byte)itemId, (byte)this.sellCounts[i] });
                        }
                        else if (size > 0) {
                            for (int j = 0; j < size; ++j) {
                                final byte[] entry = (byte[])SaveData.equipBags[role][slot].elementAt(j);
                                if (entry[0] == itemId) {
                                    entry[1] += this.sellCounts[i];
                                    break;
                                }
                                if (j == size - 1) {
                                    SaveData.equipBags[role][slot].addElement(new byte[] { (byte)itemId, (byte)this.sellCounts[i] });
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // The bag size is read once before the loop. Rows appended during this purchase
                // are not searched again for later catalogue ids.
                final int size = SaveData.itemBag.size();
                for (int i = 0; i < GameData.itemIds.length; ++i) {
                    if (this.sellCounts[i] > 0) {
                        if (size == 0) {
                            SaveData.itemBag.addElement(new byte[] { (byte)GameData.itemIds[i], (byte)this.sellCounts[i] });
                        }
                        for (int j = 0; j < size; ++j) {
                            final byte[] entry = (byte[])SaveData.itemBag.elementAt(j);
                            if (entry[0] == GameData.itemIds[i]) {
                                entry[1] += this.sellCounts[i];
                                break;
                            }
                            if (j == size - 1) {
                                SaveData.itemBag.addElement(new byte[] { (byte)GameData.itemIds[i], (byte)this.sellCounts[i] });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final int size = SaveData.itemBag.size();
                for (int i = 0; i < GameData.materialIds.length; ++i) {
                    if (this.sellCounts[i] > 0) {
                        if (size == 0) {
                            SaveData.itemBag.addElement(new byte[] { (byte)GameData.materialIds[i], (byte)this.sellCounts[i] });
                        }
                        for (int j = 0; j < size; ++j) {
                            final byte[] entry = (byte[])SaveData.itemBag.elementAt(j);
                            if (entry[0] == GameData.materialIds[i]) {
                                entry[1] += this.sellCounts[i];
                                break;
                            }
                            if (j == size - 1) {
                                SaveData.itemBag.addElement(new byte[] { (byte)GameData.materialIds[i], (byte)this.sellCounts[i] });
                            }
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        this.loadBuyList(category);
    }

    // draws a filled triangle arrow; direction 1 up, 2 down, 3 left, 4 right
    private static void drawArrow(final Graphics g, final int size, final int color, final int direction, final int x, final int y) {
        g.setColor(color);
        switch (direction) {
            case 1: {
                for (int i = 1; i <= size; ++i) {
                    g.drawLine(x - (size - i), y - i, x + (size - i), y - i);
                }
                return;
            }
            case 2: {
                for (int i = 1; i <= size; ++i) {
                    g.drawLine(x - (size - i), y + i, x + (size - i), y + i);
                }
                return;
            }
            case 3: {
                for (int i = 1; i <= size; ++i) {
                    g.drawLine(x - i, y - (size - i), x - i, y + (size - i));
                }
                return;
            }
            case 4: {
                for (int i = 1; i <= size; ++i) {
                    g.drawLine(x + i, y - (size - i), x + i, y + (size - i));
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Equips bag row index of a role's slot. One piece is taken from that stack, and the row is
     * removed when it was the last. The old piece goes back to the bag, merged into its stack or
     * added as a new row of 1. Then equipIds, the effect list and the role's stats are updated.
     * Equipping the piece that is already worn changes nothing.
     */
    private void moveItemToSlot(final int role, final int slot, final int index) {
        if (SaveData.equipBags[role][slot].size() == 0) {
            return;
        }
        final byte equipped;
        final short oldEffect = ((equipped = SaveData.equipIds[role][slot]) != -1) ? GameData.itemStats[equipped][3] : (short)-1;
        final byte[] entry = (byte[])SaveData.equipBags[role][slot].elementAt(index);
        final short newEffect = GameData.itemStats[entry[0]][3];
        if (equipped == entry[0]) {
            return;
        }
        if (entry[1] > 1) {
            entry[1]--;
        }
        else {
            // The chosen row is removed before the old piece is returned. The old piece goes onto
            // the end or into an existing stack, so index still points at the chosen row when it
            // is removed.
            SaveData.equipBags[role][slot].removeElementAt(index);
        }
        if (equipped != -1) {
            boolean found = false;
            for (int i = 0; i < SaveData.equipBags[role][slot].size(); ++i) {
                final byte[] other = (byte[])SaveData.equipBags[role][slot].elementAt(i);
                if (other[0] == equipped) {
                    other[1]++;
                    found = true;
                    break;
                }
            }
            if (!found) {
                SaveData.equipBags[role][slot].addElement(new byte[] { equipped, 1 });
            }
            if (oldEffect != -1) {
                // Vector.removeElement matches by equals, so a new Byte of the same value finds
                // the stored one. Only the first match is removed.
                SaveData.equipEffects[role].removeElement(new Byte((byte)oldEffect));
            }
            // Bonuses of the old piece are taken off before the new piece's are added.
            this.applyItemStats(role, equipped, 1);
        }
        SaveData.equipIds[role][slot] = entry[0];
        if (newEffect != -1) {
            SaveData.equipEffects[role].addElement(new Byte((byte)newEffect));
        }
        this.applyItemStats(role, entry[0], 0);
    }

    // mode 0 adds the item's bonuses to the role, mode 1 removes them
    private void applyItemStats(final int role, final int itemId, final int mode) {
        if (mode == 0) {
            if (GameData.itemStats[itemId][4] != 0) {
                SaveData.roleStats[role][2] += GameData.itemStats[itemId][4];
            }
            if (GameData.itemStats[itemId][5] != 0) {
                SaveData.roleStats[role][3] += GameData.itemStats[itemId][5];
            }
            if (GameData.itemStats[itemId][6] != 0) {
                SaveData.roleStats[role][5] += GameData.itemStats[itemId][6];
            }
            if (GameData.itemStats[itemId][7] != 0) {
                SaveData.roleStats[role][6] += GameData.itemStats[itemId][7];
                return;
            }
        }
        else if (mode == 1) {
            if (GameData.itemStats[itemId][4] != 0) {
                SaveData.roleStats[role][2] -= GameData.itemStats[itemId][4];
            }
            if (GameData.itemStats[itemId][5] != 0) {
                SaveData.roleStats[role][3] -= GameData.itemStats[itemId][5];
            }
            if (GameData.itemStats[itemId][6] != 0) {
                SaveData.roleStats[role][5] -= GameData.itemStats[itemId][6];
            }
            if (GameData.itemStats[itemId][7] != 0) {
                SaveData.roleStats[role][6] -= GameData.itemStats[itemId][7];
            }
        }
    }

    private void paintItemInfoList(final Graphics g, final Vector vector) {
        drawFramePanel(g, 2445382, this.screenWidth >> 1, this.screenHeight >> 1, this.screenWidth, this.screenHeight, 1);
        this.loadImages();
        final int fontHeight = this.normalFont.getHeight();
        final int listWidth = (this.screenWidth << 2) / 5;
        final int cellHeight = this.attrSmallBlackImage.getHeight();
        final int listX = this.screenWidth - listWidth >> 1;
        int rowY = 30;
        final int listHeight = (fontHeight + 4) * 3 - 4;
        final int size = vector.size();
        this.visibleRows = ((size >= 3) ? 3 : size);
        // Same window rules as updateScroll, applied to this list.
        if (this.cursor > this.scrollBottom) {
            if (this.cursor == size - 1) {
                this.scrollBottom = size - 1;
                this.scrollTop = size - 3;
            }
            else {
                ++this.scrollBottom;
                ++this.scrollTop;
            }
        }
        else if (this.cursor < this.scrollTop) {
            if (this.cursor == 0) {
                this.scrollTop = 0;
                this.scrollBottom = 2;
            }
            else {
                --this.scrollTop;
                --this.scrollBottom;
            }
        }
        drawRoundedPanel(g, 4605510, 0, listX - 2, 20, listWidth + 4, listHeight + 20, 5);
        for (int i = 0; i < this.visibleRows; ++i) {
            if (i + this.scrollTop == this.cursor) {
                drawRoundedPanel(g, 16709294, 0, listX, rowY, listWidth, fontHeight, 5);
            }
            else {
                drawRoundedPanel(g, 5789013, 0, listX, rowY, listWidth, fontHeight, 5);
            }
            final byte[] entry = (byte[])vector.elementAt(i + this.scrollTop);
            final String s = GameData.itemNames[entry[0]];
            g.setFont(this.normalFont);
            g.setColor((i + this.scrollTop == this.cursor) ? 0 : 16777215);
            g.drawString(s, listX + 5, rowY + 2, 0);
            g.drawString("" + entry[1], listX + listWidth - 5, rowY + 2, 24);
            rowY += fontHeight + 4;
        }
        final int descY = 30 + (fontHeight + 4) * 3 + 15;
        final int descHeight = (cellHeight + 4) * 3;
        drawRoundedPanel(g, 4605510, 0, listX - 2, descY, listWidth + 4, descHeight, 5);
        if (vector.size() > 0) {
            g.setClip(listX + 2, descY + 2, listWidth - 4, descHeight - 4);
            Effects.drawWrappedText(g, GameData.getDescription(((byte[])vector.elementAt(this.cursor))[0]), this.normalFont, 65280);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        this.paintConfirmButtons(g, true, true);
    }

    public void paintMessage(final Graphics g, final String text) {
        this.paintBackground(g);
        this.loadImages();
        final int boxWidth = (this.screenWidth << 2) / 5;
        final int boxHeight = (this.screenHeight << 1) / 3;
        final int boxX = this.screenWidth - boxWidth >> 1;
        final int boxY = this.screenHeight - boxHeight >> 1;
        drawRoundedPanel(g, 4605510, 0, boxX, boxY, boxWidth, boxHeight, 5);
        g.setClip(boxX + 5, boxY, boxWidth - 10, boxHeight);
        this.wrapTextBox.drawText(g, boxWidth - 10 >> 1, boxHeight >> 1, text, 1025);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.paintConfirmButtons(g, false, true);
    }

    private void paintStorageList(final Graphics g, final Vector vector) {
        this.paintBackground(g);
        this.loadImages();
        final int tabLabelHeight = this.zi2Image.getHeight() / 11;
        final int tabLabelWidth = this.zi2Image.getWidth();
        final int fontHeight = this.normalFont.getHeight();
        final int listWidth = (this.screenWidth << 2) / 5;
        final int cellHeight = this.attrSmallBlackImage.getHeight();
        final int listX = this.screenWidth - listWidth >> 1;
        int rowY = 55;
        final int listHeight = (fontHeight + 4) * 3 - 4;
        final int tabWidth = (listWidth - 16) / 3;
        for (int i = 0; i < 3; ++i) {
            if (i == this.tabIndex) {
                drawFramePanel(g, 6556823, listX + tabWidth / 2 + i * (tabWidth + 8), 55 - fontHeight / 2 - 16, tabWidth + 2, fontHeight + 4, 0);
            }
            else {
                drawRoundedPanel(g, 5789013, 0, listX + i * (tabWidth + 8), 55 - fontHeight - 16, tabWidth, fontHeight, 5);
            }
            final int labelX = listX + tabWidth / 2 + i * (tabWidth + 8) - tabLabelWidth / 2;
            final int labelY = 55 - fontHeight / 2 - 16 - tabLabelHeight / 2;
            g.setClip(0, labelY, this.screenWidth, tabLabelHeight);
            g.drawImage(this.zi2Image, labelX, labelY - tabLabelHeight * GameMenuScreen.zi2Frames[i + 5], 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        this.updateScroll(3, vector.size());
        drawRoundedPanel(g, 4605510, 0, listX - 2, 45, listWidth + 4, listHeight + 20, 5);
        if (this.scrollTop > 0) {
            drawArrow(g, 4, 16709294, 1, this.screenWidth >> 1, 53);
        }
        for (int i = 0; i < this.visibleRows; ++i) {
            final byte[] entry = (byte[])vector.elementAt(i + this.scrollTop);
            final String s = GameData.itemNames[entry[0]];
            if (i + this.scrollTop == this.cursor) {
                drawRoundedPanel(g, 16709294, 0, listX, rowY, listWidth, fontHeight, 5);
            }
            else {
                drawRoundedPanel(g, 5789013, 0, listX, rowY, listWidth, fontHeight, 5);
            }
            g.setFont(this.normalFont);
            g.setColor((i + this.scrollTop == this.cursor) ? 0 : 16777215);
            g.drawString(s, listX + 8, rowY, 0);
            g.drawString("" + entry[1], listX + listWidth - 8, rowY, 24);
            rowY += fontHeight + 4;
        }
        if (this.scrollBottom < vector.size() - 1) {
            drawArrow(g, 4, 16709294, 2, this.screenWidth >> 1, rowY - 2);
        }
        final int descY = 55 + (fontHeight + 4) * 3 + 15;
        final int descHeight = cellHeight + 4 << 1;
        drawRoundedPanel(g, 4605510, 0, listX - 2, descY, listWidth + 4, descHeight, 5);
        if (vector.size() > 0) {
            g.setClip(listX + 2, descY + 2, listWidth - 4, descHeight - 4);
            Effects.drawWrappedText(g, GameData.getDescription(((byte[])vector.elementAt(this.cursor))[0]), this.normalFont, 65280);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        // Only tab 0 gets a confirm button, because items can only be used from there.
        if (this.tabIndex == 0) {
            this.paintConfirmButtons(g, true, true);
            return;
        }
        this.paintConfirmButtons(g, false, true);
    }

    private void paintUseTarget(final Graphics g, final int mode) {
        drawFramePanel(g, 16777215, 90, 125, 160, 90, 0);
        drawRoundedPanel(g, 16776960, 0, 20, 90, 140, 70, 5);
        if (this.canvas.partyList.size() > 1) {
            drawArrow(g, 4, 16711680, 1, 90, 89);
            drawArrow(g, 4, 16711680, 2, 90, 161);
        }
        final int role = Integer.parseInt(this.canvas.partyList.elementAt(this.useTargetIndex).toString());
        this.canvas.mapScene.loadRoleSprite(role);
        Sprite.draw(g, this.canvas.mapScene.roleSprites[role], 40, 145, 1);
        if (mode == 0) {
            int barY = 110;
            for (int i = 0; i < 2; ++i) {
                int current;
                int max;
                if (i == 0) {
                    current = SaveData.roleStats[role][2];
                    max = AttributeCalc.calcMaxHp(role, SaveData.roleStats[role][1]);
                }
                else {
                    current = SaveData.roleStats[role][3];
                    max = AttributeCalc.calcMaxMp(role, SaveData.roleStats[role][1]);
                }
                g.setColor(16777215);
                g.fillRect(70, barY, 80, 5);
                g.setColor((i == 0) ? 16711680 : 255);
                // The bar is 80 px long. With 150 of 200, the fill is 150 * 80 / 200 = 60 px.
                g.fillRect(70, barY, current * 80 / max, 5);
                g.setColor(0);
                g.drawRect(70, barY, 80, 5);
                if (i == 0) {
                    this.paintDigitString(g, "" + current + "/" + max, 110, 122, 1);
                }
                else {
                    this.paintDigitString(g, "" + current + "/" + max, 110, 142, 1);
                }
                barY += 20;
            }
        }
        else if (mode == 1) {
            final int textY = 80 + (90 - this.normalFont.getHeight()) / 2;
            final String label = "\u7ec8\u6781\u6280\u80fd:";
            g.setColor(0);
            g.drawString(label, 60, textY, 0);
            g.setColor(16711680);
            g.drawString("" + SaveData.ultLevels[role], 60 + this.normalFont.stringWidth(label), textY, 0);
        }
        if (this.dialogActive) {
            this.paintDialogBox(g, 90, 125, 120);
        }
    }

    private void paintOptionList(final Graphics g, final String[] options) {
        this.paintBackground(g);
        this.loadImages();
        final int tabLabelHeight = this.zi2Image.getHeight() / 11;
        final int tabLabelWidth = this.zi2Image.getWidth();
        final int fontHeight = this.normalFont.getHeight();
        final int listWidth = (this.screenWidth << 2) / 5;
        final int listX = this.screenWidth - listWidth >> 1;
        final int slotHeight = (this.screenHeight - 55 - 20 - 8) / 3;
        final int tabWidth = (listWidth - 16) / 3;
        for (int i = 0; i < 3; ++i) {
            if (i == this.tabIndex) {
                drawFramePanel(g, 6556823, listX + tabWidth / 2 + i * (tabWidth + 8), 55 - fontHeight / 2 - 16, tabWidth + 2, fontHeight + 4, 0);
            }
            else {
                drawRoundedPanel(g, 5789013, 0, listX + i * (tabWidth + 8), 55 - fontHeight - 16, tabWidth, fontHeight, 5);
            }
            final int labelX = listX + tabWidth / 2 + i * (tabWidth + 8) - tabLabelWidth / 2;
            final int labelY = 55 - fontHeight / 2 - 16 - tabLabelHeight / 2;
            g.setClip(0, labelY, this.screenWidth, tabLabelHeight);
            g.drawImage(this.zi2Image, labelX, labelY - tabLabelHeight * GameMenuScreen.zi2Frames[i + 8], 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        // Tab 2 lists the given options; the other tabs show the three save slots.
        if (this.tabIndex == 2) {
            final int boxHeight = slotHeight * 3 + 8;
            drawRoundedPanel(g, 4605510, 0, listX, 55, listWidth, boxHeight, 5);
            final int optionsY = 55 + boxHeight / 2 - ((fontHeight << 1) + 12) / 2;
            for (int i = 0; i < options.length; ++i) {
                if (i == this.cursor) {
                    drawRoundedPanel(g, 16709294, 0, listX + 2, optionsY + i * (fontHeight + 12), listWidth - 4, fontHeight, 5);
                    g.setColor(0);
                }
                else {
                    drawRoundedPanel(g, 5789013, 0, listX + 2, optionsY + i * (fontHeight + 12), listWidth - 4, fontHeight, 5);
                    g.setColor(16777215);
                }
                g.setFont(this.normalFont);
                g.drawString(options[i], this.screenWidth / 2 - this.normalFont.stringWidth(options[i]) / 2, optionsY + i * (fontHeight + 12) + 2, 0);
            }
        }
        else {
            for (int i = 0; i < 3; ++i) {
                if (i == this.cursor) {
                    drawRoundedPanel(g, 16709294, 0, listX, 55 + i * (slotHeight + 4), listWidth, slotHeight, 5);
                }
                else {
                    drawRoundedPanel(g, 5789013, 0, listX, 55 + i * (slotHeight + 4), listWidth, slotHeight, 5);
                }
                g.setFont(this.normalFont);
                final int mapIndex = SaveData.slotIds[i];
                String label;
                if (mapIndex == -1) {
                    label = "\u7a7a";
                }
                else {
                    label = GameData.mapNames[mapIndex] + "~" + SaveData.slotLabels[i];
                }
                g.setClip(0, 55 + i * (slotHeight + 4), this.screenWidth, slotHeight);
                this.centerTextBox.drawText(g, this.screenWidth >> 1, slotHeight >> 1, label, 1025);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }
        this.paintConfirmButtons(g, true, true);
    }

    public final void paintShortcutBar(final Graphics g) {
        this.loadImages();
        final int iconWidth = this.zi5Image.getWidth() / 7;
        final int height = this.zi5Image.getHeight();
        // Seven icons from the zi5 strip, with the spacing derived from the space left in 120 px.
        final int gap = (120 - this.zi5Image.getWidth()) / 5;
        int x = 10;
        final int y = this.screenHeight - 20;
        drawFramePanel(g, 16709294, 70, y, 140, 40, 0);
        for (int i = 0; i < 7; ++i) {
            if (i == this.cursor) {
                g.setColor(8796888);
                g.fillRect(x - 2, y - height / 2 - 3, iconWidth + 4, height + 6);
            }
            g.setClip(x, 0, iconWidth, this.screenHeight);
            g.drawImage(this.zi5Image, x - i * iconWidth, y, 6);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            x += iconWidth + gap;
        }
    }

    public final void showDialog(final byte type, final String title, final String[] options) {
        this.dialogCursor = 0;
        this.dialogActive = true;
        this.dialogType = type;
        this.dialogTitle = title;
        this.dialogOptions = options;
    }

    /**
     * dialogOptions is kept, so an option count read after closing still sees the last list.
     */
    public final void hideDialog() {
        this.dialogCursor = 0;
        this.dialogActive = false;
        this.dialogType = 0;
        this.dialogTitle = null;
    }

    /**
     * Type 2 with a title draws only the wrapped title. The line count is estimated as text width
     * / box width + 1; for example, 250 px of text in a 120 px box gives 3 lines. Otherwise each
     * option takes one font height plus 4 px, and a title adds its own lines on top.
     */
    public final void paintDialogBox(final Graphics g, final int centerX, final int centerY, int width) {
        final int height = this.normalFont.getHeight();
        if (this.dialogType == 2 && this.dialogTitle != null) {
            final int boxHeight = (this.normalFont.stringWidth(this.dialogTitle) / width + 1) * height + 12;
            drawFramePanel(g, 6556823, centerX, centerY, width, boxHeight, 0);
            final int textWidth = width - 2;
            final int textHeight = boxHeight;
            g.setClip(centerX - width / 2 + 1, centerY - textHeight / 2, textWidth, textHeight);
            this.wrapTextBox.drawText(g, textWidth / 2, textHeight / 2, this.dialogTitle, 1025);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            return;
        }
        if (this.dialogOptions != null) {
            int boxHeight = (height + 4) * this.dialogOptions.length + 12;
            int optionY = centerY - boxHeight / 2 + 8;
            if (this.dialogTitle != null) {
                final int titleHeight = (this.normalFont.stringWidth(this.dialogTitle) / width + 1) * height + 8;
                boxHeight += titleHeight;
                optionY += titleHeight / 2;
            }
            drawFramePanel(g, 6556823, centerX, centerY, width, boxHeight, 0);
            if (this.dialogTitle != null) {
                final int titleWidth = width - 4;
                final int titleHeight = optionY - (centerY - boxHeight / 2);
                g.setClip(centerX - width / 2 + 2, optionY - titleHeight, titleWidth, titleHeight);
                this.wrapTextBox.drawText(g, titleWidth / 2, titleHeight / 2, this.dialogTitle, 1025);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // After a title, the option highlight is drawn at half the box width.
                width /= 2;
            }
            for (int i = 0; i < this.dialogOptions.length; ++i) {
                // The highlight follows dialogCursor while the dialog is active, and otherwise
                // follows the screen cursor.
                if (i == (this.dialogActive ? this.dialogCursor : this.cursor)) {
                    drawRoundedPanel(g, 6869279, 0, centerX - width / 2 + 4, optionY, width - 8, height, 5);
                    g.setColor(16711680);
                }
                else {
                    g.setColor(16315829);
                }
                g.setFont(this.normalFont);
                g.drawString(this.dialogOptions[i], centerX - this.normalFont.stringWidth(this.dialogOptions[i]) / 2, optionY + 2, 0);
                optionY += height + 4;
            }
        }
    }

    /**
     * Fills the rect and then outlines it in black with 5 px corner arcs.
     */
    public static void drawRoundedPanel(final Graphics g, final int color, final int unused, final int x, final int y, final int width, final int height, final int style) {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, 5, 5);
        g.setColor(0);
        g.drawRoundRect(x, y, width, height, 5, 5);
    }

    // fills a centered box and draws its border from the tiles of the kuang_small image
    public static void drawFramePanel(final Graphics g, final int color, final int centerX, final int centerY, final int width, final int height, final int style) {
        if (kuangImage == null) {
            kuangImage = ResourceLoader.loadImage("kuang_small");
        }
        final Image frame = kuangImage;
        final int left = centerX - width / 2;
        final int top = centerY - height / 2;
        final int frameWidth = kuangImage.getWidth();
        final int frameHeight = kuangImage.getHeight();
        if (color != -1) {
            g.setColor(color);
            g.fillRect(left, top, width, height);
        }
        for (int i = 0; i <= width / 23; ++i) {
            g.setClip(left + i * 23, top, (i == width / 23) ? (width - i * 23) : 23, 3);
            g.drawImage(frame, left + i * 23, top - (frameHeight - 3), 0);
            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
        }
        for (int i = 0; i < width / 23 + 1; ++i) {
            g.setClip(left + i * 23, top + height - 3, (i == width / 23) ? (width - i * 23) : 23, 3);
            g.drawImage(frame, left + i * 23, top + height - frameHeight, 0);
            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
        }
        for (int i = 0; i <= height / 23; ++i) {
            g.setClip(left, top + i * 23, 3, (i == height / 23) ? (height - i * 23) : 23);
            g.drawImage(frame, left - (frameWidth - 3), top + i * 23, 0);
            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
        }
        for (int i = 0; i <= height / 23; ++i) {
            g.setClip(left + width - 3, top + i * 23, 3, (i == height / 23) ? (height - i * 23) : 23);
            g.drawImage(frame, left + width - frameWidth, top + i * 23, 0);
            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
        }
        g.setClip(left, top, 11, 11);
        g.drawImage(frame, left, top, 0);
        g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
        g.setClip(left + width - 11, top, 11, 11);
        g.drawImage(frame, left + width - 11 - 12, top, 0);
        g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
        g.setClip(left, top + height - 11, 11, 11);
        g.drawImage(frame, left, top + height - 11 - 12, 0);
        g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
        g.setClip(left + width - 11, top + height - 11, 11, 11);
        g.drawImage(frame, left + width - 11 - 12, top + height - 11 - 12, 0);
        g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
    }

    public final void paintTextBox(final Graphics g, final String text) {
        this.paintBackground(g);
        this.paintMessageBox(g, text);
        final String backLabel = "\u8fd4\u56de";
        final String orderLabel = "\u70b9\u64ad";
        final int color = 16777215;
        g.setFont(this.normalFont);
        g.setColor(color);
        g.drawString(orderLabel, 15, KeyInput.screenHeight - 5, 36);
        g.drawString(backLabel, KeyInput.screenWidth - 15, KeyInput.screenHeight - 5, 40);
    }

    /**
     * Polls NetworkSender.getStatus on every paint: 1 means the send succeeded, -1 means it
     * failed, and anything else keeps the in-progress text. A result is acted on only after 15
     * further paints, so it stays readable on screen.
     */
    public final void paintSending(final Graphics g) {
        this.paintBackground(g);
        g.setColor(16709294);
        String status = "\u53d1\u9001\u4e2d...";
        if (NetworkSender.getStatus() == 1) {
            ++this.sendTicks;
            status = "\u53d1\u9001\u6210\u529f";
            if (this.sendTicks >= 15) {
                // With price 1 and nothing counted yet, a success counts 2 but only when both
                // free-send values are present. In every other case a success counts 1. The count
                // is stored right away through commitData.
                if (MainMIDlet.instance.getPrice() == 1 && SaveData.sendCounts[GameMenuScreen.sendSlot] == 0) {
                    if (MainMIDlet.instance.getFreeSmsAddress() != null && MainMIDlet.instance.getFreeSmsContent() != null) {
                        SaveData.sendCounts[GameMenuScreen.sendSlot] += 2;
                    }
                }
                else {
                    SaveData.sendCounts[GameMenuScreen.sendSlot]++;
                }
                SaveData.commitData();
                // Still below the threshold: the caller is shown the updated remaining count. From
                // the shop (state 32) this returns to the offer text in state 29. From map menu
                // type 7 it re-enters menu 5, with the cursor set from sendSlot. Otherwise the
                // battle retries.
                if (SaveData.sendCounts[GameMenuScreen.sendSlot] < GameMenuScreen.sendThreshold) {
                    if (this.state == 32) {
                        this.confirmAction = 0;
                        this.dialogText = MenuCursor.format(GameText.moneyMessage, 0, SaveData.sendCounts[GameMenuScreen.sendSlot], GameMenuScreen.sendThreshold - SaveData.sendCounts[GameMenuScreen.sendSlot]);
                        this.state = 29;
                    }
                    else if (this.canvas.mapScene.menuType == 7) {
                        this.canvas.mapScene.enterMenu((byte)5);
                        // sendSlot and the menu cursor are not in the same order: slots 1, 2 and 3
                        // map to cursor rows 3, 1 and 2. Slots 0, 4 and 5 keep their own number.
                        switch (GameMenuScreen.sendSlot) {
                            case 0: {
                                this.cursor = 0;
                                break;
                            }
                            case 1: {
                                this.cursor = 3;
                                break;
                            }
                            case 2: {
                                this.cursor = 1;
                                break;
                            }
                            case 3: {
                                this.cursor = 2;
                                break;
                            }
                            case 4: {
                                this.cursor = 4;
                                break;
                            }
                            case 5: {
                                this.cursor = 5;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (this.dialogActive) {
                            if (this.cursor == 5) {
                                System.out.println(GameText.smsMessages[5]);
                                this.canvas.mapScene.message = Effects.replace(GameText.smsMessages[5], "*", GameData.roleNames[MapScene.selectedItem]);
                                System.out.println(this.canvas.mapScene.message);
                                this.canvas.mapScene.message = MenuCursor.format(this.canvas.mapScene.message, 0, SaveData.sendCounts[GameMenuScreen.sendSlot], GameMenuScreen.sendThreshold - SaveData.sendCounts[GameMenuScreen.sendSlot]);
                                System.out.println(this.canvas.mapScene.message);
                            }
                            else {
                                this.canvas.mapScene.message = MenuCursor.format(GameText.smsMessages[this.cursor], 0, SaveData.sendCounts[GameMenuScreen.sendSlot], GameMenuScreen.sendThreshold - SaveData.sendCounts[GameMenuScreen.sendSlot]);
                            }
                        }
                        else {
                            this.canvas.mapScene.message = MenuCursor.format(GameText.crystalMessage, 0, SaveData.sendCounts[GameMenuScreen.sendSlot], GameMenuScreen.sendThreshold - SaveData.sendCounts[GameMenuScreen.sendSlot]);
                        }
                    }
                    else {
                        this.canvas.mapScene.battle.retry();
                    }
                    this.sendTicks = 0;
                }
                else {
                    // The threshold has been reached. The counter goes back to 0 and is saved
                    // before any reward is handed out.
                    SaveData.sendCounts[GameMenuScreen.sendSlot] = 0;
                    SaveData.commitData();
                    if (this.state == 32) {
                        // A purchase started from the shop (state 32) pays 10000 and returns to
                        // the shop, state 27.
                        SaveData.money += 10000;
                        this.canvas.mapScene.musicPending = true;
                        this.state = 27;
                    }
                    else if (AttributeCalc.eventId != -1) {
                        this.canvas.mapScene.battle.onSuccess();
                    }
                    else {
                        if (this.dialogActive) {
                            this.canvas.mapScene.openChoice((byte)2, "\u8d2d\u4e70\u6210\u529f\uff01\u8bb0\u5f55\u5df2\u5b58\uff01", null);
                        }
                        this.canvas.mapScene.enterMenu((byte)6);
                    }
                    this.sendTicks = 0;
                }
            }
        }
        else if (NetworkSender.getStatus() == -1) {
            ++this.sendTicks;
            status = "\u53d1\u9001\u5931\u8d25";
            // On failure the dialog is dropped and control goes back to the shop, the battle, or
            // map menu 5, whichever started the send.
            if (this.sendTicks >= 15) {
                this.sendTicks = 0;
                this.dialogActive = false;
                if (this.state == 32) {
                    this.state = 27;
                }
                else if (AttributeCalc.eventId != -1) {
                    this.canvas.mapScene.battle.onFailure();
                }
                else {
                    this.canvas.mapScene.enterMenu((byte)5);
                }
            }
        }
        g.drawString(status, KeyInput.screenWidth - this.normalFont.stringWidth(status) >> 1, KeyInput.screenHeight / 2 - this.normalFont.getHeight(), 0);
    }

    // plays map music track N (music<N>.mid) in a loop; stays silent when no audio device is there
    public final void playMusic(final int track) {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.close();
            }
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music" + track + ".mid"), "audio/midi");
            this.musicPlayer.setLoopCount(-1);
            this.musicPlayer.start();
        }
        catch (final Exception e) {
            if (this.musicPlayer != null) {
                this.musicPlayer.close();
            }
            this.musicPlayer = null;
        }
    }

    /**
     * Order matters: the game state is saved, the slot is loaded, it is stamped with the current
     * map id, and then the slot and the shared data are committed.
     */
    public final void commitSlot(final int slot) {
        this.canvas.mapScene.saveGame();
        SaveData.loadSlot(slot);
        SaveData.slotIds[slot] = this.canvas.mapScene.mapId;
        SaveData.commitSlot(slot);
        SaveData.commitData();
    }
}
