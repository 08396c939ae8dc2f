package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

public class LdService extends DeviceService implements LineDisplayService17{
	
	int m_ErrorLevel;
	int m_ErrorStation;
	int m_ResultCode;
	int m_ResultCodeExtended;
	
	String m_ErrorString;
	String m_CheckHealthText;
	String m_DeviceName;
	
	int m_DeviceBrightness = 100;
	int m_Columns =   20;
	int m_Rows    = 2;
	int m_CharacterSet = 475;
	
	int m_CursorRow;
	int m_CursorColumn;
	int m_InterCharacterWait;
	int m_BlinkRate;
	
	boolean m_CursorUpdate;
	int m_pmode;
	
	PortObj po;
	
	byte[] lang = {0x1b, 0x74, 0, 0x1b, 0x52, 0};
	byte[] curoff = {0x1f, 0x43, 0};
	
	/**** pd ****/
	boolean run_f[] = new boolean[32];
	boolean pd302_f;
	boolean pd76_f;
	/**** pd ****/
	
	public LdService() {
		super();
		if(d_f)
			System.err.println(""+this.toString());
			
	}
	
	
	int send(String data) {
		return po.wComm(data, 2);
	}
	
	int send(byte[] data) {
		return po.wComm(data, m_sleep, 2);
	}
	
	
	void initvar() {
	
		m_Claimed = false;
		m_Enabled = false;
		m_Freezed = false;
		m_Health = "Good!";
		
		m_ResultCode = JposConst.JPOS_E_NOTCLAIMED;
		m_ResultCodeExtended = 0;
		
		m_State = JposConst.JPOS_S_IDLE;
	
		m_ErrorLevel = 0;
		m_ErrorStation = 0;
		
		m_ErrorString = "";
		m_CharacterSet = 437;
		
		if(jp_f) {
			m_CharacterSet = 932; // jp
			
			lang[2] = (byte)1;
			lang[5] = (byte)8;
		}
		else { 
			lang[2] = (byte)0;
			lang[5] = (byte)0;
		}
		
		if(pd302_f||pd76_f)
			lang[3] = lang[4] = lang[5] = 0;
		
		if(pd76_f) {
			m_Columns = 30;
			m_Rows = 4;
		}
		else {
			m_Columns = 20;
			m_Rows = 2;
		}
	
		/* **** pd **** */
		if(pd76_f) {
			curoff[0] = 0x1b;
			curoff[1] = 0x5f;
			m_DeviceName = "";
		}
		if(pd302_f)
			m_DeviceName = "";
		
		/* **** pd **** */
	}
	
	
	public String getDeviceServiceDescription( ) throws JposException {
		return "Braverex JavaPOS Line Display Service";
	}
	
	public int getDeviceServiceVersion( ) throws JposException {
		return 1007016;
	}
	
	public String getPhysicalDeviceDescription( ) throws JposException {
		return "Braverex Line Display"; 
	}
	
	public String getPhysicalDeviceName( ) throws JposException {
		return m_DeviceName;
	}

	/*******************************************************************************/
	public void setDeviceEnabled(boolean value) throws JposException {
		
		if (d_f)
			System.err.println(" ld --- set deviceEnabled");
		
		if(!m_Claimed){
			return;
		}
		
		m_Enabled = value;
		
		if(m_Enabled && (pd302_f)) {
			send("");
		}
		send(curoff);
	}
	
	/*******************************************************************************/
	public boolean getFreezeEvents( ) throws JposException { return m_Freezed;}
	public void    setFreezeEvents(boolean value) throws JposException {
		m_Freezed = value;
	}
	
	public void claim(int timeout) throws JposException {
	
		if (!m_Opened) {	
			throw new JposException(JposConst.JPOS_E_CLOSED);
		}
		if (m_Claimed) {
			return;
		}
		if(d_f)System.err.println (" ld --- in claim : "+this.toString()); 
		
		po = new PortObj(null,null,m_port,m_baud,m_mode);
		po.open(3);
		if(po.error()){
			throw new JposException(JposConst.JPOS_E_TIMEOUT);
		}
	
		m_Claimed = true;
		if(send("\u001b@")!=0) { //Test
			release();
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}
		send("\u000c");
		send(lang);
		if(send(curoff)!=0) { //Test
			release();
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}
		
	} //End_claim
	
