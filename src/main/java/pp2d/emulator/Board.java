package pp2d.emulator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.atomic.AtomicIntegerArray;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * GUI for the board-based emulator
 */
public class Board extends JFrame implements ActionListener, ChangeListener, WindowListener
{
	// LED output columns
	private OutputLed outputs[] = new OutputLed[8];

	// Seven-segment displays
	private SevenSegment displays[] = new SevenSegment[6];

	// Potmeter
	private JSlider potmeter;
	private JTextField potmeterValue;

	// Bottom LEDs & switches
	private OutputLed leds[] = new OutputLed[3];
	private JSlider switches[] = new JSlider[3];

	// Input switches
	private JToggleButton inputs[] = new JToggleButton[8];

	// Reset button
	private JButton reset;

	private CPU cpu;
	private Timer renderTimer;

	/**
	 * Per display: -1 while its digit is selected, a future time in ms at which to blank it, or 0
	 * once blanked.
	 */
	private long displayCooldownTimes[] = new long[displays.length];

	/**
	 * Cached values of chip outputs
	 */
	volatile private int outputValues = 0;
	volatile private int ledValues = 0;
	volatile private int displayValue = 0;
	/**
	 * Last pattern written to each display by setDisplay. It is kept until the next frame shows it
	 * and is then reset to -1, so a digit selected only between two frames still lights. The CPU
	 * thread writes it while frames read it, so its elements are atomic.
	 */
	private AtomicIntegerArray displaySegments = new AtomicIntegerArray(displays.length);

	/**
	 * Display cooldown duration in milliseconds.
	 * 
	 * This introduces a delay before clearing any display. If a segment was set
	 * to 0 in only one tick, or for a shorter multiple of this cooldown time,
	 * it will not actually display.
	 */
	final public static int DISPLAY_COOLDOWN = 50;

	/**
	 * Initializes board gui.
	 * 
	 */
	public Board()
	{
		super("Practicumprocessor Emulator");

		// A row with 8 output leds
		JPanel outputRow = new JPanel();
		outputRow.setLayout(new BoxLayout(outputRow, BoxLayout.X_AXIS));
		// Filled from 7 down to 0 so bit 7 sits leftmost, while the array index stays equal to the
		// bit number.
		for (int i = 7; i >= 0; --i)
		{
			outputs[i] = new OutputLed(i, 50, 30);
			outputRow.add(outputs[i]);
		}
		outputRow.add(Box.createHorizontalGlue());

		// A row with 6 seven-segment displays
		JPanel displayRow = new JPanel();
		displayRow.setLayout(new BoxLayout(displayRow, BoxLayout.X_AXIS));
		for (int i = 5; i >= 0; --i)
		{
			displays[i] = new SevenSegment();
			displayRow.add(displays[i]);
		}

		// A row with a potmeter and a value box
		JPanel potmeterRow = new JPanel();
		potmeterRow.setLayout(new BorderLayout());
		// Range 0 to 255, one byte.
		potmeter = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);
		potmeter.setMajorTickSpacing(15);
		potmeter.setPaintTicks(true);
		potmeter.addChangeListener(this);
		potmeterRow.add(potmeter, BorderLayout.CENTER);
		potmeterValue = new JTextField(3);
		potmeterValue.setText(Integer.toString(potmeter.getValue()));
		potmeterValue.setEditable(false);
		potmeterRow.add(potmeterValue, BorderLayout.EAST);

		// Group the seven-segment displays and the potmeter in one column
		JPanel innerColumn = new JPanel();
		innerColumn.setLayout(new BoxLayout(innerColumn, BoxLayout.Y_AXIS));
		innerColumn.add(displayRow);
		innerColumn.add(potmeterRow);

		// Group the bottom row of LEDs and switches
		JPanel innerRow = new JPanel();
		innerRow.setLayout(new BoxLayout(innerRow, BoxLayout.X_AXIS));
		innerRow.add(innerColumn);
		for (int i = 2; i >= 0; --i)
		{
			JPanel column = new JPanel();
			column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
			leds[i] = new OutputLed(i, 30, 20);
			column.add(leds[i]);
			switches[i] = new JSlider(JSlider.VERTICAL, 0, 1, 0);
			switches[i].setMajorTickSpacing(1);
			switches[i].setSnapToTicks(true);
			switches[i].setPreferredSize(new Dimension((int) switches[i].getPreferredSize().getWidth(),
					(int) potmeterValue.getPreferredSize().getHeight()));
			switches[i].addChangeListener(this);
			column.add(switches[i]);
			innerRow.add(column);
		}

		// A row with the input switches
		JPanel inputRow = new JPanel();
		inputRow.setLayout(new BoxLayout(inputRow, BoxLayout.X_AXIS));
		for (int i = 7; i >= 0; --i)
		{
			inputs[i] = new JToggleButton(Integer.toString(i));
			inputs[i].setPreferredSize(new Dimension(45, 45));
			inputs[i].setMinimumSize(inputs[i].getPreferredSize());
			inputs[i].setMaximumSize(inputs[i].getPreferredSize());
			inputs[i].addChangeListener(this);
			inputRow.add(inputs[i]);
		}
		inputRow.add(Box.createHorizontalGlue());
		JPanel resetColumn = new JPanel();
		resetColumn.setLayout(new BoxLayout(resetColumn, BoxLayout.Y_AXIS));
		reset = new JButton("Reset");
		reset.addActionListener(this);
		resetColumn.add(Box.createVerticalGlue());
		resetColumn.add(reset);
		inputRow.add(resetColumn);

