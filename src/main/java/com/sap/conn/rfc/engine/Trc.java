/*
 * Formats trace text for the RFC engine and hands it to one RfcTraceWriter fetched from
 * RfcApi.runtime when the class loads. Public entry points take handles, parameter and table
 * arrays, conversation IDs or exceptions, turn them into labelled lines, and route them through
 * ab_rfctrc to the writer's info channel. Hex dumps go to the debug channel. Exception, error and
 * general-trace entries go to the critical channel. The static synchronized methods all lock the
 * class object, so they run one at a time; the other methods take no lock.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.util.SyncDateFormat;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

/**
 *  Internal class of the RFC Engine: Tracing with different Flavours
 */
public class Trc
{
  //--------------------- static part ---------------------------------
  private static RfcTraceWriter m_trc = RfcApi.runtime.getRfcTraceWriter();

  private static final String m_timeStampFormat = "EEE MMM dd HH:mm:ss,SSS";
  /**
   * Long stamp used by the API start/end and critical traces; the short one below only feeds
   * tTraceHandle.
   */
  private static final SyncDateFormat m_syncDateFormat = new SyncDateFormat(m_timeStampFormat);
  private static final String m_timeStampFormatShort = "HH:mm:ss,SSS";
  private static final SyncDateFormat m_syncDateFormatShort = new SyncDateFormat(m_timeStampFormatShort);
  /**
   * Indexed directly by the connection type number in rfctype, so the order of the entries is the
   * mapping.
   */
  private static final String[] type_string = {
      "EXT", "TST", "SNA", "INT", "R/3", "TCP", "QUE", "XAB",
      "GUI", "DIA", "PBK", "ASY", "REG", "GUI", "BCK", "ADO", "SHM", "GUI", "VMC"
  };

  /**
   * Maps an AbstractMetaData type code to the label printed by print_parameters. Any code not
   * listed, including one with no case at all, is reported as "CHAR" instead of failing.
   */
  private final static String getTypeString(int type)
  {
    switch (type) {
      case AbstractMetaData.TYPE_BCD: return "BCD";
      case AbstractMetaData.TYPE_BYTE: return "BYTE";
      case AbstractMetaData.TYPE_CHAR: return "CHAR";
      case AbstractMetaData.TYPE_DATE: return "DATE";
      case AbstractMetaData.TYPE_FLOAT: return "FLOAT";
      case AbstractMetaData.TYPE_INT: return "INT";
      case AbstractMetaData.TYPE_INT1: return "INT1";
      case AbstractMetaData.TYPE_INT2: return "INT2";
      case AbstractMetaData.TYPE_NUM: return "NUM";
      case AbstractMetaData.TYPE_STRUCTURE: return "STRUCTURE";
      case AbstractMetaData.TYPE_TABLE: return "TABLE";
      case AbstractMetaData.TYPE_TIME: return "TIME";
      case AbstractMetaData.TYPE_STRING: return "STRING";
      case 42: return "XMLDATA";
      case AbstractMetaData.TYPE_XSTRING: return "XSTRING";
    }
    return "CHAR";
  }
  /**
   * Lookup for one hex digit per 4-bit nibble, used by rfc_hexdump.
   */
  public final static String[] HEX = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
  //--------------------- implementation ------------------------------

  public static String rfctype (int type)
  {
    // Any index at or past the end of type_string yields "???" instead of an array error.
    if (type >= type_string.length) {
      return "???";
    }
    return type_string[type];
  }

