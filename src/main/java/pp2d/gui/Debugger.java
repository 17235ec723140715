/*
 * Hosts a Swing debugger window that connects to either an emulated board or a processor on a
 * serial port, loads a PP2 hex program onto it and controls its execution. Menu items and toolbar
 * buttons all route through actionPerformed to private actions such as connect, loadProgram, run,
 * step, interrupt and toggleBreakpoint. Processor callbacks arrive through the
 * ProcessorEventHandler methods and are handed to the Swing event thread. The processor, program
 * and programHeader fields are shared by every action, and the order of use is connect, then load
 * a program, then run or step. updateStatus is the single place that reads processor state back
 * into the four views and chooses which controls are enabled.
 */
package pp2d.gui;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import pp2d.emulator.Board;
import pp2d.processor.Instruction;
import pp2d.processor.Processor;
import pp2d.processor.Processor.ProcessorStatus;
import pp2d.processor.ProcessorEventHandler;
import pp2d.processor.Program;
import pp2d.processor.ProgramHeader;
import pp2d.processor.Registers;
import pp2d.serial.ProcessorConnection;
import pp2d.serial.SerialPort;
import pp2d.serial.SerialPort.Parity;
import pp2d.serial.SerialPort.StopBits;

/**
 * The main window for the debugger.
 */
@SuppressWarnings("serial")
public class Debugger extends JFrame implements ActionListener, WindowListener, ProcessorEventHandler
{
	/**
	 * Disassembly view that also holds the instruction-pointer mark and breakpoint marks; it is
	 * given this frame at construction.
	 */
	private CodeViewer code;
	private MemoryEditor memory;
	private RegisterEditor registers;
	private StackEditor stack;

	/**
	 * Scroll wrappers are kept as fields so loadProgram can revalidate them after the views'
	 * contents change size.
	 */
	private JScrollPane codeScroller;
	private JScrollPane memoryScroller;
	private JScrollPane registersScroller;
	private JScrollPane stackScroller;

	/**
	 * Shows the last execution state or event, such as Idle, Running, Waiting, Breakpoint or an
	 * exception number.
	 */
	private JLabel statusBar;

	/**
	 * Each menu item below has a matching toolbar button, and the two are always enabled or
	 * disabled together.
	 */
	private JMenuItem connectMenuItem;
	private JMenuItem disconnectMenuItem;
	private JMenuItem loadProgramMenuItem;
	private JMenuItem quitMenuItem;

	private JMenuItem runMenuItem;
	private JMenuItem stepMenuItem;
	private JMenuItem breakMenuItem;

	private JMenuItem breakpointMenuItem;

	private JButton connectButton;
	private JButton disconnectButton;
	private JButton loadProgramButton;

	private JButton runButton;
	private JButton stepButton;
	private JButton breakButton;

	private JButton breakpointButton;

	/**
	 * Null while disconnected; connect sets it and disconnected clears it, so connect is the only
	 * enabled action when it is null.
	 */
	private Processor processor;
	/**
	 * Program last loaded successfully onto the processor; doLoad sets it back to null when the
	 * processor has no room for it.
	 */
	private Program program;
	/**
	 * Addresses and sizes of the code, data and stack areas returned by the processor on load;
	 * run, step and updateStatus all depend on it being set.
	 */
	private ProgramHeader programHeader;

	/**
	 * A single chooser is reused, so the next Load Program dialog opens in the folder used last
	 * time.
	 */
	JFileChooser chooser = new JFileChooser();

