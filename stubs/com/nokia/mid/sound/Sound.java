package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's own sound API, which no registry serves: it keeps the sound's
 * data and gain and reports playing from play until stop, but makes no sound.
 */
public class Sound{

	public static final int FORMAT_WAV=1;
	public static final int SOUND_PLAYING=1;

	private final byte[] data;
	private int gain;
	private int state;

	public Sound(byte[] data, int format){
		this.data=data;
	}

	/**
	 * The stub ignores loop; the Nokia API repeats the sound loop times.
	 */
	public void play(int loop){
		state=SOUND_PLAYING;
	}

	public void stop(){
		state=0;
	}

	public void setGain(int gain){
		this.gain=gain;
	}

	public int getState(){
		return state;
	}
}
