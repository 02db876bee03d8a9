/*
 * A timed kicking mini-game level. update moves a bouncing prop (bodySprite) in 16.16 fixed point,
 * runs the player state machine through setState, and runs the rocker/bottle phases through
 * setPhase. Kicking the prop while one of five target circles overlaps it scores points; a thrown
 * bottle that hits a non-ducking player costs points. paint draws everything and is the only place
 * animTick, scrollTick and bottleTick advance, so animation timing depends on paint running
 * between updates. initLevel must run before update or paint, since it loads every sprite and
 * resets the timer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EngineerLevel extends Level{

	// timer
	private int timeLimit;
	private int secondsRemaining;
	/**
	 * Stays -1 until the first unpaused, unfinished update; time spent paused is added to it, so
	 * pauses do not use up the countdown.
	 */
	private long startTime;
	private long pauseStart=-1;

	// dardos
	private int[] targetOffsetX={-30+56,-39+56,-25+56,-43+56,-34+56};
	private int[] targetOffsetY={133-50,133-50,   76-26,    76-26,    50-50};
	private final int[] targetRadius={30,30,30,30,20};
	private int hitIndex;
	/**
	 * Player state entered when target i is hit: feet 3 and 4, knees 5 and 6, head 7.
	 */
	private int[] hitStates={3,4,5,6,7};

	// botella
	private int phase=3;
	/**
	 * Bottle position in 16.16 fixed point while phase 5 runs.
	 */
	private int ballX, ballY;
	private int velX, velY;
	private int throwSpeed=10;
    private Sprite rockerSprite,bottleSprite,activeRocker;
	private int rockerFrame;
	private int rockerX,rockerY;
	/**
	 * Fixed seed, so the sequence of rocker delays is the same in every run.
	 */
	private Random random = new Random(3455);
	private int points;

	/**
	 * 16.16 accumulator of horizontal travel, used in paint to pick the prop's rolling frame.
	 */
	private int bodyRoll;
	private Sprite floorSprite;
	private Sprite headOrDuckFloorSprite;
	private Sprite bodySprite;
	private Sprite idleSprite;
	private Sprite leftFootSprite;
	private Sprite rightFootSprite;
	private Sprite leftKneeSprite;
	private Sprite rightKneeSprite;
	private Sprite duckSprite;
	private Sprite headSprite;
	private Sprite walkSprite;
	private Sprite currentAnim;

	private int frameIndex;

	// player
	private int state;
	private int bodyVelX=0;
	private int bodyVelY=0;
	/**
	 * Prop centre in 16.16 fixed point, starting mid-screen.
	 */
	private int bodyFixedX=MainCanvas.screenWidth/2<<16;
	private int bodyFixedY=0;
	private int engineerX=100;
	private int engineerY;

	private int animTick;
	private long idleStart=-1;
	/**
	 * Milliseconds until the rocker may appear again: idleBaseDelay plus 0 to 4999.
	 */
	private int nextIdleDelay;
	private int idleBaseDelay=10000;
	private int scrollTick;
	private int bottleTick=0;

	/**
	 * Widens a to long before shifting so the shift cannot overflow; when both arguments are
	 * 16.16, the quotient is 16.16, e.g. 3<<16 and 2<<16 give 98304, which is 1.5.
	 */
	private static int divideFixed(int a, int b){
		return (int)(((long)a << 16) / b);
	}

	/**
	 * Phases 1 to 3 restart scrollTick, which update uses to drive the slide and frame playback;
	 * phase 5 places the bottle at the rocker and aims it at the engineer.
	 */
	private void setPhase(int newPhase){

		phase=newPhase;
		activeRocker = rockerSprite;

		if(phase==4){ // hiding

			activeRocker.visible=false;

		}else if(phase==1){ // scrolling

			scrollTick=0;
			activeRocker.visible=true;

		}else if(phase==3){  // showing

			scrollTick=0;

			activeRocker.visible=true;

		}else if(phase==2){  // stopping

			scrollTick=0;
			activeRocker.visible=true;

		}else if(phase==5){  // moving ball

			ballX = rockerX+bottleSprite.getWidth()/2;
			ballY =	rockerY+14;
			bottleSprite.visible=true;

			ballX<<=16;
			ballY<<=16;

			// Whole-pixel vector from the bottle's start to a point one sixth of the way down the
			// engineer's current animation.
			velX=-((ballX>>16)-engineerX);
			velY=-((ballY>>16)-(engineerY+currentAnim.getHeight()/6));

			// normalise the direction towards the engineer
			int dist = velX*velX + velY*velY;
			// The square stays in whole pixels: in 16.16 it overflows past 181 px.
			dist =  Physics.sqrt(dist);
			velX<<=16;
			velY<<=16;
			velX = divideFixed(velX,dist);
			velY = divideFixed(velY,dist);
			// Scaling the unit direction gives a speed of throwSpeed pixels per tick.
			velX *= throwSpeed;
			velY *= throwSpeed;
		}



	}

	/**
	 * frameIndex is always reset; animTick is reset only for one-shot animations, so idle and walk
	 * cycles carry on from their current tick.
	 */
	private void setState(int newState){

		state = newState;
		frameIndex=0;

		if(state==0){
			currentAnim = idleSprite;
		}

		if(state==1 || state==2){	// walking
			currentAnim = walkSprite;
		}
		if(state==3){				// left foot
			currentAnim = leftFootSprite;
			animTick=0;
		}
		if(state==4){				// right foot
			currentAnim = rightFootSprite;
			animTick=0;
		}
		if(state==6){				// right knee
			currentAnim = rightKneeSprite;
			animTick=0;
		}
		if(state==5){				// left knee
			currentAnim = leftKneeSprite;
			animTick=0;
		}
		if(state==7){				// head
			currentAnim = headSprite;
			animTick=0;
		}
		if(state==8){				// ducking
			// animTick restarts only when the duck animation was not already showing.
			if(currentAnim!=duckSprite) animTick=0;
			currentAnim = duckSprite;
		}
		if(state==9){				// unducking
			currentAnim = duckSprite;
			animTick=0;
		}

	}

	public final void initLevel(){

		bodySprite = propSprites[2];
		idleSprite = new Sprite(ResourceManager.getInstance().load("engineerIdle.s"));
		headOrDuckFloorSprite = floorSprites[1];
		floorSprite = floorSprites[0];

		leftFootSprite = new Sprite(ResourceManager.getInstance().load("engineerleftfoot.s"));
		rightFootSprite = new Sprite(ResourceManager.getInstance().load("engineerrightfoot.s"));
		rightKneeSprite = new Sprite(ResourceManager.getInstance().load("engineerrightknee.s"));
		leftKneeSprite = new Sprite(ResourceManager.getInstance().load("engineerleftknee.s"));
		walkSprite = new Sprite(ResourceManager.getInstance().load("engineerwalkside.s"));
		duckSprite = new Sprite(ResourceManager.getInstance().load("engineerduck.s"));
		headSprite = new Sprite(ResourceManager.getInstance().load("engineerhead.s"));

		rockerSprite = new Sprite(ResourceManager.getInstance().load("rocker.s"));
		rockerSprite.visible=false;
		bottleSprite = new Sprite(ResourceManager.getInstance().load("rockerbottle.s"));
		bottleSprite.visible=false;

		// Must come before the engineerX/engineerY lines, which read currentAnim's size.
		setState(0);
		setPhase(4);

		idleStart=-1;
		nextIdleDelay = idleBaseDelay+Math.abs(random.nextInt())%5000;

		// Centres the engineer horizontally and stands it on the bottom edge.
		engineerX = (MainCanvas.getInstance().screenWidth-currentAnim.getWidth())/2;
		engineerY = MainCanvas.getInstance().screenHeight-currentAnim.getHeight();

		setShowingInstructions(true);

		finished=false;
		startTime=-1;
		timeLimit=60/(FCNerds.difficulty+1);
		secondsRemaining=timeLimit;

		pauseStart=-1;
	}

	public final void update(){

		int keys = MainCanvas.getInstance().getHeldKeys();
		int keysPressed = MainCanvas.getInstance().getPressedKeys();
		MainCanvas.getInstance().offsetX =0;
		MainCanvas.getInstance().offsetY=0;


		super.update();

		// Fire keys (0x100/0x200) first dismiss the instructions and start the jingle; after the
		// round ends, they leave the level.
		if(((keysPressed & 0x100)!=0) ||	((keysPressed & 0x200)!=0)){

			if(showingInstructions)
			{
				setShowingInstructions(false);
				if (FCNerds.soundEnabled) SoundManager.playMidi(1,false);
			}
			else if(finished) super.endLevel();
		}

		// Pause bookkeeping runs before the early return, so the pause length is known when play
		// resumes.
		if (startTime!=-1) {
			if (pauseStart==-1 && isPaused()) pauseStart=System.currentTimeMillis();
			if (!isPaused() && pauseStart!=-1) {
				startTime+=System.currentTimeMillis()-pauseStart;
				pauseStart=-1;
			}
		}

		// While paused the prop freezes, because the physics below is skipped.
		if(isPaused())return;

		bodyFixedX +=bodyVelX;
		bodyFixedY +=bodyVelY;
		bodyVelY += Physics.gravity;
		// bodyRoll advances with horizontal speed; when it goes negative it is pushed up by many
		// whole frame cycles so the frame modulo in paint stays non-negative.
		bodyRoll+=bodyVelX;

		if(bodyRoll<0){
			bodyRoll += bodySprite.getFrameCount()*1000000;
		}

		// Floor bounce: speed is reversed and kept at 3/5, e.g. 200000 becomes -120000 and bounces
		// on, while 150000 becomes -90000, which is above -112000, so the prop stops completely.
		if(bodyFixedY > MainCanvas.screenHeight-bodySprite.getHeight()/2<<16){

			bodyFixedY = MainCanvas.screenHeight-bodySprite.getHeight()/2<<16;
			bodyVelY*=-1;
			bodyVelY*=3;
			bodyVelY/=5;

			if(bodyVelY>-112000){
				bodyVelY=0;
				bodyVelX=0;
			}
		}
		// The side walls at 0 and screenWidth reflect horizontal speed.
		if(bodyFixedX > MainCanvas.screenWidth<<16){
			bodyVelX*=-1;
			bodyFixedX = MainCanvas.screenWidth<<16;

		}
		if(bodyFixedX<0){
			bodyVelX*=-1;
			bodyFixedX =0;
		}


		// After the round ends, the prop keeps moving, but input, the timer and scoring stop.
		if(finished) return;

		if(startTime==-1){
			startTime=System.currentTimeMillis();
		}

		setScore(points);

		if(idleStart==-1){
			idleStart = System.currentTimeMillis();
		}
		// The timer restarts whether or not the rocker starts, so a rocker already on screen just
		// delays the next one.
		if(System.currentTimeMillis()-idleStart > nextIdleDelay){
			if(phase==4) setPhase(1);
			idleStart = System.currentTimeMillis();
			nextIdleDelay = idleBaseDelay+Math.abs(random.nextInt())%5000;
		}

		// state machine

		if((keys&0x40)!=0){
			if(state ==0){
				setState(8);
			}
		}

		if((keys&0x40)==0){
			if(state == 8){
				setState(9);
			}
		}

		// Ducking or unducking blocks walking and kicking.
		if(state!=8 && state!=9){

			if((keys&4)!=0){
				setState(1);
			}
			if((keys&4)==0){
				if(state == 1){
					setState(0);
				}
			}

			if((keys&0x20)!=0){
				setState(2);
			}
			if((keys&0x20)==0){
				if(state == 2){
					setState(0);
				}
			}

			if(((keysPressed & 0x100)!=0) ||	((keysPressed & 0x200)!=0) )
			{
				if(state==0){	// idle

					// kick!
					hitIndex=-1;
					// Every target is tested and later matches overwrite earlier ones, so the
					// highest matching index wins.
					for(int i=0;i<targetOffsetY.length;i++){

						int deltaX = engineerX + targetOffsetX[i];
						int deltaY = engineerY + targetOffsetY[i];

						deltaX-=bodyFixedX>>16;
						deltaY-=bodyFixedY>>16;

						int dist = deltaX*deltaX + deltaY*deltaY;

						if( dist<targetRadius[i]*targetRadius[i] ){

							if(i!=targetOffsetY.length-1){
								hitIndex=i;

							}else{
								// The last target only counts when the prop is above its centre
								// and more than half its radius away, e.g. radius 20 needs a
								// squared distance between 100 and 400.
								if(deltaY>0 && dist>(targetRadius[i]/2)*(targetRadius[i]/2)){
									hitIndex=i;
								}
							}
						}
					}
					if(hitIndex!=-1){

						setState(hitStates[hitIndex]);
					}
				}

			}
		}
		// Whole seconds left, counted from startTime; shown as 0 once it goes negative.
		secondsRemaining = (int)(timeLimit-(System.currentTimeMillis()-startTime)/1000);

		if (secondsRemaining<0 && !finished) {
			finished=true;
			if (FCNerds.soundEnabled) SoundManager.playMidi(2,false);
		}
		if (secondsRemaining<0) secondsRemaining=0;


		if(state==0){	// idle
			// Idle advances one frame every 4 ticks.
			frameIndex = animTick/4%currentAnim.getFrameCount();
		}else if(state==1){ // left
			frameIndex = animTick%currentAnim.getFrameCount();
			// The walk moves 4 px only on inner frames and stops when half the sprite is off the
			// left edge.
			if(frameIndex > 0 &&
					frameIndex < currentAnim.getFrameCount()-1 &&
					engineerX > -currentAnim.getWidth()/2){
				engineerX-=4;
			}
		}else if(state==2){ // right
			// Walking right plays the walk frames in reverse.
			frameIndex = currentAnim.getFrameCount()-1-animTick%currentAnim.getFrameCount();
			if(frameIndex > 0 &&
					frameIndex < currentAnim.getFrameCount()-1 &&
					engineerX < MainCanvas.getInstance().screenWidth-currentAnim.getWidth()/2){
				engineerX+=4;
			}
		}else if(state==8 ){ // ducking

			if(animTick<currentAnim.getFrameCount()){
				frameIndex = animTick;
			}
		}
		if(state==9){ // unducking

			// Unducking counts the duck frames back down to 0, then returns to idle.
			if(currentAnim.getFrameCount()-1-animTick>=0){
				frameIndex = currentAnim.getFrameCount()-1-animTick;
			}else{
				setState(0);
			}
		}
		if(state==3 || state==4 || state==5 || state==6 || state==7){ // kicking

			// Each kick tick adds difficulty+1 points; on the last frame the prop gets 5000
			// (16.16) horizontal speed per pixel it sits from the target centre, plus an upward
			// kick of ten times gravity.
			if(animTick<currentAnim.getFrameCount()){

				points+=FCNerds.difficulty+1;
				frameIndex = animTick;

				if(frameIndex == currentAnim.getFrameCount()-1){

					bodyVelX = ((bodyFixedX>>16)-(engineerX+targetOffsetX[hitIndex]))*5000;
					bodyVelY = -Physics.gravity*10;

					if (FCNerds.soundEnabled) SoundManager.playSound(0);
				}

			}else{
				setState(0);
			}
		}

		if(phase==1){ 		// scrolling

			// The rocker slides left half a pixel per tick.
			rockerX=MainCanvas.screenWidth-(scrollTick-rockerFrame)/2;
			rockerY=(MainCanvas.screenHeight-activeRocker.getHeight())/2;
			rockerFrame=0;

			// Once fully on screen it is clamped in place and starts its frame playback.
			if(rockerX < MainCanvas.screenWidth-activeRocker.getWidth()){
				rockerX=MainCanvas.screenWidth-activeRocker.getWidth();
				setPhase(2);
			}

		}else if(phase==2){ 		// stopping

        	rockerX=MainCanvas.screenWidth-activeRocker.getWidth();

			if(scrollTick < activeRocker.getFrameCount()){
				rockerFrame=scrollTick;
			}else{
				rockerFrame=0;
				setPhase(5);
			}

		}
		else if(phase==5){ 		// bottle thrown

			ballX += velX;
			ballY += velY;

			// The rocker slides back out at half a pixel per tick while the bottle flies.
			rockerX=MainCanvas.screenWidth-activeRocker.getWidth()+(scrollTick-rockerFrame)/2;

			// hide once the rocker has left and the bottle is off screen
			if(rockerX>MainCanvas.screenWidth){
				if(ballX>>16 < -50 || ballX>>16 > MainCanvas.getInstance().screenWidth
						|| ballY>>16 < -50 || ballY>>16 > MainCanvas.getInstance().screenHeight){

					setPhase(4);
				}
			}

			// collide with engineer
			if(currentAnim!=duckSprite
					&&	ballX>>16 >= engineerX+currentAnim.getWidth()/3 &&
					ballX>>16 < engineerX+currentAnim.getWidth()-currentAnim.getWidth()/3 &&
					ballY>>16 >= engineerY &&
					ballY>>16 < engineerY+currentAnim.getHeight() ){

				// After a hit the bottle falls straight down at exactly throwSpeed<<16, so this
				// check charges the 50*(difficulty+1) penalty once per throw.
				if(velY!= throwSpeed<<16){
					points -= 50*(FCNerds.difficulty+1);
					setScore(points);
					if(points<0) points=0;

					if (FCNerds.soundEnabled) SoundManager.playSound(1);
					if (FCNerds.vibrationEnabled) FCNerds.vibrate(400);
				}

				velX=0;
				velY=throwSpeed<<16;

			}


		}
	}

	public final void paint(Graphics g){

		MainCanvas.getInstance().offsetX = x;
		MainCanvas.getInstance().offsetY = y;

		super.paint(g);

		// States 7, 8 and 9 use the second floor sprite instead of the first.
		if(state!=9 && state!=8 && state!=7){

			floorSprite.frame =0;
			floorSprite.paint(g,engineerX+(currentAnim.getWidth()-floorSprite.getWidth())/2
								-MainCanvas.getInstance().offsetX, engineerY+(currentAnim.getHeight()-floorSprite.getHeight()/2)-MainCanvas.getInstance().offsetY);
		}else{

			headOrDuckFloorSprite.frame =0;
			headOrDuckFloorSprite.paint(g,engineerX+(currentAnim.getWidth()-headOrDuckFloorSprite.getWidth())/2
									-MainCanvas.getInstance().offsetX, engineerY+(currentAnim.getHeight()-headOrDuckFloorSprite.getHeight()/2)-MainCanvas.getInstance().offsetY);
		}


		// The shadow follows the prop horizontally, pinned near the bottom of the screen.
		shadowSprites[1].paint(g, (bodyFixedX>>16) - ( MainCanvas.getInstance().offsetX+bodySprite.getWidth()/2 ), MainCanvas.getInstance().offsetY+MainCanvas.screenHeight-shadowSprites[1].getHeight()+2);

		if(rockerSprite.visible){
			rockerSprite.frame =rockerFrame;
			rockerSprite.paint(g, rockerX-MainCanvas.getInstance().offsetX, rockerY-MainCanvas.getInstance().offsetY);
		}

		currentAnim.frame =frameIndex;
		currentAnim.paint(g, engineerX-MainCanvas.getInstance().offsetX, engineerY-MainCanvas.getInstance().offsetY);

		// bodyRoll>>16 is the body animation frame, advancing one frame per pixel moved.
		int bodyFrame = (bodyRoll>>16)%bodySprite.getFrameCount();

		bodySprite.frame =bodyFrame;
		bodySprite.paint(g, (bodyFixedX>>16) - ( MainCanvas.getInstance().offsetX+bodySprite.getWidth()/2 ),
				(bodyFixedY>>16) - ( MainCanvas.getInstance().offsetY+bodySprite.getHeight()/2 ) );

		if(bottleSprite.visible){

			// A falling bottle shows frame 0; a flying bottle cycles through its frames.
			if(velY==throwSpeed<<16){
				bottleSprite.frame =0;
			}
			else{
				bottleSprite.frame =bottleTick%bottleSprite.getFrameCount();
			}
			bottleSprite.paint(g, (ballX>>16) - ( MainCanvas.getInstance().offsetX), (ballY>>16) - ( MainCanvas.getInstance().offsetY ) );
		}

		// All tick counters advance only here, and only when not paused.
		if(!isPaused()){

			animTick++;
			scrollTick++;
			bottleTick++;
			frameCount++;
		}

		String s="";
		// Builds m:ss, e.g. 75 gives "1:15" and 7 gives "0:07".
		if (secondsRemaining<60) {
			if (secondsRemaining<10) s="0:0"+secondsRemaining;
			else s="0:"+secondsRemaining;
		}
		else {
			if (secondsRemaining%60<10) s=(secondsRemaining/60)+":0"+(secondsRemaining%60);
			else s=(secondsRemaining/60)+":"+(secondsRemaining%60);
		}

		int posX=2;
		for (int i=0;i<s.length();++i) {
			// Digit characters map to frames 0 to 9, and the colon uses the last frame.
			if (s.charAt(i)!=':') digitSprite.frame=s.charAt(i)-'0';
			else digitSprite.frame=digitSprite.getFrameCount()-1;
			digitSprite.paint(g,posX,2);
			posX+=digitSprite.getWidth();
		}

		super.paintHud(g);
	}

}
