/*
 * Runs the game on its own thread: run loads config, strings, settings, tables, images, sounds,
 * scores and tile data through AssetLoader and TileMap, reporting loading steps back through
 * advance, then adds four commands and starts the saved level. Each loop frame recentres the view
 * on the player, scrolls TileMap's strip by the view's movement, repaints synchronously and sleeps
 * FrameTiming.frameMillis. startLevel rebuilds mapObjects with the player first and then the five
 * unit pools, and paint draws the map only while ready is set and errorState is zero. Keys and
 * commands arrive on the UI thread, and the Next command only raises a flag that the loop thread
 * acts on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: loads the resources, starts levels, runs the loop, draws the map through TileMap
 * and takes the keys and commands.
 */
public class Game extends Canvas implements Runnable, ProgressListener, CommandListener {
    /**
     * Loading steps that loadImages (4) and loadSounds (16) report.
     */
    private static final int LOAD_STEPS = 20;

    /**
     * Next level is offered only while level is below this, so 30 is the highest level the command
     * reaches.
     */
    private static final byte LAST_LEVEL = 30;

    // Read from conf.dat by AssetLoader.loadConfig
    public static short frameRate;
    public static short firstConfShort;
    public static short secondConfShort;
    public static short thirdConfShort;
    public static short fourthConfShort;
    public static short fifthConfShort;
    public static short sixthConfShort;
    public static short seventhConfShort;
    public static short eighthConfShort;
    public static short ninthConfShort;
    public static byte firstConfByte;
    public static byte secondConfByte;
    public static byte thirdConfByte;
    public static byte fourthConfByte;
    public static byte fifthConfByte;
    public static byte sixthConfByte;
    public static byte seventhConfByte;
    public static byte eighthConfByte;
    public static int firstConfInt;
    public static int secondConfInt;
    public static int thirdConfInt;

    /**
     * Nonzero makes paint show string 4 instead of the map; startLevel clears it, and a load of
     * data that is no level sets it to 1.
     */
    public static byte errorState;
    /**
     * The level that saveGameData writes; run sets it to the new level just before saving.
     */
    public static byte savedLevel;
    /**
     * TileMap.loadLevel sets this, as the level 11 test shows.
     */
    public static byte maxLevelReached;
    public static byte trackedObjectIndex;
    /**
     * Set by TileMap.loadLevel; keyPressed keeps the player's tile inside these bounds.
     */
    public static int mapColumns;
    public static int mapRows;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Pixel rectangle of the map on screen, set by placeView; right and bottom are always left
     * plus width and top plus height.
     */
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewHeight;
    public static int viewOffsetY;
    /**
     * viewLeft of the previous frame, so the loop can tell scrollToward where the view came from.
     */
    public static int lastViewLeft;

    /**
     * Built once when the class loads and reused across levels: kind 0, frame slot 2, pixel (0, 0)
     * and so tile (0, 0) until a level places it.
     */
    public static Unit player = new Unit((byte) 0, (byte) 2, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0);

    /**
     * The player and the level's units, as TileMap.drawMap draws them.
     */
    public static Vector mapObjects = new Vector();

    private final GameMIDlet midlet;
    Command musicCommand;
    Command nextCommand;
    Command scoresCommand;
    Command exitCommand;
    /**
     * Volatile because destroyApp clears it on another thread and the loop must see the change.
     */
    volatile boolean running = true;
    /**
     * Read by paint, keyPressed and the tests on other threads; false while a level loads, which
     * keeps keys and map drawing off a half-built level.
     */
    volatile boolean ready;
    /**
     * Set by the Next command on the UI thread and consumed by the loop, so the load and save run
     * on the loop thread.
     */
    private volatile boolean nextLevel;
    byte level;
    /**
     * Loading steps reported so far; paint caps it at LOAD_STEPS for the bar.
     */
    int progress;