  /**
   * Writes blen bytes from the start of buffer as lines of 16 bytes: a 6-digit hex offset, four
   * groups of four hex bytes, and a printable-ASCII column. For blen 20 the first line covers
   * offsets 0 to 15 as "000000". The second pass copies the remaining 4 bytes, zero-pads them, and
   * prints "000010" with twelve "00" bytes shown as dots. Null or zero length writes nothing.
   */
  public static void rfc_hexdump (byte[] buffer, int blen)
  {
    byte localbuffer[] = new byte[16];
    int count = 0;
    int ptr = 0;
    int i = 0;

    if (buffer == null || blen == 0) {
      return;
    }

    while (blen != 0) {
      // For a final partial row, the padded local copy becomes the source and blen becomes 16, so
      // the subtraction below ends the loop at exactly zero.
      if (blen < 16) {
        System.arraycopy(buffer, ptr, localbuffer, 0, blen);
        Arrays.fill(localbuffer, blen, localbuffer.length, (byte)0);
        buffer = localbuffer;
        blen = localbuffer.length;
      }
      else {
        System.arraycopy(buffer, ptr, localbuffer, 0, 16);
      }

      StringBuilder str = new StringBuilder(Integer.toHexString(count));
      // Left-pads the hex offset with zeros to six digits.
      for(i=str.length(); i < 6 ; i++) str.insert(0, '0');
      str.append(" |");
      for(i = 0;  i < 16;i++)
      {
        if (i%4==0) str.append(' ');
        // The & 0x0F mask discards the sign bits that >> carries in for bytes of 0x80 and above.
        str.append(HEX[(localbuffer[i] >> 4) & 0x0F]);
        str.append(HEX[localbuffer[i] & 0x0F]);
      }
      str.append(" |");
      for(i = 0;  i < 16;i++)
      {
        int c = localbuffer[i];
        // Bytes are signed, so values of 0x80 and above are negative here and print as '.' like
        // control characters.
        if ((c > 31) && (c < 127))  str.append((char)c);
        else
          str.append('.');
      }
      str.append("\n");

      m_trc.debugTrace(str.toString());

      ptr += 16;
      blen -= 16;
      count += 16;
    }
    return;
  }

  public static void ab_rfctrc(String text)
  {
    m_trc.infoTrace(text);
  }

  /**
   * When th is non-null, its full stack trace follows the text on a new line indented by three
   * spaces, all in a single trace entry.
   */
  public static void ab_rfctrc(String text, Throwable th)
  {
    if (th != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      th.printStackTrace(pw);
      pw.flush();
      StringBuilder buf = new StringBuilder(text);
      buf.append("\n   ").append(sw.getBuffer().toString());
      text = buf.toString();
    }
    m_trc.infoTrace(text);
  }
  
  //---------------------------------------------------------------------------------
 
  private static void print_handle(long   handle)
  {
    ab_rfctrc("    handle = " + handle + "\n");
  }

  /**
   * Writes the function name, the handle, both parameter arrays and the table array. Each part is
   * a separate info entry, so entries from other threads may interleave.
   */
  public static void TRfcCall (long handle, String   function,
      IRfcParameter[] exporting,
      IRfcParameter[] changing,
      IRfcTable[]     tables)
  {

    if (function == null) {
      ab_rfctrc("*> RfcCall\n   FUNCTION <null> \n");
    }
    else {
      ab_rfctrc("*> RfcCall\n   FUNCTION " + function + "\n");
    }
    print_handle(handle);
    print_parameters(exporting);
    print_parameters(changing);
    print_tables(tables);
  }


  public static void TRfcReceive(long   handle,
      IRfcParameter[] importing,
      IRfcParameter[] changing,
      IRfcTable     [] tables)
  {
    ab_rfctrc("*> RfcReceive ... \n");
    print_handle(handle);
    print_parameters(importing);
    print_parameters(changing);
    print_tables(tables);
  }

  public static void TRfcAbort (long rfc_handle, String text)
  {
    ab_rfctrc("\n>>>> RfcAbort called by external program ...\n");
    print_handle(rfc_handle);
    // Replaces a null text with a placeholder, so the line always has a value.
    if (text == null) text = "<null text>";
    ab_rfctrc("    text = " + text + "\n\n");
  }

  /**
   * A null array gives one "<null>" line. Otherwise each element must be non-null and gets name,
   * type label and byte length lines, numbered by its index.
   */
  private static void print_parameters(IRfcParameter[] par)
  {
    if (par == null) {
      ab_rfctrc("    parameter   = <null> \n\n");
    }
    else
    {
      for (int i=0;i<par.length;i++)
      {
        ab_rfctrc("    parameter["+i+"].name = " + par[i].getName()+ "\n");
        ab_rfctrc("    parameter["+i+"].type = " + getTypeString(par[i].getType())+ "\n");
        ab_rfctrc("    parameter["+i+"].length = " + par[i].getNumBytes()+ "\n\n");
      }
    }
  }

