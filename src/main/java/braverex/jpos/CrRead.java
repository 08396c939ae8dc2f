/*
 * Polls a cash drawer's state on a background thread and reports each change to CrService as a
 * status update event, while updating crso.m_crOpen. The constructor starts the thread at once.
 * run wraps its loop in po.start(1) and po.stop(1), and the loop ends when po.stop_u is set for
 * this port. fireSUE turns status bytes into drawer events for crso and into cover and paper
 * events for ppso; cr_f and pp_f decide which service gets events.
 */
package braverex.jpos;

import java.io.File;

import jpos.CashDrawerConst;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;

class CrRead implements Runnable
{
    Thread rThread;
    boolean d_f = false;
    
    PortObj po;
    int pNum;
    
    volatile boolean pp_f;
    volatile boolean cr_f;
    
    volatile PpService ppso;
    volatile CrService crso;
    
    boolean ppChanged;
    boolean crChanged;
    boolean m_error;
	
    /**
     * These hold the last reported status bytes for ppso and crso; only indexes 0 and 2
     * hold status. Index 1 starts at 1 so that the first fireSUE call reports the current state,
     * and it is set to 0 after the first update.
     */
    byte ppLast[] = {(byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00};
    byte crLast[] = {(byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00};
    
    public CrRead()
    {
	File f0 = new File("jpos.log");
	if( f0.exists() )
	    d_f=true;
	if( d_f )
	    System.err.println(" r --- CrRead cntr (don't use this one) ");
    }

    public CrRead(PortObj port, CrService service)
    {
	File f0 = new File("jpos.log");
	if( f0.exists() )
	    d_f=true;
	po = port;
	crso = service;
	if( crso!=null )
	    cr_f=true;
	else
	    cr_f=false;
	pNum=po.pNum;
	ThreadGroup tg0=Thread.currentThread().getThreadGroup();
	if( d_f )
	    System.err.println(" r --- group: "+tg0.getName());
	if( d_f )
	    System.err.println(" r --- CrRead starting... "+pNum);
	rThread=new Thread(this);
	rThread.start();
	return;
    }

    boolean isInUse()
    {
	if( cr_f==false )
	    return false;
	else
	    return true;
    }

    void setsvo(PpService pp, CrService cr)
    {
	if( pp!=null )
        {
	    ppso = pp;
	    pp_f = true;
        }
	if( cr!=null )
        {
	    crso = cr;
	    cr_f = true;
        }
	return;
    }
    

    /**
     * The run loop never reads these flags, but fireCRO and fireSUE do, so clearing cr_f stops
     * drawer events at once.
     */
    void clrsvo(boolean pp, boolean cr)
    {
        if( pp==true )
	    pp_f = false;
	if( cr==true )
    	    cr_f = false;
        DeviceService.waitx(200);
	return;
    }
    
    //
    //Fire drawer open/closed status
    //
    void fireCRO(boolean ff)
    {
        if( d_f )
        System.err.println(" ---> in fireCRO: "+ff+", "+cr_f+", "+crso);
	if( cr_f==true && crso!=null )
	{
	    if( ff==true )
	    {
		crso.m_crOpen = true;
		crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWEROPEN));
	    }
	    else
	    {
		crso.m_crOpen = false;
		crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWERCLOSED));
	    }
	}
	return;
    }

    //
    //Fire status update events from status bytes
    //
    void fireSUE(byte inb[])
    {
        // inb must hold at least three bytes; only inb[0] and inb[2] are read.
        if( d_f )
        System.err.println(" ---> in fireSUE: "+pp_f+", "+ppso+", "+cr_f+", "+crso);

	//Check for DRAWER release/open
        //
	if( cr_f==true && crso!=null && (inb[0]&0x04)==0x04 && ((crLast[0]&0x04)!=0x04 || crLast[1]!=0) )
	{
	    crso.m_crOpen = false;
	    crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWERCLOSED));
	    crChanged = true;
	}

	if( cr_f==true && crso!=null && (inb[0]&0x04)!=0x04 && ((crLast[0]&0x04)==0x04 || crLast[1]!=0) )
	{
	    crso.m_crOpen = true;
	    crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWEROPEN));
	    crChanged = true;
	}
	
        if( crChanged )
		{
		    crLast[0] = inb[0];
		    crLast[2] = inb[2];
                    crLast[1] = 0;
		    crChanged = false;
		}

        //Check for PRESENT cover open/release
        //
	if( pp_f==true && ppso!=null && (inb[0]&0x20)!=0 && ((ppLast[0]&0x20)==0 || ppLast[1]!=0) )
	{
		ppso.m_CoverOpen = true;
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_COVER_OPEN));
		ppChanged = true;
	}

	// Issue cover OK
	if( pp_f==true && ppso!=null && (inb[0]&0x20)==0 && ((ppLast[0]&0x20)!=0 || ppLast[1]!=0) )
	{
		ppso.m_CoverOpen = false;
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_COVER_OK));
		ppChanged = true;
	}

	// Several of these checks can fire in one call, all compared against the same ppLast bytes,
	// because ppLast is updated only after every check.
	if( pp_f==true && ppso!=null &&  (inb[2]&0x03)!=0 && ((ppLast[2]&0x03)==0 || ppLast[1]!=0) )
	{
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
		ppChanged = true;
	}
        
    	if( pp_f==true && ppso!=null &&  (inb[2]&0x0C)!=0 && ((ppLast[2]&0x0C)==0 || ppLast[1]!=0) )
	{
		ppso.m_RecEmpty = true;
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_EMPTY));
		ppChanged = true;
	}

	if( pp_f==true && ppso!=null &&  (inb[2]&0x0F)==0 && ((ppLast[2]&0x0F)!=0 || ppLast[1]!=0) )
	{
		ppso.m_RecEmpty = false;
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_PAPEROK));
		ppChanged = true;
	}

        // ppLast changes only when some event fired, so readings that fire nothing keep the old
        // baseline.
        if( ppChanged )
		{
                    ppLast[0] = inb[0];
                    ppLast[2] = inb[2];
                    ppLast[1] = 0;
                    ppChanged = false;
		}
	return;
    }
    
    //
    //Thread run code
    //
    public void run()
    {
        // Starts at a value that no masked reading (0 or 1) can equal, so the first poll always
        // fires an event.
        long lastResult = 0x37;

        po.start( 1 );

        if( d_f )
            System.err.println(" r --- CrRead running... "+pNum);

        while( po.stop_u[pNum]==false )
        {
          try {
            // The state is read with crso.m_opCode parsed as a long; if the parse fails or crso is
            // null, the exception is logged by the catch below.
            long x0 = po.getUsbDrawerState(
                Long.parseLong(crso.m_opCode) );
            long x1 = x0 & 0x01;
            if (x1 != lastResult) {
              //Bit 0 set: drawer closed
              if (x1 == 0x01) {
                fireCRO(false);
              }
              else {
                fireCRO(true);
              }
              lastResult = x1;
            }

            Thread.sleep(200);
          }
          catch(Exception e)
          {
            StackTraceElement[] stack = e.getStackTrace();
            System.err.println(" CrRead run error! "+pNum+": "+e+"\n "+(stack.length>1 ? stack[0]+" "+stack[1] : ""));
            DeviceService.waitx(200);
          }
        }
        
        if( d_f )
            System.err.println(" r --- CrRead closing... "+pNum);
        po.stop( 1 );
        if( d_f )
            System.err.println(" r --- CrRead closed! "+pNum);
	
    }
}
