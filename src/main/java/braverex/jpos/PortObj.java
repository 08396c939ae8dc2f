/*
 * Shares serial, parallel and USB device ports among the POS services and also watches keyboard
 * input to capture card swipes and scans. Static arrays indexed by the port number from getPnum
 * hold the handles, streams, reader/writer threads and run/stop flags. Several PortObj instances
 * that name the same port therefore share one connection, counted in pCnt. Callers open, then
 * startAll or startBR, and later stopAll or stopBR and close. Data moves through wComm and rComm
 * under per-port locks. When hooked, the instance buffers keystrokes from a lead character or F12
 * up to Enter and hands them to the MSR or BR service.
 */
package braverex.jpos;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.ParallelPort;
import javax.comm.SerialPort;

/**
*   port object class
*/
class PortObj implements AWTEventListener {

    /**
     * Capacity of the keystroke buffer, 3072 characters.
     */
    static final int BLMT = 3 * 1024;

    /**
     * Size of every per-port array; getPnum returns at most 52, so all its numbers index safely.
     */
    static final int PORTNUM = 99;

    /**
     * Port numbers below this are treated as serial, including 0 for an unrecognised name.
     */
    static final int COMEND = 30;

    /**
     * Lies between the parallel numbers 31 to 33 and the USB numbers 51 and 52 that getPnum
     * returns.
     */
    static final int LPTEND = 50;

    /**
     * Per-port state is static so that instances opened on the same port see one shared
     * connection.
     */
    static SerialPort[] sPort;
    static ParallelPort[] pPort;
    static OutputStream[] oStream;
    static InputStream[] iStream;
    static BrRead[] rBR;
    static PpRead[] rRD;
    static PpWrite[] rWT;
    /**
     * Number of open users per port; close releases the hardware only when this falls to zero.
     */
    static int[] pCnt;
    /**
     * start sets the run flags, and stopBR and stopAll set the stop flags and then poll the run
     * flags every 10 ms, so those waits end only once the run flags are cleared.
     */
    static boolean[] run_r;
    static boolean[] stop_r;
    static boolean[] run_w;
    static boolean[] stop_w;
    /**
     * Native handle returned by openLpt; a negative value makes openComm fail with code 8.
     */
    static long[] hLPT;
    /**
     * Holds the parallel port's name and serves as the lock object for parallel reads and writes;
     * close sets it back to null.
     */
    static String[] sync;

    /**
     * Serialio configuration, port and streams per serial port; sis and sos also serve as the read
     * and write locks.
     */
    static SerialConfig[] sc;
    static SerialPortLocal[] sp;
    static SerInputStream[] sis;
    static SerOutputStream[] sos;
	
    static {
		// Must load before any native method below is called.
		System.loadLibrary("brjpos");
		sPort = new SerialPort[PORTNUM];
		pPort = new ParallelPort[PORTNUM];
		oStream = new OutputStream[PORTNUM];
		iStream = new InputStream[PORTNUM];
		rBR = new BrRead[PORTNUM];
		rRD = new PpRead[PORTNUM];
		rWT = new PpWrite[PORTNUM];
		pCnt = new int[PORTNUM];
		run_r = new boolean[PORTNUM];
		stop_r = new boolean[PORTNUM];
		run_w = new boolean[PORTNUM];
		stop_w = new boolean[PORTNUM];
		hLPT = new long[PORTNUM];
		sync = new String[PORTNUM];
		sc = new SerialConfig[PORTNUM];
		sp = new SerialPortLocal[PORTNUM];
		sis = new SerInputStream[PORTNUM];
		sos = new SerOutputStream[PORTNUM];
	}

	/**
	 * Native calls; the LPT ones take the handle that openLpt returned.
	 */
	native long openLpt(String name);
	native void closeLpt(long h);
	native long readLpt(long h, byte[] b);
	native long writeLpt(long h, byte[] b);
	native long openHook(int kbd);
	native long closeHook(int kbd);
	native long openUSBcr();
	native long closeUSBcr();
	native long openUsbDrawer(long hDev);
	native long getUsbDrawerState(long hDev);
	native long openUSBpd();
	native long closeUSBpd();
	native long sendu(byte[] stream, long len);
    
	/**
	 * Index into the per-port arrays; 0 means the port name was not recognised.
	 */
	int pNum;
    /**
     * Code passed to setBitRate, chosen from m_baud in the constructor.
     */
    int	m_baudrate;

    boolean	linux_f;
    boolean	m_com;
    /**
     * Set by a failed open or handshake; wComm and rComm refuse to work while it is true.
     */
    boolean	m_error;
    /**
     * Turns on diagnostic printing to stderr; set only when the constructor's file check succeeds.
     */
    boolean	dd_f;
    /**
     * True while a wComm call is sending.
     */
    boolean	m_busy;
    /**
     * Per instance, so repeated open or close calls on the same object are ignored.
     */
    boolean	m_open;
    /**
     * Guards against starting the reader and writer threads twice from the same instance.
     */
    boolean m_start;

    PpService	ppso;
    CrService	crso;

    String	m_baud;
    String	m_port;
    String	m_mode;

