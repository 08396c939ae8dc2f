package braverex.jpos;

import java.awt.Toolkit;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashDrawerService17;
import jpos.services.EventCallbacks;

/**
 * Cash Drawer Service
 * 
 * @see jpos.services.CashDrawerService17
 *  
 */
public class CrService extends DeviceService
  implements  CashDrawerService17 {
  boolean[] m_run       = new boolean[32];
  boolean   m_crOpen    = false;
  int       m_ErrorLevel;
  int       m_ErrorStation;
  int       m_ResultCode;
  int       m_ResultCodeExtended;
  String    m_ErrorString;
  String    m_opCode;

  // BRAVEREX PP CR --- CR printer connection control
  boolean   m_ppcr;
  PortObj   po;

  /**
   * Default Constructor, does nothing 
   * */
  public CrService() {
    super();
    if (d_f) System.err.println(""+this.toString());
  }

  void initvar() {
    m_Claimed           = false;      // DeviceService
    m_Enabled           = false;      // DeviceService
    m_Freezed           = false;      // DeviceService
    m_Health            = "Good!";    // DeviceService
    m_ResultCode        = JposConst.JPOS_E_NOTCLAIMED;
    m_ResultCodeExtended= 0;
    m_State             = JposConst.JPOS_S_IDLE;            // DeviceService
    m_ErrorLevel        = JposConst.JPOS_SUCCESS;
    m_ErrorStation      = JposConst.JPOS_SUCCESS;
    m_ErrorString       = "";
    m_crOpen            = false;
  }
  // BraveRex jpos device specified

  public String getDeviceServiceDescription() throws JposException {
    return "Braverex JavaPOS CR Service";
  }

  public int getDeviceServiceVersion() throws JposException {
    return 1007000;
  }

  public String getPhysicalDeviceDescription() throws JposException {
    return "Braverex Cash Drawer";
  }

  public String getPhysicalDeviceName() throws JposException {
    return "";
  }

  public boolean getFreezeEvents() throws JposException {
    return m_Freezed;
  }

  public void setFreezeEvents( boolean s) throws JposException {
    m_Freezed = s;
  }

  public void open(String logicalName, EventCallbacks ecb)
  throws JposException {
    String openCode="";
    if(d_f) System.err.println(" cr --- in open: "+this.toString());
    if(m_Opened) return;
    super.open(logicalName, ecb);
    // BRAVEREX PP CR ---
    try {
      openCode = (String ) jposEntry.getPropertyValue("openCode");
    } catch (Exception ee) { System.err.println(" cr --- get(openCode) error!"); }
    if(d_f) System.err.println(" cr --- openCode: "+openCode);
    if(openCode != null && openCode.length()>=1) {
      if(openCode.equalsIgnoreCase("PP1")) {
        m_opCode="\u001bp\u0000\u0019\u0032";
      } else if(openCode.equalsIgnoreCase("PP2")) {
        m_opCode="\u001bp\u0001\u0019\u0032";
      } else if(openCode.equalsIgnoreCase("RT1")) {
        m_opCode="\u0010\u0014\u0001\u0000\u0001";
      } else if(openCode.equalsIgnoreCase("RT2")) {
        m_opCode="\u0010\u0014\u0001\u0001\u0001";
      } else {
        m_opCode=openCode;
      }
    } else { m_opCode="\u0007"; }

    if( m_opCode.length()>1) m_ppcr=true;
    else                     m_ppcr=false;
    initvar();
    this.ecb=ecb;
    m_Opened=true;
  } // open

  public void claim(int timeout) throws JposException {
    int rc=1;
    if(!m_Opened) throw new JposException(JposConst.JPOS_E_CLOSED);
    if(m_Claimed) return;
    if(d_f) System.err.println(" cr --- in claim : "+this+", "+timeout);

    // BRAVEREX PP CR --- init PortObj class for CR.
    po=new PortObj(null, this, m_port, m_baud, m_mode);
    po.open(2); // for CR
    if(po.error()) {
      throw new JposException(JposConst.JPOS_E_TIMEOUT);
    }

    po.startAll();  // DeviceService
    if(!po.m_usb) {
      int tout=0;
      while(rc!=0 && (tout<=timeout || timeout==JposConst.JPOS_FOREVER)) {
        rc=po.wComm("\u001da\u000f", 1);
        tout+=100;
      } // while
    } else 
      rc=0;
    m_Claimed=true;      // DeviceService
    if(rc!=0) {
      if(d_f) System.err.println(" cr --- claim failed: "+rc);
      release();
      throw new JposException(JposConst.JPOS_E_TIMEOUT);
    }
  } // claim

  public void close() throws JposException {
    if(d_f) System.err.println(" cr --- in close : "+this.toString());
    if(m_Claimed) release();

    m_Opened=false;
    if(d_f) System.err.println(" cr --- closed : "+this.toString());
    return;
  } // close

  public void checkHealth(int level) throws JposException {
    if(!m_Opened) throw new JposException(JposConst.JPOS_E_CLOSED);
    if(!m_Claimed) throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(!m_Enabled) throw new JposException(JposConst.JPOS_E_DISABLED);
  } // checkHealth

  public void release() throws JposException {
    if(!m_Claimed) throw new JposException(JposConst.JPOS_E_ILLEGAL);
    if(d_f) System.err.println(" cr --- in release : "+this);
    // BRAVEREX PP CR ---
    if(!po.m_usb) {
      po.wComm("\u001da\u0000", 1);
    }

    po.stopAll(2);
    po.close(2);

    initvar();
    if(d_f) System.err.println(" cr --- released! ");
  } // release

  public void directIO(int command, int[] data, Object object)
      throws JposException {
      if(d_f) System.err.println(" cr --- in directIO : "+command+", "+this);
      return;
  }


  // BRAVEREX PP CR ---
  boolean isCrOpen() {
    if(m_ppcr && m_Claimed) {
      if(!po.m_usb) {
          po.wComm("\u001dr\u0002", 1);
          DeviceService.waitx(500);
      }
    }
    return m_crOpen;
  } // isCrOpen
 
  // CashDrawerService17

  public boolean getCapStatus() throws JposException {
    return true;
  }

  public boolean getDrawerOpened() throws JposException {
      return isCrOpen();
  } // getDrawerOpened

  public void openDrawer() throws JposException {
    int rc;
    if(d_f) System.err.println(" cr --- openDrawer: "+m_opCode);
    if(!m_Claimed) throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
    if(po.m_usb) {
      try {
        rc=(int)po.openUsbDrawer(Long.parseLong(m_opCode));
      } catch (NumberFormatException ne) { rc=1; }
    } else {
      rc=po.wComm(m_opCode, 1);
    }
    if(rc != 0) throw new JposException(JposConst.JPOS_E_FAILURE);
  } // openDrawer

  public void waitForDrawerClose(int beepTime, int beepFrequency,
   int beepDuration, int repeatWaitTime)   throws JposException {
    long t0=System.currentTimeMillis();
    while(System.currentTimeMillis()-t0 < beepTime) {
      if(!isCrOpen()) return;
      DeviceService.waitx(200);
    }
    int nn=0;
    while(nn < 5 && isCrOpen()) {
      if(m_text) System.out.print("\u0007");
      else       Toolkit.getDefaultToolkit().beep();
      DeviceService.waitx(repeatWaitTime);
      nn++;
    }
  } // waitForDrawerClose

  public int getCapPowerReporting() throws JposException {
    return JposConst.JPOS_PR_NONE;
  }

  public int getPowerNotify() throws JposException {
    return JposConst.JPOS_PN_DISABLED;
  }

  public void setPowerNotify(int powerNotification)
  throws JposException {
  }

  public int getPowerState() throws JposException {
    return 0;
  }

  public boolean getCapStatusMultiDrawerDetect() throws JposException {
    return false;
  }

}  // CrService
