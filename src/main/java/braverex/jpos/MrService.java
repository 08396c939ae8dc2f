/*
 * Implements a JavaPOS MSR service that turns a string of key codes into magnetic-card track data
 * and parsed card fields. Input strings are held in a ring of reusable buffers through addQue and
 * getQue. allTracks takes one string, pulls each requested track out between its start and end
 * sentinels with getTrack, then, when ParseDecodeData is on, has ParseData split tracks 1 and 2
 * into the fields the getters return. getTrack relies on DataCnt, which allTracks sets, and on the
 * sentinel pairs in m_lecode. The lifecycle runs in order: open reads properties and resets state,
 * claim needs open, enabling needs a claim, and release and close undo these.
 */
package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.services.EventCallbacks;
import jpos.services.MSRService17;

public class MrService extends DeviceService implements MSRService17
{
	/**
	 * Capacity given to each queue slot, and the length addQue deletes from a slot before reusing
	 * it.
	 */
	static final int BLMT = 3072;

	// jpos Interface variables
	int     m_ErrorLevel;
	int	    m_ErrorStation;
	int		m_ResultCode;
	int		m_ResultCodeExtended;
	String	m_ErrorString;
	String	m_CheckHealthText;

	int		m_TracksToRead;
	int		m_ErrorReportingType;
	int		m_DataCount;
	volatile boolean	m_DecodeData;
	volatile boolean	m_ParseDecodeData;
	volatile boolean	m_TransmitSentinels;

	volatile boolean	m_DataEvent;
	volatile boolean	m_AutoDisable;

	byte[]		m_Track1Data;
	byte[]		m_Track2Data;
	byte[]		m_Track3Data;
	byte[]		m_Track4Data;
	String		m_AccountNumber;
	String		m_ExpirationDate;
	String		m_Title;
	String		m_FirstName;
	String		m_MiddleInitial;
	String		m_Surname;
	String		m_Suffix;
	String		m_ServiceCode;
	/**
	 * Start empty rather than null so the getters return an empty array before any card is parsed.
	 */
	byte[] 		m_Track1DiscretionaryData= new byte[0];
	byte[]		m_Track2DiscretionaryData= new byte[0];

	// non-jpos variables
	int 	m_pmode;
	boolean []run_f = new boolean[32];
	boolean jis2_f;
	
	PortObj po;
	DeFire de;

	/**
	 * Length of the string allTracks is working on, and the scan bound in getTrack, so getTrack is
	 * only meaningful after allTracks has set it.
	 */
	int DataCnt;
	/**
	 * The slot taken by the last getQue; it is the slot object itself, so its text changes if
	 * addQue later reuses that slot.
	 */
	volatile StringBuffer kbuf;
	/**
	 * Write and read indexes of the ring in qBuf; equal values mean empty, and both wrap to 0
	 * after index 250, so only slots 0 to 250 are used.
	 */
	volatile int qEnd, qStart;
	volatile StringBuffer[] qBuf = new StringBuffer[256];
	long m_timeout;
	boolean m_dataOk;

	public MrService() {

		// Every queue slot is built up front with BLMT capacity, so addQue can reuse slots without
		// creating buffers.
		if (d_f) System.err.println(" mr --- MrService cntr : "+this+", "+qBuf[0]);
		for (int i = 0; i < 256; i++)
		qBuf[i] = new StringBuffer(BLMT);
		if (d_f) System.err.println(" mr --- MrService cntr : "+this+", "+qBuf[0].length());

		// init class variables
		m_timeout = 400;
		m_dataOk = false;
	}

	/* if flag == 0, then false; if flag == 1, then true;
	 * else just return data status
	 */
	boolean isDataOk(int flag) {
		if (flag == 0) m_dataOk = false;
		if (flag == 1) m_dataOk = true;
		return m_dataOk;
	}

