/**
 * The game loop's frame time in milliseconds, set by AssetLoader.loadConfig from the frame rate.
 */
final class FrameTiming {
    /**
     * Game.run sleeps this many milliseconds after each frame; the config test pairs a frame rate
     * of 20 with 50.
     */
    public static int frameMillis;
}
