package pp2d.processor;

// Generic interface to a PP2 processor, be it a simulator or the physical board
public interface Processor
{
	/**
	 * getStatus() returns one of these; by their contracts interrupt() and step() both leave the
	 * processor Idle, and resume() leaves it Running or Waiting until it stops.
	 */
	public enum ProcessorStatus
	{
		Idle,		// Processor is idle
		Running,	// Processor is executing a program
		Waiting		// Processor is waiting for input
	}
	
	// Disconnect the processor from all interaction.
	public void disconnect();
	
	// Determine the current status of the processor
	public ProcessorStatus getStatus() throws InterruptedException;
	
	// Reset the processor. Program memory is unaffected, all other parts
	// of the state are defined as by a RST instruction.
	public void reset() throws InterruptedException;
	
	// Load the the given program into processor memory.
	// If the program could not be loaded as requested, null is returned.
	public ProgramHeader loadProgram(Program program) throws InterruptedException;
	
	// Return the location of the program currently loaded.
	// If no program is loaded, an empty ProgramHeader is returned.
	public ProgramHeader loadedProgram() throws InterruptedException;
	
	// Suspend the program, if any is running. Processor status becomes idle.
	public void interrupt() throws InterruptedException;
	
	// Start the program currently loaded into processor memory.
	public void resume() throws InterruptedException;
	
	// Execute a single processor instruction, then become idle.
	public void step() throws InterruptedException;
	
	// Set the specified breakpoint to be active during the next resume().
	public void setBreakpoint(int address) throws InterruptedException;
	
	// Clear the breakpoint at the specified address.
	public void clearBreakpoint(int address) throws InterruptedException;
	
	// Return the addresses of all currently set breakpoints
	public int[] listBreakpoints() throws InterruptedException;
	
	// Return the maximum number of hardware breakpoints the processor supports.
	public int maximumBreakpoints();
	
	// Return the processor registers
	public Registers getRegisters() throws InterruptedException;
	
	// Set the processor registers. See data type Registers for details.
	public void setRegisters(Registers registers) throws InterruptedException;
	
	// Read arbitrary words from memory.
	public int[] readMemory(int address, int length) throws InterruptedException;
	
	// Write arbitrary words to memory.
	public void writeMemory(int address, int data[]) throws InterruptedException;
	
	// Register an event handler to receive information from the processor.
	public void addEventHandler(ProcessorEventHandler handler);
	
	// Remove an event handler from the list of event handlers.
	public void removeEventHandler(ProcessorEventHandler handler);
}