	/* add the data to the end of buffer */
	void addQue(StringBuffer sb) {
		// Reuses the slot at qEnd by deleting its first BLMT-1 characters and then appending the
		// new text; the write index is not checked against qStart.
		qBuf[qEnd].delete(0, BLMT-1);
		qBuf[qEnd].append(sb.toString());
		qEnd++;
		if (qEnd > 250) qEnd = 0;
		if (d_f) System.err.println(" mr --- in addQue, "+qStart+", "+qEnd);
	}
	/* get oldest item from buffer */
	void getQue() {
		// Leaves kbuf unchanged when the ring is empty, so callers must compare qStart and qEnd to
		// tell a new item from a stale one.
		if (qStart == qEnd) return;
		kbuf = qBuf[qStart];
		qStart++;
		if (qStart > 250) qStart = 0;
		if (d_f) System.err.println(" mr --- in getQue, "+qStart+", "+qEnd);
	}

	// initialize all needed variables
	void initvar() {
		m_Claimed	= false;
		m_Enabled	= false;
		m_Freezed	= false;
		m_Health	= "Good!";
		m_ResultCode	= JposConst.JPOS_E_NOTCLAIMED;
		m_ResultCodeExtended = 0;
		m_State		= JposConst.JPOS_S_IDLE;
		m_ErrorLevel	= 0;
		m_ErrorStation	= 0;
		m_ErrorString	= "";

		m_DataCount	= 0;
		m_Track1DiscretionaryData = new byte[0];
		m_Track2DiscretionaryData = new byte[0];
		
		m_ParseDecodeData = true;
		m_DecodeData = true;
		m_TracksToRead = MSRConst.MSR_TR_1_2_3;
	}

	/**
	 * Codes below 0x80 pass through as they are; only the listed higher codes become punctuation,
	 * and any other code is cast unchanged, for example 0xbb gives '=' while 0x41 stays 'A'.
	 */
	char transKey(int v) {
		if (v < 0x80) return (char)v;
		switch (v) {
		case 0xba: return ';';
		case 0xbb: return '=';
		case 0xbc: return ',';
		case 0xbd: return '-';
		case 0xbe: return '.';
		case 0xbf: return '/';
		case 0xc0: return '`';
		case 0xdb: return '[';
		case 0xdc: return '\\';
		case 0xdd: return ']';
		case 0xde: return '\'';
		default:   return (char)v;
		}
	}

	/**
	 * Same idea as transKey but with the punctuation mapping used when jp_f is set.
	 */
	char transKeyJp(int v) {
		if (v < 0x80) return (char)v;
		switch (v) {
		case 0xba: return '\'';
		case 0xbb: return ';';
		case 0xbc: return ',';
		case 0xbd: return '-';
		case 0xbe: return '.';
		case 0xbf: return '/';
		case 0xc0: return '[';
		case 0xdb: return ']';
		case 0xdc: return '`';
		case 0xdd: return '\\';
		case 0xde: return '=';
		default:   return (char)v;
		}
	}

	/**
	 * Unlike the other two tables there is no pass-through below 0x80, because several ASCII
	 * punctuation codes are remapped here, for example '-' becomes '/' and '=' becomes ')'.
	 */
	char transKeyEu(int v) {
		switch (v) {
		case '&':    return '^';
		case '\'':   return '-';
		case ')':    return '(';
		case '-':    return '/';
		case '=':    return ')';
		case '_':    return '?';
		case 0x0a1:  return '=';
		case 0x0d1:  return ';';
		case 0x0f1:  return ';';
		case 0xc2a1: return '=';
		default:     return (char)v;
		}
	}

