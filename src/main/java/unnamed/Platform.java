package unnamed;

import humagade.WinterGames;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

////////////////////////////////////////
//  The engine: state, data, fonts    //
////////////////////////////////////////
public final class Platform
{
	public static Random random = new Random();

	// State machine
	static private int nState = 0;
	static private boolean bChanged = false;
	static private boolean bEntering = false;

	// Resource slots; slot 0 holds /data.bin, which is also the text buffer
	static private byte[][] aResources;

	// Fonts and their colours, one per slot
	static private Font[] aFonts = new Font[4];
	static private int[] aColours = new int[4];
	static private int nFont = 0;

	// Images by kind, and the queue of image groups to load
	static private Image[] aImages = new Image[256];
	static private int[] aQueue = new int[8];
	static private int nQueued = 0;
	static private int nWalk = 0;

	public static int getScreen()
	{
		return nState;
	}

	public static void setScreen(int nNewState)
	{
		nState = nNewState;
		bChanged = true;
	}

	/**
	 * Called by the game loop once at the start of every tick: the tick after a state change is
	 * the state's first tick.
	 */
	public static void nextFrame()
	{
		// A setScreen call made at any time during a tick makes the next tick, and only that one,
		// the entering tick.
		bEntering = bChanged;
		bChanged = false;
	}

	public static boolean isEntering()
	{
		return bEntering;
	}

	// The state has settled: its first tick is over and no change is pending
	public static boolean isInputReady()
	{
		return !bEntering && !bChanged;
	}

	//
	// Resources
	//
	public static void initResources(int nSlots)
	{
		aResources = new byte[nSlots][];
	}

	public static boolean hasResource(int nSlot)
	{
		return aResources[nSlot] != null;
	}

	public static void loadResource(int nSlot, String sName)
	{
		try
		{
			InputStream in = Platform.class.getResourceAsStream(sName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] aBuffer = new byte[1024];
			int nRead;
			// read returns -1 at the end of the stream, which ends the loop like a read of 0.
			while ((nRead = in.read(aBuffer)) > 0)
			{
				out.write(aBuffer, 0, nRead);
			}
			in.close();
			aResources[nSlot] = out.toByteArray();
		}
		catch (Exception e)
		{
			// Any failure, including a missing resource whose stream is null, leaves the slot
			// null; hasResource tells whether loading worked.
			aResources[nSlot] = null;
		}
	}

	public static byte[] readResource(int nSlot)
	{
		return aResources[nSlot];
	}

	/**
	 * A table is a list of 16-bit offsets at nTable. Texts are table 112, image groups table 0.
	 */
	public static int textIndex(int nTable, int nId)
	{
		byte[] aData = aResources[0];
		int nPos = nTable + nId * 2;
		// Big-endian: the bytes 0x01 and 0x2C give 300, so an offset is at most 65535.
		return ((aData[nPos] & 0xff) << 8) | (aData[nPos + 1] & 0xff);
	}

	public static String readText(int nOffset)
	{
		byte[] aData = aResources[0];
		StringBuffer sb = new StringBuffer();
		// A text runs up to a zero byte, and each byte becomes one char.
		for (int i = nOffset; aData[i] != 0; i++)
		{
			sb.append((char) (aData[i] & 0xff));
		}
		return sb.toString();
	}

	//
	// Fonts
	//
	public static void defineFont(int nFace, int nStyle, int nSize, int nColour, int nSlot)
	{
		aFonts[nSlot] = Font.getFont(nFace, nStyle, nSize);
		aColours[nSlot] = nColour;
	}

	public static void selectFontSet(int nSlot)
	{
		nFont = nSlot;
	}

	private static Font font(int nSlot)
	{
		// An undefined slot falls back to the default font, and its colour stays 0, black.
		return aFonts[nSlot] != null ? aFonts[nSlot] : Font.getDefaultFont();
	}

	// The height of a slot's font
	public static int fontHeight(int nSlot)
	{
		return font(nSlot).getHeight();
	}

	public static int textWidth(int nOffset)
	{
		return font(nFont).stringWidth(readText(nOffset));
	}

	public static void drawText(Graphics g, int nOffset, int x, int y, int nAnchor)
	{
		g.setFont(font(nFont));
		g.setColor(aColours[nFont]);
		g.drawString(readText(nOffset), x, y, nAnchor);
	}

