/*
 * Plays one of four game tunes, picked by an index from 0 to 3. It first tries the JSR-135 media
 * API with MIDI files bundled as resources. On devices that lack that API, it falls back to the
 * Nokia Sound API and plays built-in tone byte arrays. The static fields midi and player hold
 * whichever tune was last started, so that stopSound can halt it. playSound always calls stopSound
 * before creating anything new.
 */
package audio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.nokia.mid.sound.Sound;

/**
 * Every member is static, so the whole application shares one tune slot and needs no instance of
 * this class.
 */
public class SoundPlayer
{
    // Player
    static Sound player             = null;
    // JSR-135 player
    static Player midi              = null;

    // Music To Be Played At Menu Screen
    static byte[] menuTune =
    {
        (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x01, (byte)0x33, (byte)0x1E,
        (byte)0x44, (byte)0x08, (byte)0x36, (byte)0x02, (byte)0x0C, (byte)0x2C, (byte)0x03, (byte)0x28,
        (byte)0x32, (byte)0x83, (byte)0x68, (byte)0x36, (byte)0x83, (byte)0x0C, (byte)0x49, (byte)0x16,
        (byte)0x10, (byte)0x61, (byte)0x16, (byte)0x10, (byte)0x61, (byte)0x16, (byte)0x20, (byte)0xC3,
        (byte)0x0D, (byte)0xB1, (byte)0x24, (byte)0x58, (byte)0x41, (byte)0x04, (byte)0x58, (byte)0x41,
        (byte)0x84, (byte)0x58, (byte)0x83, (byte)0x0C, (byte)0x36, (byte)0xC3, (byte)0x0C, (byte)0x49,
        (byte)0x16, (byte)0x10, (byte)0x61, (byte)0x16, (byte)0x10, (byte)0x61, (byte)0x16, (byte)0x20,
        (byte)0xC3, (byte)0x0D, (byte)0xB1, (byte)0x24, (byte)0x58, (byte)0x41, (byte)0x04, (byte)0x58,
        (byte)0x41, (byte)0x84, (byte)0x58, (byte)0x83, (byte)0x0C, (byte)0x36, (byte)0xC3, (byte)0x0C,
        (byte)0x49, (byte)0x16, (byte)0x10, (byte)0x61, (byte)0x16, (byte)0x10, (byte)0x61, (byte)0x16,
        (byte)0x20, (byte)0xC3, (byte)0x0D, (byte)0xB1, (byte)0x24, (byte)0x58, (byte)0x41, (byte)0x04,
        (byte)0x58, (byte)0x41, (byte)0x84, (byte)0x58, (byte)0x83, (byte)0x0C, (byte)0x36, (byte)0xC3,
        (byte)0x0C, (byte)0x49, (byte)0x16, (byte)0x10, (byte)0x61, (byte)0x16, (byte)0x10, (byte)0x61,
        (byte)0x16, (byte)0x20, (byte)0xC3, (byte)0x0D, (byte)0xB1, (byte)0x24, (byte)0x58, (byte)0x41,
        (byte)0x04, (byte)0x58, (byte)0x41, (byte)0x84, (byte)0x58, (byte)0x83, (byte)0x0C, (byte)0x36,
        (byte)0xC3, (byte)0x0C, (byte)0x32, (byte)0xC2, (byte)0x04, (byte)0x20, (byte)0x83, (byte)0x6C,
        (byte)0x20, (byte)0x42, (byte)0x0C, (byte)0x30, (byte)0xC3, (byte)0x6C, (byte)0x30, (byte)0xC4,
        (byte)0x91, (byte)0x69, (byte)0x08, (byte)0x11, (byte)0x69, (byte)0x08, (byte)0x11, (byte)0x62,
        (byte)0x0C, (byte)0x30, (byte)0xDB, (byte)0x12, (byte)0x45, (byte)0xA4, (byte)0x18, (byte)0x42,
        (byte)0x04, (byte)0x5A, (byte)0x42, (byte)0x04, (byte)0x58, (byte)0x83, (byte)0x0C, (byte)0x36,
        (byte)0xC3, (byte)0x0C, (byte)0x32, (byte)0x03, (byte)0x65, (byte)0x30, (byte)0xC3, (byte)0x6C,
        (byte)0x30, (byte)0xC4, (byte)0x91, (byte)0x69, (byte)0x08, (byte)0x11, (byte)0x69, (byte)0x08,
        (byte)0x11, (byte)0x62, (byte)0x0C, (byte)0x30, (byte)0xDB, (byte)0x12, (byte)0x45, (byte)0xA4,
        (byte)0x18, (byte)0x42, (byte)0x04, (byte)0x5A, (byte)0x42, (byte)0x04, (byte)0x58, (byte)0x83,
        (byte)0x0C, (byte)0x36, (byte)0xC3, (byte)0x10, (byte)0x21, (byte)0x04, (byte)0x91, (byte)0x41,
        (byte)0x16, (byte)0xA0, (byte)0xDC, (byte)0x12, (byte)0x45, (byte)0x88, (byte)0x36, (byte)0xC3,
        (byte)0x0C, (byte)0x22, (byte)0xC0, (byte)0x00
    };

    // Music To Be Played At Finished Level
    static byte[] levelCompleteTune =
    {
        (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x00, (byte)0x1B, (byte)0x1E,
        (byte)0x82, (byte)0x28, (byte)0x2A, (byte)0x82, (byte)0xC8, (byte)0x30, (byte)0x83, (byte)0x70,
        (byte)0x49, (byte)0x18, (byte)0x20, (byte)0xDB, (byte)0x0C, (byte)0x30, (byte)0x8A, (byte)0x40,
        (byte)0x00
    };
    
    // Music Played At Company Logo 
    static byte[] logoTune =
    {
        (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x00, (byte)0x0B, (byte)0x1C,
        (byte)0x44, (byte)0x88, (byte)0x2C, (byte)0x42, (byte)0x28, (byte)0x00
    };
    
    // Music Played At Gameover Screen
    static byte[] gameOverTune =
    {
        (byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x40, (byte)0x04, (byte)0x00, (byte)0x17, (byte)0x18,
        (byte)0x45, (byte)0x84, (byte)0xD8, (byte)0x51, (byte)0x04, (byte)0xD8, (byte)0x45, (byte)0x88,
        (byte)0x38, (byte)0x83, (byte)0x08, (byte)0x49, (byte)0x12, (byte)0x00, (byte)0x00
    };

    // Function To Play Game Sound
    public static void playSound(int index)
    {
        // The previous tune is stopped, and its JSR-135 player closed, before a new one starts.
        stopSound();
        try
        {
            // The lookup probes for the JSR-135 API: if Manager is absent, forName throws, and
            // control jumps to the outer catch and the Nokia fallback. Only the Class object is
            // used after that, to read resources.
            Class c = Class.forName("javax.microedition.media.Manager");
            try
            {
                InputStream is = null;
                // The leading slash in each path resolves from the root of the application
                // archive, not from the package of Manager.
                switch (index)
                {
                    case 0:
                        is = c.getResourceAsStream("/Menu.mid");
                        break;
                    case 1:
                        is = c.getResourceAsStream("/LevelComplete.mid");
                        break;
                    case 2:
                        is = c.getResourceAsStream("/CompanyLogo.mid");
                        break;
                    case 3:
                        is = c.getResourceAsStream("/GameOver.mid");
                        break;
                    default:
                        // Returning here leaves nothing playing, because stopSound has already
                        // run.
                        return;
                }
                // If the named resource is missing, is stays null, and createPlayer throws
                // IllegalArgumentException, which the inner catch takes.
                midi = Manager.createPlayer(is, "audio/midi");
                // start realizes and prefetches the player on its own before playing, and returns
                // without waiting for the tune to finish.
                midi.start();
            }
            catch (Exception e)
            {
                // A failure here is only printed and then the method returns, so once JSR-135 is
                // present the Nokia tones are never tried.
                System.out.println("Exception Engine.StartSound: (jsr135) " + e);
            }
        }

        catch (Exception e)
        {
            // Reached only when the Manager class could not be loaded.
            try
            {
                // An index outside 0 to 3 plays nothing.
                switch (index)
                {
                    case 0:
                        // Each array is passed as tone-format data to the Nokia Sound constructor,
                        // and that Sound object is kept in player so stopSound can reach it.
                        player = new Sound(menuTune, Sound.FORMAT_TONE);
                        break;
                    case 1:
                        player = new Sound(levelCompleteTune, Sound.FORMAT_TONE);
                        break;
                    case 2:
                        player = new Sound(logoTune, Sound.FORMAT_TONE);
                        break;
                    case 3:
                        player = new Sound(gameOverTune, Sound.FORMAT_TONE);
                        break;
                    default:
                        return;
                }
                // Gain is set on each new Sound before it plays, since every call builds a fresh
                // object.
                player.setGain(100);
                // A loop count of 1 plays the tune once, with no repeat.
                player.play(1);
            }
            catch (Exception ee)
            {
                System.out.println("Exception Engine.StartSound: (nokia) " + ee);
            }
        }
    }

    // Function To Stop Game Audio
    public static void stopSound()
    {
        // Every exception from either step is swallowed, so callers such as playSound never see a
        // failure from stopping.
        try
        {
            // The null check lets this run before any MIDI player has ever been created.
            if (midi != null)
            {
                midi.close();
            }
            // When no Sound was ever created, this throws NullPointerException, which the empty
            // catch below absorbs.
            player.stop();            
        }
        catch (Exception e)
        { 
        }
    }
}
