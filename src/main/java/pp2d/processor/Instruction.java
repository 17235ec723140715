package pp2d.processor;

import java.util.HashSet;
import java.util.Vector;

// All the information required to represent a decoded PP2 instruction
public class Instruction
{
	public int opcode;			// Opcode word
	public int argument;		// Optional argument word
	public int size;			// 1 for one-word instructions, 2 for two-word instructions
	public String disassembly;	// Assembler-like disassembly of instruction
	/**
	 * Set only for BRA, BRS and conditional branches; traps, JMP and JSR leave it false.
	 */
	public boolean isBranch = false;
	/**
	 * Signed word offset counted from the word after the instruction, not from its opcode.
	 */
	public int branchDisplacement;
	
	public int address;			// Starting address of the instruction
	
	public Instruction (int opcode, int argument, int size, String disassembly)
	{
		this.opcode = opcode;
		this.argument = argument;
		this.size = size;
		this.disassembly = disassembly;
	}
	
	public static final String GENERAL_REGISTERS[] = {"R0", "R1", "R2", "R3", "R4", "R5", "GB", "SP"};
	public static final String UNARY_OPERATORS[] = {"JMP", "JSR", "CLRI", "SETI", "PSEM", "VSEM", null, null};
	/**
	 * Indexed by the 4-bit bank; entries 0 and 1 stay null because bank 0 holds branches and traps
	 * and bank 1 the unary operators.
	 */
	public static final String BINARY_OPERATORS[] = {null, null, "LOAD", "ADD", "SUB", "CMP", "MULS", "MULL",
	    "CHCK", "DIV", "MOD", "DVMD", "AND", "OR", "XOR", "STOR"};
	/**
	 * Codes 0 and 1 are null because they are spelled out separately as BRA/BRS and TRA/TRN.
	 */
	public static final String BRANCHING_CONDITIONS[] = {null, null, "EQ", "NE", "CS", "CC", "LS", "HI",
		"VC", "VS", "PL", "MI", "LT", "GE", "LE", "GT"};
	
