package com.sap.jdsr.writer;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stand-in for the jDSR passport library, written from its callers in this project; see
 * DsrIPassport. Makes the passports.
 * <p>
 * The bytes of a passport: a format byte (1), the root context id (16 bytes), the connection id
 * (16 bytes) and the connection counter (4 bytes, big-endian).
 */
public final class DsrFactory
{
    private static final byte FORMAT = 1;
    private static final int ID_LENGTH = 16;
    private static final int NET_LENGTH = 1 + 2 * ID_LENGTH + 4;
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private DsrFactory()
    {
    }

    /**
     * @return a new passport: the root of a new context, with a new root context id and a new
     *         connection id, and counter 0
     */
    public static DsrIPassport makeDsrPassport()
    {
        return new Passport();
    }

    private static byte[] newId()
    {
        UUID uuid = UUID.randomUUID();
        return ByteBuffer.allocate(ID_LENGTH).putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits()).array();
    }

    private static String hex(byte[] bytes)
    {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    private static final class Passport implements DsrIPassport
    {
        private byte[] rootContextId = newId();
        private byte[] connectionId = newId();
        private int connectionCounter;

        public boolean setByNetPassport(byte[] netPassport)
        {
            if (netPassport == null || netPassport.length != NET_LENGTH || netPassport[0] != FORMAT) {
                return false;
            }
            ByteBuffer in = ByteBuffer.wrap(netPassport, 1, NET_LENGTH - 1);
            rootContextId = new byte[ID_LENGTH];
            in.get(rootContextId);
            connectionId = new byte[ID_LENGTH];
            in.get(connectionId);
            connectionCounter = in.getInt();
            return true;
        }

        public byte[] getNetPassport()
        {
            return ByteBuffer.allocate(NET_LENGTH).put(FORMAT).put(rootContextId).put(connectionId)
                .putInt(connectionCounter).array();
        }

        public boolean isValid()
        {
            return connectionId != null && connectionId.length == ID_LENGTH;
        }

        public byte[] getRootContextIdBytes()
        {
            return rootContextId;
        }

        public String getRootContextIdHex()
        {
            return hex(rootContextId);
        }

        public byte[] getConnectionIdBytes()
        {
            return connectionId;
        }

        public String getConnectionIdHex()
        {
            return hex(connectionId);
        }

        public void setConnectionIdBytes(byte[] connectionId)
        {
            this.connectionId = connectionId;
        }

        public void setConnectionCounter(int counter)
        {
            connectionCounter = counter;
        }
    }
}
