/*
 * Runs the MIDlet in the headless emulator host and steps its frames by hand. Each test writes a
 * JAD holding its settings and starts the host, then stops the canvas's loop thread, so frame()
 * runs only when a test calls it and nothing races the assertions. Keys go in through the canvas's
 * own key handlers. Reflection reads and writes the level's private state and SoundManager's
 * static fields. Time-based rules are reached by shifting the level's stored timestamps back
 * instead of waiting. After each test the MIDlet is destroyed, which releases the sound.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

/** Starts the MIDlet in the headless host, then steps the game's frames itself. */
public class FCNerdsTest{

	private MainCanvas canvas;
	private EngineerLevel level;

	/**
	 * Uses the host's default device, so a test that gave other device options is not followed by
	 * that device.
	 */
	private void start(String settings) throws Exception{
		start(settings,"--device","org/microemu/device/default/device.xml");
	}

	/** @param device the host's device options, kept by the host until others are given */
	private void start(String settings, String... device) throws Exception{
		// The settings text is appended after the fixed lines, so each of its attributes must end
		// with a newline.
		File jad=new File("target/test.jad");
		FileWriter writer=new FileWriter(jad);
		writer.write("MIDlet-1: FCNerds,,FCNerds\nMIDlet-Name: FCNerds\n"+settings);
		writer.close();
		// Device options come first, then the host options, and the MIDlet class name goes last.
		List<String> args=new ArrayList<String>(Arrays.asList(device));
		args.addAll(Arrays.asList("--usesystemclassloader","--propertiesjad",jad.getPath(),"FCNerds"));
		org.microemu.app.Headless.main(args.toArray(new String[0]));
		// Relies on startApp having built the canvas by the time main returns. stop() is called
		// from this thread, so it joins the loop thread and returns only after any frame in
		// progress is done.
		canvas=MainCanvas.getInstance();
		canvas.stop();
		level=(EngineerLevel)canvas.level;
	}

	/**
	 * Each test starts a new MIDlet, so this runs once per test; a test that calls end() itself is
	 * destroyed twice.
	 */
	@After
	public void end(){
		FCNerds.instance.destroyApp(true);
	}

	/**
	 * Matches one loop iteration without the sleep: it moves the latched keys into pressedKeys,
	 * then runs one update and one paint.
	 */
	private void frames(int count){
		for(int i=0;i<count;i++) canvas.frame();
	}

	/**
	 * The press latches the bit, so the single frame sees it in getPressedKeys. The release comes
	 * after that frame, so the next frame sees no press.
	 */
	private void tap(int gameAction){
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		frames(1);
		canvas.keyReleased(canvas.getKeyCode(gameAction));
	}

	private void startPlay() throws Exception{
		start("");
		tap(FIRE);
	}

