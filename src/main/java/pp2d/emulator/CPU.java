/*
 * Emulates an 18-bit-word processor with 20480 words of memory and a block of memory-mapped I/O at
 * the top of the address space, executing programs on its own thread. loadProgram fills memory,
 * sets up registers and starts the thread, which then parks in the waiting state. resume, step and
 * interrupt drive the run loop through the running, stopped and step flags: runningCondition wakes
 * the thread and stoppedCondition tells callers it has parked. executeInstruction decodes one word
 * at a time through the private readMemory and writeMemory, which route the top sixteen addresses
 * to the board, the timer and internal registers. Traps and interrupts go through doException,
 * which pushes a frame that RTE pops and either enters a handler from the vector table at the
 * start of memory or stops and notifies event handlers.
 */
package pp2d.emulator;

import java.util.HashSet;
import java.util.LinkedList;

import pp2d.processor.Processor;
import pp2d.processor.ProcessorEventHandler;
import pp2d.processor.Program;
import pp2d.processor.ProgramHeader;
import pp2d.processor.Registers;

public class CPU implements Processor, Runnable {
	/**
	 * Size of user memory in words. Addresses from here up to the I/O block at the top of the
	 * 18-bit space raise an address error, and a program reads this same value from the top I/O
	 * address.
	 */
	public static final int MEMORY_SIZE = 20 * 1024;

	/**
	 * Exception numbers. doException finds the handler for number n at memory word 2n and its
	 * register-0 value at 2n+1, so 38 uses words 76 and 77. Numbers 1 to 15 are also bit positions
	 * in the interrupt-enable mask, and TRAP instructions use 16 to 31.
	 */
	public static final int EXCEPTION_RESET              = 0;
	public static final int EXCEPTION_INTERRUPT_TIMER    = 8;
	public static final int EXCEPTION_INTERRUPT_DISPATCH = 15;
	public static final int EXCEPTION_SINGLE_STEP        = 32;
	public static final int EXCEPTION_STACK_OVERFLOW     = 33;
	public static final int EXCEPTION_OUT_OF_BOUNDS      = 34;
	public static final int EXCEPTION_ADDRESS_ERROR      = 35;
	public static final int EXCEPTION_SEMAPHORE_P        = 36;
	public static final int EXCEPTION_SEMAPHORE_V        = 37;
	public static final int EXCEPTION_INVALID_INSTRUCTION= 38;

	/**
	 * Indices into registers.generalPurpose. The stack grows downward, since every push decrements
	 * SP first.
	 */
	public static final int REGISTER_GB = 6;
	public static final int REGISTER_SP = 7;

	private final Board board;

	private Registers registers = new Registers();
	private int[] memory = new int[MEMORY_SIZE];

	/**
	 * Runs run(). It stays in NEW state until loadProgram starts it, which getStatus reports as
	 * Idle, and reset replaces it because a Java thread cannot be restarted.
	 */
	private Thread processorThread = new Thread(this);
	private LinkedList<ProcessorEventHandler> eventHandlers = new LinkedList<ProcessorEventHandler>();
	/**
	 * Set by callers to let the thread execute and cleared to pause it, also by the thread itself
	 * on a step, a breakpoint or an unhandled exception. It is volatile because the run loop reads
	 * it without a lock.
	 */
	private volatile boolean running = false;
	private Object runningCondition = new Object();
	/**
	 * Set by the thread once it is parked in its wait loop. interrupt and step wait on
	 * stoppedCondition until it is true, and resume and step clear it before restarting the
	 * thread.
	 */
	private boolean stopped = false;
	private Object stoppedCondition = new Object();
	/**
	 * When true, run() clears running after one instruction, so exactly one instruction executes.
	 */
	private volatile boolean step = false;
	/**
	 * Makes the parked thread return from run(). destroyThread sets it and loadProgram clears it
	 * for the next thread.
	 */
	private volatile boolean destroying = false;
	/**
	 * Copy-on-write: setBreakpoint and clearBreakpoint build a new set and swap the volatile
	 * reference, so the run loop can test membership without taking a lock.
	 */
	private volatile HashSet<Integer> breakpoints = new HashSet<Integer>();

	/**
	 * Board inputs, set from other threads and masked when readMemory returns them: 8 bits for the
	 * potmeter and the inputs, 3 bits for the switches.
	 */
	private volatile int potmeterValue = 0;
	private volatile int switchesValue = 0;
	private volatile int inputsValue   = 0;

	/**
	 * Only bit 0 is ever stored. A nonzero value requests the dispatch interrupt when bit 15 of
	 * the interrupt mask is set.
	 */
	private int dispatchRegister;
	private TimerRegister timerRegister;
	/**
	 * While this is true and bit 8 of the interrupt mask is set, the timer interrupt is taken
	 * before the next instruction.
	 */
	private volatile boolean timerInterruptFlag;
	/**
	 * Holds the last SEGMENT write, which is combined with the next DIGSEL write to update the
	 * display.
	 */
	private int segmentRegister;
	private int baudSelectionRegister;

	/**
	 * Set by writeRegister when a stack-pointer write falls below the stack limit. It is cleared
	 * at the start of each instruction and turned into EXCEPTION_STACK_OVERFLOW once that
	 * instruction finishes.
	 */
	private boolean stackOverflow;

	/**
	 * Layout chosen by loadProgram; it is null until a program is loaded and again after reset.
	 */
	private ProgramHeader header;

	public CPU(Board board) {
		this.board = board;
		timerRegister = new TimerRegister(this);
		// With the execution flag on, interrupts, traps and stack checks are active. doException
		// clears it on entering a handler.
		registers.statusExecution = true;
	}

