package pp2d.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pp2d.processor.Program;
import pp2d.processor.ProgramHeader;
import pp2d.processor.Registers;

public class CPUTest
{
	private Board board = new Board();
	private CPU cpu = board.cpu();

	// A processor thread that dies leaves step() and destroy() waiting.
	@AfterEach
	@Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void stop()
	{
		cpu.destroy();
		board.dispose();
	}

	/**
	 * Loads the code at 0x80 with a 16-word stack and executes steps instructions.
	 */
	private Registers run(int steps, int... code)
	{
		ProgramHeader header = cpu.loadProgram(new Program(-1, code, -1, null, -1, 16));
		assertEquals(0x80, header.codeAddress);
		for(int i = 0; i < steps; ++i)
			cpu.step();
		return cpu.getRegisters();
	}

	@Test
	void addSetsZeroFromTheStoredResult()
	{
		// LOAD R0 -1, ADD R0 1, BEQ over the next word
		Registers registers = run(3, 0x080ff, 0x0c001, 0x0401, 0x08905, 0x09107);
		assertEquals(0, registers.generalPurpose[0]);
		assertTrue(registers.statusZero);
		assertTrue(registers.statusCarry);
		assertFalse(registers.statusNegative);
		assertEquals(0x84, registers.instructionPointer);
	}

	@Test
	void stackAndSubroutinesMoveTheStackPointer()
	{
		// LOAD R1 42, PUSH R1, POP R2, BRS to the RTS, BRA to itself, RTS
		Registers registers = run(4, 0x0882a, 0x3cdff, 0x095f1, 0x0201, 0x001ff, 0x045f1);
		int top = 0x80 + 64 + 64 + 16;
		assertEquals(42, registers.generalPurpose[2]);
		assertEquals(top - 1, registers.generalPurpose[7]);
		assertEquals(0x84, cpu.readMemory(top - 1, 1)[0]);
		assertEquals(0x85, registers.instructionPointer);

		cpu.step();
		registers = cpu.getRegisters();
		assertEquals(top, registers.generalPurpose[7]);
		assertEquals(0x84, registers.instructionPointer);
	}

	@Test
	@Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void addressesWrapBelowZero()
	{
		// LOAD R0 [--R1] with R1 zero reads MEMSIZE at 0x3ffff
		Registers registers = run(1, 0x0853f);
		assertEquals(CPU.MEMORY_SIZE, registers.generalPurpose[0]);
		assertEquals(0x3ffff, registers.generalPurpose[1]);
		assertEquals(0x81, registers.instructionPointer);

		// BRA 255 words back from 0x81
		cpu.reset();
		assertEquals(0x3ff82, run(1, 0x00101).instructionPointer);
	}

	@Test
	void exceptionEntersItsHandlerAndReturnsWithRte()
	{
		// ADD R3 1, an invalid word, BRA to itself, then the handler: RTE
		ProgramHeader header = cpu.loadProgram(new Program(-1, new int[] {0x0d801, 0x03000, 0x001ff, 0x025f1}, -1, null, -1, 16));
		cpu.writeMemory(2 * CPU.EXCEPTION_INVALID_INSTRUCTION, new int[] {0x83, 0x1234});
		int top = header.stackAddress + header.stackSize;
		cpu.step();
		cpu.step();
		Registers registers = cpu.getRegisters();
		assertEquals(0x83, registers.instructionPointer);
		assertEquals(0x1234, registers.generalPurpose[0]);
		assertFalse(registers.statusExecution);
		assertEquals(top - 8, registers.generalPurpose[7]);

		cpu.step();
		registers = cpu.getRegisters();
		assertEquals(0x82, registers.instructionPointer);
		assertEquals(1, registers.generalPurpose[3]);
		assertTrue(registers.statusExecution);
		assertEquals(top, registers.generalPurpose[7]);
	}
}
