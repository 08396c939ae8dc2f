/*
 * Abstract JavaPOS device service that keeps the common BaseService properties and the open,
 * claim, enable and close lifecycle for concrete device classes. Factory.createInstance builds an
 * instance, injects its JposEntry and the factory, and only then can open run, because open reads
 * all its settings from that entry. open turns entry properties into port, baud rate, parallel
 * mode, delays, language flags, text mode, encoding and process-wide serial-library system
 * properties, filling defaults for anything missing. Trace output to System.err is printed only
 * when a jpos.log file exists.
 */
package braverex.jpos;

import java.io.File;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

// JavaPOS BaseService implementation class.

public abstract class DeviceService implements BaseService, JposServiceInstance {

    /**
     * Debug flag, set in the constructor when jpos.log exists in the working directory; every
     * trace line below is gated by it.
     */
    boolean d_f;
    /**
     * Factory that created this instance, stored by Factory.createInstance through setft.
     */
    Factory ft;
    protected String m_Health = "Closed";
    protected boolean m_Opened = false;
    protected boolean m_Claimed = false;
    protected boolean m_Enabled = false;
    protected String deviceServiceDescription = "";
    protected int deviceServiceVersion = 1001000;
    protected boolean m_Freezed = false;
    protected String physicalDeviceDescription = "Braverex JavaPOS devices";
    protected String physicalDeviceName = "Braverex JavaPOS devices";
    /**
     * open moves the state to JPOS_S_IDLE and close moves it back to JPOS_S_CLOSED; claim and
     * enable do not change it.
     */
    protected int m_State = JposConst.JPOS_S_CLOSED;
    protected EventCallbacks ecb = null;
    /**
     * Configuration entry injected by Factory.createInstance; open and sw read every setting from
     * it, so it must be set before either runs.
     */
    protected JposEntry jposEntry = null;
    String m_port; // port name
    String m_baud; // baud rate
    String m_mode; // lpt mode
    String m_ecode; // m_encoding
    String m_lecode;
    /**
     * Derived in open from the deviceBus property: 2 for "Parallel", 30 for "USB", 1 for any other
     * non-empty value, 0 when missing or empty.
     */
    int m_portid; // port id
    /**
     * Taken from the sleep property in open, 800 when that is empty or missing.
     */
    int m_sleep; // delay
    /**
     * Taken from the tata property in open, 50 when that is empty or missing.
     */
    int m_chunkWait;
    boolean jp_f; // japanese mode
    boolean ko_f; // korean mode
    boolean m_text; // text mode
    boolean ar_f; // arabic mode
    /**
     * Set in open when the path separator starts with ':', as on Unix-like systems.
     */
    boolean linux_f; // Linux OS
    boolean eu_f; // europe mode

    void setft(Factory ft) { this.ft = ft; }

    Factory getft() { return ft; }

    /**
     * Blocks the calling thread for wms milliseconds; an interrupt is printed and swallowed, so
     * the caller simply resumes early.
     */
    static void waitx(int wms) {
        try {
            Thread.sleep(wms); // wait x ms
        } catch (Exception e) {
            System.err.println (" ds --- waitx: " + e);
        }
    }

    /**
     * The relative name resolves against the working directory, so debug tracing depends on where
     * the JVM was started.
     */
    public DeviceService() {
        String ld = "jpos.log";

        File lf = new File(ld);
        try {
            if (lf.exists())
                d_f = true;
        } catch (Exception e) {
        }
        if (d_f) System.err.println (" --- " + new java.util.Date());
        if (d_f) System.err.println (" ds --- DeviceService cntr");

    }

    public String getCheckHealthText() throws JposException {
        return m_Health;
    }

    public boolean getClaimed() throws JposException {
        return m_Claimed;
    }

