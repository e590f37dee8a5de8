/**
 * Receives the loading steps that AssetLoader.loadImages and loadSounds report.
 */
interface ProgressListener {
    /**
     * Game adds the steps to its progress and repaints the bar.
     */
    void advance(int steps);
}
