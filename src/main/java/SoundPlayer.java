import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI sound resources through MMAPI players, one player a resource, made when it is
 * first prefetched or played. Nothing plays while sound is disabled, and a phone that cannot
 * play a sound leaves it silent without stopping the game.
 */
public class SoundPlayer
{
    private final Hashtable players = new Hashtable();
    private boolean enabled = true;

    void prefetch(int id)
    {
        getPlayer(id);
    }

    private Player getPlayer(int id)
    {
        Integer key = new Integer(id);
        Player player = (Player) players.get(key);
        if(player == null)
        {
            try
            {
                player = Manager.createPlayer(Resources.openStream(id, "r"), "audio/midi");
                player.prefetch();
                players.put(key, player);
            }
            catch(Exception exception)
            {
                player = null;
            }
            Resources.release();
        }
        return player;
    }

    /**
     * Stops what plays and starts music id; loops -1 plays it forever.
     */
    void playMusic(int id, int loops)
    {
        if(enabled)
        {
            stop();
            start(getPlayer(id), loops);
        }
    }

    void playEffect(int id, int loops)
    {
        if(enabled)
        {
            start(getPlayer(id), loops);
        }
    }

    private void start(Player player, int loops)
    {
        if(player != null)
        {
            try
            {
                player.setLoopCount(loops);
                player.setMediaTime(0);
                player.start();
            }
            catch(Exception exception) { }
        }
    }

    void stop()
    {
        for(Enumeration all = players.elements(); all.hasMoreElements(); )
        {
            try
            {
                ((Player) all.nextElement()).stop();
            }
            catch(Exception exception) { }
        }
    }

    void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        if(!enabled)
        {
            stop();
        }
    }
}
