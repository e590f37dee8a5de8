/*
 * Checks AssetLoader against the shipped resources inside the emulator: a composite and a plain
 * pak entry, reading bytes from a stream that returns short reads, parsing conf.dat into frame
 * time, palettes, volume and version, and the answer when no level is saved. loadTables runs once
 * before all tests because the pak reads depend on its offsets.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The pak files, conf.dat and the saved level, on the shipped data.
 */
@RunWith(EmulatorRunner.class)
public class AssetLoaderTest {
    @BeforeClass
    public static void readTables() throws Exception {
        AssetLoader.loadTables();
    }

    @Test
    public void compositeEntryIsAssembledIntoOnePng() throws Exception {
        byte[] data = AssetLoader.readResource("/i.pak", 0);
        // -119 is 0x89 as a signed byte; with 'P' after it these are the start of the PNG
        // signature.
        assertEquals(-119, data[0]);
        assertEquals('P', data[1]);
        Image banner = Image.createImage(data, 0, data.length);
        assertEquals(120, banner.getWidth());
        assertEquals(40, banner.getHeight());
    }

    @Test
    public void plainEntryComesBackWhole() throws Exception {
        byte[] data = AssetLoader.readResource("/d.pak", 32);
        // An entry's size is the gap between its offset and the one before it.
        assertEquals(AssetLoader.dataOffsets[32] - AssetLoader.dataOffsets[31], data.length);
        // Tile info: a count of 27, then three bytes for each tile; tile 27 is (1, 0, 1).
        assertEquals(82, data.length);
        assertEquals(27, data[0]);
        assertEquals(1, data[81]);
    }

    @Test
    public void entryIsReadWholeFromAStreamThatReadsInParts() throws Exception {
        // Like a jar's stream, this one hands back at most what is left of its current part.
        SequenceInputStream in = new SequenceInputStream(
                new ByteArrayInputStream(new byte[]{1, 2, 3}), new ByteArrayInputStream(new byte[]{4, 5, 6}));
        // Offset 1, length 4: the read must go on into the second stream after the first gives
        // back only 2 and 3.
        assertArrayEquals(new byte[]{2, 3, 4, 5}, AssetLoader.readBytes(in, 1, 4));
    }

    @Test
    public void configSetsFrameTimePalettesAndVersion() throws Exception {
        // Cleared first so the assertion shows loadConfig setting the version.
        AssetLoader.gameVersion = null;
        AssetLoader.loadConfig();
        assertEquals(20, Game.frameRate);
        assertEquals(50, FrameTiming.frameMillis);
        assertEquals(102, TileMap.lowTierPalette[1]);
        assertEquals(48, TileMap.lowTierPalette[13]);
        assertEquals(255, TileMap.midTierPalette[1]);
        assertEquals(17, TileMap.highTierPalette[6]);
        assertEquals("", AssetLoader.serverUrl);
        assertEquals("1.1.3", AssetLoader.gameVersion);
        // volumeLevel is private, so reflection reads it.
        Field volume = AssetLoader.class.getDeclaredField("volumeLevel");
        volume.setAccessible(true);
        assertEquals(80, volume.getInt(null));
    }

    @Test
    public void nothingSavedAnswersMinusOne() throws Exception {
        // Deleting a store that does not exist throws, which is ignored; either way nothing is
        // saved afterwards.
        try {
            RecordStore.deleteRecordStore("EPgamedata");
        } catch (Exception e) {
        }
        assertEquals(-1, AssetLoader.loadSavedState());
    }
}
