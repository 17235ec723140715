package pp2d.processor;

import java.io.IOException;
import java.io.InputStream;

// A code/data segment-based program
public class Program
{
	/**
	 * The arrays are kept by reference, not copied, so later changes by the caller show through.
	 */
	public Program(int codeAddress, int code[], int dataAddress, int data[], int stackAddress, int stackSize)
	{
		this.codeAddress = codeAddress;
		this.code = code;
		this.dataAddress = dataAddress;
		this.data = data;
		this.stackAddress = stackAddress;
		this.stackSize = stackSize;
	}
	
	public static Program read(InputStream stream) throws IOException
	{
		// Read a program record from the specified stream; returns null if it is malformed
		if (!equals(readTerm(stream), "@C"))
			return null;
		int codeAddress, dataAddress, stackAddress, stackSize;
		int code[], data[];
		codeAddress = readWord(stream);
		if (codeAddress < 0)
			return null;
		// readWord masks to 18 bits, so 3ffff is the largest value and serves as the "any address"
		// marker, stored as -1.
		if (codeAddress == 0x3ffff)
			codeAddress = -1;
		int codeSize = readWord(stream);
		if (codeSize < 0)
			return null;
		// Sized from the file before any word is read, so a count up to 0x3ffff is allocated even
		// if the stream ends early.
		code = new int[codeSize];
		for (int i = 0; i < code.length; ++i)
		{
			code[i] = readWord(stream);
			if (code[i] < 0)
				return null;
		}
		String token = readTerm(stream);
		dataAddress = -1;
		data = null;
		if (equals(token, "@D"))
		{
			dataAddress = readWord(stream);
			if (dataAddress < 0)
				return null;
			if (dataAddress == 0x3ffff)
				dataAddress = -1;
			int dataSize = readWord(stream);
			if (dataSize < 0)
				return null;
			data = new int[dataSize];
			for (int i = 0; i < data.length; ++i)
			{
				data[i] = readWord(stream);
				if (data[i] < 0)
					return null;
			}
			token = readTerm(stream);
		}
		stackAddress = -1;
		stackSize = 0;
		if (equals(token, "@S"))
		{
			stackAddress = readWord(stream);
			if (stackAddress < 0)
				return null;
			if (stackAddress == 0x3ffff)
				stackAddress = -1;
			stackSize = readWord(stream);
			if (stackSize < 0)
				return null;
			token = readTerm(stream);
		}
		if (!equals(token, "."))
			return null;
		return new Program(codeAddress, code, dataAddress, data, stackAddress, stackSize);
	}

	// Read a single hexadecimal 18-bit word, throwing away whitespace and semicolon comments.
	// Returns -1 if no valid word could be read.
	private static int readWord(InputStream stream) throws IOException
	{
		String word = readTerm(stream);
		if (word == null)
			return -1;
		int value = 0;
		for (int i = 0; i < word.length(); ++i)
		{
			int digit = "0123456789abcdef".indexOf(Character.toLowerCase(word.charAt(i)));
			if (digit < 0)
				return -1;
			// Keeps only the low 18 bits, so "fffff" reads as 0x3ffff; the result is never
			// negative, leaving -1 free for failure.
			value = ((value * 16) + digit) & 0x3ffff;
		}
		return value;
	}
	
	// Read a token, throwing away whitespace and semicolon comments
	private static String readTerm(InputStream stream) throws IOException
	{
		StringBuilder output = new StringBuilder();
		boolean comment = false;
		for (;;)
		{
			int ch = stream.read();
			// A pending token is still returned at end of stream; an empty string is never
			// returned, only null.
			if (ch < 0)
				return ((output.length() == 0) ? null : output.toString());
			if (comment)
			{
				// A ';' ends a token only at the end of its line, so "12;x" followed by a newline
				// yields "12".
				if (ch == '\n')
				{
					comment = false;
					if (output.length() > 0)
						return output.toString();
				}
				continue;
			}
			if ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r'))
			{
				if (output.length() > 0)
					return output.toString();
				continue;
			}
			if (ch == ';')
			{
				comment = true;
				continue;
			}
			output.append((char)ch);
		}
	}
	
	// Return true if a and b are both not null references and are equal, ignoring case.
	private static boolean equals(String a, String b)
	{
		return (a != null) && (b != null) && (a.equalsIgnoreCase(b));
	}
	
	public int codeAddress;		// Preferred starting address of code segment, or -1 for any
	public int code[];			// Code segment
	public int dataAddress;		// Preferred starting address of data segment, or -1 for any
	public int data[];			// Data segment
	public int stackAddress;	// Top of stack for stack segment, or -1 for any
	public int stackSize;		// Required size of stack area in addresses
}
