/*
 * Wraps a ByteArrayOutputStream as a growable byte buffer: the append overloads add bytes one at a
 * time, and clear, length, getBytes and getString reset or read it.
 */
package braverex.jpos;

import java.io.ByteArrayOutputStream;

class ByteArray
{
    ByteArrayOutputStream ba;
    
    public ByteArray()
    {
        ba = new ByteArrayOutputStream();
    }
    
    void append(byte bb)
    {
    	ba.write( bb );
    }
    
    /**
     * write(int) keeps only the low 8 bits, so 0x141 is stored as 0x41; the char and int[]
     * overloads truncate the same way.
     */
    void append(int bb)
    {
    	ba.write( bb );
    }
    
    void append(char bb)
    {
    	ba.write( bb );
    }
    
    /**
     * Encodes with the platform default charset. As with the array overloads, null or empty input
     * adds nothing.
     */
    void append(String ss)
    {
    	if( ss==null || ss.length()<1 )
    		return;
    	byte[] bb = ss.getBytes();
    	int ll = bb.length;
    	for(int ii=0; ii<ll; ii++)
    	{
    		ba.write( bb[ii] );
    	}
    }
    
    void append(int bb[])
    {
    	if( bb==null || bb.length<1 )
    		return;
    	int ll = bb.length;
    	for(int ii=0; ii<ll; ii++)
    	{
    		ba.write( bb[ii] );
    	}
    }
    
    void append(byte bb[])
    {
    	if( bb==null || bb.length<1 )
    		return;
    	int ll = bb.length;
    	for(int ii=0; ii<ll; ii++)
    	{
    		ba.write( bb[ii] );
    	}
    }
    
    void append(char bb[])
    {
    	if( bb==null || bb.length<1 )
    		return;
    	int ll = bb.length;
    	for(int ii=0; ii<ll; ii++)
    	{
    		ba.write( bb[ii] );
    	}
    }
    
    void clear()
    {
    	ba.reset();
    }
    
    String getString()
    {
    	return( ba.toString() );
    }
    /**
     * toByteArray returns a new copy on each call.
     */
    byte[] getBytes()
    {
    	return( ba.toByteArray() );
    }
    
    int length()
    {
        return( ba.size() );
    }

}
