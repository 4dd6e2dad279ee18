package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

////////////////////////////////////////
//  A sprite: one frame of an image   //
////////////////////////////////////////
public class Item
{
	public int value = 0;          // frame index
	public int x = 0, y = 0;
	public int width, height;      // size of one frame
	private int nKind;

	public Item(int nKind)
	{
		setKind(nKind);
	}

	/**
	 * The image of a kind is a row of equal frames; the frame count comes with the image group.
	 */
	public void setKind(int nNewKind)
	{
		nKind = nNewKind;
		Image image = Platform.getImage(nKind);
		// Integer division: pixels left over at the right of the image never show.
		width = image.getWidth() / Platform.frameCount(nKind);
		height = image.getHeight();
	}

	public void setPosition(int nX, int nY)
	{
		x = nX;
		y = nY;
	}

	public void paint(Graphics g)
	{
		// value picks the frame's column: frame 2 of 16-pixel frames starts at x 32. It must stay
		// below the kind's frame count.
		g.drawRegion(Platform.getImage(nKind), value * width, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
