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
    
    boolean uu_f;
    boolean vv_f;
    boolean m_error;
	
    /**
     * These hold the last reported status bytes for ppso (uu) and crso (vv); only indexes 0 and 2
     * hold status. Index 1 starts at 1 so that the first fireSUE call reports the current state,
     * and it is set to 0 after the first update.
     */
    byte uu[] = {(byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00};
    byte vv[] = {(byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00};
    
    public CrRead()
    {
	File f0 = new File("jpos.log");
	if( f0.exists() )
	    d_f=true;
	if( d_f )
	    System.err.println(" r --- CrRead cntr (don't use this one) ");
    }

    public CrRead(PortObj p0, CrService o0)
    {
	File f0 = new File("jpos.log");
	if( f0.exists() )
	    d_f=true;
	po = p0;
	crso = o0;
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

    void setsvo(PpService o0, CrService o1)
    {
	if( o0!=null )
        {
	    ppso = o0;
	    pp_f = true;
        }
	if( o1!=null )
        {
	    crso = o1;
	    cr_f = true;
        }
	return;
    }
    

    /**
     * The run loop never reads these flags, but fireBRO and fireSUE do, so clearing cr_f stops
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
    void fireBRO(boolean ff)
    {
        if( d_f )
        System.err.println(" ---> in fireBRO: "+ff+", "+cr_f+", "+crso);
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
	if( cr_f==true && crso!=null && (inb[0]&0x04)==0x04 && ((vv[0]&0x04)!=0x04 || vv[1]!=0) )
	{
	    crso.m_crOpen = false;
	    crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWERCLOSED));
	    vv_f = true;
	}

	if( cr_f==true && crso!=null && (inb[0]&0x04)!=0x04 && ((vv[0]&0x04)==0x04 || vv[1]!=0) )
	{
	    crso.m_crOpen = true;
	    crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso, CashDrawerConst.CASH_SUE_DRAWEROPEN));
	    vv_f = true;
	}
	
        if( vv_f )
		{
		    vv[0] = inb[0];
		    vv[2] = inb[2];
                    vv[1] = 0;
		    vv_f = false;
		}

        //Check for PRESENT cover open/release
        //
	if( pp_f==true && ppso!=null && (inb[0]&0x20)!=0 && ((uu[0]&0x20)==0 || uu[1]!=0) )
	{
		ppso.m_CoverOpen = true;
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_COVER_OPEN));
		uu_f = true;
	}

	// Issue cover OK
	if( pp_f==true && ppso!=null && (inb[0]&0x20)==0 && ((uu[0]&0x20)!=0 || uu[1]!=0) )
	{
		ppso.m_CoverOpen = false;
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_COVER_OK));
		uu_f = true;
	}

	// Several of these checks can fire in one call, all compared against the same uu bytes,
	// because uu is updated only after every check.
	if( pp_f==true && ppso!=null &&  (inb[2]&0x03)!=0 && ((uu[2]&0x03)==0 || uu[1]!=0) )
	{
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
		uu_f = true;
	}
        
    	if( pp_f==true && ppso!=null &&  (inb[2]&0x0C)!=0 && ((uu[2]&0x0C)==0 || uu[1]!=0) )
	{
		ppso.m_RecEmpty = true;
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_EMPTY));
		uu_f = true;
	}

	if( pp_f==true && ppso!=null &&  (inb[2]&0x0F)==0 && ((uu[2]&0x0F)!=0 || uu[1]!=0) )
	{
		ppso.m_RecEmpty = false;
		ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(ppso, POSPrinterConst.PTR_SUE_REC_PAPEROK));
		uu_f = true;
	}

        // uu changes only when some event fired, so readings that fire nothing keep the old
        // baseline.
        if( uu_f )
		{
                    uu[0] = inb[0];
                    uu[2] = inb[2];
                    uu[1] = 0;
                    uu_f = false;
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
                fireBRO(false);
              }
              else {
                fireBRO(true);
              }
              lastResult = x1;
            }

            Thread.sleep(200);
          }
          catch(Exception e)
          {
            StackTraceElement[] ste0 = e.getStackTrace();
            System.err.println(" CrRead run error! "+pNum+": "+e+"\n "+(ste0.length>1 ? ste0[0]+" "+ste0[1] : ""));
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