		// Assemble all previous blocks into one panel
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(outputRow);
		getContentPane().add(innerRow);
		getContentPane().add(inputRow);

		// Finish specifying layout
		this.pack();
		this.addWindowListener(this);

		// Start the hardware emulator
		cpu = new CPU(this);

		// Start the board draw timer
		renderTimer = new Timer(10, this);
		// Redraws every 10 ms on the Swing event thread. The setters below only store values, and
		// painting happens on these ticks.
		renderTimer.start();
	}

	/**
	 * @return the cpu
	 */
	public CPU cpu()
	{
		return cpu;
	}

	/**
	 * Callback for the reset button and the render timer: resets the cpu or
	 * draws the current outputs & displays.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == reset)
		{
			cpu.reset();
		}
		else if (e.getSource() == renderTimer)
		{
			renderOutputs();
		}
	}

	/**
	 * Draws one frame from the cached values. Each volatile is read once so that all lamps and
	 * displays in a frame come from one snapshot while the CPU keeps writing.
	 */
	private void renderOutputs()
	{
		// Grab volatiles once
		int outputValues = this.outputValues;
		int ledValues = this.ledValues;
		int displayValue = this.displayValue;

		// Draw lamps
		for (int i = 0; i < outputs.length; ++i)
			outputs[i].setStatus((outputValues & (1 << i)) != 0);
		for (int i = 0; i < leds.length; ++i)
			leds[i].setStatus((ledValues & (1 << i)) != 0);

		// Set displays
		long time = System.currentTimeMillis();
		// displayValue packs the segment pattern in bits 0-7 and the selected-digit mask in bits
		// 8-13. For example, 0x053F shows pattern 0x3F on displays 0 and 2.
		int segment = displayValue & 0xFF;
		int digit = (displayValue >> 8) & 0x3F;
		for (int i = 0; i < displays.length; ++i)
		{
			int displaySegment = displaySegments.get(i);
			if ((digit & (1 << i)) != 0)
			{
				// Selected now: show it and mark it as driven, with no cooldown running.
				displays[i].setContent(segment);
				displayCooldownTimes[i] = -1;
			}
			else if (displaySegment >= 0)
			{
				// Written since the last frame but no longer selected: show that pattern once and
				// start the cooldown.
				displays[i].setContent(displaySegment);
				// Only if no new pattern was latched since it was read above.
				displaySegments.compareAndSet(i, displaySegment, -1);
				displayCooldownTimes[i] = time + DISPLAY_COOLDOWN;
			}
			else if (displayCooldownTimes[i] == -1)
			{
				// Just deselected: keep the pattern for DISPLAY_COOLDOWN ms before blanking.
				displayCooldownTimes[i] = time + DISPLAY_COOLDOWN;
			}
			else if (displayCooldownTimes[i] > 0 && displayCooldownTimes[i] < time)
			{
				// Cooldown expired: blank it. A value of 0 stops further checks until the digit is
				// driven again.
				displays[i].setContent(0);
				displayCooldownTimes[i] = 0;
			}
		}
	}

	/**
	 * Callback for any ChangeEvent: relays a user slide action to the hardware
	 * emulator threads.
	 */
	public void stateChanged(ChangeEvent e)
	{
		// Potmeter?
		if (e.getSource() == potmeter)
		{
			int value = potmeter.getValue();
			potmeterValue.setText(Integer.toString(value));
			cpu.setPotmeter(value);
			return;
		}

		// Any switch?
		for (int i = 0; i < switches.length; ++i)
			if (e.getSource() == switches[i])
			{
				// Determine new value for all switches
				int switchValues = 0;
				// Rebuild the full mask from all switches, with bit j set when switch j is at 1.
				for (int j = 0; j < switches.length; ++j)
					if (switches[j].getValue() != 0) switchValues |= (1 << j);
				cpu.setSwitches(switchValues);
				return;
			}

		// Input switch?
		int inputValues = 0;
		// Anything else is an input toggle. The whole mask is rebuilt, with bit i taken from
		// toggle i.
		for (int i = 0; i < inputs.length; ++i)
			if (inputs[i].isSelected()) inputValues |= (1 << i);
		cpu.setInputs(inputValues);
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
	}

	/**
	 * Hides and disposes the frame, then stops the emulator through cpu.destroy().
	 */
	public void windowClosing(WindowEvent e)
	{
		setVisible(false);
		dispose();
		cpu.destroy();
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}

	/**
	 * Updates output led caches
	 * 
	 * @param values
	 */
	public void setOutputs(int values)
	{
		// Only stores the mask. Bit i drives outputs[i] on the next render tick.
		outputValues = values;
	}

	/**
	 * Updates led caches
	 * 
	 * @param values
	 */
	public void setLeds(int values)
	{
		// Bits 0-2 drive the three bottom leds, and higher bits are not shown.
		ledValues = values;
	}

	/**
	 * Updates display caches
	 * 
	 * @param digit specifies which displays
	 * @param segment specifies the segment pattern
	 * 
	 */
	public void setDisplay(int digit, int segment)
	{
		// Same packing that renderOutputs reads, so digit bits above 5 and segment bits above 7
		// are dropped. Each selected display also latches the pattern so that short selections are
		// not lost.
		for (int i = 0; i < displays.length; ++i)
			if ((digit & (1 << i)) != 0) displaySegments.set(i, segment);
		displayValue = (segment & 0xFF) | ((digit & 0x3F) << 8);
	}
}
