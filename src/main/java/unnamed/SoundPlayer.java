/*
 * Plays one sound from /sound/ through the Mobile Media API: prepare creates, realizes and
 * prefetches a Player for soundName, play starts it once, and stop closes it and nulls player, so
 * prepare must run again before replaying.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private Player			player	= null;
	private int				volume	= 100;
	private boolean			playing	= false;

	public String			soundName = "";

	public SoundPlayer()
	{
	}

	public final void prepare(int soundFormat, int repeat)
	{
		// Index 0 is MIDI and 1 is WAV; other values throw inside the try, are printed, and leave
		// player unchanged.
		final String[] mimeTypes =
			{
					"audio/midi", "audio/x-wav"
			};

		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + soundName),
					mimeTypes[soundFormat]);
			player.realize();
			player.prefetch();
			// In MMAPI, -1 loops forever and 0 is rejected.
			player.setLoopCount(repeat);
			setVolume(volume);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void play()
	{
		if ((player != null) && (!playing))
		{
			try
			{
				player.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Set even if start() threw.
			playing = true;
		}
	}

	public final void stop()
	{
		if ((player != null) && (playing))
		{
			try
			{
				player.stop();
				release();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
			playing = false;
		}
	}

	private void release()
	{
		if (player == null)
		{
			return;
		}
		player.deallocate();
		player.close();
		player = null;
	}

	private void setVolume(int level)
	{
		try
		{
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(level);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
