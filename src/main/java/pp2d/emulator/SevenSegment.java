/*
 * Draws one seven-segment digit from an eight-bit mask stored by setContent, which then requests a
 * repaint. Each paint clears the panel, draws all segments in a brighter shade of the background
 * so unlit ones stay faintly visible, then overdraws the set bits in the red foreground. Bits 0 to
 * 6 are the bars and bit 7 the dot.
 */
package pp2d.emulator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Widget that emulates a 7-segment display.
 * 
 */
public class SevenSegment extends JPanel
{	
	/**
	 * Bits above 7 are never drawn; 0 leaves every segment unlit.
	 */
	private int content;

	public SevenSegment(){
		this.setForeground(Color.RED);
		this.setPreferredSize(new Dimension(50, 74));
		this.setMinimumSize(this.getPreferredSize());
		this.setMaximumSize(this.getPreferredSize());
	}
	
    public void setContent(int content)
    {
    	this.content = content;
        repaint();
    }

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g)
	{
		// Clear background
		g.setColor(this.getBackground());
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		// Blank out all
		g.setColor(this.getBackground().brighter());
		// A full mask draws every segment as the unlit outline.
		drawSegments(g, 0xFF);
			
		// Fill segments
		g.setColor(this.getForeground());
		drawSegments(g, content);
	}
	
	private void drawSegments(Graphics g, int segments)
	{
		if ((segments & (1 << 0)) != 0) g.fillRect( 4, 34, 36,  6); // center
		if ((segments & (1 << 1)) != 0) g.fillRect( 4,  4,  6, 36); // nw
		if ((segments & (1 << 2)) != 0) g.fillRect( 4, 34,  6, 36); // sw
		if ((segments & (1 << 3)) != 0) g.fillRect( 4, 64, 36,  6); // south
		if ((segments & (1 << 4)) != 0) g.fillRect(34, 34,  6, 36); // se
		if ((segments & (1 << 5)) != 0) g.fillRect(34,  4,  6, 36); // ne
		if ((segments & (1 << 6)) != 0) g.fillRect( 4,  4, 36,  6); // north
		if ((segments & (1 << 7)) != 0) g.fillOval (42, 64,  6,  6); // dot
	}
}