	/**
	 * Processor thread loop: while running it executes instructions back to back, and otherwise it
	 * parks on runningCondition until resumed or destroyed.
	 */
	public void run() {
		while (true) {
			if (running) {
				executeInstruction();

				// A step pauses after one instruction without consulting breakpoints.
				if (step)
					running = false;

				else if (breakpoints.contains(registers.instructionPointer)) {
					// The test uses the instruction pointer after the instruction, so execution
					// pauses before the instruction at a breakpoint runs, and resuming from it
					// executes that instruction before testing again. Handlers are copied under
					// the lock and called outside it, so a handler may add or remove handlers.
					running = false;
					LinkedList<ProcessorEventHandler> handlers;
					synchronized (eventHandlers) {
						handlers = new LinkedList<ProcessorEventHandler>(eventHandlers);
					}
					for (ProcessorEventHandler handler : handlers)
						handler.breakpoint();
					}

				continue;
			}

			// running is rechecked on every wake-up, so spurious wake-ups just loop. stopped is
			// published before each wait so that callers blocked in interrupt or step are
			// released.
			synchronized (runningCondition) {
				while (true) {
					if (running)
						break;
					if (destroying)
						return;

					synchronized (stoppedCondition) {
						stopped = true;
						stoppedCondition.notifyAll();
					}

					try {
						runningCondition.wait();
					} catch (InterruptedException exception) {
						continue;
					}
				}
			}
		}
	}

	/**
	 * Hands closing over to the board's window-closing path with a null event.
	 */
	public synchronized void disconnect() {
		board.windowClosing(null);
	}

	/**
	 * Pauses a running processor, calls the timer's cleanup, ends the thread and then tells each
	 * handler it was disconnected.
	 */
	synchronized void destroy() {
		if (getStatus() == ProcessorStatus.Running)
			interrupt();

		timerRegister.cleanup();
		destroyThread();

		LinkedList<ProcessorEventHandler> handlers;
		synchronized (eventHandlers) {
			handlers = new LinkedList<ProcessorEventHandler>(eventHandlers);
		}
		for (ProcessorEventHandler handler : handlers)
			handler.disconnected();
	}

	/**
	 * Wakes the parked thread with destroying set so run() returns, then joins it, retrying
	 * whenever the join is interrupted. Nothing happens when the thread was never started.
	 */
	private void destroyThread() {
		if (getStatus() == ProcessorStatus.Idle)
			return;

		destroying = true;
		synchronized (runningCondition) {
			runningCondition.notifyAll();
		}

		while (true) {
			try {
				processorThread.join();
				break;
			} catch (InterruptedException exception) {
			}
		}
	}

	/**
	 * Idle means no thread has been started since construction or the last reset. Otherwise the
	 * running flag decides between Running and Waiting.
	 */
	public synchronized ProcessorStatus getStatus() {
		if (processorThread.getState() == Thread.State.NEW)
			return ProcessorStatus.Idle;
		if (running)
			return ProcessorStatus.Running;
		return ProcessorStatus.Waiting;
	}

	/**
	 * Ends the thread, zeroes memory and registers, and installs a fresh unstarted thread, so
	 * getStatus reports Idle and loadProgram may be called again. Breakpoints and the header are
	 * dropped as well.
	 */
	public synchronized void reset() {
		if (getStatus() == ProcessorStatus.Running)
			interrupt();

		destroyThread();

		for (int i = 0; i < memory.length; i++)
			memory[i] = 0;

		for (int i = 0; i < registers.generalPurpose.length; i++)
			registers.generalPurpose[i] = 0;

		registers.instructionPointer = 0;
		registers.stackLimit = 0;
		registers.interrupts = 0;

		registers.statusSingleStep = false;
		registers.statusExecution = true;
		registers.statusZero = false;
		registers.statusNegative = false;
		registers.statusCarry = false;
		registers.statusOverflow = false;

		processorThread = new Thread(this);

		breakpoints = new HashSet<Integer>();

		header = null;

		LinkedList<ProcessorEventHandler> handlers;
		synchronized (eventHandlers) {
			handlers = new LinkedList<ProcessorEventHandler>(eventHandlers);
		}
		for (ProcessorEventHandler handler : handlers)
			handler.reset();
	}

	/**
	 * Allowed only while Idle. fitProgram places code, data and stack; a null result means the
	 * program does not fit, and memory and registers are left as they were. After copying,
	 * register 5 holds the code address, GB the data address and SP the top of the stack.
	 */
	public synchronized ProgramHeader loadProgram(Program program) {
		if (getStatus() != ProcessorStatus.Idle)
			throw new IllegalStateException();

		header = ProgramHeader.fitProgram(program, 128, CPU.MEMORY_SIZE);
		if (header == null)
			return null;

		for (int i = 0; i < program.code.length; i++)
			memory[header.codeAddress + i] = program.code[i];
		if (program.data != null)
			for (int i = 0; i < program.data.length; i++)
				memory[header.dataAddress + i] = program.data[i];

		for (int i = 0; i < 5; i++)
			registers.generalPurpose[i] = 0;
		registers.generalPurpose[5] = header.codeAddress;
		registers.generalPurpose[REGISTER_GB] = header.dataAddress;
		// SP starts one past the highest stack word, so the first push writes stackAddress +
		// stackSize - 1.
		registers.generalPurpose[REGISTER_SP] = header.stackAddress + header.stackSize;

		registers.instructionPointer = header.codeAddress;
		// The limit is kept in units of 64 words and compared as stackLimit << 6. A stack at 4160
		// gives 65 and a limit of exactly 4160, while 4100 gives 64 and a limit of 4096.
		registers.stackLimit = (short)(header.stackAddress >> 6);
		registers.interrupts = 0;

		registers.statusSingleStep = false;
		registers.statusExecution = true;
		registers.statusZero = false;
		registers.statusNegative = false;
		registers.statusCarry = false;
		registers.statusOverflow = false;

		running = false;
		stopped = false;
		step = false;
		destroying = false;

		processorThread.start();

		return header;
	}

