/*
 * Checks how Instruction turns words into text. decode reads one instruction at an index of a word
 * array and formats it as if it sat at the given address. disassemble splits a whole array into
 * instructions. A word with no valid form comes back as CONS followed by the word in decimal; for
 * example 0x0c080 gives CONS 49280.
 */
package pp2d.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

public class InstructionTest
{
	private static String decode(int... code)
	{
		// The base address 0x100 is what branch targets are computed from.
		return Instruction.decode(code, 0, 0x100).disassembly;
	}

	@Test
	void pushAndPopDecodeOnlyTheirOwnForms()
	{
		assertEquals("PUSH R3", decode(0x3c5ff | 3 << 11));
		assertEquals("POP R3", decode(0x085f1 | 3 << 11));
		assertEquals("POP R0", decode(0x085f1));
		assertEquals("MOD R3 [SP++ ]", decode(0x29df1));
		assertEquals("DVMD R0 [ --SP]", decode(0x2c5ff));
		assertEquals("RTS", decode(0x45f1));
	}

	@Test
	void decodesOperandModesAndExtensionWords()
	{
		assertEquals("LOAD R1 -9", decode(0x088f7));
		assertEquals("ADD R0 100000", decode(0x0c080, 100000));
		assertEquals("SUB R2 R5", decode(0x11105));
		assertEquals("STOR R0 [R2 + 0]", decode(0x3c440));
		assertEquals("LOAD R0 [[GB] - 3]", decode(0x086df, 0x3fffd));
		assertEquals("LOAD R0 [R1 + R2]", decode(0x08522));
		assertEquals("JSR [[R1] + R2]", decode(0x04f22));
		assertEquals(2, Instruction.decode(new int[] {0x0c080, 1}, 0, 0).size);
		// An extension word past the end, a bad register form and a trap whose low bits do not
		// repeat its condition are no instructions.
		assertEquals("CONS 49280", decode(0x0c080));
		assertEquals("CONS 33064", decode(0x08128));
		assertEquals("CONS 14354", decode(0x3812));
		assertEquals("TREQ", decode(0x3912));
	}

	@Test
	void branchTargetsCountFromTheFollowingWord()
	{
		// Targets are printed in hex and counted from the word after the whole instruction. The
		// two-word BNE at 0x20 therefore counts from 0x22.
		assertEquals("BRA 103", Instruction.decode(new int[] {0, 0, 0, 0, 0x1fe}, 4, 0x100).disassembly);
		assertEquals("BNE 12", Instruction.decode(new int[] {0x0700, 0x3fff0}, 0, 0x20).disassembly);
		assertEquals("BRS 102", decode(0x0201));

		// A branch into the argument word of an instruction splits that instruction.
		Vector<Instruction> code = Instruction.disassemble(new int[] {0x0c080, 0x1ff, 0x1fe}, 0x100);
		// The third word branches to 0x101, the argument word of the first instruction. Word 0 is
		// thus shown alone as CONS, and words 1 and 2 become instructions of their own, giving
		// three rows.
		assertEquals("CONS 49280", code.get(0).disassembly);
		assertEquals("BRA 101", code.get(1).disassembly);
		assertEquals(3, code.size());
	}
}
