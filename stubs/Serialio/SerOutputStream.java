/*
 * Stand-in for SerOutputStream of the commercial Serialio library, which no registry serves:
 * writes all the bytes to a SerialPortLocal.
 */
package Serialio;

import java.io.IOException;

public class SerOutputStream {

	SerialPortLocal sp;

	public SerOutputStream(SerialPortLocal sp) {
		this.sp = sp;
	}

	public void write(byte[] b) throws IOException {
		if (b.length > 0 && sp.port.writeBytes(b, b.length) != b.length)
			throw new IOException("write to serial port " + sp.cfg.name + " failed");
	}
}