	// get all tracks; returns the track lengths packed one per byte
	int allTracks(StringBuffer sb) {
		int k, z;

		// set service state
		m_State = JposConst.JPOS_S_BUSY;

		DataCnt = sb.length();
		if (d_f) System.err.println(" DataCnt="+DataCnt);
		if (d_f) System.err.println(" MsrData="+sb);
		// Empty input returns to idle and leaves the previous track data in place.
		if (DataCnt < 1) { m_State = JposConst.JPOS_S_IDLE; return 0; }

		z = 0;
		int tn;
		if (d_f) System.err.println(" m_TracksToRead="+m_TracksToRead+", jis2="+jis2_f);
		// Track 4 is read first when it is requested or JIS2 is on, because each getTrack zeroes
		// the span it matched in sb, so the track read first claims its characters before the
		// others scan.
		if (((m_TracksToRead & MSRConst.MSR_TR_4) == 0) && (jis2_f == false)) {
			tn = 1; k = getTrack(tn, sb); z = z + k;
			tn = 2; k = getTrack(tn, sb); z = z + (k<<8);
			tn = 4; k = getTrack(tn, sb); z = z + (k<<16);
			tn = 8; k = getTrack(tn, sb); z = z + (k<<24);
		} else {
			tn = 8; k = getTrack(tn, sb); z = z + (k<<24);
			tn = 1; k = getTrack(tn, sb); z = z + k;
			tn = 2; k = getTrack(tn, sb); z = z + (k<<8);
			tn = 4; k = getTrack(tn, sb); z = z + (k<<16);
		}
		if (d_f) System.err.println(" ---------------- ");

		// first clear all data attributes
		m_AccountNumber = "";
		m_ExpirationDate = "";
		m_Title = "";
		m_FirstName = "";
		m_MiddleInitial = "";
		m_Surname = "";
		m_Suffix = "";
		m_ServiceCode = "";
		m_Track1DiscretionaryData = new byte[0];
		m_Track2DiscretionaryData = new byte[0];

		// parse tracks to get other attributes
		if (m_ParseDecodeData) ParseData();

		// restore m_State
		m_State = JposConst.JPOS_S_IDLE;
		if (d_f) System.err.println(" tks: "+z);
		return z;
	}

	// get one track
	int getTrack(int tn, StringBuffer sb) {
		int k;

		// if m_TracksToRead request the tracks
		if ((m_TracksToRead & tn) == 0) {
			switch (tn) {
			case 1:
				m_Track1Data	= new byte[0];
				m_Track1DiscretionaryData = new byte[0];
				break;
			case 2:
				m_Track2Data	= new byte[0];
				m_Track2DiscretionaryData = new byte[0];
				break;
			case 4:
				m_Track3Data	= new byte[0];
				break;
			case 8:
				m_Track4Data	= new byte[0];
				break;
			}
			return 0;
		}

		// pick the start and end sentinels
		char lc = 0, ec = 0;
		switch (tn) {
		case 1:
			lc = m_lecode.charAt(0); ec = m_lecode.charAt(1);
			break;
		case 2:
			lc = m_lecode.charAt(2); ec = m_lecode.charAt(3);
			if ((m_TracksToRead & MSRConst.MSR_TR_4) != 0) {
				lc = m_lecode.charAt(8); ec = m_lecode.charAt(9);
			}
			break;
		case 4:
			lc = m_lecode.charAt(4); ec = m_lecode.charAt(5);
			break;
		case 8:
			lc = m_lecode.charAt(6); ec = m_lecode.charAt(7);
			break;
		default:
			if (d_f) System.err.println(" mr --- tn="+tn+", error! ");
			return 0;
		}
		if (d_f) System.err.println(" mr --- lc="+lc+", ec="+ec+" ");

		// check the start sentinel
		boolean end_f = false;
		char tt;
		StringBuffer ss = new StringBuffer(512);
		// Only the first start sentinel found is used: the outer loop breaks after it whether or
		// not an end sentinel follows, and zero chars left by earlier tracks are skipped.
		for (k = 0; k < DataCnt; k++) {
			tt = sb.charAt(k); // key code
			if (tt == 0) continue;
			if (jp_f)
			tt = transKeyJp(tt);
			else if (eu_f)
			tt = transKeyEu(tt);
			else
			tt = transKey(tt);
			if (d_f) System.err.println(" mr --- tt="+tt+", "+(int)tt);
			if (tt ==  lc) {
				if (!m_TransmitSentinels) {
					// With sentinels off, the start sentinel is skipped so it never lands in the
					// track data.
					k += 1;
				}
				// got the track data
				for (int i = k; i < DataCnt; i++) {
					char pc = sb.charAt(i);
					if (pc != 0x00) {
						char tc;
						if (jp_f)
						tc = transKeyJp(pc);
						else if (eu_f)
						tc = transKeyEu(pc);
						else
						tc = transKey(pc);
						if (tc == ec) {
							end_f = true;
							// Once the end sentinel is found, the track and its start sentinel are
							// zeroed in the shared buffer, so later getTrack calls cannot match them.
							for (int j = m_TransmitSentinels ? k : k - 1; j <= i; j++)
								sb.setCharAt(j, (char)0);
							if (m_TransmitSentinels) {
								ss.append(tc);
							}
							break;
						} else {
							ss.append(tc);
						}
					}
				}
				break;
			}
		}

		if (d_f) System.err.println(" mr --- tn="+tn+", end_f="+end_f+", ss="+ss+"|");
		// A start sentinel with no matching end sentinel yields an empty track rather than a
		// partial one.
		if (! end_f) ss = new StringBuffer(0);

		k = ss.length();
		if (d_f) System.err.println(" mr --- k="+k);
		switch (tn) {
		case 1:
			// getBytes uses the platform default charset to turn the collected characters into the
			// track bytes.
			if (k > 0) m_Track1Data = ss.toString().getBytes();
			else m_Track1Data	= new byte[0];
			break;
		case 2:
			if (k > 0) m_Track2Data = ss.toString().getBytes();
			else m_Track2Data	= new byte[0];
			break;
		case 4:
			if (k > 0) m_Track3Data = ss.toString().getBytes();
			else m_Track3Data	= new byte[0];
			break;
		case 8:
			if (k > 0) m_Track4Data = ss.toString().getBytes();
			else m_Track4Data	= new byte[0];
			break;
		}
		return k;
	}