	public void close() throws JposException{
		
		if(d_f)System.err.println (" ld --- in close : "+this.toString());
		if(m_Claimed)release();
		m_Opened=false;
		if(d_f)System.err.println (" ld --- closed : "+this.toString());
	}
	
	public void checkHealth(int level) throws JposException {
		m_CheckHealthText = "External Helath Check: Not Complete";
		
		if (!m_Opened) throw new JposException(JposConst.JPOS_E_CLOSED);
		if (!m_Claimed) throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		if (!m_Enabled) throw new JposException(JposConst.JPOS_E_DISABLED);
		
		if(send("\u001b@")!=0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		
		if(send("\u000c")!=0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		
		if(send(lang)!=0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		
		
		for(char cx =' '; cx<256; cx++) { 
			if(send(String.valueOf(cx))!=0)
				throw new JposException(JposConst.JPOS_E_FAILURE);
			
			DeviceService.waitx(50);
		}
		
		if(send("\u000c")!=0)
			throw new JposException(JposConst.JPOS_E_FAILURE); 
		
		
		
		m_CheckHealthText = "External Health Check: Complete";	
	}
	
	public void directIO(int command, int[] data, Object object) throws JposException {
		
	}
	
	public void open(String deviceName, EventCallbacks cb) throws JposException {
		
		String model = "";

		if(d_f) System.err.println(" ld --- in open: "+this);
		if(m_Opened) return; 
		super.open(deviceName, cb);
		
		pd76_f = false;	/**** pd ****/
		pd302_f = false;	/**** pd ****/
		
		try {
			model = (String)jposEntry.getPropertyValue("Model");
		}	catch ( Exception e ) {
			System.err.println(" pd --- get(Model) error! "+e);
		}
		
		if(d_f)System.err.println(" pd --- Model: "+model);
		
		if ( model != null ) {
			if ( model.equalsIgnoreCase("PD76") )
				pd76_f = true;
			else if ( model.equalsIgnoreCase("PD302") )
					pd302_f = true;
		}
		
		if(d_f)System.err.println(""+pd76_f);
		if(d_f)System.err.println(""+pd302_f);
	
		initvar();
	
		if(ar_f)
			setCharacterSet(864);
	 	else
	 		setCharacterSet(437);
	 	
	 	
	 	
		this.ecb = cb;
		m_Opened = true;
	}
	
	public void release() throws JposException {
		if (!m_Claimed) throw new JposException(JposConst.JPOS_E_ILLEGAL); 
		if (d_f)	 System.err.println(" ld --- in release : "+this);
		
		send("\u000c");
		po.close(3);
		initvar();
		if (d_f)
			System.err.println(" ld --- released! ");
	}
	
	public int getCapBlink( ) throws JposException 
	{ 	if(pd76_f) 
			return LineDisplayConst.DISP_CB_NOBLINK;  
		else 
			return LineDisplayConst.DISP_CB_BLINKALL; //pd  
	}
	
	public boolean getCapBrightness( ) throws JposException { 
		return (pd302_f||pd76_f)?false:true;
	}

	public int getCapCharacterSet( ) throws JposException 
	{	if(jp_f)
			return LineDisplayConst.DISP_CCS_KANA;
		else
			return LineDisplayConst.DISP_CCS_ASCII;
	}
	
	public boolean getCapDescriptors( ) throws JposException  { return false;}
	public boolean getCapHMarquee( ) throws JposException { return false;} 
	public boolean getCapICharWait( ) throws JposException { return false;} 
	public boolean getCapVMarquee( ) throws JposException { return false;}
	
	public int getCharacterSet( ) throws JposException   { 
		return m_CharacterSet;
	}
	
	public void setCharacterSet(int us) throws JposException {
		
		m_CharacterSet = us;
		
		if(us == 850) { lang[2] = (byte)2;
						lang[5] = (byte)0; }
	
		else if(us == 864) { lang[2] = (byte)7;
						     lang[5] = (byte)0; }
		
		else if(us == 858) { lang[2] = (byte)19;
		 					 lang[5] = (byte)0; }
		else if(us == 860) { lang[2] = (byte)3;
						     lang[5] = (byte)0; }
		else if(us == 863) { lang[2] = (byte)4;
						     lang[5] = (byte)0; }
		else if(us == 865) { lang[2] = (byte)5;
					         lang[5] = (byte)0; }
		else if(us == 866) { 
							lang[2] = (byte)6;
		 					lang[5] = (byte)0; }
		else if(us == 0xfc) { lang[2] = (byte)0xfc;
		 					lang[5] = (byte)0; }
		else if(us == 0xfd) { lang[2] = (byte)0xfd;
		 					lang[5] = (byte)0; }
		else if(us == 0xfe) { 
							lang[2] = (byte)0xfe;
		 					lang[5] = (byte)0; }
		else if(us == 0xff) { 
							lang[2] = (byte)0xff;
		 					lang[5] = (byte)0; }
		
		else if(us == 932) { lang[2] = (byte)1;
							lang[5] = (byte)8;
			}
		else if(us == 949) { lang[2] = (byte)0;
			 				lang[5] = (byte)13;
			}
		else if(us == 437) { lang[2] = (byte)0;
			 				lang[5] = (byte)0; }
		
		
		else if(us == 737) { lang[2] = (byte)0xfd;
		 					lang[5] = (byte)0; }
		
		else if(us == 850) { lang[2] = (byte)2;
						    lang[5] = (byte)0; }
		
		else if(us == 852) { lang[2] = (byte)0xfb;
						     lang[5] = (byte)0; }
		else if(us == 857) { lang[2] = (byte)0xf9;
		 					 lang[5] = (byte)0; }
		else if(us == 1253) { lang[2] = (byte)0xff;
						     lang[5] = (byte)0; }
		
		else if(us == 1254) { lang[2] = (byte)0xfa;
		 					 lang[5] = (byte)0; }
		else if(us == 1257) { lang[2] = (byte)0xfe;
		 					 lang[5] = (byte)0; }

		
		else if(jp_f)	{ lang[2] = (byte)1;
		 				lang[5] = (byte)8;
		 				m_CharacterSet = 932; }
	 	else if(ko_f)	{ lang[2] = (byte)0;
		 				lang[5] = (byte)13;
		 				m_CharacterSet = 949; }
		else if(ar_f)	{ lang[2] = (byte)7;
		 				lang[5] = (byte)0; 
		 				m_CharacterSet = 864; }
	 	else 	{ lang[2] = (byte)0;
		 			    lang[5] = (byte)0;
		 			    m_CharacterSet = 437; }
		
		if(pd302_f)
			lang[3] = lang[4] = lang[5] = 0;

		return;
	}
	
	public String getCharacterSetList( ) throws JposException { 
		return "";
	} 
	
	public int  getColumns( ) throws JposException { return m_Columns;}
	
	public int getCurrentWindow( ) throws JposException { return 0;	}
	public void setCurrentWindow(int value) throws JposException { }
	
	public int getCursorColumn( ) throws JposException { return m_CursorColumn;}
	public void setCursorColumn(int value) throws JposException 
	{ 
		m_CursorColumn = value; 
	}
	public int getCursorRow( ) throws JposException { return m_CursorRow;}
	public void setCursorRow(int row) throws JposException { m_CursorRow = row;}
	public boolean getCursorUpdate( ) throws JposException { return m_CursorUpdate;}
	public void setCursorUpdate(boolean value) throws JposException {  m_CursorUpdate = value;}
	
	//Brightness  ctrl (1 to 100)
	public int getDeviceBrightness( ) throws JposException { return m_DeviceBrightness;}
	public void setDeviceBrightness(int value) throws JposException { 
		if(pd76_f)
			return;
		
		if(m_DeviceBrightness == 0) { send("\u001fE\u0000"); if(pd302_f)send("");}
		m_DeviceBrightness = value;
		
		if( value == 0) { send("\u001fE\u00ff");
		}
		else if( value == 1 || ( value > 4 && value <= 25)) {send("\u001fX\u0001");
		}
		else if( value == 2 || ( value > 25 && value <= 50)) {send("\u001fX\u0002");
		}
		else if( value == 3 || ( value > 50 && value <= 75)) {send("\u001fX\u0003");
			}
		else send("\u001fX\u0004");
	}
	
	public int getDeviceColumns( ) throws JposException { return m_Columns;	} 
	public int getDeviceDescriptors( ) throws JposException { return 0;}
	public int getDeviceRows( ) throws JposException { return m_Rows;}
	public int getDeviceWindows( ) throws JposException { return 0;	}
	public int getInterCharacterWait( ) throws JposException { return m_InterCharacterWait;}
	public void setInterCharacterWait(int characterWait) throws JposException {
		m_InterCharacterWait = characterWait;		
	}
	
	public int getMarqueeFormat( ) throws JposException { return 0; }
	public void setMarqueeFormat(int value) throws JposException {  }
	public int getMarqueeRepeatWait( ) throws JposException { return 0;	}
	public void setMarqueeRepeatWait(int value) throws JposException { }
	public int getMarqueeType( ) throws JposException {	return 0; }
	public void setMarqueeType(int type) throws JposException { }
	public int getMarqueeUnitWait( ) throws JposException { return 0; }
	public void setMarqueeUnitWait(int value) throws JposException { }
	public int getRows( ) throws JposException {
		return m_Rows;
	}
	public void clearDescriptors( ) throws JposException { 
		return; }
	
	public void clearText( ) throws JposException {
			if(!m_Opened)
				throw new JposException(JposConst.JPOS_E_CLOSED);
			
			if(!m_Claimed)
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
			
			if(!m_Enabled)
				throw new JposException(JposConst.JPOS_E_DISABLED);
			
			if(send("\u000c")!=0)
				throw new JposException(JposConst.JPOS_E_FAILURE);
			
			m_CursorColumn = m_CursorRow = 0;
	}
	
	public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, 
			int windowHeight, int windowWidth) throws JposException {
		return; }	
	public void destroyWindow( ) throws JposException {
		return; }
	
	public void displayText(String data, int attr) throws JposException {
		
		int x;
		int length;
		byte[] cx = {0, 0, 0, 0, 0};
		byte[] cy = {0, 0, 0, 0, 0};
		
		
		
	if(!m_Opened)	
		throw new JposException(JposConst.JPOS_E_CLOSED);
	if(!m_Claimed)
		throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
	if(!m_Enabled)
		throw new JposException(JposConst.JPOS_E_DISABLED);

	if(pd76_f) { //pd
		cy[3] = (byte)0x1f;
		cx[3] = (byte)0x1f;
		cy[4] = (byte)0x66;
		cx[4] = (byte)0x66;
	}
	
	if(send(lang)!=0)
		throw new JposException(JposConst.JPOS_E_FAILURE);
		 	
	if(d_f)System.err.println(" ld --- displayText: "+attr);
	
	if(m_DeviceBrightness != 0) {
		// 1 = blink, 0 = normal
		if(attr == 1) {		
			if(send("\u001fE\u0014")!=0)
				throw new JposException(JposConst.JPOS_E_FAILURE);	
		}
		else if(attr == 0) {	
			if(send("\u001fE\u0000")!=0)
				throw new JposException(JposConst.JPOS_E_FAILURE);		
					if(pd302_f)
						send("");
		}	
	}	
			
	if(send(curoff)!=0)
		throw new JposException(JposConst.JPOS_E_FAILURE);
				
	String cursorPos ="\u001f$";
			if(pd76_f) {
				cursorPos =cursorPos+ (char)(m_CursorColumn);
				cursorPos =cursorPos+ (char)(m_CursorRow);
			}
			else {
				cursorPos =cursorPos+ (char)(m_CursorColumn+1);
				cursorPos =cursorPos+ (char)(m_CursorRow+1);
			} 
					
			if(send(cursorPos)!=0)
				throw new JposException(JposConst.JPOS_E_FAILURE);
			byte[] tx = PortObj.s2ba(data);
			
			if(d_f) {
				System.err.println(" LD --- data.bytes ");
				x=0;
				while(x<tx.length) {
					System.err.print(" "+Integer.toString(((int)tx[x]&0xff)+0x100,16).substring(1)); 
					x++;
				}	
				System.err.println("");
			}
			
			
			
			if(jp_f) send(tx);	//jp
			else send( data ); 
			if(jp_f)
			length = tx.length;
			else 
				length = data.length();
			x = 0; 
			while(x < length && m_CursorUpdate ) {
				m_CursorColumn ++;
				if(m_CursorColumn >= m_Columns) {
					m_CursorColumn = 0;
					m_CursorRow ++;
				}
				if(m_CursorRow >= m_Rows)
					m_CursorRow = 1;
				x++;
			}	
	}
	
	public void displayTextAt(int row, int column, String data, int attr) throws JposException {
		m_CursorColumn = column; m_CursorRow = row;
		displayText(data,attr);
	} 
	
	public void refreshWindow(int window) throws JposException { }
	
	public void scrollText(int direction, int units) throws JposException { 
		return;	}
	public void setDescriptor(int descriptor, int attr) throws JposException {
		return;
	}
	
	//Converted PowerReportingType = 0
	public int getCapPowerReporting( ) throws JposException {	return JposConst.JPOS_PR_NONE; }
	public int getPowerNotify( ) throws JposException {	return JposConst.JPOS_PN_DISABLED; }
	public void setPowerNotify(int value) throws JposException { 
		return;
	}
	public int getPowerState( ) throws JposException {
		return JposConst.JPOS_PS_UNKNOWN;
	}
	
	public boolean getCapBlinkRate( ) throws JposException {
		if(pd76_f)
			return false; 	
		else
			return true; 	
	}
	 public int getCapCursorType( ) throws JposException { return 0;}
	
	 public boolean getCapCustomGlyph( ) throws JposException { return false; }
	 public int getCapReadBack( ) throws JposException {  return 0;	}
	 public int getCapReverse( ) throws JposException { 
		 if(pd76_f)
			 return LineDisplayConst.DISP_CR_REVERSEEACH; 
		 else
			 return LineDisplayConst.DISP_CR_NONE; 
	 }
	 public int getBlinkRate( ) throws JposException { return m_BlinkRate; }
	 
	 public void setBlinkRate(int value) throws JposException { 
		 if ( value < 0 )
	         		throw new JposException(JposConst.JPOS_E_ILLEGAL);
		 
		 if(pd76_f)
			 return;
		 
		  m_BlinkRate = value;
		  send(("\u001fE")+(char)value);
		  if(value == 0){
			  if(pd302_f)send("");
		  }

	}
	
	public int getCursorType( ) throws JposException {
		return 0;
	 }
	
	public void setCursorType(int value) throws JposException {
		
		 }
	
	public String getCustomGlyphList( ) throws JposException { return ""; }
	public int getGlyphHeight( ) throws JposException { return 0; }
	public int getGlyphWidth( ) throws JposException { return 0;	}
	public void defineGlyph(int code , byte[] glyph  ) throws JposException { return; }
	public void readCharacterAtCursor(int[] glyphCode) throws JposException { glyphCode[0] = 0; }
	public boolean getCapBitmap( ) throws JposException { return false; }
	public boolean getCapScreenMode( ) throws JposException { return false; }
	public boolean getCapMapCharacterSet( ) throws JposException { return false; }
	public boolean getMapCharacterSet( ) throws JposException { return false; }
	public void setMapCharacterSet(boolean value) throws JposException { return; }
	public int getMaximumX( ) throws JposException { return 0; }
	public int getMaximumY( ) throws JposException { return 0; }
	public int getScreenMode( ) throws JposException { return 0; }
	public void setScreenMode(int value) throws JposException { return; }
	public String getScreenModeList( ) throws JposException { return ""; }
	
	public void displayBitmap(String filename , int displayModex, int width, int alignment) throws JposException { return; }
	public void setBitmap(int nameidx , String filename , int width , int alignmentx, int displayModex) throws JposException { return; }


}
