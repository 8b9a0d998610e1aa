package com.sap.conn.jco.rt;

/**
 * Where the metadata of the functions a client calls comes from.
 */
public interface RepositoryProvider
{
}
