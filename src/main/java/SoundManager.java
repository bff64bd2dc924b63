import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's five sounds (0 title, 1 fight start, 3 hit, 4 round end), one player and one channel
 * each, from /sound0.wav to /sound4.wav. A phone that cannot play them leaves the game silent.
 */
public final class SoundManager {
    public boolean enabled = true;
    private Player players[] = new Player[5];

    public final void play(int id, int volume, int loops)
    {
        if(!enabled)
            return;
        try
        {
            // A player is created on the first play of its sound and kept for later plays.
            if(players[id] == null)
            {
                players[id] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
                // The player is realized so its VolumeControl can be fetched.
                players[id].realize();
            }
            VolumeControl control = (VolumeControl)players[id].getControl("VolumeControl");
            // Some phones offer no VolumeControl; the sound then plays at its own level.
            if(control != null)
                control.setLevel(volume);
            players[id].setLoopCount(loops);
            players[id].start();
        }
        catch(Exception e)
        {
            // A failed player is dropped, so the next play tries to create it again.
            players[id] = null;
        }
    }

    public final void stop(int channel)
    {
        try
        {
            // A sound that was never played has no player, so there is nothing to stop.
            if(players[channel] != null)
                players[channel].stop();
        }
        catch(Exception e) { }
    }
}
