/*
 * Runs a background thread that sends a printer service's queued data to the port. Each pass of
 * the loop, while PortObj.stop_w[pNum] is false and a printer service is attached, it writes the
 * next item with wComm. When wComm returns 0, it fires an OutputCompleteEvent with that item's ID
 * and advances the queue. When the queue is empty it calls rmPrn instead. setsvo and clrsvo attach
 * and detach services through the pp_f and cr_f flags. The constructor starts the thread at once,
 * and po.start(2) and po.stop(2) bracket the loop.
 */
package braverex.jpos;

import java.io.File;

import jpos.events.OutputCompleteEvent;

class PpWrite implements Runnable {

	volatile boolean pp_f;
	volatile boolean cr_f;
	volatile PpService ppso;
	volatile CrService crso;
	PortObj po;
	Thread wThread;
	boolean d_f;
	String ss;
	int pNum;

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
	public PpWrite() {
		if (new File("jpos.log").exists())
			d_f = true;

		if (d_f)
			System.err.println(" w --- PpWrite cntr (don't use this one) ");
	}

//-------------------------------------------------------------------------------------------------
	public PpWrite(PortObj po, PpService ppso) {
		if (new File("jpos.log").exists())
			d_f = true;

		this.po = po;
		this.ppso = ppso;
		// This constructor never sets crso, so cr_f stays false until setsvo supplies a cash
		// drawer service.
		if (ppso != null)
			pp_f = true;
		pNum = this.po.pNum;

		ThreadGroup g0 = Thread.currentThread().getThreadGroup();
		if (d_f)
			System.err.println(" w --- " + g0.getName());
		if (d_f)
			System.err.println(" w --- PpWrite starting... " + pNum + ", " + ppso);
		wThread = new Thread(this);
		wThread.start();
	}

//-------------------------------------------------------------------------------------------------
	public void run() {
		int nn = 0;

		po.start(2);
		if (d_f)
			System.err.println(" w --- PpWrite running... " + ppso);

		// The try wraps the whole loop, so any exception ends writing for good, and the thread
		// then reaches po.stop(2).
		try {
			while (!PortObj.stop_w[pNum]) {
				if (pp_f && ppso != null) {
					// pp_f is checked again before each step because clrsvo can clear it from
					// another thread partway through a pass.
					if (pp_f && ppso.dl.hasMore()) {
						// A nonzero result skips the event and next(), so the same item is tried
						// again on a later pass, 20 ms later.
						if (pp_f && ppso.wComm(ppso.dl.getData()) == 0) {
							if (pp_f)
								ppso.ecb.fireOutputCompleteEvent(new OutputCompleteEvent(ppso, ppso.dl.getID()));
							if (pp_f)
								ss = String.valueOf(ppso.dl.next());
						}
						if (d_f)
							System.err.println(" w --- next idx " + ss + "  " + this.toString());
					} else if (pp_f)
						ppso.dl.rmPrn();
					Thread.sleep(20);
				} else
					Thread.sleep(20);
			}
		} catch (Exception e) {
			System.err.println(" PpWrite running error! " + e);
		}

		po.stop(2);
		if (d_f)
			System.err.println(" w --- PpWrite closed! ");
	}
}
//-------------------------------------------------------------------------------------------------