    public boolean getDeviceEnabled() throws JposException {
        return m_Enabled;
    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        if (d_f) System.err.println (" ds --- set deviceEnabled: " + deviceEnabled);
        // Without a claim the request is ignored silently rather than rejected, and no exception
        // reaches the caller.
        if (!m_Claimed)
            return;
        m_Enabled = deviceEnabled;
    }

    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException {
        return m_Freezed;
    }

    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        m_Freezed = freezeEvents;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }

    public int getState() throws JposException {
        return m_State;
    }

    public void claim(int i) throws JposException {

        // The timeout argument is ignored; when the service is not marked open, claim returns
        // without claiming and without an error.
        if (!m_Opened)
            return;

        m_Claimed = true;

        if (d_f) System.err.println (" ds --- in claim");

        return;
    }

    public void close() throws JposException {

        // Claim and enable are cleared so a later open starts unclaimed; descriptions become empty
        // rather than returning to their field defaults.
        m_Health = "Closed";
        m_Claimed = false;
        m_Enabled = false;
        deviceServiceDescription = "";
        deviceServiceVersion = 1001000;
        m_Freezed = false;
        physicalDeviceDescription = "";
        physicalDeviceName = "";
        m_State = JposConst.JPOS_S_CLOSED;
    }

    public void checkHealth(int arg0) throws JposException {
    }

    public void directIO(int arg0, int[] arg1, Object arg2)
            throws JposException {
    }

    /**
     * Re-reads portName and baudRate with the same rules as open; the port default depends on
     * m_portid, so this is only meaningful after open has set it.
     */
    void sw() {

        String s = null;

        try {
            s = (String)jposEntry.getPropertyValue("portName");
        } catch (Exception e) {
            System.err.println (" ds --- get(portName) error!");
        }
        if (s != null && s.length() > 0)
            m_port = s;
        else { // default value
            // Example: no portName and m_portid 1 gives "COM1"; m_portid 0 or 30 falls to "USB".
            if (m_portid == 2)
                m_port = "LPT1";
            else if (m_portid == 1)
                m_port = "COM1";
            else // usb
                m_port = "USB";
        }
        if (d_f) System.err.println(" ds --- portid: " + m_portid + ", " + m_port);

        try {
            s = (String)jposEntry.getPropertyValue("baudRate");
        } catch (Exception e) {
            System.err.println (" ds --- get(baudRate) error!");
        }
        if (d_f) System.err.println (" ds --- baud: " + s);
        // At least four characters are required, so "9600" is kept while "300" or an empty value
        // falls back to "19200".
        if (s != null && s.length() >= 4)
            m_baud = s;
        else
            m_baud = "19200";
        if (d_f) System.err.println (" ds --- baud: " + m_baud);
    }


    /**
     * Opens a device service. <p>
     * JavaPOS property: <BR>
     * (none)
     */
    public void open(String deviceName, EventCallbacks cb) throws JposException {

        String s = "";

        ThreadGroup tgroup = Thread.currentThread().getThreadGroup();
        if (d_f) System.err.println (" ds --- tgroup: " + tgroup.getName());
        // A second open on an instance already marked open is refused with JPOS_E_ILLEGAL before
        // any state changes.
        if (m_Opened)
            throw new JposException(JposConst.JPOS_E_ILLEGAL);

        if (d_f) System.err.println(" ds --- in open: " + this);

        // Each status property is reset here so that a service reopened after close starts from
        // the same values.
        m_Health = "Good!";
        m_Claimed = false;
        m_Enabled = false;
        deviceServiceDescription = "Braverex JavaPOS Service";
        deviceServiceVersion = 1007002;
        m_Freezed = false;
        physicalDeviceDescription = "A Braverex JavaPOS Service";
        physicalDeviceName = "";
        m_State = JposConst.JPOS_S_IDLE;

        if (d_f) {
            System.err.println ();
            java.util.Properties properties = System.getProperties();
            properties.list(new java.io.PrintStream(System.err));
            System.err.println ();
        }

        // The path separator is ':' on Unix-like systems and ';' on Windows.
        s = System.getProperty("path.separator");
        if (s.startsWith(":"))
            linux_f = true;
        else
            linux_f = false;
        if (d_f) System.err.println (" ds --- linux: " + s + ", " + linux_f);

        try {
            // productName is only traced; s is overwritten by the next lookup.
            s = (String) jposEntry.getPropertyValue("productName");
        } catch (Exception e) {
            System.err.println (" ds --- get(productName) error!");
        }
        if (d_f) System.err.println (" ds --- pdn: " + s);

        // s is reused for every lookup, so when a getPropertyValue call throws, the check that
        // follows sees the value read before it.
        try {
            s = (String) jposEntry.getPropertyValue("deviceBus");
        } catch (Exception e) {
            System.err.println (" ds --- get(deviceBus) error!");
        }
        if (d_f) System.err.println (" ds --- dbus: " + s);
        if (s != null && s.length() >= 1) {
            // Comparison ignores case: "usb" gives 30, "Serial" or any other text gives 1.
            if (s.equalsIgnoreCase("Parallel"))
                m_portid = 2;
            else if (s.equalsIgnoreCase("USB"))
                m_portid = 30;
            else
                m_portid = 1;
        } else
            m_portid = 0;

        try {
            s = (String) jposEntry.getPropertyValue("portName");
        } catch (Exception e) {
            System.err.println (" ds --- get(portName) error!");
        }
        if (s != null && s.length() > 0)
            m_port = s;
        else { // default value
            // The port default follows the bus just decoded, e.g. deviceBus "Parallel" with no
            // portName gives "LPT1".
            if (m_portid == 2)
                m_port = "LPT1";
            else if (m_portid == 1)
                m_port = "COM1";
            else // usb
                m_port = "USB";
        }
        if (d_f) System.err.println(" ds --- portid: " + m_portid + ", " + m_port);

        try {
            s = (String)jposEntry.getPropertyValue("baudRate");
        } catch (Exception e) {
            System.err.println (" ds --- get(baudRate) error!");
        }
        if (d_f) System.err.println (" ds --- baud: " + s);
        if (s != null && s.length() >= 4)
            m_baud = s;
        else
            m_baud = "19200";
        if (d_f) System.err.println (" ds --- baud: " + m_baud);

        try {
            s = (String)jposEntry.getPropertyValue("lptMode");
        } catch (Exception e) {
            System.err.println (" ds --- get(lptMode) error!");
        }
        if (d_f) System.err.println (" ds --- lptMode: " + s);
        // Only a value of exactly three characters is kept; anything else leaves m_mode null.
        if (s != null && s.length() == 3 )
            m_mode = s;
        else
            m_mode = null;

        try {
            s = (String)jposEntry.getPropertyValue("sleep");
        } catch (Exception e) {
            System.err.println (" ds --- get(sleep) error!");
        }
        if (d_f) System.err.println (" ds --- sleep: " + s);
        if (s != null && s.length() >= 1)
            m_sleep = Integer.decode(s);
        else
            m_sleep = 800;

        // The language flags are cleared so that a reopen does not keep an earlier language.
        jp_f = false;
        ko_f = false;
        ar_f = false;
        eu_f = false;
        try {
            s = (String)jposEntry.getPropertyValue("Language");
        } catch (Exception e) {
            System.err.println (" ds --- get(lang) error!");
        }
        if (d_f) System.err.println (" ds --- lang: " + s);
        // Matching is case-insensitive and at most one flag is set; an unrecognized language
        // leaves all four false.
        if (s != null && s.length() > 0) {
            if (s.equalsIgnoreCase("Japanese"))
                jp_f = true;
            else if (s.equalsIgnoreCase("Korean"))
                ko_f = true;
            else if (s.equalsIgnoreCase("Arabic"))
                ar_f = true;
            else if (s.equalsIgnoreCase("Europe"))
                eu_f = true;
        }
        if (d_f) System.err.println (" ds --- jp_f: " + jp_f);
        if (d_f) System.err.println (" ds --- ko_f: " + ko_f);
        if (d_f) System.err.println (" ds --- ar_f: " + ar_f);
        if (d_f) System.err.println (" ds --- eu_f: " + eu_f);

        try {
            s = (String)jposEntry.getPropertyValue("tata");
        } catch (Exception e) {
            System.err.println (" ds --- get(tata) error!");
        }
        if (d_f) System.err.println (" ds --- tata: " + s);
        if (s != null && s.length() >= 1)
            m_chunkWait = Integer.decode(s);
        else
            m_chunkWait = 50;

        try {
            s = (String)jposEntry.getPropertyValue("textMode");
        } catch (Exception e) {
            System.err.println (" ds --- get(textMode) error!");
        }
        if (d_f) System.err.println (" ds --- textMode: " + s);
        // Only "Yes" in any case turns text mode on; a missing value or anything else leaves it
        // off.
        if (s != null && s.equalsIgnoreCase("Yes"))
            m_text = true;
        else
            m_text = false;

        try {
            s = (String)jposEntry.getPropertyValue("leCode");
        } catch (Exception e) {
            System.err.println (" ds --- get(leCode) error!");
        }
        if (d_f) System.err.println (" ds --- leCode: " + s);
        // Values shorter than ten characters are replaced by the built-in pattern.
        if (s != null && s.length() >= 10)
            m_lecode = s;
        else
            m_lecode = "%?;?;?%;?;";
        if (d_f) System.err.println (" ds --- leCode: " + m_lecode);

        try {
            s = (String)jposEntry.getPropertyValue("encoding");
        } catch (Exception e) {
            System.err.println (" ds --- get(encoding) error!");
        }
        if (d_f) System.err.println (" ds --- encoding: " + s);
        // The encoding is copied unchanged, so a missing property leaves m_ecode null.
        if (s == null)
            m_ecode = null;
        else
            m_ecode = s;

        if (d_f) System.err.println (" ds --- get rxtxP: " + System.getProperty("gnu.io.rxtx.ParallelPorts"));
        try {
            s = (String)jposEntry.getPropertyValue("rxtxParallel");
        } catch (Exception e) {
            System.err.println (" ds --- get(rxtxP) error!");
        }
        if (d_f) System.err.println (" ds --- rxtxP: " + s);
        // The system property is process-wide, so it affects every service in the JVM that opens
        // ports after this point; without the entry property the existing value stays.
        if (s != null)
            System.setProperty("gnu.io.rxtx.ParallelPorts", s);
        if (d_f) System.err.println (" ds --- get rxtxP: " + System.getProperty("gnu.io.rxtx.ParallelPorts"));

        if (d_f) System.err.println (" ds --- get rxtxS: " + System.getProperty("gnu.io.rxtx.SerialPorts"));
        try {
            s = (String)jposEntry.getPropertyValue("rxtxSerial");
        } catch (Exception e) {
            System.err.println (" ds --- get(rxtxS) error!");
        }
        if (d_f) System.err.println (" ds --- rxtxS: " + s);
        if (s != null)
            System.setProperty("gnu.io.rxtx.SerialPorts", s);
        if (d_f) System.err.println (" ds --- get rxtxS: " + System.getProperty("gnu.io.rxtx.SerialPorts"));

        s = System.getProperty("user.dir");
        if (d_f) System.err.println (" ds --- user.dir: " + s + " : " + toString());

    }

    public void release() throws JposException {
        if (d_f) System.err.println (" ds --- in release");
    }

    public void deleteInstance() throws JposException {
    }

    /**
     * Called by Factory.createInstance right after construction, before the caller can reach open.
     */
    void setJposEntry(JposEntry jposEntry) {
        this.jposEntry = jposEntry;
    }

    JposEntry getJposEntry() {
        return jposEntry;
    }


}
