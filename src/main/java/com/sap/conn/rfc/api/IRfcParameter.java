package com.sap.conn.rfc.api;

/**
 * A parameter of an RFC call as the engine moves it: its value travels in the wire form of
 * RfcProtocol, a String, Integer, byte[], a map of a structure's fields or a list of a table's
 * row maps.
 */
public interface IRfcParameter
{
    String getName();

    /** @return the type code of the value, as Trc names them */
    int getType();

    /** @return the length of the value in bytes */
    int getNumBytes();

    /** @return the index of the parameter in its parameter list */
    int getIndex();

    /**
     * @return false for an export the caller did not ask for, and for a table the caller did not
     *         send
     */
    boolean isActive();

    void setActive(boolean active);

    /** @return the value in its wire form */
    Object getValue();

    /** Sets the value from its wire form. */
    void setValue(Object value);
}