	/**
	 * Builds the four views, menus, toolbar and status bar, then shows the frame with only Connect
	 * and Quit enabled.
	 */
	public Debugger()
	{
		super("Practicumprocessor Debugger");

		// Create the main widgets
		code = new CodeViewer(this);
		memory = new MemoryEditor();
		registers = new RegisterEditor();
		stack = new StackEditor();

		// The editors stay read-only until updateStatus fills them from a processor that is not
		// running.
		memory.setEnabled(false);
		registers.setEnabled(false);
		stack.setEnabled(false);

		// Edits in the register editor move the instruction-pointer and stack-pointer marks right
		// away; the new values reach the processor only at the next run or step.
		registers.addChangeListener(new Runnable()
		{
			public void run()
			{
				registersChanged();
			}
		});

		// Create the status bar
		statusBar = new JLabel("Idle");

		// Configure the scroll widgets
		codeScroller = new JScrollPane(code);
		// One scroll-bar click moves by one character width or one text row, so the views scroll
		// in whole cells.
		codeScroller.getHorizontalScrollBar().setUnitIncrement(code.fontWidth());
		codeScroller.getVerticalScrollBar().setUnitIncrement(code.fontHeight());
		codeScroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		// Memory uses its own scroller class, and only a vertical unit increment is set for it.
		memoryScroller = new MemoryEditorScroller(memory);
		memoryScroller.getVerticalScrollBar().setUnitIncrement(memory.fontHeight());
		memoryScroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		registersScroller = new JScrollPane(registers);
		registersScroller.getHorizontalScrollBar().setUnitIncrement(registers.fontWidth());
		registersScroller.getVerticalScrollBar().setUnitIncrement(registers.fontHeight());
		registersScroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		// Stops the split pane from shrinking the register panel below the size it needs to show
		// every register.
		registersScroller.setMinimumSize(registersScroller.getPreferredSize());

		stackScroller = new JScrollPane(stack);
		stackScroller.getHorizontalScrollBar().setUnitIncrement(stack.fontWidth());
		stackScroller.getVerticalScrollBar().setUnitIncrement(stack.fontHeight());
		stackScroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		// Secondary panels
		JSplitPane leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
				codeScroller, memoryScroller);
		JSplitPane rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
				registersScroller, stackScroller);

		// Code and memory form the left column and registers and stack the right column.
		JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
				leftSplit, rightSplit);

		// F8 is Step, so the split panes must not take it as their resize key.
		for(JSplitPane split: new JSplitPane[] {leftSplit, rightSplit, mainSplit})
			split.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");

		// Create the menus
		{
			connectMenuItem = new JMenuItem("Connect...");
			connectMenuItem.setMnemonic(KeyEvent.VK_C);
			connectMenuItem.addActionListener(this);

			disconnectMenuItem = new JMenuItem("Disconnect");
			disconnectMenuItem.setMnemonic(KeyEvent.VK_D);
			disconnectMenuItem.addActionListener(this);

			loadProgramMenuItem = new JMenuItem("Load Program...");
			loadProgramMenuItem.setMnemonic(KeyEvent.VK_P);
			// Shortcuts are Ctrl+O to load, Ctrl+Q to quit, F5 to run, F8 to step and F2 to toggle
			// a breakpoint; Break has no shortcut.
			loadProgramMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
			loadProgramMenuItem.addActionListener(this);

			quitMenuItem = new JMenuItem("Quit");
			quitMenuItem.setMnemonic(KeyEvent.VK_Q);
			quitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));
			quitMenuItem.addActionListener(this);
					
			JMenu sessionMenu = new JMenu("Session");
			sessionMenu.setMnemonic(KeyEvent.VK_S);
			sessionMenu.add(connectMenuItem);
			sessionMenu.add(disconnectMenuItem);
			sessionMenu.add(loadProgramMenuItem);
			sessionMenu.add(quitMenuItem);
		
			runMenuItem = new JMenuItem("Run");
			runMenuItem.setMnemonic(KeyEvent.VK_R);
			runMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			runMenuItem.addActionListener(this);

			stepMenuItem = new JMenuItem("Step");
			stepMenuItem.setMnemonic(KeyEvent.VK_S);
			stepMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
			stepMenuItem.addActionListener(this);

			breakMenuItem = new JMenuItem("Break");
			breakMenuItem.setMnemonic(KeyEvent.VK_B);
			breakMenuItem.addActionListener(this);

			JMenu executionMenu = new JMenu("Execution");
			executionMenu.setMnemonic(KeyEvent.VK_E);
			executionMenu.add(runMenuItem);
			executionMenu.add(stepMenuItem);
			executionMenu.add(breakMenuItem);

			breakpointMenuItem = new JMenuItem("Toggle Breakpoint");
			breakpointMenuItem.setMnemonic(KeyEvent.VK_T);
			breakpointMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
			breakpointMenuItem.addActionListener(this);
			
			JMenu breakpointMenu = new JMenu("Breakpoints");
			breakpointMenu.setMnemonic(KeyEvent.VK_B);
			breakpointMenu.add(breakpointMenuItem);

			JMenuBar menuBar = new JMenuBar();
			menuBar.add(sessionMenu);
			menuBar.add(executionMenu);
			menuBar.add(breakpointMenu);

			setJMenuBar(menuBar);
		}

		// Create the tool bar
		{
			ImageIcon connectIcon = new ImageIcon(getClass().getResource("/icons/connect.png"));
			ImageIcon disconnectIcon = new ImageIcon(getClass().getResource("/icons/disconnect.png"));
			ImageIcon openIcon = new ImageIcon(getClass().getResource("/icons/open.png"));

			ImageIcon runIcon = new ImageIcon(getClass().getResource("/icons/run.png"));
			ImageIcon stepIcon = new ImageIcon(getClass().getResource("/icons/step.png"));
			ImageIcon breakIcon = new ImageIcon(getClass().getResource("/icons/break.png"));

			ImageIcon breakpointIcon = new ImageIcon(getClass().getResource("/icons/breakpoint.png"));

			connectButton = new JButton(connectIcon);
			connectButton.setToolTipText("Connect...");
			connectButton.setBorderPainted(false);
			connectButton.addActionListener(this);

			disconnectButton = new JButton(disconnectIcon);
			disconnectButton.setToolTipText("Disconnect");
			disconnectButton.setBorderPainted(false);
			disconnectButton.addActionListener(this);

			loadProgramButton = new JButton(openIcon);
			loadProgramButton.setToolTipText("Load Program...");
			loadProgramButton.setBorderPainted(false);
			loadProgramButton.addActionListener(this);

			runButton = new JButton(runIcon);
			runButton.setToolTipText("Run");
			runButton.setBorderPainted(false);
			runButton.addActionListener(this);

			stepButton = new JButton(stepIcon);
			stepButton.setToolTipText("Step");
			stepButton.setBorderPainted(false);
			stepButton.addActionListener(this);

			breakButton = new JButton(breakIcon);
			breakButton.setToolTipText("Break");
			breakButton.setBorderPainted(false);
			breakButton.addActionListener(this);

			breakpointButton = new JButton(breakpointIcon);
			breakpointButton.setToolTipText("Toggle Breakpoint");
			breakpointButton.setBorderPainted(false);
			breakpointButton.addActionListener(this);

			JToolBar toolbar = new JToolBar();
			toolbar.setBorderPainted(false);
			toolbar.setFloatable(false);

			toolbar.add(connectButton);
			toolbar.add(disconnectButton);
			toolbar.add(loadProgramButton);
			toolbar.add(runButton);
			toolbar.add(stepButton);
			toolbar.add(breakButton);
			toolbar.add(breakpointButton);

			// Initial state for the disconnected debugger: every action except Connect and Quit
			// starts disabled.
			disconnectMenuItem.setEnabled(false);
			disconnectButton.setEnabled(false);

			loadProgramMenuItem.setEnabled(false);
			loadProgramButton.setEnabled(false);

			runMenuItem.setEnabled(false);
			runButton.setEnabled(false);

			stepMenuItem.setEnabled(false);
			stepButton.setEnabled(false);

			breakMenuItem.setEnabled(false);
			breakButton.setEnabled(false);

			breakpointMenuItem.setEnabled(false);
			breakpointButton.setEnabled(false);

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(mainSplit, BorderLayout.CENTER);
			getContentPane().add(toolbar, BorderLayout.NORTH);
			getContentPane().add(statusBar, BorderLayout.SOUTH);
		}

		addWindowListener(this);

		// Resize weights decide where extra space goes: code gets 60% of added height on the left,
		// the stack gets all added height on the right, and the left column gets all added width.
		leftSplit.setResizeWeight(0.60);
		rightSplit.setResizeWeight(0.0);
		mainSplit.setResizeWeight(1.0);

		setSize(1024, 768);
		setVisible(true);

		// Configure the selector for the open file dialog
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("PP2 programs", "hex"));
		// Single selection is enforced because loadProgram reads only getSelectedFile.
		chooser.setMultiSelectionEnabled(false);
	}

	/**
	 * The connect/disconnect check is a separate if-chain from the rest, but every event source
	 * matches at most one branch across both chains.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The Disconnect button calls the same disconnected method that the processor uses as its
		// callback, so the user path and the processor path reset the window the same way.
		if(e.getSource() == connectMenuItem || e.getSource() == connectButton)
			connect();
		else if(e.getSource() == disconnectMenuItem || e.getSource() == disconnectButton)
			disconnected();

		if(e.getSource() == loadProgramMenuItem || e.getSource() == loadProgramButton)
			loadProgram();
		else if(e.getSource() == quitMenuItem)
			quit();
		else if(e.getSource() == runMenuItem || e.getSource() == runButton)
			run();
		else if(e.getSource() == stepMenuItem || e.getSource() == stepButton)
			step();
		else if(e.getSource() == breakMenuItem || e.getSource() == breakButton)
			interrupt();
		else if(e.getSource() == breakpointMenuItem || e.getSource() == breakpointButton)
			toggleBreakpoint();
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
	}

	/**
	 * Closing the window quits the application directly through quit.
	 */
	public void windowClosing(WindowEvent e)
	{
		quit();
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}

	//------------------------------------------------------------------------
	// ProcessorEventHandler methods
	//------------------------------------------------------------------------
	
	public void disconnected()
	{
		// The null check makes repeat calls harmless, since the controls and views are reset
		// whether or not a processor was attached.
		if(processor != null)
		{
			// The handler is removed first and the field is cleared before disconnect is called,
			// so any nested call to disconnected finds a null field and only resets the widgets.
			processor.removeEventHandler(this);
			Processor processor = this.processor;
			this.processor = null;
			processor.disconnect();
		}
					
		// Returns the controls to the same state the constructor leaves them in.
		connectMenuItem.setEnabled(true);
		connectButton.setEnabled(true);

		disconnectMenuItem.setEnabled(false);
		disconnectButton.setEnabled(false);

		loadProgramMenuItem.setEnabled(false);
		loadProgramButton.setEnabled(false);

		runMenuItem.setEnabled(false);
		runButton.setEnabled(false);

		stepMenuItem.setEnabled(false);
		stepButton.setEnabled(false);

		breakMenuItem.setEnabled(false);
		breakButton.setEnabled(false);

		breakpointMenuItem.setEnabled(false);
		breakpointButton.setEnabled(false);

		// Empties the views with a null listing and zero-length arrays; the register editor keeps
		// its last contents but stays disabled.
		code.setCode(null, 0);
		memory.setData(new int[0], 0);
		stack.setData(new int[0], 0);
	}

	/**
	 * Processor callback; the work is posted to the Swing event thread because the callback may
	 * come from another thread.
	 */
	public void reset()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					// After a reset, the current program is loaded again only when the processor
					// is idle; with no program loaded, nothing is reloaded.
					if(processor.getStatus() == ProcessorStatus.Idle && program != null)
					{
						doLoad();
						// The reset cleared the processor's breakpoints, so their marks go too.
						code.clearBreakpoints();
					}
				}
				catch(InterruptedException e)
				{
					// Ignore
				}
			}
		});
	}

	/**
	 * Processor callback for a breakpoint hit: on the event thread it shows the status text, then
	 * refreshes the views from the halted processor.
	 */
	public void breakpoint()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				statusBar.setText("Breakpoint");

				try
				{
					updateStatus();
				}
				catch(InterruptedException e)
				{
					// Ignore
				}
			}
		});
	}
	
	/**
	 * Processor callback for an exception: it shows the exception number, for example "Exception
	 * 3", and refreshes the views like a breakpoint does.
	 */
	public void exception(int number)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				statusBar.setText("Exception " + number);

				try
				{
					updateStatus();
				}
				catch(InterruptedException e)
				{
					// Ignore
				}
			}
		});
	}

	//------------------------------------------------------------------------

	private void connect()
	{
		//
		// First see which devices are available
		//
		Collection<SerialPort> ports = SerialPort.enumerate();
		// Entry 0 is always the emulator, so with two serial ports the array has three entries and
		// a null port list gives one entry.
		String[] devices = new String[(ports == null ? 1 : ports.size() + 1)];

		devices[0] = "Emulated processor";
		
		int index = 1;

		if(ports != null)
		{
			for(SerialPort port: ports)
				devices[index++] = port.name();
		}

		// The first serial port is preselected when one exists, otherwise the emulator is.
		String selectedPort = (String)JOptionPane.showInputDialog(
				this,
				"Select device port",
				"Select device port",
				JOptionPane.PLAIN_MESSAGE,
				null,
				devices,
				devices.length > 1 ? devices[1] : devices[0]);

		// A null result from showInputDialog means the user closed or cancelled the dialog, and
		// nothing changes.
		if(selectedPort == null)
			// The dialog was canceled
			return;

		//
		// Create a suitable connection
		//
		if(selectedPort.equals(devices[0]))
		{
			// The emulator runs in its own visible board window, and its CPU becomes the processor
			// this debugger drives.
			Board board = new Board();
			processor = board.cpu();
			board.setVisible(true);
		}
		else
		{
			//
			// Search for the port
			//
			for(SerialPort port: SerialPort.enumerate())
			{
				// Ports are matched by the display name chosen in the dialog, from a fresh
				// enumeration.
				if(selectedPort.equals(port.name()))
				{
					try
					{
						//
						// Connect to the processor
						//
						if(!port.open(115200, 8, Parity.None, StopBits.One))
							throw new IOException();

						// Passing this frame as the handler lets the connection report events back
						// to this window.
						processor = new ProcessorConnection(port, this);

						//
						// Make sure the processor is idle
						//
						// Brings the processor to Idle so a program can be loaded.
						if(processor.getStatus() != ProcessorStatus.Idle)
							processor.reset();
					}
					catch(IOException e)
					{
						// An open failure is turned into an IOException so that it shares this
						// error dialog and the early return.
						JOptionPane.showMessageDialog(this, "Unable to connect to port '" + selectedPort + "'", "Connection error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					catch(InterruptedException e)
					{
						// Ignore
					}
				}
			}
			
			//
			// See if we found a port to connect to
			//
			if(processor == null)
			{
				// Reached when no enumerated port matched the chosen name, which leaves processor
				// null.
				JOptionPane.showMessageDialog(this, "Unable to connect to port '" + selectedPort + "'", "Connection error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// Registration happens only after a processor exists on both the emulator and serial
		// paths, so the callbacks above always have a processor to query.
		processor.addEventHandler(this);

		connectMenuItem.setEnabled(false);
		connectButton.setEnabled(false);

		disconnectMenuItem.setEnabled(true);
		disconnectButton.setEnabled(true);

		loadProgramMenuItem.setEnabled(true);
		loadProgramButton.setEnabled(true);
		
		// A fresh connection has nothing loaded, so any earlier program and header are dropped and
		// Run and Step stay disabled until loadProgram succeeds.
		program = null;
		programHeader = null;
	}

	/**
	 * Reads the chosen hex file, loads it onto an idle processor and, on success, shows its
	 * disassembly and enables breakpoint toggling.
	 */
	private void loadProgram()
	{
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		File file = chooser.getSelectedFile();

		Program program;
		
		try(FileInputStream stream = new FileInputStream(file))
		{
			// A read that succeeds but returns null means the file is not a valid program, which
			// gets its own message below.
			program = Program.read(stream);
		}
		catch(IOException e)
		{
			JOptionPane.showMessageDialog(this, "Unable to read the file '" + file.getName() + "'", "Read error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if(program == null)
		{
			JOptionPane.showMessageDialog(this, "The file '" + file.getName() + "' is not a valid PP2 program.", "Read error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		//
		// Reset the processor to make sure it's idle
		//
		try
		{
			// doLoad requires an idle processor and throws otherwise, so a running or waiting
			// processor is reset first.
			if(processor.getStatus() != ProcessorStatus.Idle)
				processor.reset();

			// The field is set before doLoad because doLoad reads this.program and clears it on
			// failure.
			this.program = program;

			// Load the program on the processor
			doLoad();

			// Checks the field, not the local, because doLoad nulls only the field when the
			// processor lacks memory for the program.
			if(this.program != null)
			{
				// Update the widgets
				Vector<Instruction> disassembly = Instruction.disassemble(program.code, programHeader.codeAddress);

				// Disassembly starts at the code address returned by the processor, so the listing
				// shows real addresses and toggleBreakpoint sends them unchanged.
				code.setCode(disassembly, programHeader.codeAddress);
				codeScroller.revalidate();

				memoryScroller.revalidate();
				stackScroller.revalidate();

				breakpointMenuItem.setEnabled(true);
				breakpointButton.setEnabled(true);
			}
		}
		catch(InterruptedException e)
		{
			// Ignore
		}
	}

	/**
	 * Exits the JVM with status 0 without calling disconnect on an open processor.
	 */
	private void quit()
	{
		System.exit(0);		
	}

	/**
	 * Writes the user's edits in memory, stack and registers back to the processor before
	 * resuming, so edits made while halted take effect; a negative dataAddress means the program
	 * has no data area to write.
	 */
	private void run()
	{
		try
		{
			//
			// Write back the changes to memory, stack and register
			//
			if(programHeader.dataAddress >= 0)
				processor.writeMemory(programHeader.dataAddress, memory.data());

			// The stack area is always written back, using the address from the load header.
			processor.writeMemory(programHeader.stackAddress, stack.data());
			processor.setRegisters(registers.content());

			//
			// Start execution
			//
			processor.resume();
			statusBar.setText("Running");

			//
			// Update the user interface
			//
			updateStatus();
		}
		catch(InterruptedException e)
		{
			// Ignore
		}
	}

	/**
	 * Same write-back as run, then one instruction is executed; updateStatus then reads the new
	 * state so the views show the effect of that instruction.
	 */
	private void step()
	{
		try
		{
			//
			// Write back the changes to memory, stack and register
			//
			if(programHeader.dataAddress >= 0)
				processor.writeMemory(programHeader.dataAddress, memory.data());

			processor.writeMemory(programHeader.stackAddress, stack.data());
			processor.setRegisters(registers.content());

			//
			// Execute a single instruction
			//
			processor.step();
			statusBar.setText("Waiting");

			//
			// Update the user interface
			//
			updateStatus();
		}
		catch(InterruptedException e)
		{
			// Ignore
		}
	}

	/**
	 * Halts a running processor and refreshes the views so its state can be inspected and edited.
	 */
	private void interrupt()
	{
		try
		{
			processor.interrupt();
			statusBar.setText("Waiting");

			updateStatus();
		}
		catch(InterruptedException e)
		{
			// Ignore
		}
	}

	/**
	 * Toggles a breakpoint at the instruction selected in the code view and mirrors the change on
	 * the processor.
	 */
	protected void toggleBreakpoint()
	{
		int address = code.selectedAddress();

		// selectedAddress reports no selection as a negative value.
		if(address < 0)
			// No instruction selected
			return;

		try
		{
			// The processor breakpoint is cleared when toggleBreakpoint returns true and set
			// otherwise, so the processor follows the mark shown in the code view.
			if(code.toggleBreakpoint(address))
				processor.clearBreakpoint(address);
			else
				processor.setBreakpoint(address);
		}
		catch(InterruptedException e)
		{
			// Ignore
		}
	}

	/**
	 * Precondition: processor is idle and program is set; callers check the state first, so the
	 * exception marks a broken call order.
	 */
	private void doLoad() throws InterruptedException
	{
		if(processor.getStatus() != ProcessorStatus.Idle)
			throw new IllegalStateException();

		// Try to load the program
		programHeader = processor.loadProgram(program);

		// A null header means the program did not fit; the program is forgotten so callers skip
		// updating the views.
		if(programHeader == null)
		{
			JOptionPane.showMessageDialog(this, "No sufficient memory is available to load the selected program.", "Loading error", JOptionPane.ERROR_MESSAGE);
			program = null;
			return;
		}

		statusBar.setText("Idle");
		updateStatus();
	}

	/**
	 * Enables controls by state: Idle allows none of run, step, break or breakpoint; Running
	 * allows only Break; Waiting allows all but Break.
	 */
	private void updateStatus() throws InterruptedException
	{
		ProcessorStatus status = processor.getStatus();

		// Any status other than Idle, Running or Waiting leaves the controls as they were, but the
		// views are still read back below.
		if(status == ProcessorStatus.Idle)
		{
			runMenuItem.setEnabled(false);
			runButton.setEnabled(false);

			stepMenuItem.setEnabled(false);
			stepButton.setEnabled(false);

			breakMenuItem.setEnabled(false);
			breakButton.setEnabled(false);

			breakpointMenuItem.setEnabled(false);
			breakpointButton.setEnabled(false);
		}
		else if(status == ProcessorStatus.Running)
		{
			runMenuItem.setEnabled(false);
			runButton.setEnabled(false);

			stepMenuItem.setEnabled(false);
			stepButton.setEnabled(false);

			breakMenuItem.setEnabled(true);
			breakButton.setEnabled(true);

			breakpointMenuItem.setEnabled(false);
			breakpointButton.setEnabled(false);
		}
		else if(status == ProcessorStatus.Waiting)
		{
			runMenuItem.setEnabled(true);
			runButton.setEnabled(true);

			stepMenuItem.setEnabled(true);
			stepButton.setEnabled(true);

			breakMenuItem.setEnabled(false);
			breakButton.setEnabled(false);

			breakpointMenuItem.setEnabled(true);
			breakpointButton.setEnabled(true);
		}

		// While running, the processor's memory is not read; the instruction-pointer mark is
		// hidden with -1 and the editors are locked.
		if(status == ProcessorStatus.Running)
		{
			code.setInstructionPointer(-1);

			memory.setEnabled(false);
			stack.setEnabled(false);
			registers.setEnabled(false);
		}
		else
		{
			// Depends on programHeader, so this branch needs a successfully loaded program.
			Registers regs = processor.getRegisters();
			int[] memoryContents;

			// Without a data area the memory view gets an empty array, and dataAddress is still
			// passed as its base.
			if(programHeader.dataAddress >= 0)
				memoryContents = processor.readMemory(programHeader.dataAddress, programHeader.dataSize);
			else
				memoryContents = new int[0];

			int[] stackContents = processor.readMemory(programHeader.stackAddress, programHeader.stackSize);

			// Moves the current-instruction mark in the code view to the processor's instruction
			// pointer.
			code.setInstructionPointer(regs.instructionPointer);
			
			memory.setData(memoryContents, programHeader.dataAddress);
			memory.setEnabled(true);
			
			registers.setContent(regs);
			registers.repaint();
			registers.setEnabled(true);
			
			stack.setData(stackContents, programHeader.stackAddress);
			// General-purpose register 7 is the value passed to the stack view as its pointer,
			// both here and in registersChanged.
			stack.movePointer(regs.generalPurpose[7]);
			stack.setEnabled(true);
		}
	}
	
	/**
	 * Updates only the marks in the code and stack views from the edited registers; nothing is
	 * sent to the processor here.
	 */
	private void registersChanged()
	{
		Registers regs = registers.content();

		code.setInstructionPointer(regs.instructionPointer);
		stack.movePointer(regs.generalPurpose[7]);
	}

	//------------------------------------------------------------------------

	/**
	 * Application entry point.
	 * 
	 * @param args Command-line arguments.
	 */
	public static void main(final String[] args)
	{
		// The frame is built on the Swing event thread, since the constructor creates and shows
		// Swing components.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new Debugger();
			}
		});
	}
}
