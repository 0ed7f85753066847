import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A game mode that GameMIDlet runs while the menu is away. Modes starts it with activate; the
 * game thread then calls update, checkExit and paint each frame and hands it the keys and
 * commands.
 */
public interface GameMode
{
    void activate();

    void checkExit();

    void update(int delta, int time);

    void paint(Graphics g, boolean full);

    void keyPressed(int key, int action);

    void keyReleased(int key, int action);

    void keyRepeated(int key, int action);

    void commandAction(Command c);

    /**
     * The text ids of the mode's course names, which the course lists of the menu show.
     */
    int[] getResources();
}