	// parse magcard data
	int ParseData() {

		int i;

		if (d_f) System.err.println(" tk1: "+new String(m_Track1Data)+", "+m_Track1Data.length);
		if (d_f) System.err.println(" tk2: "+new String(m_Track2Data)+", "+m_Track2Data.length);
		/* Track1 handler */
		track1: if (m_Track1Data != null && m_Track1Data.length > 0) {
			// convert m_Track1Data into strings
			StringBuffer sb = new StringBuffer(new String(m_Track1Data));
			int z = sb.length();

			// skip start & end sentinels
			int k = 0;
			// With sentinels included, the first and last characters of the track are excluded
			// from parsing.
			if (m_TransmitSentinels) {
				k = 1;
				z -= 1;
			}

			// check format code
			if (sb.charAt(k) == 'B' || sb.charAt(k) == 'b') {
				for (i = k; i < z; i++)
				// check for the field separator
				if (sb.charAt(i) == '^') {
					i+=1;
					break;
				}
				// A 'B' format code with no '^' separator abandons the track 1 fields.
				if (i >= z) break track1;
			} else {
				i = k;
			}

			StringBuffer abuf = new StringBuffer(128);

			int aj = 0;
			// Each name field is capped at 100 characters, so an overlong field stops the loop at
			// a character that may not be a separator.
			while (i < z && aj < 100) {
				// check for end of surname
				if (sb.charAt(i) == '/' || sb.charAt(i) == '^') break;
				abuf.append(sb.charAt(i));
				i+=1;
				aj++;
			}
			// Each early exit leaves later fields at the empty values set in allTracks, and goes on
			// to track 2.
			if (i >= z) break track1;

			if (abuf.length() > 0) m_Surname = abuf.toString();

			StringBuffer sbuf = new StringBuffer(128);

			// check for first name
			if (sb.charAt(i) == '/') {
				i+=1;
				aj = 0;
				while (i < z && aj < 100) {
					if (sb.charAt(i) == '=' || sb.charAt(i) == '^') break;
					sbuf.append(sb.charAt(i));
					i+=1;
					aj++;
				}
				if (i >= z) break track1;
			}
			if (sbuf.length() > 0) m_FirstName = sbuf.toString();

			StringBuffer fbuf = new StringBuffer(128);

			// check for title
			if (sb.charAt(i) == '=') {
				i+=1;
				aj = 0;
				while (i < z && aj < 100) {
					if (sb.charAt(i) == '=' || sb.charAt(i) == '^') break;
					fbuf.append(sb.charAt(i));
					i+=1;
					aj++;
				}
				if (i >= z) break track1;
			}
			if (fbuf.length() > 0) m_Title = fbuf.toString();

			// When the title ends on '=', the character after it is also skipped before the
			// expiration is read.
			if (sb.charAt(i) == '=')
			// skip over '=' and the following character
			i+=2;
			else
			// skip over the separator
			i+=1;

			StringBuffer dbuf = new StringBuffer(128);

			// get the expiration
			aj = 0;
			// Expiration and service code are taken by count, 4 and then 3 characters, with no
			// check that they are digits.
			while (i < z && aj < 4) {
				// got 4 digits
				dbuf.append(sb.charAt(i));
				i+=1;
				aj++;
			}
			if (dbuf.length() > 0) m_ExpirationDate = dbuf.toString();

			StringBuffer ebuf = new StringBuffer(128);

			// get the service code
			aj = 0;
			while (i < z && aj < 3) {
				// got 3 digits
				ebuf.append(sb.charAt(i));
				i+=1;
				aj++;
			}
			if (ebuf.length() > 0) m_ServiceCode = ebuf.toString();

			StringBuffer cbuf = new StringBuffer(128);

			aj = 0;
			while (i < z && aj < 100) {
				// got the rest
				cbuf.append(sb.charAt(i));
				i+=1;
				aj++;
			}
			// get the discretionary data
			m_Track1DiscretionaryData = cbuf.toString().getBytes();
		}

		/* Track2 handler */
		if (m_Track2Data != null && m_Track2Data.length > 0) {
			StringBuffer sb = new StringBuffer(new String(m_Track2Data));
			int z = sb.length();

			int k = 0;
			if (m_TransmitSentinels) {
				k = 1;
				z -= 1;
			}

			StringBuffer abuf = new StringBuffer(128);

			// get the account number
			i = k;
			int aj = 0;
			while (i < z && aj < 100) {
				// check for end of account number
				if (sb.charAt(i) == '=') break;
				abuf.append(sb.charAt(i));
				i+=1;
				aj++;
			}
			// Without a '=' before the end, the account number and later track 2 fields stay
			// empty.
			if (i >= z) return 1;
			if (abuf.length() > 0) m_AccountNumber = abuf.toString();

			// skip separator
			if (sb.charAt(i) == '=') i+=1;

			StringBuffer dbuf = new StringBuffer(128);

			// get the expiration
			aj = 0;
			while (i < z && aj < 4) {
				// got 4 digits
				dbuf.append(sb.charAt(i));
				i+=1;
				aj++;
			}
			if (dbuf.length() > 0) m_ExpirationDate = dbuf.toString();

			// get the service code
			StringBuffer ebuf = new StringBuffer(128);

			aj = 0;
			while (i < z && aj < 3) {
				// got 3 digits
				ebuf.append(sb.charAt(i));
				i+=1;
				aj++;
			}
			if (ebuf.length() > 0) m_ServiceCode = ebuf.toString();

			// get the discretionary data
			StringBuffer fbuf = new StringBuffer(128);

			aj = 0;
			while (i < z && aj < 100) {
				// got the rest
				fbuf.append(sb.charAt(i));
				i+=1;
				aj++;
			}

			// set track2 discretionary data
			m_Track2DiscretionaryData = fbuf.toString().getBytes();
		}

		return 0;
	}

