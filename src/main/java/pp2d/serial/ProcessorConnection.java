/*
 * Drives a debug monitor on a processor board over a serial port and implements Processor with a
 * line-based text protocol. The constructor's handshake may first upload the monitor through the
 * board's character prompt. It then starts a reader thread that frames incoming bytes between
 * carriage return and newline, queues each message in incomingMessages and fires reset, breakpoint
 * and exception events. Most command methods hold the object lock, clear the queue, send a request
 * and wait on the lock for the reply, resending up to ten times. After a second of silence the
 * link is probed with PING, and the reader thread closes the port and reports disconnection when
 * it ends.
 */
package pp2d.serial;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import pp2d.processor.Processor;
import pp2d.processor.ProcessorEventHandler;
import pp2d.processor.Program;
import pp2d.processor.ProgramHeader;
import pp2d.processor.Registers;

/**
 * The object's monitor guards the message queue, the handler list and the serial writes.
 * readMessage waits on it, which releases the lock, so the reader thread can deliver replies while
 * a command method is blocked.
 */
public class ProcessorConnection implements Processor, Runnable
{
	/**
	 * Closed only by the reader thread or, when that thread never started, by the constructor.
	 */
	private final SerialPort port;
	/**
	 * Runs run(). connect starts it only after the line has been drained, so until then connect
	 * reads the port directly.
	 */
	private final Thread thread;
	/**
	 * Replies framed by the reader thread, in arrival order. Each command clears it first, so a
	 * reply left from an earlier request cannot answer the new one.
	 */
	private final LinkedList <String> incomingMessages = new LinkedList <String> ();
	private final LinkedList <String> outgoingMessages = new LinkedList <String> ();
	/**
	 * Copied before each dispatch, so a handler may add or remove handlers during its callback
	 * without disturbing the loop.
	 */
	private final LinkedList <ProcessorEventHandler> eventHandlers = new LinkedList <ProcessorEventHandler> ();
	/**
	 * Set from the hex fields of the VERSION reply in connect. loadProgram passes the two memory
	 * values to ProgramHeader.fitProgram.
	 */
	private int memorySize, memoryLowerBound, maximumBreakpoints;
	/**
	 * Set by the reader thread when it ends. From then on readMessage throws instead of waiting.
	 */
	private boolean disconnected = false;
	/**
	 * Volatile because the reader thread tests it outside the lock after every read.
	 */
	private volatile boolean closing = false;
	/**
	 * Milliseconds that readMessage waits for one reply before a command resends its request.
	 */
	public static final int MESSAGE_TIMEOUT = 100;
	
	/**
	 * Parent window for the upload dialog.
	 */
	JFrame debugger;
	
	/**
	 * Connects at once, so on return the reader thread is running and the memory parameters are
	 * set. The port belongs to this object from here on, and a failed connect closes it before
	 * rethrowing.
	 */
	public ProcessorConnection (SerialPort port, JFrame debugger) throws IOException
	{
		this.port = port;
		thread = new Thread (this);
		this.debugger = debugger;
		try
		{
			connect ();
		}
		catch (IOException e)
		{
			// A failed handshake stops the reader thread, which closes the port itself. A port
			// that no reader thread reads yet is closed here.
			if (thread . isAlive ())
				disconnect ();
			else
				port . close ();
			throw e;
		}
	}

