/*
 * Keeps a process-wide registry of trace writers and trace listeners and sends trace messages to
 * them, filtered by a bit-mask level. External levels 0 to 10 become cumulative bit masks through
 * toInternalTraceLevel. setJCoTrace and setLogLevel store that mask in jcoLogLevel and OR it with
 * the level of every registered writer into internalLogLevel, which isOn and fireTrace test.
 * Writers receive the bit-mask level as passed in, while listeners receive it converted back to
 * 0–10 by toExternalTraceLevel. The dump helpers render char and byte buffers, metadata, records
 * and function parameter lists as text for trace messages.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.util.JCoTraceWriter;
import com.sap.conn.rfc.engine.Trc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Holds and manages trace writers, trace listeners.
 */
public abstract class Trace
{
	/**
	 * Each level is a single bit, so a trace level can be an OR of several of them: ERROR through
	 * DUMMY2 occupy bits 1 to 10, and bit 0 is not used. The external numbering 0–10 follows a
	 * different order than the bit values, for example external 4 adds PATH (64) while external 6
	 * adds INFO2 (16).
	 */
	public static final  int NONE      =   0; // no trace
	public static final  int ERROR     =   2; // error 
    public static final  int WARNING   =   4; // warning
    public static final  int PATH      =  64; // entry / exit program paths
    public static final  int PATH2     = 128; // entry / exit paths in intense loops 
    public static final  int PATH3     = 256; // entry / exit paths in extrem intense loops/utilities like String.append()
    public static final  int INFO      =   8; // application error
    public static final  int INFO2     =  16; // warning in application
    public static final  int INFO3     =  32;

    /**
     * These two bits are only reached through external levels 9 and 10 and are never named by
     * levelToString.
     */
    static final int DUMMY1      = 512;     // for internal purpose not provided to outside as it is the 9. level
    static final int DUMMY2      = 1024;    // for internal purpose, the 10. level

    /**
     * ENFORCE has the same value as NONE; fireTrace(int, String, boolean) lets level 0 through
     * regardless of internalLogLevel, but fireTrace(int, String, Throwable) tests isOn first, and
     * 0 never passes that test.
     */
    public  static final  int ENFORCE   =  0; // enforce trace: Write trace on all writers and listeners, independend of level settings

    /**
     * Platform line separator, so on most non-Windows systems it is a single LF despite the name.
     */
    protected static final String CRLF = System.getProperty("line.separator");

    /**
     * The pattern yields hours, minutes, seconds and milliseconds joined by colons, for example
     * 14:05:09:042.
     */
    protected static DateFormat timeStamp = new SimpleDateFormat("HH':'mm':'ss':'SSS");


    /**
     * Maps a nibble value 0–15 to its uppercase hex digit.
     */
    private  static final char[] HEX = "0123456789ABCDEF".toCharArray();
    
    /**
     * The arrays may have more slots than live entries; only the first writerCount and
     * listenerCount entries are valid, and slots past the count can still hold references left by
     * a removal.
     */
    protected static JCoTraceWriter [] writerList   = new JCoTraceWriter[0];     
    protected static JCoTraceListener [] listenerList = new JCoTraceListener[0];  
    // The lists are replaced when they grow, so they are guarded by these fixed locks instead.
    private static final Object writerLock = new Object();
    private static final Object listenerLock = new Object();

    /**
     * Minimum external trace level, read once from the system property jco.trace_level;
     * setJCoTrace never sets a lower level than this.
     */
    private static int envTraceLevel        = 0;

	/**
	 * Written only under writerLock and listenerLock respectively, but the getters and fireTrace
	 * loops read them as the live length of the arrays.
	 */
	private static int writerCount          = 0;  // number of writers in writerList
    private static int listenerCount        = 0;  // number of listeners in listenerList

    /**
     * Bit mask derived from the external level passed to setJCoTrace.
     */
    protected static int jcoLogLevel         = NONE; // output trace level from JCo to writers / listeners
    /**
     * OR of jcoLogLevel and the levels of all registered writers; isOn and fireTrace test against
     * this combined mask.
     */
    protected static int internalLogLevel    = NONE; // output from the middleware to writers / listeners

	/**
	 * Runs once at class load; a missing property gives "0", and a value that does not parse as an
	 * int (for example "high") falls back to NONE, while negative numbers are kept as parsed.
	 */
	static
	{
		try {
			String strTraceLevel = System.getProperty("jco.trace_level", "0");
			envTraceLevel = Integer.parseInt(strTraceLevel);		
		} catch (Exception e) {
			envTraceLevel = NONE;
		}
	}

	/**
	 * Adds a writer once by identity; the array grows by one slot per addition. The combined
	 * internalLogLevel is not recomputed here, so the new writer's own level only counts after
	 * setLogLevel or isOn(level, true) runs.
	 */
	protected static void addTraceWriter (JCoTraceWriter writer)
	{
        if (writer == null) { 
            return;
        }
		// This duplicate check takes writerLock on its own and releases it before the block below,
		// so the check and the insert are separate lock holds.
		if (indexOf (writer) > -1) { 
            return;
        }

		synchronized (writerLock) {
			// resize list of writers 
			if (writerCount == writerList.length) {
				JCoTraceWriter [] newList = new JCoTraceWriter [writerList.length+1];
				System.arraycopy (writerList, 0, newList, 0, writerList.length);
				writerList = newList;
			}
			writerList[writerCount++] = writer;
		}
	}
	
