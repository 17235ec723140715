/*
 * Shows a fixed table of processor registers and status flags, one per row: header text, a '|'
 * separator, a blank, then up to five hex digits. The row number alone picks the Registers field
 * and its bit width through registerBits, registerValue and setRegisterValue, so those three and
 * HEADERS must keep the same row order. Typing a hex digit rewrites one nibble of the chosen
 * field. After that, every change listener is run.
 */
package pp2d.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.util.LinkedList;

import pp2d.processor.Registers;

public class RegisterEditor extends CharacterGrid {

	private Registers content;
	private LinkedList<Runnable> changeListeners = new LinkedList<>();
	
	
	public static final int HEADER_SIZE = 15, SEPARATOR_SIZE = 1,  WHITESPACE_SIZE = 1;
	public static final int CONTENT_SIZE = 5;
	/**
	 * Rows 8 and 12 have empty headers and zero bits, so they show no digits and can't be edited.
	 */
	public static String[] HEADERS = {
			"Register 0", "Register 1", "Register 2", "Register 3", "Register 4", "Register 5", "Global Base", "Stack Pointer",
			"", "Instruction Ptr",
			"Interrupt Enable", "Stack limit",
			"",
			"Zero", "Negative", "Carry", "Overflow", "Execution"
	};
	public static final Color HEADER_COLOR = Color.BLUE;
	public static final Color SEPARATOR_COLOR = Color.GREEN.darker().darker();
	public static final Color DATA_COLOR = Color.BLACK;
	public static final Color DATA_COLOR_DISABLED = Color.GRAY;
	
	
	public RegisterEditor() {
		this(new Registers());
	}
	
	public RegisterEditor(Registers content) {
		this.content = content;
		setMinimumSize(new Dimension(width()*fontWidth + 2*leftBorder(), height()*fontHeight + 2*topBorder()));
		setPreferredSize(getMinimumSize());
		setCursor(0, 0);
	}
	
	public Registers content() {
		return content;
	}
	
	/**
	 * Replaces the displayed registers object without repainting or notifying listeners.
	 */
	public void setContent(Registers registers) {
		content = registers;
	}
	
	public void addChangeListener(Runnable runnable) {
		changeListeners.add(runnable);
	}
	
	public void removeChangeListener(Runnable runnable) {
		changeListeners.remove(runnable);
	}
	
	@Override
	public int width() {
		return HEADER_SIZE+SEPARATOR_SIZE+WHITESPACE_SIZE+CONTENT_SIZE;
	}
	
	@Override
	public int height() {
		return HEADERS.length;
	}

	@Override
	public char cellContent(int x, int y) {
		if (x < HEADER_SIZE) {
			if (y >= HEADERS.length) return ' ';
			if (x < HEADERS[y].length()) return HEADERS[y].charAt(x);
			else return ' ';
		}
		else if (x < HEADER_SIZE+SEPARATOR_SIZE) {
			return '|';
		}
		else if (x < HEADER_SIZE+SEPARATOR_SIZE+WHITESPACE_SIZE) {
			return ' ';
		}
		else {
			// digit counts from the right edge; width() is 22, so columns 17 to 21 are digits 4 to
			// 0. A 16-bit field shows four digits, and a one-bit flag shows only the last.
			int digit = width()-x-1;
			if (digit < 0) return ' ';
			if (digit*4 >= registerBits(y)) return ' ';
			
			String valueString = Integer.toHexString(registerValue(y));
			if (digit < valueString.length()) {
				return valueString.charAt(valueString.length() - digit -1);
			}
			else return '0';
		}
	}

	@Override
	public boolean cellEditable(int x, int y) {
		if (x < HEADER_SIZE+SEPARATOR_SIZE+WHITESPACE_SIZE) return false;
		else {
			int digit = width() - x - 1;
			return (digit*4 < registerBits(y));
		}
	}

	@Override
	public Color cellForegroundColor(int x, int y) {
		if (x < HEADER_SIZE) return HEADER_COLOR;
		else if (x < HEADER_SIZE+SEPARATOR_SIZE) return SEPARATOR_COLOR;
		else if (isEnabled()) return DATA_COLOR;
		else return DATA_COLOR_DISABLED;
	}

	@Override
	public Color cellBackgroundColor(int x, int y) {
		return null;
	}

	@Override
	public void cellEdited(int x, int y, char newContent) {
		if (!cellEditable(x, y)) return;
		
		int digitValue = "0123456789abcdef".indexOf(Character.toLowerCase(newContent));
		if (digitValue < 0) return;
		
		int digit = width()-x-1;
		
		int value = registerValue(y);
		value = (value & (~(0xF << (4*digit)))) | (digitValue << (4*digit));
		int nBits = registerBits(y);
		// The guard is needed because Java shifts by nBits mod 32, so 1<<32 would give a mask of
		// 0.
		if (nBits <32) value = value & ((1<<nBits) - 1);
		setRegisterValue(y, value);
		
		cursorRight();
		repaint();
		
		// Notify listeners of the change
		for (Runnable r : new LinkedList<Runnable>(changeListeners)) {
			r.run();
		}
	}
	
	private int registerBits(int y) {
		// Bit widths per row: 18 for the general registers and the instruction pointer, 16 for
		// interrupts, 18 for the shifted stack limit, 1 for each flag, and 0 for every other row.
		if (y < 8) return 18;
		else if (y == 9) return 18;
		else if (y == 10) return 16;
		else if (y == 11) return 18;
		else if (y >= 13 && y < 18) return 1;
		else return 0;
	}
	
	private int registerValue(int y) {
		if (y < 8) return content.generalPurpose[y];
		else if (y == 9) return content.instructionPointer;
		else if (y == 10) return content.interrupts;
		else if (y == 11) return content.stackLimit << 6;
		else if (y == 13) return content.statusZero ? 1 : 0;
		else if (y == 14) return content.statusNegative ? 1 : 0;
		else if (y == 15) return content.statusCarry ? 1 : 0;
		else if (y == 16) return content.statusOverflow ? 1 : 0;
		else if (y == 17) return content.statusExecution ? 1 : 0;
		else return 0;
	}
	
	private void setRegisterValue(int y, int value) {
		if (y < 8) {
			// Each store masks the value to its field's width again.
			content.generalPurpose[y] = value & 0x3FFFF;
		}
		else if (y == 9) {
			content.instructionPointer = value & 0x3FFFF;
		}
		else if (y == 10) {
			content.interrupts = (short)(value & 0xFFFF);
		}
		else if (y == 11) {
			// The stack limit keeps only the top 12 of its 18 shown bits, since it is displayed
			// shifted left by 6. Typing 'f' as the last digit of 0x00040 gives 0x4f, which stores
			// 1 and shows 0x00040 again.
			content.stackLimit = (short)((value >> 6) & 0xFFF);
		}
		else if (y == 13) {
			content.statusZero = value != 0;
		}
		else if (y == 14) {
			content.statusNegative = value != 0;
		}
		else if (y == 15) {
			content.statusCarry = value != 0;
		}
		else if (y == 16) {
			content.statusOverflow = value != 0;
		}
		else if (y == 17) {
			content.statusExecution = value != 0;
		}
	}
	
}
