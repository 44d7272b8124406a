/*
 * drives the overworld: it reads a tile map from a map<N>.map resource, draws its layers with
 * actors merged in cell by cell, moves the player with collision checks and sideways sliding, and
 * checks the tile ahead for monster encounters, scripted actions, pickups and warps. update and
 * render both switch on the same state field; update changes it and render draws for it, and
 * render also reads keys while a dialog is open. Scripted byte packets from ActionQueue run
 * through applyPacket, which sets pendingAction so updateExplore calls nextGroup only once the
 * awaited dialog, walk, effect, wipe or battle is over. Map loads run initMapScene or a scene
 * reload first, then loadMapFile, then moveCamera in a loop until cameraSettled.
 */
package unnamed;

import common.com.mbounce.game.midlet.MainMIDlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * state values shared by update and render: 0 starts a new game, 1 explores, 2 loads mapId behind
 * a loading screen, 4 shows the menu picked by menuType, 5 runs a screen wipe, 6 switches to the
 * scene in pendingMap, 7 restores from SaveData. Within exploring, subMode 0 walks the map and
 * subMode 3 loads and runs a battle.
 */
public final class MapScene {

    /**
     * direction of the last movement key: 0 moves up (stepY -1), 1 down, 2 left, 3 right. It also
     * picks which side the camera target leads the player on.
     */
    private byte facing;
    /**
     * the reverse of facing. A dialog packet turns the NPC found on its tile list to this
     * direction, so that NPC faces back toward the player.
     */
    private byte oppositeFacing;
    /**
     * the 176 by 150 defaults are overwritten by the constructor with the KeyInput screen size.
     * drawMap and the camera clamps use these two as the visible area.
     */
    private static int viewWidth = 176;
    private static int viewHeight = 150;
    /**
     * pixel offset added to map coordinates when drawing. clampCameraX keeps it at or below 0 when
     * the map is wider than the view, and makes it a positive centring inset when the map is
     * narrower.
     */
    private int cameraX;
    private int cameraY;
    /**
     * public and static, so other code reading tile sizes sees whatever loadMapFile last set.
     * loadMapFile reads a size from the map file but then sets both to 16.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * a signed byte read from the map file. It is also the row stride of the cell index row *
     * mapCols + col that actors are matched against in drawMap.
     */
    public byte mapCols;
    private byte mapRows;
    private int mapPixelWidth;
    private int mapPixelHeight;
    /**
     * set by moveCamera to true only when a call moved neither axis. The load paths loop on
     * moveCamera until this is true so the first frame starts with the camera on its target.
     */
    private boolean cameraSettled = false;
    /**
     * gates the player's step in updateExplore. moveCamera sets it true whenever the camera has
     * settled.
     */
    private boolean movementEnabled = true;
    /**
     * the player's tile taken from its top-left pixel after each explore frame, with actorTileY.
     * saveGame stores these two as the player position.
     */
    int actorTileX;
    int actorTileY;
    /**
     * with gridY, the tile probed ahead of the player this frame, used for tile checks and by
     * triggerTileEvent after a map load. It is set to -1 after a tile is handled so an idle frame
     * does not trigger the same tile again.
     */
    private int gridX;
    private int gridY;
    /**
     * a field rather than a local because drawMap computes it in the tile pass and then widens it
     * by one row for the sprite pass.
     */
    private int firstRow;
    /**
     * 0 draws and walks the map; 3 shows the battle, set by startBattle and put back to 0 by
     * endBattle.
     */
    public int subMode = 0;
    private int screenWidth;
    private int screenHeight;
    /**
     * the largest camera move per moveCamera call in either axis, in pixels.
     */
    private byte maxScrollStep = 8;
    private int state;
    /**
     * party member picked in the role choice list of menu type 1, stored as the value parsed from
     * game.partyList. Menu type 6 reward case 5 grants equipment to this role.
     */
    public static byte selectedItem = 0;
    /**
     * true while the choice list opened from boost entry 5 lists party members; it routes keys in
     * menu type 1 to that list instead of the boost list.
     */
    private boolean itemChoiceOpen = false;
    /**
     * text shown by menu type 5, built from GameText and then filled in by MenuCursor.format with
     * the send count and how many remain below sendThreshold.
     */
    public String message = null;
    /**
     * which menu state 4 shows and handles: 0 shortcut bar, 1 boost list, 2 item category list, 3
     * buy or sell list, 5 message, 6 choice result, 7 sending screen.
     */
    public int menuType;
    public boolean quitRequested = false;
    private Actor player;
    /**
     * actors drawn on the map. drawMap replaces it every frame with a copy sorted by getSortY, and
     * updateExplore calls update on each one.
     */
    Vector sprites = new Vector();
    /**
     * an Actor made with a null sprite that only serves as the point the camera moves toward.
     * updateExplore places it 20 pixels ahead of the player unless another actor holds the focus.
     */
    private Actor cameraTarget;
    /**
     * actor the camera follows. Route and placement packets with a flag of 1 point it at an NPC;
     * releaseFocus points it back at cameraTarget.
     */
    private Actor focusSprite = null;
    public byte mapId = 1;
    /**
     * scene number that state 6 loads. applyPacket command 16 sets it; the value 99 opens menu
     * state 30 instead of changing scene.
     */
    private byte pendingMap = 0;
    /**
     * with detailLayer and topLayer, tile index grids indexed [column][row]; the value 250 marks a
     * cell with no tile. Base and detail are drawn under actors, top is drawn after the actors in
     * the same cell.
     */
    private byte[][] baseLayer;
    private byte[][] detailLayer;
    private byte[][] topLayer;
    /**
     * per-cell blocking grid read from the map file, indexed [column][row]. isBlocked treats only
     * the value 1 as a wall.
     */
    public byte[][] collision;
    /**
     * sprite sheets named in the map file; Tile objects draw frames from them, and unloadMap
     * releases each one.
     */
    private Sprite[] tileSheets;
    /**
     * tile table built by loadMapFile; the layer bytes, read as unsigned, index into it.
     */
    private Tile[] tiles;
    public static KeyInput game;
    private ActionQueue actionQueue;
    /**
     * flags indexed by packet command number. Entry 0 keeps the dialog box open, 8 shows the
     * pickup popup, 13 pans the camera to effectTileX and effectTileY.
     */
    private boolean[] eventFlags = new boolean[18];
    public AttributeCalc battle = null;
    /**
     * pool of enemy ids for random battles. An empty table means loadMonsterActors builds no
     * monster actors, and command 15 switches monsters on or off as it becomes empty or non-empty.
     */
    private byte[] spawnTable = {0, 0};
    /**
     * battle type passed to startBattle for random encounters; command 15 sets it and saveGame
     * stores it.
     */
    private byte encounterType = 0;
    /**
     * party passed to every battle; command 11 replaces it and SaveData.setParty stores it.
     */
    private byte[] partyData = {0};
    /**
     * the type 6 entries of the current map file, kept so command 15 can rebuild monster actors
     * without reading the map again.
     */
    private Vector monsterSpawns;
    public Sprite[] npcImages = new Sprite[30];
    /**
     * actors by NPC index, filled on demand by getNpc; index 0 is the player. initMapScene,
     * unloadMap and states 2 and 6 reallocate it to GameData.npcIds.length.
     */
    private Actor[] npcSprites = new Actor[21];
    /**
     * frames left to show the map name box; loadMapFile sets 30 and render counts down one per
     * drawn frame.
     */
    private int titleTimer;
    private String title = "魔幻梦境";
    private static Sprite signImage;
    /**
     * when false the player does not move and the soft keys are hidden. Scripted packets turn it
     * off and the pendingAction checks in updateExplore turn it back on.
     */
    private boolean inputEnabled = true;
    /**
     * 1 means the map has no base layer in its file and drawMap fills the visible map area with
     * mapColor instead.
     */
    private int mapFlag;
    private int mapColor;
    private Sprite softKeyLeft = null;
    private Sprite softKeyRight = null;
    private int insetX = 0;
    private int insetY = 0;
    /**
     * time startBattle began; render shows the loading image for at least 1500 ms after it.
     */
    private long battleStartTime = 0L;
    private Sprite loadingImage = null;
    public MenuCursor hud;
    /**
     * with spawnTileY and spawnFacing, where state 2 places the player after a map change. Warps,
     * command 2 and command 5 on the player set them.
     */
    private int spawnTileX = 8;
    private int spawnTileY = 12;
    private int spawnFacing = 0;
    private int menuTicks;
    /**
     * when true the next explore frame with input enabled starts music, track SaveData.musicTrack
     * or 0 when that is -1, and clears the flag.
     */
    public boolean musicPending = false;
    /**
     * monster actors built from type 6 entries; the player stepping onto the tile of one of them
     * starts a random battle.
     */
    private Vector monsterActors;
    /**
     * type 7 map entries, each holding its tile in bytes 0 and 1 and a target map, tile and facing
     * in bytes 3 to 6.
     */
    private Vector warps;
    /**
     * per-cell sprites drawn over the detail layer: chests from loadTileObjects and signposts from
     * loadMapFile.
     */
    private Sprite[][] tileObjects;
    /**
     * what the current group action waits for before actionQueue.nextGroup runs: 1 nothing, 2
     * waitingActor.done, 3 the dialog to close, 4 the battle to end, 5 to 8 effects 0, 1, 2 and 3
     * to turn off, 9 exploring to resume, 10 the camera pan to end.
     */
    private int pendingAction;
    /**
     * actor whose done flag ends pendingAction 2, set by the route and placement commands.
     */
    private Actor waitingActor;
    /**
     * with effectTileY, tile the camera moves to while eventFlags[13] is set; effectTimer counts
     * frames down and 99 holds the pan.
     */
    private int effectTileX;
    private int effectTileY;
    private int effectTimer;
    /**
     * monster that started the running battle, or null for a scripted battle; endBattle removes it
     * from the map.
     */
    private Actor battleActor;
    /**
     * four screen effects with frame counters in effectTimers. render shakes the map while effect
     * 2 is on and blacks out the screen while effect 0 is on.
     */
    private boolean[] effectActive;
    private int[] effectTimers;
    public static boolean battleDrawn = false;
    /**
     * when true, monster tiles start no battle and drawMap draws Actor.rock over each visible
     * actor.
     */
    public boolean encountersOff;
    /**
     * pixels tried to each side of a blocked target point when sliding, and added to the step when
     * the slide is taken.
     */
    private int moveStep;
    private static Random random = new Random();
    private String popupText;
    /**
     * milliseconds the pickup popup has shown; updateExplore hides it at 500.
     */
    private int popupTimer;
    private Font font;
    /**
     * line of the current dialog group being shown; render wraps it back to 0 to end the dialog.
     */
    private int dialogIndex;
    /**
     * actor whose bubble is shown for the current dialog line, so updateSpeaker and the end of the
     * dialog can hide it.
     */
    private Actor speakingNpc;
    /**
     * static like dialogId, so the dialog group chosen by applyPacket is shared across MapScene
     * instances.
     */
    private static int dialogGroup = 0;
    private static int dialogId = 0;
    private boolean busy;
    /**
     * only wipe type 4 has drawing code in render.
     */
    private int wipeType;
    private boolean wipeFinished;
    private int wipeTicks;
    /**
     * false draws the wipe covering the screen from the left, true draws it uncovering the screen
     * from the right.
     */
    private boolean wipeIn;
    private int wipeColumns;
    private int wipeOffset;
    /**
     * static and reset to 2 by render each wipe frame; render adds it to wipeOffset and update
     * adds it to wipeTicks.
     */
    private static int wipeSpeed = 4;
    /**
     * state that update switches to when the wipe reports wipeFinished.
     */
    private int wipeNextMode;
    /**
     * when true drawChoices highlights choiceIndex instead of game.menu.cursor, and menu keys move
     * choiceIndex.
     */
    private boolean choiceOpen;
    private int choiceIndex;
    private String choiceTitle;
    /**
     * 2 with a title shows only the title text as a notice; other values show the options list
     * under an optional title.
     */
    private byte choiceType;
    /**
     * option labels drawn by drawChoices; closeChoice leaves them in place.
     */
    private String choices[];
    /**
     * draws wrapped text for choice titles using the small system font.
     */
    private MenuCursor textRenderer;
    /**
     * battle role sprites loaded by loadRoleSprite, one per role index.
     */
    public Sprite[] roleSprites = new Sprite[4];