	/**
	 * Reader thread body. It sends PING after one second of silence and gives up on the link if
	 * nothing arrives within a second of that ping. Complete frames go to incomingMessage. On
	 * exit, for any reason, it closes the port, marks the connection disconnected, wakes waiting
	 * commands and calls each handler's disconnected.
	 */
	@Override
	public void run ()
	{
		try
		{
			// A short read timeout lets the loop check closing and the ping clock several times a
			// second.
			port . setTimeout (50);
			InputStream input = port . getInputStream ();
			boolean inMessage = false;
			StringBuilder currentMessage = new StringBuilder ();
			long lastReceiveTime = System . currentTimeMillis ();
			long pingTime = 0;
			while (true)
			{
				int c = input . read ();
				// Checked after every read, so disconnect or protocolError ends the loop within one
				// read timeout. The port is closed below on this thread, because gnu.io can crash
				// when a port is closed during a read.
				if (closing || ! port . isOpen ())
					break;
				synchronized (this)
				{
					// A negative read means no byte arrived within the timeout.
					if (c < 0)
					{
						long time = System . currentTimeMillis ();
						// Example: silence from t=0 sends PING soon after t=1000. If no byte
						// arrives by about t=2010, the link is taken as lost.
						if ((pingTime != 0) && (time - pingTime > 1000))
							/* Disconnected. */
							break;
						if ((pingTime == 0) && (time - lastReceiveTime > 1000))
						{
							try
							{
								sendMessage ("PING");
							} catch (InterruptedException e) {}
							try
							{
								Thread . sleep (10);
							} catch (InterruptedException e) {}
							// A nonzero pingTime stops further pings until a received byte clears
							// it.
							pingTime = System . currentTimeMillis ();
						}
						continue;
					}
				}
				// Any byte, even one outside a frame, counts as a sign of life.
				pingTime = 0;
				lastReceiveTime = System . currentTimeMillis ();
				// A carriage return starts a new frame and drops any partial one. Bytes between
				// frames are ignored.
				if (c == '\r')
				{
					inMessage = true;
					currentMessage = new StringBuilder ();
				}
				else if (inMessage)
				{
					// Each byte becomes one char, so message text is read as single-byte
					// characters.
					if (c == '\n')
					{
						inMessage = false;
						incomingMessage (currentMessage . toString ());
						currentMessage = new StringBuilder ();
					}
					else
						currentMessage . append ((char) c);
				}
			}
		}
		catch (IOException e)
		{
		}
		// Reached on a lost link, a read error, closing, or a port found closed. The flag is set
		// before notifyAll so that a waiting readMessage wakes and throws.
		disconnected = true;
		port . close ();
		LinkedList <ProcessorEventHandler> eventHandlers;
		synchronized (this)
		{
			// Handlers are called outside the lock, from this copy.
			eventHandlers = new LinkedList <ProcessorEventHandler> (this . eventHandlers);
			notifyAll ();
		}
		for (ProcessorEventHandler handler: eventHandlers)
			handler . disconnected ();
	}
	
	/**
	 * Runs on the reader thread under the lock. A command woken by notifyAll resumes only after
	 * this method returns, so the event handlers below run before that command sees the message.
	 * Event messages are also queued, and other commands then abort through checkInterrupt.
	 */
	private synchronized void incomingMessage (String message)
	{
		incomingMessages . add (message);
		notifyAll ();
		String [] tokens = message . split (" ");
		if (tokens [0] . equals ("RESET"))
		{
			try
			{
				Thread . sleep (50);
			} catch (InterruptedException e) {}
			for (ProcessorEventHandler handler: new LinkedList <ProcessorEventHandler> (eventHandlers))
				handler . reset ();
		}
		if (tokens [0] . equals ("BREAKPOINT"))
		{
			for (ProcessorEventHandler handler: new LinkedList <ProcessorEventHandler> (eventHandlers))
				handler . breakpoint ();
		}
		if (tokens [0] . equals ("EXCEPTION"))
		{
			// An EXCEPTION needs exactly one hex argument. A malformed one is still queued but
			// fires no event. Example: "EXCEPTION 1F" passes 31 to each handler.
			if (tokens . length != 2)
				return;
			int number;
			try
			{
				number = Integer . parseInt (tokens [1], 16);
			}
			catch (NumberFormatException e)
			{
				return;
			}
			for (ProcessorEventHandler handler: new LinkedList <ProcessorEventHandler> (eventHandlers))
				handler . exception (number);
		}
	}
	
