package pp2d.emulator;

/**
 * Software clock emulation
 * 
 */
public class TimerRegister extends Thread
{
	private final CPU cpu;

	/**
	 * Reference value used to compute timer-register value
	 */
	private volatile long zeroTime = System.nanoTime();

	/**
	 * True if cleanup() has been called
	 */
	private volatile boolean quit;

	public TimerRegister(CPU cpu)
	{
		// Establish my owner
		this.cpu = cpu;

		// Start my loop
		start();
	}

	/**
	 * Requests clock thread to terminate and waits until it has finished.
	 * 
	 * Interruptions of the calling thread are ignored while waiting.
	 */
	public void cleanup()
	{
		quit = true;
		this.interrupt();
		while (true)
		{
			try
			{
				this.join();
				break;
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * @return the value of the timer-register
	 */
	public int value()
	{
		return value(System.nanoTime());
	}

	/**
	 * @return the value of the timer-register at given time point
     * @param time the time point in nanoseconds
	 */
	public int value(long time)
	{
		// zeroTime minus now, so the value counts down in ticks of 100000 ns (0.1 ms) and wraps
		// within 18 bits. Bit 17 flips every 0x20000 ticks, about 13.1 s.
		long dt = zeroTime - time;
		long dtTicks = dt / 100000;
		return ((int) (dtTicks & 0x0003FFFF));
	}

	/**
	 * Add the specified difference to the timer value
	 * @param difference
	 */
	public void add(int difference)
	{
		// difference is in ticks and raises the value by that many. 100000L keeps the product in
		// long. The interrupt wakes run() so it recomputes its sleep.
		zeroTime += difference * 100000L;
		cpu.setTimerInterruptFlag((value() & 0x20000) != 0);

		// Invalidate current sleep
		interrupt();
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run()
	{
		while (!quit)
		{
			// Yield timer-interrupt
			int value = value();
			cpu.setTimerInterruptFlag((value & 0x00020000) != 0);

			// Time until next halfperiod
			long timeout = value & 0x0001FFFF;
			// Sleep until the low 17 bits wrap and bit 17 flips; for example, low bits of 0 give
			// one tick, 0.1 ms.
			timeout += 1;
			timeout *= 100000;

			// Sleep
			try
			{
				// Split into whole ms and the remaining ns, which Thread.sleep requires to be
				// below 1000000.
				Thread.sleep(timeout / 1000000, (int)(timeout % 1000000));
			}
			catch (InterruptedException e)
			{
				// This may happen if someone called add() or cleanup()
			}
		}
	}
}
