/*
 * Follows the host lifecycle: the first start builds the game screen, shows it and runs it on a
 * new thread; later starts resume the music, pause stops it, and destroy ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game screen and runs it in its own thread.
 */
public class GameMIDlet extends MIDlet {
    Game game;

    protected void startApp() {
        // A null game marks the first start; a resume after pauseApp reuses the running screen.
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            AssetLoader.playTrack(AssetLoader.randomSlot);
        }
    }

    protected void pauseApp() {
        AssetLoader.stopAll();
    }

    protected void destroyApp(boolean unconditional) {
        game.running = false;
        AssetLoader.stopAll();
    }
}
