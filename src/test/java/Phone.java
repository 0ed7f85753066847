import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, as the phone would, and plays it as a player
 * does: keys and soft keys on the game's canvas, then a wait for the game thread. The record
 * stores are files under user.home (target/test-home), so that they outlive a restart of the
 * program as they do on a phone; they are wiped when the first game starts.
 */
class Phone
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static Minigolf2D game;

    static synchronized Minigolf2D start()
    {
        if(game == null)
        {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
            launch();
        }
        return game;
    }

    /**
     * Closes the program as the phone does and starts it again.
     */
    static void restart() throws Exception
    {
        MIDletBridge.getMIDletAccess(game).destroyApp(true);
        game.notifyDestroyed();
        launch();
    }

    private static void launch()
    {
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "Minigolf2D"});
        game = (Minigolf2D) MIDletBridge.getCurrentMIDlet();
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if(children != null)
        {
            for(File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }

    static void press(int key)
    {
        game.commands.keyPressed(key);
        sleep(100);
        game.commands.keyReleased(key);
        sleep(80);
    }

    static void press(int... keys)
    {
        for(int key : keys)
        {
            press(key);
        }
    }

    static void hold(int key, int millis)
    {
        game.commands.keyPressed(key);
        sleep(millis);
        game.commands.keyReleased(key);
        sleep(80);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * Waits up to ten seconds for the condition and tells whether it came.
     */
    static boolean waitFor(Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(System.currentTimeMillis() < end)
        {
            if(condition.holds())
            {
                return true;
            }
            sleep(20);
        }
        return condition.holds();
    }

    static void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException exception)
        {
            throw new RuntimeException(exception);
        }
    }

    /**
     * A field that the game keeps to itself, of an object or, given a class, a static one.
     */
    static Object get(Object owner, String name) throws Exception
    {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while(true)
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            }
            catch(NoSuchFieldException exception)
            {
                type = type.getSuperclass();
                if(type == null)
                {
                    throw exception;
                }
            }
        }
    }

    static int getInt(Object owner, String name) throws Exception
    {
        return ((Number) get(owner, name)).intValue();
    }

    /**
     * Whether the sound player plays resource id now.
     */
    static boolean playing(int id) throws Exception
    {
        Player player = (Player) ((Hashtable<?, ?>) get(game.sound, "players")).get(id);
        return player != null && player.getState() == Player.STARTED;
    }
}
