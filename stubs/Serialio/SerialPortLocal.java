/*
 * Stand-in for SerialPortLocal of the commercial Serialio library, which no registry serves: it
 * opens a serial port through jSerialComm with the settings of a SerialConfig.
 *
 * A system property port.<name> points a port name at a device path on this machine
 * (-Dport.COM1=target/pty/com1); without one, the name itself is opened. A pseudo-terminal has no
 * DSR and no RI line: where a file named like the port's path plus ".lines" exists, sigDSR and
 * sigRing read its words DSR and RI instead, so that whoever plays the device sets them.
 */
package Serialio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;

public class SerialPortLocal {

	SerialPort port;
	SerialConfig cfg;
	File lines;
	int timeoutRx;
	int timeoutTx;

	public SerialPortLocal(SerialConfig cfg) throws IOException {
		this.cfg = cfg;
		String path = System.getProperty("port." + cfg.name, cfg.name);
		lines = new File(path + ".lines");
		port = SerialPort.getCommPort(new File(path).getAbsolutePath());
		int[] rates = {4800, 9600, 19200, 38400, 57600, 115200};
		port.setComPortParameters(rates[cfg.bitRate - 6], cfg.dataBits + 5,
				SerialPort.ONE_STOP_BIT + cfg.stopBits, cfg.parity);
		if (cfg.hardFlow)
			port.setFlowControl(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED);
		if (!port.openPort())
			throw new IOException("cannot open serial port " + cfg.name + " at " + path);
	}

	/* port names need no registration here: port.<name> is read when the port opens */
	public static void addPortName(String name) {
	}

	public void setDTR(boolean on) {
		if (on)
			port.setDTR();
		else
			port.clearDTR();
	}

	public void setRTS(boolean on) {
		if (on)
			port.setRTS();
		else
			port.clearRTS();
	}

	public void setTimeoutRx(int ms) {
		timeoutRx = ms;
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeoutRx, timeoutTx);
	}

	public void setTimeoutTx(int ms) {
		timeoutTx = ms;
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeoutRx, timeoutTx);
	}

	public boolean sigDSR() throws IOException {
		return lines.exists() ? line("DSR") : port.getDSR();
	}

	public boolean sigRing() throws IOException {
		return lines.exists() ? line("RI") : port.getRI();
	}

	boolean line(String word) throws IOException {
		return Arrays.asList(new String(Files.readAllBytes(lines.toPath())).trim().split("\\s+")).contains(word);
	}

	public int getHandshake() {
		return cfg.handshake;
	}

	/* jSerialComm's close discards what the device has not read yet: give the last write time to get there */
	public void close() throws InterruptedException {
		Thread.sleep(50);
		port.closePort();
	}
}
