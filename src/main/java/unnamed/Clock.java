package unnamed;

////////////////////////////////////////
//  The game clock                    //
////////////////////////////////////////
public final class Clock
{
	// Milliseconds, set by the game loop at the start of every tick
	public static long time = 0;
}
