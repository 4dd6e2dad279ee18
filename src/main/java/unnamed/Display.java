/*
 * Reads the size through WinterGames.canvas, which is null until the first startApp.
 */
package unnamed;

import humagade.WinterGames;

////////////////////////////////////////
//  The size of the game canvas       //
////////////////////////////////////////
public final class Display
{
	public static int getWidth()
	{
		return WinterGames.canvas.getWidth();
	}

	public static int getHeight()
	{
		return WinterGames.canvas.getHeight();
	}
}
