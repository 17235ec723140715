/*
 * Runs ProcessorConnection against a board process started from stubs/board.py, which serves a
 * link at target/board-link. The test opens the link as a serial port and builds the connection on
 * it, as the debugger does. Each test drives one group of board commands (program loading, memory,
 * registers, breakpoints, run control) and reads the results back through the same connection. Two
 * latches record the reset and disconnected events, which arrive on other threads. After each test
 * the connection is dropped, the disconnect is awaited and the board process is ended.
 */
package pp2d.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gnu.io.CommPortIdentifier;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pp2d.processor.Processor.ProcessorStatus;
import pp2d.processor.ProcessorEventHandler;
import pp2d.processor.Program;
import pp2d.processor.ProgramHeader;
import pp2d.processor.Registers;

/**
 * The serial jobs through ProcessorConnection, on a port opened on the stand-in board's link.
 */
public class ProcessorConnectionTest
{
	/**
	 * The path is absolute because the same string goes to the child process and to the serial
	 * port lookup.
	 */
	private static final String LINK = new File("target/board-link").getAbsolutePath();

	private Process board;
	private ProcessorConnection connection;

	private final CountDownLatch reset = new CountDownLatch(1);
	private final CountDownLatch disconnected = new CountDownLatch(1);

	/**
	 * Starts the stand-in board and connects to it as the debugger does.
	 */
	private void connect(String... options) throws Exception
	{
		// Extra options follow the link path; uploadsTheMonitorAtTheLoaderPrompt passes --loader.
		List<String> command = new ArrayList<String>(List.of("python3", "stubs/board.py", LINK));
		command.addAll(List.of(options));
		connection = new ProcessorConnection(open(command), null);
		connection.addEventHandler(new ProcessorEventHandler()
		{
			public void disconnected()
			{
				disconnected.countDown();
			}

			public void reset()
			{
				ProcessorConnectionTest.this.reset.countDown();
			}

			public void breakpoint()
			{
			}

			public void exception(int number)
			{
			}
		});
	}

	/**
	 * Starts a board by the given command and opens the port on its link.
	 */
	private SerialPort open(List<String> command) throws Exception
	{
		board = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Blocks until the board prints its first line, so the port is opened only after the board
		// is up. Error output is merged in so it cannot hold up the board.
		new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();

		// The property names the link as a serial port, and getPortIdentifiers makes the port list
		// be read again before the link is looked up by name.
		System.setProperty("gnu.io.rxtx.SerialPorts", LINK);
		CommPortIdentifier.getPortIdentifiers();
		SerialPort port = new SerialPort(CommPortIdentifier.getPortIdentifier(LINK));
		// 115200 baud, 8 data bits, no parity and one stop bit.
		assertTrue(port.open(115200, 8, SerialPort.Parity.None, SerialPort.StopBits.One));
		return port;
	}

	@AfterEach
	void stop() throws Exception
	{
		if(connection != null)
		{
			connection.disconnect();
			// Waits at most five seconds and ignores the result, so a board that has already gone
			// cannot hang the teardown.
			disconnected.await(5, TimeUnit.SECONDS);
		}
		board.destroy();
		// Waits for the process to end, so the next test's board can use the same link path.
		board.waitFor();
	}

	@Test
	void connectsToARunningMonitor() throws Exception
	{
		connect();
		assertEquals(ProcessorStatus.Idle, connection.getStatus());
		// The board reports room for eight breakpoints.
		assertEquals(8, connection.maximumBreakpoints());
	}

	@Test
	void aFailedHandshakeReleasesThePort() throws Exception
	{
		// A board whose monitor speaks protocol version 2.
		SerialPort port = open(List.of("python3", "-c", "import sys; sys.path.insert(0, 'stubs'); import board; "
			+ "answer = board.Board.answer; board.Board.answer = lambda self, message: "
			+ "'VERSION 2 4000 400 8' if message == 'VERSION' else answer(self, message); board.main()", LINK));
		// The handshake must reject this version answer with an IOException rather than connect.
		assertThrows(IOException.class, () -> new ProcessorConnection(port, null));
		// The reader thread stops and closes the port, so it can be opened again.
		for(int i = 0; i < 20 && port.isOpen(); ++i)
			Thread.sleep(50);
		// Opening the port again only works once the connection has released it.
		assertTrue(port.open(115200, 8, SerialPort.Parity.None, SerialPort.StopBits.One));
		port.close();
	}

