/*
 * Holds a first-in, first-out list of byte arrays, each paired with a running id, plus a read
 * cursor idx that is separate from removal. A reader looks at the entry under the cursor with
 * getData and getID, steps past it with next or back, and later calls rmPrn to drop everything
 * before the cursor at once. Every method is synchronized on the instance, so the two lists, oid
 * and idx stay in step across threads.
 */
package braverex.jpos;

import java.io.File;
import java.util.LinkedList;

/**
 * Data List buffer for MR,BR,FR device to keep data without dropping when device have multiple data to be read.
 */
class DataList {
  LinkedList data;
  LinkedList id; // for data match id
  int oid;
  int idx;
  boolean d_f;

  public DataList() {
    File ff=new File("jpos.log");
    // Debug tracing is on only when a jpos.log file exists in the working directory.
    if(ff.exists()) d_f=true;
    data = new LinkedList();
    id   = new LinkedList();
  } // DataList

  public synchronized int add(String ss) {
    data.add(ss.getBytes());
    // oid is incremented before use, so after construction or clear the first id handed out is 1.
    id.add(new Integer(++oid));
    return data.size();
  } // add

  public synchronized int add(byte [] buf) {
    data.add(buf);
    id.add(new Integer(++oid));
    return data.size();
  } // add

  /**
   * Undoes the latest add and steps oid back, so the next add reuses the same id.
   */
  public synchronized void rmAdd() {
    if(data.size()>0) {
      data.removeLast();
      id.removeLast();
      oid--;
    }
  } // rmAdd

  /**
   * Discards the entries already stepped past. For example, with idx 2 and five entries, the first
   * two go, three stay and idx returns to 0; if idx has reached the end, both lists are cleared.
   */
  public synchronized void rmPrn() {
    int n;
    if(idx<1) return;
    if(d_f) System.err.println(" d --- idx   "+String.valueOf(idx)+"  "
        +String.valueOf(data.size()));
    if(idx>=data.size()) {
      data.clear();
      id.clear();
    } else {
      for(n=0;n<idx;n++) {
        data.removeFirst();
        id.removeFirst();
      }
    }
    idx=0;
  } // rmPrn

  public synchronized void clear() {
    data.clear();
    id.clear();
    oid=0;
    idx=0;
  } // clear

  public synchronized boolean hasMore() {
    if(idx<data.size()) return true;
    return false;
  } // hasMore

  public synchronized byte[] getData() {
    if(idx<data.size()) {
      return (byte [])data.get(idx);
    }
    return null;
  } // getData

  public synchronized int getID() {
    if(idx<id.size()) {
      return ((Integer)id.get(idx)).intValue();
    }
    // A return of 0 means no unread entry, since real ids start at 1.
    return 0;
  } // getID

  public synchronized int getOID() {
    if(idx<id.size()) {
      return ((Integer)id.get(idx)).intValue();
    }
    return 0;
  } // getOID

  public synchronized int next() {
    if(idx<data.size()) {
      idx++;
      return idx;
    }
    System.err.println(" d --- idx>cnt in next() ");
    // At the end of the list nothing moves and 0 is returned.
    return 0;
  } // next

  public synchronized int back() {
    if(idx>0) {
      idx--;
      return idx;
    }
    System.err.println(" d --- idx<0 in back() ");
    return 0;
  } // back

} // DataList
