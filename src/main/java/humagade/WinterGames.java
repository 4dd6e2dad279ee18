/*
 * Starts the game on the first startApp: it stores the MIDlet and canvas for other classes, opens
 * screen 0 and starts the loop thread. Later startApp calls only dismiss the alert.
 */
package humagade;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Clock;
import unnamed.GameScreen;

////////////////////////////////////////
//  The MIDlet                        //
////////////////////////////////////////
public class WinterGames extends MIDlet
{
	public static WinterGames midlet = null;
	public static GameCanvas canvas = null;

	protected void startApp()
	{
		if (canvas == null)
		{
			midlet = this;
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
			Clock.time = System.currentTimeMillis();
			GameScreen.switchScreen(0);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
		else
		{
			canvas.screen.dismissAlert();
		}
	}

	protected void pauseApp()
	{
		canvas.screen.pauseSafely(true);
	}

	protected void destroyApp(boolean bUnconditional)
	{
		canvas.running = false;
	}
}