    /**
     * the screen size from KeyInput replaces the static view size, so the camera clamps and map
     * clip cover the whole screen. The default wipe type 4 is the only one render draws.
     */
    public MapScene(KeyInput keyInput) {
        monsterActors = new Vector();
        warps = new Vector();
        pendingAction = 0;
        effectTileX = 0;
        effectTileY = 0;
        effectTimer = 0;
        effectActive = new boolean[4];
        effectTimers = new int[4];
        encountersOff = false;
        moveStep = 2;
        popupTimer = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        dialogIndex = 0;
        busy = false;
        wipeType = 4;
        wipeFinished = false;
        wipeTicks = 0;
        wipeIn = true;
        choiceOpen = false;
        choiceIndex = 0;
        choiceTitle = null;
        choiceType = 0;
        choices = null;
        textRenderer = new MenuCursor(0, font);
        hud = new MenuCursor();
        game = keyInput;
        screenWidth = KeyInput.screenWidth;
        screenHeight = KeyInput.screenHeight;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
    }

    /**
     * draws in two passes. The first fills base and detail tiles and tile objects for the visible
     * cells, the second walks the cells again in row-major order, drawing the actors standing in
     * each cell and then its top tile, so top tiles cover actors in the same or earlier cells.
     */
    private void drawMap(Graphics gfx) {
        gfx.setClip(0, 0, viewWidth, viewHeight);
        // a cameraY of -40 with 16-pixel tiles gives first row 2; a positive cameraY, a centred
        // map, gives a negative value that is clamped to 0.
        if ((firstRow = -cameraY / tileHeight) < 0) {
            firstRow = 0;
        }
        // when cameraX is positive this is 0 or negative; columns outside the map are skipped by
        // the bounds test in the loop.
        int firstCol = -cameraX / tileWidth;
        // the last column touching the right edge; with viewWidth 176 and cameraX -40 it is (176 +
        // 40 - 1) / 16 = 13.
        int lastCol = (viewWidth - cameraX - 1) / tileWidth;
        int lastRow;
        // the bottom row may be partial, so no 1 is subtracted; rows past the map are clamped to
        // mapRows - 1.
        if ((lastRow = (viewHeight - cameraY) / tileHeight) >= mapRows) {
            lastRow = mapRows - 1;
        }
        int startX;
        // screen x of the centre of the first drawn column. For cameraX -40 column 2 starts at 32
        // - 40 = -8, and -40 % 16 + 8 gives its centre 0. For cameraX 0 or more it is the centre
        // of column 0.
        if (cameraX < 0) {
            startX = cameraX % tileWidth + tileWidth / 2;
        } else {
            startX = cameraX + tileWidth / 2;
        }
        int startY;
        if (cameraY < 0) {
            startY = cameraY % tileHeight + tileHeight / 2;
        } else {
            startY = cameraY + tileHeight / 2;
        }
        int drawY = startY;
        // the solid colour covers the visible map area plus one tile, and the base layer is
        // ignored below because baseTile is forced to 250.
        if (mapFlag == 1) {
            int fillWidth = (lastCol - firstCol) * tileWidth;
            int fillHeight = (lastRow - firstRow) * tileHeight;
            gfx.setClip(startX - tileWidth / 2, startY - tileHeight / 2,
                    fillWidth + tileWidth, fillHeight + tileHeight);
            gfx.setColor(mapColor);
            gfx.fillRect(startX - tileWidth / 2, startY - tileHeight / 2,
                    fillWidth + tileWidth, fillHeight + tileHeight);
            gfx.setClip(0, 0, viewWidth, viewHeight);
        }
        for (int row = firstRow; row <= lastRow; row++) {
            int drawX = startX;
            for (int col = firstCol; col <= lastCol; col++) {
                // drawX only moves on for columns inside the map, because when cameraX is positive
                // startX is already the centre of column 0 even if firstCol is negative.
                if (col >= 0 && row >= 0 && col < detailLayer.length && row < detailLayer[0].length) {
                    short baseTile = (short) (baseLayer[col][row] & 0xff);
                    if (mapFlag == 1) {
                        baseTile = 250;
                    }
                    short detailTile = (short) (detailLayer[col][row] & 0xff);
                    // row-major cell number; with 20 columns, column 5 of row 3 is 65. Tile.draw
                    // receives it, and the sprite pass compares it to Actor.cellIndex.
                    int cell = row * mapCols + col;
                    if (baseTile != 250) {
                        // an out-of-range tile index throws inside this try and the tile is
                        // skipped, so one bad cell does not stop the frame.
                        try {
                            tiles[baseTile].draw(gfx, drawX, drawY, cell);
                        } catch (Exception exception) {
                        }
                    }
                    if (detailTile != 250) {
                        try {
                            tiles[detailTile].draw(gfx, drawX, drawY, cell);
                        } catch (Exception exception) {
                        }
                    }
                    Sprite sprite;
                    // chests and signs are drawn over the detail tile and under every actor.
                    if ((sprite = tileObjects[col][row]) != null) {
                        sprite.draw(gfx, drawX, drawY);
                    }
                    drawX += tileWidth;
                }
            }
            drawY += tileHeight;
        }

        // the sprite pass reaches one more cell on each side within the map, so actors and top
        // tiles in the cells next to the view are drawn too. topY and startX move back one tile to
        // match.
        int topY = startY;
        if (firstRow > 0) {
            firstRow--;
            topY -= tileHeight;
        }
        if (firstCol > 0) {
            firstCol--;
            startX -= tileWidth;
        }
        if (lastCol < mapCols - 1) {
            lastCol++;
        }
        if (lastRow < mapRows - 1) {
            lastRow++;
        }
        int spriteIndex = 0;
        // order sprites by their sort key so they can be drawn cell by cell
        Vector vector = new Vector();
        // selection sort by getSortY. Because the test is >=, the last of equal keys is picked
        // first: keys 5, 3, 3 come out as the second 3, the first 3, then 5.
        while (sprites.size() != 0) {
            int minIndex = 0;
            int minKey = 99999;
            for (int k = 0; k < sprites.size(); k++) {
                Actor actor = (Actor) sprites.elementAt(k);
                if (minKey >= actor.getSortY()) {
                    minIndex = k;
                    minKey = actor.getSortY();
                }
            }
            vector.addElement(sprites.elementAt(minIndex));
            sprites.removeElementAt(minIndex);
        }
        sprites = vector;
        // the walk below only moves forward through the sorted list, so an actor is drawn only
        // when it appears in the list in cell order relative to the actors before it.
        for (int row = firstRow; row <= lastRow; row++) {
            if (row >= 0 && row < topLayer[0].length) {
                int drawX = startX;
                for (int col = firstCol; col <= lastCol; col++) {
                    if (col >= 0 && col < topLayer.length) {
                        int cell = row * mapCols + col;
                        while (spriteIndex < sprites.size()) {
                            Actor actor = (Actor) sprites.elementAt(spriteIndex);
                            // actors in cells before the current one, which are off the visible
                            // range, are passed over without drawing.
                            if (cell > actor.cellIndex) {
                                spriteIndex++;
                                continue;
                            }
                            if (cell == actor.cellIndex) {
                                // map pixels plus the camera offset plus half a tile give the
                                // screen centre of the actor.
                                int x = actor.pixelX + cameraX + tileWidth / 2;
                                int y = actor.pixelY + cameraY + tileWidth / 2;
                                actor.sprite.draw(gfx, x, y);
                                int height = actor.sprite.getHeight();
                                if (actor.bubbleVisible) {
                                    // the bubble sits 2 pixels above the sprite top and hides
                                    // itself once its animation reports finished.
                                    actor.bubble.draw(gfx, x, y - height - 2);
                                    if (actor.bubble.isFinished()) {
                                        actor.bubbleVisible = false;
                                    }
                                }
                                if (actor.visible && Actor.scene.encountersOff) {
                                    Actor.rock.draw(gfx, x, y);
                                }
                                spriteIndex++;
                                continue;
                            }
                            if (cell < actor.cellIndex) {
                                break;
                            }
                        }
                        short topTile;
                        // top tiles have no try block, unlike the first pass, so their index must
                        // be 250 or within tiles.
                        if ((topTile = (short) (topLayer[col][row] & 0xff)) != 250) {
                            tiles[topTile].draw(gfx, drawX, topY, cell);
                        }
                        drawX += tileWidth;
                    }
                }
                topY += tileHeight;
            }
        }
        // the map pass narrows the clip to the view, so the full screen is restored for the
        // overlays drawn after it.
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * both images load on first use and loop. The right one is hidden while
     * GameMenuScreen.freshSave is set.
     */
    private void drawSoftKeys(Graphics gfx) {
        if (softKeyLeft == null) {
            softKeyLeft = new Sprite("softkey1.bin", "softkey1.png");
            softKeyLeft.setLooping(true);
        }
        if (softKeyRight == null) {
            softKeyRight = new Sprite("softkey2.bin", "softkey2.png");
            softKeyRight.setLooping(true);
        }
        Sprite.draw(gfx, softKeyLeft, 15, screenHeight - 15, 0);
        if (!GameMenuScreen.freshSave) {
            Sprite.draw(gfx, softKeyRight, screenWidth - 15, screenHeight - 15, 0);
        }
    }

    /**
     * draws the current state. States 1 and 5 draw the map with dialog, popup and title overlays,
     * or the battle when subMode is 3; state 5 then adds the wipe; state 4 draws the map under the
     * menu picked by menuType.
     */
    public final void render(Graphics gfx) {
        switch (state) {
            // both are load phases, so only the loading image is shown.
            case 0:
            case 2:
                drawLoading(gfx);
                return;

            case 1:
            case 5:
                switch (subMode) {
                    case 0: {
                        int shakeX = 0;
                        int shakeY = 0;
                        // effect 2 shakes the map by a random 0 to 2 pixels on each axis; the
                        // translation is undone right after drawMap so the overlays stay still.
                        if (effectActive[2]) {
                            shakeX = randomInt(0, 2);
                            shakeY = randomInt(0, 2);
                            gfx.translate(shakeX, shakeY);
                        }
                        insetX = 0;
                        insetY = 0;
                        // a map 10 tiles wide is 160 pixels, so on a 176-pixel screen insetX is 8.
                        if (mapPixelWidth < screenWidth) {
                            insetX = (screenWidth - mapPixelWidth) / 2;
                        }
                        if (mapPixelHeight < screenHeight) {
                            insetY = (screenHeight - mapPixelHeight) / 2;
                        }
                        // the view is cleared to black first so the area around a map smaller than
                        // the screen stays black.
                        gfx.setColor(0);
                        gfx.setClip(0, 0, viewWidth, viewHeight);
                        gfx.fillRect(0, 0, viewWidth, viewHeight);
                        drawMap(gfx);
                        if (effectActive[2]) {
                            gfx.translate(-shakeX, -shakeY);
                        }
                        if (effectActive[3]) {
                            gfx.setClip(insetX, insetY, screenWidth - (insetX << 1),
                                    screenHeight - (insetY << 1));
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // effect 0 blacks out the whole screen after the map, hiding it until the
                        // effect ends.
                        if (effectActive[0]) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        // two layouts chosen by dialogFlags: 1 draws a centred panel two lines
                        // high, any other value a 54-pixel band at the bottom with the speaker
                        // name box above it.
                        if (eventFlags[0]) {
                            if (GameData.dialogFlags[dialogGroup][dialogIndex] == 1) {
                                int panelWidth = screenWidth - 20;
                                GameMenuScreen.drawFramePanel(gfx, 2445382, screenWidth >> 1, KeyInput.screenHeight >> 1,
                                        panelWidth, font.getHeight() << 1, 0);
                                gfx.setClip((screenWidth - panelWidth >> 1) + 5,
                                        KeyInput.screenHeight - font.getHeight() >> 1, panelWidth - 10,
                                        font.getHeight());
                                Effects.drawText(gfx,
                                        GameData.dialogTexts[dialogGroup][dialogIndex], font,
                                        16777215);
                                gfx.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
                            } else {
                                game.menu.fillBand(gfx, 2379845, screenHeight - 54, 54);
                                GameMenuScreen.drawFramePanel(gfx, -1, screenWidth / 2, KeyInput.screenHeight - 27,
                                        screenWidth, 54, 1);
                                int textHeight = 54 - font.getHeight();
                                gfx.setClip(10, KeyInput.screenHeight - 54 + (54 - textHeight) / 2,
                                        KeyInput.screenWidth - 20, textHeight);
                                Effects.drawText(gfx, GameData.dialogTexts[dialogGroup][dialogIndex], font,
                                        16777215);
                                gfx.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
                            }
                            // dialog keys are read here in render. A press while text is still
                            // typing completes it; once the page is done it goes to the next line;
                            // otherwise it goes to the next page of the same line.
                            if (KeyInput.isPressed(65536) || KeyInput.isPressed(4194304)) {
                                KeyInput.clearKey();
                                if (Effects.isTyping()) {
                                    Effects.finished = true;
                                } else if (Effects.isPageDone()) {
                                    dialogIndex = (dialogIndex + 1) % GameData.dialogTexts[dialogGroup].length;
                                    if (dialogIndex == 0) {
                                        eventFlags[0] = false;
                                        if (speakingNpc != null) {
                                            speakingNpc.bubbleVisible = false;
                                        }
                                        // when a group action waits on this dialog, pendingAction
                                        // 3 lets updateExplore call nextGroup and turn input back
                                        // on.
                                        if (pendingAction != 3) {
                                            inputEnabled = true;
                                        }
                                    } else {
                                        // the next line may have another speaker, so the name and
                                        // bubble follow the dialogActors entry.
                                        dialogId = GameData.dialogActors[dialogGroup][dialogIndex];
                                        updateSpeaker(dialogIndex);
                                    }
                                    Effects.reset();
                                } else {
                                    Effects.skipTyping();
                                    updateSpeaker(dialogIndex);
                                }
                            }
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            // mode 2 puts the name box's right edge at the screen edge and its
                            // bottom at the top of the 54-pixel band.
                            if (GameData.dialogFlags[dialogGroup][dialogIndex] == 0) {
                                drawTextBox(gfx, GameData.dialogNames[dialogId], screenWidth, screenHeight - 54, 2);
                            }
                        }
                        // the pickup popup is a 30-pixel band across the middle, shown until
                        // updateExplore clears eventFlags[8] after 500 ms.
                        if (eventFlags[8]) {
                            gfx.setClip(0, screenHeight / 2 - 15, screenWidth, 30);
                            game.menu.fillBand(gfx, 2379845, screenHeight / 2 - 15, 54);
                            GameMenuScreen.drawFramePanel(gfx, -1, screenWidth >> 1, screenHeight >> 1, screenWidth, 30, 0);
                            gfx.setColor(16777215);
                            gfx.setFont(font);
                            gfx.drawString(popupText, screenWidth >> 1, screenHeight / 2
                                    - font.getHeight() / 2, 17);
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // the map name box sits just below the top edge and counts down one per
                        // drawn frame, not by elapsed time.
                        if (titleTimer > 0) {
                            gfx.setFont(font);
                            drawTextBox(gfx, title, screenWidth / 2, gfx.getFont().getHeight() + 11 + 5, 0);
                            titleTimer--;
                        }
                        if (inputEnabled) {
                            drawSoftKeys(gfx);
                        }
                        break;
                    }

                    // the loading image stays up for at least 1500 ms after startBattle and until
                    // the battle object reports ready; battleDrawn is set once it is drawn.
                    case 3:
                        if (System.currentTimeMillis() - battleStartTime > 1500L) {
                            if (battle == null || !battle.ready) {
                                drawLoading(gfx);
                            } else {
                                battleDrawn = true;
                                battle.paint(gfx);
                            }
                        } else {
                            drawLoading(gfx);
                        }
                        break;

                    default:
                        break;
                }
                // the wipe is drawn over whatever the map or battle code drew this frame.
                if (state == 5) {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0);
                    switch (wipeType) {
                        case 4:
                            wipeSpeed = 2;
                            if (!wipeIn) {
                                // covering wipe: the screen is a grid of squares 10 columns wide,
                                // each grown by (wipeOffset - column) * 2 pixels, so columns start
                                // one after another from the left. With a 176 screen each square
                                // is at most 17 + 2 = 19 wide, because 17 * 10 falls short of 176.
                                wipeColumns = 10;
                                for (int column = 0; column < wipeColumns; column++) {
                                    int size = wipeOffset - column << 1;
                                    if (size < 0) {
                                        size = 0;
                                    }
                                    if (size > screenWidth / wipeColumns) {
                                        size = screenWidth / wipeColumns;
                                        if (size * wipeColumns < screenWidth) {
                                            size += 2;
                                        }
                                    }
                                    for (int y = 0; y <= screenHeight; y += screenWidth / wipeColumns) {
                                        int height;
                                        if (y + size > screenHeight) {
                                            height = screenHeight - y;
                                        } else {
                                            height = size;
                                        }
                                        gfx.fillRect(column * screenWidth / wipeColumns, y, size, height);
                                    }
                                }

                                wipeOffset += wipeSpeed;
                                // the shift binds after the subtraction. With a 208-pixel screen
                                // and speed 2, offset 22 gives (22 - 10) * 2 * 10 = 240 > 208, so
                                // the wipe ends after 11 frames; update then moves to
                                // wipeNextMode.
                                if ((wipeOffset - wipeColumns << 1) * wipeColumns > screenHeight) {
                                    wipeOffset = 0;
                                    wipeFinished = true;
                                }
                            } else {
                                // uncovering wipe: squares start full size and shrink by
                                // (wipeOffset - column) * 2, with column 0 placed at the right
                                // edge, so the picture reappears from the right.
                                wipeColumns = 10;
                                for (int column = 0; column < wipeColumns; column++) {
                                    int size = screenWidth / wipeColumns - (wipeOffset - column << 1);
                                    if (size < 0) {
                                        size = 0;
                                    }
                                    if (size > screenWidth / wipeColumns) {
                                        size = screenWidth / wipeColumns;
                                        if (size * wipeColumns < screenWidth) {
                                            size += 2;
                                        }
                                    }
                                    for (int y = 0; y <= screenHeight; y += screenWidth / wipeColumns) {
                                        int height;
                                        if (y + size > screenHeight) {
                                            height = screenHeight - y;
                                        } else {
                                            height = size;
                                        }
                                        gfx.fillRect(screenWidth - (column + 1) * screenWidth / wipeColumns, y,
                                                size, height);
                                    }
                                }

                                wipeOffset += wipeSpeed;
                                if ((wipeOffset - wipeColumns << 1) * wipeColumns > screenHeight) {
                                    wipeOffset = 0;
                                    wipeFinished = true;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    return;
                }
                break;

            // the map is drawn without the explore overlays, and the menu for menuType is drawn on
            // top.
            case 4:
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                drawMap(gfx);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                drawSoftKeys(gfx);
                switch (menuType) {
                    case 0:
                        game.menu.paintShortcutBar(gfx);
                        break;

                    case 1:
                        // entries of menu 1 are hidden while freshSave is set, matching update,
                        // which ignores keys for this menu then.
                        if (!GameMenuScreen.freshSave) {
                            game.menu.paintDialogBox(gfx, screenWidth >> 1, screenHeight >> 1, 120);
                            if (choiceOpen) {
                                drawChoices(gfx, screenWidth >> 1, screenHeight >> 1, 140);
                            }
                        }
                        break;

                    case 5:
                        game.menu.paintMessage(gfx, message);
                        break;

                    case 2:
                    case 3:
                    case 4:
                        game.menu.paintDialogBox(gfx, screenWidth >> 1, screenHeight >> 1, 120);
                        if (choiceOpen) {
                            drawChoices(gfx, screenWidth >> 1, screenHeight >> 1, 140);
                        }
                        break;

                    case 6:
                        drawChoices(gfx, screenWidth >> 1, screenHeight >> 1, 120);
                        break;

                    case 7:
                        game.menu.paintSending(gfx);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * the image loads on first use and is drawn centred on a black screen.
     */
    private void drawLoading(Graphics gfx) {
        if (loadingImage == null) {
            loadingImage = new Sprite("loading.bin", "loading.png");
            loadingImage.setLooping(true);
        }
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        Sprite.draw(gfx, loadingImage, screenWidth >> 1, screenHeight >> 1, 0);
    }

    /**
     * sizes the box 11 pixels larger than the text. Mode 0 centres it on x and y, mode 1 puts its
     * left edge at x and bottom at y, mode 2 its right edge at x and bottom at y; anchor 17 is the
     * MIDP HCENTER plus TOP, so the text is centred in the box.
     */
    private static void drawTextBox(Graphics gfx, String text, int x, int y, int mode) {
        int boxWidth = gfx.getFont().stringWidth(text) + 11;
        int boxHeight = gfx.getFont().getHeight() + 11;
        int textHeight = gfx.getFont().getHeight();
        switch (mode) {
            case 0:
                GameMenuScreen.drawFramePanel(gfx, 2445382, x, y, boxWidth, boxHeight, 0);
                gfx.setColor(16777215);
                gfx.drawString(text, x, y - textHeight / 2, 17);
                break;

            case 1:
                GameMenuScreen.drawFramePanel(gfx, 2445382, x + boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 0);
                gfx.setColor(16777215);
                gfx.drawString(text, x + boxWidth / 2, y - boxHeight / 2
                        - textHeight / 2, 17);
                break;

            case 2:
                GameMenuScreen.drawFramePanel(gfx, 2445382, x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 0);
                gfx.setColor(16777215);
                gfx.drawString(text, x - boxWidth / 2, y - boxHeight / 2
                        - textHeight / 2, 17);
                break;

            default:
                break;
        }
    }

    /**
     * sets up a scene in order: shared actor images, the scene data, then the action queue, whose
     * initQueue supplies the starting map. Actor.scene must point here before any Actor is used,
     * and npcSprites is reallocated for the scene before getNpc(0) creates the player.
     */
    private void initMapScene(int scene) {
        Actor.npcFace = new Sprite("npcface.bin", "npcface.png");
        Actor.rock = new Sprite("rock.bin", "rock.png");
        Effects.reset();
        GameData.loadScene(scene);
        actionQueue = new ActionQueue(this);
        mapId = actionQueue.initQueue();
        GameData.loadLayout(13);
        Actor.scene = this;
        Tile.setSize(16, 16);
        cameraTarget = new Actor(null);
        focusSprite = cameraTarget;
        signImage = new Sprite("roadsign.bin", "roadsign.png");
        npcSprites = new Actor[GameData.npcIds.length];
        player = getNpc(0);
    }

    /**
     * sets state without the key and cursor resets that enterMode does.
     */
    public final void setMode(int mode) {
        state = mode;
    }

    /**
     * player bytes are tile x, tile y, encounter type, map, GameData.lastMap and the queue group
     * index; state 7 reads them back in that order. Values are cast to byte, so a tile coordinate
     * of 200 is stored as -56.
     */
    public final void saveGame() {
        byte playerData[] = new byte[6];
        playerData[0] = (byte) actorTileX;
        playerData[1] = (byte) actorTileY;
        playerData[2] = encounterType;
        playerData[3] = mapId;
        playerData[4] = (byte) GameData.lastMap;
        playerData[5] = (byte) actionQueue.groupIndex;
        Vector npcData = new Vector();
        // only created and active NPCs are saved, each as index, tile x, tile y and facing; state
        // 7 places them again through getNpc.
        for (int i = 0; i < npcSprites.length; i++) {
            if (npcSprites[i] == null || !npcSprites[i].isActive()) {
                continue;
            }
            byte entry[] = new byte[4];
            entry[0] = (byte) i;
            entry[1] = (byte) npcSprites[i].gridX;
            entry[2] = (byte) npcSprites[i].gridY;
            entry[3] = npcSprites[i].facing;
            npcData.addElement(entry);
        }
        SaveData.write(partyData, playerData, spawnTable, actionQueue.groupAction, actionQueue.waitingActions,
                actionQueue.getGroupBytes(), npcData);
    }

    /**
     * releases tile sheets and drops every actor and NPC image. player becomes null, so getNpc(0)
     * must run before exploring again, as initMapScene and state 2 do.
     */
    public final void unloadMap() {
        sprites.removeAllElements();
        if (tileSheets != null) {
            for (int i = 0; i < tileSheets.length; i++) {
                tileSheets[i].release();
            }
        }
        npcSprites = new Actor[GameData.npcIds.length];
        player = null;
        npcImages = new Sprite[30];
        tiles = null;
        System.gc();
    }

    /**
     * one step of the state machine. Loading states do their work in a single call and move on: 0
     * and 7 go straight to exploring, 2 and command changes go through a wipe, 6 goes to 2.
     */
    public final void update(int elapsed) {
        switch (state) {
            case 0:
                System.out.println("ZZ1");
                title = "魔幻梦境";
                partyData = new byte[]{0};
                // a new game starts from the state of a fresh scene, whatever the last game left
                inputEnabled = true; pendingAction = 0; subMode = 0; eventFlags = new boolean[18]; spawnTable = new byte[]{0, 0};
                SaveData.currentQuest = -1;
                initMapScene(0);
                System.out.println("ZZ2");
                loadMapFile(mapId);
                System.out.println("ZZ3");
                triggerTileEvent(mapId);
                System.out.println("ZZ4");
                cameraTarget.setPosition(player.pixelX, player.pixelY);
                do {
                    moveCamera(cameraTarget.pixelX, cameraTarget.pixelY);
                } while (!cameraSettled);
                state = 1;
                break;

            case 1:
                updateExplore(elapsed);
                if (subMode == 0 && inputEnabled) {
                    // opens the shortcut bar; musicPending is set so music starts again on return
                    // to the map unless the bar toggles it off.
                    if (KeyInput.isPressed(0x400000 | 2)) {
                        enterMode((byte) 4);
                        enterMenu((byte) 0);
                        musicPending = true;
                    } else if (KeyInput.isPressed(0x800000 | 8)) {
                        // while freshSave is set the boost menu is not offered and the rest of
                        // this frame's checks are skipped.
                        if (GameMenuScreen.freshSave) {
                            return;
                        }
                        enterMode((byte) 4);
                        enterMenu((byte) 1);
                        game.menu.showDialog((byte) 0, null, GameText.boostItems);
                    }
                    // this key asks to quit: the key state is reset and the menu goes to state 24.
                    if (KeyInput.isPressed(128)) {
                        quitRequested = true;
                        KeyInput.setState((byte) 0);
                        game.menu.setState(24);
                        return;
                    }
                }
                break;

            case 2:
                // the NPC table is rebuilt for the new map, and the player starts at spawnTileX
                // and spawnTileY; tile 8, 12 becomes pixel 128, 192.
                npcSprites = new Actor[GameData.npcIds.length];
                npcImages = new Sprite[30];
                player = getNpc(0);
                loadMapFile(mapId);
                player.pixelX = spawnTileX * tileWidth;
                player.pixelY = spawnTileY * tileHeight;
                player.setPlacement(spawnTileX, spawnTileY, spawnFacing);
                gridX = spawnTileX;
                gridY = spawnTileY;
                // the camera is clamped straight onto the player before triggerTileEvent, and then
                // settled again on cameraTarget.
                cameraX = clampCameraX(player.pixelX);
                cameraY = clampCameraY(player.pixelY);
                triggerTileEvent(mapId);
                cameraTarget.setPosition(player.pixelX, player.pixelY);
                do {
                    moveCamera(cameraTarget.pixelX, cameraTarget.pixelY);
                } while (!cameraSettled);
                // the uncovering wipe returns to state 1 when done; clearing keys stops a press
                // from the old map acting on the new one.
                startWipe(1, true);
                KeyInput.clearKey();
                break;

            case 4: {
                int optionCount = 0;
                switch (menuType) {
                    // shortcut bar: left and right wrap over 7 entries, so left from 0 gives (0 -
                    // 1 + 7) % 7 = 6, and confirm opens the menu state for the entry, saving the
                    // cursor so it can be restored.
                    case 0:
                        if (KeyInput.isPressed(4194304)) {
                            KeyInput.clearKey();
                            if (musicPending) {
                                musicPending = false;
                            } else {
                                musicPending = true;
                            }
                        } else if (KeyInput.isPressed(8388608)) {
                            KeyInput.clearKey();
                            game.menu.releaseImages();
                            enterMode((byte) 1);
                        } else if (KeyInput.isPressed(16384)) {
                            KeyInput.clearKey();
                            game.menu.cursor = (game.menu.cursor - 1 + 7) % 7;
                        } else if (KeyInput.isPressed(32768)) {
                            KeyInput.clearKey();
                            game.menu.cursor = (game.menu.cursor + 1) % 7;
                        } else if (KeyInput.isPressed(65536)) {
                            KeyInput.clearKey();
                            KeyInput.setState((byte) 0);
                            game.menu.savedCursor = game.menu.cursor;
                            switch (game.menu.cursor) {
                                case 0:
                                    game.menu.setState(20);
                                    break;

                                case 1:
                                    game.menu.setState(21);
                                    break;

                                case 2:
                                    game.menu.setState(22);
                                    game.menu.resetListScroll(3);
                                    break;

                                case 3:
                                    game.menu.setState(23);
                                    game.menu.resetListScroll(3);
                                    game.menu.buildFilteredItems(true);
                                    break;

                                case 4:
                                    game.menu.setState(24);
                                    break;

                                case 5:
                                    game.menu.setState(31);
                                    break;

                                case 6:
                                    game.menu.setState(25);
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;

                    case 1:
                        if (GameMenuScreen.freshSave) {
                            break;
                        }
                        // the choice list takes the keys while open. In the role list up and down
                        // wrap over game.partyList, and confirm stores the role, fills the role
                        // message in slot 5 and opens the message menu.
                        if (choiceOpen) {
                            if (itemChoiceOpen) {
                                if (KeyInput.isPressed(8388608)) {
                                    KeyInput.clearKey();
                                    closeChoice();
                                    itemChoiceOpen = false;
                                } else if (KeyInput.isPressed(4096)) {
                                    KeyInput.clearKey();
                                    choiceIndex = (choiceIndex - 1 + game.partyList.size()) % game.partyList.size();
                                } else if (KeyInput.isPressed(8192)) {
                                    KeyInput.clearKey();
                                    choiceIndex = (choiceIndex + 1) % game.partyList.size();
                                } else if (KeyInput.isPressed(65536)) {
                                    KeyInput.clearKey();
                                    GameMenuScreen.sendSlot = 5;
                                    selectedItem = (byte) Integer.parseInt(game.partyList.elementAt(choiceIndex).toString());
                                    message = Effects.replace(GameText.smsMessages[5], "*", GameData.roleNames[selectedItem]);
                                    message = MenuCursor.format(message, 0, SaveData.sendCounts[GameMenuScreen.sendSlot],
                                            GameMenuScreen.sendThreshold - SaveData.sendCounts[GameMenuScreen.sendSlot]);
                                    enterMenu((byte) 5);
                                    itemChoiceOpen = false;
                                    closeChoice();
                                }
                            } else if (KeyInput.isPressed(65536)) {
                                KeyInput.clearKey();
                                closeChoice();
                            }
                        } else if (KeyInput.isPressed(8388608)) {
                            KeyInput.clearKey();
                            enterMode((byte) 1);
                            game.menu.hideDialog();
                        } else if (KeyInput.isPressed(4096)) {
                            KeyInput.clearKey();
                            game.menu.dialogCursor = (game.menu.dialogCursor - 1 + GameText.boostItems.length) % GameText.boostItems.length;
                        } else if (KeyInput.isPressed(8192)) {
                            KeyInput.clearKey();
                            game.menu.dialogCursor = (game.menu.dialogCursor + 1) % GameText.boostItems.length;
                        } else if (KeyInput.isPressed(65536)) {
                            KeyInput.clearKey();
                            // each boost entry picks a message and a send slot: entries 0, 1 and 4
                            // use slots 0, 2 and 4, entry 2 slot 3, entry 3 slot 1. Entries 2 and
                            // 3 show a notice instead when SaveData already has the bonus at 1.
                            switch (game.menu.dialogCursor) {
                                case 0:
                                case 1:
                                case 4:
                                    message = GameText.smsMessages[game.menu.dialogCursor];
                                    enterMenu((byte) 5);
                                    if (game.menu.dialogCursor == 0) {
                                        GameMenuScreen.sendSlot = 0;
                                    } else if (game.menu.dialogCursor == 1) {
                                        GameMenuScreen.sendSlot = 2;
                                    } else if (game.menu.dialogCursor == 4) {
                                        GameMenuScreen.sendSlot = 4;
                                    }
                                    break;

                                case 2:
                                    if (SaveData.doubleExp != 1) {
                                        message = GameText.smsMessages[game.menu.dialogCursor];
                                        enterMenu((byte) 5);
                                        GameMenuScreen.sendSlot = 3;
                                    } else {
                                        openChoice((byte) 2, GameText.doubleExpNotice, null);
                                    }
                                    break;

                                case 3:
                                    if (SaveData.doubleMoney != 1) {
                                        message = GameText.smsMessages[game.menu.dialogCursor];
                                        enterMenu((byte) 5);
                                        GameMenuScreen.sendSlot = 1;
                                    } else {
                                        openChoice((byte) 2, GameText.doubleMoneyNotice, null);
                                    }
                                    break;

                                case 5: {
                                    itemChoiceOpen = true;
                                    String cityItems[] = new String[game.partyList.size()];
                                    for (int k = 0; k < cityItems.length; k++) {
                                        cityItems[k] = GameData.roleNames[Integer.parseInt(game.partyList.elementAt(k).toString())];
                                    }
                                    openChoice((byte) 0, null, cityItems);
                                    break;
                                }

                                default:
                                    break;
                            }
                            // the count placeholders of the chosen message are filled from the
                            // send count of the current slot and how many remain below
                            // sendThreshold.
                            message = MenuCursor.format(
                                    message, 0,
                                    SaveData.sendCounts[GameMenuScreen.sendSlot],
                                    GameMenuScreen.sendThreshold - SaveData.sendCounts[GameMenuScreen.sendSlot]);
                        }
                        break;

                    case 2:
                        if (KeyInput.isPressed(4096)) {
                            KeyInput.clearKey();
                            if (game.menu.dialogActive) {
                                // optionCount stays 0 when no dialog is shown, and the cursor then
                                // does not move, which also avoids a modulo by zero.
                                optionCount = game.menu.dialogOptions != null ? game.menu.dialogOptions.length : 0;
                            }
                            if (optionCount > 0) {
                                game.menu.dialogCursor = (game.menu.dialogCursor - 1 + optionCount) % optionCount;
                            }
                        } else if (KeyInput.isPressed(8192)) {
                            KeyInput.clearKey();
                            if (game.menu.dialogActive) {
                                optionCount = game.menu.dialogOptions != null ? game.menu.dialogOptions.length : 0;
                            }
                            if (optionCount > 0) {
                                game.menu.dialogCursor = (game.menu.dialogCursor + 1) % optionCount;
                            }
                        } else if (KeyInput.isPressed(65536)) {
                            KeyInput.clearKey();
                            // entries 0 to 2 pick an item category and open the buy or sell choice
                            // for it; entry 3 leaves the menu.
                            switch (game.menu.dialogCursor) {
                                case 0:
                                case 1:
                                case 2:
                                    switch (game.menu.dialogCursor) {
                                        case 0:
                                            game.menu.itemCategory = 0;
                                            break;

                                        case 1:
                                            game.menu.itemCategory = 1;
                                            break;

                                        case 2:
                                            game.menu.itemCategory = 2;
                                            break;

                                        default:
                                            break;
                                    }
                                    game.menu.hideDialog();
                                    enterMenu((byte) 3);
                                    game.menu.showDialog((byte) 0, null, GameText.tradeActions);
                                    break;

                                case 3:
                                    game.menu.hideDialog();
                                    enterMode((byte) 1);
                                    break;

                                default:
                                    break;
                            }
                        } else if (KeyInput.isPressed(8388608)) {
                            KeyInput.clearKey();
                            game.menu.hideDialog();
                            enterMode((byte) 1);
                        }
                        break;

                    case 3:
                        if (KeyInput.isPressed(4096)) {
                            KeyInput.clearKey();
                            if (game.menu.dialogActive) {
                                optionCount = game.menu.dialogOptions != null ? game.menu.dialogOptions.length : 0;
                            }
                            if (optionCount > 0) {
                                game.menu.dialogCursor = (game.menu.dialogCursor - 1 + optionCount) % optionCount;
                            }
                        } else if (KeyInput.isPressed(8192)) {
                            KeyInput.clearKey();
                            if (game.menu.dialogActive) {
                                optionCount = game.menu.dialogOptions != null ? game.menu.dialogOptions.length : 0;
                            }
                            if (optionCount > 0) {
                                game.menu.dialogCursor = (game.menu.dialogCursor + 1) % optionCount;
                            }
                        } else if (KeyInput.isPressed(65536)) {
                            KeyInput.clearKey();
                            // buy and sell both open menu state 27 with a list for the chosen
                            // category; shopMode 0 is buying and 1 selling.
                            switch (game.menu.dialogCursor) {
                                case 0:
                                    KeyInput.setState((byte) 0);
                                    game.menu.setState(27);
                                    game.menu.shopMode = 0;
                                    game.menu.loadBuyList(game.menu.itemCategory);
                                    game.menu.resetListScroll(3);
                                    break;

                                case 1:
                                    KeyInput.setState((byte) 0);
                                    game.menu.setState(27);
                                    game.menu.shopMode = 1;
                                    game.menu.loadSellList(game.menu.itemCategory);
                                    game.menu.resetListScroll(3);
                                    break;

                                case 2:
                                    enterMode((byte) 1);
                                    break;

                                default:
                                    break;
                            }
                            game.menu.hideDialog();
                        } else if (KeyInput.isPressed(8388608)) {
                            KeyInput.clearKey();
                            game.menu.hideDialog();
                            enterMode((byte) 1);
                        }
                        break;

                    case 5:
                        if (GameMenuScreen.freshSave) {
                            break;
                        }
                        // confirming moves to the sending screen and calls refreshAudio; back
                        // returns to the boost list if its dialog is still shown, else to the map.
                        if (KeyInput.isPressed(4194304)) {
                            KeyInput.clearKey();
                            enterMenu((byte) 7);
                            refreshAudio();
                        } else if (KeyInput.isPressed(8388608)) {
                            KeyInput.clearKey();
                            if (game.menu.dialogActive) {
                                enterMenu((byte) 1);
                            } else {
                                enterMode((byte) 1);
                            }
                        }
                        if (KeyInput.isPressed(4096)) {
                            KeyInput.clearKey();
                            MenuCursor.moveTo(MenuCursor.getIndex() - 1, false);
                        } else if (KeyInput.isPressed(8192)) {
                            KeyInput.clearKey();
                            MenuCursor.moveTo(MenuCursor.getIndex() - 1, true);
                        }
                        break;

                    case 6:
                        // enterMenu resets menuTicks to 0, so the grant below runs only on the
                        // first update of this menu. With a choice open it grants by dialogCursor;
                        // without one it sets SaveData.eventState to 1 and toggles encountersOff.
                        menuTicks++;
                        if (menuTicks == 1) {
                            if (choiceOpen) {
                                System.out.println("_b_popup");
                                switch (game.menu.dialogCursor) {
                                    case 0:
                                        SaveData.money += 10000;
                                        break;

                                    case 1:
                                        // adds 10000 to column 4 of each role's stats.
                                        for (int k = 0; k < SaveData.roleStats.length; k++) {
                                            SaveData.roleStats[k][4] += 10000;
                                        }
                                        break;

                                    case 2:
                                        SaveData.doubleExp = 1;
                                        SaveData.commitData();
                                        break;

                                    case 3:
                                        if (SaveData.doubleMoney == 0) {
                                            SaveData.doubleMoney = 1;
                                            SaveData.commitData();
                                        }
                                        break;

                                    // adds 15 to the stack of item 10, or appends a new stack of
                                    // 15. A bag of (3, 2) and (10, 4) becomes (3, 2) and (10, 19).
                                    case 4: {
                                        int index = 0;
                                        while (true) {
                                            if (index >= SaveData.itemBag.size()) {
                                                SaveData.itemBag.addElement(new byte[]{10, 15});
                                                break;
                                            }
                                            byte entry[];
                                            if ((entry = (byte[]) SaveData.itemBag.elementAt(index))[0] == 10) {
                                                entry[1] += 15;
                                                break;
                                            }
                                            index++;
                                        }
                                        break;
                                    }

                                    // for each equipment slot of the chosen role, adds one of that
                                    // slot's GameData.itemCodes item: an empty slot gets a new
                                    // stack of 1, a matching stack goes up by 1, and a slot with
                                    // no match gets a new stack after the last entry is checked.
                                    case 5: {
                                        byte role = selectedItem;
                                        for (int slot = 0; slot < SaveData.equipBags[role].length; slot++) {
                                            if (SaveData.equipBags[role][slot].size() != 0) {
                                                for (int k = 0; k < SaveData.equipBags[role][slot].size(); k++) {
                                                    byte entry[];
                                                    if ((entry = (byte[]) SaveData.equipBags[role][slot].elementAt(k))[0]
                                                            == GameData.itemCodes[role][slot]) {
                                                        entry[1]++;
                                                        break;
                                                    }
                                                    if (k == SaveData.equipBags[role][slot].size() - 1) {
                                                        SaveData.equipBags[role][slot].addElement(new byte[]{
                                                            GameData.itemCodes[role][slot], 1
                                                        });
                                                        break;
                                                    }
                                                }
                                            } else {
                                                SaveData.equipBags[role][slot].addElement(new byte[]{
                                                    GameData.itemCodes[role][slot], 1
                                                });
                                            }
                                        }
                                        break;
                                    }

                                    default:
                                        break;
                                }
                                game.mapScene.musicPending = true;
                                game.menu.hideDialog();
                            } else {
                                SaveData.eventState = 1;
                                SaveData.commitData();
                                encountersOff = !encountersOff;
                                enterMode((byte) 1);
                            }
                        }
                        // confirming the result closes the choice and returns to the map.
                        if (choiceOpen && KeyInput.isPressed(65536)) {
                            KeyInput.clearKey();
                            closeChoice();
                            enterMode((byte) 1);
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            case 5:
                // render advances the wipe and sets wipeFinished, so the state change happens on
                // the update after the last wipe frame is drawn.
                wipeTicks += wipeSpeed;
                if (wipeFinished) {
                    state = wipeNextMode;
                }
                break;

            case 6:
                // the camera focus is cleared and the event flags and queue rebuilt for the new
                // scene; state 2 then loads the map returned by initQueue.
                focusSprite = null;
                GameData.loadScene(pendingMap);
                eventFlags = new boolean[18];
                cameraTarget = new Actor(null);
                actionQueue = new ActionQueue(this);
                mapId = actionQueue.initQueue();
                pendingAction = 0;
                state = 2;
                break;

            case 7: {
                // rebuilds the game from SaveData: the party is copied, while spawnTable shares
                // SaveData.spawnData. The scene and map come from the saved bytes rather than
                // initQueue, and the queue gets back its group index, group action, waiting list
                // and group data.
                unloadMap();
                partyData = new byte[SaveData.partyData.length];
                for (int k = 0; k < partyData.length; k++) {
                    partyData[k] = SaveData.partyData[k];
                }
                spawnTable = SaveData.spawnData;
                byte actorData[] = SaveData.playerData;
                Vector vector = new Vector();
                System.out.println(SaveData.waitingActions);
                for (int k = 0; k < SaveData.waitingActions.length; k++) {
                    vector.addElement(SaveData.waitingActions[k]);
                }
                byte tileX = actorData[0];
                byte tileY = actorData[1];
                encounterType = actorData[2];
                byte savedMap = actorData[3];
                byte savedScene = actorData[4];
                byte savedGroup = actorData[5];
                initMapScene(savedScene);
                loadMapFile(savedMap);
                actionQueue.groupIndex = savedGroup;
                actionQueue.groupAction = SaveData.groupAction;
                actionQueue.waitingActions = vector;
                actionQueue.loadGroup(SaveData.groupIds);
                actorTileX = tileX;
                actorTileY = tileY;
                gridX = tileX;
                gridY = tileY;
                // NPC placements are tile coordinates scaled to pixels; only the player is
                // animated.
                for (int k = 0; k < SaveData.npcPlacements.size(); k++) {
                    byte entry[] = (byte[]) SaveData.npcPlacements.elementAt(k);
                    Actor actor = getNpc(entry[0]);
                    if (player == actor) {
                        actor.setAnimated(true);
                    } else {
                        actor.setAnimated(false);
                    }
                    actor.setPosition(entry[1] * tileWidth, entry[2] * tileHeight);
                    actor.setDirection(entry[3]);
                }
                player.setAnimated(true);
                cameraTarget.setPosition(player.pixelX, player.pixelY);
                do {
                    moveCamera(cameraTarget.pixelX, cameraTarget.pixelY);
                } while (!cameraSettled);
                state = 1;
                break;
            }

            default:
                break;
        }
    }

    /**
     * entry byte 2 picks the chest image, type 4 or 5, and byte 5 the frame: 1 (already opened by
     * updateExplore) shows frame 0, any other value frame 1. Each chest gets its own Sprite copied
     * from the shared one.
     */
    private void loadTileObjects(Vector vector) {
        Sprite box1 = new Sprite("box1.bin", "box1.png");
        Sprite box2 = new Sprite("box2.bin", "box2.png");
        for (int i = 0; i < vector.size(); i++) {
            byte entry[];
            if ((entry = (byte[]) vector.elementAt(i))[2] == 4) {
                Sprite box = new Sprite(box1);
                if (entry[5] == 1) {
                    box.setFrame(0);
                } else {
                    box.setFrame(1);
                }
                tileObjects[entry[0]][entry[1]] = box;
                continue;
            }
            if (entry[2] == 5) {
                Sprite box = new Sprite(box2);
                if (entry[5] == 1) {
                    box.setFrame(0);
                } else {
                    box.setFrame(1);
                }
                tileObjects[entry[0]][entry[1]] = box;
            }
        }
    }

    /**
     * the list is rebuilt from scratch. With an empty spawnTable no monsters are made; otherwise
     * one actor per type 6 entry at the tile in bytes 0 and 1, all sharing one sprite.
     */
    private void loadMonsterActors(Vector vector) {
        monsterActors = new Vector();
        if (spawnTable.length == 0) {
            return;
        }
        Sprite sprite = new Sprite("ai.bin", "ai.png");
        for (int i = 0; i < vector.size(); i++) {
            byte entry[] = (byte[]) vector.elementAt(i);
            Actor actor = new Actor(sprite, entry[0], entry[1]);
            monsterActors.addElement(actor);
        }
    }

    /**
     * runs the events of the tile the player stands on after a load: waiting actions first with
     * flag 1, then the group list, and the current group action when the group list returns
     * nothing and that action targets this tile.
     */
    private void triggerTileEvent(byte map) {
        actionQueue.processWaiting(mapId, gridX, gridY, (byte) 1);
        Vector vector = actionQueue.processGroup(map, gridX, gridY);
        if (vector.size() == 0) {
            byte current[] = actionQueue.groupAction;
            if (actionQueue.matchesTarget(current, mapId, gridX, gridY)) {
                applyPacket(current);
            }
        }
    }

    /**
     * creates the actor on first use. The sprite is cached per image id in npcImages, so NPCs with
     * the same id share one Sprite; id 7 loads npc7.bin and npc7.png.
     */
    public final Actor getNpc(int i) {
        if (npcSprites[i] == null) {
            if (npcImages[GameData.npcIds[i]] == null) {
                npcImages[GameData.npcIds[i]] = new Sprite("npc" + GameData.npcIds[i] + ".bin", "npc" + GameData.npcIds[i] + ".png");
            }
            npcSprites[i] = new Actor(npcImages[GameData.npcIds[i]]);
        }
        return npcSprites[i];
    }

    /**
     * returns 1 to 5 bytes picked from pool with repeats. pool must not be empty, since
     * randomInt(0, -1) divides by zero.
     */
    private static byte[] pickRandomBytes(byte[] pool) {
        byte count = (byte) randomInt(1, 5);
        byte picked[] = new byte[count];
        for (int i = 0; i < picked.length; i++) {
            picked[i] = pool[randomInt(0, pool.length - 1)];
        }
        return picked;
    }

    // arguments of a packet start at offset 6 + packet[5]; packet[4] is the command
    public final void applyPacket(byte packet[]) {
        // command arguments follow packet[5] bytes of tile coordinate pairs, so with
        // conditionLength 4 the first argument is packet[10].
        byte conditionLength = packet[5];
        int currentGroup = 0;
        // identity compare: only the queue's current group action takes part in group order. For
        // it, pendingAction is set to what must finish before nextGroup; 1 means nothing, and the
        // end of this method then moves on at once.
        if (actionQueue.groupAction == packet) {
            currentGroup = 1;
            pendingAction = 0;
        }
        byte command = packet[4];

        switch (command) {
            case 0: {
                inputEnabled = false;
                Actor actor = null;
                // goes through the tile pairs and turns the first sprite found on any of them to
                // face the player; sprites on no listed tile are left as they are.
                for (int i = 0; i < conditionLength / 2; i++) {
                    byte tileX = packet[6 + (i << 1)];
                    byte tileY = packet[7 + (i << 1)];
                    Actor found = null;
                    for (int k = 0; k < sprites.size(); k++) {
                        Actor candidate = (Actor) sprites.elementAt(k);
                        if (candidate.gridX == tileX && candidate.gridY == tileY) {
                            found = candidate;
                            break;
                        }
                    }
                    actor = found;
                    if (found != null) {
                        break;
                    }
                }
                if (actor != null) {
                    actor.setDirection(oppositeFacing);
                }
                eventFlags[0] = true;
                // dialog group from the first argument; its first speaker, bubble and typing state
                // are set up, and render shows the lines while eventFlags[0] stays set.
                dialogGroup = packet[conditionLength + 6];
                dialogId = GameData.dialogActors[dialogGroup][0];
                Effects.reset();
                dialogIndex = 0;
                updateSpeaker(dialogIndex);
                KeyInput.clearKey();
                if (currentGroup != 0) {
                    pendingAction = 3;
                }
                break;
            }

            case 1: {
                eventFlags[1] = true;
                // arguments are the focus flag, NPC index, a value passed to setRoute, twice the
                // point count, then the points. For 1, 4, 0, 4, 10, 5, 10, 8 NPC 4 walks from its
                // current tile to 10, 5 and then 10, 8 with the camera following.
                byte actorFlags = packet[conditionLength + 6];
                byte actorId = packet[conditionLength + 7];
                byte spawnFlag = packet[conditionLength + 8];
                if (npcSprites[actorId] == null) {
                    getNpc(actorId);
                }
                Vector route = new Vector();
                // an active NPC starts the route from its current tile; an inactive one starts at
                // the first listed point.
                if (npcSprites[actorId].isActive()) {
                    byte start[] = new byte[2];
                    start[0] = (byte) npcSprites[actorId].gridX;
                    start[1] = (byte) npcSprites[actorId].gridY;
                    route.addElement(start);
                }
                npcSprites[actorId].setAnimated(false);
                int pointCount = packet[conditionLength + 9] / 2;
                for (int k = 0; k < pointCount; k++) {
                    byte point[] = new byte[2];
                    point[0] = packet[conditionLength + 9 + (k << 1) + 1];
                    point[1] = packet[conditionLength + 9 + (k << 1) + 2];
                    route.addElement(point);
                }
                npcSprites[actorId].setRoute(route, spawnFlag);
                if (actorFlags == 1) {
                    inputEnabled = false;
                    System.out.println("TTTTTTT zzz " + actorId);
                    focusSprite = npcSprites[actorId];
                }
                if (currentGroup != 0) {
                    waitingActor = npcSprites[actorId];
                    pendingAction = 2;
                }
                break;
            }

            case 2:
                // arguments are map, tile x, tile y and facing; the covering wipe leads to state
                // 2, which places the player there. The group waits in pendingAction 9 until
                // exploring resumes.
                mapId = packet[conditionLength + 6];
                spawnTileX = packet[conditionLength + 7];
                spawnTileY = packet[conditionLength + 8];
                spawnFacing = packet[conditionLength + 9];
                startWipe(2, false);
                if (currentGroup != 0) {
                    inputEnabled = false;
                    pendingAction = 9;
                }
                break;

            case 3: {
                // arguments are a duration in frames and an effect id 0 to 3. A duration of 99
                // switches the effect off, and switching effect 0 off also starts an uncovering
                // wipe.
                byte id = packet[conditionLength + 7];
                int duration;
                if ((duration = packet[conditionLength + 6]) == 99) {
                    effectActive[id] = false;
                    effectTimers[id] = 0;
                    if (id == 0) {
                        startWipe(1, true);
                    }
                } else {
                    effectTimers[id] = duration;
                    effectActive[id] = true;
                }
                if (currentGroup != 0) {
                    inputEnabled = false;
                    if (id == 0) {
                        pendingAction = 5;
                    } else if (id == 1) {
                        pendingAction = 6;
                    } else if (id == 3) {
                        pendingAction = 8;
                    } else {
                        pendingAction = 7;
                    }
                }
                break;
            }

            case 5: {
                eventFlags[5] = true;
                // arguments are NPC index, facing or 99, tile x and tile y. 99 hides the NPC and
                // removes it from the draw list; otherwise it is placed on the tile.
                byte npcKey = packet[conditionLength + 6];
                if (npcSprites[npcKey] == null) {
                    getNpc(npcKey);
                }
                if (packet[conditionLength + 7] == 99) {
                    Actor a = npcSprites[npcKey];
                    a.visible = false;
                    Actor.scene.sprites.removeElement(a);
                } else {
                    npcSprites[npcKey].setAnimated(false);
                    npcSprites[npcKey].setPlacement(packet[conditionLength + 8], packet[conditionLength + 9], packet[conditionLength + 7]);
                }
                // moving the player this way also moves the spawn tile, so a later map reload puts
                // the player there.
                if (player == npcSprites[npcKey]) {
                    spawnTileX = packet[conditionLength + 8];
                    spawnTileY = packet[conditionLength + 9];
                }
                eventFlags[5] = false;
                if (currentGroup != 0) {
                    pendingAction = 1;
                }
                break;
            }

            case 6: {
                // arguments are a count followed by that many action ids to remove from the queue.
                int eventCount = packet[conditionLength + 6];
                for (int k = 0; k < eventCount; k++) {
                    actionQueue.removeById(packet[conditionLength + 6 + 1 + k]);
                }
                if (currentGroup != 0) {
                    pendingAction = 1;
                }
                break;
            }

            case 7: {
                // arguments are battle type, enemy count and the enemy ids; the party is the
                // current partyData.
                byte battleType = packet[conditionLength + 6];
                byte enemies[] = new byte[packet[conditionLength + 7]];
                for (int k = 0; k < enemies.length; k++) {
                    enemies[k] = packet[conditionLength + 7 + 1 + k];
                }
                inputEnabled = false;
                startBattle(null, battleType, enemies, partyData, (byte) 0);
                if (currentGroup != 0) {
                    pendingAction = 4;
                }
                break;
            }

            case 8:
                inputEnabled = false;
                break;

            case 10:
                if (currentGroup != 0) {
                    pendingAction = 1;
                }
                break;

            case 11: {
                // arguments are a count and the party members; the new party is also stored in
                // SaveData.
                byte items[] = new byte[packet[conditionLength + 6]];
                for (int k = 0; k < items.length; k++) {
                    items[k] = packet[conditionLength + 6 + 1 + k];
                }
                partyData = items;
                SaveData.setParty(partyData);
                eventFlags[11] = false;
                if (currentGroup != 0) {
                    pendingAction = 1;
                }
                break;
            }

            case 12: {
                // arguments are focus flag, NPC index and two position values passed to
                // setPosition unchanged.
                byte actorId = packet[conditionLength + 7];
                byte posX = packet[conditionLength + 8];
                byte posY = packet[conditionLength + 9];
                byte actorSwitch = packet[conditionLength + 6];
                if (npcSprites[actorId] == null) {
                    getNpc(actorId);
                }
                npcSprites[actorId].setAnimated(false);
                npcSprites[actorId].setPosition(posX, posY);
                if (actorSwitch == 1) {
                    inputEnabled = false;
                    System.out.println("TTTTTTT  " + actorId);
                    focusSprite = npcSprites[actorId];
                }
                if (currentGroup != 0) {
                    waitingActor = npcSprites[actorId];
                    pendingAction = 2;
                }
                break;
            }

            case 13:
                // arguments are tile x, tile y and a frame count; updateExplore moves the camera
                // to that tile until the count runs out.
                effectTileX = packet[conditionLength + 6];
                effectTileY = packet[conditionLength + 7];
                effectTimer = packet[conditionLength + 8];
                eventFlags[13] = true;
                if (currentGroup != 0) {
                    pendingAction = 10;
                    inputEnabled = false;
                }
                break;

            case 14:
                // opens the item category list of menu type 2, which leads to buying or selling.
                enterMode((byte) 4);
                enterMenu((byte) 2);
                game.menu.showDialog((byte) 0, null, GameText.itemCategories);
                break;

            case 15: {
                int prevSpawnSize = spawnTable.length;
                // arguments are the battle type and a count with that many enemy ids. A table
                // going from empty to filled rebuilds monsters from monsterSpawns; going from
                // filled to empty removes them from the map and the list.
                encounterType = packet[conditionLength + 6];
                byte table[] = new byte[packet[conditionLength + 7]];
                for (int k = 0; k < table.length; k++) {
                    table[k] = packet[conditionLength + 7 + 1 + k];
                }
                spawnTable = table;
                if (prevSpawnSize == 0 && spawnTable.length != 0) {
                    loadMonsterActors(monsterSpawns);
                    break;
                }
                if (prevSpawnSize != 0 && spawnTable.length == 0) {
                    if (monsterActors.size() > 0) {
                        for (int k = 0; k < monsterActors.size(); k++) {
                            sprites.removeElement(monsterActors.elementAt(k));
                        }
                    }
                    monsterActors.removeAllElements();
                }
                break;
            }

            case 16:
                // any value other than 99 is a scene number, loaded by state 6 on the next update.
                pendingMap = packet[conditionLength + 6];
                if (pendingMap == 99) {
                    KeyInput.setState((byte) 0);
                    game.menu.setState(30);
                    break;
                }
                SaveData.currentQuest = -1;
                state = 6;
                break;

            case 17:
                // the quest number is the second argument; the first is not read here.
                SaveData.currentQuest = packet[conditionLength + 7];
                if (currentGroup != 0) {
                    pendingAction = 1;
                }
                break;

            default:
                break;
        }
        if (currentGroup != 0 && pendingAction == 1) {
            actionQueue.nextGroup();
            pendingAction = 0;
        }
    }

    /**
     * returns to walking; the monster that started the battle is removed from both lists so it
     * cannot start it again. Scripted battles have no battleActor.
     */
    public final void endBattle() {
        battleDrawn = false;
        subMode = 0;
        if (battleActor != null) {
            sprites.removeElement(battleActor);
            monsterActors.removeElement(battleActor);
            battleActor = null;
        }
    }

    /**
     * one explore frame in subMode 0: reads movement, resolves collision and the tile ahead, moves
     * the camera target, ticks timers and actors and checks pendingAction. In subMode 3 it only
     * runs the battle. The camera then moves toward its target in both cases.
     */
    private void updateExplore(int elapsed) {
        switch (subMode) {
            case 0:
                if (inputEnabled) {
                    if (musicPending) {
                        if (SaveData.musicTrack == -1) {
                            game.menu.playMusic(0);
                        } else {
                            game.menu.playMusic(SaveData.musicTrack);
                        }
                        musicPending = false;
                    }
                    npcSprites[0].visible = true;
                    int stepX = 0;
                    int stepY = 0;
                    boolean moving = true;
                    // the probe point is the player pixel, shifted half a tile toward the side it
                    // moves to, and the target is 8 pixels further. Moving right from 64, 96
                    // probes 72, 104 and targets 80, 104, tile 5, 6.
                    int probeX = player.pixelX;
                    int probeY = player.pixelY;
                    if (KeyInput.isPressed(512)) {
                        KeyInput.clearKey();
                        // before eventState is set this key opens the crystal message in menu 5,
                        // unless freshSave is set; after that it toggles encountersOff.
                        if (SaveData.eventState == 0) {
                            if (!GameMenuScreen.freshSave) {
                                GameMenuScreen.sendSlot = 6;
                                message = MenuCursor.format(GameText.crystalMessage, 0, SaveData.sendCounts[GameMenuScreen.sendSlot],
                                        GameMenuScreen.sendThreshold - SaveData.sendCounts[GameMenuScreen.sendSlot]);
                                enterMode((byte) 4);
                                enterMenu((byte) 5);
                            }
                        } else {
                            encountersOff = !encountersOff;
                        }
                    } else if (KeyInput.isPressed(4096)) {
                        probeX += tileWidth / 2;
                        player.facing = 0;
                        facing = 0;
                        oppositeFacing = 1;
                        stepY = -1;
                        stepX = 0;
                        player.setState(1);
                    } else if (KeyInput.isPressed(8192)) {
                        probeX += tileWidth / 2;
                        probeY += tileHeight / 2;
                        player.facing = 1;
                        facing = 1;
                        oppositeFacing = 0;
                        stepY = 1;
                        stepX = 0;
                        player.setState(1);
                    } else if (KeyInput.isPressed(16384)) {
                        probeY += tileHeight / 2;
                        player.facing = 2;
                        facing = 2;
                        oppositeFacing = 3;
                        stepX = -1;
                        stepY = 0;
                        player.setState(1);
                    } else if (KeyInput.isPressed(32768)) {
                        probeX += tileWidth / 2;
                        probeY += tileHeight / 2;
                        player.facing = 3;
                        facing = 3;
                        oppositeFacing = 2;
                        stepX = 1;
                        stepY = 0;
                        player.setState(1);
                    } else {
                        moving = false;
                        player.setState(0);
                    }
                    int targetX = probeX + stepX * 8;
                    int targetY = probeY + stepY * 8;
                    int slideX = 0;
                    int slideY = 0;
                    if (moving) {
                        // when blocked, try to slide sideways around the obstacle
                        switch (facing) {
                            case 0:
                                // moving up with the target blocked but free 2 pixels to the
                                // right, the player moves up 8 and right 2; blocked on both sides
                                // stops the move.
                                if (isBlocked(targetX, targetY, true)) {
                                    if (!isBlocked(targetX + moveStep, targetY, true)) {
                                        slideX = moveStep;
                                        moving = true;
                                    } else if (isBlocked(targetX - moveStep, targetY, true)) {
                                        moving = false;
                                    } else {
                                        slideX = -moveStep;
                                        moving = true;
                                    }
                                } else {
                                    moving = true;
                                }
                                // the probed tile is recorded even when the move is stopped, so a
                                // blocked tile such as a monster or warp square can still be
                                // triggered by walking into it.
                                gridX = targetX / tileWidth;
                                gridY = targetY / tileHeight;
                                break;

                            case 1:
                                if (isBlocked(targetX, targetY, true)) {
                                    if (!isBlocked(targetX + moveStep, targetY, true)) {
                                        slideX = moveStep;
                                        moving = true;
                                    } else if (isBlocked(targetX - moveStep, targetY, true)) {
                                        moving = false;
                                    } else {
                                        slideX = -moveStep;
                                        moving = true;
                                    }
                                } else {
                                    moving = true;
                                }
                                gridX = targetX / tileWidth;
                                gridY = targetY / tileHeight;
                                break;

                            case 2:
                                if (isBlocked(targetX, targetY, true)) {
                                    if (!isBlocked(targetX, targetY + moveStep, true)) {
                                        slideY = moveStep;
                                        moving = true;
                                    } else if (isBlocked(targetX, targetY - moveStep, true)) {
                                        moving = false;
                                    } else {
                                        slideY = -moveStep;
                                        moving = true;
                                    }
                                } else {
                                    moving = true;
                                }
                                gridX = targetX / tileWidth;
                                gridY = targetY / tileHeight;
                                break;

                            case 3:
                                if (isBlocked(targetX, targetY, true)) {
                                    if (!isBlocked(targetX, targetY + moveStep, true)) {
                                        slideY = moveStep;
                                        moving = true;
                                    } else if (isBlocked(targetX, targetY - moveStep, true)) {
                                        moving = false;
                                    } else {
                                        slideY = -moveStep;
                                        moving = true;
                                    }
                                } else {
                                    moving = true;
                                }
                                gridX = targetX / tileWidth;
                                gridY = targetY / tileHeight;
                                break;

                            default:
                                break;
                        }
                    }
                    // check the probed tile for encounters, events, pickups and warps
                    boolean tileHandled = false;
                    checkTile:
                    {
                        // the first match wins, in this order: monster, group action, waiting
                        // action, pickup, warp. A monster starts a battle only while encounters
                        // are on, with enemies picked from spawnTable twice: 3, 4, 9 may give 4,
                        // 9, 4 and then 9, 4.
                        for (int k = 0; k < monsterActors.size(); k++) {
                            Actor actor = (Actor) monsterActors.elementAt(k);
                            if (!encountersOff && actor.gridX == gridX && actor.gridY == gridY) {
                                byte[] enemies = pickRandomBytes(pickRandomBytes(spawnTable));
                                startBattle(actor, encounterType, enemies, partyData, (byte) 0);
                                tileHandled = true;
                                break checkTile;
                            }
                        }
                        // the current group action runs when the group list for this tile is empty
                        // and that action targets the tile.
                        if (actionQueue.processGroup(mapId, gridX, gridY).size() == 0) {
                            byte current[] = actionQueue.groupAction;
                            if (actionQueue.matchesTarget(current, mapId, gridX, gridY)) {
                                applyPacket(current);
                                tileHandled = true;
                                break checkTile;
                            }
                        }
                        // a result of 2 means a waiting action matched this tile and was left in
                        // matchedAction.
                        if (actionQueue.processWaiting(mapId, gridX, gridY, (byte) 0) == 2) {
                            applyPacket(actionQueue.matchedAction);
                            tileHandled = true;
                            break checkTile;
                        }
                        if (SaveData.mapObjects[mapId] != null) {
                            for (int k = 0; k < SaveData.mapObjects[mapId].size(); k++) {
                                byte object[];
                                // an object is a pickup while byte 5 is 0. An amount of 0 counts
                                // as 1; the object is marked taken, its chest shows frame 0, the
                                // item is granted and the popup starts.
                                if ((object = (byte[]) SaveData.mapObjects[mapId].elementAt(k))[0] == gridX
                                        && object[1] == gridY && object[5] == 0) {
                                    byte itemId = object[3];
                                    if (object[4] == 0) {
                                        object[4] = 1;
                                    }
                                    popupText = "\u83b7\u5f97 " + GameData.itemNames[itemId] + " X " + object[4];
                                    popupTimer = 0;
                                    object[5] = 1;
                                    tileObjects[object[0]][object[1]].setFrame(0);
                                    grantItem(itemId, object[4]);
                                    eventFlags[8] = true;
                                    tileHandled = true;
                                    break checkTile;
                                }
                            }
                        }
                        for (int k = 0; k < warps.size(); k++) {
                            byte warp[];
                            // bytes 3 to 6 hold target map, tile x, tile y and facing; the
                            // covering wipe leads to state 2 at that spot.
                            if ((warp = (byte[]) warps.elementAt(k))[0] == gridX && warp[1] == gridY) {
                                mapId = warp[3];
                                spawnTileX = warp[4];
                                spawnTileY = warp[5];
                                spawnFacing = warp[6];
                                startWipe(2, false);
                                tileHandled = true;
                                break checkTile;
                            }
                        }
                    }

                    // after a handled tile the player is pushed back 8 pixels against the step
                    // direction and the probed tile is cleared, so the same tile does not trigger
                    // again on the next idle frame.
                    if (tileHandled) {
                        player.pixelX -= stepX * 8;
                        player.pixelY -= stepY * 8;
                        player.setPosition(player.pixelX, player.pixelY);
                        gridX = -1;
                        gridY = -1;
                    } else if (moving && movementEnabled) {
                        player.pixelX += stepX * 8 + slideX;
                        player.pixelY += stepY * 8 + slideY;
                        player.setPosition(player.pixelX, player.pixelY);
                    }
                    // tiles come from the top-left pixel, so a player at 72, 100 is on tile 4, 6.
                    actorTileX = player.pixelX / tileWidth;
                    actorTileY = player.pixelY / tileHeight;
                }
                // the camera target leads the player by 20 pixels in the facing direction, even
                // while input is off.
                switch (facing) {
                    case 0:
                        cameraTarget.setPosition(player.pixelX, player.pixelY - 20);
                        break;

                    case 1:
                        cameraTarget.setPosition(player.pixelX, player.pixelY + 20);
                        break;

                    case 2:
                        cameraTarget.setPosition(player.pixelX - 20, player.pixelY);
                        break;

                    case 3:
                        cameraTarget.setPosition(player.pixelX + 20, player.pixelY);
                        break;

                    default:
                        break;
                }
                if (eventFlags[8]) {
                    popupTimer += elapsed;
                    if (popupTimer >= 500) {
                        eventFlags[8] = false;
                    }
                }
                for (int k = 0; k < sprites.size(); k++) {
                    ((Actor) sprites.elementAt(k)).update();
                }

                // 99 keeps an effect on until it is cleared explicitly
                for (int k = 0; k < effectActive.length; k++) {
                    if (effectTimers[k] == 99 || effectTimers[k] > 0) {
                        effectActive[k] = true;
                        if (effectTimers[k] != 99) {
                            effectTimers[k]--;
                        }
                        continue;
                    }
                    effectActive[k] = false;
                }

                if (eventFlags[13]) {
                    if (effectTimer != 99 && effectTimer <= 0) {
                        eventFlags[13] = false;
                    } else if (effectTimer != 99) {
                        effectTimer--;
                    }
                }
                // each wait ends by calling nextGroup and turning input back on; until then case 2
                // and case 3 keep input off.
                switch (pendingAction) {
                    case 2:
                        if (waitingActor.done) {
                            inputEnabled = true;
                            actionQueue.nextGroup();
                            pendingAction = 0;
                        } else {
                            inputEnabled = false;
                        }
                        break;

                    case 3:
                        if (!eventFlags[0]) {
                            inputEnabled = true;
                            actionQueue.nextGroup();
                            pendingAction = 0;
                        } else {
                            inputEnabled = false;
                        }
                        break;

                    // this code runs only in subMode 0, so a battle wait ends on the first map
                    // frame after endBattle.
                    case 4:
                        actionQueue.nextGroup();
                        pendingAction = 0;
                        inputEnabled = true;
                        break;

                    case 5:
                        if (!effectActive[0]) {
                            actionQueue.nextGroup();
                            pendingAction = 0;
                            inputEnabled = true;
                        }
                        break;

                    case 6:
                        if (!effectActive[1]) {
                            actionQueue.nextGroup();
                            pendingAction = 0;
                            inputEnabled = true;
                        }
                        break;

                    case 7:
                        if (!effectActive[2]) {
                            actionQueue.nextGroup();
                            pendingAction = 0;
                            inputEnabled = true;
                        }
                        break;

                    case 8:
                        if (!effectActive[3]) {
                            actionQueue.nextGroup();
                            pendingAction = 0;
                            inputEnabled = true;
                        }
                        break;

                    // updateExplore runs only in state 1, so this wait ends on the first explore
                    // frame after the wipe that followed the map change.
                    case 9:
                        if (state == 1) {
                            actionQueue.nextGroup();
                            pendingAction = 0;
                            inputEnabled = true;
                        }
                        break;

                    case 10:
                        if (!eventFlags[13]) {
                            actionQueue.nextGroup();
                            pendingAction = 0;
                            inputEnabled = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            // keys are cleared while the battle loads, so presses made during loading do not reach
            // the battle.
            case 3:
                if (battle == null || !battle.ready) {
                    KeyInput.clearKey();
                } else {
                    battle.tick();
                }
                break;

            default:
                break;
        }
        // a focused NPC pulls the camera target to itself until releaseFocus hands it back.
        if (focusSprite != null && focusSprite != cameraTarget) {
            cameraTarget.setPosition(focusSprite.pixelX, focusSprite.pixelY);
        }
        // a running camera pan overrides both the player and the focused actor.
        if (eventFlags[13]) {
            moveCamera(effectTileX * tileWidth, effectTileY * tileHeight);
        } else {
            moveCamera(cameraTarget.pixelX, cameraTarget.pixelY);
        }
    }

    /**
     * itemStats column 2 is the category and column 1 the owner role. Category -1 adds amount *
     * 100 money, so 3 gives 300. A category whose tens digit is 0 goes to the shared item bag;
     * otherwise category % 10 picks the owner's equipment slot, so 13 is slot 3. Counts are bytes,
     * so going past 127 wraps negative.
     */
    private static void grantItem(byte itemId, byte amount) {
        short category = GameData.itemStats[itemId][2];
        short owner = GameData.itemStats[itemId][1];
        if (category == -1) {
            SaveData.money += amount * 100;
            return;
        }
        if (category / 10 == 0) {
            for (int k = 0; k < SaveData.itemBag.size(); k++) {
                byte entry[];
                if ((entry = (byte[]) SaveData.itemBag.elementAt(k))[0] == itemId) {
                    entry[1] += amount;
                    return;
                }
            }
            SaveData.itemBag.addElement(new byte[]{
                itemId, amount
            });
            return;
        }
        for (int k = 0; k < SaveData.equipBags[owner][category % 10].size(); k++) {
            byte entry[];
            if ((entry = (byte[]) SaveData.equipBags[owner][category % 10].elementAt(k))[0] == itemId) {
                entry[1] += amount;
                return;
            }
        }
        SaveData.equipBags[owner][category % 10].addElement(new byte[]{
            itemId, amount
        });
    }

    /**
     * any battle type other than 3 forces type to 1. The battle object is built here and
     * BattleLoader is started on a new thread; render shows loading until the battle reports
     * ready.
     */
    private void startBattle(Actor actor, byte battleType, byte enemies[], byte party[], byte type) {
        if (battleType != 3) {
            type = 1;
        }
        battleActor = actor;
        subMode = 3;
        battleStartTime = System.currentTimeMillis();
        battle = new AttributeCalc(this, battleType, enemies, party, type);
        (new Thread(new BattleLoader(this))).start();
    }

    // 人物 role 的精灵与其地图精灵 npc<role> 相同
    public final void loadRoleSprite(int role) {
        // each role sprite is loaded once and kept in roleSprites.
        if (roleSprites[role] == null) {
            roleSprites[role] = new Sprite("npc" + role + ".bin", "npc" + role + ".png");
        }
    }

    /**
     * only the actor holding the focus can release it; the camera then goes back to cameraTarget
     * ahead of the player.
     */
    public final void releaseFocus(Actor s) {
        if (focusSprite == s) {
            focusSprite = cameraTarget;
        }
    }

    /**
     * resets the per-map state, then reads map<map>.map. After the file, monsters and chests are
     * rebuilt from the data read even if reading stopped early.
     */
    private void loadMapFile(byte map) {
        mapId = map;
        sprites.removeAllElements();
        effectActive = new boolean[4];
        effectTimers = new int[4];
        titleTimer = 30;
        // maps with no entry in GameData.mapNames keep the previous title.
        if (map < GameData.mapNames.length) {
            title = GameData.mapNames[map];
        }
        Vector vector = new Vector();
        try {
            // file layout: flag byte, colour int only when the flag is 1, columns, rows, two tile
            // size bytes, sheet count and names, colour count and ints, unsigned tile count with 3
            // bytes per tile, the layers column by column, then an object count with 7 bytes each.
            DataInputStream dis = ResourceLoader.open("map" + map + ".map");
            mapFlag = dis.readByte();
            if (mapFlag == 1) {
                mapColor = dis.readInt();
            }
            mapCols = dis.readByte();
            mapRows = dis.readByte();
            // the two size bytes are read so later fields stay in place, then both sizes are set
            // to 16.
            tileWidth = dis.readByte() & 0xff;
            tileHeight = dis.readByte() & 0xff;
            tileHeight = 16;
            tileWidth = 16;
            tileSheets = new Sprite[dis.readByte()];
            for (int i = 0; i < tileSheets.length; i++) {
                String sheetName = dis.readUTF();
                tileSheets[i] = new Sprite(sheetName + ".bin", sheetName + ".png");
            }

            int colors[] = new int[dis.readByte()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = dis.readInt();
            }

            tiles = new Tile[dis.readByte() & 0xff];
            for (int i = 0; i < tiles.length; i++) {
                byte sheet = dis.readByte();
                byte frame = dis.readByte();
                byte value = dis.readByte();
                // sheet -99 makes a plain colour tile from the colour list instead of a sheet
                // frame.
                if (sheet != -99) {
                    tiles[i] = new Tile(tileSheets[sheet], frame, value);
                } else {
                    tiles[i] = new Tile(null, 2, colors[value]);
                }
            }

            baseLayer = new byte[mapCols][mapRows];
            detailLayer = new byte[mapCols][mapRows];
            topLayer = new byte[mapCols][mapRows];
            collision = new byte[mapCols][mapRows];
            tileObjects = new Sprite[mapCols][mapRows];
            // maps with flag 1 store no base layer; drawMap fills their background with mapColor
            // instead.
            if (mapFlag == 0) {
                for (int i = 0; i < baseLayer.length; i++) {
                    dis.read(baseLayer[i]);
                }
            }
            for (int i = 0; i < detailLayer.length; i++) {
                dis.read(detailLayer[i]);
            }

            for (int i = 0; i < topLayer.length; i++) {
                dis.read(topLayer[i]);
            }

            for (int i = 0; i < collision.length; i++) {
                dis.read(collision[i]);
            }

            // pixel size of the map, used by the camera clamps and the render insets.
            mapPixelWidth = mapCols * tileWidth;
            mapPixelHeight = mapRows * tileHeight;
            boolean firstVisit = false;
            // chests are copied into SaveData.mapObjects only while that map's list is empty, so
            // opened chests keep their state on later visits.
            if (SaveData.mapObjects[map].size() == 0) {
                firstVisit = true;
            }
            warps.removeAllElements();
            monsterActors.removeAllElements();
            for (int count = dis.readByte(); count > 0; count--) {
                byte entry[] = new byte[7];
                dis.read(entry);
                switch (entry[2]) {
                    case 4:
                    case 5:
                        if (firstVisit) {
                            SaveData.mapObjects[map].addElement(entry);
                        }
                        break;

                    // type 6 entries are monster spawn points, kept for loadMonsterActors.
                    case 6:
                        vector.addElement(entry);
                        break;

                    // type 7 entries show a signpost frame from byte 6 and are also warps.
                    case 7:
                        Sprite sign = new Sprite(signImage);
                        sign.setFrame(entry[6]);
                        tileObjects[entry[0]][entry[1]] = sign;
                        warps.addElement(entry);
                        break;

                    default:
                        break;
                }
            }

            dis.close();
        } catch (Exception exception) {
        }
        // any read error is dropped, so arrays can be left partly filled; the steps after the try
        // still build monsters and chests.
        monsterSpawns = vector;
        loadMonsterActors(vector);
        loadTileObjects(SaveData.mapObjects[map]);
    }

    /**
     * with pixels true, x and y are map pixels turned into a tile; otherwise they are tile
     * indexes. Points outside the map count as blocked. The x < 0 test is needed because -5 / 16
     * is 0 and would read column 0.
     */
    public final boolean isBlocked(int x, int y, boolean pixels) {
        if (pixels) {
            int col = x / tileWidth;
            int row = y / tileHeight;
            if (col >= mapCols || row >= mapRows || x < 0 || y < 0) {
                return true;
            }
            if (collision[col][row] == 1) {
                return true;
            }
        } else {
            if (x >= mapCols || y >= mapRows || x < 0 || y < 0) {
                return true;
            }
            if (collision[x][y] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * moves half the remaining distance per axis, at least 1 and at most maxScrollStep. From 0 to
     * -50 the steps are -8 until the gap is small, then halves down to -1; when neither axis moves
     * the camera is settled and player movement is enabled.
     */
    private void moveCamera(int targetX, int targetY) {
        cameraSettled = true;
        int goalX = clampCameraX(targetX);
        int goalY = clampCameraY(targetY);
        int dx = goalX - cameraX;
        int dy = goalY - cameraY;
        if (dx != 0) {
            int step = dx / 2;
            if (dx < 0) {
                if (step > -1) {
                    step = -1;
                } else if (step < -maxScrollStep) {
                    step = -maxScrollStep;
                }
            } else if (step < 1) {
                step = 1;
            } else if (step > maxScrollStep) {
                step = maxScrollStep;
            }
            cameraX += step;
            cameraSettled = false;
        }
        if (dy != 0) {
            int step = dy / 2;
            if (dy < 0) {
                if (step > -1) {
                    step = -1;
                } else if (step < -maxScrollStep) {
                    step = -maxScrollStep;
                }
            } else if (step < 1) {
                step = 1;
            } else if (step > maxScrollStep) {
                step = maxScrollStep;
            }
            cameraY += step;
            cameraSettled = false;
        }
        if (cameraSettled) {
            movementEnabled = true;
        }
    }

    /**
     * centres x in the view and clamps so no space shows past the map edges. With width 176 and
     * map 320, x 50 gives 0 and x 300 gives -144; a narrower map is centred with a positive
     * offset.
     */
    private int clampCameraX(int x) {
        int width = viewWidth;
        int offset;
        if (mapPixelWidth > width) {
            if ((offset = width / 2 - x) > 0) {
                offset = 0;
            } else if (offset < width - mapPixelWidth) {
                offset = width - mapPixelWidth;
            }
        } else {
            offset = (width - mapPixelWidth) / 2;
        }
        return offset;
    }

    /**
     * also clears keys and resets both cursors, so the new mode starts from the first entry with
     * no pending press.
     */
    public final void enterMode(byte mode) {
        state = mode;
        KeyInput.clearKey();
        game.menu.cursor = 0;
        MenuCursor.reset();
    }

    /**
     * resets menuTicks, which the one-time grant in menu type 6 depends on.
     */
    public final void enterMenu(byte type) {
        menuType = type;
        menuTicks = 0;
        KeyInput.clearKey();
        game.menu.cursor = 0;
        MenuCursor.reset();
    }

    /**
     * range is inclusive: randomInt(1, 5) takes the absolute value modulo 5 and adds 1, giving 1
     * to 5. min must not exceed max, since an empty range divides by zero.
     */
    public static int randomInt(int min, int max) {
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return value % ((max + 1) - min) + min;
    }

    /**
     * like clampCameraX, but offsets between -8 and 0 also snap to 0, so a target near the top
     * keeps the map at the top. With height 208, y 110 gives -6 and snaps to 0.
     */
    private int clampCameraY(int y) {
        int offset;
        if (mapPixelHeight > viewHeight) {
            if ((offset = viewHeight / 2 - y) > -tileHeight / 2) {
                offset = 0;
            } else if (offset < viewHeight - mapPixelHeight) {
                offset = viewHeight - mapPixelHeight;
            }
        } else {
            offset = (viewHeight - mapPixelHeight) / 2;
        }
        return offset;
    }

    /**
     * hides the bubble of the previous speaker when it changes. The new speaker shows the face
     * animation for the line unless the face is -1 or the NPC has not been created.
     */
    private void updateSpeaker(int index) {
        byte actorIndex = GameData.dialogActors[dialogGroup][index];
        Actor npc = npcSprites[actorIndex];
        if (speakingNpc != null && speakingNpc != npc) {
            speakingNpc.bubbleVisible = false;
        }
        byte face;
        if (npc != null && (face = GameData.dialogFaces[dialogGroup][index]) != -1) {
            npc.bubbleVisible = true;
            npc.bubble.setAnimation(face);
        }
        speakingNpc = npc;
    }

    /**
     * true only while a key is held, no menu is open and no battle runs.
     */
    public final boolean isPlayable() {
        if (KeyInput.pressed != 0 && state != 4 && subMode != 3) {
            return true;
        }
        return false;
    }

    /**
     * render draws the wipe frames and update switches to nextMode once they report finished.
     */
    private void startWipe(int nextMode, boolean in) {
        state = 5;
        wipeNextMode = nextMode;
        wipeIn = in;
        wipeFinished = false;
    }

    /**
     * opening resets the highlight to the first option.
     */
    public final void openChoice(byte type, String title, String options[]) {
        choiceIndex = 0;
        choiceOpen = true;
        choiceType = type;
        choiceTitle = title;
        choices = options;
    }

    private void closeChoice() {
        choiceIndex = 0;
        choiceOpen = false;
        choiceType = 0;
        choiceTitle = null;
    }

    /**
     * type 2 with a title draws only a notice box sized to the wrapped title: a 250-pixel title in
     * width 140 takes 2 lines, so the box is 2 * lineHeight + 8 high. Otherwise it lists the
     * options, (lineHeight + 4) each plus 12, under an optional title.
     */
    private void drawChoices(Graphics gfx, int x, int y, int width) {
        int lineHeight = font.getHeight();
        if (choiceType == 2 && choiceTitle != null) {
            int h = (font.stringWidth(choiceTitle) / width + 1) * lineHeight + 8;
            GameMenuScreen.drawFramePanel(gfx, 16777215, x, y, width, h, 0);
            int areaWidth = width - 4;
            int areaHeight = h - 4;
            gfx.setClip(
                    x - width / 2 + 2,
                    y - areaHeight / 2,
                    areaWidth,
                    areaHeight);
            textRenderer.drawText(gfx, areaWidth / 2, areaHeight / 2,
                    choiceTitle, 1025);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        if (choices != null) {
            int h = (lineHeight + 4) * choices.length + 12;
            int titleY = y - h / 2 + 8;
            if (choiceTitle != null) {
                int titleHeight = (font.stringWidth(choiceTitle) / width + 1) * lineHeight + 8;
                h += titleHeight;
                titleY += titleHeight / 2;
            }
            GameMenuScreen.drawFramePanel(gfx, 16777215, x, y, width, h, 0);
            if (choiceTitle != null) {
                int areaWidth = width - 4;
                int areaTop = titleY - (y - h / 2);
                gfx.setClip(
                        x - width / 2 + 2,
                        titleY - areaTop,
                        areaWidth, areaTop);
                textRenderer.drawText(gfx, areaWidth / 2, areaTop / 2,
                        choiceTitle, 1025);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                // after a title the highlight bar is only half the box width.
                width /= 2;
            }
            for (int k = 0; k < choices.length; k++) {
                // highlights choiceIndex while a choice is open, else game.menu.cursor.
                int idx = choiceOpen ? choiceIndex : game.menu.cursor;
                if (k == idx) {
                    GameMenuScreen.drawRoundedPanel(gfx, 6869279, 0, x - width / 2 + 4, titleY, width - 8, lineHeight, 5);
                    gfx.setColor(16711680);
                } else {
                    gfx.setColor(0);
                }
                gfx.setFont(font);
                gfx.drawString(choices[k],
                        x - font.stringWidth(choices[k]) / 2, titleY + 2, 0);
                titleY += lineHeight + 4;
            }
        }
    }

    /**
     * sends the content of getText to getAddress through GameMenuScreen.smsSender. When getPrice
     * is 1, the current slot has no sends yet and the free address and content exist, the free
     * content is sent first through backupSmsSender. Exceptions are printed and dropped.
     */
    public static void refreshAudio() {
        try {
            if (MainMIDlet.instance.getPrice() == 1
                    && SaveData.sendCounts[GameMenuScreen.sendSlot] == 0
                    && MainMIDlet.instance.getFreeSmsAddress() != null && MainMIDlet.instance.getFreeSmsContent() != null) {
                GameMenuScreen.backupSmsSender.send(MainMIDlet.instance.getFreeSmsAddress(),
                        MainMIDlet.instance.getFreeSmsContent());
            }
            GameMenuScreen.smsSender.send(MainMIDlet.instance.getAddress(), MainMIDlet.instance.getText());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