  private static void print_tables(IRfcTable[] tables)
  {
    int i = 0;

    if (tables == null) {
      ab_rfctrc("    tables = <null> \n\n");
    }
    else
    {
      for(i=0;i<tables.length;i++)
      {
        ab_rfctrc("    table["+i+"].name = " + tables[i].getName()+ "\n");
        int numRows = tables[i].getNumRows();
        // The rows line appears only when the table holds at least one row, so empty tables show
        // just name and row length.
        if (numRows > 0) {
          ab_rfctrc("    table["+i+"].rows = " + numRows + "\n");
        }
        ab_rfctrc("    table["+i+"].length = " + tables[i].getRowLength()+ "\n\n");
      }
    }
  }

  public static void  TRfcGetName(long   handle, String   name)
  {
    ab_rfctrc("\n\n*> RfcGetName\n");
    print_handle(handle);
    if (name == null) {
      ab_rfctrc("    functionname  = <null>\n");
    }
    else {
      ab_rfctrc("    functionname  = " + name +"\n");
    }
  }


  public static void  TRfcGetData(long   handle,
      IRfcParameter[] importing,
      IRfcParameter[] changing,
      IRfcTable     [] tables)
  {
    ab_rfctrc("\n*> RfcGetData\n");
    print_handle(handle);
    print_parameters(importing);
    print_parameters(changing);
    print_tables(tables);
  }

  public static void  TRfcSendData(long   handle,
      IRfcParameter[] exporting,
      IRfcParameter[] changing,
      IRfcTable     [] tables)
  {
    ab_rfctrc("\n*> RfcSendData\n");
    print_handle(handle);
    print_parameters(exporting);
    print_parameters(changing);
    print_tables(tables);
  }

  static void  TRfcRaise(long handle, String exception)
  {
    ab_rfctrc("*> RfcRaise\n");
    print_handle(handle);
    if (exception == null)
      ab_rfctrc("    exception   = <null>\n");
    else
      ab_rfctrc("    exception   = " + exception + "\n");
  }

