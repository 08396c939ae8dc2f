/*
 * Runs a background thread that polls one port's input stream for scanner data, gathers bytes up
 * to a carriage return, and passes each line to BrService.addQue. The constructor starts the
 * thread at once, and run wraps its loop in po.start(1) and po.stop(1). The loop ends when clrsvo
 * clears br_f or when po.stop_r is set for this port. Tracing to stderr is on only when a file
 * named jpos.log exists in the working directory.
 */
package braverex.jpos;

import java.io.File;

class BrRead implements Runnable
{
    Thread rThread;
    boolean d_f = false;
    boolean m_error;
    
    PortObj po;
    int pNum;
    
    /**
     * Written by other threads through setsvo and clrsvo and read on every pass of the run loop,
     * so it is volatile.
     */
    volatile boolean br_f;
    
    volatile BrService brso;
    
    //
    //Constructor (don't use this one)
    //
    public BrRead()
    {
        File f0 = new File("jpos.log");
        if( f0.exists() )
        {
            d_f=true;
        }
        if( d_f )
            System.err.println(" r --- BrRead cntr (don't use this one) ");
    }

    //
    //Constructor (BrRead)
    //
    public BrRead(PortObj port, BrService service)
    {
        File f0 = new File("jpos.log");
        if( f0.exists() )
            d_f=true;
        po=port;
        brso=service;
        if( brso!=null )
            br_f=true;
        else
            br_f=false;
        // pNum must be set before the thread starts, because run uses it to index po.stop_r and
        // po.sis.
        pNum=po.pNum;
        ThreadGroup tg0=Thread.currentThread().getThreadGroup();
        if( d_f )
            System.err.println(" r --- group: "+tg0.getName());
        if( d_f )
            System.err.println(" r --- BrRead starting... "+pNum+", "+br_f);
        rThread=new Thread(this);
        rThread.start();
        return;
    }

    boolean isInUse()
    {
        if( br_f==false )
            return false;
        else
            return true;
    }

    boolean isError()
    {
        return m_error;
    }

    void setsvo()
    {
        br_f=true;
    }

    void clrsvo()
    {
        br_f=false;
        DeviceService.waitx(200);
    }
    
    //
    // Thread run
    //
    public void run()
    {
        int nob;
        int ii,idx;
        byte[] buf = new byte[64];
        byte[] b = new byte[2];

        po.start( 1 );
        if( d_f )
            System.err.println(" r --- BrRead running... "+pNum+", "+po.stop_r[pNum]);

	//Clear buf
	for(ii=0; ii<64; ii++)
	    buf[ii]=0;

        //
        //Loop for reading keys
        //
        while( br_f==true && po.stop_r[pNum]==false )
        {
          try {
                nob=0;   //key data byte num
                // When pNum is 30 or more, nob stays 0 and each pass only sleeps until the thread
                // is stopped.
                if( br_f==true && brso!=null && pNum<30 )
                {
                    if( po.sis[pNum].available()>0 )
                    {
                        // The inner loop stops at CR (0x0D), which is kept as the last byte, or
                        // after 30 bytes, so only buf[0..29] is ever filled; a read that returns
                        // no byte is simply tried again, and the end of the stream ends it.
                        idx=0;   //buf idx
                        b[0]=0;
                        //Read up to CR
                        while( b[0]!=0x0d && idx<30 )
                        {
                            int got = po.sis[pNum].read(b, 0, 1);
                            if( got>0 )
                            {
                                buf[idx]=b[0];
                                idx++;
                            }
                            else if( got<0 )
                                break;
                        }
                        nob=idx;
                        if( d_f )
                            System.err.println(" r --- nob,buf[]: "+nob+", "+buf[0]+" "+buf[1]+" "+buf[Math.max(nob-2,0)]+" "+buf[Math.max(nob-1,0)]);
                    }
                }

                //Case: key ready
                //
                if( nob>0 && brso.m_Enabled==true )
                {
                    //Fire Key event
                    //
                    StringBuffer line=new StringBuffer(new String(buf));
                    // Trims the 64-char string to the nob chars read: "ABC\r" gives nob=4 and
                    // queues "ABC\r". This block runs only while brso.m_Enabled is true, so a line
                    // read while the service is disabled is dropped and never queued.
                    line.setLength(nob);
                    brso.addQue(line);
		    for(ii=0; ii<64; ii++)
			buf[ii]=0;
                }
                Thread.sleep(10);
          }
          catch(Exception e)
          {
            // Any exception is logged and marks the reader in error, and the loop goes on with its
            // next pass.
            m_error=true;
            StackTraceElement[] stack = e.getStackTrace();
            System.err.println(" BrRead run error! "+pNum+": "+e+"\n "+(stack.length>1 ? stack[0]+" "+stack[1] : ""));
            DeviceService.waitx(10);
          }
        }
        //
        //End of loop
        //

        if( d_f )
            System.err.println(" r --- BrRead closing... "+pNum);
        po.stop( 1 );
        if( d_f )
            System.err.println(" r --- BrRead closed! "+pNum);
    }
}
