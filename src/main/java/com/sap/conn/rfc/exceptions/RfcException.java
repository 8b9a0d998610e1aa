/*
 * Carries an RFC failure as a checked exception with a numeric return code, an error group, a text
 * key, optional message details, class exception info and a remote system description.
 * Constructors take a handle, a data-access exception plus handle, or an I/O-layer exception.
 * Foreign codes are translated through static lookup tables. The handle-based constructors build
 * the system description before tracing, so the toString text they pass to the trace calls already
 * includes it.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.AbapClassExceptionInfo;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class represents an error occurred within the rfc lib.
 */

public final class RfcException extends Exception
{
	private static final long serialVersionUID = 300012082005L;

	/**
	 * RFC return code, rendered by getRcAsString; for example 6 prints as RFC_CLOSED.
	 */
	private int m_rfcRc;
	private int m_errorGroup;
    /**
     * For the message constructors this comes from getKey(errorGroup); for wrapped exceptions it
     * is copied from the cause.
     */
    private String m_key;

    private String messageClass;
    /**
     * Stays the char 0 unless copied from a data-access exception with code 7 or 8, and toString
     * omits it while it is 0.
     */
    private char messageType;
    private String messageNumber;
    private String[] messageParameters;

    /**
     * Set only when the handle resolves to a control block with role 'C' or 'S', so it stays null
     * in the I/O wrapping constructor.
     */
    private String systemInfo;

    private AbapClassExceptionInfo classExceptionInfo;


    /* maps an I/O layer return code to an RFC return code */
    public static int rfcIOtoRC(int iorc)
	{
		// Unlisted I/O codes fall to 1 (RFC_FAILURE); for example 25 and 26 both become 21, which
		// getRcAsString names RFC_CONVERSION.
		switch(iorc)
		{
	    case 0:
	    	return 0;
	    case 2:
	    	return 11;
	    case 4:
	    	return 18;
	    case 10:
		case 29:
			return 6;
	    case 17:
	    	return 7;
    	case 25:
    	case 26:
    		return 21;
    	case 35:
    		return 25;
	    default:
	    	return 1;
		}
	}

	/**
	 * Groups 101 to 112 map to fixed keys, and any other group yields a built key, so 99 gives
	 * UNKNOWN_99 and the result is never null.
	 */
	private static String getKey(int group)
	{
	    switch (group) {
        case 101:
            return "RFC_ERROR_PROGRAM";
        case 102:
            return "RFC_ERROR_COMMUNICATION";
        case 103:
            return "RFC_ERROR_LOGON_FAILURE";
        case 104:
            return "RFC_ERROR_SYSTEM_FAILURE";
        case 105:
            return "RFC_ERROR_APPLICATION_EXCEPTION";
        case 106:
            return "RFC_ERROR_RESOURCE";
        case 107:
            return "RFC_ERROR_PROTOCOL";
        case 108:
            return "RFC_ERROR_INTERNAL";
        case 109:
            return "RFC_ERROR_CANCELLED";
        case 110:
            return "RFC_ERROR_BUSY";
        case 111:
            return "RFC_ERROR_CLASS_EXCEPTION";
        case 112:
            return "RFC_ERROR_REQUEST_CANCELLED";
        default:
            return "UNKNOWN_" + group;
        }
	}

	/**
	 * Out-of-range values still return text rather than failing, so 30 gives "Unknown RFC return
	 * code 30".
	 */
	public static String getRcAsString(int rfcRc)
	{
	    switch (rfcRc)
	    {
	    case 0:
	        return "RFC_OK";
	    case 1:
	        return "RFC_FAILURE";
	    case 2:
	        return "RFC_EXCEPTION";
	    case 3:
	        return "RFC_SYS_EXCEPTION";
	    case 4:
	        return "RFC_CALL";
	    case 5:
	        return "RFC_INTERNAL_COM";
	    case 6:
	        return "RFC_CLOSED";
	    case 7:
	        return "RFC_RETRY";
	    case 8:
	        return "RFC_NO_TID";
	    case 9:
	        return "RFC_EXECUTED";
	    case 10:
	        return "RFC_SYNCHRONIZE";
	    case 11:
	        return "RFC_MEMORY_INSUFFICIENT";
	    case 12:
	        return "RFC_VERSION_MISMATCH";
	    case 13:
	        return "RFC_NOT_FOUND";
	    case 14:
	        return "RFC_CALL_NOT_SUPPORTED";
	    case 15:
	        return "RFC_NOT_OWNER";
	    case 16:
	        return "RFC_NOT_INITIALIZED";
	    case 17:
	        return "RFC_SYSTEM_CALLED";
	    case 18:
	        return "RFC_INVALID_HANDLE";
	    case 19:
	        return "RFC_INVALID_PARAMETER";
	    case 20:
	        return "RFC_CANCELED";
	    case 21:
	        return "RFC_CONVERSION";
	    case 22:
	        return "RFC_INVALID_PROTOCOL";
	    case 23:
	        return "RFC_TIMEOUT";
	    case 24:
	        return "RFC_CLASS_EXCEPTION";
	    case 25:
	        return "RFC_REG_DENIED";
	    default:
	        return "Unknown RFC return code " + rfcRc;
	    }
	}

