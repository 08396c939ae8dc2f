/*
 * Implements the scanner service. claim opens the configured port and starts a reader, or hooks
 * keyboard input when the port is "KB", and each received line is queued through addQue into a
 * ring of reused StringBuffers. getQue takes the oldest entry, strips trailing CR/LF and sets
 * m_ScanData. When m_DecodeData is true it also sets m_ScanDataType and m_ScanDataLabel from the
 * leading code-ID characters, using one of two schemes picked in open from the Model property
 * (m_cd3830). Most other members store and return properties, while open, claim, release and close
 * guard the opened and claimed state.
 */
package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService17;

public class BrService extends DeviceService implements ScannerService17 
{

    /**
	 * Fields of the scanner service
	 *
	 */

	int   m_ResultCode;
	int   m_ResultCodeExtended;
	String m_CheckHealthText;
	
	int   m_DataCount;
	int	  m_ScanDataType;
	boolean m_DataEvent;
	boolean m_AutoDisable;
	boolean m_DecodeData;
    	boolean m_cd3830;
	
	byte m_ScanData[];
	byte m_ScanDataLabel[];
	
	PortObj po;
	DeFire de;
	
	//Save data in buffer
	//
	static final int BLMT = 512;
	int m_pmode;
	int knob;
	/**
	 * Points at the queue slot being decoded rather than a copy, so deleting chars through it
	 * changes that slot.
	 */
	volatile StringBuffer kbuf;
	/**
	 * qEnd is the next slot to fill and qStart the next to read, and qStart==qEnd means empty.
	 * Both reset to 0 once they pass BLMT-16 (496), so only slots 0..496 are used.
	 */
	volatile int qEnd;
	volatile int qStart;
	volatile StringBuffer qBuf[] = new StringBuffer[BLMT];

