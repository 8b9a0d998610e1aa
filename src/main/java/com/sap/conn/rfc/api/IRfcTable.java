package com.sap.conn.rfc.api;

/**
 * A table parameter of an RFC call as the engine moves it.
 */
public interface IRfcTable extends IRfcParameter
{
    int getNumRows();

    /** @return the length of a row in bytes */
    int getRowLength();
}
