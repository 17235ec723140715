package pp2d.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A grid of character cells in a monospaced font with a keyboard cursor. Subclasses say what each
 * cell holds and take the characters typed into it.
 */
@SuppressWarnings("serial")
public abstract class CharacterGrid extends JComponent
{
	/**
	 * Pixel size of one cell.
	 */
	protected int fontWidth;
	protected int fontHeight;

	private int fontAscent;
	protected int cursorX;
	protected int cursorY;

	public static final Color BACKGROUND_COLOR = Color.WHITE;
	public static final Color CURSOR_COLOR = Color.BLUE;

	public CharacterGrid()
	{
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		FontMetrics metrics = getFontMetrics(getFont());
		fontWidth = metrics.charWidth('0');
		fontHeight = metrics.getHeight();
		fontAscent = metrics.getAscent();

		setOpaque(true);
		setFocusable(true);

		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
				setCursor((e.getX() - leftBorder()) / fontWidth, (e.getY() - topBorder()) / fontHeight);
			}
		});

		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_LEFT)
					setCursor(cursorX - 1, cursorY);
				else if(e.getKeyCode() == KeyEvent.VK_RIGHT)
					cursorRight();
				else if(e.getKeyCode() == KeyEvent.VK_UP)
					setCursor(cursorX, cursorY - 1);
				else if(e.getKeyCode() == KeyEvent.VK_DOWN)
					setCursor(cursorX, cursorY + 1);
			}

			public void keyTyped(KeyEvent e)
			{
				if(isEnabled() && cursorY < height())
					cellEdited(cursorX, cursorY, e.getKeyChar());
			}
		});
	}

	public int fontWidth()
	{
		return fontWidth;
	}

	public int fontHeight()
	{
		return fontHeight;
	}

	/**
	 * Pixel margin left and right of the cells.
	 */
	public int leftBorder()
	{
		return 4;
	}

	/**
	 * Pixel margin above and below the cells.
	 */
	public int topBorder()
	{
		return 2;
	}

	/**
	 * Moves the cursor to the given cell, kept inside the grid, and scrolls it into view.
	 */
	public void setCursor(int x, int y)
	{
		cursorX = Math.max(0, Math.min(x, width() - 1));
		cursorY = Math.max(0, Math.min(y, height() - 1));
		scrollTo(cursorX, cursorY);
		repaint();
	}

	public void cursorRight()
	{
		setCursor(cursorX + 1, cursorY);
	}

	/**
	 * Scrolls the enclosing viewport so that the given cell is visible.
	 */
	public void scrollTo(int x, int y)
	{
		scrollRectToVisible(new Rectangle(leftBorder() + x * fontWidth, topBorder() + y * fontHeight, fontWidth, fontHeight));
	}

	protected void paintComponent(Graphics g)
	{
		g.setColor(BACKGROUND_COLOR);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(getFont());

		// Only the rows and columns inside the clip are drawn.
		Rectangle clip = g.getClipBounds();
		int firstX = Math.max(0, (clip.x - leftBorder()) / fontWidth);
		int lastX = Math.min(width(), (clip.x + clip.width - leftBorder()) / fontWidth + 1);
		int firstY = Math.max(0, (clip.y - topBorder()) / fontHeight);
		int lastY = Math.min(height(), (clip.y + clip.height - topBorder()) / fontHeight + 1);

		for(int y = firstY; y < lastY; ++y)
		{
			for(int x = firstX; x < lastX; ++x)
			{
				int left = leftBorder() + x * fontWidth;
				int top = topBorder() + y * fontHeight;

				Color background = cellBackgroundColor(x, y);
				if(background != null)
				{
					g.setColor(background);
					g.fillRect(left, top, fontWidth, fontHeight);
				}

				g.setColor(cellForegroundColor(x, y));
				g.drawString(String.valueOf(cellContent(x, y)), left, top + fontAscent);

				if(x == cursorX && y == cursorY)
				{
					g.setColor(CURSOR_COLOR);
					g.drawRect(left, top, fontWidth - 1, fontHeight - 1);
				}
			}
		}
	}

	/**
	 * Number of cell columns.
	 */
	public abstract int width();

	/**
	 * Number of cell rows.
	 */
	public abstract int height();

	public abstract char cellContent(int x, int y);

	public abstract boolean cellEditable(int x, int y);

	public abstract Color cellForegroundColor(int x, int y);

	/**
	 * Null leaves the plain background.
	 */
	public abstract Color cellBackgroundColor(int x, int y);

	/**
	 * Called with a character typed while the cursor is on the given cell.
	 */
	public abstract void cellEdited(int x, int y, char newContent);
}