    MrService	mrso;
    BrService	brso;

    StringBuffer kbuf = new StringBuffer(BLMT);
    char kchar;
    /**
     * Last key code from a press or release, checked again when KEY_TYPED arrives to spot Enter.
     */
    int kcode;

    int m_chunkWait;
    /**
     * Largest gap in milliseconds allowed between key releases before a capture is thrown away as
     * ordinary typing.
     */
    int m_timeout;

    /**
     * mr_f marks an active magnetic-card capture and br_f an active scan capture.
     */
    boolean mr_f;
    boolean kl_f;
    boolean br_f;
    boolean jp_f;

    /**
     * Times of the current and previous key release during a capture.
     */
    long tm, otm;

	boolean m_usb;

	/**
	 * check raises gsn_f for the length of its exchange, and it proceeds only while gsn_g is true.
	 */
	static boolean gsn_f;
	static boolean gsn_g;

	/**
	 * Unlike the other per-port arrays these belong to each instance, so the USB reader is not
	 * shared.
	 */
	CrRead[]	uRD	= new CrRead[PORTNUM];
	boolean[]	run_u	= new boolean[PORTNUM];
	boolean[]	stop_u	= new boolean[PORTNUM];

	/**
	 * Optional custom lead characters, read by isLc.
	 */
	String	m_lecode;

	/**
	 * Set after a capture ends so that the release of its Enter key is swallowed too.
	 */
	boolean card_finished;

	/*
	 *	constructor
	 */
	PortObj() {
	// Leaves every field at its default, so pNum is 0 and no port is selected.
	if (dd_f)
		System.err.println("");
	}
	/*
	 *	constructor
	 */
	public PortObj(PpService ppso, CrService crso, String port,
						String baud, String mode) {
		// dd_f is set from whether this file exists; any failure of the check leaves debugging
		// off.
		File of = new File("");
		try {
			if (of.exists())
				dd_f = true;
		}
		catch (Exception e) {
			;
		}
		//
		if (this.ppso == null)
			this.ppso = ppso;
		if (this.crso == null)
			this.crso = crso;
		//
		pNum = getPnum(port);
		m_com = (pNum < COMEND) ? true : false;
		// Only the two USB numbers take the USB path in open, start, stopAll, close and wComm.
		m_usb = (pNum == 51 || pNum == 52) ? true : false;
		//
		m_port = port;
		m_baud = baud;
		m_mode = mode;
		//
		m_chunkWait = 10;  // 10ms
		// Example: releases at 1000 ms and 1200 ms are 200 ms apart, which exceeds 150, so the
		// capture is dropped.
		m_timeout = 150;
		//
		linux_f = false;
		// Lets check proceed straight away.
		gsn_g = true;
		gsn_f = false;
		//
		if (m_baud.equals("9600"))
			m_baudrate = 7;
		else if (m_baud.equals("4800"))
			m_baudrate = 6;
		else if (m_baud.equals("38400"))
			m_baudrate = 9;
		else if (m_baud.equals("115200"))
			m_baudrate = 11;
		else
			m_baudrate = 8;
		//
		if (!m_com && m_mode == null)
			linux_f = true;
		//
		if (dd_f)
			System.err.println("" + pNum);
		if (dd_f)
			System.err.println("" + port);
		if (dd_f)
			System.err.println("" + m_com);
		if (dd_f)
			System.err.println("" + m_usb);
		if (dd_f)
			System.err.println("" + crso);
		if (dd_f)
			System.err.println("" + m_mode);
		//
		if (dd_f)
			System.err.println("" + m_lecode);
	}
	/*
	 *	setlx
	 */
	void setlx(boolean f) {			/* linux */
		if (dd_f)
			System.err.println("" + f);
		linux_f = f;
	}
	/*	setjp */
	void setjp(boolean f) {
		if (dd_f)
			System.err.println("" + f);
		jp_f = f;
	}
	/*	setle */
	void setle(String s) {
		if (dd_f)
			System.err.println("" + s);
		m_lecode = s;
	}
	/*
	 *	hand the buffered MSR keys to the service
	 */
	void chkmrkey(AWTEvent e) {

		if (dd_f)
			System.err.println("" + kbuf);
		// Hands the buffer object itself to the service and then empties it.
		mrso.addQue(kbuf);
		// StringBuffer.delete clamps the end index to the length, so this empties any buffer of up
		// to BLMT-1 characters.
		kbuf.delete(0, BLMT - 1);
		mr_f = false;
	}
	/*
	 *	isLC
	 */
	boolean isLc(char c) {
		// With a custom code of at least 10 characters, the lead characters are those at indexes
		// 0, 2, 4, 6 and 8; example: "a1b2c3d4e5" accepts a, b, c, d and e.
		if (m_lecode != null && m_lecode.length() > 9) {
			for (int i = 0; i < 10; i += 2) {
				if (c == m_lecode.charAt(i))
					return true;
			}
		}
		else {
			// Without a custom code, ';', '?' and '%' start a capture.
			if (c == ';' || c == '?' || c == '%')
				return true;
		}
		return false;
	}

