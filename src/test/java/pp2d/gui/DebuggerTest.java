/*
 * Drives the Debugger window from the test thread, as a user would. Each test builds a fresh
 * Debugger, connects it to an emulated board through the Connect dialog, and loads a hex program
 * through the file chooser; the program is written into a temporary folder. It then clicks menu
 * items by their text and checks the status label, the four views and the board's CPU. Every Swing
 * call goes through onEdt. Anything that appears later is polled with waitFor: dialogs, board
 * frames, status changes and lit leds. Menu items that open modal dialogs are fired with
 * invokeLater, so the test thread stays free to find and answer the dialog.
 */
package pp2d.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pp2d.emulator.Board;
import pp2d.emulator.CPU;
import pp2d.emulator.OutputLed;

/**
 * The user's jobs on the main window with the emulated board, driven through menus and dialogs.
 */
public class DebuggerTest
{
	/**
	 * Copies the inputs to the outputs and counts its loops in the data word.
	 */
	static final String ECHO = "; echo\n@C 3ffff 8\n088f7 090fb 08420 3c440\n09cc0 0d801 3dcc0 001fa\n"
			+ "@D 3ffff 1 0\n@S 3ffff 10\n.\n";

	/**
	 * JUnit gives each test a new empty folder, and load writes program.hex into it.
	 */
	@TempDir
	File folder;

	Debugger debugger;

	@BeforeEach
	void start() throws Exception
	{
		// isShowing is asserted right after construction in startShowsMenusToolbarAndViews, so the
		// window must already be visible when the constructor returns.
		debugger = onEdt(() -> new Debugger());
	}

	@AfterEach
	void stop() throws Exception
	{
		// Disposes every window, board frames and leftover dialogs included. Both dialog() and
		// boards() scan all windows, so no window from an earlier test may stay showing.
		onEdt(() ->
		{
			for(Window window: Window.getWindows())
				window.dispose();
			return null;
		});
	}

	@Test
	void startShowsMenusToolbarAndViews() throws Exception
	{
		assertTrue(debugger.isShowing());
		assertEquals("Session", debugger.getJMenuBar().getMenu(0).getText());
		assertEquals("Execution", debugger.getJMenuBar().getMenu(1).getText());
		assertEquals("Breakpoints", debugger.getJMenuBar().getMenu(2).getText());
		// The toolbar holds seven components, so adding or removing a toolbar button changes this
		// count.
		assertEquals(7, find(debugger, JToolBar.class).get(0).getComponentCount());
		for(Class<? extends Component> view: List.of(CodeViewer.class, MemoryEditor.class, RegisterEditor.class, StackEditor.class))
			assertTrue(find(debugger, view).get(0).isShowing());
		assertEquals("Idle", status());
		// Loading needs a connection, so this item stays disabled until connect() has run.
		assertFalse(item("Load Program...").isEnabled());
	}

	@Test
	void connectOpensTheEmulatorBoard() throws Exception
	{
		Board board = connect();
		assertTrue(board.isShowing());
		assertEquals(8, find(board, JToggleButton.class).size());
		assertEquals(8 + 3, find(board, OutputLed.class).size());
		assertTrue(item("Load Program...").isEnabled());
		assertFalse(item("Connect...").isEnabled());
	}

	@Test
	void loadShowsTheProgramAndRefusesBadFiles() throws Exception
	{
		connect();
		load(ECHO);
		CodeViewer code = view(CodeViewer.class);
		assertEquals(8, code.height());
		// In this row, columns 0 to 4 hold the address 00080, column 5 the bar and columns 6 to 10
		// the first word. Columns 11 to 17 are blank because the instruction is one word long. The
		// disassembly starts at column 18, which is 5 + 1 + 2 × (5 + 1).
		assertEquals("00080|088f7       LOAD R1 -9", row(code, 0));
		// Each ECHO section gives address 3ffff, which ProgramTest shows is read as -1. The loader
		// therefore picks the places: code at 0x80, data at 0xc0, and a stack of 0x10 words.
		assertEquals(0x80, view(RegisterEditor.class).content().instructionPointer);
		assertEquals(0xc0, view(MemoryEditor.class).baseAddress());
		assertEquals(0x10, view(StackEditor.class).data().length);

		// A file that does not parse is reported by its name, while a code section fixed at an
		// address the emulator's memory cannot hold gets the memory message.
		assertEquals("The file 'program.hex' is not a valid PP2 program.", loadRefused("@C 80 1 xyz ."));
		assertEquals("No sufficient memory is available to load the selected program.", loadRefused("@C 10000 1 0 ."));
	}

