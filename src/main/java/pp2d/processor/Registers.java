package pp2d.processor;

// A class denoting the processor state
public class Registers
{
	public Registers()
	{
	}
	
	public Registers(Registers other)
	{
		// Copies element by element into this object's own array, so the copy never shares
		// generalPurpose with other.
		setValues(other);
	}
	
	public void setValues(Registers other)
	{
		// other.generalPurpose needs at least 8 entries, the length of this array.
		for (int i = 0; i < generalPurpose.length; ++i)
			generalPurpose[i] = other.generalPurpose[i];
		instructionPointer = other.instructionPointer;
		stackLimit = other.stackLimit;
		interrupts = other.interrupts;
		statusSingleStep = other.statusSingleStep;
		statusExecution = other.statusExecution;
		statusZero = other.statusZero;
		statusNegative = other.statusNegative;
		statusCarry = other.statusCarry;
		statusOverflow = other.statusOverflow;
	}
	
	public int generalPurpose[] = new int[8];	// General purpose registers
	public int instructionPointer;				// Instruction pointer
	public short stackLimit;					// Stack limiter register
	public short interrupts;					// Interrupt status bitmask
	public boolean statusSingleStep;			// Single step flag
	public boolean statusExecution;				// Ready/Executing status bit
	public boolean statusZero;					// Zero status bit
	public boolean statusNegative;				// Negative status bit
	public boolean statusCarry;					// Carry flag
	public boolean statusOverflow;				// Overflow flag
}