	/**
	 * Brings the board to a running monitor and checks it. Stale input is flushed, then probe
	 * characters show whether the board answers with its '?' prompt, in which case the monitor is
	 * uploaded. After a final drain the reader thread starts, and PING/PONG and VERSION run
	 * through the normal message queue. Every failure, including bad numbers, surfaces as
	 * IOException.
	 */
	private void connect () throws IOException
	{
		/* Poll the board and flush whatever it sends back. */
		port . getOutputStream () . write ('?');
		port . setTimeout (1);
		// Reads at most 10000 stale bytes and stops at the first read that times out.
		for (int i = 0; i < 10000; i++)
		{
			int c = port . getInputStream () . read ();
			if (c < 0)
				break;
		}
		port . setTimeout (250);
		// Two probes whose answers are discarded. Only the byte read after them decides whether to
		// upload.
		for (int i = 0; i < 2; i++)
		{
			port . getOutputStream () . write ('?');
			port . getInputStream () . read ();
		}
		int input = port . getInputStream () . read ();
		if (input == '?')
		{
			/* Prompt received, upload the monitor. */
			uploadMonitor ();
		}
		/* Drain remaining input before talking to the monitor. */
		long time = System . currentTimeMillis ();
		port . setTimeout (50);
		// Keeps reading until one read times out. A line that stays busy past 5000 ms fails the
		// connection.
		while (port . getInputStream () . read () >= 0)
			if (System . currentTimeMillis () - time > 5000)
				throw new IOException ("Unable to connect");
		/* Now we can talk to the monitor. */
		thread . start ();
		try
		{
			sendMessage ("PING");
			String message = readMessage ();
			if ((message == null) || (! message . equals ("PONG")))
				throw new IOException ("Unable to connect");
			sendMessage ("VERSION");
			message = readMessage ();
			if (message == null)
				throw new IOException ("Unable to connect");
			// The reply must be VERSION with four hex fields: protocol version, which must be 1,
			// then memory size, memory lower bound and breakpoint limit. Example: "VERSION 1 10000
			// 400 8" gives 65536, 1024 and 8.
			String [] tokens = message . split (" ");
			if (! tokens [0] . equals ("VERSION"))
				throw new IOException ("Unable to connect");
			if (tokens . length != 5)
				throw new IOException ("Unable to connect");
			if (Integer . parseInt (tokens [1], 16) != 1)
				throw new IOException ("Unable to connect");
			memorySize = Integer . parseInt (tokens [2], 16);
			memoryLowerBound = Integer . parseInt (tokens [3], 16);
			maximumBreakpoints = Integer . parseInt (tokens [4], 16);
		}
		catch (InterruptedException e)
		{
			throw new IOException ("Unable to connect");
		}
		catch (NumberFormatException e)
		{
			throw new IOException ("Unable to connect");
		}
	}
	
	/**
	 * Frames a request as carriage return, ASCII text, newline, the framing that run() parses.
	 * Holding the lock keeps a PING from the reader thread out of a command's frame. A write
	 * failure is reported as InterruptedException, the type the commands already throw on a lost
	 * link.
	 */
	private synchronized void sendMessage (String message) throws InterruptedException
	{
		try
		{
			port . getOutputStream () . write ('\r');
			port . getOutputStream () . write (message . getBytes ("US-ASCII"));
			port . getOutputStream () . write ('\n');
		}
		catch (IOException e)
		{
			throw new InterruptedException ();
		}
	}
	
	private String readMessage () throws InterruptedException
	{
		return readMessage (MESSAGE_TIMEOUT);
	}
	
