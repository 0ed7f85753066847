/*
 * Runs the game's life cycle on one thread of its own. The phone's calls and the canvas's input
 * only post events into a queue. Each pass of run takes every queued event in posting order, then
 * advances the splash or the running mode, paints the frame, and sleeps. startApp has to come
 * first, because it sets the start time, the flags and the thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The shell of the game: the full-screen canvas, the sound, the menu and the game thread. The
 * subclass is the game mode itself. The thread shows the splash pages, then loads the game and
 * brings up the menu, and from then on runs the game mode's frames whenever the menu has started
 * it. Keys, commands and the phone's pause and resume reach the thread as events, so the game
 * only ever runs on it.
 */
public abstract class GameMIDlet extends MIDlet
    implements Runnable
{
    /**
     * The event kinds, stored as the first int of an int[] event; key events add the key code and
     * its game action, pointer events add x and y.
     */
    static final int KEY_PRESSED = 0;
    static final int KEY_RELEASED = 1;
    static final int KEY_REPEATED = 2;
    static final int POINTER_PRESSED = 3;
    static final int PAUSE = 4;
    static final int RESUME = 5;
    /**
     * The size of the full-screen canvas.
     */
    static int screenWidth;
    static int screenHeight;
    SoundPlayer sound;
    GameScreen commands;
    Modes modes;
    /**
     * Holds Commands and int[] events posted from other threads; only run removes them.
     */
    private final Vector events = new Vector();
    private Thread thread;
    private boolean running;
    /**
     * Stays true from the first start until updateSplash returns false; until then keys go to
     * modes.mode.
     */
    private boolean splashing;
    private boolean paused;
    /**
     * The zero point of the time passed to updateSplash and update; it is set only once.
     */
    private long startTime;

    /**
     * The canvas is made before anything else, so the screen size is known before Modes and the
     * menu use it.
     */
    protected GameMIDlet()
    {
        commands = new GameScreen(this);
        screenWidth = commands.getWidth();
        screenHeight = commands.getHeight();
        sound = new SoundPlayer();
        modes = new Modes((GameMode) this);
        Settings.midlet = this;
    }

    protected abstract void onStart();

    protected abstract void loadSplash();

    protected abstract boolean updateSplash(int delta, int time);

    protected abstract void paintSplash(Graphics graphics);

    protected abstract void releaseSplash();

    protected abstract void onLoad();

    protected abstract void resumeMusic();

    protected abstract void onPause();

    protected abstract void onResume();

    protected abstract void updateSound();

    protected abstract void pointerEvent(int x, int y);

    protected abstract void paintPause(Graphics graphics);

    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(commands);
        // Only the first call starts the thread; a later call follows pauseApp and asks the thread
        // to resume.
        if(thread == null)
        {
            startTime = System.currentTimeMillis();
            running = true;
            splashing = true;
            onStart();
            thread = new Thread(this);
            thread.start();
        } else
        {
            post(new int[]{RESUME});
        }
    }

    protected void pauseApp()
    {
        post(new int[]{PAUSE});
    }

    protected void destroyApp(boolean unconditional)
    {
        // The loop stops after the frame it is in.
        running = false;
        sound.stop();
    }

    void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    void post(Object event)
    {
        events.addElement(event);
    }

    public void run()
    {
        loadSplash();
        int last = 0;
        while(running)
        {
            int time = (int) (System.currentTimeMillis() - startTime);
            // For example, a frame at time 1040 after one at 1000 gets delta 40; the first frame
            // gets the whole time since start.
            int delta = time - last;
            last = time;
            // Every event is handled before the frame is updated, so a command that starts or
            // leaves the mode takes effect in this frame.
            while(!events.isEmpty())
            {
                Object event = events.elementAt(0);
                events.removeElementAt(0);
                handle(event);
            }
            // While paused, events are still handled but nothing updates or paints.
            if(!paused)
            {
                GameMode mode = modes.running;
                if(splashing)
                {
                    // When the splash reports it is done, it is released before onLoad loads the
                    // game, and the menu's main page is shown.
                    if(!updateSplash(delta, time))
                    {
                        splashing = false;
                        releaseSplash();
                        onLoad();
                        Settings.show(0);
                        resumeMusic();
                    }
                } else
                if(mode != null)
                {
                    mode.update(delta, time);
                    // checkExit runs after every update, so a mode can leave in the same frame it
                    // asks to.
                    mode.checkExit();
                }
                flushScreen();
            }
            try
            {
                // With a 20 ms sleep on top of the frame's own work, there are at most about 50
                // frames a second.
                Thread.sleep(20);
            }
            catch(InterruptedException exception) { }
        }
    }

    private void handle(Object event)
    {
        GameMode mode = modes.running;
        if(event instanceof Command)
        {
            if(mode != null)
            {
                mode.commandAction((Command) event);
            } else
            {
                Settings.commandAction((Command) event);
            }
            return;
        }
        int[] values = (int[]) event;
        switch(values[0])
        {
        case KEY_PRESSED:
            if(splashing)
            {
                // During the splash, key presses reach the game mode even though it is not
                // running.
                modes.mode.keyPressed(values[1], values[2]);
            } else
            if(mode != null)
            {
                mode.keyPressed(values[1], values[2]);
            } else
            {
                Settings.keyPressed(values[1], values[2]);
            }
            break;

        case KEY_RELEASED:
            // Releases and repeats are dropped while the menu is up.
            if(mode != null)
            {
                mode.keyReleased(values[1], values[2]);
            }
            break;

        case KEY_REPEATED:
            if(mode != null)
            {
                mode.keyRepeated(values[1], values[2]);
            }
            break;

        case POINTER_PRESSED:
            pointerEvent(values[1], values[2]);
            break;

        case PAUSE:
            // The game is saved and left as with Back: onPause asks for it, checkExit does it.
            paused = true;
            onPause();
            if(mode != null)
            {
                mode.checkExit();
            }
            sound.stop();
            break;

        case RESUME:
            // A RESUME with no PAUSE before it, or a second one, does nothing.
            if(paused)
            {
                paused = false;
                onResume();
                resumeMusic();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Paints the current frame at once: the splash, the running mode, or the menu over the
     * backdrop that paintPause gives it.
     */
    void flushScreen()
    {
        Graphics graphics = commands.graphics();
        GameMode mode = modes.running;
        if(splashing)
        {
            paintSplash(graphics);
        } else
        if(mode != null)
        {
            // The flag is cleared when it is read, so each request gives one full repaint.
            boolean full = Settings.repaintAll;
            Settings.repaintAll = false;
            mode.paint(graphics, full);
        } else
        {
            paintPause(graphics);
            Settings.paint(graphics);
        }
        // The soft key labels are drawn last, on top of the frame.
        commands.paintCommands(graphics);
        commands.flushGraphics();
    }
}
