/*
 * Shows a stack region one word per row, as a five-digit hex address, a '|' separator and a
 * five-digit hex word. Row y stands for address baseAddress+y. Rows whose address is at or above
 * the stack pointer count as editable and are drawn in the used color, the rest in gray.
 * movePointer updates the pointer and scrolls its row into view.
 */
package pp2d.gui;

import java.awt.Color;
import java.awt.Dimension;

public class StackEditor extends CharacterGrid {

	private int[] data;
	private int baseAddress;
	private int stackPointer;
	
	public static final int ADDRESS_SIZE = 5;
	public static final int SEPARATOR_SIZE = 1;
	public static final int WORD_SIZE = 5;
	
	public static final Color ADDRESS_COLOR = Color.RED;
	public static final Color SEPARATOR_COLOR = Color.GREEN.darker().darker();
	public static final Color USED_DATA_COLOR = Color.BLACK;
	public static final Color UNUSED_DATA_COLOR = Color.GRAY;
	
	public StackEditor() {
		this(new int[0], 0, 0);
	}
	
	public StackEditor(int[] data, int baseAddress, int stackPointer) {
		this.data = data;
		this.baseAddress = baseAddress;
		this.stackPointer = stackPointer;
	}
	
	public int[] data() {
		return data;
	}
	
	public int baseAddress() {
		return baseAddress;
	}
	
	public int stackPointer() {
		return stackPointer;
	}
	
	public void setData(int[] data, int baseAddress) {
		this.data = data;
		this.baseAddress = baseAddress;
		setPreferredSize(new Dimension(width()*fontWidth + 2*leftBorder(), height()*fontHeight + 2*topBorder()));
		setMinimumSize(getPreferredSize());
		repaint();
	}
	
	public void movePointer(int stackPointer) {
		this.stackPointer = stackPointer;
		// A pointer outside the shown range scrolls to the nearest end: below the base to row 0,
		// past the end to row data.length. With base 0x100 and pointer 0x120, the view goes to row
		// 0x20.
		if (stackPointer < baseAddress) {
			scrollTo(ADDRESS_SIZE + SEPARATOR_SIZE, 0);
		}
		else if (stackPointer >= baseAddress+data.length) {
			scrollTo(ADDRESS_SIZE + SEPARATOR_SIZE, data.length);
		}
		else scrollTo(ADDRESS_SIZE + SEPARATOR_SIZE, stackPointer-baseAddress);
		repaint();
	}
	
	@Override
	public int width() {
		return ADDRESS_SIZE + SEPARATOR_SIZE + WORD_SIZE;
	}
	
	@Override
	public int height() {
		return data.length;
	}

	@Override
	public char cellContent(int x, int y) {
		if (x < ADDRESS_SIZE) {
			if (y >= data.length) return ' ';
			
			int address = baseAddress + y;
			String addressString = Integer.toHexString(address);
			int digit = ADDRESS_SIZE-x-1;
			if (digit < addressString.length()) return addressString.charAt(addressString.length() - digit - 1);
			else return '0';
		}
		else if (x < ADDRESS_SIZE + SEPARATOR_SIZE) {
			return '|';
		}
		else {
			if (y >= data.length) return ' ';
			int word = data[y];
			String wordString = Integer.toHexString(word);
			// width() is 11, so columns 6 to 10 are digits 4 to 0 of the word.
			int digit = width()-x-1;
			if (digit < 0) return ' ';
			else if (digit < wordString.length()) return wordString.charAt(wordString.length() - digit - 1);
			else return '0';
		}
	}

	@Override
	public boolean cellEditable(int x, int y) {
		// Data cells are editable only when their address is at or above the stack pointer; with
		// pointer 0x120 and base 0x100, row 0x1f is not.
		if (x < ADDRESS_SIZE + SEPARATOR_SIZE) return false;
		else return baseAddress+y >= stackPointer;
	}

	@Override
	public Color cellForegroundColor(int x, int y) {
		if (x < ADDRESS_SIZE) return ADDRESS_COLOR;
		else if (x < ADDRESS_SIZE + SEPARATOR_SIZE) return SEPARATOR_COLOR;
		else {
			if (isEnabled()) return (cellEditable(x, y)) ? USED_DATA_COLOR : UNUSED_DATA_COLOR;
			else return UNUSED_DATA_COLOR;
		}
	}

	@Override
	public Color cellBackgroundColor(int x, int y) {
		return null;
	}

	@Override
	public void cellEdited(int x, int y, char newContent) {
		if (x < ADDRESS_SIZE + SEPARATOR_SIZE) return;
		int digitValue = "0123456789abcdef".indexOf(Character.toLowerCase(newContent));
		if (digitValue < 0) return;
		
		int digit = width() - x - 1;
		
		// Swaps in the typed nibble, then masks to 18 bits, so the leading digit holds only 0 to
		// 3.
		data[y] = (data[y] & (~(0xF << (4*digit)))) | (digitValue << (4*digit));
		data[y] &= 0x3FFFF;
		
		cursorRight();
		repaint();
	}
	
}
