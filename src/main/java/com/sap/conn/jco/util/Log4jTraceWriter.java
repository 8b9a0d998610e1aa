package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An implementation of the <code>JCoTraceWriter</code> interface that writes
 * the API trace to Log4J.
 * <p>
 * Maps the trace level bits as follows:
 * <ul>
 * <li>level 0: Logger.fatal</li>
 * <li>0x02: Logger.error</li>
 * <li>0x04: Logger.warn</li>
 * <li>0x08: Logger.info</li>
 * <li>0x10: Logger.debug</li>
 * <li>0x20: Logger.trace</li>
 * <li>0x40: Logger.trace</li>
 * </ul>
 *
 */
public final class Log4jTraceWriter extends com.sap.conn.jco.rt.Trace
		implements com.sap.conn.jco.util.JCoTraceWriter {

	private static Log4jTraceWriter self = null;
	private Logger logger = Logger.getLogger("com.sap.conn.jco");
	private Level currentLevel = Level.OFF;

	/**
	 * Instructs the JCo Runtime to write trace messages to Log4J(i.e. JCo
	 * messages are forwarded to the <code>org.apache.log4j.Logger</code> tool).
	 * <p>
	 * Use this method once when your system is initializing JCo.
	 */
	static public synchronized void initialize() {
		if (self == null) {
			self = new Log4jTraceWriter();
			com.sap.conn.jco.rt.Trace.addTraceWriter(self);
		}
	}

	/**
	 * Stops log4j tracing.
	 */
	static public synchronized void uninitialize() {
		if (self != null) {
			try {
				com.sap.conn.jco.rt.Trace.removeTraceWriter(self);
			} finally {
				// Cleared in finally so a failing removal still lets a later initialize() register
				// a new writer.
				self = null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.sap.conn.jco.rt.Trace#trace(int, java.lang.String)
	 */
	public void trace(int level, String message) {
		try {
			if (level == 0) {
				logger.fatal(message);
			} else if ((level & Trace.ERROR) != 0) {
				logger.error(message);
			} else if ((level & Trace.WARNING) != 0) {
				logger.warn(message);
			} else if ((level & Trace.INFO) != 0) {
				logger.info(message);
			} else if ((level & Trace.INFO2) != 0) {
				logger.debug(message);
			} else if (((level & Trace.INFO3) != 0)
					|| ((level & Trace.PATH) != 0)) {
				logger.trace(message);
			} else {
				logger.log(Level.ALL, message);
			}
		} catch (Throwable th) { // log4j failures are ignored
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.sap.conn.jco.rt.Trace#getTraceLevel()
	 */
	public int getTraceLevel() {
		int logLevel = 0;

		Level level = logger.getEffectiveLevel();

		if (level == Level.OFF) {
			logLevel = 0;
		} else if ((level == Level.ERROR) || (level == Level.FATAL)) {
			logLevel |= 0x02;
		} else if (level == Level.WARN) {
			logLevel |= 0x06;
		} else if (level == Level.INFO) {
			logLevel |= 0x0e;
		} else if (level == Level.DEBUG) {
			logLevel |= 0x1e;
		} else if (level == Level.TRACE) {
			logLevel |= 0x7e;
		} else if (level == Level.ALL) {
			logLevel |= 0x1fe;
		}
		// Reports only on a change; currentLevel starts at OFF, so the first call reports unless
		// the effective level is OFF.
		if (currentLevel != level) {
			currentLevel = level;
			logger.log(Level.INFO, "Log4J trace level set to " + currentLevel);
			Trace.writeInfo(this);
		}
		return logLevel;
	}

}
