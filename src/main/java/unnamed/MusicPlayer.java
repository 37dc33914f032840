/*
 * Plays one MIDI track at a time from /audio/, remembering its name and loop count. That lets the
 * track be resumed, restarted, or brought back when volume rises from zero. All state is static
 * and shared by every caller.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    private static Player player;
    private static String musicName;
    private static int loopCount;
    private static int volume = 100;

    public static void setVolume(final int vol)
    {
        // Raising volume from zero or below replays the remembered track; otherwise only the level
        // of a live player changes. Zero or below closes the player but keeps the name.
        if (vol > 0)
        {
            if (volume <= 0)
            {
                volume = vol;
                play(musicName, loopCount);
                return;
            }
            volume = vol;
            if (player != null)
            {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(vol);
            }
        }
        else
        {
            volume = vol;
            release();
        }
    }

    public static void play(final String name, final int times)
    {
        // The same track with the same loop count resumes the existing player instead of reloading
        // it.
        if ((musicName != null) && (player != null) && musicName.equals(name) && (loopCount == times))
        {
            start();
        }
        else if (name == null)
        {
            return;
        }
        else
        {
            if (player != null)
            {
                release();
            }
            musicName = name;
            loopCount = times;
            // At volume 0 the track is only remembered, so setVolume can start it later.
            if (volume == 0)
            {
                return;
            }
            try
            {
                final InputStream in = MusicPlayer.class.getResourceAsStream(new StringBuffer().append("/audio/").append(name).toString());
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
                player.setLoopCount(times);
                start();
            }
            catch (final Exception ee)
            {
                // On failure the name is cleared, so a later call with the same name tries to load
                // it again.
                musicName = null;
            }
        }
    }

    private static void start()
    {
        // Starting is skipped when the player is already running, and media errors are ignored.
        if ((player != null) && ((player == null) || (player.getState() != Player.STARTED)))
        {
            try
            {
                player.start();
            }
            catch (final MediaException ee)
            {
            }
        }
    }

    private static void stop()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            player.stop();
        }
        catch (final MediaException ee)
        {
        }
    }

    public static void release()
    {
        if (player != null)
        {
            player.close();
        }
        player = null;
        System.gc();
    }

    public static void pause()
    {
        // Stopping keeps the player, so a later play of the same track resumes it.
        stop();
    }

    public static void restart()
    {
        play(musicName, loopCount);
    }

    public static String getMusicName()
    {
        return musicName;
    }
}