	public synchronized ProgramHeader loadedProgram() {
		if (getStatus() == ProcessorStatus.Idle)
			throw new IllegalStateException();

		// Returns a new header object built from the loaded one, not the stored instance.
		return new ProgramHeader(header);
	}

	/**
	 * Blocks until the thread reports that it is parked, so the caller can touch registers and
	 * memory without racing executeInstruction. It returns at once when the thread is already
	 * parked and throws while Idle.
	 */
	public synchronized void interrupt() {
		synchronized (runningCondition) {
			if (getStatus() == ProcessorStatus.Idle)
				throw new IllegalStateException();

			if (stopped)
				return;

			running = false;
			runningCondition.notifyAll();
		}

		synchronized (stoppedCondition) {
			while (!stopped) {
				try {
					stoppedCondition.wait();
				} catch (InterruptedException exception) {
				}
			}
		}
	}

	/**
	 * Clearing stopped here keeps a later interrupt from returning before the thread has actually
	 * parked again.
	 */
	public synchronized void resume() {
		if (getStatus() != ProcessorStatus.Waiting)
			throw new IllegalStateException();

		synchronized (runningCondition) {
			step = false;
			stopped = false;
			running = true;
			runningCondition.notifyAll();
		}
	}

	/**
	 * Runs one instruction and blocks until the thread has parked again, so state read afterwards
	 * reflects that instruction.
	 */
	public synchronized void step() {
		if (getStatus() != ProcessorStatus.Waiting)
			throw new IllegalStateException();

		synchronized (runningCondition) {
			step = true;
			stopped = false;
			running = true;
			runningCondition.notifyAll();
		}

		synchronized (stoppedCondition) {
			while (!stopped) {
				try {
					stoppedCondition.wait();
				} catch (InterruptedException exception) {
				}
			}
		}
	}

	public synchronized void setBreakpoint(int address) {
		// Builds a new set rather than changing the shared one, so the run loop never sees a set
		// being modified.
		HashSet<Integer> breakpoints = new HashSet<Integer>(this.breakpoints);
		breakpoints.add(address);
		this.breakpoints = breakpoints;
	}

	public synchronized void clearBreakpoint(int address) {
		HashSet<Integer> breakpoints = new HashSet<Integer>(this.breakpoints);
		breakpoints.remove(address);
		this.breakpoints = breakpoints;
	}

	public synchronized int[] listBreakpoints() {
		HashSet<Integer> breakpoints = this.breakpoints;
		int[] output = new int[breakpoints.size()];
		int index = 0;
		for (int i : breakpoints)
			output[index++] = i;
		return output;
	}

	public synchronized int maximumBreakpoints() {
		// Breakpoints are kept in an unbounded set, and -1 is what this method reports for that.
		return -1;
	}

	public synchronized Registers getRegisters() {
		// Pauses a running processor around the copy so all registers come from one instruction
		// boundary, then lets it run again. interrupt and resume re-enter this object's monitor,
		// which the thread already holds.
		boolean isRunning = (getStatus() == ProcessorStatus.Running);
		if (isRunning)
			interrupt();

		Registers output = new Registers(registers);

		if (isRunning)
			resume();

		return output;
	}

	public synchronized void setRegisters(Registers registers) {
		// Same pause-and-resume pattern as getRegisters, so the executing thread never sees a
		// half-written register set.
		boolean isRunning = (getStatus() == ProcessorStatus.Running);
		if (isRunning)
			interrupt();

		this.registers.setValues(registers);

		if (isRunning)
			resume();
	}

	public synchronized int[] readMemory(int address, int size) {
		// The whole range is validated before pausing, so a bad request throws without disturbing
		// the thread. Only user memory is reachable this way, not the I/O block.
		if (size < 0)
			throw new IllegalArgumentException();
		if ((address < 0) || (address + size > memory.length))
			throw new ArrayIndexOutOfBoundsException();

		boolean isRunning = (getStatus() == ProcessorStatus.Running);
		if (isRunning)
			interrupt();

		int[] output = new int[size];
		System.arraycopy(memory, address, output, 0, size);

		if (isRunning)
			resume();

		return output;
	}

	public synchronized void writeMemory(int address, int[] contents) {
		// Like readMemory, this reaches user memory only. Values are cut to 18 bits as they are
		// stored.
		if ((address < 0) || (address + contents.length > memory.length))
			throw new ArrayIndexOutOfBoundsException();

		boolean isRunning = (getStatus() == ProcessorStatus.Running);
		if (isRunning)
			interrupt();

		for (int i = 0; i < contents.length; i++)
			memory[address + i] = (contents[i] & 0x3ffff);

		if (isRunning)
			resume();
	}

	public void addEventHandler(ProcessorEventHandler handler) {
		// The list is guarded by its own lock. Every notifier copies it under that lock before
		// calling out.
		synchronized (eventHandlers) {
			eventHandlers.add(handler);
		}
	}

	public void removeEventHandler(ProcessorEventHandler handler) {
		synchronized (eventHandlers) {
			eventHandlers.remove(handler);
		}
	}

