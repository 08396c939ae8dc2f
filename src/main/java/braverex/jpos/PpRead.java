package braverex.jpos;

import java.io.File;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;

class PpRead implements Runnable {

	volatile boolean pp_f;
	volatile boolean cr_f;
	volatile PpService ppso;
	volatile CrService crso;
	PortObj po;
	Thread rThread;
	boolean d_f;
	boolean ppChanged, crChanged, m_error, m_cro, linux_f;
	int pNum;
	byte[] ppLast = { 0, 1, 0, 0 };
	byte[] crLast = { 0, 1, 0, 0 };

//-------------------------------------------------------------------------------------------------
	boolean isInUse() {
		if (pp_f || cr_f)
			return true;
		else
			return false;
	}

//-------------------------------------------------------------------------------------------------
	void setsvo(PpService ppso, CrService crso) {
		if (ppso != null) {
			this.ppso = ppso;
			pp_f = true;
		}
		if (crso != null) {
			this.crso = crso;
			cr_f = true;
		}
	}

	void clrsvo(boolean clearPp, boolean clearCr) {
		if (clearPp)
			pp_f = false;
		if (clearCr)
			cr_f = false;
		DeviceService.waitx(200);
	}

//-------------------------------------------------------------------------------------------------
	public PpRead() {
		if (new File("jpos.log").exists())
			d_f = true;

		if (d_f)
			System.err.println(" pr --- PpRead cntr (don't use this one) ");
	}

//-------------------------------------------------------------------------------------------------
	public PpRead(PortObj po, PpService ppso, CrService crso) {
		if (new File("jpos.log").exists())
			d_f = true;

		this.po = po;
		this.ppso = ppso;
		this.crso = crso;
		if (ppso != null)
			pp_f = true;
		if (crso != null)
			cr_f = true;
		pNum = this.po.pNum;
		linux_f = false;

		ThreadGroup g0 = Thread.currentThread().getThreadGroup();
		if (d_f)
			System.err.println(" pr --- group: " + g0.getName());
		if (d_f)
			System.err.println(" pr --- PpRead starting... " + pNum);
		rThread = new Thread(this);
		rThread.start();
	}

	//-------------------------------------------------------------------------------------------------
	void setlx(boolean linux_f) {
		if (d_f)
			System.err.println(" pr --- in setlx: " + linux_f);
		this.linux_f = linux_f;
	}

	//-------------------------------------------------------------------------------------------------
	// fires a drawer status event only when the open state changes
	void fireCRO(boolean open) {
		if (d_f && open != m_cro)
			System.err.println(" pr ---> in fireCRO: " + open + ", " + cr_f +", "+ crso);
		if (cr_f && crso != null) {
			if (open && !m_cro) {
				crso.m_crOpen = true;
				crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWEROPEN));
			}
			else if (!open && m_cro) {
				crso.m_crOpen = false;
				crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWERCLOSED));
			}
			m_cro = open;
		}
	}

	//-------------------------------------------------------------------------------------------------
	// compares the 4-byte status against the last one and fires events for changed bits
	void fireSUE(byte[] buf) {
		if (d_f)
			System.err.println(" pr ---> in fireSUE: " + pp_f +", "+ ppso +", "+ cr_f +", "+ crso);
		if (cr_f && crso != null && ((buf[0] & 0x4) == 4)) {
			if (((crLast[0] & 0x4) != 4) || (crLast[1] != 0)) {
				crso.m_crOpen = false;
				crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWERCLOSED));
				crChanged = true;
			}
		}
		if (cr_f && crso != null && ((buf[0] & 0x4) != 4)) {
			if (((crLast[0] & 0x4) == 4) || (crLast[1] != 0)) {
				crso.m_crOpen = true;
				crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWEROPEN));
				crChanged = true;
			}
		}
		if (crChanged) {
			crLast[0] = buf[0];
			crLast[2] = buf[2];
			crLast[1] = 0;
			crChanged = false;
		}
		if (pp_f && ppso != null && ((buf[0] & 0x20) != 0)) {
			if (((ppLast[0] & 0x20) == 0) || (ppLast[1] != 0)) {
				ppso.m_CoverOpen = true;
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_COVER_OPEN));
				ppChanged = true;
			}
		}
		if (pp_f && ppso != null && ((buf[0] & 0x20) == 0)) {
			if (((ppLast[0] & 0x20) != 0) || (ppLast[1] != 0)) {
				ppso.m_CoverOpen = false;
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_COVER_OK));
				ppChanged = true;
			}
		}
		if (pp_f && ppso != null && ((buf[2] & 0x3) != 0)) {
			if (((ppLast[2] & 0x3) == 0) || (ppLast[1] != 0)) {
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
				ppChanged = true;
			}
		}
		if (pp_f && ppso != null && ((buf[2] & 0xC) != 0)) {
			if (((ppLast[2] & 0xC) == 0) || (ppLast[1] != 0)) {
				ppso.m_RecEmpty = true;
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_EMPTY));
				ppChanged = true;
			}
		}
		if (pp_f && ppso != null && ((buf[2] & 0xF) == 0)) {
			if (((ppLast[2] & 0xF) != 0) || (ppLast[1] != 0)) {
				ppso.m_RecEmpty = false;
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_PAPEROK));
				ppChanged = true;
			}
		}
		if (ppChanged) {
			ppLast[0] = buf[0];
			ppLast[2] = buf[2];
			ppLast[1] = 0;
			ppChanged = false;
		}
	}

