package pp2d.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Vector;

import pp2d.processor.Instruction;

/**
 * Read-only view of the disassembly, one instruction per row: zero-padded address, separator, the
 * instruction's words in hex, then its disassembly. The row at the instruction pointer and the
 * rows with a breakpoint are marked.
 */
@SuppressWarnings("serial")
public class CodeViewer extends CharacterGrid
{
	private Vector<Instruction> code = new Vector<Instruction>();
	private HashSet<Integer> breakpoints = new HashSet<Integer>();
	private int instructionPointer = -1;
	private int width;

	public static final int ADDRESS_SIZE = 5;
	public static final int SEPARATOR_SIZE = 1;
	public static final int WORD_SIZE = 5;
	/**
	 * Columns before the disassembly: address, separator, then two words with a gap after each.
	 */
	public static final int DISASSEMBLY_START = ADDRESS_SIZE + SEPARATOR_SIZE + 2 * (WORD_SIZE + 1);

	public static final Color ADDRESS_COLOR = Color.RED;
	public static final Color SEPARATOR_COLOR = Color.GREEN.darker().darker();
	public static final Color WORD_COLOR = Color.GRAY;
	public static final Color DISASSEMBLY_COLOR = Color.BLACK;
	public static final Color INSTRUCTION_POINTER_COLOR = Color.YELLOW;
	public static final Color BREAKPOINT_COLOR = Color.PINK;

	public CodeViewer(final Debugger debugger)
	{
		setCode(null, 0);

		// The first click of a double-click has already put the cursor on the row.
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
					debugger.toggleBreakpoint();
			}
		});
	}

	/**
	 * Shows the given instructions, the first at baseAddress. Null clears the view. A new program
	 * starts without breakpoints.
	 */
	public void setCode(Vector<Instruction> code, int baseAddress)
	{
		this.code = (code == null) ? new Vector<Instruction>() : code;
		clearBreakpoints();

		width = DISASSEMBLY_START;
		int address = baseAddress;
		for(Instruction instruction: this.code)
		{
			instruction.address = address;
			address += instruction.size;
			width = Math.max(width, DISASSEMBLY_START + instruction.disassembly.length());
		}

		setPreferredSize(new Dimension(width() * fontWidth + 2 * leftBorder(), height() * fontHeight + 2 * topBorder()));
		setCursor(0, 0);
	}

	/**
	 * Marks the row of the instruction at the given address and scrolls to it; -1 clears the mark.
	 */
	public void setInstructionPointer(int address)
	{
		instructionPointer = address;
		for(int y = 0; y < code.size(); ++y)
			if(code.get(y).address == address)
				scrollTo(0, y);
		repaint();
	}

	/**
	 * The address of the instruction under the cursor, or -1 when there is none.
	 */
	public int selectedAddress()
	{
		if(cursorY >= code.size())
			return -1;
		return code.get(cursorY).address;
	}

	/**
	 * Returns true when the address had a breakpoint, which is now cleared, and false when one is
	 * now set.
	 */
	public boolean toggleBreakpoint(int address)
	{
		boolean had = !breakpoints.add(address);
		if(had)
			breakpoints.remove(address);
		repaint();
		return had;
	}

	/**
	 * Removes every breakpoint mark.
	 */
	public void clearBreakpoints()
	{
		breakpoints.clear();
		repaint();
	}

	@Override
	public int width()
	{
		return width;
	}

	@Override
	public int height()
	{
		return code.size();
	}

	@Override
	public char cellContent(int x, int y)
	{
		if(y >= code.size())
			return ' ';
		Instruction instruction = code.get(y);

		if(x < ADDRESS_SIZE)
			return hexDigit(instruction.address, ADDRESS_SIZE - x - 1);
		else if(x < ADDRESS_SIZE + SEPARATOR_SIZE)
			return '|';
		else if(x < DISASSEMBLY_START)
		{
			int word = (x - ADDRESS_SIZE - SEPARATOR_SIZE) / (WORD_SIZE + 1);
			int digit = ADDRESS_SIZE + SEPARATOR_SIZE + word * (WORD_SIZE + 1) + WORD_SIZE - x - 1;
			// The gap after a word, and the second word of a one-word instruction, are blank.
			if(digit < 0 || word >= instruction.size)
				return ' ';
			return hexDigit((word == 0) ? instruction.opcode : instruction.argument, digit);
		}
		String text = instruction.disassembly;
		return (x - DISASSEMBLY_START < text.length()) ? text.charAt(x - DISASSEMBLY_START) : ' ';
	}

	/**
	 * Hex digit number digit of value, counted from the right.
	 */
	private static char hexDigit(int value, int digit)
	{
		return Character.forDigit((value >> (4 * digit)) & 15, 16);
	}

	@Override
	public boolean cellEditable(int x, int y)
	{
		return false;
	}

	@Override
	public Color cellForegroundColor(int x, int y)
	{
		if(x < ADDRESS_SIZE)
			return ADDRESS_COLOR;
		else if(x < ADDRESS_SIZE + SEPARATOR_SIZE)
			return SEPARATOR_COLOR;
		else if(x < DISASSEMBLY_START)
			return WORD_COLOR;
		return DISASSEMBLY_COLOR;
	}

	@Override
	public Color cellBackgroundColor(int x, int y)
	{
		if(y >= code.size())
			return null;
		int address = code.get(y).address;
		if(address == instructionPointer)
			return INSTRUCTION_POINTER_COLOR;
		if(breakpoints.contains(address))
			return BREAKPOINT_COLOR;
		return null;
	}

	@Override
	public void cellEdited(int x, int y, char newContent)
	{
		// The code is read-only.
	}
}
