package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * Moves the bytes of one connection for the engine. The int results are return codes: 0 ok,
 * 3 protocol or state error, 5 partner error or write failure, 8 no data, 10 closed by the partner,
 * 14 I/O error, 34 cancelled, 36 a control frame and no data on the first listen, 102 and 108 a
 * failed accept. After a failure getMessage tells why.
 */
public abstract class RfcDriver
{
    /** the control block of the connection */
    protected final RfcIoOpenCntl act_cntl;

    private String message;

    protected RfcDriver(RfcIoOpenCntl act_cntl)
    {
        this.act_cntl = act_cntl;
    }

    /**
     * Opens a client connection to the partner of the options; 0 on success.
     */
    public abstract int open(RfcOptions options) throws RfcException;

    /**
     * Accepts the connection a partner opened; 0 on success.
     */
    public abstract int accept(RfcAcceptInfo acceptInfo);

    /**
     * Sends the first len bytes of buffer as one message.
     */
    public abstract int write(byte[] buffer, int len, boolean last);

    /**
     * Reads the next message into buffer and adds its length to bytes_read[0].
     */
    public abstract int read(byte[] buffer, int buffersize, int[] bytes_read);

    /**
     * Like read, for the first message of a request; timeout in ms where the driver uses one.
     */
    public abstract int listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout);

    public abstract void close();

    public abstract void abort();

    /**
     * Pings the partner.
     */
    public abstract boolean isPartnerReachable();

    /**
     * Copies driver information of the connection into info.
     */
    public abstract void info(byte[] info);

    public abstract int rflush();

    public abstract int wflush();

    /**
     * @return the size of the packets the driver sends
     */
    public abstract int getPacketSize();

    public abstract boolean isSncMode();

    /**
     * @return the SNC ACL key of the partner, null without SNC
     */
    public abstract byte[] getSncPartnerAclKey();

    /**
     * @return the SNC name of the partner, null without SNC
     */
    public abstract String getSncPartnerName();

    public abstract int adjustProtocolVersion(int set_get_command, int protocolVersionMask);

    public abstract RfcDriverState getRfcDriverState();

    public abstract void restoreState(RfcDriverState driverState);

    /**
     * @return the text of the last failure
     */
    public String getMessage()
    {
        return message;
    }

    protected void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Sets the message and writes it to the connection's trace when that is on.
     */
    protected void setMessageTRC(String message)
    {
        this.message = message;
        if (act_cntl.trace) {
            Trc.ab_rfctrc(message + JCoRuntime.CRLF);
        }
    }
}
