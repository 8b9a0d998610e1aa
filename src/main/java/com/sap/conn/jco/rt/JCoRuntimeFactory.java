package com.sap.conn.jco.rt;

/**
 * Creates the one runtime of the process on first use.
 */
public final class JCoRuntimeFactory
{
    private static JCoRuntime runtime;

    private JCoRuntimeFactory()
    {
    }

    /**
     * @return the runtime, created and started on the first call, and again after a refused start
     */
    public static synchronized JCoRuntime getRuntime()
    {
        if (runtime == null) {
            // assigned before start, so that what the start creates finds the runtime
            runtime = new JCoRuntime();
            try {
                runtime.start();
            }
            catch (RuntimeException e) {
                runtime = null; // the next call starts again
                throw e;
            }
        }
        return runtime;
    }
}
