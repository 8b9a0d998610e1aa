package com.sap.conn.rfc.api;

/**
 * A parameter of an RFC call as the engine moves it.
 */
public interface IRfcParameter
{
    String getName();

    /** @return the type code of the value, as Trc names them */
    int getType();

    /** @return the length of the value in bytes */
    int getNumBytes();
}
