package com.sap.conn.jco.rt;

/**
 * The statistics of the calls of a server; the connections add to them under its lock.
 */
public class Throughput
{
	public long num_calls;
	public long time_marshall;
	public long time_unmarshall;
	public long time_middleware;
	public long time_at_server;
	public long time_handle_request;
	public long time_total;
	public long num_sent_bytes;
	public long num_received_bytes;
}
