import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the settings from the JAD, loads the sound, and runs the engineer level on
 * the game canvas.
 */
public final class FCNerds extends MIDlet{

	/** 0, 1 or 2, from the JAD's Difficulty attribute. */
	static int difficulty;
	static boolean soundEnabled;
	static boolean vibrationEnabled;

	static FCNerds instance;
	private MainCanvas canvas;

	protected void startApp(){
		// startApp runs again on every resume after pauseApp, so setup happens only the first
		// time; later calls only show the canvas and restart the loop.
		if(canvas==null){
			instance=this;
			String value=getAppProperty("Difficulty");
			difficulty=value==null?0:Integer.parseInt(value.trim());
			// Only the exact value "off" turns sound off; a missing attribute or any other value
			// leaves it on.
			soundEnabled=!"off".equals(getAppProperty("Sound"));
			vibrationEnabled=!"off".equals(getAppProperty("Vibration"));

			new SoundManager();
			// If any sound fails to load, the game stays silent rather than failing to start.
			if(!SoundManager.loadAll()) soundEnabled=false;

			canvas=new MainCanvas();
			canvas.level=new EngineerLevel();
			canvas.level.initLevel();
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp(){
		canvas.stop();
		canvas.level.paused=true;
		SoundManager.stopAll();
	}

	protected void destroyApp(boolean unconditional){
		canvas.stop();
		SoundManager.releaseAll();
	}

	static void vibrate(int millis){
		// This needs startApp to have set instance first.
		Display.getDisplay(instance).vibrate(millis);
	}
}
