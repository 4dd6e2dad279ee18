package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  The layout toolkit                //
////////////////////////////////////////
public class Layer
{
	// Kinds of layer
	static final int ROW = 0, STACK = 1, OVERLAY = 2, BREAK = 3, LABEL = 4, ITEM = 5;

	// Set by refresh: the next paint lays the tree out again
	static private boolean bDirty = false;

	public boolean visible = true;
	public int left, top;       // position of the content, inside the margins
	public Item item;           // the sprite of an item layer

	private int nKind;
	private int nWidth, nHeight;
	private int nText, nFont;
	private int nMode;          // 1: takes no room while hidden
	private int nMarginLeft, nMarginRight, nMarginTop, nMarginBottom;
	private int nBoxX, nBoxY, nBoxW, nBoxH;
	private Layer parent;
	private Vector aChildren = new Vector();

	protected Layer(int nNewKind)
	{
		nKind = nNewKind;
	}

	//
	// Building the tree
	//
	public static Layer createLayer(int x, int y, int w, int h)
	{
		// The root takes the box it is given. Only place() sizes the layers below it.
		Layer root = new Layer(OVERLAY);
		root.nBoxX = x;
		root.nBoxY = y;
		root.nBoxW = w;
		root.nBoxH = h;
		bDirty = true;
		return root;
	}

	public static void clearLayers()
	{
		// Clears only the relayout flag; existing trees are untouched.
		bDirty = false;
	}

	protected static Layer add(Layer parent, Layer child)
	{
		child.parent = parent;
		parent.aChildren.addElement(child);
		bDirty = true;
		return child;
	}

	// Children side by side
	public static Layer addRow(Layer parent)
	{
		return add(parent, new Layer(ROW));
	}

	// Children one under another
	public static Layer addStack(Layer parent)
	{
		return add(parent, new Layer(STACK));
	}

	// A table cell is a list of its own
	public static Layer addCell(Layer parent)
	{
		return addStack(parent);
	}

	// Children over one another
	public static Layer addOverlay(Layer parent)
	{
		return add(parent, new Layer(OVERLAY));
	}

	// A gap that takes the room its neighbours leave; it may hold children
	public static Layer addBreak(Layer parent)
	{
		return add(parent, new Layer(BREAK));
	}

	public static Layer addLabel(Layer parent, int nTextId)
	{
		Layer label = add(parent, new Layer(LABEL));
		label.setText(112, nTextId);
		return label;
	}

	public static Layer addItem(Layer parent, Item newItem)
	{
		Layer layer = add(parent, new Layer(ITEM));
		layer.item = newItem;
		return layer;
	}

	public static Layer addImage(Layer parent, int nKind)
	{
		return addItem(parent, new Item(nKind));
	}

	public void dismiss()
	{
		parent.aChildren.removeElement(this);
		bDirty = true;
	}

	//
	// Settings
	//
	public void setText(int nTable, int nTextId)
	{
		nText = Platform.textIndex(nTable, nTextId);
	}

	public void setTextOffset(int nTextOffset)
	{
		nText = nTextOffset;
	}

	// The font slot of a label
	public void setStyle(int nSlot)
	{
		nFont = nSlot;
	}

	public void setLayout(int nNewMode)
	{
		nMode = nNewMode;
	}

	public void setMargins(int nLeft, int nRight, int nTop, int nBottom)
	{
		nMarginLeft = nLeft;
		nMarginRight = nRight;
		nMarginTop = nTop;
		nMarginBottom = nBottom;
	}

	// Room left under the layer
	public void setGap(int nGap)
	{
		nMarginBottom = nGap;
	}

	public int getWidth()
	{
		return nWidth;
	}

	public int getHeight()
	{
		return nHeight;
	}

	//
	// Layout
	//
	public void refresh()
	{
		bDirty = true;
	}

	// Lays out the whole tree inside its root's box
	public void relayout()
	{
		Layer root = this;
		while (root.parent != null)
		{
			root = root.parent;
		}
		root.measure();
		// A root's box comes from createLayer, and every other layer's box comes from its parent
		// in place().
		root.place(root.nBoxX, root.nBoxY, root.nBoxW, root.nBoxH);
		bDirty = false;
	}

	private boolean isCollapsed()
	{
		return !visible && nMode == 1;
	}

	private boolean isContainer()
	{
		return nKind == ROW || nKind == STACK || nKind == BREAK;
	}

	private int outerWidth()
	{
		return isCollapsed() ? 0 : nWidth + nMarginLeft + nMarginRight;
	}

