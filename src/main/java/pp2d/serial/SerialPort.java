package pp2d.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;

public class SerialPort
{
	/**
	 * Set only by the static initializer below.
	 */
	private static boolean driverLoaded = false;
	private CommPortIdentifier identifier;
	private gnu.io.SerialPort port;
	private InputStream inputStream;
	private OutputStream outputStream;

	static
	{
		// Each "||" skips later attempts once one driver has loaded, so the first library that
		// links wins.
		driverLoaded = driverLoaded || tryLoad("/rxtx-drivers/Windows/mfz-rxtx-win-64/rxtxSerial.dll");
		driverLoaded = driverLoaded || tryLoad("/rxtx-drivers/Windows/i368-mingw32/rxtxSerial.dll");
		driverLoaded = driverLoaded || tryLoad("/rxtx-drivers/Linux/i686-unknown-linux-gnu/librxtxSerial.so");
		driverLoaded = driverLoaded || tryLoad("/rxtx-drivers/Linux/ia64-unkown-linux-gnu/librxtxSerial.so");
		driverLoaded = driverLoaded || tryLoad("/rxtx-drivers/Linux/x86_64-unknown-linux-gnu/librxtxSerial.so");
		driverLoaded = driverLoaded || tryLoad("/rxtx-drivers/Mac_OS_X/librxtxSerial.jnilib");
	}
	
	/**
	 * Check whether one of the native drivers could be loaded.
	 * 
	 * @return	true if one of the drivers could be loaded
	 */
	public static boolean driverLoaded()
	{
		return driverLoaded;
	}
	