	public void setPotmeter(int value) {
		// Only stores the value; the processor thread picks it up on its next read of the matching
		// I/O address.
		potmeterValue = value;
	}

	public void setSwitches(int switches) {
		switchesValue = switches;
	}

	public void setInputs(int inputs) {
		inputsValue = inputs;
	}

	public void setTimerInterruptFlag(boolean flag) {
		timerInterruptFlag = flag;
	}

	/**
	 * Executes the instruction at the instruction pointer or instead takes a pending interrupt.
	 * Interrupts are considered only with the execution flag on and single-step off; the timer
	 * goes before dispatch, and each needs its bit in the interrupt mask.
	 */
	private void executeInstruction() {
		if (registers.statusExecution && !registers.statusSingleStep)
			if (timerInterruptFlag && ((registers.interrupts & (1 << EXCEPTION_INTERRUPT_TIMER)) != 0)) {
				doException(EXCEPTION_INTERRUPT_TIMER);
				return;
			}
			else if ((dispatchRegister != 0) && ((registers.interrupts & (1 << EXCEPTION_INTERRUPT_DISPATCH)) != 0)) {
				doException(EXCEPTION_INTERRUPT_DISPATCH);
				return;
			}

		// Reset for each instruction, so only an overflow caused by this instruction is reported
		// at its end.
		stackOverflow = false;

		try {
			int opcode = readMemory(registers.instructionPointer++);
			// The top four bits of the 18-bit word select the operation; 0 covers branches, traps,
			// RESET and RTE.
			int operator = opcode >> 14;
			int argument = 0;
			// The extension word is fetched first, so the instruction pointer already points past
			// it. It is needed for an immediate of 0x80 in mode 0, for a displacement of 0x1f in
			// modes 4 and 6 (bit 10 set, bit 8 clear), and for a branch word whose top five bits
			// are zero and whose displacement field is 0x100.
			if (((operator >= 1) && (((opcode & 0x7ff) == 0x80) ||
					((opcode & 0x51f) == 0x41f))) || ((opcode & 0x3e1ff) == 0x100))
				argument = readMemory(registers.instructionPointer++);

			if (operator >= 1) {
				// load "op" operand
				int mode = ((opcode >> 8) & 0x7);
				// -1 marks an operand not yet resolved. Each mode below fills either value
				// (register or immediate) or address (memory).
				int value = -1;
				int address = -1;
				if (mode == 0) { // $imm
					// Example: 0xfe sign-extends to -2 and is cut to 0x3fffe, while 0x80 is
					// reserved to mean the extension word.
					int data = (opcode & 0xff);
					if (data == 0x80) // 0x80: followed by an argument word
						value = argument;
					else // signed (=two's complement) binary sign-extended to 18 bits
						value = cut(signExtend(data, 8));
				} else if ((mode == 1) && (((opcode >> 3) & 0x1f) == 0)) { // $n
					value = registers.generalPurpose[opcode & 7];
				} else if (mode == 4) { // #(b + $n)
					int displacement = (opcode & 0x1f);
					if (displacement == 0x1f)
						displacement = argument;
					address = cut(registers.generalPurpose[(opcode >> 5) & 7] + displacement);
				} else if ((mode == 5) && (((opcode >> 3) & 0x3) == 0)) // #($n + $m)
					address = cut(registers.generalPurpose[(opcode >> 5) & 7] +
							registers.generalPurpose[opcode & 7]);
				else if ((mode == 5) && ((opcode & 0x1f) == 0x11)) { // #$n, post-increment
					// The register's old value is the address, and the register is then bumped by
					// one.
					int register = ((opcode >> 5) & 0x7);
					address = registers.generalPurpose[register];
					writeRegister(register, address + 1);
				} else if ((mode == 5) && ((opcode & 0x1f) == 0x1f)) { // #$n, pre-decrement
					// The register is decremented first and the new value is used. On SP this acts
					// as a push, and writeRegister may flag a stack overflow.
					int register = ((opcode >> 5) & 0x7);
					address = cut(registers.generalPurpose[register] - 1);
					writeRegister(register, address);
				} else if (mode == 6) { // #(b + #$n)
					int displacement = (opcode & 0x1f);
					if (displacement == 0x1f)
						displacement = argument;
					int register = ((opcode >> 5) & 0x7);
					// Memory-indirect: the register points at a word holding the base address, to
					// which the displacement is added.
					int indirectAddress = readMemory(registers.generalPurpose[register]);
					address = cut(indirectAddress + displacement);
				} else if ((mode == 7) && (((opcode >> 3) & 0x3) == 0)) { // #(#$n + $m)
					int register = ((opcode >> 5) & 0x7);
					int indirectAddress = readMemory(registers.generalPurpose[register]);
					address = cut(indirectAddress + registers.generalPurpose[opcode & 7]);
				} else
					throw new InvalidInstructionTrap();

				// Bits 13 to 11 name the register operand; for operator 1 the same bits choose the
				// sub-operation.
				int register = ((opcode >> 11) & 0x7);

				// Operators 2 to 14 and the first four sub-operations of operator 1 need a value,
				// read from memory when the mode gave an address. The semaphore sub-operations and
				// operator 15 need a memory location, so a register or immediate mode is invalid
				// for them.
				if ((operator >= 2) && (operator <= 14) || ((operator == 1) && (((opcode >> 13) & 1) == 0))) {
					if (value == -1)
						value = readMemory(address);
				} else if (address == -1)
					throw new InvalidInstructionTrap();

				int temp;
				switch (operator) {
				case 1:
					operator = ((opcode >> 11) & 0x7);
					if (operator == 0) { // JMP
						if (mode == 0) // reject "jmp $d"
							throw new InvalidInstructionTrap();
						// In a memory mode the jump goes to the word read from that location, not
						// to the location itself.
						registers.instructionPointer = value;
					} else if (operator == 1) { // JSR
						if (mode == 0) // reject "jsr $d"
							throw new InvalidInstructionTrap();
						// Pushes the return address, which already points past this instruction
						// and any extension word, before jumping.
						int stackPointer = cut(registers.generalPurpose[REGISTER_SP] - 1);
						writeMemory(stackPointer, registers.instructionPointer);
						writeRegister(REGISTER_SP, stackPointer);
						registers.instructionPointer = value;
					} else if (operator == 2) { // DIC
						// Only numbers 1 to 15 change the mask; other values are ignored.
						if ((value >= 1) && (value <= 15))
							registers.interrupts &= ~(1 << value);
					} else if (operator == 3) { // EIC
						if ((value >= 1) && (value <= 15))
							registers.interrupts |= (1 << value);
					} else if (operator == 4) { // SEMP
						// A result with bit 17 set is negative: for example 0 becomes 0x3ffff, is
						// stored, and raises EXCEPTION_SEMAPHORE_P.
						temp = readMemory(address);
						temp = cut(temp - 1);
						writeMemory(address, temp);
						if ((temp & (1 << 17)) != 0) {
							doException(EXCEPTION_SEMAPHORE_P);
							return;
						}
					} else if (operator == 5) { // SEMV
						// Raises EXCEPTION_SEMAPHORE_V when the old value was negative; for
						// example 0x3ffff is stored as 0 and the exception follows.
						temp = readMemory(address);
						writeMemory(address, cut(temp + 1));
						if ((temp & (1 << 17)) != 0) {
							doException(EXCEPTION_SEMAPHORE_V);
							return;
						}
					} else
						throw new InvalidInstructionTrap();
					break;

				case 2: // MOV
					// Z and N come from the moved value and V is cleared, leaving C as it was.
					registers.statusZero = (value == 0);
					registers.statusNegative = ((value & (1 << 17)) != 0);
					registers.statusOverflow = false;
					writeRegister(register, value);
					break;
				case 3:
					// Adds in a full int so that bit 18 holds the carry out. For example, 0x3ffff
					// + 1 = 0x40000 sets C, sets Z after cutting and clears N. V is set when both
					// operands share a sign and the result's sign differs.
					temp = registers.generalPurpose[register] + value;
					registers.statusZero = (cut(temp) == 0);
					registers.statusNegative = ((temp & (1 << 17)) != 0);
					registers.statusCarry = ((temp & (1 << 18)) != 0);
					registers.statusOverflow = (((registers.generalPurpose[register] & (1 << 17)) == (value & (1 << 17))) &&
							((registers.generalPurpose[register] & (1 << 17)) != (temp & (1 << 17))));
					writeRegister(register, cut(temp));
					break;
				case 4:
					// A borrow leaves the int negative, so bit 18 is set: 1 - 2 = -1 sets C and N.
					// V is set when the operand signs differ and the result's sign differs from
					// the register's. Z can test the raw difference, since it is zero only for
					// equal inputs.
					temp = registers.generalPurpose[register] - value;
					registers.statusZero = (temp == 0);
					registers.statusNegative = ((temp & (1 << 17)) != 0);
					registers.statusCarry = ((temp & (1 << 18)) != 0);
					registers.statusOverflow = (((registers.generalPurpose[register] & (1 << 17)) != (value & (1 << 17))) &&
							((registers.generalPurpose[register] & (1 << 17)) != (temp & (1 << 17))));
					writeRegister(register, cut(temp));
					break;
				case 5: // CMP
					// Same flags as the subtraction above, but the register is left unchanged.
					temp = registers.generalPurpose[register] - value;
					registers.statusZero = (temp == 0);
					registers.statusNegative = ((temp & (1 << 17)) != 0);
					registers.statusCarry = ((temp & (1 << 18)) != 0);
					registers.statusOverflow = (((registers.generalPurpose[register] & (1 << 17)) != (value & (1 << 17))) &&
							((registers.generalPurpose[register] & (1 << 17)) != (temp & (1 << 17))));
					break;
				case 6: // MULS
					// Both factors are sign-extended from 18 bits and multiplied in 64 bits. V is
					// set when the product does not fit in 18 signed bits, that is when shifting
					// out the low 17 bits leaves neither 0 nor -1; 256 * 512 = 131072 gives 1 and
					// sets V. Only the low 18 bits are kept.
					long result = ((long)signExtend(registers.generalPurpose[register], 18) * signExtend(value, 18));
					registers.statusZero = (result == 0);
					registers.statusNegative = (result < 0);
					registers.statusOverflow = ((result >> 17) != 0) && (~(result >> 17) != 0);
					writeRegister(register, cut((int)result));
					break;
				case 7: // MULSL
					// Keeps the full product as a pair: bits 18 and up go to the register and the
					// low 18 bits to the next register, wrapping to 0 after the last one. V is
					// computed as for MULS.
					result = ((long)signExtend(registers.generalPurpose[register], 18) * signExtend(value, 18));
					registers.statusZero = (result == 0);
					registers.statusNegative = (result < 0);
					registers.statusOverflow = ((result >> 17) != 0) && (~(result >> 17) != 0);
					writeRegister(register, cut((int)(result >> 18)));
					writeRegister((register + 1) % registers.generalPurpose.length, cut((int)result));
					break;
				case 8: // TSTI
					// Compares the register and the operand as stored ints, without sign
					// extension, and raises EXCEPTION_OUT_OF_BOUNDS when the register is not below
					// the operand. With exceptions off the test has no effect.
					if ((registers.generalPurpose[register] >= value) &&
							(registers.statusExecution && !registers.statusSingleStep)) {
						doException(EXCEPTION_OUT_OF_BOUNDS);
						return;
					}
					break;
				case 9: // DIVS
					// A divisor that is zero or negative in 18-bit terms only sets V and leaves
					// the register unchanged. Otherwise the dividend is sign-extended and Java's
					// truncating division applies: -7 / 2 gives quotient -3 (stored as 0x3fffd)
					// and remainder -1. Z reflects the remainder, not the quotient.
					if (signExtend(value, 18) <= 0)
						registers.statusOverflow = true;
					else {
						int base = signExtend(registers.generalPurpose[register], 18);
						int quotient = base / value;
						int remainder = base % value;
						registers.statusZero = (remainder == 0);
						registers.statusNegative = (quotient < 0);
						registers.statusOverflow = false;
						writeRegister(register, cut(quotient));
					}
					break;
				case 10: // MODS
					// Same checks and flags as DIVS, but stores the remainder, which takes the
					// dividend's sign.
					if (signExtend(value, 18) <= 0)
						registers.statusOverflow = true;
					else {
						int base = signExtend(registers.generalPurpose[register], 18);
						int quotient = base / value;
						int remainder = base % value;
						registers.statusZero = (remainder == 0);
						registers.statusNegative = (quotient < 0);
						registers.statusOverflow = false;
						writeRegister(register, cut(remainder));
					}
					break;
				case 11: // DIVSL
					// Stores the quotient in the register and the remainder in the next one,
					// wrapping to 0 after the last one.
					if (signExtend(value, 18) <= 0)
						registers.statusOverflow = true;
					else {
						int base = signExtend(registers.generalPurpose[register], 18);
						int quotient = base / value;
						int remainder = base % value;
						registers.statusZero = (remainder == 0);
						registers.statusNegative = (quotient < 0);
						registers.statusOverflow = false;
						writeRegister(register, cut(quotient));
						writeRegister((register + 1) % registers.generalPurpose.length, cut(remainder));
					}
					break;
				case 12: // AND
					// Logic operations set Z and N from the result and clear V; C keeps its value.
					temp = registers.generalPurpose[register] & value;
					registers.statusZero = (temp == 0);
					registers.statusNegative = ((temp & (1 << 17)) != 0);
					registers.statusOverflow = false;
					writeRegister(register, cut(temp));
					break;
				case 13: // OR
					temp = registers.generalPurpose[register] | value;
					registers.statusZero = (temp == 0);
					registers.statusNegative = ((temp & (1 << 17)) != 0);
					registers.statusOverflow = false;
					writeRegister(register, cut(temp));
					break;
				case 14: // XOR
					temp = registers.generalPurpose[register] ^ value;
					registers.statusZero = (temp == 0);
					registers.statusNegative = ((temp & (1 << 17)) != 0);
					registers.statusOverflow = false;
					writeRegister(register, cut(temp));
					break;
				case 15: // STORE
					// Flags come from the register being stored, and the target may be an I/O
					// address.
					temp = registers.generalPurpose[register];
					registers.statusZero = (temp == 0);
					registers.statusNegative = ((temp & (1 << 17)) != 0);
					registers.statusOverflow = false;
					writeMemory(address, temp);
					break;
				}
			}

			else if ((opcode >> 13) == 0) { // conditional branch instruction
				// The condition is in bits 12 to 9 and a signed 9-bit displacement in bits 8 to 0.
				// The target is relative to the instruction pointer after this word and any
				// extension word, so 0x1ff (-1) branches back to this same one-word instruction.
				int condition = ((opcode >> 9) & 0xf);
				int displacement = (opcode & 0x1ff);

				// the following lines compute d'
				if (displacement == 0x100) // 0x100: argument follows operation word
					displacement = signExtend(argument, 18);
				else
					displacement = signExtend(displacement, 9);

				if (isCondition(condition)) {
					// Condition 1 pushes the return address before branching.
					if (condition == 1) { // "call a" - jump & link
						int stackPointer = cut(registers.generalPurpose[REGISTER_SP] - 1);
						writeMemory(stackPointer, registers.instructionPointer);
						writeRegister(REGISTER_SP, stackPointer);
					}
					registers.instructionPointer = cut(registers.instructionPointer + displacement);
				}
			}

			else if ((opcode >> 11) == 7) { // RESET and trap instructions
				// Bits 17 to 11 equal to 0000111 select RESET and the traps; RESET needs the low
				// six bits clear.
				if ((opcode & 0x3f) == 0) { // RESET
					doException(EXCEPTION_RESET);
					return;
				} else { // TRAPccc
					// The condition in bits 10 to 7 must be repeated in the low seven bits as 0x10
					// plus the condition, otherwise the word is invalid. A true condition raises
					// exception 16 to 31.
					int condition = ((opcode >> 7) & 0xf);
					if ((opcode & 0x7f) != (0x10 + condition))
						throw new InvalidInstructionTrap();
					if (isCondition(condition)) {
						doException(0x10 + condition);
						return;
					}
				}
			}

			else if (opcode == 0x25f1) { // RTE instruction
				// Pops the eight-word frame that doException pushes: the status word at the lowest
				// address, then the instruction pointer, then registers 0 to 5. SP is moved back
				// up by 8 before the fields are applied.
				int[] generalPurpose = new int[6];
				int stackPointer = cut(registers.generalPurpose[REGISTER_SP] + 8);
				int statusWord = readMemory(cut(stackPointer - 8));
				int instructionPointer = readMemory(cut(stackPointer - 7));
				for (int i = 0; i < 6; i++)
					generalPurpose[i] = readMemory(cut(stackPointer - 6 + i));
				writeRegister(REGISTER_SP, stackPointer);

				// Status word layout: the stack limit from bit 6 up, then S, E, Z, N, C and V in
				// bits 5 to 0.
				registers.stackLimit = (short)(statusWord >> 6);
				registers.statusSingleStep = ((statusWord & (1 << 5)) != 0);
				registers.statusExecution = ((statusWord & (1 << 4)) != 0);
				registers.statusZero = ((statusWord & (1 << 3)) != 0);
				registers.statusNegative = ((statusWord & (1 << 2)) != 0);
				registers.statusCarry = ((statusWord & (1 << 1)) != 0);
				registers.statusOverflow = ((statusWord & (1 << 0)) != 0);

				registers.instructionPointer = instructionPointer;
				for (int i = 0; i < 6; i++)
					writeRegister(i, generalPurpose[i]);
			}

			else
				throw new InvalidInstructionTrap();
		} catch (AddressErrorTrap exception) {
			// With exceptions off, as inside a handler, a faulting instruction is abandoned and
			// execution continues from wherever decoding left the instruction pointer.
			if (registers.statusExecution && !registers.statusSingleStep) {
				doException(EXCEPTION_ADDRESS_ERROR);
				return;
			}
		} catch (InvalidInstructionTrap exception) {
			if (registers.statusExecution && !registers.statusSingleStep) {
				doException(EXCEPTION_INVALID_INSTRUCTION);
				return;
			}
		}

		// Single-step mode traps after every instruction that finished without taking another
		// exception.
		if (registers.statusExecution && registers.statusSingleStep) {
			doException(EXCEPTION_SINGLE_STEP);
			return;
		}

		if (registers.statusExecution && !registers.statusSingleStep && stackOverflow) {
			doException(EXCEPTION_STACK_OVERFLOW);
			return;
		}
	}

