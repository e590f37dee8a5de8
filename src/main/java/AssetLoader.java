/*
 * Loads game assets from three packed resource files (/i.pak for images, /s.pak for audio, /d.pak
 * for data), builds images, media players, a string table and config values from them, and keeps
 * scores, progress and settings in record stores. loadTables must run first, because readResource
 * takes each entry's start and end from the offset arrays and header sizes it fills. readResource
 * then resets or reopens the shared stream for that pak, skips to the entry and reads it through
 * readBytes. The image methods cache by group or slot, and the audio methods share the players
 * array with the currentTrack and muted state. Every method first compares one guard field with an
 * entry of Checksum.expected and returns early on a mismatch, with 0 or null where a value is
 * expected.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class AssetLoader {
    /**
     * Stream over /d.pak, shared between loadTables and readResource, which reset it or replace it
     * with a freshly opened one before each use.
     */
    private static volatile InputStream dataStream;
    /**
     * 图片资源流
     */
    private static volatile InputStream imageStream;

    /**
     * 音频资源流
     */
    private static volatile InputStream soundStream;
    /**
     * Seeded with the current time; pickRandomSlot draws from it.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static boolean soundEnabled = true;
    /**
     * playTrack starts players only while this is true; saveSettings writes it first and
     * loadSettings reads it back in the same order.
     */
    public static boolean musicEnabled = true;
    /**
     * 当前播放的音轨索引
     */
    public static int currentTrack = -1;
    /**
     * Default only; loadConfig replaces it with the value read from conf.dat.
     */
    public static String gameVersion = "1.1.3";
    public static String serverUrl;
    /**
     * 本地化字符串表
     */
    private static String[] strings;
    /**
     * Set by loadGroupImages from /i.pak entry 17, 18 or 19, depending on the level's group.
     */
    public static Image mainSprite;
    /**
     * Loaded from entry 2 for group 1 or entry 3 for group 2; loadGroupImages sets it to null for
     * group 3.
     */
    public static Image secondarySprite;
    /**
     * Loaded by loadGroupImages from entry 20, 21 or 22 for groups 1, 2 and 3.
     */
    public static Image tertiarySprite;
    /**
     * Seven slots: loadImages fills 0 to 3 and loadFrameImage fills 4 to 6 on first request.
     */
    public static Image[] frameImages;
    public static Image backdrop;
    public static Image border;
    public static Image banner;
    public static Image cursor;
    public static Image panel;
    public static Image button;

    /**
     * 标记精灵
     */
    public static Image marker;

    /**
     * 叠加层精灵
     */
    public static Image overlay;

    /**
     * 徽章图标
     */
    public static Image badge;

    /**
     * 当前已加载的图片组ID
     */
    private static byte currentGroup;

    /**
     * 当前已加载的图片变体ID
     */
    private static byte currentVariant;

    /**
     * 图片条目数
     */
    static int imageCount = 0;

    /**
     * 图片表结束偏移量
     */
    static int imageTableEnd;

    /**
     * 图片偏移表
     */
    static int[] imageOffsets;

    /**
     * 图片标志表
     */
    static byte[] imageFlags;

    /**
     * 数据条目数
     */
    static int dataCount;

    /**
     * 数据表结束偏移量
     */
    static int dataTableEnd;

    /**
     * 数据偏移表
     */
    static int[] dataOffsets;

    /**
     * 数据标志表
     */
    static byte[] dataFlags;

    /**
     * 音频条目数
     */
    static int soundCount;

    /**
     * 音频表结束偏移量
     */
    static int soundTableEnd;

    /**
     * 音频偏移表
     */
    static int[] soundOffsets;

    /**
     * 音频标志表
     */
    static byte[] soundFlags;

    /**
     * 用于获取资源流的对象
     */
    static Object lock = new Object();

    /**
     * 图片组映射表 (每个关卡对应的组ID)
     */
    public static final byte[] groupTable = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3
    };

    /**
     * 音轨播放器数组
     */
    public static Player[] players;

    /**
     * 默认音量级别
     */
    private static int volumeLevel = 60;

    /**
     * 静音状态标志
     */
    private static boolean muted = false;

    /**
     * 随机播放槽位
     */
    public static int randomSlot = -1;

    /**
     * 分数表
     */
    public static short[] scores;

    /**
     * 分数对应玩家名称数组
     */
    public static String[] scoreNames;

    /**
     * 记录存储封装对象
     */
    private static RecordStore recordStore;

    /**
     * 记录存储子项数量
     */
    private static byte scoreCount;

    /**
     * 记录存储名称
     */
    private static String recordStoreName;

    /**
     * 防护缓存校验片段
     */
    public static int guardCache = 802;

    /**
     * 防护记录校验片段
     */
    public static int guardRecords = 53068;

    /**
     * 防护图片校验片段
     */
    public static int guardImages = 51738;

    /**
     * 防护设置校验片段
     */
    public static int guardSettings = 14083;

    /**
     * 防护音频校验片段
     */
    public static int guardAudio = 21691;

    /**
     * 防护资源读取校验片段
     */
    public static int guardResources = 7051;

    /**
     * 加载游戏图片资源到内存
     */
    public static final void loadImages(ProgressListener listener) throws IOException {
        // Requires loadTables to have filled the image offset table. Entries 23 and 16 go to frame
        // slots 0 and 1, entry 0 goes to banner, and entries 4 and 9 go to slots 2 and 3.
        if (guardImages != Checksum.expected[10]) {
            return;
        }
        // A new array clears slots 4 to 6, so loadFrameImage reloads them after each call to this
        // method.
        frameImages = new Image[7];
        byte[] data = readResource("/i.pak", 23);
        frameImages[0] = Image.createImage(data, 0, data.length);
        // Progress is reported only after the first two images, 2 units each, so the listener is
        // advanced by 4 in total.
        listener.advance(2);
        data = readResource("/i.pak", 16);
        frameImages[1] = Image.createImage(data, 0, data.length);
        listener.advance(2);
        data = readResource("/i.pak", 0);
        banner = Image.createImage(data, 0, data.length);
        data = readResource("/i.pak", 4);
        frameImages[2] = Image.createImage(data, 0, data.length);
        data = readResource("/i.pak", 9);
        frameImages[3] = Image.createImage(data, 0, data.length);
    }

    /**
     * 根据组ID加载对应的帧图片
     */
    public static final byte loadFrameImage(byte group, byte levelIndex) {
        // Maps group 18, 19 or 20 to frame slot 4, 5 or 6 and returns that slot. frameImages must
        // already have been allocated by loadImages.
        if (guardImages != Checksum.expected[10]) {
            return 0;
        }
        // Starts at -1, so any other group returns (byte) -1 without reading anything.
        int value = -1;
        byte[] data = null;
        try {
            if (group == 18) {
                // The image is decoded only while the slot is empty, so repeated calls for the
                // same group reuse it.
                if (frameImages[4] == null) {
                    data = readResource("/i.pak", 6);
                    frameImages[4] = Image.createImage(data, 0, data.length);
                }
                value = 4;
            } else if (group == 19) {
                if (frameImages[5] == null) {
                    data = readResource("/i.pak", 7);
                    frameImages[5] = Image.createImage(data, 0, data.length);
                }
                value = 5;
            } else if (group == 20) {
                if (frameImages[6] == null) {
                    data = readResource("/i.pak", 8);
                    frameImages[6] = Image.createImage(data, 0, data.length);
                }
                value = 6;
            }
        } catch (IOException e) {
            // A read failure returns -1, the same result the caller gets for an unknown group.
            value = -1;
        }
        return (byte) value;
    }

    /**
     * 打开图片、音频和数据资源文件并读取偏移表和标志表
     */
    protected static final void loadTables() throws IOException {
        // Reads the three pak headers in turn: images, then sounds, then data. Each header has the
        // same layout.
        if (guardImages != Checksum.expected[10]) {
            return;
        }
        // reset() is tried first. If it throws, or if the stream is absent or lacks mark support,
        // the resource is opened again.
        if (imageStream != null && imageStream.markSupported()) {
            try {
                imageStream.reset();
            } catch (Exception ex) {
                imageStream = lock.getClass().getResourceAsStream("/i.pak");
            }
        } else {
            imageStream = lock.getClass().getResourceAsStream("/i.pak");
        }
        InputStream inputStream = imageStream;
        // The first header byte is skipped and not used.
        inputStream.read();
        // The entry count is two big-endian bytes cast to short. For example, 0x00 0x1A gives 26,
        // while a value above 32767 turns negative and makes the array allocation throw.
        imageCount = (short) ((inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF));
        imageOffsets = new int[imageCount];
        imageFlags = new byte[imageCount];
        int i = 0;
        while (i < imageCount) {
            // Each table entry is 5 bytes: a 4-byte big-endian end offset for that entry, counted
            // from the start of the file, followed by one flag byte.
            imageOffsets[i] = (inputStream.read() & 0xFF) << 24
                    | (inputStream.read() & 0xFF) << 16
                    | (inputStream.read() & 0xFF) << 8
                    | (inputStream.read() & 0xFF);
            imageFlags[i] = (byte) (inputStream.read() & 0xFF);
            i++;
        }
        // Header size is 1 skipped byte plus 2 count bytes plus 5 bytes per entry. For example, 26
        // entries give 3 + 26 + 104 = 133, which is where entry 0 starts.
        imageTableEnd = 3 + imageCount + (imageCount << 2);
        // The field still refers to the closed stream; readResource resets or reopens it before
        // every read.
        inputStream.close();
        if (soundStream != null && soundStream.markSupported()) {
            try {
                soundStream.reset();
            } catch (Exception ex) {
                soundStream = lock.getClass().getResourceAsStream("/s.pak");
            }
        } else {
            soundStream = lock.getClass().getResourceAsStream("/s.pak");
        }
        inputStream = soundStream;
        inputStream.read();
        soundCount = (short) ((inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF));
        soundOffsets = new int[soundCount];
        soundFlags = new byte[soundCount];
        i = 0;
        while (i < soundCount) {
            soundOffsets[i] = (inputStream.read() & 0xFF) << 24
                    | (inputStream.read() & 0xFF) << 16
                    | (inputStream.read() & 0xFF) << 8
                    | (inputStream.read() & 0xFF);
            soundFlags[i] = (byte) (inputStream.read() & 0xFF);
            i++;
        }
        soundTableEnd = 3 + soundCount + (soundCount << 2);
        inputStream.close();
        if (dataStream != null && dataStream.markSupported()) {
            try {
                dataStream.reset();
            } catch (Exception ex) {
                dataStream = lock.getClass().getResourceAsStream("/d.pak");
            }
        } else {
            dataStream = lock.getClass().getResourceAsStream("/d.pak");
        }
        inputStream = dataStream;
        inputStream.read();
        dataCount = (short) ((inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF));
        dataOffsets = new int[dataCount];
        dataFlags = new byte[dataCount];
        i = 0;
        while (i < dataCount) {
            dataOffsets[i] = (inputStream.read() & 0xFF) << 24
                    | (inputStream.read() & 0xFF) << 16
                    | (inputStream.read() & 0xFF) << 8
                    | (inputStream.read() & 0xFF);
            dataFlags[i] = (byte) (inputStream.read() & 0xFF);
            i++;
        }
        dataTableEnd = 3 + dataCount + (dataCount << 2);
        inputStream.close();
    }

    /**
     * 从指定 pak 文件中读取一条资源数据 (支持多段拼接的 PNG)
     */
    protected static final byte[] readResource(String pakPath, int index) throws IOException {
        // Returns the bytes of one entry. If the entry's flag is 1, the result is instead
        // assembled from other entries of the same pak.
        if (guardResources != Checksum.expected[13]) {
            return null;
        }
        byte[] result = null;
        int pos;
        InputStream source = null;
        int[] offsets = null;
        byte[] flags = null;
        int headerSize = 0;
        // Picks the stream, offset table, flag table and header size for the named pak. Any other
        // path throws IOException.
        if (pakPath.equals("/i.pak")) {
            source = imageStream;
            offsets = imageOffsets;
            flags = imageFlags;
            headerSize = imageTableEnd;
            if (source != null && source.markSupported()) {
                try {
                    source.reset();
                } catch (Exception ex) {
                    imageStream = lock.getClass().getResourceAsStream(pakPath);
                    source = imageStream;
                }
            } else {
                imageStream = lock.getClass().getResourceAsStream(pakPath);
                source = imageStream;
            }
        } else if (pakPath.equals("/d.pak")) {
            source = dataStream;
            offsets = dataOffsets;
            flags = dataFlags;
            headerSize = dataTableEnd;
            if (source != null && source.markSupported()) {
                try {
                    source.reset();
                } catch (Exception ex) {
                    dataStream = lock.getClass().getResourceAsStream(pakPath);
                    source = dataStream;
                }
            } else {
                dataStream = lock.getClass().getResourceAsStream(pakPath);
                source = dataStream;
            }
        } else if (pakPath.equals("/s.pak")) {
            source = soundStream;
            offsets = soundOffsets;
            flags = soundFlags;
            headerSize = soundTableEnd;
            if (source != null && source.markSupported()) {
                try {
                    source.reset();
                } catch (Exception ex) {
                    soundStream = lock.getClass().getResourceAsStream(pakPath);
                    source = soundStream;
                }
            } else {
                soundStream = lock.getClass().getResourceAsStream(pakPath);
                source = soundStream;
            }
        } else {
            throw new IOException();
        }
        // An entry starts where the previous one ends, and entry 0 starts at the header end. For
        // example, with headerSize 133 and offsets {200, 350}, index 0 reads 67 bytes from 133 and
        // index 1 reads 150 bytes from 200.
        pos = 0;
        if (index > 0) {
            pos = offsets[index - 1];
        } else {
            pos = headerSize;
        }
        int length = offsets[index] - pos;
        // The skip count is the absolute offset, so this relies on the stream having just been
        // reset to, or opened at, its start.
        byte[] data = readBytes(source, pos, length);
        // For a flagged entry, byte 0 holds a count and is followed by that many 2-byte big-endian
        // entry ids. The data of those entries is appended, in list order, after a fixed 8-byte
        // prefix.
        if (flags[index] == 1) {
            byte[] all = null;
            short[] subIds = new short[data[0]];
            int i = 0;
            int dataOffset = 1;
            while (i < subIds.length) {
                subIds[i] = (short) (((data[dataOffset] & 0xFF) << 8) | (data[dataOffset + 1] & 0xFF));
                i++;
                dataOffset += 2;
            }
            // Tracks the stream position, which sits right after the parent entry once it has been
            // read.
            int chunkOffset = pos + length;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});
            for (int ci = 0; ci < subIds.length; ci++) {
                short subId = subIds[ci];
                // The skip is relative to the current position and the stream only moves forward,
                // so ids must be ascending, at least 1, and placed after the parent entry. For
                // example, at 500 with offsets[4]=620 and offsets[5]=700, id 5 skips 120 bytes,
                // reads 80, and moves the position to 700.
                int skipBytes = offsets[subId - 1] - chunkOffset;
                int chunkLen = offsets[subId] - offsets[subId - 1];
                byte[] chunk = readBytes(source, skipBytes, chunkLen);
                baos.write(chunk);
                chunkOffset += skipBytes + chunkLen;
            }
            result = baos.toByteArray();
            baos.close();
        } else {
            result = data;
        }
        // The stream is closed after every read; the next call reopens it or resets it.
        source.close();
        return result;
    }

    /**
     * 跳过指定字节数后读取指定字节数，返回读取的数据
     */
    protected static final byte[] readBytes(InputStream in, int skipBytes, int len) throws IOException {
        // Skips skipBytes bytes and then reads exactly len bytes into a new array.
        if (guardResources != Checksum.expected[13]) {
            return null;
        }
        byte[] data = null;
        int totalSkipped = 0;
        // skip() may move fewer bytes than asked, so the loop repeats until the total reaches
        // skipBytes. A zero or negative count leaves the loop after the first call.
        while (true) {
            int skipped = (int) in.skip(skipBytes - totalSkipped);
            totalSkipped += skipped;
            if (totalSkipped >= skipBytes) {
                break;
            }
        }
        data = new byte[len];
        int bytesRead = 0;
        int lastRead;
        // read() may return fewer bytes than asked, so the loop continues until len bytes arrive
        // or the stream ends. On an early end the rest of the array stays zero.
        do {
            lastRead = in.read(data, bytesRead, len - bytesRead);
            bytesRead += lastRead;
        } while (lastRead != -1 && bytesRead < len);
        return data;
    }

    /**
     * 按关卡所属的组按需加载精灵图片
     */
    public static final void loadGroupImages(byte levelIndex) throws IOException {
        // Loads the sprites for a level's group only when the group differs from the one loaded
        // last.
        if (guardImages != Checksum.expected[10]) {
            return;
        }
        // groupTable maps levelIndex 0..10 to group 1, 11..20 to group 2 and 21..30 to group 3.
        // Any other levelIndex throws ArrayIndexOutOfBoundsException.
        byte group = groupTable[levelIndex];
        byte[] data = null;
        // The defaults match group 1 and stay in place for any group other than 2 or 3. For
        // example, level 15 maps to group 2, which selects core entry 18, body entry 3 and detail
        // entry 21.
        int coreIndex = 17;
        int bodyIndex = 2;
        int detailIndex = 20;
        if (group == 1) {
            coreIndex = 17;
            bodyIndex = 2;
            detailIndex = 20;
        } else if (group == 2) {
            coreIndex = 18;
            bodyIndex = 3;
            detailIndex = 21;
        } else if (group == 3) {
            coreIndex = 19;
            bodyIndex = 3;
            detailIndex = 22;
        }
        // currentGroup starts at 0, which matches no group, so the first call always loads.
        if (currentGroup != group) {
            data = readResource("/i.pak", coreIndex);
            mainSprite = Image.createImage(data, 0, data.length);
            currentGroup = group;
            data = readResource("/i.pak", detailIndex);
            tertiarySprite = Image.createImage(data, 0, data.length);
            // Group 3 has no body sprite. Setting the variant to -1 forces the next group 1 or
            // group 2 load to read its body image again.
            if (group == 3) {
                secondarySprite = null;
                currentVariant = -1;
            } else if (currentVariant != bodyIndex) {
                data = readResource("/i.pak", bodyIndex);
                secondarySprite = Image.createImage(data, 0, data.length);
                currentVariant = (byte) bodyIndex;
            }
        }
    }

    /**
     * 清理地图数据缓存并回收内存
     */
    public static final void clearCaches() {
        // Drops the TileMap group and tile arrays and zeroes their counts, then requests garbage
        // collection.
        if (guardCache != Checksum.expected[8]) {
            return;
        }
        TileMap.group4 = null;
        TileMap.group1 = null;
        TileMap.group3 = null;
        TileMap.group5 = null;
        TileMap.group1Count = 0;
        TileMap.group4Count = 0;
        TileMap.group3Count = 0;
        TileMap.group5Count = 0;
        TileMap.mainTiles = null;
        TileMap.overlayTiles = null;
        System.gc();
        try {
            // Blocks the calling thread for one second; an interruption ends the wait early and is
            // ignored.
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
    }

    /**
     * 加载所有音轨到播放器数组并设置音量
     */
    public static final void loadSounds(ProgressListener listener) {
        // Builds eight players from /s.pak entries 0 to 7 and reports 2 units of progress per
        // track, 16 in total.
        if (guardCache != Checksum.expected[8]) {
            return;
        }
        try {
            byte[] data = null;
            // formatIndex is never changed, so every player is created with the first content
            // type.
            String[] formats = {"audio/midi", "audio/amr"};
            int formatIndex = 0;
            players = new Player[8];
            for (int i = 0; i < 8; i++) {
                data = readResource("/s.pak", i);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                players[i] = Manager.createPlayer(bais, formats[formatIndex]);
                players[i].realize();
                players[i].prefetch();
                // Every track is set to play once, then tracks 0 and 3 to 7 are switched to -1,
                // which loops them until stopped.
                players[i].setLoopCount(1);
                if (i == 0 || i >= 3) {
                    players[i].setLoopCount(-1);
                }
                listener.advance(2);
            }
            // Applies volumeLevel to all players and clears muted. A loadConfig run before this
            // call decides that level.
            restoreVolume();
        } catch (Exception ignored) {
        }
    }

    /**
     * 从第3到第5号音轨中随机选取一个槽位用于后续随机播放
     */
    public static final void pickRandomSlot() {
        // Picks slot 3, 4 or 5. nextInt() % 3 lies in -2..2 and abs gives 0..2; for example, -7 %
        // 3 = -1 gives slot 4.
        if (guardSettings != Checksum.expected[11]) {
            return;
        }
        randomSlot = 3 + Math.abs(random.nextInt() % 3);
    }

    /**
     * 播放指定编号的音轨
     */
    public static final void playTrack(int trackId) {
        // Starting any track first undoes muteAll. Requesting the track that is already playing
        // does nothing.
        if (guardAudio != Checksum.expected[12]) {
            return;
        }
        try {
            if (muted) {
                restoreVolume();
            }
            if (musicEnabled) {
                if (currentTrack == -1) {
                    players[trackId].start();
                    currentTrack = trackId;
                } else if (trackId != currentTrack) {
                    // By MMAPI rules a negative media time counts as zero, so the stopped track
                    // restarts from its beginning the next time it is played.
                    players[currentTrack].stop();
                    players[currentTrack].setMediaTime(-1L);
                    players[trackId].start();
                    currentTrack = trackId;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 停止所有音轨播放
     */
    public static final void stopAll() {
        // Stops all eight players and resets currentTrack, so the next playTrack starts without
        // stopping anything. If a stop throws, currentTrack keeps its old value.
        if (guardAudio != Checksum.expected[12]) {
            return;
        }
        try {
            for (int i = 0; i < 8; i++) {
                players[i].stop();
            }
            currentTrack = -1;
        } catch (Exception ex) {
        }
    }

    /**
     * 还原所有音轨的默认音量级别
     */
    private static void restoreVolume() {
        // Sets each player's VolumeControl to volumeLevel. muted is cleared even when setting the
        // level fails.
        if (guardResources != Checksum.expected[13]) {
            return;
        }
        try {
            for (int i = 0; i < 8; i++) {
                ((VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl")).setLevel(volumeLevel);
            }
        } catch (Exception ex) {
        }
        muted = false;
    }

    /**
     * 将所有音轨音量设置为0（静音）
     */
    public static final void muteAll() {
        // Sets every player to level 0 and sets muted, which makes the next playTrack restore the
        // volume first.
        if (guardAudio != Checksum.expected[12]) {
            return;
        }
        try {
            for (int i = 0; i < 8; i++) {
                ((VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl")).setLevel(0);
            }
        } catch (Exception ex) {
        }
        muted = true;
    }

    /**
     * 加载本地化字符串表
     */
    public static final void loadStrings() throws Exception {
        // lang.dat holds an int count followed by that many readUTF strings, each with a 2-byte
        // length prefix. This must run before getString.
        if (guardAudio != Checksum.expected[12]) {
            return;
        }
        InputStream inputStream = new Object().getClass().getResourceAsStream("/lang.dat");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        strings = new String[dataInputStream.readInt()];
        short i = 0;
        while (i < strings.length) {
            strings[i] = dataInputStream.readUTF();
            i++;
        }
        dataInputStream.close();
    }

    /**
     * 根据索引获取字符串
     */
    public static final String getString(short index) {
        if (guardImages != Checksum.expected[10]) {
            return null;
        }
        // There is no bounds check, so an index outside the loaded table throws.
        return strings[index];
    }

    /**
     * 初始化分数表，设置存储名称和槽位数量，并尝试从记录存储中加载已有分数
     */
    public static final void initScores(String storeName, byte count) {
        // Allocates count score slots and names, then fills them from the named record store.
        if (guardImages != Checksum.expected[10]) {
            return;
        }
        recordStoreName = storeName;
        scoreCount = count;
        scores = new short[scoreCount];
        scoreNames = new String[scoreCount];
        loadScores();
    }

    /**
     * 从记录存储中加载分数和玩家名称
     */
    private static void loadScores() {
        if (guardRecords != Checksum.expected[9]) {
            return;
        }
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            byte[] existing = null;
            // On first use it stores one record with score 200 - 40*i per slot, giving 200, 160,
            // 120, 80, 40 for five slots. There are five default names, so a count above 5 throws
            // and is swallowed.
            if (recordStore.getNumRecords() == 0) {
                String[] defaults = {
                        "Eon 1", "Eon 2", "Eon 3", "Eon 4", "Eon 5"
                };
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(baos);
                int i = 0;
                while (i < scoreCount) {
                    dataOutputStream.writeShort(200 - 40 * i);
                    dataOutputStream.writeUTF(defaults[i]);
                    i++;
                }
                existing = baos.toByteArray();
                recordStore.addRecord(existing, 0, existing.length);
            }
            // Record store ids start at 1, so id 1 is the single record the seeding step added.
            existing = recordStore.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(existing);
            DataInputStream dataInputStream = new DataInputStream(bis);
            int i = 0;
            while (i < scoreCount) {
                scores[i] = dataInputStream.readShort();
                scoreNames[i] = dataInputStream.readUTF();
                i++;
            }
            dataInputStream.close();
            bis.close();
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * 保存游戏进度数据到记录存储
     */
    public static final void saveGameData() throws Exception {
        if (guardSettings != Checksum.expected[11]) {
            return;
        }
        // Stores Game.savedLevel as one byte in record 1 of the progress store, adding the record
        // when the store is empty and overwriting it otherwise.
        RecordStore rs = RecordStore.openRecordStore("EPgamedata", true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        dataOutputStream.writeByte(Game.savedLevel);
        byte[] data = baos.toByteArray();
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        dataOutputStream.close();
        baos.close();
        rs.closeRecordStore();
    }

    /**
     * 从记录存储加载已保存的游戏进度
     */
    public static final byte loadSavedState() throws Exception {
        if (guardRecords != Checksum.expected[9]) {
            return 0;
        }
        RecordStore rs = RecordStore.openRecordStore("EPgamedata", true);
        // Returns -1 when nothing has been saved yet, otherwise the stored byte.
        byte savedData = -1;
        if (rs.getNumRecords() > 0) {
            byte[] existing = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(existing);
            DataInputStream dataInputStream = new DataInputStream(bais);
            savedData = dataInputStream.readByte();
            dataInputStream.close();
            bais.close();
        }
        rs.closeRecordStore();
        return savedData;
    }

    /**
     * 保存音乐和音效开关设置到记录存储
     */
    public static final void saveSettings() throws Exception {
        if (guardSettings != Checksum.expected[11]) {
            return;
        }
        // The record holds two bytes, 1 or 0, for music and then sound; loadSettings reads them in
        // the same order.
        RecordStore rs = RecordStore.openRecordStore("EPgamesettings", true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        dataOutputStream.writeByte(musicEnabled ? 1 : 0);
        dataOutputStream.writeByte(soundEnabled ? 1 : 0);
        byte[] data = baos.toByteArray();
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        dataOutputStream.close();
        baos.close();
        rs.closeRecordStore();
    }

    /**
     * 从记录存储加载音乐和音效开关设置
     */
    public static final byte loadSettings() throws Exception {
        if (guardSettings != Checksum.expected[11]) {
            return 0;
        }
        // If no record exists, both flags keep their current values. The return value is always -1
        // once the guard passes.
        RecordStore rs = RecordStore.openRecordStore("EPgamesettings", true);
        byte[] data = null;
        if (rs.getNumRecords() > 0) {
            data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(bais);
            musicEnabled = dataInputStream.readByte() == 1;
            soundEnabled = dataInputStream.readByte() == 1;
            dataInputStream.close();
            bais.close();
        }
        rs.closeRecordStore();
        return -1;
    }

    /**
     * 加载游戏配置参数
     */
    public static final void loadConfig() throws Exception {
        if (guardCache != Checksum.expected[8]) {
            return;
        }
        // conf.dat is read strictly in order, so the type and order of every read define its
        // layout.
        InputStream inputStream = new Object().getClass().getResourceAsStream("/conf.dat");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        Game.frameRate = dataInputStream.readShort();
        // Frame length in whole milliseconds; for example, 15 gives 1000 / 15 = 66. A value of 0
        // throws ArithmeticException.
        FrameTiming.frameMillis = 1000 / Game.frameRate;
        // conf.dat is read strictly in sequence, so the order and width of every read below define
        // the file layout. Palette index 0 and 7 are never set, and highTierPalette only gets 1..6.
        TileMap.lowTierPalette[1] = dataInputStream.readChar();
        TileMap.lowTierPalette[2] = dataInputStream.readChar();
        TileMap.lowTierPalette[3] = dataInputStream.readChar();
        TileMap.lowTierPalette[4] = dataInputStream.readChar();
        TileMap.lowTierPalette[5] = dataInputStream.readChar();
        TileMap.lowTierPalette[6] = dataInputStream.readChar();
        TileMap.lowTierPalette[8] = dataInputStream.readChar();
        TileMap.lowTierPalette[9] = dataInputStream.readChar();
        TileMap.lowTierPalette[10] = dataInputStream.readChar();
        TileMap.lowTierPalette[11] = dataInputStream.readChar();
        TileMap.lowTierPalette[12] = dataInputStream.readChar();
        TileMap.lowTierPalette[13] = dataInputStream.readChar();
        TileMap.midTierPalette[1] = dataInputStream.readChar();
        TileMap.midTierPalette[2] = dataInputStream.readChar();
        TileMap.midTierPalette[3] = dataInputStream.readChar();
        TileMap.midTierPalette[4] = dataInputStream.readChar();
        TileMap.midTierPalette[5] = dataInputStream.readChar();
        TileMap.midTierPalette[6] = dataInputStream.readChar();
        TileMap.midTierPalette[8] = dataInputStream.readChar();
        TileMap.midTierPalette[9] = dataInputStream.readChar();
        TileMap.midTierPalette[10] = dataInputStream.readChar();
        TileMap.midTierPalette[11] = dataInputStream.readChar();
        TileMap.midTierPalette[12] = dataInputStream.readChar();
        TileMap.midTierPalette[13] = dataInputStream.readChar();
        TileMap.highTierPalette[1] = dataInputStream.readChar();
        TileMap.highTierPalette[2] = dataInputStream.readChar();
        TileMap.highTierPalette[3] = dataInputStream.readChar();
        TileMap.highTierPalette[4] = dataInputStream.readChar();
        TileMap.highTierPalette[5] = dataInputStream.readChar();
        TileMap.highTierPalette[6] = dataInputStream.readChar();
        serverUrl = dataInputStream.readUTF();
        gameVersion = dataInputStream.readUTF();
        Game.firstConfShort = dataInputStream.readShort();
        Game.firstConfByte = dataInputStream.readByte();
        Game.secondConfByte = dataInputStream.readByte();
        Game.firstConfInt = dataInputStream.readInt();
        Game.secondConfInt = dataInputStream.readInt();
        Game.thirdConfInt = dataInputStream.readInt();
        Game.thirdConfByte = dataInputStream.readByte();
        Game.secondConfShort = dataInputStream.readShort();
        Game.thirdConfShort = dataInputStream.readShort();
        Game.fourthConfShort = dataInputStream.readShort();
        // This short is read only to move past it; its value is discarded.
        dataInputStream.readShort();
        Game.fourthConfByte = dataInputStream.readByte();
        Game.fifthConfShort = dataInputStream.readShort();
        Game.fifthConfByte = dataInputStream.readByte();
        Game.sixthConfByte = dataInputStream.readByte();
        Game.sixthConfShort = dataInputStream.readShort();
        Game.seventhConfByte = dataInputStream.readByte();
        Game.eighthConfByte = dataInputStream.readByte();
        Game.seventhConfShort = dataInputStream.readShort();
        Game.eighthConfShort = dataInputStream.readShort();
        // Replaces the default of 60. It takes effect at the next restoreVolume, which loadSounds
        // and playTrack after muteAll both call.
        volumeLevel = dataInputStream.readInt();
        Game.ninthConfShort = dataInputStream.readShort();
        dataInputStream.close();
    }
}