//-------------------------------------------------------------------------------------------------
	public void run() {
		int nob = 0;
		byte[] buf = new byte[4];

		po.start(1);
		if (d_f)
			System.err.println(" pr --- PpRead running... " + pNum + ", " + PortObj.stop_r[pNum]);

		while (!PortObj.stop_r[pNum]) {
			try {

			if (pp_f && ppso != null && (pNum < 30)) {
				if (!PortObj.sp[pNum].sigDSR()) { //offline
					m_error = true;
					ppso.m_State = JposConst.JPOS_S_BUSY;
				} else {
					if (m_error) {
						m_error = false;
						ppso.m_State = JposConst.JPOS_S_IDLE;
						ppso.wComm("\u001da\u000f" + "\u001da\u000f"); // re-send status setup after recovery
						if (d_f)
							System.err.println(" pr --- printer ready ");
					}
				}
			}
			PortObj.gsn_g = false;
			while (!PortObj.stop_r[pNum] && PortObj.gsn_f) {
				PortObj.gsn_g = true;
				Thread.sleep(100);
			}

			if (pNum < 30) {
				if (cr_f && crso != null && crso.m_opCode.length() == 1) {
					while (cr_f && crso != null && crso.m_Freezed) {
						Thread.sleep(100);
					}
					if (PortObj.sp[pNum].sigRing())
						fireCRO(false);
					else
						fireCRO(true);
				}
				if (pp_f || cr_f && crso.m_opCode.length() > 1) {
					if (PortObj.sis[pNum].available() > 0) {
						synchronized (PortObj.sis[pNum]) {
							nob = PortObj.sis[pNum].read(buf);
							if (d_f)
								System.err.println(" pr --- nob,buf[0,2]: " + nob + ", " + buf[0] + ", " + buf[2]);
						}
					}
				}
			} else {
				nob = linux_f ? 0 : po.rComm(buf);
				if (d_f && nob > 0)
					System.err.println(" pr --- nob,buf[]: " + nob + ", " + buf[0] + " " + buf[1] + " " + buf[2] + " " + buf[3]);
			}
			if (pp_f || cr_f && crso.m_opCode.length() > 1) {
				while (pp_f && ppso != null && ppso.m_Freezed) {
					Thread.sleep(100);
				}
				while (cr_f && crso != null && crso.m_Freezed) {
					Thread.sleep(100);
				}
				if (nob == 4)
					fireSUE(buf);
				else if (nob == 1) {
					if ((buf[0] & 0x1) == 0x1)
						fireCRO(false);
					else
						fireCRO(true);
				} else if (nob > 0)
					System.err.println(" pr --- data?: " + nob + " = " + new String(buf));
			}
			Thread.sleep(50);
			} catch (Exception e) {
				StackTraceElement[] stack = e.getStackTrace();
				System.err.println(" PpRead run error! " + pNum + ": " + e + "\n " + (stack.length > 1 ? stack[0] + " " + stack[1] : ""));
				DeviceService.waitx(50);
			}
		}

		if (d_f)
			System.err.println(" pr --- PpRead closing... " + pNum);
		po.stop(1);
		if (d_f)
			System.err.println(" pr --- PpRead closed! " + pNum);
	}
}
//-------------------------------------------------------------------------------------------------