	//
	// Images and image groups. A group lists (kind, frame count) byte pairs up to a zero.
	//
	public static Image getImage(int nKind)
	{
		if (aImages[nKind] == null)
		{
			try
			{
				// Loaded on first use from "/<kind>.png" and kept until releaseImage.
				aImages[nKind] = Image.createImage("/" + nKind + ".png");
			}
			catch (java.io.IOException e)
			{
				throw new RuntimeException("No image " + nKind);
			}
		}
		return aImages[nKind];
	}

	public static int frameCount(int nKind)
	{
		byte[] aData = aResources[0];
		// Only groups 0 to 55 are searched and the first match wins. A kind found in no group has
		// one frame.
		for (int g = 0; g < 56; g++)
		{
			// An offset of 0 marks an empty group.
			for (int n = textIndex(0, g); n > 0 && aData[n] != 0; n += 2)
			{
				if (aData[n] == nKind)
				{
					return aData[n + 1];
				}
			}
		}
		return 1;
	}

	public static void clearGroups(int nSlot)
	{
		nQueued = 0;
	}

	// Queues an image group for loading
	public static void queueGroup(int nSlot, int nGroup)
	{
		for (int q = 0; q < nQueued; q++)
		{
			if (aQueue[q] == nGroup)
			{
				return;
			}
		}
		aQueue[nQueued++] = nGroup;
	}

	/**
	 * Loads the next missing image of the queued groups and tells whether group nGroup is
	 * complete.
	 */
	public static boolean loadGroup(int nSlot, int nGroup)
	{
		byte[] aData = aResources[nSlot];
		boolean bLoaded = false;
		// At most one image is loaded per call, which spreads loading over ticks. Callers repeat
		// the call until it returns true.
		for (int q = 0; q < nQueued && !bLoaded; q++)
		{
			for (int n = textIndex(0, aQueue[q]); n > 0 && aData[n] != 0 && !bLoaded; n += 2)
			{
				// bLoaded is set only by an entry that was still missing; images already loaded
				// are passed over in the same call.
				bLoaded = aImages[aData[n]] == null;
				getImage(aData[n]);
			}
		}
		for (int n = textIndex(0, nGroup); n > 0 && aData[n] != 0; n += 2)
		{
			if (aImages[aData[n]] == null)
			{
				return false;
			}
		}
		return true;
	}

	public static int groupSize(int nSlot, int nGroup)
	{
		int nCount = 0;
		for (int n = textIndex(0, nGroup); n > 0 && aResources[nSlot][n] != 0; n += 2)
		{
			nCount++;
		}
		return nCount;
	}

	public static void beginGroup(int nSlot, int nGroup)
	{
		nWalk = textIndex(0, nGroup);
	}

	// The offset of the group's next image id, or -1 after the last
	public static int nextGroupEntry(int nSlot, int nGroup)
	{
		// An empty group or the end marker ends the walk; beginGroup must come first.
		if (nWalk <= 0 || aResources[nSlot][nWalk] == 0)
		{
			return -1;
		}
		nWalk += 2;
		return nWalk - 2;
	}

	// Releases one image
	public static void releaseImage(byte nKind)
	{
		aImages[nKind] = null;
	}

	//
	// Application
	//
	public static String getAppProperty(String sKey, String sDefault)
	{
		String sValue = getMidlet().getAppProperty(sKey);
		return sValue != null ? sValue : sDefault;
	}

	public static MIDlet getMidlet()
	{
		return WinterGames.midlet;
	}

	public static String getRecordPrefix()
	{
		return "WinterGames";
	}

	public static void activateCheat()
	{
		GameScreen.demoMode = true;
	}

	public static int sqrt(int nValue)
	{
		if (nValue <= 0)
		{
			return 0;
		}
		// Newton's method on integers returns the floor of the root: sqrt(10) steps 10, 5, 3 and
		// returns 3.
		int nRoot = nValue;
		int nNext = (nRoot + 1) / 2;
		while (nNext < nRoot)
		{
			nRoot = nNext;
			nNext = (nRoot + nValue / nRoot) / 2;
		}
		return nRoot;
	}
}