	/**
	 * Returns the oldest queued reply, or null if none arrives within timeout milliseconds; a
	 * timeout of 0 waits without limit. Each wait lasts at least 1 ms because wait(0) would block
	 * forever. Example: with timeout 100 and 100 ms elapsed it waits 1 ms, and the next pass
	 * returns null. Once disconnected it throws, even while replies are still queued. An interrupt
	 * of the waiting thread is swallowed and the wait resumes.
	 */
	private synchronized String readMessage (int timeout) throws InterruptedException
	{
		long startTime = System . currentTimeMillis ();
		while ((incomingMessages . isEmpty ()) && (! disconnected))
		{
			long time = System . currentTimeMillis ();
			if ((timeout != 0) && (time - startTime > timeout))
				/* Timeout occured. */
				return null;
			try
			{
				wait ((timeout == 0) ? 0 : Math . max (1, timeout - (time - startTime)));
			} catch (InterruptedException e) {}
		}
		if (disconnected)
			throw new InterruptedException ();
		return incomingMessages . remove ();
	}
	
	/**
	 * Disconnecting makes the reader thread exit and mark the connection disconnected. This
	 * always throws.
	 */
	private synchronized void protocolError () throws InterruptedException
	{
		disconnect ();
		throw new InterruptedException ();
	}
	
	private void uploadMonitor () throws IOException
	{
		/* Read the monitor program file. */
		Program monitor;
		try (InputStream stream = getClass () . getResource ("/monitor.hex") . openStream ())
		{
			monitor = Program . read (stream);
		}
		// Three '?' prompts are each answered with '!', and a returned '!' opens the loader.
		if (port . getInputStream () . read () != '?')
			throw new IOException ();
		port . getOutputStream () . write ('!');
		if (port . getInputStream () . read () != '?')
			throw new IOException ();
		port . getOutputStream () . write ('!');
		if (port . getInputStream () . read () != '?')
			throw new IOException ();
		port . getOutputStream () . write ('!');
		if (port . getInputStream () . read () != '!')
			throw new IOException ();
		/* Upload the code section. */
		port . getOutputStream () . write ('@');
		port . getOutputStream () . write ('C');
		port . getOutputStream () . write (' ');
		port . getOutputStream () . write (Integer . toHexString (monitor . codeAddress) . getBytes ("US-ASCII"));
		port . getOutputStream () . write (' ');
		port . getOutputStream () . write (Integer . toHexString (monitor . code . length) . getBytes ("US-ASCII"));
		port . getOutputStream () . write ('\n');
		if (port . getInputStream () . read () != '!')
			throw new IOException ();
		if (port . getInputStream () . read () != '?')
			throw new IOException ();
		for (int i = 0; i < monitor . code . length; i++)
		{
			port . getOutputStream () . write (Integer . toHexString (monitor . code [i]) . getBytes ("US-ASCII"));
			port . getOutputStream () . write ('\n');
			if (port . getInputStream () . read () != '!')
				throw new IOException ();
			if (port . getInputStream () . read () != '?')
				throw new IOException ();
		}
		/* Upload the data section. */
		port . getOutputStream () . write ('@');
		port . getOutputStream () . write ('D');
		port . getOutputStream () . write (' ');
		port . getOutputStream () . write (Integer . toHexString (monitor . dataAddress) . getBytes ("US-ASCII"));
		port . getOutputStream () . write (' ');
		port . getOutputStream () . write (Integer . toHexString (monitor . data . length) . getBytes ("US-ASCII"));
		port . getOutputStream () . write ('\n');
		if (port . getInputStream () . read () != '!')
			throw new IOException ();
		if (port . getInputStream () . read () != '?')
			throw new IOException ();
		for (int i = 0; i < monitor . data . length; i++)
		{
			port . getOutputStream () . write (Integer . toHexString (monitor . data [i]) . getBytes ("US-ASCII"));
			port . getOutputStream () . write ('\n');
			if (port . getInputStream () . read () != '!')
				throw new IOException ();
			if (port . getInputStream () . read () != '?')
				throw new IOException ();
		}
		/* Finish the upload. */
		port . getOutputStream () . write ('.');
		if (port . getInputStream () . read () != '!')
			throw new IOException ();
		if (port . getInputStream () . read () != '!')
			throw new IOException ();
		// The modal dialog holds this thread until the user closes it. The loop below then
		// consumes board output up to the first newline or a read that returns no byte.
		JOptionPane . showMessageDialog (debugger, "Please press any of the " +
			"white buttons on the processor board to finish uploading the monitor.",
			"Button press required", JOptionPane . INFORMATION_MESSAGE);
		port . setTimeout (0);
		while (true)
		{
			int c = port . getInputStream () . read ();
			if (c < 0)
				break;
			if (c == '\n')
				break;
		}
	}
	
