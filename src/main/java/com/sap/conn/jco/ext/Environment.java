package com.sap.conn.jco.ext;

/**
 * Tells in which environment the runtime runs. There is no hosting application server here: the
 * runtime always runs standalone.
 */
public final class Environment
{
    private Environment()
    {
    }

    /**
     * @return true: the runtime runs in a plain Java process
     */
    public static boolean inStandalone()
    {
        return true;
    }

    /**
     * @return whether the runtime runs inside a transaction service of an application server
     */
    public static boolean inJTS()
    {
        return false;
    }

    /**
     * @return whether the runtime runs inside a dispatcher/work process environment
     */
    public static boolean inDW()
    {
        return false;
    }

    /**
     * @return whether the runtime runs under the startup framework of an application server instance
     */
    public static boolean inJStartup()
    {
        return false;
    }
}