	/**
	 * With exceptions on, an SP value below the stack limit is dropped rather than stored, and
	 * stackOverflow is set for the end of the instruction. All other writes are stored as given.
	 */
	private void writeRegister(int register, int value) {
		if ((register == REGISTER_SP) && (value < (registers.stackLimit << 6)) &&
				(registers.statusExecution && !registers.statusSingleStep))
			stackOverflow = true;

		else
			registers.generalPurpose[register] = value;
	}

	/**
	 * The top sixteen 18-bit addresses, 0x3fff0 to 0x3ffff, are I/O, and unknown ones read as 0.
	 * Addresses from MEMORY_SIZE to 0x3ffef raise AddressErrorTrap.
	 */
	private int readMemory(int address) throws AddressErrorTrap {
		if ((address >= cut(-16)) && (address <= cut(-1))) { // I/O
			if (address == cut(-1))  // read MEMSIZE
				return MEMORY_SIZE;
			if (address == cut(-2))  // read dispatch register
				return dispatchRegister;
			if (address == cut(-3))  // read timer register
				return timerRegister.value();
			if (address == cut(-4))  { // read semaphore SIGNALT
				return 0;
			}
			if (address == cut(-9)) // read Inputs A
				return (inputsValue & 255);
			if (address == cut(-10)) // read ADV
				return (potmeterValue & 255);
			if (address == cut(-15)) // read TURBOSEL
				return baudSelectionRegister;
			if (address == cut(-16)) // read SELOSC
				return (switchesValue & 7);

			return 0; // unknown I/O address
		} else if (address < MEMORY_SIZE) // user memory
			return memory[address];
		else // address error
			throw new AddressErrorTrap();
	}