	/**
	 * Aborts the command in progress with InterruptedException when a reply is an event or an
	 * error report. incomingMessage also turns RESET, BREAKPOINT and EXCEPTION into handler
	 * events, while BADMESSAGE and BADMEM only end the command.
	 */
	private void checkInterrupt (String token) throws InterruptedException
	{
		if (token . equals ("RESET") || token . equals ("BREAKPOINT") ||
			token . equals ("EXCEPTION") || token . equals ("BADMESSAGE") ||
			token . equals ("BADMEM"))
			throw new InterruptedException ();
	}
	
	/**
	 * Only raises the flag and returns. The reader thread notices it after its current read, then
	 * closes the port, marks the connection disconnected and notifies handlers.
	 */
	@Override
	public synchronized void disconnect ()
	{
		closing = true;
	}

	/**
	 * Up to ten rounds of STATUS, each reading replies until one MESSAGE_TIMEOUT passes with
	 * nothing; unrelated replies are skipped. A STATUS reply with a wrong field count or an
	 * unknown word, or ten silent rounds, ends in protocolError, which disconnects and throws.
	 */
	@Override
	public synchronized ProcessorStatus getStatus () throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("STATUS");
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("STATUS"))
					continue;
				if (tokens . length != 2)
					protocolError ();
				if (tokens [1] . equals ("IDLE"))
					return ProcessorStatus . Idle;
				else if (tokens [1] . equals ("RUNNING"))
					return ProcessorStatus . Running;
				else if (tokens [1] . equals ("WAITING"))
					return ProcessorStatus . Waiting;
				else
					protocolError ();
			}
		}
		protocolError ();
		return null;
	}

	@Override
	public synchronized void reset () throws InterruptedException
	{
		// Waits for the board's RESET, which would otherwise abort the request that follows.
		incomingMessages . clear ();
		sendMessage ("RESET");
		while (true)
		{
			String message = readMessage ();
			// A single timeout also returns, without resending.
			if ((message == null) || message . equals ("RESET"))
				return;
		}
	}

	@Override
	public synchronized ProgramHeader loadProgram (Program program) throws InterruptedException
	{
		incomingMessages . clear ();
		ProgramHeader location = ProgramHeader . fitProgram (program,
			memoryLowerBound, memorySize);
		if (location == null)
			return null;
		for (int i = 0; i < 10; i++)
		{
			/* Send program. */
			StringBuilder builder = new StringBuilder ();
			builder . append ("LOAD ");
			builder . append ("@C ");
			builder . append (Integer . toHexString (location . codeAddress) . toUpperCase ());
			builder . append (" ");
			builder . append (encodeBase64 (program . code));
			builder . append (" ");
			// The data section is sent only when a data address was assigned and the program has
			// data.
			if ((location . dataAddress >= 0) && (program . data != null))
			{
				builder . append ("@D ");
				builder . append (Integer . toHexString (location . dataAddress) . toUpperCase ());
				builder . append (" ");
				builder . append (encodeBase64 (program . data));
				builder . append (" ");
			}
			builder . append ("@S ");
			builder . append (Integer . toHexString (location . stackAddress) . toUpperCase ());
			builder . append (" ");
			builder . append (Integer . toHexString (location . stackSize) . toUpperCase ());
			builder . append (" ");
			builder . append (".");
			sendMessage (builder . toString ());
			while (true)
			{
				/* Wait for the program to be loaded. */
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("PROGRAM"))
					continue;
				if (tokens . length != 7)
					protocolError ();
				try
				{
					ProgramHeader output = new ProgramHeader ();
					output . codeAddress = Integer . parseInt (tokens [1], 16);
					output . codeSize = Integer . parseInt (tokens [2], 16);
					output . dataAddress = Integer . parseInt (tokens [3], 16);
					output . dataSize = Integer . parseInt (tokens [4], 16);
					output . stackAddress = Integer . parseInt (tokens [5], 16);
					output . stackSize = Integer . parseInt (tokens [6], 16);
					// 0x0003FFFF in the reply becomes -1, a negative address, for which a request
					// leaves out its @D part.
					if (output . dataAddress == 0x0003FFFF)
						output . dataAddress = -1;
					return output;
				}
				catch (NumberFormatException e)
				{
					protocolError ();
				}
			}
		}
		protocolError ();
		return null;
	}

	/**
	 * Asks which program the board holds and parses the PROGRAM reply as loadProgram does: hex
	 * address and size for code, data and stack.
	 */
	@Override
	public synchronized ProgramHeader loadedProgram () throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("GETPROGRAM");
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("PROGRAM"))
					continue;
				if (tokens . length != 7)
					protocolError ();
				try
				{
					ProgramHeader output = new ProgramHeader ();
					output . codeAddress = Integer . parseInt (tokens [1], 16);
					output . codeSize = Integer . parseInt (tokens [2], 16);
					output . dataAddress = Integer . parseInt (tokens [3], 16);
					output . dataSize = Integer . parseInt (tokens [4], 16);
					output . stackAddress = Integer . parseInt (tokens [5], 16);
					output . stackSize = Integer . parseInt (tokens [6], 16);
					if (output . dataAddress == 0x0003FFFF)
						output . dataAddress = -1;
					return output;
				}
				catch (NumberFormatException e)
				{
					protocolError ();
				}
			}
		}
		protocolError ();
		return null;
	}

	/**
	 * Only the exact reply "STATUS WAITING" counts as done; other replies without an event token
	 * are skipped.
	 */
	@Override
	public synchronized void interrupt () throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("BREAK");
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (message . equals ("STATUS WAITING"))
					return;
			}
		}
		protocolError ();
	}

	/**
	 * Only the exact reply "STATUS RUNNING" counts as done.
	 */
	@Override
	public synchronized void resume () throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("RESUME");
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (message . equals ("STATUS RUNNING"))
					return;
			}
		}
		protocolError ();
	}

	/**
	 * A step counts as done on the exact reply "STATUS WAITING".
	 */
	@Override
	public synchronized void step () throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("STEP");
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (message . equals ("STATUS WAITING"))
					return;
			}
		}
		protocolError ();
	}

	/**
	 * The SETBREAKPOINT reply is accepted if it echoes the address or carries 0x0003FFFF. Any
	 * other number is skipped like an unrelated reply. Example: setBreakpoint(0x120) sends
	 * "SETBREAKPOINT 120".
	 */
	@Override
	public synchronized void setBreakpoint (int address) throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("SETBREAKPOINT " + Integer . toHexString (address) . toUpperCase ());
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("SETBREAKPOINT"))
					continue;
				if (tokens . length != 2)
					protocolError ();
				try
				{
					int argument = Integer . parseInt (tokens [1], 16);
					if ((argument == 0x0003FFFF) || (argument == address))
						return;
				}
				catch (NumberFormatException e)
				{
					protocolError ();
				}
			}
		}
		protocolError ();
	}

	/**
	 * Same exchange as setBreakpoint, with CLEARBREAKPOINT.
	 */
	@Override
	public synchronized void clearBreakpoint (int address) throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("CLEARBREAKPOINT " + Integer . toHexString (address) . toUpperCase ());
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("CLEARBREAKPOINT"))
					continue;
				if (tokens . length != 2)
					protocolError ();
				try
				{
					int argument = Integer . parseInt (tokens [1], 16);
					if ((argument == 0x0003FFFF) || (argument == address))
						return;
				}
				catch (NumberFormatException e)
				{
					protocolError ();
				}
			}
		}
		protocolError ();
	}

	/**
	 * Every field after the first token is a hex address. Example: "LISTBREAKPOINTS 10 2F" gives
	 * {16, 47}, and a bare "LISTBREAKPOINTS" gives an empty array.
	 */
	@Override
	public synchronized int [] listBreakpoints () throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("LISTBREAKPOINTS");
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("LISTBREAKPOINTS"))
					continue;
				try
				{
					int [] output = new int [tokens . length - 1];
					for (int j = 0; j < output . length; j++)
						output [j] = Integer . parseInt (tokens [j + 1], 16);
					return output;
				}
				catch (NumberFormatException e)
				{
					protocolError ();
				}
			}
		}
		protocolError ();
		return null;
	}

	@Override
	public synchronized int maximumBreakpoints ()
	{
		return maximumBreakpoints;
	}

	/**
	 * The reply carries eight general-purpose registers, the instruction pointer and a status
	 * word, all in hex. Bits 0 to 5 of the status word are overflow, carry, negative, zero,
	 * execution and single step, and the bits above hold the stack limit. Example: 1C8 is 456, so
	 * stackLimit is 456 >> 6 = 7, and 456 & 63 = 8 sets only statusZero.
	 */
	@Override
	public synchronized Registers getRegisters () throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("GETREGISTERS");
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("GETREGISTERS"))
					continue;
				if (tokens . length != 11)
					protocolError ();
				try
				{
					Registers output = new Registers ();
					for (int j = 0; j < 8; j++)
						output . generalPurpose [j] = Integer . parseInt (tokens [j + 1], 16);
					output . instructionPointer = Integer . parseInt (tokens [9], 16);
					int statusWord = Integer . parseInt (tokens [10], 16);
					output . stackLimit = (short) (statusWord >> 6);
					output . statusSingleStep = (statusWord & 32) != 0;
					output . statusExecution = (statusWord & 16) != 0;
					output . statusZero = (statusWord & 8) != 0;
					output . statusNegative = (statusWord & 4) != 0;
					output . statusCarry = (statusWord & 2) != 0;
					output . statusOverflow = (statusWord & 1) != 0;
					return output;
				}
				catch (NumberFormatException e)
				{
					protocolError ();
				}
			}
		}
		protocolError ();
		return null;
	}

	/**
	 * Packs the status word as getRegisters unpacks it: stackLimit 7 with only statusZero gives 7
	 * << 6 | 8 = 0x1C8. Every entry of generalPurpose is sent. The request is rebuilt each round
	 * because message is reused for replies, and only the exact reply "SETREGISTERS" counts as
	 * done.
	 */
	@Override
	public synchronized void setRegisters (Registers registers) throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			String message = "SETREGISTERS ";
			for (int j = 0; j < registers . generalPurpose . length; j++)
				message += Integer . toHexString (registers . generalPurpose [j]) . toUpperCase () + " ";
			message += Integer . toHexString (registers . instructionPointer) . toUpperCase () + " ";
			int statusWord = registers . stackLimit << 6;
			if (registers . statusSingleStep)
				statusWord |= 32;
			if (registers . statusExecution)
				statusWord |= 16;
			if (registers . statusZero)
				statusWord |= 8;
			if (registers . statusNegative)
				statusWord |= 4;
			if (registers . statusCarry)
				statusWord |= 2;
			if (registers . statusOverflow)
				statusWord |= 1;
			message += Integer . toHexString (statusWord) . toUpperCase ();
			sendMessage (message);
			while (true)
			{
				message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (message . equals ("SETREGISTERS"))
					return;
			}
		}
		protocolError ();
	}

	/**
	 * Requests size words from address and decodes the third field of the READMEMORY reply with
	 * parseBase64. The echoed second field is not compared.
	 */
	@Override
	public synchronized int [] readMemory (int address, int size) throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("READMEMORY " +
				Integer . toHexString (address) . toUpperCase () + " " +
				Integer . toHexString (size) . toUpperCase ());
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				// The limit -1 keeps the empty payload of a read of zero words as a third token.
				String [] tokens = message . split (" ", -1);
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("READMEMORY"))
					continue;
				if (tokens . length != 3)
					protocolError ();
				return parseBase64 (tokens [2]);
			}
		}
		protocolError ();
		return null;
	}

	/**
	 * Any three-field WRITEMEMORY reply counts as done; its fields are not compared.
	 */
	@Override
	public synchronized void writeMemory (int address, int [] contents) throws InterruptedException
	{
		incomingMessages . clear ();
		for (int i = 0; i < 10; i++)
		{
			sendMessage ("WRITEMEMORY " + Integer . toHexString (address) . toUpperCase () +
				" " + encodeBase64 (contents));
			while (true)
			{
				String message = readMessage ();
				if (message == null)
					break;
				String [] tokens = message . split (" ");
				checkInterrupt (tokens [0]);
				if (! tokens [0] . equals ("WRITEMEMORY"))
					continue;
				if (tokens . length != 3)
					protocolError ();
				return;
			}
		}
		protocolError ();
	}

	/**
	 * Reverses encodeBase64. '_' is a zero word; otherwise three alphabet characters of 6 bits
	 * each, most significant first, form an 18-bit word. Example: "_BAA" gives {0, 4096}, since B
	 * is 1 and 1 << 12 is 4096. A group cut short or a character outside the alphabet ends in
	 * protocolError.
	 */
	private int [] parseBase64 (String base64) throws InterruptedException
	{
		LinkedList <Integer> data = new LinkedList <Integer> ();
		for (int i = 0; i < base64 . length ();)
		{
			if (base64 . charAt (i) == '_')
			{
				data . add (0);
				i++;
				continue;
			}
			int word = 0;
			for (int j = 0; j < 3; j++)
			{
				if (i >= base64 . length ())
					protocolError ();
				int index = BASE64_ALPHABET . indexOf (base64 . charAt (i++));
				if (index < 0)
					protocolError ();
				word = (word << 6) + index;
			}
			data . add (word);
		}
		int [] output = new int [data . size ()];
		int index = 0;
		for (Integer element: data)
			output [index++] = element;
		return output;
	}

	/**
	 * A character's index here is its 6-bit value. '_' is not in the string, so the zero marker
	 * never clashes with a digit.
	 */
	public final static String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		
	/**
	 * Writes each word as '_' when zero, otherwise as three characters for bits 17-12, 11-6 and
	 * 5-0; bits above 17 are dropped. Example: 4096 gives "BAA". Words have no separators, so
	 * parseBase64 relies on the fixed three-character groups.
	 */
	private String encodeBase64 (int [] data)
	{
		StringBuilder builder = new StringBuilder ();
		for (int i = 0; i < data . length; i++)
		{
			if (data [i] == 0)
				builder . append ('_');
			else
			{
				builder . append (BASE64_ALPHABET . charAt ((data [i] >> 12) & 63));
				builder . append (BASE64_ALPHABET . charAt ((data [i] >> 6) & 63));
				builder . append (BASE64_ALPHABET . charAt (data [i] & 63));
			}
		}
		return builder . toString ();
	}

	@Override
	public synchronized void addEventHandler (ProcessorEventHandler handler)
	{
		eventHandlers . add (handler);
	}

	@Override
	public synchronized void removeEventHandler (ProcessorEventHandler handler)
	{
		eventHandlers . remove (handler);
	}
}