	// Decode an instruction from the given program code contained in code[].
	// The index of the opcode to decode within code[] is specified in address.
	// baseAddress is the address of the beginning of program code on the processor.
	// It is only used for determining the correct address of a relative jump for decoding purposes.
	// The return value is guaranteed to point at a valid instruction.
	// It may be a special instruction created by invalidInstruction() if the code provided
	// cannot be decoded.
	public static Instruction decode(int code[], int address, int baseAddress)
	{
		int opcode = code[address], argument = 0;
		String assembly = null;
		
		// Check for instructions without arguments
		if (opcode == 0x45f1) 
			return new Instruction(opcode, 0, 1, "RTS");
		if (opcode == 0x25f1)
			return new Instruction(opcode, 0, 1, "RTE");
		// The mask leaves bits 11-13 free, so every register field matches and selects the pushed
		// register.
		if ((opcode & 0x3c7ff) == 0x3c5ff)
			return new Instruction(opcode, 0, 1, "PUSH " + GENERAL_REGISTERS[(opcode >> 11) & 7]);
		if ((opcode & 0x3c7ff) == 0x085f1)
			return new Instruction(opcode, 0, 1, "POP " + GENERAL_REGISTERS[(opcode >> 11) & 7]);
		if (opcode == 0x3800)
			return new Instruction(opcode, 0, 1, "RST");
		
		// Check for processing instructions
		int bank = (opcode >> 14) & 15;
		if (bank >= 1)
		{
			int argumentType = (opcode >> 8) & 7;
			int wordWidth = 1;
			
			// Try to decode address or register argument
			switch(argumentType)
			{
			// Immediate operand
			case 0:
				{
					int constant8 = (opcode & 0xff);
					// 0x80 (-128) is reserved as the marker for a second word, so a one-word
					// immediate covers -127 to 127.
					if (constant8 == 0x80)
					{
						// An extension word past the end of code[] turns the opcode into a CONS
						// instead of reading out of bounds.
						if ((address + 1) >= code.length)
							return invalidInstruction(opcode);
						wordWidth = 2;
						argument = code[address + 1];
						assembly = renderNumber(signExtend(argument, 18));
					}
					else
					{
						wordWidth = 1;
						assembly = renderNumber(signExtend(constant8, 8));
					}
				}
				break;
				
			// Register to register operation
			case 1:
				if (((opcode >> 3) & 31) != 0)
					return invalidInstruction(opcode);
				wordWidth = 1;
				assembly = GENERAL_REGISTERS[opcode & 7];
				break;
				
			// Complex address operations with variable length and constant offset
			case 4:
			case 6:
				{
					int targetIndex = ((opcode >> 5) & 7);
					int longOffset = (opcode & 31);
					String offsetString;
					// 31 marks a second word; one-word offsets 0 to 30 are not sign-extended, so
					// they are never negative.
					if (longOffset == 31)
					{
						if ((address + 1) >= code.length)
							return invalidInstruction(opcode);
						wordWidth = 2;
						argument = code[address + 1];
						offsetString = renderDisplacement(signExtend(argument, 18));
					}
					else
					{
						wordWidth = 1;
						offsetString = renderDisplacement(longOffset);
					}
					// Type 4 adds the offset to the register, type 6 to the word the register
					// points to.
					if (argumentType == 4)
						assembly = "[" + GENERAL_REGISTERS[targetIndex] + " " + offsetString + "]";
					else
						assembly = "[[" + GENERAL_REGISTERS[targetIndex] + "] " + offsetString + "]";
				}
				break;
				
			// Complex address operations with postincrement, predecrement or register offset
			case 5:
				{
					int targetIndex = ((opcode >> 5) & 7);
					// Low 5 bits: bits 3-4 clear give a register offset, 17 postincrement, 31
					// predecrement; any other value is invalid.
					if (((opcode >> 3) & 3) == 0)
					{
						wordWidth = 1;
						int register = (opcode & 7);
						assembly = "[" + GENERAL_REGISTERS[targetIndex] + " + " + GENERAL_REGISTERS[register] + "]";
					}
					else if ((opcode & 31) == 17)
					{
						wordWidth = 1;
						assembly = "[" + GENERAL_REGISTERS[targetIndex] + "++ ]";
					}
					else if ((opcode & 31) == 31)
					{
						wordWidth = 1;
						assembly = "[ --" + GENERAL_REGISTERS[targetIndex] + "]";
					}
					else
						return invalidInstruction(opcode);
				}
				break;
				
			// Complex address operation with offset register
			case 7:
				if (((opcode >> 3) & 3) != 0)
					return invalidInstruction(opcode);
				int register1 = (opcode >> 5) & 7;
				int register2 = opcode & 7;
				wordWidth = 1;
				assembly = "[[" + GENERAL_REGISTERS[register1] + "] + " + GENERAL_REGISTERS[register2] + "]";
				break;
				
			default:
				return invalidInstruction(opcode);
			}
			
			if (bank == 1)
			{
				// Decode unary instruction
				String instruction = UNARY_OPERATORS[(opcode >> 11) & 7];
				return new Instruction(opcode, argument, wordWidth, instruction + " " + assembly);
			}
			
			// Decode binary instruction
			String instruction = BINARY_OPERATORS[bank];
			int target = (opcode >> 11) & 7;
			return new Instruction(opcode, argument, wordWidth, instruction + " " + GENERAL_REGISTERS[target] + " " + assembly);
		}
		
		// Check for branching
		int branchType = (opcode >> 13) & 1;
		if (branchType == 0)
		{
			// Regular branch instruction
			int conditionCode = (opcode >> 9) & 15;
			String instruction;
			if (conditionCode == 0)
				instruction = "BRA";
			else if (conditionCode == 1)
				instruction = "BRS";
			else
				instruction = "B" + BRANCHING_CONDITIONS[conditionCode];
			
			int displacement = opcode & 511;
			int wordWidth;
			
			// 256 is -256 as 9 bits and marks a second word, so a one-word displacement covers
			// -255 to 255; e.g. 0x1fe gives -2.
			if (displacement == 256)
			{
				if ((address + 1) >= code.length)
					return invalidInstruction(opcode);
				wordWidth = 2;
				argument = code[address + 1];
				displacement = signExtend(argument, 18);
			}
			else
			{
				wordWidth = 1;
				displacement = signExtend(displacement, 9);
			}
			
			// The target is relative to the following word: base 0x100, index 4, one word,
			// displacement -2 gives 0x100 + 4 + 1 - 2, printed as "103".
			Instruction output = new Instruction(opcode, argument, wordWidth, instruction + " " +
			    Integer.toHexString(baseAddress + address + wordWidth + displacement));
			output.isBranch = true;
			output.branchDisplacement = displacement;
			return output;
		}
		if (((opcode >> 11) & 7) != 7)
			return invalidInstruction(opcode);
		
		// Conditional trap instruction		
		int conditionCode = (opcode >> 7) & 15;
		// The low 7 bits must repeat the condition code plus 16; a trap with code 2 needs low bits
		// 18.
		if ((opcode & 127) != (16 + conditionCode))
			return invalidInstruction(opcode);
		String instruction;
		if (conditionCode == 0)
			instruction = "TRA";
		else if (conditionCode == 1)
			instruction = "TRN";
		else
			instruction = "TR" + BRANCHING_CONDITIONS[conditionCode];
		return new Instruction(opcode, argument, 1, instruction);
	}
	