	/**
	*  This event dispatch method.
	*
	*  @param  e  AWT Event
	*/
	public void eventDispatched(AWTEvent e) {
		//
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			kcode = ((KeyEvent)e).getKeyCode();
			if (dd_f)
				System.err.println("" + kcode);
			//
			if (brso != null) {
        		// Pressing F12 starts a scan capture, but only while a BR service is hooked.
        		if (!br_f && (kcode == KeyEvent.VK_F12)) {
					tm = System.currentTimeMillis();
					otm = tm;
					br_f = true;
					card_finished = false;
				}
			}
        	// Consuming the event keeps captured keystrokes from reaching the focused component.
        	if (mr_f || br_f) {
				//
				((InputEvent)e).consume();
			}
		}
		else
		if (e.getID() == KeyEvent.KEY_RELEASED) {
			kcode = ((KeyEvent)e).getKeyCode();
			if (dd_f)
				System.err.println("" + kcode);
			//
			if (mr_f || br_f) {
				tm = System.currentTimeMillis();
				// A gap longer than m_timeout means human typing, so the capture is discarded; in
				// debug mode only the timer is reset.
				if (tm - otm > m_timeout) {
					if (dd_f)
						System.err.println("" + tm + "" + otm + "" + m_timeout);
					if (dd_f)
						otm = tm;		// debug
					else {
						kbuf.delete(0, BLMT - 1);
						mr_f = false;
						br_f = false;
					}
				}
				else
					otm = tm;
				//
				((InputEvent)e).consume();
			}
			else
        	if (card_finished && kcode == KeyEvent.VK_ENTER)
				((InputEvent)e).consume();
		}
		//
		else
		if (e.getID() == KeyEvent.KEY_TYPED) {
			kchar = ((KeyEvent)e).getKeyChar();
			if (dd_f)
				System.err.println("" + kchar);
			//
			if (mrso != null) {
        		// A lead character starts a magnetic-card capture, but only while an MSR service
        		// is hooked.
        		if (!mr_f && isLc(kchar)) {
					tm = System.currentTimeMillis();
					otm = tm;
					mr_f = true;
					card_finished = false;
				}
			}
        	if (mr_f || br_f) {
				// The typed character is appended before the Enter test below, so a completed
				// buffer ends with the Enter character.
				kbuf.append(kchar);
				((InputEvent)e).consume();
			}
        	// kcode 10 is the value of VK_ENTER, left by the preceding KEY_PRESSED; it completes
        	// the capture.
        	if (kcode == 10 && (mr_f || br_f)) {
				if (dd_f)
					System.err.println("" + mr_f + "" + br_f + "" + kbuf);
				//
				if (mr_f)
					mrso.addQue(kbuf);
				if (br_f)
					brso.addQue(kbuf);
				kbuf.delete(0, BLMT - 1);
				mr_f = false;
				br_f = false;
				// Called whenever an MSR service is hooked, even when the finished capture was a
				// scan.
				if (mrso != null)
					mrso.isDataOk(1);
				card_finished = true;
			}
		}
    }
	/*
	 *	inUse
	 */
	boolean inUse(String port) {
		// Counts are shared, so the result is true when any instance has opened this port.
		int n = getPnum(port);
		if (pCnt[n] > 0)
			return true;
		else
			return false;
	}
	/*
	 *	inUse
	 */
	static boolean inUse(int n) {
		if (pCnt[n] > 0)
			return true;
		else
			return false;
	}
	/*
	 *	get port
	 */
	int getPnum(String port) {
		int n;
		// Matches the name case-insensitively. COMn, /dev/ttyS(n-1) and /dev/ttyUSB(n-1) map to n
		// for n up to 17, for example "/dev/ttyUSB3" gives 4. LPT1 to LPT3 and /dev/lp0 to
		// /dev/lp2 map to 31 to 33.
		if (!port.equalsIgnoreCase("COM1")
				&& !port.equalsIgnoreCase("/dev/ttyS0")
				&& !port.equalsIgnoreCase("/dev/ttyUSB0")) {
			if (!port.equalsIgnoreCase("COM2")
					&& !port.equalsIgnoreCase("/dev/ttyS1")
					&& !port.equalsIgnoreCase("/dev/ttyUSB1")) {
				if (!port.equalsIgnoreCase("COM3")
						&& !port.equalsIgnoreCase("/dev/ttyS2")
						&& !port.equalsIgnoreCase("/dev/ttyUSB2")) {
					if (!port.equalsIgnoreCase("COM4")
							&& !port.equalsIgnoreCase("/dev/ttyS3")
							&& !port.equalsIgnoreCase("/dev/ttyUSB3")) {
						if (!port.equalsIgnoreCase("COM5")
								&& !port.equalsIgnoreCase("/dev/ttyS4")
								&& !port.equalsIgnoreCase("/dev/ttyUSB4")) {
							if (!port.equalsIgnoreCase("COM6")
									&& !port.equalsIgnoreCase("/dev/ttyS5")
									&& !port.equalsIgnoreCase("/dev/ttyUSB5")) {
								if (!port.equalsIgnoreCase("COM7")
										&& !port.equalsIgnoreCase("/dev/ttyS6")
										&& !port.equalsIgnoreCase("/dev/ttyUSB6")) {
									if (!port.equalsIgnoreCase("COM8")
											&& !port.equalsIgnoreCase("/dev/ttyS7")
											&& !port.equalsIgnoreCase("/dev/ttyUSB7")) {
										if (!port.equalsIgnoreCase("COM9")
												&& !port.equalsIgnoreCase("/dev/ttyS8")
												&& !port.equalsIgnoreCase("/dev/ttyUSB8")) {
											if (!port.equalsIgnoreCase("COM10")
													&& !port.equalsIgnoreCase("/dev/ttyS9")
													&& !port.equalsIgnoreCase("/dev/ttyUSB9")) {
												if (!port.equalsIgnoreCase("COM11")
														&& !port.equalsIgnoreCase("/dev/ttyS10")
														&& !port.equalsIgnoreCase("/dev/ttyUSB10")) {
													if (!port.equalsIgnoreCase("COM12")
															&& !port.equalsIgnoreCase("/dev/ttyS11")
															&& !port.equalsIgnoreCase("/dev/ttyUSB11")) {
														if (!port.equalsIgnoreCase("COM13")
																&& !port.equalsIgnoreCase("/dev/ttyS12")
																&& !port.equalsIgnoreCase("/dev/ttyUSB12")) {
															if (!port.equalsIgnoreCase("COM14")
																	&& !port.equalsIgnoreCase("/dev/ttyS13")
																	&& !port.equalsIgnoreCase("/dev/ttyUSB13")) {
																if (!port.equalsIgnoreCase("COM15")
																		&& !port.equalsIgnoreCase("/dev/ttyS14")
																		&& !port.equalsIgnoreCase("/dev/ttyUSB14")) {
																	if (!port.equalsIgnoreCase("COM16")
																			&& !port.equalsIgnoreCase("/dev/ttyS15")
																			&& !port.equalsIgnoreCase("/dev/ttyUSB15")) {
																		if (!port.equalsIgnoreCase("COM17")
																				&& !port.equalsIgnoreCase("/dev/ttyS16")
																				&& !port.equalsIgnoreCase("/dev/ttyUSB16")) {
																			if (!port.equalsIgnoreCase("LPT1")
																					&& !port.equalsIgnoreCase("/dev/lp0")) {
																				if (!port.equalsIgnoreCase("LPT2")
																						&& !port.equalsIgnoreCase("/dev/lp1")) {
																					if (!port.equalsIgnoreCase("LPT3")
																							&& !port.equalsIgnoreCase("/dev/lp2")) {
																						// "USB" gives 51 when a CR service is present and 52
																						// otherwise; any other name gives 0.
																						if (port.equalsIgnoreCase("USB")) {
																							if (crso == null)
																								n = 52;
																							else
																								n = 51;
																						}
																						else
																							n = 0;
																					}
																					else
																						n = 33;
																				}
																				else
																					n = 32;
																			}
																			else
																				n = 31;
																		}
																		else
																			n = 17;
																	}
																	else
																		n = 16;
																}
																else
																	n = 15;
															}
															else
																n = 14;
														}
														else
															n = 13;
													}
													else
														n = 12;
												}
												else
													n = 11;
											}
											else
												n = 10;
										}
										else
											n = 9;
									}
									else
										n = 8;
								}
								else
									n = 7;
							}
							else
								n = 6;
						}
						else
							n = 5;
					}
					else
						n = 4;
				}
				else
					n = 3;
			}
			else
				n = 2;
		}
		else
			n = 1;

		// Callers treat 0 as invalid: openComm returns 9 and close returns early.
		return n;
	}
	/*
	 *	check Com mode
	 */
    static boolean isCom(String port) {
		//
		if (port.equalsIgnoreCase("")
				|| port.equalsIgnoreCase("")
				|| port.equalsIgnoreCase("")
				|| port.equalsIgnoreCase("")
				|| port.equalsIgnoreCase("")
				|| port.equalsIgnoreCase("")
				|| port.equalsIgnoreCase("")
				|| port.equalsIgnoreCase("")) {
			return true;
		}
		else {
			return false;
		}
	}
	/*
	 *	isCom
	 */
	boolean isCom() {
		return m_com;
    }
	/*
	 *	isError
	 */
	boolean error() {
		return m_error;
    }
	/*
	 *	isprinting
	 */
	boolean isprinting() {
		return m_busy;
    }
	/*
	 *	hookKB
	 */
	void hookKB(DeviceService srv, int srvt) {

		int  eid = 0;

		if (dd_f)
			System.err.println("" + srvt);
		// Service type 1 hooks the MSR service and 3 the BR service; the listener receives key
		// events only.
		if (srvt == 1)
			mrso = (MrService)srv;
		if (srvt == 3)
			brso = (BrService)srv;
		eid |= AWTEvent.KEY_EVENT_MASK;
		//
		Toolkit.getDefaultToolkit().addAWTEventListener(this, eid);
    }
	/*
	 *	unhookKB
	 */
	void unhookKB(int srvt) {

		if (dd_f)
			System.err.println("" + srvt);
		if (srvt == 1)
			mrso = null;
		if (srvt == 3)
			brso = null;
		// Removes the listener entirely, so capture stops for both services even if only one is
		// unhooked.
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
    }
	/*
	 *	set read or write thread running
	 */
	void start(int mode) {

		// For USB the run flag is set without checking the open count.
		if (m_usb) {
			run_u[pNum] = true;
			return;
		}
		//
    	if (pCnt[pNum] < 1)
        	return;
		//
		if (mode == 1) {

			run_r[pNum] = true;
		}
		else
			run_w[pNum] = true;
    }
	/*
	 *	clear read or write thread running
	 */
	void stop(int mode) {

		if (m_usb) {
			run_u[pNum] = false;
			return;
		}
		//
		if (mode == 1) {
			run_r[pNum] = false;
		}
		else
			run_w[pNum] = false;
    }
	/*
	 *	Open port
	 */
    void open(int mode) {
		int rc;

		if (dd_f)
			System.err.println("" + pNum + "" + m_usb + "" + mode);
    	// A second open on the same instance does nothing, even after a failed one, until close
    	// resets m_open.
    	if (m_open)
			return;
		m_open = true;
    	m_error = false;
		//
		if (m_usb) {
			// USB mode 2 opens the card reader and mode 3 the USB device; any other mode is an
			// error.
			if (mode == 2)
				m_error = (openUSBcr() != 0) ? true : false;
			else if (mode == 3)
				m_error = (openUSBpd() != 0) ? true : false;
			else
				m_error = true;
		}
		else {
			rc = openComm();
    		m_error = (rc != 0) ? true : false;
		}
		// Mode 1 also requires the device to answer the check handshake.
		if (mode == 1 && !m_error && !check(1)) {
			m_error = true;
		}
    } 
	/*
	 *	start BR read
	 */
    void startBR(BrService fS) {
		if (dd_f)
			System.err.println("" + pNum + "" + pCnt[pNum]);
    	// Needs an open port and no reader already started by this instance.
    	if (!m_open || m_start) {
			m_error = true;
			return;
		}
		//
		m_start = true;
		stop_r[pNum] = false;
    	rBR[pNum] = new BrRead(this, fS);
	}
	/*
	 *	stop BR read thread
	 */
    void stopBR() {
		if (dd_f)
			System.err.println("" + pNum + "" + pCnt[pNum]);
    	if (!m_start)
			return;
		//
		m_start = false;
		// Detaches the service from the reader before the thread is told to stop.
		rBR[pNum].clrsvo();
		stop_r[pNum] = true;
		while (run_r[pNum])
			DeviceService.waitx(10);
	}
	/*
	 *	start all read threads
	 */
	void startAll() {
		if (dd_f)
			System.err.println("" + pNum + "" + pCnt[pNum]);
		if (!m_open || m_start || m_error)
			return;
		//
		m_start = true;
		if (m_usb) {
			stop_u[pNum] = false;
			uRD[pNum] = new CrRead(this, crso);
			return;
		}
		// Another instance on this port has already created the threads, so the services are only
		// attached to them.
		if (pCnt[pNum] > 1) {
			rRD[pNum].setsvo(ppso, crso);
			rWT[pNum].setsvo(ppso, crso);
			return;
		}
		else {
			stop_r[pNum] = false;
			stop_w[pNum] = false;
			rRD[pNum] = new PpRead(this, ppso, crso);
			rWT[pNum] = new PpWrite(this, ppso);
			// Passes the Linux flag on to the new reader.
			rRD[pNum].setlx(linux_f);  /* linux */
		}
	} 
	/*
	 *	stopAll
	 */
	void stopAll(int dn) {
		if (dd_f)
			System.err.println("" + pNum + "" + pCnt[pNum]);
		if (!m_start)
			return;
		m_start = false;
		//
		if (m_usb) {
			stop_u[pNum] = true;
			// Waits, polling every 10 ms, for the USB reader to clear its run flag.
			while (run_u[pNum])
				DeviceService.waitx(10);
			return;
		}
		// dn 1 detaches the first pair of services from the threads and dn 2 the second pair.
		if (dn == 1) {
			rWT[pNum].clrsvo(true, false);
			rRD[pNum].clrsvo(true, false);
		}
		if (dn == 2) {
			rWT[pNum].clrsvo(false, true);
			rRD[pNum].clrsvo(false, true);
		}
		// If the writer is still in use, the threads are left running for the other service.
		if (rWT[pNum].isInUse())
			return;
		// The reader is stopped before the writer, and each wait polls every 10 ms.
		stop_r[pNum] = true;
    	while (run_r[pNum])
			DeviceService.waitx(10);
		stop_w[pNum] = true;
    	while (run_w[pNum])
			DeviceService.waitx(10);
		if (dd_f)
			System.err.println("" + pNum + "" + pCnt[pNum]);
    }
	/*
	 *	Close port
	 */
    void close(int dn) {

		if (dd_f)
			System.err.println("" + pNum + "" + pCnt[pNum]);
		if (!m_open)
			return;
		m_open = false;
		//
		if (m_usb) {
			// dn 2 closes the USB card reader and dn 3 the USB device, matching the modes used in
			// open.
			if (dn == 2)
				closeUSBcr();
			else
			if (dn == 3)
				closeUSBpd();
			return;
		}
		//
		if (pNum < 1)
			return;

    	if (pCnt[pNum] < 1)
			return;
		// Only the last user to close releases the serial port or the LPT handle.
		pCnt[pNum]--;
    	if (pCnt[pNum] > 0)
			return;
		if (m_com) {
			try {
				sp[pNum].close();
			}
			catch (Exception e) {
				System.err.println(e);
			}
		}
		else {
			closeLpt(hLPT[pNum]);
			sync[pNum] = null;
		}
		//
		if (dd_f)
    		System.err.println("" + pNum + "" + pCnt[pNum]);
    }
	/*
	 *	Open port
	 */
	int openComm() {
		// Return codes: 9 bad port, 3 USB, 8 openLpt failed, 1 setup exception, 2 stream creation
		// failed, 0 success or already open.
		if (dd_f)
			System.err.println("" + pNum + "" + pCnt[pNum]);
		if (pNum < 1)
			return 9;
		//
		if (m_usb)
			return 3;
		//
    	pCnt[pNum]++;
    	if (pCnt[pNum] > 1)
			return 0;
		//
		try {
        	if (dd_f)
				System.err.println("" + m_port);
      		if (m_com) {
				SerialPortLocal.addPortName(m_port);
				sc[pNum] = new SerialConfig(m_port);
				sc[pNum].setBitRate(m_baudrate);		//setBitRate
				sc[pNum].setDataBits(3);
				sc[pNum].setStopBits(0);
				sc[pNum].setParity(0);
				sc[pNum].setHardFlow(true);
				// Each handshake setting is tried separately and its exception ignored, so an
				// unsupported mode does not abort the open.
				try {
					sc[pNum].setHandshake(2);
				}
				catch (Exception e) {
					;
				}
				try {
					sc[pNum].setHandshake(3);
				}
				catch (Exception e) {
					;
				}
				sp[pNum] = new SerialPortLocal(sc[pNum]);
				try { 
         			sp[pNum].setDTR(true);      // DTR
				}
				catch (Exception e) {
					;
				}
				try { 
         			sp[pNum].setRTS(true);      // RTS
				}
				catch (Exception e) {
					;
				}
				sp[pNum].setTimeoutRx(50);
				// set timeout to 2 sec
				sp[pNum].setTimeoutTx(2000);
				if (dd_f)
					System.err.println("");
				if (dd_f)
					System.err.println("");
				if (dd_f) {
					System.err.println("" + sp[pNum].getHandshake());
				}
			}
			else {
    			// The lock object is set before the handle exists, so rComm and wComm have
    			// something to lock on.
    			sync[pNum] = m_port;
				hLPT[pNum] = openLpt(m_port);
				if ( hLPT[pNum] < 0) {
					return 8;
				}
			}
			//
			if (dd_f)
				System.err.println("");
		}
		catch (Exception e) {
			System.err.println("" + e);
			return 1;
		}
		//
		try {
        	if (dd_f)
				System.err.println("" + m_port);
			if (m_com) {
				sis[pNum] = new SerInputStream(sp[pNum]);
				sos[pNum] = new SerOutputStream(sp[pNum]);
			}
			if (dd_f)
				System.err.println("");
			return 0;
		}
		catch (Exception e) {
			System.err.println("" + e);
			return 2;
		}
	} 
	/*
	 *	get RI SIGNAL
	 */
	boolean getRI() {
		boolean  r = false;

    	// Returns false for non-serial ports, for ports not yet set up, and when the library
    	// throws.
    	if (pNum < 1 || !m_com)
			return r;
    	if (sp[pNum] == null)
			return r;
		try {
			r = sp[pNum].sigRing();
		}
		catch (Exception e) {
			;
		}
		return r;
	} 
	/*
	 *	isBusy
	 */
	boolean isBusy() {
		boolean f;

    	if (pNum < 1 || (m_com && sp[pNum] == null) ||
					(!m_com && pPort[pNum] == null)) {
			return false;
		}
		//Com
      	if (m_com) {
			try {
				// A serial device counts as busy while DSR is low, and an exception also counts as
				// busy; parallel ports always report not busy.
				if (sp[pNum].sigDSR()) {
					f = false;
				}
				else
					f = true;
			}
			catch (Exception e) {
				System.err.println("" + pNum  + "" + e);
				f = true;
			}
		}
		else {
      		f = false;
		}
		//
		return f;
	}
	/*
	 *	check
	 */
	boolean check(int mode) {
		byte[] cb = new byte[64];
		int  al;

		if (dd_f)
			System.err.println("" + mode);
		//
		gsn_f = true;
		// Polls every 100 ms until gsn_g is true.
		while (!gsn_g)
			DeviceService.waitx(100);
		//
		if (mode == 1) {
			wComm("", 0);
		}
		else {
			wComm("", 0);
		}
		//
		DeviceService.waitx(500);
		al = rComm(cb);
		gsn_f = false;
		//
		if (dd_f) {
			System.err.print("" + al + "");
			for (int i = 0; i < al; i++)
				System.err.print(" " + cb[i]);
			System.err.println();
		}
		// Accepts a reply of at least 10 bytes with '_' at index 0, 'I' at index 4 and 'X' at
		// index 8.
		if (al < 10 || cb[0] != '_' || cb[4] != 'I' || cb[8] != 'X')
			return false;
		else
			return true;
	} 
	/*
	 *	get serial number
	 */
	byte[] getSN() {
		int al, i;
		byte[] gb = new byte[32];
		char  c;

		if (dd_f)
			System.err.println("");
		// The device must pass the mode 2 handshake first.
		if (!check(2))
			return null;
		//
		gsn_f = true;
		while (!gsn_g)
			DeviceService.waitx(100);
		//
		wComm("", 0);
		//
		for (i = 0; i < 32; i++)
			gb[i] = 0;
		DeviceService.waitx(200);
		al = rComm(gb);
		gsn_f = false;
		//
		if (dd_f) {
			System.err.print("" + al + "");
			//
			for (i = 0; i < al; i++) {
				System.err.print("  " + gb[i]);
				c = (char)gb[i];
				System.err.print("" + c);
			}
			System.err.println();
		}
		// Returns the whole zero-filled 32-byte buffer, not trimmed to the reply length.
		if (al < 1)
			return null;
		else
			return gb;
	} 
	/*
	 *	read from serial or parallel
	 */
	int rComm(byte[] cbuf) {
		int len = 0;

		// Returns 0 bytes for USB, closed or failed ports.
		if (m_usb || !m_open || m_error)
			return 0;
  		if (m_com) {
	    	try {
				synchronized (sis[pNum]) {
					// Reads only what is already available, so the call never waits for serial
					// data.
					if (sis[pNum].available() > 0)
      					len = sis[pNum].read(cbuf);
				}
	    	}
	    	catch (Exception e) {
				System.err.println("" + e);
	    	}
		}
		else {
			// Parallel reads lock on the port-name string shared by every instance on this port.
			synchronized (sync[pNum]) {
  				len = (int)readLpt(hLPT[pNum], cbuf);
			}
		}
		//
		if (dd_f && len > 0) {
			System.err.print("" + len + "");

			for (int i = 0; i < len; i++)
				System.err.print(" " + cbuf[i]);
			System.err.println();
		}
		return len;
	} 
	/*
	 *	write to serial or Parallel
	 */
	int wComm(byte[] cbuf, int mdl, int jpos) {
		// Return codes: 1 bad input or state, 9 bad port, 2 still busy after 100 tries of 50 ms
		// (about 5 s), 4 exception, 0 success; USB without a CR service returns the result of
		// sendu.
		int  ln, i, ntry, j;
		byte[] b;

		if (dd_f)
			System.err.println("" + pNum + "" + mdl + "" +
														jpos + "" + m_chunkWait + "" + m_error);
		if (dd_f) {
			for (i = 0; i < cbuf.length; i++) {
				System.err.print(" " + Integer.toHexString((int) cbuf[i] & 0xff));
				if (i > 0 && i % 32 == 0)
					System.err.println();
			}
			System.err.println();
		}
		if (cbuf == null || cbuf.length < 1 || m_error || !m_open) {
			return 1;
		}
		//
		if (m_usb && crso == null)
			return (int)sendu(cbuf, cbuf.length);
		//
		if (pNum < 1)
			return 9;
		// Example: 1300 bytes are sent as 512, 512 and 276, and each chunk is followed by an
		// m_chunkWait sleep.
		if (cbuf.length < 512) {
			ln = cbuf.length;
			b = new byte[ln];
		}
		else {
			ln = 512;
			b = new byte[ln];
		}
		//
    	try {
			//
			m_busy = true;
    		m_error = false;
    		// check busy
			for (i = 0, ntry = 100; i < ntry; i++) {
      			if (!isBusy())
        			break;
				Thread.sleep(50);
				}
			//
			if (i > ntry - 1) {
        		if (dd_f)
					System.err.println("");
				return 2;
      		}
			//
    		if (dd_f)
				System.err.println("" + cbuf.length);
      		if (m_com) {
				synchronized (sos[pNum]) {
					String stx;

					if (jpos == 2)
						stx = "";
					else
					if (jp_f)
						stx = "";
					else
						stx = "";
					// A prefix chosen by jpos and jp_f is written before the data.
					sos[pNum].write(stx.getBytes());
					// send in chunks of at most 512 bytes
					for (i = 0; i < cbuf.length; ) {
						// The last chunk gets a buffer sized to the remainder.
						if (cbuf.length - i < ln) {
							ln = cbuf.length - i;
							b = new byte[ln];
						}
						//
						for (j = 0; j < ln; j++) {
							b[j] = cbuf[i++];
						}
						sos[pNum].write(b);
						Thread.sleep(m_chunkWait);
					}
				}
			}
			else {
				synchronized (sync[pNum]) {
					String stx;

					if (jpos == 2)
						stx = "";
					else
					if (jp_f)
						stx = "";
					else
						stx = "";
					writeLpt(hLPT[pNum], stx.getBytes());
					//
					for (i = 0; i < cbuf.length; ) {
						if (cbuf.length - i < ln) {
							ln = cbuf.length - i;
							b = new byte[ln];
						}
						for (j = 0; j < ln; j++) {
							b[j] = cbuf[i++];
						}
						writeLpt(hLPT[pNum], b);
						Thread.sleep(m_chunkWait);
					}
				}
			}
			//
			for (i = 0, ntry = 10; i < ntry; i++) {
				// On Linux it sleeps ten times for length/512*mdl/10 ms with integer division;
				// example: 1300 bytes with mdl 50 give 2*50/10 = 10 ms, or 100 ms in all.
				if (linux_f) {	/* linux */
					int tm = cbuf.length / 512 * mdl / 10;
					Thread.sleep(tm);
					continue;
				}
				// Elsewhere it waits, checking every 50 ms, until the device stops reporting busy.
				while (isBusy())
					Thread.sleep(50);
				break;
			}
			//
		}
		catch (Exception e) {
			m_busy = false;
       		if (dd_f)
				System.err.println("" + pNum + "\n" + e);
			return 4;
		}
		//
		m_busy = false;
		return 0;
	} 
	/*
	 *	write to serial or parallel
	 */
	int wComm(String stx, int jpos) {
		int  i, ntry;

		if (dd_f)
			System.err.println("" + pNum + "" + jpos + "" + m_error);
		if (stx == null || stx.length() < 1 || m_error || !m_open)
			return 1;
		//
		if (m_usb && crso == null) {
			// Uses the platform default charset.
			byte[] b = stx.getBytes();
			return (int)sendu(b, b.length);
		}
		//
		if (pNum < 1)
			return 9;
		//
    	try {
			//
			m_busy = true;
    		m_error = false;
    		// check busy
			for (i = 0, ntry = 100; i < ntry; i++) {
      			if (!isBusy())
        			break;
				Thread.sleep(50);
			}
			if (i > ntry - 1) {
        		if (dd_f)
					System.err.println("");
				return 2;
      		}
			//
      		if (dd_f)
				System.err.println("" + stx.length());
			String stx1;
      		if (m_com) {
				synchronized (sos[pNum]) {
						if (jpos == 2)
							stx1 = "" + stx;
						else
						if (jp_f)
							stx1 = "" + stx;
						else
							stx1 = "" + stx;
					sos[pNum].write(stx1.getBytes());
    			}
			}
			else {
				synchronized (sync[pNum]) {
					if (jpos == 2)
						stx1 = "" + stx;
					else
					if (jp_f)
						stx1 = "" + stx;
					else
						stx1 = "" + stx;
					writeLpt(hLPT[pNum], stx1.getBytes());
    			}
			}
			//
		}
		catch (Exception e) {
			m_busy = false;
       		if (dd_f)
				System.err.println("" + pNum + "\n" + e);
			return 4;
		}
		//
		m_busy = false;
		return 0;
	} 
	/*
	 *	string to byte[]
	 */
	static byte[] s2ba(String s) {
		int i;
		StringBuffer sb = new StringBuffer(256);
		char c;
		for (i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			// Chars above 255 become two bytes, high byte first; example: U+3042 gives 0x30 then
			// 0x42. Chars up to 255 keep their low byte.
			if (c > 255) {           // 2byte code
				sb.append((char)(c >>> 8 & 0xff));
				sb.append((char)(c & 0xff));
			}
			else
				sb.append(c);
		}
		String str = sb.toString();
		byte[] b = new byte[str.length()];
		for (i = 0; i < str.length(); i++) {
			b[i] = (byte) str.charAt(i);
		}
		return b;
	}
	/*
	 *	string to byte[]
	 */
	static byte[] utf8(String s) {
		int i;
		StringBuffer sb = new StringBuffer(256);
		char c, h;
		byte d, e;
		// Chars up to 127 pass through as single bytes. For higher chars, the high and low bytes
		// decide what is appended, and each result is then narrowed to one byte.
		for (i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			d = (byte) ((c >>> 8) & 0xff);
			e = (byte) (c & 0xff);
			if (c > 127) {           // utf8 code
				h = (char)d;
				if (h < 128)
					sb.append(h);
				else if (h > 193 && h < 224) {
					h = (char)(c & 0xff);
					sb.append(h);
				}
				sb.append(h);
				sb.append((char)e);
			}
			else
				sb.append(c);
		}
		String str = sb.toString();
		byte[] b = new byte[str.length()];
		for (i = 0; i < str.length(); i++) {
			b[i] = (byte) str.charAt(i);
		}
		return b;
	}
	/*
	 *	Set delay between written chunks n=ms
	 */
	void setChunkWait(int n) {
    	// Sets the sleep in milliseconds that wComm(byte[]) takes after each chunk it writes.
    	m_chunkWait =  n;
	}

}