	@Test
	void runBreakAndStepFollowTheBoard() throws Exception
	{
		Board board = connect();
		load(ECHO);
		onEdt(() ->
		{
			// Turns on only the input switch labelled 2. ECHO copies inputs to outputs, so output
			// led 2 should light while led 0 stays dark.
			find(board, JToggleButton.class).stream().filter(b -> b.getText().equals("2")).findFirst().get().doClick();
			return null;
		});
		click("Run");
		assertEquals("Running", status());
		assertTrue(item("Break").isEnabled());
		// The program runs on the board's own thread, so the led is polled rather than checked
		// once.
		waitFor(() -> lit(board, 2));
		assertFalse(lit(board, 0));

		click("Break");
		assertEquals("Waiting", status());
		// 4 is 1 << 2, the value of switch 2 alone.
		assertEquals(4, view(RegisterEditor.class).content().generalPurpose[0]);
		// ECHO counts its loops in data word 0, so after any run the word is above zero.
		assertTrue(view(MemoryEditor.class).data()[0] > 0);

		int before = view(RegisterEditor.class).content().instructionPointer;
		click("Step");
		assertEquals("Waiting", status());
		assertTrue(before != view(RegisterEditor.class).content().instructionPointer);
	}

	@Test
	void breakpointStopsRunAndTogglesOff() throws Exception
	{
		Board board = connect();
		load(ECHO);
		CodeViewer code = view(CodeViewer.class);
		// ECHO's 8 words give 8 rows, so every instruction is one word long and row y sits at
		// address 0x80 + y; row 4 is therefore 0x84.
		toggleRow(code, 4);
		assertArrayEquals(new int[] {0x84}, board.cpu().listBreakpoints());
		assertEquals(CodeViewer.BREAKPOINT_COLOR, code.cellBackgroundColor(0, 4));

		click("Run");
		waitFor(() -> status().equals("Breakpoint"));
		assertEquals(0x84, view(RegisterEditor.class).content().instructionPointer);
		// The instruction pointer check in cellBackgroundColor comes before the breakpoint check,
		// so the yellow mark hides the pink one on this row.
		assertEquals(CodeViewer.INSTRUCTION_POINTER_COLOR, code.cellBackgroundColor(0, 4));

		// The cursor is still on row 4, so this toggle clears the breakpoint that row 4 set.
		click("Toggle Breakpoint");
		assertEquals(0, board.cpu().listBreakpoints().length);

		// A double-click on a row toggles its breakpoint too.
		onEdt(() ->
		{
			// A y one pixel below the top of row 2 falls in that row, because CharacterGrid
			// divides (y - topBorder) by fontHeight.
			int y = code.topBorder() + 2 * code.fontHeight() + 1;
			// The press must come first: CharacterGrid's mousePressed moves the cursor to row 2,
			// and CodeViewer's double-click handler then toggles the cursor row, which is 0x82.
			code.dispatchEvent(new MouseEvent(code, MouseEvent.MOUSE_PRESSED, 0, 0, 10, y, 1, false, MouseEvent.BUTTON1));
			code.dispatchEvent(new MouseEvent(code, MouseEvent.MOUSE_CLICKED, 0, 0, 10, y, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		assertArrayEquals(new int[] {0x82}, board.cpu().listBreakpoints());
	}

	@Test
	void boardResetClearsTheBreakpointMarks() throws Exception
	{
		Board board = connect();
		load(ECHO);
		CodeViewer code = view(CodeViewer.class);
		toggleRow(code, 4);
		pressReset(board);
		click("Run");
		assertEquals(0, board.cpu().listBreakpoints().length);
		// The board's reset cleared its breakpoint list, and the view dropped its pink mark on row
		// 4 as well.
		assertEquals(null, code.cellBackgroundColor(0, 4));

		// The next toggle on that row sets the breakpoint again.
		click("Break");
		// The cursor is still on row 4 and the view no longer marks it, so this toggle sets 0x84
		// rather than clearing it.
		click("Toggle Breakpoint");
		assertArrayEquals(new int[] {0x84}, board.cpu().listBreakpoints());
	}

	@Test
	void editsAreWrittenOnStep() throws Exception
	{
		Board board = connect();
		load(ECHO);
		RegisterEditor registers = view(RegisterEditor.class);
		MemoryEditor memory = view(MemoryEditor.class);
		StackEditor stack = view(StackEditor.class);
		// The last column of register row 0 is the lowest hex digit of R0, so typing 7 makes R0
		// equal 7.
		type(registers, registers.width() - 1, 0, "7");
		// The instruction pointer becomes 00084, which moves the marker.
		type(registers, registers.width() - 2, 9, "8");
		type(registers, registers.width() - 1, 9, "4");
		// The marker follows the edited instruction pointer right away, before anything is written
		// to the board.
		assertEquals(CodeViewer.INSTRUCTION_POINTER_COLOR, view(CodeViewer.class).cellBackgroundColor(0, 4));
		// The two characters land in the last two of word 0's five digit columns, which relies on
		// the editor moving the cursor right after each typed character. The word becomes 0x2a,
		// and after the step R3 holds that value.
		type(memory, MemoryEditor.ADDRESS_SIZE + MemoryEditor.SEPARATOR_SIZE + 3, 0, "2a");
		type(stack, stack.width() - 1, 15, "5");

		// The assertions below read the edited values back from the board's CPU after this step.
		click("Step");
		CPU cpu = board.cpu();
		assertEquals(7, cpu.getRegisters().generalPurpose[0]);
		assertEquals(0x2a, cpu.getRegisters().generalPurpose[3]);
		// The edited instruction pointer 0x84, plus one for the one-word instruction just
		// executed, gives 0x85.
		assertEquals(0x85, cpu.getRegisters().instructionPointer);
		// Row 15 of the 16-word stack view is the word at 0x14f.
		assertEquals(5, cpu.readMemory(0x14f, 1)[0]);
	}

	@Test
	void faultResetAndDisconnect() throws Exception
	{
		Board board = connect();
		// These are the two words CPUTest names ADD R3 1 and an invalid word, so running them ends
		// in the invalid-instruction exception.
		load("@C 3ffff 2 0d801 03000 .");
		click("Run");
		waitFor(() -> status().equals("Exception " + CPU.EXCEPTION_INVALID_INSTRUCTION));

		pressReset(board);
		waitFor(() -> status().equals("Idle"));
		// The ADD set R3 to 1 before the fault, so 0 here shows the reset also cleared the
		// registers.
		assertEquals(0, view(RegisterEditor.class).content().generalPurpose[3]);
		assertTrue(item("Run").isEnabled());

		click("Disconnect");
		assertFalse(board.isShowing());
		// After disconnecting, the code view has no rows and the memory view holds no data.
		assertEquals(0, view(CodeViewer.class).height());
		assertEquals(0, view(MemoryEditor.class).data().length);
		assertTrue(item("Connect...").isEnabled());
	}

	//------------------------------------------------------------------------

	private Board connect() throws Exception
	{
		// The item opens a modal dialog, and a doClick through invokeAndWait would not return
		// until the dialog closed. The click is therefore queued, and dialog() then waits for the
		// dialog to appear.
		SwingUtilities.invokeLater(() -> item("Connect...").doClick());
		JDialog dialog = dialog();
		onEdt(() ->
		{
			find(dialog, JComboBox.class).get(0).setSelectedItem("Emulated processor");
			button(dialog, "OK").doClick();
			return null;
		});
		// The board frame opens after the dialog closes, so its appearance is polled.
		waitFor(() -> boards().size() == 1);
		return boards().get(0);
	}

	private void load(String program) throws Exception
	{
		File file = new File(folder, "program.hex");
		Files.writeString(file.toPath(), program);
		// Queued for the same reason as in connect: the file chooser is modal.
		SwingUtilities.invokeLater(() -> item("Load Program...").doClick());
		JDialog dialog = dialog();
		onEdt(() ->
		{
			JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(file);
			// approveSelection closes the chooser just as pressing its approve button would, and
			// Debugger then loads the chosen file.
			chooser.approveSelection();
			return null;
		});
	}

	/**
	 * Loads a program that must be refused and returns the message shown.
	 */
	private String loadRefused(String program) throws Exception
	{
		load(program);
		JDialog dialog = dialog();
		// The refusal is shown in a message dialog after the chooser closes. Setting the pane's
		// value closes that dialog, and the message is returned as text, so a message that is not
		// a String would fail the cast.
		return onEdt(() ->
		{
			JOptionPane pane = find(dialog, JOptionPane.class).get(0);
			pane.setValue(JOptionPane.OK_OPTION);
			return (String)pane.getMessage();
		});
	}

	/**
	 * Puts the cursor on a code row and toggles its breakpoint.
	 */
	private void toggleRow(CodeViewer code, int y) throws Exception
	{
		onEdt(() ->
		{
			// setCursor clamps the row into the grid, so only rows 0 to height() - 1 can be
			// selected.
			code.setCursor(0, y);
			return null;
		});
		click("Toggle Breakpoint");
	}

	private static void pressReset(Board board) throws Exception
	{
		onEdt(() ->
		{
			// Takes the first JButton found on the board, so this relies on the reset button
			// coming first in component order.
			find(board, javax.swing.JButton.class).get(0).doClick();
			return null;
		});
	}

	private void click(String text) throws Exception
	{
		onEdt(() ->
		{
			item(text).doClick();
			return null;
		});
	}

	private void type(CharacterGrid grid, int x, int y, String text) throws Exception
	{
		onEdt(() ->
		{
			grid.setCursor(x, y);
			for(char c: text.toCharArray())
				grid.dispatchEvent(new KeyEvent(grid, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			return null;
		});
	}

	private static String row(CharacterGrid grid, int y)
	{
		StringBuilder builder = new StringBuilder();
		for(int x = 0; x < grid.width(); ++x)
			builder.append(grid.cellContent(x, y));
		// The cells are joined over the full width, then blanks at both ends are trimmed, so
		// padding past the disassembly does not count.
		return builder.toString().trim();
	}

	/**
	 * Whether output led number bit is drawn lit, as it shows on the screen.
	 */
	private static boolean lit(Board board, int bit) throws Exception
	{
		return onEdt(() ->
		{
			// Led for bit b is at index 7 - b, so bit 7 comes first in component order and only
			// the first eight leds are used. The led is painted into an image and one pixel, a
			// quarter across and halfway down, is compared with COLOR_ON. This tests what is
			// drawn, not a field.
			OutputLed led = find(board, OutputLed.class).get(7 - bit);
			BufferedImage image = new BufferedImage(led.getWidth(), led.getHeight(), BufferedImage.TYPE_INT_RGB);
			led.paint(image.getGraphics());
			return image.getRGB(led.getWidth() / 4, led.getHeight() / 2) == OutputLed.COLOR_ON.getRGB();
		});
	}

	private String status() throws Exception
	{
		// The status text is the label in the SOUTH slot of the content pane's BorderLayout.
		return onEdt(() -> ((JLabel)((BorderLayout)debugger.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText());
	}

	private JMenuItem item(String text)
	{
		// Returns the first item with exactly this text, searching the top-level items of each
		// menu from left to right. An unknown text throws an exception naming it.
		for(int i = 0; i < debugger.getJMenuBar().getMenuCount(); ++i)
		{
			JMenu menu = debugger.getJMenuBar().getMenu(i);
			for(int j = 0; j < menu.getItemCount(); ++j)
				if(menu.getItem(j).getText().equals(text))
					return menu.getItem(j);
		}
		throw new IllegalArgumentException(text);
	}

	private <T> T view(Class<T> type) throws Exception
	{
		// Returns the first match in depth-first order, so each view is expected to appear once.
		return onEdt(() -> find(debugger, type).get(0));
	}

	private static List<Board> boards() throws Exception
	{
		return onEdt(() ->
		{
			List<Board> boards = new ArrayList<Board>();
			// Frame.getFrames also returns frames that were disposed or hidden, so only showing
			// boards count.
			for(Frame frame: Frame.getFrames())
				if(frame instanceof Board && frame.isShowing())
					boards.add((Board)frame);
			return boards;
		});
	}

	private static JDialog dialog() throws Exception
	{
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		// Polls until some JDialog is showing. When several are showing, the last one in
		// getWindows order is kept.
		waitFor(() ->
		{
			for(Window window: Window.getWindows())
				if(window instanceof JDialog && window.isShowing())
					found.set((JDialog)window);
			return found.get() != null;
		});
		return found.get();
	}

	private static AbstractButton button(Container container, String text)
	{
		return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/**
	 * Walks the tree depth-first, each parent before its children. get(0) and the led index 7 -
	 * bit depend on this order.
	 */
	static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for(Component component: container.getComponents())
		{
			if(type.isInstance(component))
				found.add(type.cast(component));
			if(component instanceof Container)
				found.addAll(find((Container)component, type));
		}
		return found;
	}

	static <T> T onEdt(Callable<T> call) throws Exception
	{
		// invokeAndWait throws when called on the event dispatch thread itself, so such calls run
		// directly.
		if(SwingUtilities.isEventDispatchThread())
			return call.call();
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// Exceptions thrown by the call are caught on the event thread and rethrown here
		// unchanged. Errors such as failed assertions come out of invokeAndWait wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result.set(call.call());
			}
			catch(Exception e)
			{
				failure.set(e);
			}
		});
		if(failure.get() != null)
			throw failure.get();
		return result.get();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Each poll runs the condition on the event thread and sleeps 50 ms on the test thread, so
		// 200 polls give up after about 10 seconds.
		for(int i = 0; i < 200; ++i)
		{
			if(onEdt(condition))
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