  /**
   * Parameters other than the array are printed even when null. The array, when present, must hold
   * at least four entries: for {"A","B","C","D"} the line reads 'A', 'B', 'C', 'D'. A null array
   * suppresses that line entirely.
   */
  static void TRfcRaiseErrorMessage(long handle, String exception, String messageClass, char messageType, String messageNumber, String[] messageParameters)
  {
    ab_rfctrc("*> RfcRaiseErrorMessage\n");
    print_handle(handle);
    ab_rfctrc("    exception     = " + exception + "\n");
    ab_rfctrc("    messageClass  = " + messageClass + "\n");
    ab_rfctrc("    messageType   = " + messageType + "\n");
    ab_rfctrc("    messageNumber = " + messageNumber + "\n");
    if (messageParameters != null) {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < 3; i++) {
        buf.append('\'').append(messageParameters[i]).append("', ");
      }
      buf.append('\'').append(messageParameters[3]).append('\'');
      ab_rfctrc("    messageParameters = " + buf.toString() + "\n");
    }
  }

  /**
   * ace must be non-null; its class name and message are dereferenced without a check.
   */
  static void TRfcRaiseAbapClassException(long handle, AbapClassException ace)
  {
    ab_rfctrc("*> RaiseAbapClassException\n");
    print_handle(handle);
    ab_rfctrc("    class exception = " + ace.getClassName() + "\n");
    ab_rfctrc("    message = " + ace.getMessage() + "\n");
  }

    
  public static void TRfcOpen(RfcOptions options) 
  {
      // Calls options.toString(), so options must be non-null.
      TRfcApiStart("\n\n*> RfcOpen\n    " + options.toString());
  }

  public static void TRfcApiStart(String what)
  {
    ab_rfctrc("\n\n<* " + what + " >" + getTimeStamp() + "<");
    ab_rfctrc("\n\n");
  }

  /**
   * Repeats the start marker layout with a fresh timestamp, then one outcome line chosen by
   * happyEnd.
   */
  public static void TRfcApiEnd(String what, boolean happyEnd)
  {
    ab_rfctrc("\n\n<* " + what + " >" + getTimeStamp() + "<");

    if (happyEnd)
      ab_rfctrc("    successful *>");
    else
      ab_rfctrc("    failed *>");
    ab_rfctrc("\n\n");
  }


  /**
   * The caller passes its trace flag, so nothing reaches the writer when tracing is off.
   */
  public static void tConString (boolean trace, String what)
  {
    if (trace) m_trc.infoTrace(what);
  }


  public static void tConStringHandle(boolean trace, String what, long handle)
  {
    // The text with the bracketed handle is built only when tracing is on.
    if (trace) 
    {
      StringBuilder text = new StringBuilder(64);
      text.append(what);
      text.append(" [");
      text.append(handle);
      text.append(']');
      m_trc.infoTrace(text.toString());
    }
  }


  public static void tConNativeBegin(boolean trace , String what, long handle)
  {
    if (trace) tNativeBegin(what, handle);
  }

  public static void tConNativeEnd(boolean trace , String what, long handle)
  {
    if (trace) tNativeEnd(what, handle);
  }


  private static void tNativeBegin(String what, long handle) {
    tTraceHandle("    >> native call " + what, handle, null, null);
  }

  private static void tNativeEnd(String what, long handle) {
    tTraceHandle("    << native call " + what, handle, null, null);
  }
  
  /**
   * The prefix is written as its own entry before the line built by tTraceHandle.
   */
  public static void TCpicNativeBegin(String what, long handle, String convid)
  {
    ab_rfctrc("    >> CPIC native call ");
    tTraceHandle(what, handle, convid, null);
  }
  
  public static void TCpicNativeBegin(String what, long handle, byte[] convid)
  {
    ab_rfctrc("    >> CPIC native call ");
    tTraceHandle(what, handle, convIDToString(convid), null);
  }
  
  public static void TCpicNativeEnd(String what, long handle, byte[] convid, String info)
  {
    ab_rfctrc("    << CPIC native call ");
    tTraceHandle(what, handle, convIDToString(convid), info);
  }  

  public static void TCpicNativeEnd(String what, long handle, String convid, String info)
  {
    ab_rfctrc("    << CPIC native call ");
    tTraceHandle(what, handle, convid, info);
  }  

  public static void TCpicNativeEnd(String what, long handle, byte[] convid, int rc)
  {
    // Converts the return code into the info text "rc: <n>" and reuses the String-info overload.
    TCpicNativeEnd(what, handle, convid, "rc: " + rc);
  }  

  public static void TCpicNativeEnd(String what, long handle, String convid, int rc)
  {
    TCpicNativeEnd(what, handle, convid, "rc: " + rc);
  }  

  public static void nativeBegin(String method) {
    ab_rfctrc(new StringBuilder(64)
    .append(">> Begin native call ")
         .append(method)
       .append('\n')
       .toString());
  }

  public static void nativeEnd(String method) {
    ab_rfctrc(new StringBuilder(64)
    .append(">> End native call ")
         .append(method)
       .append('\n')
       .toString());
  }

  /**
   * Builds "what [handle] convid: <id>", an optional space and info, then the short timestamp. A
   * null convid appears as the word "null", which is what the tNativeBegin and tNativeEnd calls
   * always produce.
   */
  private static void tTraceHandle(String what, long handle, String convid, String info)
  {
    StringBuilder text = new StringBuilder(100);
    text.append(what);
    text.append(" [");
    text.append(handle);
    text.append("]");
    text.append(" convid: ");
    text.append(convid);
    if (info != null) {
      text.append(' ');
      text.append(info);
    }
    text.append("  ");
    text.append(getTimeStampShort());
    text.append('\n');
    ab_rfctrc(text.toString());
  }

  //------------------------- Tracing for the Engine
  public static void criticalTrace(long handle, String text)
  {
    // Looks up the handle through RfcIoControl.ab_rfccntl and passes that result and the text on
    // to another criticalTrace overload.
    criticalTrace(RfcIoControl.ab_rfccntl(handle), text);
  }

  /**
   * Produces "Exception thrown [stamp]: description", then the stack trace when ex is present, as
   * one critical entry.
   */
  public synchronized static void criticalTrace(String description, Exception ex)
  {
    StringBuilder text = new StringBuilder(256);
    text.append("Exception thrown [").append(getTimeStamp());
    text.append( "]: ").append(description).append('\n');
    if (ex != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      pw.flush();
      pw.close();
      text.append(sw.toString()).append('\n');
    }
    m_trc.criticalTrace(text.toString());
  }

  public synchronized static void criticalTrace(String description, Error er)
  {
    StringBuilder text = new StringBuilder(256);
    text.append("Error thrown [").append(getTimeStamp());
    text.append( "]: ").append(description).append('\n');
    if (er != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      er.printStackTrace(pw);
      pw.flush();
      pw.close();
      text.append(sw.toString()).append('\n');
    }
    m_trc.criticalTrace(text.toString());
  }

  /**
   * Info and Error lines both go to the writer's critical channel and differ only in the leading
   * label. The bracketed handle is omitted when act_cntl is null.
   */
  private synchronized static void writeGeneralTrace(String traceType, RfcIoOpenCntl act_cntl, String txt)
  {
    StringBuilder text = new StringBuilder(128);
    text.append(traceType).append(": ");
    if (act_cntl != null) {
      text.append('[').append(act_cntl.hrfc).append(']');
    }
    text.append(" >").append(getTimeStamp()).append("<    ");
    text.append(txt).append('\n');
    m_trc.criticalTrace(text.toString());
  }

  public synchronized static void generalInfo(RfcIoOpenCntl act_cntl, String txt)
  {
    writeGeneralTrace("Info", act_cntl, txt);
  }

  public synchronized static void criticalTrace(RfcIoOpenCntl act_cntl, String txt)
  {
    writeGeneralTrace("Error", act_cntl, txt);
  }

  public synchronized static void closeTrace()
  {
    m_trc.closeTrace();
  }

  public static String getTimeStamp()
  {
    return m_syncDateFormat.format(new Date());
  }

  public static String getTimeStampShort()
  {
    return m_syncDateFormatShort.format(new Date());
  }

  public static void rfctrace (RfcIoOpenCntl act_cntl, String text, byte[] buffer, int blen)
  {
    // Nothing is written for a missing control block or when its trace flag is off.
    if (act_cntl == null) return;
    
    if (act_cntl.trace) {
      StringBuilder buf = new StringBuilder(256);
      final String access_counter;
      // Incrementing and reading the counter under the block's mutex gives each concurrent trace
      // call on the same connection its own access number.
      synchronized (act_cntl.access_counter_mutex) {
        act_cntl.access_counter++;
        access_counter = String.valueOf(act_cntl.access_counter);
      }
      buf.append(">>>> [").append(act_cntl.hrfc).append("] ")
        .append(act_cntl.name).append(' ')
        .append(rfctype(act_cntl.type))
        .append(" <ac: ").append(access_counter).append("> >>> ")
        .append(text)
        .append(" (").append(act_cntl.getCPICConversationID()).append(")\n");

      // The header goes to the info channel while the dump that follows goes to the debug channel.
      ab_rfctrc(buf.toString());
      rfc_hexdump (buffer, blen);
    }
  }

    
  public static void TRfcApiStart(RfcIoOpenCntl cntl, String where)
  {
    // A null cntl is shown with handle 0.
    ab_rfctrc("\n>>> " + where + " [" + (cntl==null?0L:cntl.hrfc) + "] >" + getTimeStamp() + "< ...\n\n");
  }

  /**
   * Null gives "<empty>". A first byte of zero gives "<initial>". Otherwise the whole array is
   * decoded as US-ASCII, a charset every Java platform must provide, so the catch is only a
   * fallback.
   */
  public static String convIDToString(byte[] convid)
  {
    if (convid != null) {
      try {
        return convid[0]==0?"<initial>":new String(convid, "US-ASCII");
      } catch (UnsupportedEncodingException e) {
        return "<empty>";
      }
    }
    return "<empty>";
  }

}
