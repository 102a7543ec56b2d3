/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, the phone's speaker, which no
 * registry serves: it takes the tunes and tones the game asks for and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    /** A tune in the phone's own format */
    public Sound( byte[] data, int type )
    {
    }

    /** A tone of the given frequency in Hz, lasting the given milliseconds */
    public Sound( int freq, long duration )
    {
    }

    public void setGain( int gain )
    {
    }

    public void play( int loop )
    {
    }
}