	/**
	 * Adds a listener once by identity; unlike writers, the duplicate check runs inside the same
	 * lock hold as the insert, and the array grows by three slots at a time.
	 */
	public static void addTracelistener (JCoTraceListener listener)
	{
        if (listener == null) { 
            return; 
        }

        synchronized (listenerLock) {
            // indexOf also synchronizes on listenerLock; Java monitors are reentrant, so this
            // nested acquisition does not block.
            if (indexOf (listener) > -1) { 
                return;
            }
    		// resize list of listeners 
    		if (listenerCount == listenerList.length) {
    			JCoTraceListener [] newList = new JCoTraceListener [listenerList.length + 3];
    			System.arraycopy (listenerList, 0, newList, 0, listenerList.length);
    			listenerList = newList;
    		}
    		listenerList[listenerCount++] = listener;
        }
	}
	
	/**
	 * Removes a writer by identity and closes the gap, keeping registration order for the
	 * remaining writers. A writer that is not registered, or null, is ignored.
	 */
	protected static void removeTraceWriter (JCoTraceWriter writer)
	{
        if (writer == null) { 
            return;
        }

		synchronized (writerLock) {
			int idx = indexOf (writer);
			if (idx == -1) {
                // writer not found in writer list
                return; 
            }
			
			// squeeze list of writers 
			if (idx < (writerCount-1)) {
				System.arraycopy (writerList, idx+1, writerList, idx, (writerCount-idx-1));
            }
			writerCount--;
		}
	}
	
	/**
	 * Same removal as removeTraceWriter, applied to the listener array under listenerLock.
	 */
	public static void removeTraceListener (JCoTraceListener listener)
	{
        if (listener == null) { 
            return;
        }

        synchronized (listenerLock) {
            int idx = indexOf (listener);
            if (idx == -1) {
                // listener not found in listener list
                return; 
            }
            // squeeze list of listeners
            if (idx < (listenerCount-1)) {
                System.arraycopy (listenerList, idx+1, listenerList, idx, (listenerCount-idx-1));
            }
            listenerCount--;
        }
	}
	
	// check if listener is already in listener list
	private static int indexOf (JCoTraceListener listener)
	{
    	synchronized (listenerLock) {
    		for( int i = 0; i < listenerCount; i++ ) {
    			if( listener == listenerList[i] ) {
                    return i;
                }
    		}
    		return -1;
    	}
	}
	
	// check if writer is already in writer list
	private static int indexOf (JCoTraceWriter writer)
	{
    	synchronized (writerLock) {
    		for( int i = 0; i < writerCount; i++ ) {
    			if( writer == writerList[i] ) {                
                    return i;
                }
    		}
    		return -1;
    	}
	}
	
	/**
	 * Read without taking writerLock, so the value may be out of date while another thread adds or
	 * removes.
	 */
	public static int getTraceWriterCount ()
	{
		return writerCount;
	}
	
	public static int getTraceListenerCount ()
	{
		return listenerCount;
	}
	
	/** 
	* Converts an internal log level combination
	* to the external trace level 0-10
    * @return external trace level
	*/
	protected static int toExternalTraceLevel (int internalLevel)
	{
	// WARNING: does not check if all bits are set or cleared,
    // the highest single bit that is set determines the result
        int  externalLevel = NONE;

        // Example: ERROR|PATH (66) ends at 4 because the PATH test comes after ERROR; INFO3 alone
        // (32) gives 8; 0 or only bit 0 gives NONE.
        if ((internalLevel & ERROR) != 0)   {
            externalLevel = 1;
        }
        if ((internalLevel & WARNING) != 0) {
            externalLevel = 2; 
        }
        if ((internalLevel & INFO) != 0) {
            externalLevel = 3;
        }

        if ((internalLevel & PATH) != 0) {
            externalLevel = 4;
        }
        if ((internalLevel & PATH2) != 0) {
            externalLevel = 5;
        }
        if ((internalLevel & INFO2) != 0) {
            externalLevel = 6; 
        }
        if ((internalLevel & PATH3) != 0) {
            externalLevel = 7;
        }
        if ((internalLevel & INFO3) != 0) {
            externalLevel = 8;
        }
        if ((internalLevel & DUMMY1) != 0) {
            externalLevel = 9;
        }
        if ((internalLevel & DUMMY2) != 0) {
            externalLevel = 10;
        }
		return externalLevel;
    }

	/** 
	* Converts external trace level 0-10
    * to internal trace level combination
    * @return internal trace level
	*/
	protected static int toInternalTraceLevel (int externalLevel)
	{
        // Each external level yields the OR of all bits for that level and every lower one, so
        // higher levels include everything lower levels trace.
        int  logLevel = NONE;
        
        // Values above 10 are clamped to 10, but negative values are not and fall to the default
        // case, giving NONE.
        if (externalLevel > 10) {
            externalLevel = 10;
        }
        switch (externalLevel) {
            
            case 0:
                logLevel = NONE;
                break;
            case 1:
                logLevel = (ERROR);
                break;
            case 2:
                logLevel = (WARNING | ERROR);
                break;
            case 3:
                // Level 3 gives INFO|WARNING|ERROR = 8+4+2 = 14.
                logLevel = ( INFO | WARNING | ERROR);
                break;
            case 4:
                logLevel = ( PATH | INFO | WARNING | ERROR);
                break;
            case 5:
                logLevel = ( PATH2 | PATH | INFO | WARNING | ERROR);
                break;
            case 6:
                logLevel = ( INFO2 | PATH2 | PATH | INFO | WARNING | ERROR);
                break;
            case 7:
                logLevel = ( PATH3 | INFO2 | PATH2 | PATH | INFO | WARNING | ERROR);
                break;
            case 8:
                logLevel = ( INFO3 | PATH3 | INFO2 | PATH2 | PATH | INFO | WARNING | ERROR);
                break;
            case 9:
                logLevel = ( DUMMY1 | INFO3 | PATH3 | INFO2 | PATH2 | PATH | INFO | WARNING | ERROR);
                break;
            case 10:
                logLevel = ( DUMMY2 | DUMMY1 | INFO3 | PATH3 | INFO2 | PATH2 | PATH | INFO | WARNING | ERROR);
                break;
            default:
                logLevel = NONE;
                break;
        }
        return logLevel;
    }


