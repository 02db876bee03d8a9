/** Fixed-point (16.16) physics helpers. */
final class Physics{

	/**
	 * Pixels per frame per frame, 16.16 (0.625): a kick's 10 x gravity lifts the body 55 x gravity,
	 * 34 px, enough from the knees to the head; much more and a body on the floor never rests.
	 */
	static final int gravity=5<<13;

	/** @return the square root of a whole number, in 16.16 */
	static int sqrt(int value){
		// For example sqrt(4) gives 2<<16; a negative value gives NaN, which casts to 0.
		return (int)(Math.sqrt(value)*65536);
	}
}