	/***
	 *** jpos interface below ***
	 ***/
	public String getDeviceServiceDescription() throws JposException {
		return "Braverex JavaPOS MSR Service";
	}

	public int getDeviceServiceVersion() throws JposException {
		// Encodes version 1.7.0 as major*1000000 + minor*1000 + build, matching the MSRService17
		// interface.
		return 	1007000;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return "Braverex KB MSR";
	}

	public String getPhysicalDeviceName() throws JposException {
		return "Braverex MR2x/3x";
	}

	public void setDeviceEnabled(boolean enable) throws JposException {
		if (d_f) System.err.println(" mr --- set deviceEnabled, "+enable);
		// When not claimed the call returns without an exception and m_Enabled is left unchanged.
		if (! m_Claimed)
		return;
		m_Enabled = enable;
		if (m_Enabled) {
			po.hookKB(this, 1);
		} else {
			po.unhookKB(1);
		}
	}

	public boolean getFreezeEvents() throws JposException {
		return m_Freezed;
	}

	public void setFreezeEvents(boolean FreezeEvents) throws JposException {
		if (d_f) System.err.println(" mr --- set freezeEvents, "+FreezeEvents);
		this.m_Freezed = FreezeEvents;
	}

	//*** Jpos methods, can only invoke after open() ***
	public void claim(int timeout) throws JposException {
		if (d_f) System.err.println(" mr --- in claim : "+this);
		// check open status
		if (! m_Opened) {
			throw new JposException(JposConst.JPOS_E_CLOSED);
		}
		// A second claim returns without creating new objects, so the existing ones stay in use.
		if (m_Claimed) return;
		// set port class
		po = new PortObj(null, null, m_port, m_baud, m_mode);
		de = new DeFire(this, null);

		// If the error check fails, m_Claimed stays false and claim throws JPOS_E_TIMEOUT.
		if (po.error()) {
			throw new JposException(JposConst.JPOS_E_TIMEOUT);
		}

		// set simulated physical device info
		po.setle(m_lecode);

		m_Claimed = true;
	}