    Game(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        try {
            // The tests run loadTables before any pak read, and entry sizes follow
            // AssetLoader.dataOffsets, so loadTables must stay ahead of the image and sound loads;
            // strings must also be loaded before the commands below take their labels.
            AssetLoader.loadConfig();
            AssetLoader.loadStrings();
            AssetLoader.loadSettings();
            AssetLoader.loadTables();
            AssetLoader.loadImages(this);
            AssetLoader.loadSounds(this);
            AssetLoader.initScores("EPgamescores", (byte) 5);
            TileMap.loadTileInfo();
            TileMap.loadSpriteTables();
            level = AssetLoader.loadSavedState();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // loadSavedState answers -1 when nothing is saved, and that starts the game at level 0.
        if (level == -1) {
            level = 0;
        }
        // Labels are strings 0 to 3, and the same number is each command's priority.
        musicCommand = addCommand(0, Command.SCREEN);
        nextCommand = addCommand(1, Command.SCREEN);
        scoresCommand = addCommand(2, Command.SCREEN);
        exitCommand = addCommand(3, Command.EXIT);
        setCommandListener(this);
        startLevel();
        while (running) {
            // Handled between frames on this thread; commandAction has already cleared ready, so
            // paint shows the loading screen while the level changes.
            if (nextLevel) {
                nextLevel = false;
                // savedLevel takes the new level before saveGameData, so a later start resumes
                // here; a failed save is only printed and play goes on.
                savedLevel = ++level;
                try {
                    AssetLoader.saveGameData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startLevel();
            }
            placeView();
            // The strip scrolls from the view's new left edge toward the old one, against the
            // view's movement, as its start at minus the spawn x implies.
            TileMap.scrollToward(viewLeft, viewTop, lastViewLeft, viewTop);
            lastViewLeft = viewLeft;
            // serviceRepaints waits until the queued paint has run, so each frame is drawn before
            // the sleep.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(FrameTiming.frameMillis);
            } catch (InterruptedException e) {
            }
        }
    }

    private Command addCommand(int label, int type) {
        Command command = new Command(AssetLoader.getString((short) label), type, label);
        addCommand(command);
        return command;
    }

    void startLevel() {
        // Cleared first so paint and keyPressed leave the map alone while TileMap.loadLevel
        // replaces it.
        ready = false;
        errorState = 0;
        TileMap.loadLevel(this, level);
        // The player is always element 0, followed by the five pools in order; level 2 gives six
        // objects in the tests.
        mapObjects.removeAllElements();
        mapObjects.addElement(player);
        addUnits(TileMap.group1, TileMap.group1Count);
        addUnits(TileMap.group2, TileMap.group2Count);
        addUnits(TileMap.group3, TileMap.group3Count);
        addUnits(TileMap.group4, TileMap.group4Count);
        addUnits(TileMap.group5, TileMap.group5Count);
        placeView();
        // Matching lastViewLeft to the new view keeps the first frame from scrolling the strip by
        // the jump between levels.
        lastViewLeft = viewLeft;
        // Chooses the level's music slot, which the tests find between 3 and 5.
        AssetLoader.pickRandomSlot();
        AssetLoader.playTrack(AssetLoader.randomSlot);
        ready = true;
    }

    private static void addUnits(Unit[] pool, int count) {
        for (int i = 0; i < count; i++) {
            // Only the first count slots of a pool are added; later slots are not drawn.
            mapObjects.addElement(pool[i]);
        }
    }

    /**
     * Centres the view on the player, kept inside the map.
     */
    void placeView() {
        // The screen size is read on every call, so a change of canvas size is followed on the
        // next frame.
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        // The player's tile goes through the main index, so the view centres on that tile's
        // top-left pixel.
        short tile = TileMap.tileToMainIndex(player.tileX, player.tileY);
        // Example on a 176 px screen: a tile at x 60 gives 60 - 88 = -28, clamped to 0; on a map
        // narrower than the screen the outer max still wins, so viewLeft is never negative.
        viewLeft = Math.max(0, Math.min(TileMap.mainColumnX(tile) - screenWidth / 2, TileMap.widthPx - screenWidth));
        viewTop = Math.max(0, Math.min(TileMap.mainRowY(tile) - screenHeight / 2, TileMap.heightPx - screenHeight));
        viewRight = viewLeft + screenWidth;
        viewBottom = viewTop + screenHeight;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // Three screens: the map when ready with no error, string 4 when ready but errorState is
        // set, otherwise the banner and loading bar.
        if (ready && errorState == 0) {
            TileMap.drawForeground(g, level);
            TileMap.drawMap(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        if (ready) {
            g.drawString(AssetLoader.getString((short) 4), width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (AssetLoader.banner != null) {
            g.drawImage(AssetLoader.banner, width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Multiplying before dividing keeps precision: 176 px wide at 10 of 20 steps gives 176 *
        // 10 / 20 = 88 px, and min stops the bar at full width if more steps arrive.
        g.fillRect(0, height - 10, width * Math.min(progress, LOAD_STEPS) / LOAD_STEPS, 6);
    }

    /**
     * Called on the loading thread by AssetLoader; repaint only queues a paint, so the bar grows
     * while loading goes on.
     */
    public void advance(int steps) {
        progress += steps;
        repaint();
    }

    /**
     * The arrow keys move the player one tile, inside the map.
     */
    protected void keyPressed(int keyCode) {
        // Works in tiles and converts back to pixels through the main index, because setPosition
        // divides pixels by 20.
        int x = player.tileX;
        int y = player.tileY;
        switch (getGameAction(keyCode)) {
            case LEFT:
                x--;
                break;
            case RIGHT:
                x++;
                break;
            case UP:
                y--;
                break;
            case DOWN:
                y++;
                break;
            default:
                // Keys that are not arrows change nothing.
                return;
        }
        // Moves off the map or before a level is ready are dropped; the view follows on the next
        // loop frame through placeView.
        if (ready && x >= 0 && x < mapColumns && y >= 0 && y < mapRows) {
            short tile = TileMap.tileToMainIndex(x, y);
            player.setPosition(TileMap.mainColumnX(tile), TileMap.mainRowY(tile));
        }
    }

    protected void hideNotify() {
        // Muted rather than stopped, so showNotify can resume the same slot.
        AssetLoader.muteAll();
    }

    protected void showNotify() {
        AssetLoader.playTrack(AssetLoader.randomSlot);
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            if (command == musicCommand) {
                // The new setting is saved before the sound changes, so loadSettings brings it
                // back on the next start.
                AssetLoader.musicEnabled = !AssetLoader.musicEnabled;
                AssetLoader.saveSettings();
                if (AssetLoader.musicEnabled) {
                    AssetLoader.playTrack(AssetLoader.randomSlot);
                } else {
                    AssetLoader.stopAll();
                }
            } else if (command == nextCommand) {
                // ready goes false at once, which stops keys and map drawing until the loop has
                // loaded the next level.
                if (level < LAST_LEVEL) {
                    ready = false;
                    nextLevel = true;
                }
            } else if (command == scoresCommand) {
                StringBuffer text = new StringBuffer();
                // One line per score, name, space and value, in table order.
                for (int i = 0; i < AssetLoader.scores.length; i++) {
                    text.append(AssetLoader.scoreNames[i]).append(' ').append(AssetLoader.scores[i]).append('\n');
                }
                Alert alert = new Alert(command.getLabel(), text.toString(), null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                // With the game as the next screen, the game comes back once the alert is
                // dismissed; FOREVER keeps the alert until then.
                Display.getDisplay(midlet).setCurrent(alert, this);
            } else if (command == exitCommand) {
                // destroyApp ends the loop and the music before notifyDestroyed tells the host the
                // MIDlet is gone.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            // A failing command is only printed and the game keeps running.
            e.printStackTrace();
        }
    }

    /**
     * Draws cell TileMap.animFrame of the sprite's action from AssetLoader.frameImages[image], with
     * its bottom centre at (x, y) raised by the cell's vertical offset.
     */
    public static void drawSprite(Graphics g, int x, int y, int sprite, int image, int action, int transform) {
        // The shared animFrame, taken modulo this action's cell count, picks the cell, so every
        // unit's animation wraps in step.
        byte[] cells = Unit.frameTables[sprite][action];
        // Five shorts per cell: with an offset of 10 and cell 2 the index is 20, so x, y, width
        // and height are at 20 to 23 and the vertical offset at 24.
        int rect = Unit.frameRectOffsets[sprite] + 5 * cells[TileMap.animFrame % cells.length];
        short[] rects = Unit.frameRects;
        g.drawRegion(AssetLoader.frameImages[image], rects[rect], rects[rect + 1], rects[rect + 2], rects[rect + 3],
                transform, x, y - rects[rect + 4], Graphics.BOTTOM | Graphics.HCENTER);
    }
}
