/*
 * Drives the whole game through the emulator as the host would: one MIDlet is started for the
 * class with level 2 saved beforehand, and every test works on that same running game and its loop
 * thread. Tests poll ready to wait for loads, read AssetLoader's players to check music, and use
 * reflection for the private muted flag. Because the tests share one game, most of them put the
 * player, track and display back after changing them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game as the phone runs it: the MIDlet started as the host starts it, then the screen's keys,
 * commands and notifications.
 */
@RunWith(EmulatorRunner.class)
public class GameScreenTest {
    private static GameMIDlet midlet;
    private static MIDletAccess access;
    private static Game game;
    private static byte startedAt;

    @BeforeClass
    public static void startWithLevelTwoSaved() throws Exception {
        // Every store is deleted so only the level saved below exists; listRecordStores answers
        // null when there are none, hence the check.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // saveGameData writes savedLevel, so this stores level 2 for run to read.
        Game.savedLevel = 2;
        AssetLoader.saveGameData();
        AssetLoader.musicEnabled = true;
        midlet = new GameMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet);
        // Goes through MIDletAccess as the host does; startApp creates the Game and starts its
        // thread.
        access.startApp();
        game = midlet.game;
        waitUntilReady();
        // Kept here because nextLevelIsReachedAndSaved later changes game.level.
        startedAt = game.level;
    }

    @AfterClass
    public static void exit() throws Exception {
        access.destroyApp(true);
    }

    private static void waitUntilReady() throws InterruptedException {
        // Up to 300 polls of 100 ms, 30 seconds in all, before failing.
        for (int i = 0; i < 300 && !game.ready; i++) {
            Thread.sleep(100);
        }
        assertTrue(game.ready);
    }

    private static void assertPlaying(int track) {
        assertEquals(track, AssetLoader.currentTrack);
        // A track counts as playing only if it is current and its player is STARTED.
        assertEquals(Player.STARTED, AssetLoader.players[track].getState());
    }

    private static boolean muted() throws Exception {
        Field muted = AssetLoader.class.getDeclaredField("muted");
        muted.setAccessible(true);
        return muted.getBoolean(null);
    }

    @Test
    public void startLoadsThenShowsTheSavedLevel() {
        assertEquals(2, startedAt);
        // 20 equals LOAD_STEPS: every image and sound step was reported.
        assertEquals(20, game.progress);
        assertEquals(0, Game.errorState);
        // The player and the level's five units.
        assertEquals(6, Game.mapObjects.size());
        assertSame(Game.player, Game.mapObjects.elementAt(0));
    }

    @Test
    public void commandsAreLabelledFromLangDat() {
        assertEquals("Music", game.musicCommand.getLabel());
        assertEquals("Next level", game.nextCommand.getLabel());
        assertEquals("Scores", game.scoresCommand.getLabel());
        assertEquals("Exit", game.exitCommand.getLabel());
    }

    @Test
    public void arrowKeysMoveThePlayerAndTheViewAndScrollTheStrip() throws Exception {
        int x = Game.player.tileX;
        int y = Game.player.tileY;
        int viewLeft = Game.viewLeft;
        short strip = TileMap.scrollX;
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        assertEquals(x + 1, Game.player.tileX);
        assertEquals(y + 1, Game.player.tileY);
        // View and strip move on the loop thread, so the test waits a few frames before checking
        // them.
        Thread.sleep(300);
        assertTrue(Game.viewLeft > viewLeft);
        // Moving right scrolls the strip left, so scrollX falls.
        assertTrue(TileMap.scrollX < strip);
        // Moving back returns the player to where it started for the other tests.
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        game.keyPressed(game.getKeyCode(Canvas.UP));
        assertEquals(x, Game.player.tileX);
        assertEquals(y, Game.player.tileY);
    }

    @Test
    public void levelTrackPlaysStopsOnPauseAndIsMutedWhileHidden() throws Exception {
        int track = AssetLoader.randomSlot;
        // pickRandomSlot chooses among slots 3 to 5.
        assertTrue(track >= 3 && track <= 5);
        assertPlaying(track);
        access.pauseApp();
        assertEquals(-1, AssetLoader.currentTrack);
        // A stopped track's player stays PREFETCHED, ready to start again.
        assertEquals(Player.PREFETCHED, AssetLoader.players[track].getState());
        access.startApp();
        assertPlaying(track);
        game.hideNotify();
        // Hiding mutes rather than stopping; showing unmutes and the track plays again.
        assertTrue(muted());
        game.showNotify();
        assertFalse(muted());
        assertPlaying(track);
    }

    @Test
    public void playTrackSwitchesStopsAndHonoursMusicOff() {
        int track = AssetLoader.randomSlot;
        AssetLoader.playTrack(7);
        assertPlaying(7);
        // Starting track 7 stops the level track first.
        assertEquals(Player.PREFETCHED, AssetLoader.players[track].getState());
        AssetLoader.stopAll();
        assertEquals(-1, AssetLoader.currentTrack);
        AssetLoader.musicEnabled = false;
        // With music off, playTrack starts nothing.
        AssetLoader.playTrack(track);
        assertEquals(-1, AssetLoader.currentTrack);
        AssetLoader.musicEnabled = true;
        AssetLoader.playTrack(track);
        assertPlaying(track);
    }

    @Test
    public void musicCommandSwitchesAndRemembersTheSetting() throws Exception {
        game.commandAction(game.musicCommand, game);
        assertFalse(AssetLoader.musicEnabled);
        assertEquals(-1, AssetLoader.currentTrack);
        AssetLoader.musicEnabled = true;
        // Setting the flag true and reloading shows that false was saved.
        AssetLoader.loadSettings();
        assertFalse(AssetLoader.musicEnabled);
        game.commandAction(game.musicCommand, game);
        assertTrue(AssetLoader.musicEnabled);
        assertPlaying(AssetLoader.randomSlot);
    }

    @Test
    public void nextLevelIsReachedAndSaved() throws Exception {
        byte level = game.level;
        game.commandAction(game.nextCommand, game);
        // The command only raises a flag; the loop thread loads the level, so the test waits for
        // ready again.
        waitUntilReady();
        assertEquals(level + 1, game.level);
        // The save now holds the new level.
        assertEquals(level + 1, AssetLoader.loadSavedState());
    }

    @Test
    public void scoresShowTheDefaultTable() {
        game.commandAction(game.scoresCommand, game);
        // The alert stays current until dismissed; the test puts the game back afterwards.
        Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
        assertEquals("Eon 1 200\nEon 2 160\nEon 3 120\nEon 4 80\nEon 5 40\n", alert.getString());
        Display.getDisplay(midlet).setCurrent(game);
    }
}