	/**
	 * A Class target is used for static fields. getDeclaredField finds only fields declared on
	 * that exact class, not inherited ones.
	 */
	private static Field field(Object target, String name) throws Exception{
		Field field=(target instanceof Class ? (Class<?>)target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(Object target, String name) throws Exception{
		return field(target,name).get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception{
		field(target,name).set(target,value);
	}

	/**
	 * Works only for int fields of the level, because the value is cast to Integer.
	 */
	private int value(String name) throws Exception{
		return ((Integer)get(level,name)).intValue();
	}

	private static Player[] players() throws Exception{
		return (Player[])get(SoundManager.class,"players");
	}

	private static Sound[] effects() throws Exception{
		return (Sound[])get(SoundManager.class,"soundEffects");
	}

	/** Steps until the dropped body rests on the floor. */
	private void restBody() throws Exception{
		// The two checks mean resting: the body stays at floor row 196 in 16.16, and its velocity
		// is no more than one gravity step.
		frames(300);
		for(int i=0;i<2;i++){
			frames(1);
			assertEquals(196<<16,value("bodyFixedY"));
			assertTrue(value("bodyVelY")<=Physics.gravity);
		}
	}

	/** Brings the rocker in and steps until the bottle is thrown. */
	private void throwBottle() throws Exception{
		set(level,"idleStart",Long.valueOf(System.currentTimeMillis()-16000));
		// Backdating idleStart by 16 s starts the thrower; the loop waits up to 200 frames for
		// phase 5.
		for(int i=0;i<200 && value("phase")!=5;i++) frames(1);
		assertEquals(5,value("phase"));
	}

	@Test
	public void startShowsInstructionsUntilFireOrGameA() throws Exception{
		start("");
		assertSame(canvas,javax.microedition.lcdui.Display.getDisplay(FCNerds.instance).getCurrent());
		assertTrue(level.showingInstructions);
		frames(5);
		assertTrue(level.isPaused());
		// While instructions show, the level counts as paused and the body has not moved.
		assertEquals(0,value("bodyFixedY"));
		tap(GAME_A);
		assertFalse(level.isPaused());
		frames(1);
		assertTrue(value("bodyFixedY")>0);
	}

	@Test
	public void walkStaysWithinTheScreen() throws Exception{
		startPlay();
		canvas.keyPressed(canvas.getKeyCode(RIGHT));
		int frameSum=0;
		for(int i=0;i<4;i++){ frames(1); frameSum+=value("frameIndex"); }
		assertEquals(2,value("state"));
		assertEquals(6,frameSum);
		frames(200);
		// On the default device the walk is expected to stop at 154 on the right and at -22 on the
		// left.
		assertEquals(176-22,value("engineerX"));
		canvas.keyReleased(canvas.getKeyCode(RIGHT));
		frames(1);
		assertEquals(0,value("state"));
		canvas.keyPressed(canvas.getKeyCode(LEFT));
		frames(300);
		assertEquals(-22,value("engineerX"));
	}

	@Test
	public void kickScoresEachFrameThenPushesTheBodyAwayAndUp() throws Exception{
		startPlay();
		restBody();
		tap(FIRE);
		assertEquals(6,value("state"));		// right knee: the last target within reach
		frames(3);
		assertEquals(4,value("points"));
		// The expected value is (88 - 79) * 5000 = 45000 in 16.16. The vertical velocity is -10 *
		// 40960 = -409600.
		assertEquals((88-(66+13))*5000,value("bodyVelX"));
		assertEquals(-10*Physics.gravity,value("bodyVelY"));
		frames(1);
		assertEquals(0,value("state"));
	}

	@Test
	public void headKicksOnlyFromAboveAndOutsideHalfItsRadius() throws Exception{
		startPlay();
		restBody();
		// Of the three body rows around the head row 136, only the last one is expected to allow
		// the head kick.
		int[] bodyY={136+5, 136-5, 136-15};	// below the head, inside half its radius, above
		int[] state={0, 0, 7};
		for(int i=0;i<3;i++){
			set(level,"bodyFixedY",Integer.valueOf(bodyY[i]<<16));
			set(level,"bodyVelY",Integer.valueOf(0));
			tap(FIRE);
			assertEquals(state[i],value("state"));
		}
	}

	@Test
	public void bodyFallsBouncesOffFloorAndWallsAndRolls() throws Exception{
		startPlay();
		set(level,"bodyFixedY",Integer.valueOf(190<<16));
		set(level,"bodyVelY",Integer.valueOf(20<<16));
		frames(1);
		// Worked example: (1310720 + 40960) * -3 / 5 = -811008, so the landing step is expected to
		// reverse the velocity and keep three fifths of it.
		assertEquals(-((20<<16)+Physics.gravity)*3/5,value("bodyVelY"));
		restBody();
		set(level,"bodyFixedX",Integer.valueOf(175<<16));
		set(level,"bodyVelX",Integer.valueOf(3<<16));
		set(level,"bodyVelY",Integer.valueOf(-4<<16));
		int bodyRoll=value("bodyRoll");
		frames(1);
		// Past the right wall, x is expected to be clamped to 176 and the horizontal velocity
		// reversed. At x 1 moving left, x is clamped to 0 and the velocity reversed back.
		assertEquals(-3<<16,value("bodyVelX"));
		assertEquals(176<<16,value("bodyFixedX"));
		assertTrue(value("bodyRoll")!=bodyRoll);
		set(level,"bodyFixedX",Integer.valueOf(1<<16));
		frames(1);
		assertEquals(3<<16,value("bodyVelX"));
		assertEquals(0,value("bodyFixedX"));
	}

	@Test
	public void bottleHitCostsPointsOnceAndPlaysTheFallSound() throws Exception{
		startPlay();
		set(level,"idleStart",Long.valueOf(System.currentTimeMillis()-9000));
		frames(1);
		// At 9 s idle, phase stays 4: the throw needs 10 s.
		assertEquals(4,value("phase"));		// not before 10 s
		throwBottle();
		set(level,"points",Integer.valueOf(30));
		for(int i=0;i<50 && value("points")==30;i++) frames(1);
		assertEquals(0,value("points"));
		assertSame(effects()[1],get(SoundManager.class,"currentSound"));
		set(level,"points",Integer.valueOf(100));
		// Resetting the points to 100 and seeing them unchanged shows that one bottle costs points
		// only once.
		frames(3);
		assertEquals(100,value("points"));
		frames(200);
		assertEquals(4,value("phase"));
	}

	@Test
	public void bottleReachesTheEngineerAcrossAWideScreen() throws Exception{
		// A 240 by 320 screen checks that the bottle still travels all the way to the engineer at
		// the left edge.
		start("","--resizableDevice","240","320");
		tap(FIRE);
		canvas.keyPressed(canvas.getKeyCode(LEFT));
		frames(90);
		canvas.keyReleased(canvas.getKeyCode(LEFT));
		assertEquals(-22,value("engineerX"));
		throwBottle();
		set(level,"points",Integer.valueOf(30));
		for(int i=0;i<50 && value("points")==30;i++) frames(1);
		assertEquals(0,value("points"));
	}

	@Test
	public void duckingAvoidsTheBottleAndRisesBackwards() throws Exception{
		startPlay();
		canvas.keyPressed(canvas.getKeyCode(DOWN));
		throwBottle();
		set(level,"points",Integer.valueOf(30));
		// Holding DOWN through the throw keeps state 8 and leaves the points unchanged. On
		// release, the frames step 2, 1, 0.
		frames(60);
		assertEquals(8,value("state"));
		assertEquals(30,value("points"));
		canvas.keyReleased(canvas.getKeyCode(DOWN));
		int[] expected={2,1,0};
		for(int i=0;i<3;i++){ frames(1); assertEquals(expected[i],value("frameIndex")); }
		frames(1);
		assertEquals(0,value("state"));
	}

	@Test
	public void timeUpEndsPlayThenFireEndsTheGame() throws Exception{
		startPlay();
		assertEquals(60,value("secondsRemaining"));
		set(level,"startTime",Long.valueOf(System.currentTimeMillis()-45500));
		frames(1);
		assertEquals(15,value("secondsRemaining"));
		set(level,"startTime",Long.valueOf(System.currentTimeMillis()-61000));
		frames(1);
		assertTrue(level.finished);
		assertSame(players()[2],get(SoundManager.class,"currentMidi"));
		tap(FIRE);
		// players() reads null once destroyApp has released the sound.
		assertNull(players());		// destroyed: the sound is released
	}

	@Test
	public void pauseKeyFreezesPlayAndTheCountdown() throws Exception{
		startPlay();
		tap(GAME_B);
		assertTrue(level.isPaused());
		long startTime=((Long)get(level,"startTime")).longValue();
		int y=value("bodyFixedY");
		// The sleep passes while paused; after resuming, startTime must have moved forward by at
		// least that much, so the paused time is not lost.
		Thread.sleep(1100);
		frames(3);
		assertEquals(y,value("bodyFixedY"));
		tap(GAME_B);
		assertFalse(level.isPaused());
		assertTrue(((Long)get(level,"startTime")).longValue()-startTime>=1100);
	}

	@Test
	public void settingsComeFromTheJad() throws Exception{
		start("Difficulty: 2\nSound: off\nVibration: off\n");
		assertFalse(FCNerds.vibrationEnabled);
		assertFalse(FCNerds.soundEnabled);
		tap(FIRE);
		// Difficulty 2 is expected to give 20 seconds and 3 points for a kick. With sound off, the
		// play calls are still expected to return true.
		assertEquals(20,value("secondsRemaining"));
		assertNull(get(SoundManager.class,"currentMidi"));
		restBody();
		tap(FIRE);
		assertEquals(3,value("points"));
		assertTrue(SoundManager.playMidi(9,false) && SoundManager.playSound(9));
	}

	@Test
	public void allSoundLoadsAndAMissingFileLeavesTheGameSilent() throws Exception{
		start("");
		assertTrue(FCNerds.soundEnabled);
		for(int i=0;i<4;i++) assertEquals(Player.PREFETCHED,players()[i].getState());
		assertNotNull(effects()[0]);
		assertNotNull(effects()[1]);
		end();
		// Hiding one MIDI file makes loadAll fail, so startApp turns sound off. The finally block
		// restores the file for later tests.
		File midi=new File("target/classes/res/04_Jingle_Positive.mid");
		File hidden=new File("target/hidden.mid");
		assertTrue(midi.renameTo(hidden));
		try{
			start("");
			assertFalse(FCNerds.soundEnabled);
		}finally{
			hidden.renameTo(midi);
		}
	}

	@Test
	public void jinglesPlayOneAtATime() throws Exception{
		startPlay();
		assertSame(players()[1],get(SoundManager.class,"currentMidi"));
		assertTrue(SoundManager.playMidi(0,true));
		assertEquals(Player.STARTED,players()[0].getState());
		assertTrue(SoundManager.playMidi(3,false));
		assertTrue(players()[0].getState()!=Player.STARTED);
		assertFalse(SoundManager.playMidi(4,false));
	}

	@Test
	public void kickPlaysItsSoundAtItsGain() throws Exception{
		startPlay();
		restBody();
		tap(FIRE);
		frames(3);
		assertEquals(Sound.SOUND_PLAYING,effects()[0].getState());
		// Gain is read from the Sound class's private field, since that class offers no getter for
		// it.
		assertEquals(Integer.valueOf(160),get(effects()[0],"gain"));
		assertTrue(SoundManager.playSound(1));
		assertTrue(effects()[0].getState()!=Sound.SOUND_PLAYING);
		assertFalse(SoundManager.playSound(2));
	}

	@Test
	public void pauseStopsTheSoundAndExitReleasesIt() throws Exception{
		startPlay();
		SoundManager.playMidi(0,true);
		SoundManager.playSound(0);
		FCNerds.instance.pauseApp();
		assertTrue(level.paused);
		assertEquals(Player.PREFETCHED,players()[0].getState());
		assertTrue(effects()[0].getState()!=Sound.SOUND_PLAYING);
		// startApp on an existing canvas only shows it and restarts its thread, so it is stopped
		// again; the level stays paused.
		FCNerds.instance.startApp();
		canvas.stop();
		assertTrue(level.isPaused());
		level.endLevel();
		assertNull(players());
		assertNull(effects());
	}
}
