import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Static facade over MIDI players and Nokia WAV sounds; the constructor must run before loadAll,
 * because it sets the instance used for resource lookup and allocates the player and sound arrays.
 */
final class SoundManager{

	private static SoundManager						instance;

	// midi
	private static Player[]							players=null;
	private static Player							currentMidi=null;
	private static final String[]                   midiFiles={"06.mid","02_Jingle_GetReady.mid","03_Jingle_Negative.mid","04_Jingle_Positive.mid"};

	// sonidos
	private static Sound							currentSound=null;
	private static Sound[]							soundBank=null;
	private static Sound[]							soundEffects=null;
	private static final int[]                      gains={160,160};
	private static final String[]					soundFiles={"ballKick01.wav","fall01.wav"};
	private static final int[]						soundSizes={1002,2360};
	private static final byte[][]					soundData={new byte[0]};

	/**
	 * Loads all MIDI and WAVE resources.
	 */
	public static boolean loadAll(){
		// Short-circuits: if any MIDI fails to load, no WAV is loaded and the result is false.
		return (loadMidi() && loadSounds() && isReady());
	}

	/**
	 * @return always true.
	 */
	private static boolean isReady(){
		return true;
	}

	private static boolean loadMidi(){
		int loaded = 0;
		try{
			for (int i = 0; i < midiFiles.length; i++){
				// Resources are looked up under "/res/" relative to the class of the stored
				// instance, so a null instance throws here and the catch returns false.
				InputStream midi = instance.getClass().getResourceAsStream("/res/" + midiFiles[i]);
				players[i] = Manager.createPlayer(midi, "audio/midi");

				if (players[i]!=null){

					players[i].realize();
					players[i].prefetch();
					// The stream is closed only after realize and prefetch have run on it; closing
					// earlier could starve the player of data.
					midi.close();
					System.out.println("loaded: res/" + midiFiles[i]);
					loaded++;
				}

			}
		}
		catch (Exception e)
		{
			System.out.println("Midi: " + e.getMessage());
			return false;
		}
		// True only when every entry of midiFiles produced a non-null player.
		if(loaded==midiFiles.length)return true;
		else return false;
	}

	/** Releases the MIDI players */
	private static void releaseMidi(){
		stopMidi();
		if (players != null) for (int i = 0; i < players.length; i++) {
			if (players[i]!=null) {
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			}
		}
		players = null;
	}

	public static boolean playMidi(int idx,boolean loopMidi){
		if (!FCNerds.soundEnabled) return true;
		// Any playing MIDI is stopped first so at most one player runs; a stop failure aborts
		// without starting the new one.
		if (!stopMidi()) return false;
		// Only the upper bound is checked; a negative idx throws ArrayIndexOutOfBoundsException,
		// which is not caught here.
		if (idx < midiFiles.length){
			try{
				// A loop count of -1 repeats until stopped; 1 plays once.
				if(loopMidi){	players[idx].setLoopCount(-1);}
				else{			players[idx].setLoopCount(1);}
				players[idx].start();
				currentMidi = players[idx];
			}
			catch (MediaException exc){
				return false;
			}
		} else return false;
		return true;
	}

	public static boolean stopMidi(){
		if (currentMidi!=null) {
			try{
				currentMidi.stop();
				// Busy-waits until the player leaves STARTED so a following start cannot overlap
				// it.
				while (currentMidi.getState()==Player.STARTED){}
					currentMidi = null;
			} catch (MediaException exc) {
				return false;
			}
		}
		return true;
	}

	private static boolean loadSounds(){
		for(int i=0;i<soundFiles.length;i++){
			soundEffects[i]=loadSound(soundFiles[i],soundSizes[i]);
			if(soundEffects[i]==null){
				return false;
			}
		}
		return true;
	}

	/**
	 * Load an individual sound resource.
	 *
	 * @param file -
	 *            The sound resource name file
	 * @param size -
	 *            The number of bytes to read
	 */
	private static Sound loadSound(String file,int size) {
		try{
			DataInputStream stream=openResource(file);
			// The buffer size comes from soundSizes, so each entry there must match its file's
			// byte length; a shorter file leaves trailing zero bytes in the buffer.
			byte[] data=new byte[size];
			if(!readFully(stream,data)) return null;
			Sound sound=new Sound(data,Sound.FORMAT_WAV);
			closeStream(stream);
			return sound;
		}
		catch(Exception ex){
			// Any failure, including a missing resource, yields null, which makes loadSounds and
			// loadAll fail.
			return null;
		}
	}

	public static boolean playSound(int idx){
		if (!FCNerds.soundEnabled) return true;
		// As with playMidi, a negative idx is not guarded; playback errors are swallowed and still
		// report true.
		if (idx < soundEffects.length){
			try{
				// Only one effect plays at a time; the previous one is stopped before the new one
				// starts.
				if(currentSound!=null)currentSound.stop();
				soundEffects[idx].stop();
				soundEffects[idx].setGain(gains[idx]);
				soundEffects[idx].play(1);
				currentSound = soundEffects[idx];
			}
			catch (Exception ex){}
		}
		else return false;
		return true;
	}

	/**
	 * Stops all MIDI and WAVE sounds
	 */
	public static void stopAll(){
		if (currentMidi!=null && currentMidi.getState()==Player.STARTED) {
			try{currentMidi.stop();}
			catch (Exception ex) {}
			currentMidi = null;
		}
		if (currentSound!=null && currentSound.getState()==Sound.SOUND_PLAYING) {
			currentSound.stop();
			currentSound = null;
		}
}

	/**
	 * Release all the loaded sounds to a null state. No method should be called
	 * after this.
	 */
	public static void releaseAll(){
		// Sound references are only dropped, while MIDI players are deallocated and closed last by
		// releaseMidi.
		stopMidi();
		if (soundBank!=null) for (int i = 0; i < soundBank.length; i++) soundBank[i] = null;
		if (soundEffects!=null) for (int i = 0; i < soundEffects.length; i++) soundEffects[i] = null;
		currentSound = null;
		soundBank = null;
		soundEffects = null;
		releaseMidi();
	}

	/**
	 * @param file
	 * @return InputStream on successful load, null on failure
	 */
	private static DataInputStream openResource(String file) {
		try {
			InputStream in = "".getClass().getResourceAsStream("/res/" + file);
			return new DataInputStream(in);
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * @param dis
	 * @return true on successful close, false on failure
	 */
	private static boolean closeStream(DataInputStream dis) {
		try {
			dis.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Read the InputStream into a byte array until the array is full or the
	 * stream ends.
	 *
	 * @param dis
	 *            InputStream to read from
	 * @param bytes
	 *            array to read fully to
	 * @return True on success, false on failure
	 */
	private static boolean readFully(DataInputStream dis, byte[] bytes) {
		int offset = 0;
		try{
			do{
				int read = dis.read(bytes, offset, bytes.length - offset);
				// On end of stream read is -1, so offset drops by one before the break; the value
				// is not used afterwards.
				offset += read;
				if (read == -1) break;
			} while (offset < bytes.length);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	public SoundManager(){
		instance=this;
		players=null;
		currentSound=null;
		// Array lengths follow the file-name tables, so adding a file only needs a new name (and,
		// for WAVs, a size and gain).
		players = new Player[midiFiles.length];
		soundBank=new Sound[soundData.length];
		soundEffects = new Sound[soundFiles.length];
	}

}