	/**
	 * Tries to load one of the native rxtx drivers from this jar.
	 * 
	 * @param resourceName	resource that points to binary driver
	 * @return	true if driver could be loaded
	 */
	private static boolean tryLoad(String resourceName)
	{
		// we can only load native libraries from files, so extract driver to a temporary file: a
		// new one under a name no one knows in advance, which only this user can write, so no other
		// user can place or swap the driver before it is loaded
		File file;
		try {
			file = Files.createTempFile("rxtxSerial", null).toFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		file.deleteOnExit();
		
		// extract driver
		try (	// open streams; the try closes them, also when the copy fails
			InputStream input = SerialPort.class.getResource(resourceName).openStream();
			FileOutputStream output = new FileOutputStream(file)) {
			
			// copy data
			byte[] buffer = new byte[100000];
			while(true)
			{
				int bytes = input.read(buffer);
				// read returns -1 at end of stream. The buffer is never empty, so 0 does not occur
				// and ends the copy as well.
				if (bytes <= 0) break;
				output.write(buffer, 0, bytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// try to load native lib
		try {
			// Fails with UnsatisfiedLinkError for a library built for another platform; the caller
			// then tries the next one.
			System.load(file.getPath());
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}
	
	/**
	 * Instances are created by enumerate().
	 */
	SerialPort(CommPortIdentifier identifier)
	{
		this.identifier = identifier;
		this.port = null;
	}
	
	/* define encoding values */
	public static enum Parity {
		None, Odd, Even, Mark, Space
	}
	public static enum StopBits {
		One, OneAndHalf, Two
	}

	/**
	 * Returns the name of this serial port.
	 * 
	 * @return name
	 */
	public String name()
	{
		return identifier.getName();
	}
	
	/**
	 * Check if this serial port is available for the currently running instance.
	 * 
	 * @return true if port is available
	 */
	public boolean available()
	{
		return !identifier.isCurrentlyOwned();
	}
	
	/**
	 * Opens this serial port.
	 * 
	 * @param baudrate	speed of port, for example 9600
	 * @param dataBits	number of data bits, normally 8
	 * @param parity	parity type
	 * @param stopBits	number of stop bits
	 * @return true if port could be opened, false if an error occured
	 */
	public boolean open(int baudrate, int dataBits, Parity parity, StopBits stopBits)
	{
		// Fails both when another owner holds the port and when this object already opened it.
		if (!available()) return false;
		if (port != null) return false;
		try {
			// Owner name "PP2D", open timeout 1 ms. The output stream limit counts frame bits:
			// data bits, plus one start bit, plus stop bits (OneAndHalf counts as 2), plus one
			// parity bit unless None. For 9600 baud, 8N1: 9600/(8+1+0+1) = 960 bytes/s.
			port = (gnu.io.SerialPort)identifier.open("PP2D", 1);
			// set baudrate, etc.
			port.setSerialPortParams(baudrate, dataBits, encodeStopBits(stopBits), encodeParity(parity));
			// open input and output streams
			inputStream = port.getInputStream();
			// wrap with rate limited output stream
			outputStream = new RateLimitedOutputStream(port.getOutputStream(), (baudrate / (dataBits + ((stopBits == StopBits.One) ? 1 : 2) + ((parity == Parity.None) ? 0 : 1) + 1)));
		} catch(PortInUseException e) {
			// port is in use, this is not an error
			return false;
		} catch(UnsupportedCommOperationException e) {
			// one of the specified data was not supported by the hardware
			this.close();
			// Releases the port that identifier.open already acquired.
			return false;
		} catch (IOException e) {
			this.close();
			return false;
		}
		// open successfull
		return true;
	}
	
	public void close()
	{
		if (port != null)
		{
			port.close();
			// Streams are not cleared, but the getters refuse them once port is null.
			port = null;
		}
	}
	
	/**
	 * Test whether this port is open (valid).
	 * 
	 * @return	true if port is open
	 */
	public boolean isOpen()
	{
		return port != null;
	}
	
	/**
	 * Sets read timeout of the port. After this time (in ms) a blocking read call returns.
	 * 
	 * A value of 0 disables the timeout.
	 * 
	 * @param millis	timeout in milliseconds, 0 to disable
	 * @throws IOException 
	 */
	public void setTimeout(int millis) throws IOException
	{
		// Unchecked exception, unlike the declared IOException.
		if (port == null)
			throw new RuntimeException("Serial port not open");
		
		try {
			if (millis == 0)
				port.disableReceiveTimeout();
			else
				port.enableReceiveTimeout(millis);
		} catch (UnsupportedCommOperationException e) {
			// thrown if the port does not support receive timeouts
			throw new IOException(e);
		}
	}
	
	public InputStream getInputStream() throws IOException 
	{
		if (port == null)
			throw new RuntimeException("Serial port not open");
		return inputStream;
	}
	
	public OutputStream getOutputStream() throws IOException 
	{
		if (port == null)
			throw new RuntimeException("Serial port not open");
		return outputStream;
	}
	
	/**
	 * Returns null rather than an empty list when no driver loaded; callers must check.
	 */
	public static Collection<SerialPort> enumerate()
	{
		// driver could not be loaded, we cannot enumerate the serial ports
		if (driverLoaded == false)
			return null;
		
		LinkedList<SerialPort> serialPorts = new LinkedList<SerialPort>();
		
		Enumeration<?> allPorts = gnu.io.CommPortIdentifier.getPortIdentifiers();
		while(allPorts.hasMoreElements())
		{
			CommPortIdentifier portIdentifier = (CommPortIdentifier)allPorts.nextElement();
			
			// only handle serial ports
			if (portIdentifier.getPortType() != CommPortIdentifier.PORT_SERIAL)
				continue;
			
			// add to list
			serialPorts.add(new SerialPort(portIdentifier));
		}
		
		return serialPorts;
	}
	
	private int encodeParity(Parity parity)
	{
		if (parity == Parity.None)	return gnu.io.SerialPort.PARITY_NONE;
		if (parity == Parity.Odd)	return gnu.io.SerialPort.PARITY_ODD;
		if (parity == Parity.Even)	return gnu.io.SerialPort.PARITY_EVEN;
		if (parity == Parity.Mark)	return gnu.io.SerialPort.PARITY_MARK;
		if (parity == Parity.Space)	return gnu.io.SerialPort.PARITY_SPACE;
		// Only a null argument gets here.
		throw new NullPointerException();
	}
	
	private int encodeStopBits(StopBits stopBits)
	{
		if (stopBits == StopBits.One)			return gnu.io.SerialPort.STOPBITS_1;
		if (stopBits == StopBits.OneAndHalf)	return gnu.io.SerialPort.STOPBITS_1_5;
		if (stopBits == StopBits.Two)			return gnu.io.SerialPort.STOPBITS_2;
		throw new NullPointerException();
	}
}
