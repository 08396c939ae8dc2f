/*
 * Stand-in for SerInputStream of the commercial Serialio library, which no registry serves: reads
 * from a SerialPortLocal, waiting at most its receive timeout for the first byte.
 */
package Serialio;

import java.io.IOException;

public class SerInputStream {

	SerialPortLocal sp;

	public SerInputStream(SerialPortLocal sp) {
		this.sp = sp;
	}

	public int available() throws IOException {
		int n = sp.port.bytesAvailable();
		if (n < 0)
			throw new IOException("serial port " + sp.cfg.name + " is closed");
		return n;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = sp.port.readBytes(b, len, off);
		if (n < 0)
			throw new IOException("serial port " + sp.cfg.name + " is closed");
		return n;
	}
}