	public void close() throws JposException {
		if (d_f) System.err.println(" mr --- in close : "+this);
		// Releasing first also disables the device, so close works from any claimed or enabled
		// state.
		if (m_Claimed) release();
		m_Opened = false;
		if (d_f) System.err.println(" mr --- closed : "+this);
	}

	public void checkHealth(int level) throws JposException
	{
		// set a default message
		m_CheckHealthText = "External Helath Check: Not Complete";

		// check open
		if ( !m_Opened ) throw new JposException(JposConst.JPOS_E_CLOSED);

		// check claimed
		if ( !m_Claimed ) throw new JposException(JposConst.JPOS_E_NOTCLAIMED);

		// check enabled
		if ( !m_Enabled ) throw new JposException(JposConst.JPOS_E_DISABLED);

		m_CheckHealthText = "External Health Check: Complete";
	}

	public void directIO (int command, int[] data, Object object) throws JposException
	{
		// Not implemented for MSR.
	}

	//open
	public void open(String devicename, EventCallbacks cb) throws JposException {
		String in = "";
		if (d_f) System.err.println(" mr --- in open: "+this);
		// if already opened, just return;
		if (m_Opened) return; else
		// invoke internal open method
		super.open(devicename, cb);

		// check if JIS2 is enable.
		try {
			in = (String) jposEntry.getPropertyValue("JIS2");
		} catch (Exception e) {
			System.err.println(" mr --- get JIS2 failed!");
		}
		if (d_f) System.err.println(" mr --- JIS2: "+in);
		// JIS2 is turned on only by the exact text "YES"; any other value, a missing property or a
		// failed lookup leaves it off.
		if (in != null && in.length() >= 1 && in.equals("YES"))
		jis2_f = true; else jis2_f = false;

		// check timeout value
		try {
			in = (String) jposEntry.getPropertyValue("timeout");
		} catch (Exception e) {
			System.err.println(" mr --- get timeout failed!");
		}
		if (d_f) System.err.println(" mr --- timeout="+in);
		if (in != null && in.length() >= 1)
		m_timeout = Long.parseLong(in, 10); else m_timeout = 400;

		// use initvar() to initialize all other properties
		initvar();

		this.ecb = cb;

		m_Opened = true;
	}

	//release
	public void release() throws JposException {
		// Release without a claim is an error here, while close checks m_Claimed first and never
		// reaches this case.
		if (!m_Claimed) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}
		if (d_f) System.err.println(" mr --- in release : "+this);

		// service will be disabled
		if (m_Enabled)
		setDeviceEnabled(false);

		// clean sev
		de.clrsvo(true, false);