	/**
	 * Only subclasses can be created; they supply the instance trace method, while all registry
	 * state here is static.
	 */
	protected Trace() 
	{
	}
	
	public abstract void trace (int traceLevel, String traceEntry);
	
	/**
	 * Renders properties as "{ key=value, key=value }", masking the two password keys. Iteration
	 * covers only keys stored in this table, not inherited defaults, and Hashtable key order is
	 * unspecified.
	 */
	static StringBuilder bufferForConnectionProperties (Properties properties) 
	{
		if (properties == null) {
			return new StringBuilder("null");
        }
		
		StringBuilder buf = new StringBuilder(128);
		buf.append("{ ");
		for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			buf.append(key.toString());
			buf.append('=');
			if ("jco.client.passwd".equals(key) || "jco.destination.repository.passwd".equals(key)) {
				buf.append("*secret*");
			}
			else {
			    buf.append(properties.get(key));
			}
			buf.append(", ");
		}
		// Replaces the trailing ", " with a single space, so one entry gives "{ a=1 }"; with no
		// entries the length is exactly 2 and the result is "{ }".
		if (buf.length() > 2) {
			buf.setLength(buf.length()-2);
			buf.append(' ');
		}
		buf.append('}');
		return buf;
	}
	
	
    /**
     * Dump the passed char array.
     * Note: The passed char[] may have nulls within.
	 * @param chars array to dump 
	 * @return dump of the chars to a string
	 */
    public static String dumpContent(char[] chars)
    {
        return dumpContent(chars, true, chars.length);
    }
            
    /**
     * Each output line covers 20 chars: "|", an 8-digit decimal offset, "|", optionally 80 hex
     * digits with a space after every 20, "|", 20 printable chars, "|", and the line separator. A
     * null array or an out-of-range length (negative or too long) dumps everything available; a
     * length of 0 returns an empty string.
     */
    public static String dumpContent(char[] chars, boolean createHex, int lengthToDump)
    {
        if (chars == null) {
            chars = new char[0];
        }
        if (lengthToDump < 0 || lengthToDump > chars.length) {
            lengthToDump = chars.length;
        }
                        
        final int step = 20;
        // Initial capacity is the number of lines, rounded up, times the per-line size: 33 without
        // hex and 33+84 with it; for 45 chars with hex that is 3 × 117 = 351.
        StringBuilder buf = new StringBuilder((lengthToDump+step-1)/step*(33+(createHex ? step * 4 + 4 : 0)));
        int[] offsets = new int[8];
        char[] hexs = new char[step*4];

        for(int i = 0; i < lengthToDump; i += step) {
            buf.append("|");
            // ascii offset (compute printable offset for each position)
            for(int k = 0; k < offsets.length; k++) {
                // Extracts the decimal digit at position k of the line start, for example i = 40
                // gives offsets[1] = 4 and all others 0, printed below as "00000040".
                offsets[k] = (i / (int) Math.pow(10, k)) % 10;
            }
            for(int k=offsets.length-1; k >= 0; k--) {
                buf.append(offsets[k]);
            }
            buf.append("|");
                
            if((createHex)) {
                // Hex dump
                for(int k = 0; k < step; k++) {
                    // Padding tests the array length, not lengthToDump, so the last line of a
                    // shortened dump still shows real chars up to the line end; for 100 chars
                    // dumped to length 25, the second line shows chars 20 to 39.
                    if(i + k < chars.length) {
                        // Each char is written as four hex digits, high nibble first, for example
                        // 'A' (0x41) becomes "0041".
                        hexs[k * 4 + 0] = HEX[(chars[i + k] >> 12) & 0x0F ];
                        hexs[k * 4 + 1] = HEX[(chars[i + k] >> 8) & 0x0F ];
                        hexs[k * 4 + 2] = HEX[(chars[i + k] >> 4) & 0x0F ];
                        hexs[k * 4 + 3] = HEX[chars[i + k] & 0x0F ];
                    } else {
                        hexs[k * 4 + 3] = 32;
                        hexs[k * 4 + 2] = 32;
                        hexs[k * 4 + 1] = 32;
                        hexs[k * 4] = 32;
                    }
                }
                for(int k = 0; k < hexs.length; k++) {
                    // A space after every 20 hex digits groups the hex column into five chars per
                    // group.
                    if(k != 0 && 0 == k % 20) {
                        buf.append(' ');
                    }
                    buf.append(hexs[k]);
                }
                buf.append('|');
            }
            // ASCII dump
            for(int k = 0; k < step; k++) {
                char curChar = (i + k < chars.length) ? chars[i + k] : 32;
                // Control chars, unassigned code points and lone surrogate halves (U+D800–U+DFFF)
                // are shown as '.', so each input char takes exactly one output column; padding
                // value 32 is a space and passes unchanged.
                if (Character.isISOControl(curChar)
                    || !Character.isDefined(curChar)
                    || curChar >= '\uD800' && curChar < '\uE000') {
                    curChar = '.';    // replace
                }
                buf.append(curChar);
            }
                
            buf.append('|');
            buf.append(CRLF);
        }
        
        return buf.toString();
    }    

    /**
     * Dumps the byte array in a hex format
	 * @param bytes array to dump 
	 * @return hex dump
	 */
    public static String dumpContent(byte[] bytes) 
    {
        return dumpContent(bytes, bytes.length);
    }
    
    /**
     * Dumps the byte array in a hex format  
	 * @param bytes array to dump 
     * @param lengthToDump length to dump, where -1 dumps all entries
	 * @return hex dump
     */
    public static String dumpContent (byte[] bytes, int lengthToDump) 
    {
        if (bytes == null) {
            bytes = new byte[0];
        }
        if (lengthToDump < 0 || lengthToDump > bytes.length) {
            lengthToDump = bytes.length;
        }
        // 96 characters per line of 40 bytes
        final int step = 40;
        // 96 per line matches 1+8+1+80+3+1 = 94 characters plus a line separator of up to two
        // chars.
        StringBuilder buf = new StringBuilder((lengthToDump+step-1)/step*96); 
        int[] offsets = new int[8];
        char[] hexs = new char[step*2];
        
        for(int i = 0; i < lengthToDump; i += step) {
			buf.append("|");
            // ascii offset (compute printable offset for each position)
            for(int k = 0; k < offsets.length; k++) {
                offsets[k] = (i / (int) Math.pow(10, k)) % 10;
            }
            for(int k=offsets.length-1; k >= 0; k--) {
                buf.append(offsets[k]);
            }
			buf.append("|");            
            // Hex dump
            for(int k = 0; k < step; k++) {
                if(i + k < bytes.length) {
                    // The shift sign-extends negative bytes, but masking keeps only the nibble, so
                    // -1 (0xFF) prints as "FF".
                    hexs[k * 2 + 0] = HEX[(bytes[i + k] >> 4) & 0x0F ];
                    hexs[k * 2 + 1] = HEX[bytes[i + k] & 0x0F ];
                } else {
                    hexs[k * 2 + 1] = 32;
                    hexs[k * 2] = 32;
                }
            }
            for(int k = 0; k < hexs.length; k++) {
                if(k != 0 && 0 == k % 20) {
                    buf.append(' ');
                }
                buf.append(hexs[k]);
            }
			buf.append('|');
            buf.append(CRLF);
        }
        
        return buf.toString();
    }

	/**
	 * Walks metadata breadth-first, using mdsToDump as a queue and dumpedMds as the list of
	 * metadata already printed, so a structure shared by several fields, or one that refers to
	 * itself, is printed once. Queue items may be metadata or records; a record also supplies
	 * parameter-list flags and the values used to find nested records whose metadata is unknown.
	 */
	private static StringBuilder dumpMetadata(List<Object>mdsToDump, List<Object>dumpedMds)
	{
		StringBuilder buf = new StringBuilder(1000);
		int itype = 0;
		Object item = null;
		AbstractMetaData md = null;
		AbstractRecord r = null;
        
		while (!mdsToDump.isEmpty()) {
			item = mdsToDump.remove(0);
            r = null;
			if (item instanceof AbstractMetaData) {
				md = (AbstractMetaData)item;
			}
            else if (item instanceof AbstractRecord) {
                r = (AbstractRecord)item;
                md = r.metaData;
            }
			else {
				// Unknown item types add a warning line and are skipped instead of stopping the
				// dump.
				buf.append("warning unexpected class ").append(item.getClass().getName()).append(CRLF);
				continue;
			}
			// Recorded before the fields are walked, so a field pointing back to this same
			// metadata is not queued again.
			dumpedMds.add(md);
			buf.append(md.getName()).append(CRLF);
			String text;
			for (int index = 0; index < md.getFieldCount(); index++) {
				buf.append("   ");
				// Each field line has fixed-width columns: name (32), record type name or "-"
				// (32), type (10), then offset and length values of 8 each; longer values are not
				// cut, so they push the following columns right.
				buf.append(text = md.name[index]);							// name
				for (int c = text.length(); c < 32; c++)
					buf.append(' ');
				text = "-";																	// typename
				// item is reused here as a scratch variable; the record being dumped was already
				// captured in r, so the loop no longer needs the original item.
				if ((item = md.getRecordTypeName(index)) != null)
					text = (String)item;
				buf.append(text);
				for (int c = text.length(); c < 32; c++)
					buf.append(' ');
				buf.append(text = md.getTypeAsString(index));	// type as string
				for (int c = text.length(); c < 10; c++)
					buf.append(' ');																	
				buf.append(text = String.valueOf(md.boffset[index])); // and now numeric values
				for (int c = text.length(); c < 8; c++)
					buf.append(' ');
				buf.append(text = String.valueOf(md.blength[index]));
				for (int c = text.length(); c < 8; c++)
					buf.append(' ');
				// Byte offsets are printed only for record metadata, so rows for list metadata
				// have two fewer numeric columns.
				if (md instanceof JCoRecordMetaData) {
  					// offset in bytes 
					buf.append(text = String.valueOf(((JCoRecordMetaData)md).getByteOffset(index))); 
					for (int c = text.length(); c < 8; c++)
						buf.append(' ');
                }
                // length in bytes
				buf.append(text = String.valueOf(md.getByteLength(index)));
				for (int c = text.length(); c < 8; c++)
					buf.append(' ');
				
				if (md instanceof JCoRecordMetaData) {
    				// offset in bytes in unicode
                    buf.append(text = String.valueOf(((JCoRecordMetaData)md).getUnicodeByteOffset(index))); 
					for (int c = text.length(); c < 8; c++) {
                        buf.append(' ');
                    }
                }
                // length in bytes in unicode
				buf.append(text = String.valueOf(md.getUnicodeByteLength(index)));
				for (int c = text.length(); c < 8; c++)
					buf.append(' ');
				
				// flags of the field
				if (md instanceof JCoListMetaData) {
					if (((JCoListMetaData)md).isImport(index)) buf.append('I');
					if (((JCoListMetaData)md).isChanging(index)) buf.append('C');
					if (((JCoListMetaData)md).isExport(index)) buf.append('E');
					if (((JCoListMetaData)md).isOptional(index)) buf.append('O');
					if (r != null && r instanceof DefaultParameterList) {
						if (((DefaultParameterList)r).isActive(index)) buf.append('A');
						if ((((DefaultParameterList)r).flags[index]&DefaultParameterList.UNCHANGED) != 0) buf.append('u');
						if ((((DefaultParameterList)r).flags[index]&8) != 0) buf.append('s'); // supplied
					}
				}
				buf.append(CRLF);
				itype = md.type[index];
				// Nested structures and tables are queued from the field's record metadata when it
				// is known, otherwise from the metadata of the actual value in the record;
				// contains uses equals to test what was already printed.
				if (itype == AbstractMetaData.TYPE_STRUCTURE || itype == AbstractMetaData.TYPE_TABLE) {
					if (md.getRecordMetaData(index) != null) {
						if (!dumpedMds.contains(md.getRecordMetaData(index))) {
							mdsToDump.add(md.getRecordMetaData(index));
                        }
					}
					else if (r != null && r.getValue(index) != null) {
						JCoRecord rec = (JCoRecord)r.getValue(index);
						if (rec.getMetaData() != null && !dumpedMds.contains(rec.getMetaData())) {
							mdsToDump.add(rec.getMetaData());
                        }
					}
				}
			}
		}
		return buf;
	}
	
	/** 
	* prepare hierarchical dump of structure  
	*/
	protected static StringBuilder dumpMetadata(Object obj, List<Object> dumpedMds)
	{
		if (obj == null) {
			return new StringBuilder();
		}
		try {
			ArrayList<Object>mdsToDump = new ArrayList<Object>();
			if (dumpedMds == null) {
				dumpedMds = new ArrayList<Object>();
			}
			mdsToDump.add(obj);
			return dumpMetadata(mdsToDump, dumpedMds);
		}
		catch (Throwable t) {
			return new StringBuilder(64).append("[").append(t.toString()).append(" within the trace]");
		}
	}
	
	/**
	 * Dump a parameter list 
	 * @param obj can be an AbstractRecord or a JCoFunction
	 * @return string representation
	 */
	protected static String dumpMetadata(Object obj)
	{
		if (obj instanceof JCoFunction) {
			JCoFunction f = (JCoFunction)obj;
            List<Object> dumped = new ArrayList<Object>();
			StringBuilder buffer = new StringBuilder(4000);
			if (f.getImportParameterList() != null) {
				buffer.append(dumpMetadata(f.getImportParameterList(), dumped));
            }
			if (f.getExportParameterList() != null) {
                buffer.append(dumpMetadata(f.getExportParameterList(), dumped));
            }
			if (f.getChangingParameterList() != null) {
				buffer.append(dumpMetadata(f.getChangingParameterList(), dumped));
            }
			if (f.getTableParameterList() != null) {
				buffer.append(dumpMetadata(f.getTableParameterList(), dumped));
            }
			return buffer.toString();
		}
		else { 
			return dumpMetadata(obj, null).toString();
        }
	}

	/**
	 * Dump a parameter list 
	 * @param obj can be an AbstractRecord , i.e. JCoStructure, Parameterlist
	 * @return string representation
	 */
	protected static String dumpRecord(Object obj)
	{
		if (obj == null) {
            return " null ";
        }
		StringBuilder buf = new StringBuilder(2000);
        AbstractRecord rec = null;
        AbstractRecord r = null;
        Object o;
        char [] ca;
        
        if (obj instanceof AbstractRecord) {
            rec = (AbstractRecord)obj;
            // With PATH3 active the char dumps include the hex column; with INFO3 active nothing
            // is truncated, otherwise each buffer is cut to 1000 units and tables to 5 rows.
            boolean dumpHex = isOn(PATH3); 
            boolean fullDumps = isOn(INFO3);
            // The raw data buffer is dumped only when the count of object-held fields differs from
            // the field count, that is when some fields live in data.
            if (rec.metaData.numOdata != rec.metaData.numFields) {
                buf.append("content:").append(CRLF).append(
                    dumpContent(
                        rec.data, 
                        dumpHex, 
                        fullDumps ? rec.data.length : Math.min(1000, rec.data.length)) 
                );
            }
            for (int index = 0; index < rec.metaData.numFields; index++) {
                int itype = rec.metaData.type[index];
                // only string (29), byte array (30), structure (17) and table (99) fields
                if (itype != AbstractMetaData.TYPE_XSTRING && itype != AbstractMetaData.TYPE_STRING && itype != AbstractMetaData.TYPE_STRUCTURE && itype != AbstractMetaData.TYPE_TABLE) {
                    continue;
                }
                // Object-valued fields are stored in odata, and oindex maps the field index to its
                // slot there.
                o = rec.odata[rec.metaData.oindex[index]];
                buf.append(rec.metaData.name[index]).append(": ");
                if (o == null) {
                    buf.append("null");
                }
                else {
                    if (itype == AbstractMetaData.TYPE_STRING) {
                        ca = ((String)o).toCharArray();
                        buf.append(CRLF).append(dumpContent(
                            ca, 
                            dumpHex,
                            fullDumps ? ca.length : Math.min(1000, ca.length)
                            ));
                    }
                    else if (itype == AbstractMetaData.TYPE_XSTRING) {
                        byte[] ba = (byte[])o;
                        buf.append(CRLF).append(dumpContent(
                            ba, 
                            fullDumps ? ba.length : Math.min(1000, ba.length)
                            ));
                    }
                    else {
                        r = (AbstractRecord)o;
                        // A nested record counts as flat when none of its fields is a string, byte
                        // string, structure or table, so its whole content sits in its raw buffers
                        // and can be hex-dumped directly; otherwise it is rendered through toXML.
                        boolean isFlat = true;
                        for (int rIdx = 0; rIdx < r.getFieldCount(); rIdx++) {
                            int rType = r.metaData.getType(rIdx);
                            if (rType == AbstractMetaData.TYPE_XSTRING || rType == AbstractMetaData.TYPE_STRING || rType == AbstractMetaData.TYPE_STRUCTURE || rType == AbstractMetaData.TYPE_TABLE) {
                                isFlat = false;
                                break;
                            }
                        }
                        if (isFlat) {
                            if (itype == AbstractMetaData.TYPE_STRUCTURE) {
                                buf.append(CRLF).append(dumpContent(
                                    r.data, 
                                    dumpHex,
                                    fullDumps ? r.data.length : Math.min(1000, r.data.length)
                                    ));
                            }
                            else {
                                // Example: a flat table with 12 rows and INFO3 off prints "12
                                // row(s)" and then rows 0 to 4, each capped at 1000 chars.
                                buf.append(r.numRows).append(" row(s)").append(CRLF);
                                int rowsToDump = fullDumps ? r.numRows : Math.min(5, r.numRows);
                                for (int row = 0; row < rowsToDump; row++) {
                                    buf.append("row ").append(row).append(CRLF);
                                    buf.append(dumpContent(
                                        r.tableDataRows[row], 
                                        dumpHex,
                                        fullDumps ? r.tableDataRows[row].length : Math.min(1000, r.tableDataRows[row].length)
                                        ));
                                }
                            }
                        }
                        else {
                            ca = r.toXML().toCharArray();
                            buf.append(CRLF).append(dumpContent(
                                ca,
                                dumpHex, 
                                fullDumps ? ca.length : Math.min(1000, ca.length)
                                ));
                        }
                    }
                }
                buf.append(CRLF);
            }
        }
        return buf.toString();
    }
	
	/**
	 * Collects the parts of a function and delegates; both table arguments receive the same table
	 * parameter list, so in the other overload the output-tables section shows that same list.
	 */
	static StringBuilder dumpFunction(
		StringBuilder buf, boolean withMetadata, boolean withInput, boolean withOutput, JCoFunction function) 
	{
		String functionName = function.getName();
		JCoParameterList functionInput = function.getImportParameterList();
		JCoParameterList functionChanging = function.getChangingParameterList();
		JCoParameterList functionOutput = function.getExportParameterList();
		JCoParameterList functionInTables = function.getTableParameterList();
		JCoParameterList functionOutTables = function.getTableParameterList();
        boolean supportsASXML = function.getFunctionTemplate().supportsASXML();
		return dumpFunction(buf, withMetadata, withInput, withOutput, functionName, functionInput, functionChanging, functionOutput, functionInTables, functionOutTables, supportsASXML);
	}
			
			

	/**
	 * Writes a header with the function name and BASXML support, then optional metadata, then
	 * input, output, changing, input-table and output-table sections. The changing section is
	 * always written; the input-tables section follows withInput and the output-tables section
	 * follows withOutput. The same buf is appended to and returned.
	 */
	static StringBuilder dumpFunction(
		StringBuilder buf, boolean withMetadata, boolean withInput, boolean withOutput, String functionName,
		JCoParameterList functionInput, JCoParameterList functionChanging, JCoParameterList functionOutput, 
		JCoParameterList functionInTables, JCoParameterList functionOutTables, boolean supportsASXML)
	{
		buf.append(CRLF);
		buf.append("Function ").append(functionName).append(" (");
		buf.append(supportsASXML ? "supports BASXML" : "does not support BASXML").append(')').append(CRLF);
		
		if (withMetadata) {
			// One shared dumped list across all five lists so shared structures print once; null
			// lists contribute nothing because dumpMetadata returns an empty builder for null.
			List<Object> dumped = new ArrayList<Object>();
			buf.append(dumpMetadata(functionInput, dumped));
			buf.append(dumpMetadata(functionChanging, dumped));
			buf.append(dumpMetadata(functionOutput, dumped));
			buf.append(dumpMetadata(functionInTables, dumped));
			buf.append(dumpMetadata(functionOutTables, dumped));
			buf.append(CRLF);
		}
		if (withInput) {
			buf.append("Input:");
			if (functionInput != null) {
				buf.append(CRLF).append(dumpRecord(functionInput));
			}
			else {
				buf.append(" null");
			}
			buf.append(CRLF);
		}
		if (withOutput) {
			buf.append("Output:");
			if (functionOutput != null) {
				buf.append(CRLF).append(dumpRecord(functionOutput));
			}
			else {
				buf.append(" null");
			}
			buf.append(CRLF);
		}
		
		buf.append("Changing:");
		if (functionChanging != null) {
			buf.append(CRLF).append(dumpRecord(functionChanging));
		}
		else {
			buf.append(" null");
		}
		buf.append(CRLF);
		if (withInput) {
			buf.append("Input tables:");
			if (functionInTables != null) {
				buf.append(CRLF).append(dumpRecord(functionInTables));
			}
			else {
				buf.append(" null");
			}
			buf.append(CRLF);
		}
		if (withOutput) {
			buf.append("Output tables:");
			if (functionOutTables != null) {
				buf.append(CRLF).append(dumpRecord(functionOutTables));
			}
			else if (functionInTables != null)   {
				buf.append(CRLF).append(dumpRecord(functionInTables));
			}
			else {
				buf.append(" null");
			}
			buf.append(CRLF);
		}
		return buf;
	}

	/**
	 * Sets the external JCo trace level, bounded by 10 and by the level
	 * given in the system property jco.trace_level
	 * @param level external trace level
	 * @return the trace level actually set
	 */
	protected static int setJCoTrace (int level)
	{
		if (level > 10) {
			level = 10;
		}
		if (level < envTraceLevel) {
			level = envTraceLevel;
		}
		int logLevel = toInternalTraceLevel(level);
		setLogLevel(logLevel);
		return level;
	}

	// combines the JCo log level with the levels of all writers
	private static void setLogLevel (int level)
	{
		jcoLogLevel = level;
		synchronized (writerLock) {
			int writersLogLevel = 0;
			for(int i = 0; i < writerCount; i++) {
				writersLogLevel |= writerList[i].getTraceLevel();
			}
			internalLogLevel = writersLogLevel | jcoLogLevel;
		}
	}

    /**
     * Writes a banner with the platform, Java, JCo versions, native library path and all runtime
     * properties to a single listener; it passes INFO (the bit value 8) directly rather than an
     * external level.
     */
    protected static void writeInfo( JCoTraceListener tl)
    {                                     
        if (tl == null) {
			return;
        }
            
		tl.trace(INFO, "************************  " +new Date()+ "  ************************");
		tl.trace(INFO, "SAP Java Connector runtime information");
		tl.trace(INFO, "");
		
		String os_version = System.getProperty("os.name") + " "
	 	 		 + System.getProperty("os.version") + " for " 
	 	 		 + System.getProperty("os.arch");
 		String java_version = System.getProperty("java.version") + " "
 							+ System.getProperty("java.vendor");
		String default_charset = Charset.defaultCharset().name();

		tl.trace(INFO, "Java Runtime:");
		tl.trace(INFO, "\tOperating System    : " + os_version);
		tl.trace(INFO, "\tJava VM             : " + java_version);
		tl.trace(INFO, "\tDefault charset     : " + default_charset);
		tl.trace(INFO, "");
		
		JCoRuntime rt = JCoRuntimeFactory.getRuntime();
		tl.trace(INFO, "Versions:");
		tl.trace(INFO, "\tJCo API             : " + rt.getVersion());
		tl.trace(INFO, "\tJCo middleware      : " + rt.getMiddlewarePropertyValue("jco.middleware.name") + " " + rt.getMiddlewarePropertyValue("jco.middleware.version"));
		tl.trace(INFO, "\tJCo library         : " + rt.getMiddlewarePropertyValue("jco.middleware.native_layer_version"));
		tl.trace(INFO, "");

		String lib_path = rt.getMiddlewarePropertyValue("jco.middleware.native_layer_path");
		tl.trace(INFO, "Library Paths:");
		// A null native path is reported as "system defined".
		tl.trace(INFO, "\tPath to JCo library : " + (lib_path == null ? "system defined" : lib_path));
		tl.trace(INFO, "");

		Properties rtProps = JCoRuntime.properties;
		StringBuilder sBuilder = new StringBuilder(80);
		
        tl.trace(INFO, "Configuration:");
        for (Iterator it = rtProps.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            // The builder is reused for each property and cleared after every line; keys are cast
            // to String when looking up their values.
            sBuilder.append('\t').append(key)
                .append(" = ").append(rtProps.getProperty((String)key));
                tl.trace(INFO, sBuilder.toString());
                sBuilder.setLength(0);
		}
		tl.trace(Trace.INFO, "");
        tl.trace(Trace.INFO, "********************************************************************************");
    }
    
            
    /**
     * Tests against the combined mask as last computed, without taking a lock or re-reading writer
     * levels.
     */
    public static boolean isOn (int level) 
	{
	    return ( level & internalLogLevel ) != 0;
	}
	

	/**
	 * Checks the level, after recomputing it from the writers if requested
	 */	
	public static boolean isOn (int level, boolean updateLevel) 
	{
		if (updateLevel) {
			synchronized (writerLock) {
				int writersLogLevel = 0;
				for(int i = 0; i < writerCount; i++) {
					writersLogLevel |= writerList[i].getTraceLevel();
	        	}			
				internalLogLevel = writersLogLevel | jcoLogLevel;
			}
		}
	    return ( level & internalLogLevel ) != 0;
	}
	
	/**
	 * Calls the trace of the writers and listeners registered at JCo 
	 * 
	 * @param level 
	 * @param message
	 * @param exThr
	 */
	public static void fireTrace (int level, String message, Throwable exThr) 
	{
		if (isOn(level)) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.write(message);
			if (exThr != null) {
				pw.write(" stack trace");
				pw.write(CRLF);
				exThr.printStackTrace(pw);
			}
			pw.flush();
			fireTrace(level, sw.getBuffer().toString()); 
		}
	}
	
	/** 
	 * Traces the passed exception
	 * @param exThr
	 */
	public static void fireTrace (int level, Throwable exThr)
	{
		fireTrace(level, "exception occurred:", exThr);
	}
	
	/**
	 * Write a trace message on all writers and listeners
	 * @param message the message to trace
	 */
	public static void fireTraceCritical (String message) 
	{
		try {
			if ( isOn(ERROR, true) ) {
				synchronized (writerLock) {
					for (int i = 0; i < writerCount; i++) {
						try {
							writerList[i].trace(ERROR, message);
						} catch(Throwable throwable) {
							// Just catch any exception
						}
					}
				}
				
				int standaloneTraceLevel = toExternalTraceLevel(ERROR);
				synchronized (listenerLock) {
					for (int i = 0; i < listenerCount; i++) {
						try {
							listenerList[i].trace(standaloneTraceLevel, message);
						} catch(Throwable throwable) {
							// Just catch any exception      
						}
					}
				}
			}
		} catch (Throwable th) {
			// cannot print here
		}

		// also write to the RFC engine trace
		Trc.generalInfo(null, "[JCoAPI] " + message);
	}
		
	/**
	 * Write a trace message on all writers and listeners
	 * @param message the message to trace
	 * @param getStackTrace no stack trace if false
	 */
	public static void fireTraceCritical (String message, boolean getStackTrace) 
	{
		try {
			if (getStackTrace) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				new Throwable().fillInStackTrace().printStackTrace(pw);
				pw.close();
				StringBuilder buffer = new StringBuilder((message != null ? message.length() : 4) + 10 + sw.getBuffer().length());
				buffer.append(message).append(' ').append(CRLF);
				buffer.append("Stack trace of the call").append(CRLF);
				buffer.append(sw.getBuffer().delete(0, "java.lang.Throwable".length()).toString());
				message = buffer.toString();
			}
		} catch (Throwable th) {
			// cannot print here
		}
		fireTraceCritical(message);
	}
	
	/**
	 * Write a trace message on all writers and listeners
	 * @param message the message to trace
	 * @param th Throwable to print
	 */
	public static void fireTraceCritical (String message, Throwable th) 
	{
		try {
			if (th != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				th.printStackTrace(pw);
				pw.close();
				StringBuilder buffer = new StringBuilder((message != null ? message.length() : 4) + 1 + sw.getBuffer().length());
				buffer.append(message).append(' ').append(sw.getBuffer().toString());
				message = buffer.toString();
			}
		} catch (Throwable th2) {
			// cannot print here
		}
		fireTraceCritical(message);
	}

	/**
	 * creates a string representation of a trace level
	 */
	protected static String levelToString (int lvl)
	{
		StringBuilder buf = new StringBuilder(lvl * 6);
			
		if ((lvl & ERROR) != 0)   buf.append(" ERROR");
		if ((lvl & WARNING) != 0) buf.append(" WARNING"); 
		if ((lvl & PATH) != 0)    buf.append(" PATH");
		if ((lvl & PATH2) != 0)    buf.append(" PATH2");
		if ((lvl & PATH3) != 0)    buf.append(" PATH3");
		if ((lvl & INFO) != 0)    buf.append(" INFO");
		if ((lvl & INFO2) != 0)   buf.append(" INFO2");
		if ((lvl & INFO3) != 0)   buf.append(" INFO3");

		return buf.toString();
	}
	
	/**
	 * Call all writers and listeners for tracing
	 * @param level
	 * @param message
	 */
	public static void fireTrace (int level, String message)
	{
		try {
			fireTrace(level, message, false);
		} catch( Throwable e ) {
			//Just catching all exceptions are not able to trace here
		}
	}

	/**
	 * Call all writers and listeners for tracing
	 * @param level
	 * @param message
	 * @param stacktrace
	 */
	public static void fireTrace (int level, String message, boolean stacktrace)
	{
		if( stacktrace ) {
			try {
				Throwable t = new Throwable();
				t.fillInStackTrace();
				StackTraceElement[] stackTrace = t.getStackTrace();
				StringBuilder buffer = new StringBuilder(stackTrace.length * 100 + (message != null ? message.length() : 4));
				buffer.append(message).append(CRLF);
				for (int i = 1; i < stackTrace.length; i++) {
					buffer.append("\tinvoked at ").append(stackTrace[i]).append(CRLF);
  	         	}
				message = buffer.toString();
			} catch( Throwable e ){
				//Just catching all exceptions     
			}
		}
    	
		// No lock is held for this test, so a concurrent setLogLevel may or may not be seen by
		// this call.
		if((level&internalLogLevel) !=0 || level==0) {
			// level 0 (ENFORCE) is always written
			synchronized (writerLock) {
				for(int i=0; i<writerCount; i++) {
					try {
						writerList[i].trace(level, message);
					} catch(Throwable throwable) {
						// Just catch any exception
					}
        		}
			}
			// Computed once outside the loops, since each listener receives the same external
			// level.
			int standaloneTraceLevel = toExternalTraceLevel(level);
			synchronized (listenerLock) {
				for(int i=0; i<listenerCount; i++ ) {
					try {
						listenerList[i].trace(standaloneTraceLevel, message);
					} catch(Throwable throwable) {
						// Just catch any exception
					}
				}
			}
		}
	}
}
