package pp2d.processor;

// A class denoting the location of the loaded program
public class ProgramHeader
{
	/**
	 * Addresses -1 and sizes 0 form the empty header used when no program is loaded.
	 */
	public ProgramHeader()
	{
	}
	
	public ProgramHeader(int codeAddress, int codeSize, int dataAddress, int dataSize,
	    int stackAddress, int stackSize)
	{
		this.codeAddress = codeAddress;
		this.codeSize = codeSize;
		this.dataAddress = dataAddress;
		this.dataSize = dataSize;
		this.stackAddress = stackAddress;
		this.stackSize = stackSize;
	}
	
	public ProgramHeader(ProgramHeader other)
	{
		codeAddress = other.codeAddress;
		codeSize = other.codeSize;
		dataAddress = other.dataAddress;
		dataSize = other.dataSize;
		stackAddress = other.stackAddress;
		stackSize = other.stackSize;
	}
	
	// Find an allowed location for a given program in memory.
	// reservedMemory is the amount of memory reserved at the
	// bottom of memory,
	// memorySize is the total amount of memory in the processor.
	// Returns null if the program could not be located in memory
	// or was inconsistent with reserved memory or includes an
	// out-of-range location.
	public static ProgramHeader fitProgram(Program program,
	    int reservedMemory, int memorySize)
	{
		// Fixed segments are recorded first so that automatically placed ones are fitted around
		// them, in the order code, data, stack.
		ProgramHeader output = new ProgramHeader();
		
		// Sanitize program physical memory requirements. Block bounds are rounded to 64 words with
		// no 18-bit mask, so a block that starts below zero or ends past the top of the address
		// space stays out of range and is refused.
		int allocation[] = new int[8], p = 0;
		allocation[p++] = 0;				// Vector area
		allocation[p++] = reservedMemory;	// Mandatory reserved during normal operation
		if (program.codeAddress >= 0)
		{
			allocation[p++] = (program.codeAddress & 0x3ffc0);
			// Example: code at 0x105 with 0x20 words occupies the block 0x100 to 0x140.
			allocation[p++] = (program.codeAddress + program.code.length + 63) & ~63;
			output.codeAddress = program.codeAddress;
			output.codeSize = program.code.length;
		}
		if ((program.dataAddress >= 0) && (program.data != null))
		{
			allocation[p++] = (program.dataAddress & 0x3ffc0);
			allocation[p++] = (program.dataAddress + program.data.length + 63) & ~63;
			output.dataAddress = program.dataAddress;
			output.dataSize = program.data.length;
		}
		if ((program.stackAddress >= 0) && (program.stackSize >= 0))
		{
			// The stack block adds 64 words below stackAddress and 64 above stackAddress +
			// stackSize.
			allocation[p++] = (program.stackAddress - 64) & ~63;
			allocation[p++] = (program.stackAddress + program.stackSize + 64 + 63) & ~63;
			output.stackAddress = program.stackAddress;
			output.stackSize = program.stackSize;
		}
		
		// Check whether obvious failure conditions are met
		if (!isConsistent(allocation, memorySize))
			return null;
		
		// Fit program code segment into memory
		if (program.codeAddress < 0)
		{
			int length = (program.code.length + 63) & 0x3ffc0;
			if (!fitSegment(length, allocation, p, memorySize))
				return null;
			output.codeAddress = allocation[p];
			output.codeSize = program.code.length;
			// Advancing p keeps the placed pair visible to the later fits.
			p += 2;
		}
		
		// Fit program data segment into memory
		if ((program.dataAddress < 0) && (program.data != null))
		{
			int length = (program.data.length + 63) & 0x3ffc0;
			if (!fitSegment(length, allocation, p, memorySize))
				return null;
			output.dataAddress = allocation[p];
			output.dataSize = program.data.length;
			p += 2;
		}
		
		// Fit program stack segment into memory
		if (program.stackAddress < 0)
		{
			// Even stackSize 0 reserves one 64-word block; stackAddress is then 64 above the block
			// start.
			int length = (program.stackSize + 64 + 63) & 0x3ffc0;
			if (!fitSegment(length, allocation, p, memorySize))
				return null;
			output.stackAddress = allocation[p] + 64;
			output.stackSize = program.stackSize;
			p += 2;
		}
		
		return output;
	}
	
	// Determine whether a memory allocation is valid
	// The memory allocation alloc[] consists of pairs of
	// starting/ending address tuples. The list is ended by
	// a pair whose ending address is less than or equal to zero.
	// maxAddress denotes the largest possible address.
	// The allocation is valid if no tuple lies outside of the range
	// 0 to maxAddress and if no two tuples overlap.
	private static boolean isConsistent(int alloc[], int maxAddress)
	{
		for (int i = 0; i < alloc.length; i += 2)
		{
			if (alloc[i + 1] <= 0)
				break;
			if (alloc[i + 0] < 0)
				return false;
			// End addresses are exclusive, so an end equal to maxAddress is allowed.
			if (alloc[i + 1] > maxAddress)
				return false;
			for (int j = i + 2; j < alloc.length; j += 2)
			{
				if (alloc[j + 1] <= 0)
					break;
				// Conflict condition is
				//   alloc[i+1] > alloc[j] AND alloc[i] < alloc[j+1]
				if ((alloc[i + 1] > alloc[j]) && (alloc[j + 1] > alloc[i]))
					return false;
			}
		}
		
		return true;
	}
	
	// Fit a segment of freeSpace units into the memory allocation in alloc[].
	// If no space has been found, returns false, otherwise true.
	// The introduced segment is stored in alloc[] at position p.
	// The segment is placed directly after the first existing segment
	// where it does not conflict with the others.
	private static boolean fitSegment(int freeSpace, int alloc[], int p, int maxAddress)
	{
		for (int i = 0; i < p; i += 2)
		{
			// Candidates start at the end of each earlier pair in list order, not address order,
			// so the chosen place is not necessarily the lowest free one.
			alloc[p + 0] = alloc[i + 1];
			alloc[p + 1] = alloc[i + 1] + freeSpace;
			if (isConsistent(alloc, maxAddress))
				return true;
		}
		// The slot is cleared so that a failed fit leaves the list terminated at p.
		alloc[p + 0] = 0;
		alloc[p + 1] = 0;
		return false;
	}

	public int codeAddress = -1;
	public int codeSize = 0;
	public int dataAddress = -1;
	public int dataSize = 0;
	public int stackAddress = -1;
	public int stackSize = 0;
}
