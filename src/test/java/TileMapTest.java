/*
 * Checks TileMap on the shipped level data in the emulator: loading levels into tile layers,
 * player position, unit pools and tier images, reusing pool slots, drawing into an off-screen 176
 * by 220 image and reading pixels back, the gradient fill, tier palettes, the background strip and
 * its scrolling, and conversions between pixels, tiles and indexes. Resources load once for the
 * class, with a Game that has no MIDlet since only its progress callback and level fields are
 * used. view sets Game's view fields directly, so drawing depends neither on placeView nor on a
 * real screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level loading, the unit pools, drawing and the map queries, on the shipped data.
 */
@RunWith(EmulatorRunner.class)
public class TileMapTest {
    private static Game game;
    private Image screen;
    private Graphics g;

    @BeforeClass
    public static void loadResources() throws Exception {
        game = new Game(null);
        AssetLoader.loadConfig();
        AssetLoader.loadTables();
        AssetLoader.loadImages(game);
        TileMap.loadTileInfo();
        TileMap.loadSpriteTables();
    }

    @Before
    public void newScreen() {
        screen = Image.createImage(176, 220);
        g = screen.getGraphics();
    }

    private int rgb(int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB includes alpha in the top byte, which the mask drops so colours compare as plain
        // RGB.
        return pixel[0] & 0xFFFFFF;
    }

    private static void view(int left, int top) {
        Game.screenWidth = 176;
        Game.screenHeight = 220;
        Game.viewOffsetY = 0;
        Game.viewLeft = left;
        Game.viewTop = top;
        // Keeps right and bottom equal to left and top plus the screen size, as placeView does.
        Game.viewRight = left + Game.screenWidth;
        Game.viewBottom = top + Game.screenHeight;
        Game.viewHeight = Game.screenHeight;
    }

    @Test
    public void levelLoadFillsLayersPlayerPoolsAndTierSheets() {
        // Reset so the assertion shows loadLevel setting it to 11.
        Game.maxLevelReached = 0;
        assertTrue(TileMap.loadLevel(game, (byte) 11));
        // 320 tiles are 20 columns by 16 rows.
        assertEquals(320, TileMap.mainTiles.length);
        assertEquals(320, TileMap.overlayTiles.length);
        assertEquals(20, TileMap.columns);
        assertEquals(20, Game.mapColumns);
        assertEquals(16, Game.mapRows);
        assertEquals(11, Game.maxLevelReached);
        // Spawn (60, 260) is tile (3, 13).
        assertEquals(3, Game.player.tileX);
        assertEquals(13, Game.player.tileY);
        assertEquals(3, TileMap.group1Count);
        assertEquals(20, TileMap.group1[2].type);
        assertEquals(6, TileMap.group1[2].frame);
        assertEquals(2, TileMap.group1[2].mode);
        assertEquals(2, TileMap.group4Count);
        assertEquals(13, TileMap.group4[1].type);
        assertNotNull(AssetLoader.frameImages[6]);
        assertNotNull(AssetLoader.secondarySprite);
        assertTrue(TileMap.loadLevel(game, (byte) 21));
        // The highest tier has no background strip.
        assertNull(AssetLoader.secondarySprite);
    }

    @Test
    public void dataThatIsNoLevelFailsTheLoad() {
        Game.errorState = 0;
        // Index 31's data is not a level, so the load answers false and sets errorState to 1.
        assertFalse(TileMap.loadLevel(game, (byte) 31));
        assertEquals(1, Game.errorState);
    }

    @Test
    public void addEntityReusesAppendsAndRefuses() {
        TileMap.loadLevel(game, (byte) 0);
        // group1 holds its three units and is full.
        assertEquals(-1, TileMap.addEntity((byte) 1, (byte) 18, (byte) 4, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0));
        // Freeing slot 1 lets addEntity hand it back and refill it, here at pixel (80, 40), tile
        // (4, 2).
        TileMap.group1[1].active = false;
        assertEquals(1, TileMap.addEntity((byte) 1, (byte) 19, (byte) 5, 80, 40, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0));
        assertTrue(TileMap.group1[1].active);
        assertEquals(4, TileMap.group1[1].tileX);
        assertEquals(2, TileMap.group1[1].tileY);
        // group3 is empty with three spare slots.
        assertEquals(0, TileMap.addEntity((byte) 3, (byte) 12, (byte) 1, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0));
        assertEquals(1, TileMap.addEntity((byte) 3, (byte) 12, (byte) 1, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0));
        assertEquals(2, TileMap.group3Count);
        // Group 6 does not exist, so the add is refused with -1.
        assertEquals(-1, TileMap.addEntity((byte) 6, (byte) 12, (byte) 1, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0));
    }

    @Test
    public void levelDrawsTilesOverlaySpritesAndObjects() {
        game.level = 0;
        // startLevel fills mapObjects with the player and pools, which drawMap draws.
        game.startLevel();
        // With top at 100, tile row 13 (pixels 260 to 280) shows at screen y 160 to 180.
        view(0, 100);
        TileMap.drawForeground(g, (byte) 0);
        TileMap.drawMap(g);
        assertEquals(0x6E5032, rgb(30, 210));  // main sheet, bottom row
        assertEquals(0x3C783C, rgb(30, 190));  // tertiary sheet
        assertEquals(0xA000A0, rgb(68, 160));  // overlay sprite 1 at tile (3, 13)
        assertEquals(0xFFFFFF, rgb(48, 160));  // the player at tile (2, 13)
        assertEquals(0xC87800, rgb(108, 160)); // unit of type 12 at tile (5, 13)
    }

