/*
 * Checks Program.read on the hex text format and ProgramHeader.fitProgram's placement of segments.
 * read takes @C, @D and @S sections, each with an address and a count in hex, accepts semicolon
 * comments and a closing dot, and returns null for malformed text. An address of 3ffff is read as
 * -1, which leaves the place to fitProgram. fitProgram lays out the segments given a reserved size
 * and a memory size, and returns null when they cannot all be placed.
 */
package pp2d.processor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

public class ProgramTest
{
	private static Program read(String text) throws IOException
	{
		return Program.read(new ByteArrayInputStream(text.getBytes("US-ASCII")));
	}

	@Test
	void readsSectionsCommentsAndAnyAddress() throws IOException
	{
		// The section letter may be lower case and hex digits upper case, and a comment may follow
		// a word directly.
		Program program = read("; a comment\n@c 100 2 1A;x\n3ffff\n@D 3ffff 1 fffff\n@S 400 20 .");
		assertEquals(0x100, program.codeAddress);
		assertArrayEquals(new int[] {0x1a, 0x3ffff}, program.code);
		assertEquals(-1, program.dataAddress);
		assertArrayEquals(new int[] {0x3ffff}, program.data);
		assertEquals(0x400, program.stackAddress);
		assertEquals(0x20, program.stackSize);

		// A code section with zero words leaves codeAddress at -1. Sections that are absent give
		// null data and a stack address of -1.
		program = read("@C 3ffff 0 .");
		assertEquals(-1, program.codeAddress);
		assertNull(program.data);
		assertEquals(-1, program.stackAddress);
	}

	@Test
	void refusesMalformedPrograms() throws IOException
	{
		assertNull(read("@D 0 0 ."));
		// A count larger than the words given, a bad hex digit, a missing closing dot, a stack
		// section without its size and empty input are all refused.
		assertNull(read("@C 0 2 1 ."));
		assertNull(read("@C 0 1 1g ."));
		assertNull(read("@C 0 1 1"));
		assertNull(read("@C 0 1 1 @S 0 ."));
		assertNull(read(""));
	}

	@Test
	void fitsSegmentsAroundFixedOnesAndReservedMemory()
	{
		// With 128 reserved words the first free address is 0x80, so the floating code goes there,
		// and the fixed data stays at 0x200.
		ProgramHeader header = ProgramHeader.fitProgram(new Program(-1, new int[10], 0x200, new int[70], -1, 16), 128, 0x1000);
		assertEquals(0x80, header.codeAddress);
		assertEquals(10, header.codeSize);
		assertEquals(0x200, header.dataAddress);
		assertEquals(70, header.dataSize);
		// Candidates follow the list order of the pairs, so the stack goes after the data.
		assertEquals(0x2c0, header.stackAddress);
		assertEquals(16, header.stackSize);

		// Inside the reserved memory, a stack block below zero, overlapping, past the end of memory
		// or past the top of the address space.
		assertNull(ProgramHeader.fitProgram(new Program(0x40, new int[1], -1, null, -1, 0), 128, 0x1000));
		assertNull(ProgramHeader.fitProgram(new Program(-1, new int[1], -1, null, 0x20, 16), 128, 0x1000));
		assertNull(ProgramHeader.fitProgram(new Program(0x100, new int[1], 0x120, new int[1], -1, 0), 128, 0x1000));
		assertNull(ProgramHeader.fitProgram(new Program(-1, new int[0x1000], -1, null, -1, 0), 128, 0x1000));
		// 0x3ff00 + 0x200 runs past 0x3ffff.
		assertNull(ProgramHeader.fitProgram(new Program(0x3ff00, new int[0x200], -1, null, -1, 0), 128, 0x1000));
	}
}