	@Test
	void uploadsTheMonitorAtTheLoaderPrompt() throws Exception
	{
		// Answers the message dialog shown at the loader prompt, after checking that it mentions
		// the white buttons. The thread is started before connect so it is already polling when
		// the dialog appears, and join waits for it to finish.
		Thread pressButton = new Thread(() ->
		{
			try
			{
				while(true)
				{
					for(Window window: Window.getWindows())
						if(window instanceof JDialog && window.isShowing())
						{
							// The option pane is touched only on the event dispatch thread.
							SwingUtilities.invokeAndWait(() ->
							{
								// Assumes the option pane is the first component of the dialog's
								// content pane.
								JOptionPane pane = (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
								assertTrue(((String)pane.getMessage()).contains("white buttons"));
								pane.setValue(JOptionPane.OK_OPTION);
							});
							return;
						}
					Thread.sleep(50);
				}
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		pressButton.start();
		connect("--loader");
		pressButton.join();

		assertEquals(ProcessorStatus.Idle, connection.getStatus());
		// The monitor's one code word at its fixed address.
		assertArrayEquals(new int[] {0x1ff}, connection.readMemory(0x100, 1));
	}

	@Test
	void loadsAProgramAndReadsBackItsLayout() throws Exception
	{
		connect();
		int[] code = {0x088f7, 0x090fb, 0x001ff};
		// Addresses of -1 let the board choose the places, and it puts the code at 0x400.
		ProgramHeader header = connection.loadProgram(new Program(-1, code, -1, new int[] {5}, -1, 16));
		assertEquals(0x400, header.codeAddress);
		assertEquals(3, header.codeSize);
		assertEquals(1, header.dataSize);
		assertEquals(16, header.stackSize);
		// loadedProgram reads the layout back from the board, and it must match what loadProgram
		// returned.
		ProgramHeader loaded = connection.loadedProgram();
		assertEquals(header.dataAddress, loaded.dataAddress);
		assertEquals(header.stackAddress, loaded.stackAddress);

		// After a load the program waits at its first instruction instead of running.
		assertEquals(ProcessorStatus.Waiting, connection.getStatus());
		assertArrayEquals(code, connection.readMemory(header.codeAddress, 3));
		assertArrayEquals(new int[] {5}, connection.readMemory(header.dataAddress, 1));
		// A read of zero words gives an empty array.
		assertArrayEquals(new int[0], connection.readMemory(header.stackAddress, 0));
		Registers registers = connection.getRegisters();
		assertEquals(header.codeAddress, registers.instructionPointer);
		// R7 starts at the top of the stack, its address plus its 16 words.
		assertEquals(header.stackAddress + 16, registers.generalPurpose[7]);

		// Without a data section the layout says so with -1.
		assertEquals(-1, connection.loadProgram(new Program(-1, code, -1, null, -1, 0)).dataAddress);
	}

	@Test
	void writesAndReadsMemory() throws Exception
	{
		connect();
		// Mixes zeros, the largest 18-bit value 0x3ffff and an ordinary word, so a swapped or
		// truncated word shows up in the read-back.
		int[] words = {0, 1, 0x3ffff, 0x1041, 0};
		connection.writeMemory(0x500, words);
		assertArrayEquals(words, connection.readMemory(0x500, 5));
		// An address outside the board's memory is refused.
		assertThrows(InterruptedException.class, () -> connection.readMemory(0x3fff0, 4));
	}

	@Test
	void setsAndGetsRegisters() throws Exception
	{
		connect();
		Registers registers = new Registers();
		// 0x3fff0 + i gives each register a different value near the top of the 18-bit range.
		for(int i = 0; i < 8; ++i)
			registers.generalPurpose[i] = 0x3fff0 + i;
		registers.instructionPointer = 0x456;
		registers.stackLimit = 0x13;
		registers.statusExecution = true;
		registers.statusCarry = true;
		connection.setRegisters(registers);

		Registers read = connection.getRegisters();
		assertArrayEquals(registers.generalPurpose, read.generalPurpose);
		assertEquals(0x456, read.instructionPointer);
		assertEquals(0x13, read.stackLimit);
		assertTrue(read.statusExecution && read.statusCarry);
		// Flags that were not set must read back false.
		assertTrue(!read.statusZero && !read.statusNegative && !read.statusOverflow && !read.statusSingleStep);
	}

	@Test
	void setsListsAndClearsBreakpoints() throws Exception
	{
		connect();
		connection.setBreakpoint(0x402);
		connection.setBreakpoint(0x40a);
		// Breakpoints are listed in the order they were set.
		assertArrayEquals(new int[] {0x402, 0x40a}, connection.listBreakpoints());
		connection.clearBreakpoint(0x402);
		assertArrayEquals(new int[] {0x40a}, connection.listBreakpoints());
	}

	@Test
	void resumeBreakAndStepChangeTheStatus() throws Exception
	{
		connect();
		connection.loadProgram(new Program(-1, new int[] {0x1ff}, -1, null, -1, 0));
		connection.resume();
		assertEquals(ProcessorStatus.Running, connection.getStatus());
		// interrupt is the Break action: the running program stops and waits.
		connection.interrupt();
		assertEquals(ProcessorStatus.Waiting, connection.getStatus());
		connection.step();
		assertEquals(ProcessorStatus.Waiting, connection.getStatus());
	}

	@Test
	void resetFromTheBoardReachesTheHandlers() throws Exception
	{
		connect();
		connection.setBreakpoint(0x402);
		connection.reset();
		assertEquals(ProcessorStatus.Idle, connection.getStatus());
		// The reset event reaches the handler on another thread, hence the wait on the latch; the
		// reset also empties the breakpoint list.
		assertTrue(reset.await(5, TimeUnit.SECONDS));
		assertEquals(0, connection.listBreakpoints().length);
	}

	@Test
	void lostBoardDisconnects() throws Exception
	{
		connect();
		// Killing the board process ends the link, and the connection must notice and report
		// disconnected within ten seconds.
		board.destroy();
		assertTrue(disconnected.await(10, TimeUnit.SECONDS));
	}
}
