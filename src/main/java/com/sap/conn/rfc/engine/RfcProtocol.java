package com.sap.conn.rfc.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wire format of this engine, used by both sides of a connection.
 * <p>
 * A message is a 4 byte big-endian length, then that many bytes: one kind byte and one value. A
 * value is a tag byte and its content: a string (UTF), an int, a long, bytes (length and bytes), a
 * map (count, then name and value pairs, in order) or a list (count, then values). The value of
 * every message is a map; parameters travel as maps of their names to their values, a structure as
 * a map of its fields, a table as a list of row maps.
 * <ul>
 * <li>LOGON, client to server: client, user, passwd (scrambled), lang, sso, x509, check (the logon
 * is to be checked at once), and the client's attributes sysid, host, rel, cp, type.</li>
 * <li>LOGON_ACK: the server's attributes sysid, host, rel, cp, type; or SYSTEM_FAILURE when the
 * logon check fails.</li>
 * <li>CALL, either way: name, stateful, asxml, cx (class exception mode), scrambled, passport, and
 * the parameters imports, changings, tables, and exports: the list of the exports asked for.</li>
 * <li>REPLY: exports, changings, tables, time (ms at the server), count.</li>
 * <li>EXCEPTION: key, message, class, type, number, params.</li>
 * <li>CLASS_EXCEPTION: class, message, attributes: the exception object's fields.</li>
 * <li>SYSTEM_FAILURE: message; the sender closes the connection after it.</li>
 * </ul>
 * A recorded tRFC or bgRFC call is the value of a CALL message without the kind byte.
 */
public final class RfcProtocol
{
    static final byte LOGON = 1;
    static final byte LOGON_ACK = 2;
    static final byte CALL = 3;
    static final byte REPLY = 4;
    static final byte EXCEPTION = 5;
    static final byte CLASS_EXCEPTION = 6;
    static final byte SYSTEM_FAILURE = 7;

    /** map key of the kind of a received message */
    static final String KIND = "";

    private static final byte NULL = 0, STRING = 1, INT = 2, LONG = 3, BYTES = 4, MAP = 5, LIST = 6;

    private RfcProtocol()
    {
    }

    /** @return the message: length, kind and value */
    static byte[] message(byte kind, Map<String, Object> value)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(0);
            out.writeByte(kind);
            write(out, value);
        }
        catch (IOException e) {
            throw new IllegalStateException(e); // a byte array stream does not fail
        }
        byte[] message = bytes.toByteArray();
        int length = message.length - 4;
        for (int i = 3; i >= 0; i--, length >>>= 8) {
            message[i] = (byte)length;
        }
        return message;
    }

    /** @return the length of the message that starts at off, -1 when fewer than 4 bytes are there */
    static int length(byte[] buffer, int off, int available)
    {
        if (available < 4) {
            return -1;
        }
        return ((buffer[off] & 0xff) << 24) | ((buffer[off + 1] & 0xff) << 16) | ((buffer[off + 2] & 0xff) << 8)
            | (buffer[off + 3] & 0xff);
    }

    /**
     * @return the value of a message without its length; its kind under the key KIND
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(byte[] message, int off, int len) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message, off, len));
        byte kind = in.readByte();
        Map<String, Object> value = (Map<String, Object>)read(in);
        value.put(KIND, Integer.valueOf(kind));
        return value;
    }

    public static byte[] encode(Object value)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        try {
            write(new DataOutputStream(bytes), value);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static Object decode(byte[] bytes) throws IOException
    {
        return read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @SuppressWarnings("unchecked")
    private static void write(DataOutputStream out, Object value) throws IOException
    {
        if (value == null) {
            out.writeByte(NULL);
        }
        else if (value instanceof String) {
            byte[] text = ((String)value).getBytes("UTF-8");
            out.writeByte(STRING);
            out.writeInt(text.length);
            out.write(text);
        }
        else if (value instanceof Integer) {
            out.writeByte(INT);
            out.writeInt(((Integer)value).intValue());
        }
        else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong(((Long)value).longValue());
        }
        else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            out.writeInt(((byte[])value).length);
            out.write((byte[])value);
        }
        else if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)value;
            out.writeByte(MAP);
            out.writeInt(map.size());
            for (Map.Entry<String, Object> e : map.entrySet()) {
                out.writeUTF(e.getKey());
                write(out, e.getValue());
            }
        }
        else if (value instanceof List) {
            List<Object> list = (List<Object>)value;
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (Object element : list) {
                write(out, element);
            }
        }
        else {
            throw new IllegalArgumentException("No wire form for " + value.getClass().getName());
        }
    }

    private static Object read(DataInputStream in) throws IOException
    {
        byte tag = in.readByte();
        switch (tag) {
        case NULL:
            return null;
        case STRING:
        {
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            return new String(text, "UTF-8");
        }
        case INT:
            return Integer.valueOf(in.readInt());
        case LONG:
            return Long.valueOf(in.readLong());
        case BYTES:
        {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        }
        case MAP:
        {
            int n = in.readInt();
            Map<String, Object> map = new LinkedHashMap<String, Object>(2 * n);
            for (int i = 0; i < n; i++) {
                map.put(in.readUTF(), read(in));
            }
            return map;
        }
        case LIST:
        {
            int n = in.readInt();
            List<Object> list = new ArrayList<Object>(n);
            for (int i = 0; i < n; i++) {
                list.add(read(in));
            }
            return list;
        }
        default:
            throw new IOException("Unknown value tag " + tag);
        }
    }
}