	/* maps a data access return code to an RFC return code */
	private static int rfcGetToRc(int getRc)
	{
		// Codes 7 and 8 become 3 and 2 (RFC_SYS_EXCEPTION and RFC_EXCEPTION), and 22 becomes 24
		// (RFC_CLASS_EXCEPTION); the constructor below copies extra fields for exactly these raw
		// codes.
		switch (getRc)
		{
        case 0:
            return 0;
        case 1:
            return 18;
        case 2:
            return 22;
        case 7:
            return 3;
        case 8:
            return 2;
        case 11:
            return 6;
        case 12:
            return 11;
        case 13:
            return 19;
        case 14:
            return 21;
        case 22:
            return 24;
        default:
            return 1;
		}
	}

	/* message constructor */
	public RfcException(int rfc_rc, String message, int errorGroup, long handle, boolean trace)
	{
        // Delegates with a null cause, so getCause() returns null for exceptions built this way.
        this(rfc_rc, message, errorGroup, handle, trace, null);
	}

    /* linked message constructor */
    public RfcException(int rfc_rc, String message, int errorGroup, long handle, boolean trace, Throwable cause)
    {
        super(message, cause);

        m_rfcRc = rfc_rc;
        m_errorGroup = errorGroup;
        // The key is derived from the group rather than passed in, so a group outside 101 to 112
        // yields an UNKNOWN_ key.
        m_key = getKey(errorGroup);

        // A handle without a control block gives null here, which leaves systemInfo null and skips
        // the per-connection trace entry.
        RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);

        if(act_cntl != null)
        {
            if(act_cntl.rfc_role == 'C')
            {
                // Client role joins the remote system id, or <empty> when it is null, and the
                // target with '|'.
                systemInfo = new StringBuilder(32)
                    .append(act_cntl.sysid == null ? "<empty>" : act_cntl.sysid)
                    .append('|')
                    .append(act_cntl.target)
                    .toString();
            }
            else if(act_cntl.rfc_role == 'S')
            {
            	// Server role joins the local host from AbSysInfo and the destination with '|'.
            	systemInfo = new StringBuilder(32)
                    .append(AbSysInfo.host)
                    .append('|')
                    .append(act_cntl.destination)
                    .toString();
            }
        }

        // create log entry
        if(trace)
        {
            // no critical trace for ABAP exceptions and class exceptions
            if(!(m_rfcRc == 2 || m_rfcRc == 24))
            {
                String msg = null;

                // Group 101 logs the full stack trace, captured into a string through a
                // StringWriter, while every other group logs only the toString summary.
                if (errorGroup == 101) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    printStackTrace(pw);
                    pw.flush();
                    pw.close();
                    msg = sw.toString();
                } else {
                    msg = toString();
                }

                // This runs even when the handle has no control block, because it sits outside the
                // act_cntl check.
                Trc.criticalTrace(handle, msg);
            }

