import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas and its loop: each frame is one update of the level, then one paint of
 * it into the back buffer. Keys are kept as game-action bits, 1 << gameAction, as in GameCanvas.
 */
final class MainCanvas extends Canvas implements Runnable{

	/**
	 * 66 ms gives about 15 frames a second.
	 */
	private static final int FRAME_MILLIS=66;

	static int screenWidth, screenHeight;
	private static MainCanvas instance;

	int offsetX, offsetY;
	Level level;

	private final Image buffer;
	/**
	 * heldKeys is the state now; latchedKeys gathers presses between frames, so a tap shorter than
	 * a frame is not lost; pressedKeys is that set for the running frame.
	 */
	private int heldKeys, latchedKeys, pressedKeys;
	private Thread thread;

	MainCanvas(){
		setFullScreenMode(true);
		screenWidth=getWidth();
		screenHeight=getHeight();
		buffer=Image.createImage(screenWidth,screenHeight);
		instance=this;
	}

	static MainCanvas getInstance(){
		return instance;
	}

	/** @return the game-action bits held now */
	int getHeldKeys(){
		return heldKeys;
	}

	/** @return the game-action bits pressed since the last frame */
	int getPressedKeys(){
		return pressedKeys;
	}

	protected synchronized void keyPressed(int keyCode){
		// A key with no game action gives 0 and so sets bit 0.
		int bit=1<<getGameAction(keyCode);
		heldKeys|=bit;
		latchedKeys|=bit;
	}

	protected synchronized void keyReleased(int keyCode){
		heldKeys&=~(1<<getGameAction(keyCode));
	}

	void start(){
		thread=new Thread(this);
		thread.start();
	}

	/** Stops the loop; called from another thread, it returns once the current frame is done. */
	void stop(){
		Thread running=thread;
		// Clearing thread ends the loop in run. Joining from the loop thread itself would never
		// return, so that case skips the join.
		thread=null;
		if(running!=null && running!=Thread.currentThread()){
			try{running.join();}
			catch(InterruptedException e){}
		}
	}

	public void run(){
		while(thread==Thread.currentThread()){
			long start=System.currentTimeMillis();
			frame();
			long rest=FRAME_MILLIS-(System.currentTimeMillis()-start);
			// The loop sleeps at least 1 ms even when a frame overran, for example a 70 ms frame.
			try{Thread.sleep(rest>1?rest:1);}
			catch(InterruptedException e){}
		}
	}

	void frame(){
		synchronized(this){
			// The copy and the clear happen under the lock, so a key event from the event thread
			// cannot land between them and be lost.
			pressedKeys=latchedKeys;
			latchedKeys=0;
		}
		level.update();
		level.paint(buffer.getGraphics());
		repaint();
	}

	protected void paint(Graphics g){
		g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
	}
}
