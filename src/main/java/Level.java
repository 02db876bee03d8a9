import javax.microedition.lcdui.Graphics;

/**
 * Base of the levels: the view offset, the shared sprite sets, the score, the instructions, the
 * pause (toggled with GAME_B during play) and the HUD.
 */
abstract class Level{

	/**
	 * GAME_B is 10 in Canvas, so this is its bit, 1 << 10, in the canvas's key bits.
	 */
	private static final int PAUSE_KEY=0x400;	// GAME_B

	int x, y;
	boolean finished;
	boolean showingInstructions;
	boolean paused;
	int frameCount;

	/**
	 * Each new level loads its own copies of these sets through ResourceManager.
	 */
	Sprite[] propSprites=loadSet("prop",3);
	Sprite[] floorSprites=loadSet("floor",2);
	Sprite[] shadowSprites=loadSet("shadow",2);
	/** Frames 0 to 9 are the digits, the last one the colon. */
	Sprite digitSprite=new Sprite(ResourceManager.getInstance().load("digits.s"));

	private int score;

	private static Sprite[] loadSet(String name, int count){
		Sprite[] set=new Sprite[count];
		for(int i=0;i<count;i++) set[i]=new Sprite(ResourceManager.getInstance().load(name+i+".s"));
		return set;
	}

	abstract void initLevel();

	void update(){
		// Pressed keys last one frame, so one tap toggles once; the toggle is ignored while
		// instructions show and after time is up.
		if(!showingInstructions && !finished && (MainCanvas.getInstance().getPressedKeys()&PAUSE_KEY)!=0){
			paused=!paused;
		}
	}

	/** Paints the background. */
	void paint(Graphics g){
		g.setColor(0x203040);
		g.fillRect(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
	}

	void paintHud(Graphics g){
		g.setColor(0xffffff);
		g.drawString(String.valueOf(score),MainCanvas.screenWidth-2,2,Graphics.TOP|Graphics.RIGHT);
		String line=null;
		// Only one line shows: instructions come before time up, and time up before the pause
		// message.
		if(showingInstructions) line="Kick: FIRE  Duck: DOWN";
		else if(finished) line="Time up! FIRE to exit";
		else if(paused) line="Paused: 3 to resume";
		if(line!=null) g.drawString(line,MainCanvas.screenWidth/2,MainCanvas.screenHeight/3,Graphics.TOP|Graphics.HCENTER);
	}

	void setShowingInstructions(boolean showing){
		showingInstructions=showing;
	}

	void setScore(int score){
		this.score=score;
	}

	boolean isPaused(){
		// This is true while instructions show, even when paused is false.
		return showingInstructions || paused;
	}

	/** Ends the game: the MIDlet is destroyed. */
	void endLevel(){
		// MIDP does not call destroyApp when the MIDlet calls notifyDestroyed itself, so it is
		// called here to stop the loop and release the sound.
		FCNerds.instance.destroyApp(true);
		FCNerds.instance.notifyDestroyed();
	}
}
