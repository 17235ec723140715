package pp2d.processor;

// An interface to register event handlers with a Processor object.
public interface ProcessorEventHandler
{
	// Called when the processor disconnects from the simulator/hardware
	public void disconnected();
	
	// Called when the processor is reset
	public void reset();
	
	// Called when a breakpoint is hit
	public void breakpoint();
	
	// Called when either the program or the simulator encountered
	// an exception. The int parameter contains the number of
	// the exception that occurred.
	public void exception(int number);
}
