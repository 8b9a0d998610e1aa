package com.sap.conn.rfc.driver;

/**
 * A snapshot of a driver's state, taken by RfcDriver.getRfcDriverState and handed back to
 * restoreState. The drivers here keep no such state.
 */
public abstract class RfcDriverState
{
}
