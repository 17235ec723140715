/*
 * Shows an int array as a hex memory dump: each row has a five-digit address, a '|' separator,
 * then five-digit hex words, each followed by one blank column. The cell callbacks turn a column
 * and row into a word index and a digit within that word. Typing a hex digit rewrites that nibble
 * in the data array in place. setWidth picks the number of words per row, and height() divides by
 * it, so that count must be set before any sizing or drawing.
 */
package pp2d.gui;

import java.awt.Color;
import java.awt.Dimension;

public class MemoryEditor extends CharacterGrid {

	private int data[];
	private int baseAddress;
	private int wordsPerLine;
	
	
	public static final int ADDRESS_SIZE = 5;
	public static final int SEPARATOR_SIZE = 1;
	public static final int WORD_SIZE = 5;
	
	public static final Color ADDRESS_COLOR = Color.RED;
	public static final Color SEPARATOR_COLOR = Color.GREEN.darker().darker();
	public static final Color DATA_COLOR = Color.BLACK;
	public static final Color DATA_COLOR_DISABLED = Color.GRAY;
	
	
	
	public MemoryEditor() {
		this(new int[0], 0);
	}
	
	/**
	 * data must be assigned before setWidth runs, since setWidth calls height(), which divides
	 * data.length by the words per row.
	 */
	public MemoryEditor(int[] data, int baseAddress) {
		this.data = data;
		this.baseAddress = baseAddress;
		setWidth(400);
		setCursor(0, 0);
	}
	
	public int[] data() {
		return data;
	}
	
	public int baseAddress() {
		return baseAddress;
	}
	
	public void setData(int[] data, int baseAddress) {
		this.data = data;
		this.baseAddress = baseAddress;
		// The row count follows the data, so the size is worked out again, as setWidth does.
		setPreferredSize(new Dimension(width()*fontWidth + leftBorder()*2, height()*fontHeight + topBorder()*2));
		setMinimumSize(getPreferredSize());
		repaint();
	}
	
	public void setWidth(int width) {
		// Words per row are rounded down to a power of two; 66 usable characters give (66-5-1+1)/6
		// = 10 words, cut to 8.
		int charactersPerLine = (width - leftBorder()*2) / fontWidth;
		int maxWordsPerLine = (charactersPerLine - ADDRESS_SIZE -SEPARATOR_SIZE + 1) / (WORD_SIZE+1);
		wordsPerLine = Integer.highestOneBit(maxWordsPerLine);
		setPreferredSize(new Dimension(width()*fontWidth + leftBorder()*2, height()*fontHeight + topBorder()*2));
		setMinimumSize(getPreferredSize());
	}
	
	
	@Override
	public int width() {
		// Each word takes WORD_SIZE plus one blank column, except the last, so 8 words give
		// 48+1+5-1 = 53 columns.
		return wordsPerLine * (WORD_SIZE + 1) + SEPARATOR_SIZE + ADDRESS_SIZE -1;
	}
	
	@Override
	public int height() {
		// Ceiling division: 10 words at 8 per row need 2 rows.
		return (data.length + wordsPerLine - 1) / wordsPerLine;
	}
	
	
	
	@Override
	public char cellContent(int x, int y) {
		if (x < ADDRESS_SIZE) {
			if (y >= (data.length + wordsPerLine - 1) / wordsPerLine) return ' ';
			
			// Address digits are read from the right and zero-padded; for address 0x1a0, x=2 is
			// digit 2 and gives '1', while x=0 gives '0'. Only the low five digits fit.
			int address = baseAddress + y*wordsPerLine;
			String addressString = Integer.toHexString(address);
			int digit = ADDRESS_SIZE-x-1;
			if (digit < addressString.length()) return addressString.charAt(addressString.length() - digit - 1);
			else return '0';
		}
		else if (x < ADDRESS_SIZE + SEPARATOR_SIZE) {
			return '|';
		}
		else {
			int wordIndexOnLine = (x - ADDRESS_SIZE - SEPARATOR_SIZE) / (WORD_SIZE + 1);
			if (wordIndexOnLine >= wordsPerLine) return ' ';
			
			int wordIndex = y*wordsPerLine + wordIndexOnLine;
			if (wordIndex >= data.length) return ' ';
			int word = data[wordIndex];
			String wordString = Integer.toHexString(word);
			
			int wordStartX = ADDRESS_SIZE + SEPARATOR_SIZE + wordIndexOnLine*(WORD_SIZE + 1);
			// digit counts from the word's rightmost column; the blank column after a word, such
			// as x=11 for the first word, gives -1 and so a space.
			int digit = wordStartX+WORD_SIZE-x-1;
			if (digit < 0) return ' ';
			else if (digit < wordString.length()) return wordString.charAt(wordString.length() - digit - 1);
			else return '0';
		}
	}

	@Override
	public boolean cellEditable(int x, int y) {
		if (x < ADDRESS_SIZE + SEPARATOR_SIZE) return false;
		int wordIndexOnLine = (x - ADDRESS_SIZE - SEPARATOR_SIZE) / (WORD_SIZE + 1);
		int wordIndex = y*wordsPerLine + wordIndexOnLine;
		if (wordIndex >= data.length) return false;
		
		int wordStartX = ADDRESS_SIZE + SEPARATOR_SIZE + wordIndexOnLine*(WORD_SIZE + 1);
		// Rejects the blank column that follows each word.
		return ((x - wordStartX) < WORD_SIZE);
	}

	@Override
	public Color cellForegroundColor(int x, int y) {
		if (x < ADDRESS_SIZE) return ADDRESS_COLOR;
		else if (x < ADDRESS_SIZE + SEPARATOR_SIZE) return SEPARATOR_COLOR;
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
		
		int wordIndexOnLine = (x - ADDRESS_SIZE - SEPARATOR_SIZE) / (WORD_SIZE + 1);
		int wordIndex = y*wordsPerLine + wordIndexOnLine;
		if (wordIndex >= data.length) return;
		
		int wordStartX = ADDRESS_SIZE + SEPARATOR_SIZE + wordIndexOnLine*(WORD_SIZE + 1);
		int digit = wordStartX+WORD_SIZE-x-1;
		
		// Clears the four bits of the chosen digit and puts the typed value there; the 18-bit mask
		// then lets the leading digit hold only 0 to 3, so typing 'f' there stores 3.
		data[wordIndex] = (data[wordIndex] & (~(0xF << (4*digit)))) | (digitValue << (4*digit));
		data[wordIndex] &= 0x3FFFF;
		
		cursorRight();
		repaint();
	}
	
}