	//Scan data types indexed by code ID letter ('A'..)
	int sdt[] = {101, 102, 103, 104, 108, 110, 106, 105, 501, 107, 109, 501, 501, 501, 501, 501,
                     0, 0, 0, 501, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                                        
	boolean run_f[];
	
	//Constructor
	public BrService()
	{
	    super();
	    run_f = new boolean[32];
	    if( d_f )
		System.err.println(" br --- BrService cntr : "+this+", "+qBuf[0]);
	    // Each slot is preallocated with capacity BLMT and reused by later addQue calls.
	    for(int ii=0; ii<BLMT; ii++)
		qBuf[ii] = new StringBuffer(BLMT);
            if( d_f )
		System.err.println(" br --- BrService cntr : "+this+", "+qBuf[0].length());
	}

    	/**
    	 * Builds the label by deleting the code-ID prefix from kbuf: normally one char, and in
    	 * m_cd3830 mode two chars when the data starts with "FF" or "R". For example, "FF123" and
    	 * "F123" both give "123". It must run after m_ScanData is taken, as getQue does.
    	 */
    	byte[] getDataLabel()
   	{
            char ch1 = (char)0;
            char ch2 = (char)0;
            ch1=kbuf.charAt(0);
            if( kbuf.length()>1 )
                ch2=kbuf.charAt(1);
            if( !m_cd3830 )
		return (kbuf.deleteCharAt(0).toString()).getBytes();
            StringBuffer kb = kbuf.deleteCharAt(0);
            if( ch1=='F' && ch2=='F' )
                kb = kbuf.deleteCharAt(0);
            else if( ch1=='R' )
                kb = kbuf.deleteCharAt(0);
            return (kb.toString()).getBytes();
	}

	//See if 1st char is ScanDataType (i.e. Code ID)
	//
	boolean isCodeId()
        {
            // In the default mode any leading letter counts as a code ID. In m_cd3830 mode the
            // symbols * % # & @ count as well.
            char ch1 = (char)0;
            char ch2 = (char)0;
            ch1=kbuf.charAt(0);
            if( kbuf.length()>1 )
                ch2=kbuf.charAt(1);
            if( d_f )
                System.err.println(" ch1="+ch1+", ch2="+ch2);
            if( !m_cd3830 )
		return Character.isLetter(ch1);
            else if( ch1=='*' )
                return true;
	    else if( ch1=='%' )
                return true;
	    else if( ch1=='#' )
                return true;
	    else if( ch1=='&' )
                return true;
	    else if( ch1=='@' )
                return true;
            else
		return Character.isLetter(ch1);
	}
	
        /**
         * In the default mode the index is ch1-'A', clamped to 0..20, and looked up in sdt, so
         * entries past 20 are never read. For example, 'C' gives index 2 and sdt[2]=103, while 'Z'
         * gives 25, clamped to 20, and sdt[20]=0. In m_cd3830 mode fixed checks are used instead,
         * and "FF" must be tested before a lone 'F'; any char not listed gives 0.
         */
        int getCodeId()
        {
            int sdtidx;
            char ch1 = (char)0;
            char ch2 = (char)0;
            ch1=kbuf.charAt(0);
            if( kbuf.length()>1 )
                ch2=kbuf.charAt(1);
            sdtidx=ch1-'A';
            if( sdtidx>20 || sdtidx<0 )
                sdtidx=20;
            if( d_f )
                System.err.println(" ch1="+ch1+", ch2="+ch2);
            if( !m_cd3830 )
                return sdt[sdtidx];
            if( ch1=='A' )
                return 101;
            else if( ch1=='E' )
                return 102;
            else if( ch1=='F' && ch2=='F' )
                return 103;
            else if( ch1=='F' )
                return 104;
            else if( ch1=='*' )
                return 108;
            else if( ch1=='%' )
                return 107;
            else if( ch1=='#' )
                return 110;
            else if( ch1=='&' )
                return 109;
            else if( ch1=='i' )
                return 106;
            else if( ch1=='I' )
                return 106;
            return 0;
        }
	
    /**
     * Resets the properties after open and release, including m_Claimed, m_Enabled, knob and
     * m_DataCount, and empties the queue.
     */
    void initvar()
    {
    	m_Claimed = false;
    	m_Enabled = false;
    	m_Freezed = false;
    	m_Health  = "Good!";
    	m_ResultCode = JposConst.JPOS_E_NOTCLAIMED;
    	m_ResultCodeExtended = 0;
    	m_DataCount = 0;
    	qStart = 0;
    	qEnd = 0;
    	m_State = JposConst.JPOS_S_IDLE;
    	m_ScanData = new byte[0];
    	m_ScanDataLabel = new byte[0];
    	m_ScanDataType = 0;
        knob=0;
    	return;
    }
    
    /**
     * Returns the length of the last decoded entry after CR/LF stripping.
     */
    int allTracks()
    {
        return knob;
    }
    
    /**
     * Clears the slot at qEnd and stores the line upper-cased. It then advances qEnd and
     * m_DataCount, with qEnd going back to 0 after 496.
     */
    void addQue(StringBuffer line)
    {
	if( d_f )
	    System.err.println(" br --- addQue in: "+line+", "+qEnd);
	qBuf[qEnd].setLength(0);
	qBuf[qEnd].append(line.toString().toUpperCase());
	qEnd++;
    	m_DataCount++;
	if( qEnd>BLMT-16 )
	    qEnd=0;
	if( d_f )
	    System.err.println(" br --- addQue out: "+qStart+", "+qEnd);
    	return;
    }
    
    /**
     * Does nothing when qStart==qEnd. Otherwise it decodes the slot at qStart, then advances
     * qStart, wrapping after 496, and lowers m_DataCount.
     */
    void getQue()
    {
	if( d_f )
	    System.err.println(" br --- getQue in: "+qStart+", "+qEnd);
    	if( qStart==qEnd )
    		return;
		
        char ch0 = (char)0;
	kbuf = qBuf[qStart];
        ch0 = kbuf.charAt(0);

        //Strip trailing CR/LF
	//
	knob=kbuf.length();
	// Walks back from the end, removing CR and LF, and stops at the first other char; index 0 is
	// never removed. For example, "A12345\r\n" loses '\n' and then '\r', so knob goes from 8 to 6.
	for(int ii=knob-1; ii>0; ii--)
        {
            if( kbuf.charAt(ii)=='\r' || kbuf.charAt(ii)=='\n' )
	    {
		kbuf=kbuf.deleteCharAt(ii);
		knob--;
	    }
            else
                break;
        }
	if( d_f )
            System.err.println(" kbuf="+kbuf+", knob="+knob);
        // Taken before decoding, so m_ScanData keeps the prefix that getDataLabel then deletes
        // from the same buffer. In the example, m_ScanData is "A12345"; with decoding on in
        // default mode, the type is sdt[0]=101 and the label is "12345".
        m_ScanData = (kbuf.toString()).getBytes();
	if( d_f )
            System.err.println(" m_ScanData="+(new String(m_ScanData)));

        if( d_f )
            System.err.println(" ch="+ch0+", sdtidx="+(ch0-'A') );

        if( d_f )
            System.err.println(" ch isLetter= "+Character.isLetter(ch0));

	if( m_DecodeData==true )
	{
            if( isCodeId() )
            {
                m_ScanDataType = getCodeId();
                m_ScanDataLabel = getDataLabel();
            }
            else
            {
                m_ScanDataType=0;
                m_ScanDataLabel = m_ScanData;
            }
	}
	else
	{
            // With decoding off, the label is empty and the type is 0 whatever the data.
            m_ScanDataLabel = new byte[0];
            m_ScanDataType = 0;
	}
	
        if( d_f )
            System.err.println(" m_ScanDataLabel="+(new String(m_ScanDataLabel)));

        qStart++;
    	m_DataCount--;
	if( qStart>BLMT-16 )
	    qStart=0;
	if( d_f )
	    System.err.println(" br --- getQue out, "+qStart+", "+m_DataCount);
    	return;
    }
    
    /**
	 * getDeviceServiceDescription method implementaion
	 *
	 * @return  String
	 * @throws JposException
	 *
	 */

    public String getDeviceServiceDescription()
    	throws JposException
    {
    	return "Braverex JavaPOS Bar Code Scanner Service";
    }
    	
	/**
	 * getDeviceServiceVersion method implementaion
	 *
	 * @return  version
	 * @throws JposException
	 *
	 */

    public int getDeviceServiceVersion()
    	throws JposException
    {
    	return 1007002;    // 01.07.002
    }
	
	/**
	 * getPhysicalDeviceDescription method implementaion
	 *
	 * @return  String 
	 * @throws JposException
	 *
	 */

    public String getPhysicalDeviceDescription()
    	throws JposException
    {
    	return "Braverex Serial Bar Code Scanner";
    }
    	
	/**
	 * getPhysicalDeviceName method implementaion
	 *
	 * @return  String
	 * @throws JposException
	 *
	 */

    public String getPhysicalDeviceName()
    	throws JposException
    {
    	return "Braverex CD2x/CD3x";
    }

	/**
	 * getDeviceEnabled method implementaion
	 *
	 * @return  State (true : enabled/ false : disable )
	 * @throws JposException
	 *
	 */

   public boolean getDeviceEnabled()
    	throws JposException
    {
    	return m_Enabled;
    }

	/**
	 * setDeviceEnabled method implementaion
	 *
	 * @return  none
	 * @throws JposException
	 *
	 */

   public void setDeviceEnabled( boolean dev_enable )
    	throws JposException
    {
	if( d_f )
        System.err.println(" br --- set deviceEnabled:"+dev_enable);

    	// While the device is not claimed, the request is ignored without an exception.
    	if( m_Claimed==false )
    		return;
    	m_Enabled = dev_enable;
        return;
    }
	/**
	 * getFreezeEvents method implementaion
	 *
	 * @return  Freeze events state	( true : freeze / false : normal )
	 * @throws JposException
	 *
	 */

   public boolean getFreezeEvents()
    	throws JposException
	{
    	return m_Freezed;
	}
							
	/**
	 * setFreezeEvents method implementaion
	 *
	 * @return  none
	 * @throws JposException
	 *
	 */

   public void setFreezeEvents( boolean freeze_events )
    	throws JposException
    {
    	m_Freezed = freeze_events;
    	return;
    }
	
	/**
	 * Methods in alphabetical order
	 */
	
	/**
	 * claim method implementaion
	 *
	 * @param <b>timeout</b> time out value. ( doesn't support in this version )
	 * @return  none
	 * @throws JposException
	 *
	 */

    public void claim( int timeout )
    	throws JposException
    {
    	// Throws code 101 unless opened, and returns at once if already claimed. It builds a new
    	// PortObj and DeFire on each claim, then either hooks keyboard input for port "KB" or
    	// opens the port and starts the reader, throwing 112 or 111 when PortObj reports an error.
    	// m_Claimed is set only after every step succeeds.
    	if( d_f )
	    System.err.println(" br --- in claim : "+this+", "+m_port);
    	if( m_Opened==false )
		throw new JposException( JposConst.JPOS_E_CLOSED );
    	if( m_Claimed==true )
    		return;
	po = new PortObj(null,null,m_port,m_baud,m_mode);
	de = new DeFire(null,this);

	if( m_port.compareTo("KB")==0 )
	    po.hookKB(this,3);
	else
	{
    	    po.open( 4 );
    	    if( po.error() )
    		throw new JposException( JposConst.JPOS_E_TIMEOUT );

            //
            //Start Barcode reader
    	    po.startBR(this);
    	    if( po.error() )
    	    {
    		po.close( 4 );
    		throw new JposException( JposConst.JPOS_E_FAILURE );
    	    }
    	}
    	m_Claimed = true;
    }

	/**
	 * close method implementaion
	 *
	 *
	 * @return  none
	 * @throws JposException
	 *
	 */

    public void close()
    	throws JposException
    {
	if( d_f )
	System.err.println(" br --- in close : "+this);
	// Releasing first undoes what claim set up, before the opened flag is cleared.
	if( m_Claimed==true )
		this.release();

	m_Opened = false;
	if( d_f )
	System.err.println(" br --- closed : "+this);
	return;
    }

	/**
	 * checkHealth method implementaion
	 *
	 * @return none
	 * @throws JposException
	 *
	 */

    	public void checkHealth( int level )
    		throws JposException
    	{
    		// Set to the incomplete text first, so that is what remains when any check below
    		// throws.
    		m_CheckHealthText = "External Helath Check: Not Complete";
    		if( m_Opened==false )
    			throw new JposException( JposConst.JPOS_E_CLOSED );
    		if( m_Claimed==false )
    			throw new JposException( JposConst.JPOS_E_NOTCLAIMED );
    		if( m_Enabled==false )
    			throw new JposException( JposConst.JPOS_E_DISABLED );
    		m_CheckHealthText = "External Health Check: Complete";
    	}

	/**
	 * directIO method implementaion
	 *
	 * @param command 
	 * @param data
	 * @param obj
	 * @throws JposException
	 *
	 */

    public void directIO( int command, int[] data, Object obj)
    	throws JposException
    {	
        if( d_f )
	System.err.println(" br --- in directIO: "+this);
    }

    
	/**
	 * open method implementaion
	 *
	 * @param { @link #String} device_name
	 * @return  none
	 * @throws JposException
	 *
	 */
    
    public void open( String device_name, EventCallbacks ecb )
    	throws JposException
    {
        String model="";
        if( d_f )
        System.err.println(" br --- in open: "+this);
    	
    	if( m_Opened==true )
    		return;
        super.open(device_name, ecb);
        //
        //Get model name or version
	m_cd3830=false;
	// If reading Model fails, the error is logged and model stays empty, so m_cd3830 remains
	// false. Only an exact match of the Model string sets it.
	try {
	    model=(String)jposEntry.getPropertyValue("Model");
        }
        catch( Exception ex ) {
	    System.err.println(" br --- get(Model) error! "+ex);
        }
        if( d_f )
	    System.err.println(" br --- Model: "+model);
        if( model!=null && model.equals("CD3830") )
            m_cd3830=true;
        if( d_f )
	    System.err.println(" br --- m_cd3830= "+m_cd3830);
    	
	// Resets the service state on every fresh open; a second open returns earlier without reaching
	// this.
	initvar();
    	this.ecb = ecb;
    	m_Opened=true;
    }

	/**
	 * release method implementaion
	 *
	 *
	 * @return  none
	 * @throws JposException
	 *
	 */
    
    public void release()
    	throws JposException
    {
    	// Throws 106 when not claimed. It then undoes claim along the same split: it unhooks the
    	// keyboard for "KB", and otherwise stops the reader and calls de.clrsvo before closing the
    	// port.
    	if( m_Claimed==false )
		throw new JposException( JposConst.JPOS_E_ILLEGAL );
	if( d_f )
    	System.err.println(" br --- in release : "+this);
	if( m_port.compareTo("KB")==0 )
	    po.unhookKB(3);
	else
	{
	    po.stopBR();
	    de.clrsvo(false,true);
    	    po.close( 4 );
	}
    	m_Claimed = false;
    	m_Enabled = false;
    	initvar();
	if( d_f )
	System.err.println(" br --- released! ");
    }
	
	/**
	 * getAutoDisable method implementaion
	 *
	 *
	 * @return  state (true : auto disble / false : no auto disable )
	 * @throws JposException
	 *
	 */

    public boolean getAutoDisable()
    	throws JposException
    {
    	return m_AutoDisable;
    }
 	
	/**
	 * setAUtoDisable method implementaion
	 *
	 * @param state ( true:  auto disable /  false : free running)
	 * @return  none
	 * @throws JposException
	 *
	 */

    public void setAutoDisable( boolean auto_disable )
    	throws JposException
    {
    	m_AutoDisable = auto_disable;
    }

	/**
	 * getDataCount method implementaion
	 *
	 *
	 * @return  count 
	 * @throws JposException
	 *
	 */

    public int getDataCount()
    	throws JposException
    {
    	return m_DataCount;
    }
	
	/**
	 * getDataEventEnabled method implementaion
	 *
	 * @return  state (true :event enable / false: event disable )
	 * @throws JposException
	 *
	 */

    public boolean getDataEventEnabled()
    	throws JposException
    {
    	return m_DataEvent;
    }

    	/**
	 * setDataEventEnable method implementaion
         *
	 * @param state ( true : enable / false : disable) 
	 * @return  none
	 * @throws JposException
	 *
	 */
  
    public void setDataEventEnabled( boolean data_event_enable )
    	throws JposException
    {
        if( d_f )
   	System.err.println(" br --- set dataEventEnabled, "+data_event_enable);
    	m_DataEvent = data_event_enable;
    	return;
    }

	/**
	 * getDecodeData method implementaion
	 *
	 *
	 * @return state ( true ; decode / false : undecode )
	 * @throws JposException
	 *
	 */

   public boolean getDecodeData()
    	throws JposException
    {
    	return m_DecodeData;
    }

	/**
	 * setDecodeData method implemenation
	 *
	 * @param state (true : decode / false : undecode )
	 * @return none
	 * @throws JposException
	 *
	 */

   public void setDecodeData( boolean decode_data )
    	throws JposException
    {
    	m_DecodeData = decode_data;
    }
	/**
	 * getScanData method implementaion
	 *
	 *
	 * @return  byte array
	 * @throws JposException
	 *
	 */

    public byte[] getScanData()
    	throws JposException
    {
    	return m_ScanData;
    }
 	
	/**
	 * getScanDataLabel method implementation
	 *
	 *
	 * @return  byte array
	 * @throws JposException
	 *
	 */

    public byte[] getScanDataLabel()
    	throws JposException
    {
    	return m_ScanDataLabel;
    }

	/**
	 * getScanDataType method implementaion
	 *
	 *
	 * @return  scan data type
	 * @throws JposException
	 *
	 */
 
   public int getScanDataType()
    	throws JposException
    {
    	return m_ScanDataType;
    }

	/**
	 * clearInput method implemenation
	 *
	 * @return  none
	 * @throws JposException
	 *
	 */

   	public void clearInput()
    		throws JposException
	{
	    if( d_f )
		System.err.println(" br --- in clearInput : "+this);
	    // Empties the queue by resetting both indices and the count; slot contents stay and are
	    // overwritten by later addQue calls.
	    qStart=0;
	    qEnd=0;
    	    m_DataCount=0;
    	    return;
    	}
	
	/**
	 * Not supported methods in this version
	 *
	 */

    	public int getCapPowerReporting() throws JposException
    	{
    		// Power reporting is not supported: these getters return 0 and setPowerNotify does
    		// nothing.
    		return JposConst.JPOS_PR_NONE;
    	}
 	 
    	public int getPowerNotify() throws JposException
    	{
    		return JposConst.JPOS_PN_DISABLED;
    	}
     
    	public void setPowerNotify( int notify ) throws JposException
    	{
    	}

    	public int getPowerState() throws JposException
    	{
    		return 0;
    	}		
	
}