		// use initvar() to initialize all other properties
		initvar();
		if (d_f) System.err.println(" mr --- released! ");
	}

	public boolean getCapISO() throws JposException {
		return true;
	}

	public boolean getCapJISOne() throws JposException {
		return true;
	}

	public boolean getCapJISTwo() throws JposException {
		return true;
	}

	public String getAccountNumber() throws JposException {
		if (d_f) System.err.println(" mr --- in getAccNum : "+this);
		return m_AccountNumber;
	}

	public boolean getAutoDisable() throws JposException {
		return m_AutoDisable;
	}

	public void setAutoDisable(boolean AutoDisable) throws JposException {
		if (d_f) System.err.println(" mr --- set autoDisable, "+AutoDisable);
		this.m_AutoDisable = AutoDisable;
	}

	public int getDataCount() throws JposException {
		return m_DataCount;
	}

	public boolean getDataEventEnabled() throws JposException {
		return m_DataEvent;
	}

	public void setDataEventEnabled(boolean DataEvent) throws JposException {
		if (d_f) System.err.println(" mr --- set dataEventEnabled, "+DataEvent);
		this.m_DataEvent = DataEvent;
	}

	public boolean getDecodeData() throws JposException {
		// Returns true whatever setDecodeData has stored.
		return true;
	}

	public void setDecodeData(boolean DecodeData) throws JposException {
		this.m_DecodeData = DecodeData;
	}

	public int getErrorReportingType() throws JposException {
		return m_ErrorReportingType;
	}

	public void setErrorReportingType(int ErrorReportingType) throws JposException {
		this.m_ErrorReportingType = ErrorReportingType;
	}

	public String getExpirationDate() throws JposException {
		return m_ExpirationDate;
	}

	public String getFirstName() throws JposException {
		return m_FirstName;
	}

	public String getMiddleInitial() throws JposException {
		return m_MiddleInitial;
	}

	public boolean getParseDecodeData() throws JposException {
		return m_ParseDecodeData;
	}

	public void setParseDecodeData(boolean ParseDecodeData) throws JposException {
		this.m_ParseDecodeData = ParseDecodeData;
		// Turning parsing on also turns decoding on; turning it off leaves m_DecodeData as it was.
		if (this.m_ParseDecodeData == true) m_DecodeData = true;
	}

	public String getServiceCode() throws JposException {
		return m_ServiceCode;
	}

	public String getSuffix() throws JposException {
		return m_Suffix;
	}

	public String getSurname() throws JposException {
		return m_Surname;
	}

	public String getTitle() throws JposException {
		return m_Title;
	}

	public byte[] getTrack1Data() throws JposException {
		return  m_Track1Data;
	}

	public byte[] getTrack1DiscretionaryData() throws JposException {
		return m_Track1DiscretionaryData;
	}

	public byte[] getTrack2Data() throws JposException {
		return m_Track2Data;
	}

	public byte[] getTrack2DiscretionaryData() throws JposException {
		return m_Track2DiscretionaryData;
	}

	public byte[] getTrack3Data() throws JposException {
		return m_Track3Data;
	}

	public int getTracksToRead() throws JposException {
		return m_TracksToRead;
	}

	public void setTracksToRead(int TracksToRead) throws JposException {
		// Stored without checks, and read by allTracks and getTrack when the next string is
		// processed.
		this.m_TracksToRead = TracksToRead;
	}

	public void clearInput() throws JposException {
		if (d_f) System.err.println(" mr --- in clearInput : "+this);
		// Setting both indexes to 0 empties the ring; slot contents are not erased and are
		// overwritten by the next addQue.
		qStart = 0;
		qEnd = 0;
	}

	public int getCapPowerReporting() throws JposException {
		return JposConst.JPOS_PR_NONE;
	}

	public int getPowerNotify() throws JposException {
		return  JposConst.JPOS_PN_DISABLED;
	}

	public void setPowerNotify(int PowerNotify) throws JposException {
	}

	public int getPowerState() throws JposException {
		return 0;
	}

	public boolean getCapTransmitSentinels() throws JposException {
		return true;
	}

	public byte[] getTrack4Data() throws JposException {
		return m_Track4Data;
	}

	public boolean getTransmitSentinels() throws JposException {
		return m_TransmitSentinels;
	}

	public void setTransmitSentinels(boolean TransmitSentinels) throws JposException {
		// Changes both track extraction and parsing: with sentinels on, getTrack keeps them in the
		// track data and ParseData skips the first and last characters.
		this.m_TransmitSentinels = TransmitSentinels;
	}
}
