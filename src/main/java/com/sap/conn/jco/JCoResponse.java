package com.sap.conn.jco;

/**
 * What an executed request got back.
 */
public interface JCoResponse
{
    JCoParameterList getExportParameterList();

    JCoParameterList getChangingParameterList();

    JCoParameterList getTableParameterList();
}