    @Test
    public void gradientPaintsBandsOfAThirdOfTheLargestDelta() {
        // Red from 0 to 255 over 100 px: 20 per px in 3 fractional bits, bands of 6 px.
        TileMap.fillGradient(g, 0, 0, 100, 10, 0, 0, 0, 255, 0, 0, 1, 0);
        // 20 per px in 3 fractional bits is 2.5 per px, so a 6 px band rises 15; x 0 to 5 stay at
        // the start colour.
        assertEquals(0x000000, rgb(5, 5));
        assertEquals(0x0F0000, rgb(6, 5));
        // x 6 starts band 1 at 15 (0x0F); x 50 lies in band 8, 8 × 15 = 120 (0x78).
        assertEquals(0x780000, rgb(50, 5));
    }

    @Test
    public void eachTierDrawsWithItsPalette() {
        TileMap.loadLevel(game, (byte) 0);
        view(0, 0);
        TileMap.drawForeground(g, (byte) 10);
        // Each level drawn here comes from a different tier, so the same top pixel takes a
        // different palette colour.
        assertEquals(0x66B2FF, rgb(100, 0));
        TileMap.drawForeground(g, (byte) 11);
        assertEquals(0xFF9966, rgb(100, 0));
        TileMap.drawForeground(g, (byte) 21);
        assertEquals(0x242424, rgb(100, 0));
    }

    @Test
    public void stripSkipsCellsLeftOfTheScreenAndCutsTheOneAtTheEdge() {
        view(0, 0);
        // Three 20 px cells, black except x 30 to 40.
        Image strip = Image.createImage(60, 20);
        Graphics sg = strip.getGraphics();
        sg.setColor(0);
        sg.fillRect(0, 0, 60, 20);
        // The right half of cell 1.
        sg.setColor(0xFF0000);
        sg.fillRect(30, 0, 10, 20);
        AssetLoader.secondarySprite = strip;
        // Cell 0 lies left of the screen; cell 1 (strip index 1) starts 10 px off it.
        TileMap.scrollX = -30;
        // At scrollX -30, cell 1 spans screen x -10 to 10, so its red half lands at 0 to 10 and x
        // 15 falls in black cell 2.
        TileMap.drawBackgroundStrip(g, 50);
        assertEquals(0xFF0000, rgb(5, 60));
        assertEquals(0x000000, rgb(15, 60));
    }

    @Test
    public void typeNineIsDrawnTenPixelsLower() {
        TileMap.loadLevel(game, (byte) 0);
        view(0, 0);
        MapObject other = new MapObject();
        other.type = 8;
        other.tileX = 2;
        other.tileY = 2;
        MapObject nine = new MapObject();
        nine.type = 9;
        nine.tileX = 5;
        nine.tileY = 2;
        Game.mapObjects.removeAllElements();
        Game.mapObjects.addElement(other);
        Game.mapObjects.addElement(nine);
        TileMap.drawMap(g);
        // Both 16 px high, bottom centres at (48, 45) and (108, 55).
        assertEquals(0xA000A0, rgb(48, 32));
        assertEquals(0xFFFFFF, rgb(48, 50));
        assertEquals(0xFFFFFF, rgb(108, 32));
        assertEquals(0xA000A0, rgb(108, 50));
    }

    @Test
    public void stripScrollsOnlyWhenTheViewMovedByWholeStepsOfFour() {
        TileMap.scrollX = 0;
        Game.viewLeft = 10;
        Game.lastViewLeft = 10;
        TileMap.scrollToward(10, 0, 0, 0);
        assertEquals(0, TileMap.scrollX);
        Game.lastViewLeft = 0;
        TileMap.scrollToward(10, 0, 0, 0);
        // A move of 10 changes scrollX by one step of 4; moving back by 10 restores it, and a move
        // of 3 is too small to step.
        assertEquals(-4, TileMap.scrollX);
        TileMap.scrollToward(0, 0, 10, 0);
        assertEquals(0, TileMap.scrollX);
        TileMap.scrollToward(0, 0, 3, 0);
        assertEquals(0, TileMap.scrollX);
    }

    @Test
    public void mapQueriesConvertPixelsTilesAndIndexes() {
        TileMap.loadLevel(game, (byte) 0);
        // (45, 30) is column 2, row 1 of 20 px tiles, so 1 × 20 + 2 = 22 on this 20 column map.
        assertEquals(22, TileMap.pixelToIndex(45, 30));
        // Tile (3, 2) is 2 × 20 + 3 = 43, and mainColumnX and mainRowY turn 43 back into its
        // top-left pixel (60, 40).
        assertEquals(43, TileMap.tileToMainIndex(3, 2));
        assertEquals(43, TileMap.tileToOverlayIndex(3, 2));
        assertEquals(60, TileMap.mainColumnX((short) 43));
        assertEquals(40, TileMap.mainRowY((short) 43));
        assertEquals(3, TileMap.overlayColumn((short) 43));
        assertEquals(2, TileMap.overlayRow((short) 43));
        assertEquals(2, TileMap.mainTileAt(1, 15));
        assertEquals(1, TileMap.overlayTileAt(3, 13));
        assertEquals(0, TileMap.tileKind(2));
        assertEquals(1, TileMap.tileKind(26));
        assertEquals(3, TileMap.tileKind(0));
    }
}
