/*
 * Stand-in for SerialConfig of the commercial Serialio library, which no registry serves: it keeps
 * a port's name and the settings PortObj gives it, for SerialPortLocal to open the port with.
 */
package Serialio;

public class SerialConfig {

	String name;
	int bitRate = 8;
	int dataBits = 3;
	int stopBits;
	int parity;
	boolean hardFlow;
	int handshake;

	public SerialConfig(String name) {
		this.name = name;
	}

	/* bit rate code: 6 = 4800, 7 = 9600, 8 = 19200, 9 = 38400, 11 = 115200 */
	public void setBitRate(int code) {
		bitRate = code;
	}

	/* data bits code: 3 = 8 bits */
	public void setDataBits(int code) {
		dataBits = code;
	}

	/* stop bits code: 0 = 1 stop bit */
	public void setStopBits(int code) {
		stopBits = code;
	}

	/* parity code: 0 = none */
	public void setParity(int code) {
		parity = code;
	}

	public void setHardFlow(boolean on) {
		hardFlow = on;
	}

	public void setHandshake(int hs) {
		handshake = hs;
	}
}