	private int outerHeight()
	{
		return isCollapsed() ? 0 : nHeight + nMarginTop + nMarginBottom;
	}

	// Sets the natural size of the content
	private void measure()
	{
		// Natural size. A label uses its text, an item uses its sprite, and containers add up
		// their children's outer sizes.
		nWidth = 0;
		nHeight = 0;
		if (nKind == LABEL)
		{
			Platform.selectFontSet(nFont);
			nWidth = Platform.textWidth(nText);
			nHeight = Platform.fontHeight(nFont);
		}
		else if (nKind == ITEM)
		{
			nWidth = item.width;
			nHeight = item.height;
		}
		for (int i = 0; i < aChildren.size(); i++)
		{
			Layer child = (Layer) aChildren.elementAt(i);
			child.measure();
			if (nKind == ROW)
			{
				nWidth += child.outerWidth();
				nHeight = Math.max(nHeight, child.outerHeight());
			}
			else if (nKind == OVERLAY)
			{
				nWidth = Math.max(nWidth, child.outerWidth());
				nHeight = Math.max(nHeight, child.outerHeight());
			}
			else
			{
				// STACK and BREAK put their children one under another.
				nWidth = Math.max(nWidth, child.outerWidth());
				nHeight += child.outerHeight();
			}
		}
	}

	// Places the layer in the box x, y, w, h, which includes its margins
	private void place(int x, int y, int w, int h)
	{
		left = x + nMarginLeft;
		top = y + nMarginTop;
		// From here on, nWidth and nHeight hold the given size, not the natural one, until the
		// next measure.
		nWidth = w - nMarginLeft - nMarginRight;
		nHeight = h - nMarginTop - nMarginBottom;

		// The room that is left goes to the breaks, shared evenly
		int nBreaks = 0;
		int nUsed = 0;
		for (int i = 0; i < aChildren.size(); i++)
		{
			Layer child = (Layer) aChildren.elementAt(i);
			nBreaks += child.nKind == BREAK ? 1 : 0;
			nUsed += nKind == ROW ? child.outerWidth() : child.outerHeight();
		}
		// The spare room can be negative; breaks then get nothing and the children run past the
		// box.
		int nSpare = (nKind == ROW ? nWidth : nHeight) - nUsed;
		int nPos = nKind == ROW ? left : top;
		for (int i = 0; i < aChildren.size(); i++)
		{
			Layer child = (Layer) aChildren.elementAt(i);
			int nShare = 0;
			if (child.nKind == BREAK && nSpare > 0)
			{
				// This splits the room evenly, and the remainder goes to the later breaks: 10
				// pixels over 3 breaks gives 3, 3 and 4.
				nShare = nSpare / nBreaks;
				nSpare -= nShare;
				nBreaks--;
			}
			int cw = child.outerWidth();
			int ch = child.outerHeight();
			if (nKind == ROW)
			{
				// Side by side, centred in the row's height
				ch = child.nKind == BREAK ? nHeight : ch;
				child.place(nPos, top + (nHeight - ch) / 2, cw + nShare, ch);
				nPos += cw + nShare;
			}
			else if (nKind == OVERLAY)
			{
				// Containers fill the box, the rest keep their size
				if (child.isContainer())
				{
					child.place(left, top, nWidth, nHeight);
				}
				else
				{
					child.place(left, top, cw, ch);
				}
			}
			else
			{
				// One under another; containers take the full width, the rest are centred
				if (child.isContainer())
				{
					child.place(left, nPos, nWidth, ch + nShare);
				}
				else
				{
					child.place(left + (nWidth - cw) / 2, nPos, cw, ch);
				}
				nPos += ch + nShare;
			}
		}
	}

	public void paint(Graphics g)
	{
		if (bDirty)
		{
			// relayout lays out only this layer's own tree, but clears the flag that all trees
			// share.
			relayout();
		}
		paintTree(g);
	}

	private void paintTree(Graphics g)
	{
		// A hidden layer hides its whole subtree, yet keeps its room unless its layout mode is 1.
		if (!visible)
		{
			return;
		}
		if (nKind == LABEL)
		{
			Platform.selectFontSet(nFont);
			Platform.drawText(g, nText, left, top, Graphics.TOP | Graphics.LEFT);
		}
		else if (nKind == ITEM)
		{
			item.setPosition(left, top);
			item.paint(g);
		}
		for (int i = 0; i < aChildren.size(); i++)
		{
			((Layer) aChildren.elementAt(i)).paintTree(g);
		}
	}
}
