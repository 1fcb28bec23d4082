package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's device sound API (com.nokia.mid.sound), which no package registry
 * serves. It has only the members that audio.SoundPlayer calls and keeps the tune it is given,
 * but drives no speaker: on a Nokia phone the device's own class is used instead.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int gain = 255;
    private boolean playing = false;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loop)
    {
        playing = data != null && gain > 0;
    }

    public void stop()
    {
        playing = false;
    }
}