	// Return a special instruction representing a valid code that does not represent a proper instruction.
	// The assembly representation is a cons statement.
	public static Instruction invalidInstruction(int opcode)
	{
		// The whole word is shown in decimal, so the disassembly still keeps every bit of it.
		return new Instruction(opcode, 0, 1, "CONS " + renderNumber(opcode));
	}
	
	// Return the interpretation of the unsigned number of the given bit width as signed number.
	public static int signExtend(int number, int width)
	{
		// Bits above width are dropped first; e.g. signExtend(0x1ff, 9) is -1 and signExtend(0x7f,
		// 8) is 127. width must be 1 to 31 for the shifts to stay within an int.
		number &= (1 << width) - 1;
		if ((number & (1 << (width - 1))) != 0)
			return -((~number & ((1 << width) - 1)) + 1);
		else
			return number;
	}
	
	// Return a textual representation of the given number.
	public static String renderNumber(int number)
	{
		return Integer.toString(number);
	}
	
	// Return a textual representation of a relative displacement
	public static String renderDisplacement(int displacement)
	{
		// The space after the sign matches the "[R0 + R1]" style of the other operands.
		if (displacement < 0)
			return "- " + Integer.toString(-displacement);
		return "+ " + Integer.toString(displacement);
	}
	
	// Disassemble the given code into a list of Instructions
	// baseAddress is the address of the beginning of the code on the processor.
	// There are no guarantees on the decoding of specific instruction words.
	// A special Instruction with an invalid opcode and a single-word instruction
	// is guaranteed to be listed for each word that cannot be decoded into a
	// valid program instruction.
	public static Vector<Instruction> disassemble(int code[], int baseAddress)
	{
		// Two passes are needed because a branch may target a word that a two-word instruction
		// would otherwise swallow as its argument.
		Vector<Instruction> output = new Vector<Instruction>();
		HashSet<Integer> entryPoints = new HashSet<Integer>();
		
		// First pass through code: Find all branch destinations
		for (int index = 0; index < code.length; )
		{
			Instruction instr = decode(code, index, baseAddress);
			if (instr.isBranch)
				entryPoints.add(index + instr.size + instr.branchDisplacement);
			index += instr.size;
		}
		
		// Second pass through code: Return only instructions branches don't jump into.
		for (int index = 0; index < code.length; )
		{
			Instruction instr = decode(code, index, baseAddress);
			// When a branch lands on this instruction's argument word, the opcode word alone
			// becomes a one-word CONS, so the next iteration starts decoding at the target. The
			// sizes of the listed instructions always add up to code.length.
			if ((instr.size == 2) && entryPoints.contains(index + 1))
				instr = invalidInstruction(code[index]);
			index += instr.size;
			output.add(instr);
		}
		
		return output;
	}
}
