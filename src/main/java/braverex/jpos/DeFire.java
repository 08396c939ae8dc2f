/*
 * Runs one background polling thread that delivers data events for an MR service, a BR service, or
 * both. The two-argument constructor stores whichever service is non-null, raises its flag and
 * starts the thread. run loops while either flag is up. Each pass checks whether that service
 * wants an event, is enabled and not frozen, and has a non-empty queue. If so, it builds the event
 * data, clears the request and fires a DataEvent through the service's callbacks. clrsvo lowers
 * flags so the loop can finish, and setsvo attaches services again. The flags and service
 * references are volatile, so changes from other threads reach the loop.
 */
package braverex.jpos;

import java.io.File;

import jpos.events.DataEvent;

class DeFire implements Runnable {
  volatile boolean      mr_f;
  volatile boolean      br_f;
  volatile BrService   brso;
  volatile MrService   mrso;
  Thread            deThread;

  boolean d_f;
  String ss;

  public DeFire() {
    File ff=new File("jpos.log");
    if(ff.exists()) d_f=true;
    if(d_f) System.err.println("");
  }

  public DeFire(MrService mr, BrService br) {
    File ff=new File("jpos.log");
    if(d_f) System.err.println(" DF --- in defire "+mr+", "+br);
    // With both services null, no thread is started and isInUse reports false.
    if(mr==null && br==null) return;
    if(ff.exists()) d_f=true;
    mr_f=false;br_f=false;
    if(mr!=null && mr_f==false) {
      mrso=mr;
      mr_f=true;
    }
    if(br!=null && br_f==false) {
      brso=br;
      br_f=true;
    }
    ThreadGroup gg=Thread.currentThread().getThreadGroup();
    if(d_f) System.err.println(" DF --- tGroup: "+gg.getName());
    if(d_f) System.err.println(" DF --- starting... "+mr_f+", "+br_f);
    deThread = new Thread(this);
    deThread.start();
  } // DeFire
  
  boolean isInUse() {
    if(!br_f && !mr_f) return false;
    return true;
  }

  void clrsvo(boolean mr, boolean br) {
    if(mr) mr_f=false;
    if(br) br_f=false;
    // The 200 ms pause is ten times the loop's 20 ms sleep, giving the thread time to see the
    // lowered flag.
    DeviceService.waitx(200);
  }

  void setsvo(MrService mr, BrService br) {
   if(mr!=null) {
     mrso=mr;
     mr_f=true;
   }
   if(br!=null) {
     brso=br;
     br_f=true;
   }
  }

  public void run() {
    int nn=0;
    if(d_f) System.err.println(" DF --- running... "+mrso+", "+brso+", "+mr_f+", "+br_f);
    while(mr_f || br_f) {
    try {
    if(mrso!=null) {
      // mr
      if(mrso.m_DataEvent
       && mrso.isDataOk(2)
       && mrso.m_Enabled) {
      if(!mrso.m_Freezed) {
        // Equal queue start and end mean nothing is waiting, so no event is fired.
        if(mrso.qStart!=mrso.qEnd) {
          mrso.getQue();
          nn=mrso.allTracks(mrso.kbuf);
          mrso.m_DataEvent=false;
          // With auto-disable set, the service is disabled before the event fires, so no further
          // event follows until it is enabled again.
          if(mrso.m_AutoDisable) mrso.m_Enabled=false;
          mrso.isDataOk(0);                           // clear data length
          mrso.ecb.fireDataEvent(new DataEvent(mrso, nn));
        }
      }
      }
    }
    if(brso!=null) {
      // br
      if(brso.m_DataEvent
       && brso.m_Enabled
       && !brso.m_Freezed) {
        if(brso.qStart!=brso.qEnd) {
          brso.getQue();
          nn=brso.allTracks();
          brso.m_DataEvent=false;
          if(brso.m_AutoDisable) brso.m_Enabled=false;
          brso.ecb.fireDataEvent(new DataEvent(brso, nn));
        }
      }
    }
    // An exception in one pass is only logged, and polling continues while a flag stays set.
    Thread.sleep(20);
    }catch (Exception ee) { System.err.println(" DeFire running error! "+ee); }
    } // while
    if(d_f) System.err.println(" DF --- closed! ");
  } // run
}