            // create trace entry
            if (act_cntl != null && act_cntl.trace && !Environment.inJTS())
            {
                // Skipped when Environment.inJTS() is true, whereas the non-trace branch below
                // writes the same entry without that check.
                Trc.ab_rfctrc(toString());
            }
        }
        else
        {
            // create trace entry
            if (act_cntl != null && act_cntl.trace)
            {
                Trc.ab_rfctrc(toString());
            }
        }
    }

    /* exception wrapping an I/O layer error */
    public RfcException(RfcIoException ioEx)
    {
        // No handle is available here, so systemInfo stays null and no trace entry is written. The
        // group and key are copied unchanged, and only the code is translated.
        super(ioEx.getMessage(), ioEx);
        m_rfcRc = rfcIOtoRC(ioEx.getIoRc());
        m_errorGroup = ioEx.getErrorGroup();
        m_key = ioEx.getKey();
    }

    /* linked exception constructor */
    public RfcException(RfcGetException getEx, long handle)
    {
        super(getEx.getMessage(), getEx);
        // The switch below tests the raw data-access code, not this translated value. Raw 7
        // therefore stores 3 here while still copying the message fields.
        m_rfcRc = rfcGetToRc(getEx.getRc());
        m_errorGroup = getEx.getErrorGroup();
        m_key = getEx.getKey();

        switch(getEx.getRc())
        {
            case 7:
            case 8:
            {
                // Message fields are copied only for raw codes 7 and 8, and remain null or 0 for
                // every other code.
                messageClass = getEx.getMessageClass();
                messageType = getEx.getMessageType();
                messageNumber = getEx.getMessageNumber();
                messageParameters = getEx.getMessageParameters();
                break;
            }

            case 22:
            {
                // Only raw code 22 carries class exception info. toString later prints its name.
                classExceptionInfo = getEx.getClassExceptionInfo();
                break;
            }

            default:
            {
                break;
            }
        }

        RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);

        if(act_cntl != null)
        {
            if(act_cntl.rfc_role == 'C')
            {
                systemInfo = new StringBuilder(32)
                    .append(act_cntl.sysid == null ? "<empty>" : act_cntl.sysid)
                    .append('|')
                    .append(act_cntl.target)
                    .toString();
            }
            else if(act_cntl.rfc_role == 'S')
            {
            	systemInfo = new StringBuilder(32)
                    .append(AbSysInfo.host)
                    .append('|')
                    .append(act_cntl.destination)
                    .toString();
            }
        }
        // create trace entry
        if (act_cntl != null && act_cntl.trace)
        {
            // Unlike the message constructor, this path writes no critical trace and does not
            // check inJTS.
            Trc.ab_rfctrc(toString());
        }
    }

    public int getRc()
    {
        return m_rfcRc;
    }

    public int getErrorGroup()
    {
        return m_errorGroup;
    }

    public String getKey()
    {
        return m_key;
    }

    public String getMessageClass()
    {
        return messageClass;
    }

    public char getMessageType()
    {
        return messageType;
    }

    public String getMessageNumber()
    {
        return messageNumber;
    }

    public String[] getMessageParameters()
    {
        // Returns the stored array itself, so a caller that changes its entries also changes what
        // toString prints.
        return messageParameters;
    }

    public AbapClassExceptionInfo getClassExceptionInfo()
    {
        return classExceptionInfo;
    }

    public String remoteSystemInfo()
    {
        return systemInfo;
    }

    /**
     * Gives a simple textual explanation of the RfcException.
     * @return	info text
     */
    @Override
    public String toString()
    {
        // Message, return code name with number, group and key are always printed. Optional parts
        // appear only when set and non-empty, for example "return code: RFC_CLOSED (6)".
        StringBuilder buf = new StringBuilder(300);
        buf.append("RfcException");

        if (systemInfo != null) {
            buf.append(" raised by system [").append(systemInfo).append(']');
        }

        // A null message prints as <no message>, so the summary never shows the word null for it.
        buf.append(":\n    message: ").append(getMessage() == null ? "<no message>" : getMessage());
        buf.append("\n    return code: ").append(getRcAsString(m_rfcRc));
        buf.append(" (").append(m_rfcRc).append(')');
        buf.append("\n    error group: ").append(m_errorGroup);
        buf.append("\n    key: ").append(m_key);

        if (messageClass != null && messageClass.length() > 0) {
            buf.append("\n    message class: ").append(messageClass);
        }

        if (messageType != 0) {
            buf.append("\n    message type: ").append(messageType);
        }

        if (messageNumber != null && messageNumber.length() > 0) {
            buf.append("\n    message number: ").append(messageNumber);
        }

        if (messageParameters != null) {
            // Null or empty entries are skipped, but the printed index stays the array position,
            // so parameters 0 and 2 can appear without 1.
            for (int i=0; i<messageParameters.length; i++) {
                if (messageParameters[i] != null && messageParameters[i].length() > 0) {
                    buf.append("\n    message parameter ").append(i).append(": ").append(messageParameters[i]);
                }
            }
        }

        // Only the class exception name is printed, not the rest of the info object.
        if(classExceptionInfo != null)
            buf.append("\n    class exception: ").append(classExceptionInfo.getName());

        return buf.toString();
    }
}