	private void writeMemory(int address, int value) throws AddressErrorTrap {
		// Mirrors readMemory: I/O writes go to internal registers, the timer or the board, and
		// writes to unknown I/O addresses are dropped.
		if ((address >= cut(-16)) && (address <= cut(-1))) { // I/O; unknown addresses are ignored
			if (address == cut(-2)) { // write dispatch register
				// Only bit 0 is kept, so writing 2 clears the dispatch request.
				dispatchRegister = (value & 1);
			} else if (address == cut(-3)) { // write timer register
				timerRegister.add(value);
			} else if (address == cut(-5)) { // write Outputs A
				board.setOutputs(value);
			} else if (address == cut(-6)) { // write LEDs
				board.setLeds(value);
			} else if (address == cut(-7)) { // write DIGSEL
				// The display write uses the last SEGMENT value, so SEGMENT must be written first.
				board.setDisplay(value, segmentRegister);
			} else if (address == cut(-8)) { // write SEGMENT
				segmentRegister = value;
			} else if (address == cut(-15)) { // write TURBOSEL
				baudSelectionRegister = value;
			}
		} else if (address < MEMORY_SIZE) // user memory
			memory[address] = value;
		else // address error
			throw new AddressErrorTrap();
	}

	/**
	 * Conditions come in pairs: the even number computes a test and the odd number after it
	 * inverts that test. The exceptions are 0 and 1, which always branch and return before the
	 * inversion. For example, 2 is true when Z is set and 3 when Z is clear.
	 */
	private boolean isCondition(int condition) {
		boolean output;
		switch (condition) {
		case 0: // BRA "branch always"
			return true;
		case 1: // BSR "branch unconditionally to subroutine"
			return true;
		case 2: // BEQ "branch if equal"
		case 3: // BNE "branch if not equal"
			output = registers.statusZero;
			break;

		case 4: // BLO "branch if lower"
		case 5: // BHS "branch if higher or the same"
			output = registers.statusCarry;
			break;

		case 6: // BLS "branch if lower or the same"
		case 7: // BHI "branch if higher"
			output = registers.statusZero || registers.statusCarry;
			break;

		case 8: // BVC "branch if overflow clear"
		case 9: // BVS "branch if overflow set"
			// For 8 this gives not-V, so its odd partner 9 becomes V set.
			output = !registers.statusOverflow;
			break;

		case 10: // BPL "branch if plus"
		case 11: // BMI "branch if minus"
			output = !registers.statusNegative;
			break;

		case 12: // BLT "branch if less than"
		case 13: // BGE "branch if greater than or equal"
			// Comparing the negated flags equals N != V, the signed less-than test after a
			// compare.
			output = (!registers.statusNegative) != (!registers.statusOverflow);
			break;

		case 14: // BLE "branch if less than or equal"
		case 15: // BGT "branch if greater than"
			output = ((!registers.statusNegative) != (!registers.statusOverflow)) ||
					registers.statusZero;
			break;

		default:
			// Both callers pass a 4-bit field, so this case is not reached from within this class.
			throw new IllegalArgumentException();
		}

		if ((condition & 1) != 0)
			output = !output;

		return output;
	}

