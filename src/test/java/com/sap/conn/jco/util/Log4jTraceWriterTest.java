/*
 * Checks that Log4jTraceWriter forwards JCo trace to the log4j logger com.sap.conn.jco, mapping
 * JCo ERROR and WARNING to log4j ERROR and WARN, and that nothing arrives after uninitialize. A
 * capturing appender records each event's level and rendered message. After the logger is raised
 * to ERROR and Trace.isOn is called again, a warning is dropped while an error still arrives.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;

import com.sap.conn.jco.rt.Trace;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class Log4jTraceWriterTest
{
    @Test
    public void traceReachesLog4jAtTheMappedLevelUntilUninitialized()
    {
        final List<String> seen = new ArrayList<String>();
        Logger logger = Logger.getLogger("com.sap.conn.jco");
        // Needs no layout, since it stores the level and the rendered message itself.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event)
            {
                seen.add(event.getLevel() + " " + event.getRenderedMessage());
            }
            public boolean requiresLayout()
            {
                return false;
            }
            public void close()
            {
            }
        };
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        try {
            Log4jTraceWriter.initialize();
            Trace.isOn(Trace.ERROR, true);
            seen.clear(); // the writer's own level report and runtime banner
            Trace.fireTrace(Trace.ERROR, "first");
            Trace.fireTrace(Trace.WARNING, "warning");
            // From here log4j passes only ERROR, so the warning fired next must not reach the
            // appender.
            logger.setLevel(Level.ERROR);
            Trace.isOn(Trace.ERROR, true);
            Trace.fireTrace(Trace.WARNING, "filtered");
            Trace.fireTrace(Trace.ERROR, "error");
            // After this, second is not forwarded, which the expected list confirms.
            Log4jTraceWriter.uninitialize();
            Trace.fireTrace(Trace.ERROR, "second");
            assertEquals("[ERROR first, WARN warning, ERROR error]", seen.toString());
        }
        finally {
            // Repeated in finally so a failed assertion leaves neither writer nor appender
            // attached.
            Log4jTraceWriter.uninitialize();
            logger.removeAppender(appender);
        }
    }
}
