package pp2d.emulator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * A graphical representation of an output led
 * 
 */
public class OutputLed extends JPanel
{
	private int number;
	private boolean enabled = false;
	private int diameter;

	// Colors to draw enabled and disabled leds in
	public static final Color COLOR_ON = Color.GREEN;
	public static final Color COLOR_OFF = Color.GREEN.darker().darker();

	// Margin within panel to draw actual lamp
	public static final int margin = 3;

	/**
	 * Instantiates the widget
	 * 
	 * @param number the index number of this led
	 * @param size the lamp diameter
	 * @param fontSize the font size to use
	 */
	public OutputLed(int number, int size, int fontSize)
	{
		this.number = number;
		diameter = size;

		// Fixed size is the diameter plus a margin on both sides, so size 50 gives a 56x56 panel.
		// Equal minimum and maximum sizes keep BoxLayout from stretching it.
		this.setPreferredSize(new Dimension(diameter + 2 * margin, diameter + 2 * margin));
		this.setMinimumSize(this.getPreferredSize());
		this.setMaximumSize(this.getPreferredSize());
		this.setForeground(Color.BLACK);
		this.setFont(this.getFont().deriveFont((float) fontSize));
	}

	/**
	 * Sets the enabled or disabled status for this led
	 * @param enabled lit if led is enabled
	 */
	public void setStatus(boolean enabled)
	{
		this.enabled = enabled;
		repaint();
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g)
	{
		g.setFont(this.getFont());

		// Clear background
		g.setColor(this.getBackground());
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// Fill lamp
		if (this.enabled)
			g.setColor(COLOR_ON);
		else
			g.setColor(COLOR_OFF);
		g.fillOval(margin, margin, diameter, diameter);

		// Show bit number
		g.setColor(this.getForeground());
		String numberString = Integer.toString(number);
		Rectangle2D bounds = g.getFontMetrics().getStringBounds(numberString, g);
		// Centres the number. x is half the spare width, and y adds the ascent because drawString
		// takes the baseline.
		g.drawString(numberString,
			(int) ((this.getWidth() - bounds.getWidth()) / 2),
			(int) ((this.getHeight() - bounds.getHeight()) / 2) + g.getFontMetrics().getAscent());
	}
}