	/**
	 * Clears the enable bit of interrupts 1 to 15 so the same interrupt is not taken again at
	 * once. It then pushes registers 5 down to 0, the instruction pointer and the status word,
	 * eight words that RTE pops in reverse. SP is changed directly, bypassing writeRegister's
	 * stack-limit check, and failed pushes are ignored.
	 */
	private void doException(int exceptionNumber) {
		if ((exceptionNumber >= 1) && (exceptionNumber <= 15))
			registers.interrupts &= ~(1 << exceptionNumber);

		for (int i = 5; i >= 0; i--) {
			try {
				registers.generalPurpose[REGISTER_SP] = cut(registers.generalPurpose[REGISTER_SP] - 1);
				writeMemory(registers.generalPurpose[REGISTER_SP], registers.generalPurpose[i]);
			} catch (AddressErrorTrap exception) {
				// Squelch exceptions; the Exception override should
				// not throw them.
			}
		}

		try {
			registers.generalPurpose[REGISTER_SP] = cut(registers.generalPurpose[REGISTER_SP] - 1);
			writeMemory(registers.generalPurpose[REGISTER_SP], registers.instructionPointer);
		} catch (AddressErrorTrap exception) {
			// Squelch exceptions; the Exception override should
			// not throw them.
		}

		try {
			registers.generalPurpose[REGISTER_SP] = cut(registers.generalPurpose[REGISTER_SP] - 1);
			int statusWord = (registers.stackLimit << 6);
			if (registers.statusSingleStep)
				statusWord |= (1 << 5);
			if (registers.statusExecution)
				statusWord |= (1 << 4);
			if (registers.statusZero)
				statusWord |= (1 << 3);
			if (registers.statusNegative)
				statusWord |= (1 << 2);
			if (registers.statusCarry)
				statusWord |= (1 << 1);
			if (registers.statusOverflow)
				statusWord |= (1 << 0);
			writeMemory(registers.generalPurpose[REGISTER_SP], statusWord);
		} catch (AddressErrorTrap exception) {
			// Squelch exceptions; the Exception override should
			// not throw them.
		}

		// A zero vector word means no handler: the frame stays pushed, the thread stops, and
		// handlers are told of a reset or of the exception number. Otherwise execution jumps to
		// the vector at word 2n with register 0 loaded from word 2n+1; for the timer (8) these are
		// words 16 and 17.
		if (memory[exceptionNumber * 2] == 0) {
			if (exceptionNumber == EXCEPTION_RESET) {
				running = false;
				LinkedList<ProcessorEventHandler> handlers;
				synchronized (eventHandlers) {
					handlers = new LinkedList<ProcessorEventHandler>(eventHandlers);
				}
				for (ProcessorEventHandler handler : handlers)
					handler.reset();

			}else {
				running = false;
				LinkedList<ProcessorEventHandler> handlers;
				synchronized (eventHandlers) {
					handlers = new LinkedList<ProcessorEventHandler>(eventHandlers);
				}
				for (ProcessorEventHandler handler : handlers)
					handler.exception(exceptionNumber);
			}
		}else {
			registers.instructionPointer = memory[exceptionNumber * 2];
			registers.generalPurpose[0] = memory[exceptionNumber * 2 + 1];
			// Entering a handler zeroes the stack limit and clears the execution flag. That turns
			// off interrupts, stack checks and nested traps until RTE restores the saved status
			// word.
			registers.stackLimit = 0;
			registers.statusExecution = false;
			registers.statusZero = false;
			registers.statusNegative = false;
			registers.statusCarry = false;
			registers.statusOverflow = false;
		}
	}

	private int cut(int word) {
		// Keeps the low 18 bits, so -1 becomes 0x3ffff and 0x40000 becomes 0.
		return (word & 0x3ffff); // cut off to 18 bits
	}

	/**
	 * Treats the low width bits as two's complement: signExtend(0xff, 8) is -1, signExtend(0x7f,
	 * 8) is 127 and signExtend(0x100, 9) is -256.
	 */
	private static int signExtend(int number, int width) {
		number &= ((1 << width) - 1);
		if ((number & (1 << (width - 1))) != 0)
			return -((~number & ((1 << width) - 1)) + 1);
		return number;
	}
}
