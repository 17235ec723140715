package pp2d.serial;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An OutputStream that limits the rate at which characters are written it limits it to the max baudrate.
 *
 */

class RateLimitedOutputStream extends OutputStream
{
	/**
	 * Wrapped stream; close() closes it too.
	 */
	private final OutputStream outputStream;
	private final int bytesPerSecond;
	private long lastSendTime;
	private int bytesSent;

	public RateLimitedOutputStream(OutputStream outputStream, int bytesPerSecond)
	{
		this.outputStream = outputStream;
		this.bytesPerSecond = bytesPerSecond;
		lastSendTime = System.currentTimeMillis();
		bytesSent = 0;
	}

	public void close() throws IOException
	{
		outputStream.close();
	}
	
	public void flush() throws IOException
	{
		outputStream.flush();
	}
	
	public void write(int b) throws IOException
	{
		long time = System.currentTimeMillis();
		
		/* compute when we are allowed to send */
		long waitTime;
		// Below 1000 bytes/s each byte waits 1000/bytesPerSecond ms, truncated: 960 gives 1 ms,
		// 300 gives 3 ms. bytesPerSecond must be positive, or a division here or below throws.
		if (bytesPerSecond < 1000)
			/* send one byte per 1000/baudrate milliseconds */
			waitTime = lastSendTime + 1000 / bytesPerSecond;
		else
			/* send baudrate/1000 bytes per millisecond */
		{
			/* short cut for lots of bytes */
			if (time > lastSendTime)
			{
				lastSendTime = time;
				bytesSent = 1;
				outputStream.write(b);
				return;
			}
			
			/* we have already sent before, check how many bytes we are allowed to send this millisecond */
			if (bytesSent < bytesPerSecond / 1000)
			{
				bytesSent++;
				outputStream.write(b);
				return;
			}
			
			waitTime = lastSendTime + 1;
		}
		
		/* sleep until it's okay to send */
		while(time < waitTime)
		{
			// An interrupt abandons the byte and stays set for the caller.
			try {
				Thread.sleep(waitTime - time);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
			time = System.currentTimeMillis();
		}
		
		// Takes the time after sleeping, so the next wait counts from the actual send.
		lastSendTime = time;
		bytesSent = 1;
		outputStream.write(b);
	}
}
