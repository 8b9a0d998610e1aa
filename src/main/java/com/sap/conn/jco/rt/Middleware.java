package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.rfc.api.RfcApi;

import java.util.Properties;

/**
 * This class holds static methods to be used by middleware implementations.
 */
public final class Middleware
{
  /**
   * The JCo middleware version.
   */
  private static final String VERSION = "2.10.1";

  /**
   * The minimum JCo native layer version needed.
   */
  private static final String REQUIRED_NATIVE_VERSION = "753.1017";

  /**
   * The JCo middleware name.
   */
  private static final String NAME = "JavaRfc";

  /**
   * Stays "not available" when the native version query fails outside standalone mode;
   * compareVersions then cannot parse it and returns 0, so the too-old check below neither throws
   * nor traces.
   */
  private static String nativeLayer_version = "not available";
  private static boolean monitorOn = false;
  /**
   * Startup delay in seconds; the default matches the "3600" stored for JCO_MW_MAX_STARTUP_DELAY
   * in the static block, so the two should change together.
   */
  private static int mw_max_startup_delay = 3600;

  /*
   * Basic middleware properties
   */
  private static final String JCO_NAME = "jco.middleware.name";
  private static final String JCO_VERSION = "jco.middleware.version";
  private static final String JCO_NATIVE_LAYER_VERSION = "jco.middleware.native_layer_version";
  static final String JCO_SNC_LIB = "jco.middleware.snc_lib";
  private static final String JCO_WAIT_FOR_REQUEST_TIME = "jco.middleware.wait_for_request_time";
  private static final String JCO_MW_MAX_STARTUP_DELAY = "jco.middleware.max_startup_delay";
  private static final String JCO_MONITORING_MODE = "jco.middleware.monitoring";
  private static final String JRFC_TRACE = "jrfc.trace";
  private static final String CPIC_TRACE = "cpic.trace";
  private static final String JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";
  private static final String JCO_DELTA_MANAGEMENT = "jco.delta_management";
  static final String JCO_JRA_CONN = "jco.jra_conn";

  private static final Properties properties = new Properties();

  /*
   * For GUI communication: RfcPrepareAttachGui
   */
  static final DefaultListMetaData systemPrepareAttachGuiImports =
      new DefaultListMetaData("IMPORTS", 3);
  static final DefaultListMetaData systemPrepareAttachGuiExports =
      new DefaultListMetaData("EXPORTS", 4);

  /*
   * For GUI communication: RfcFinishAttachGui (used internally when sending disconnect)
   */
  static final DefaultListMetaData systemFinishAttachGuiImports =
      new DefaultListMetaData("IMPORTS", 3);

  static
  {
    properties.put(JCO_NAME, NAME);
    properties.put(JCO_VERSION, VERSION);
    properties.put(JCO_WAIT_FOR_REQUEST_TIME, "2");
    properties.put(JCO_MW_MAX_STARTUP_DELAY, "3600");

    // Stored before the native call so the key has a value even when RfcGetVersion throws and the
    // error is swallowed below.
    properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);
    try
    {
      nativeLayer_version = RfcApi.RfcGetVersion();
      properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);
      if (Trace.isOn(Trace.WARNING))
        Trace.fireTrace(Trace.WARNING, "[JCoRFC] Java RFC native layer version: "+nativeLayer_version);
    }
    catch (Throwable t)
    {
      // Outside standalone mode a failed native version query is tolerated and initialization
      // continues.
      if (Environment.inStandalone())
      {
        // The flag is set before throwing because an ExceptionInInitializerError leaves this class
        // unusable for the rest of the JVM's life.
        JCoRuntime.nativeLibraryLoadFailure = true;
        throw new ExceptionInInitializerError("JCo initialization failed with "+t.toString());
      }
    }

    // Numeric per-segment comparison, so "753.2" counts as older than "753.1017".
    if (compareVersions(nativeLayer_version, REQUIRED_NATIVE_VERSION) < 0)
    {
      if (Environment.inStandalone())
      {
        JCoRuntime.nativeLibraryLoadFailure = true;
        JCoRuntime.nativeLibraryVersionInfo = "Native library sapjco3 is too old. Found library "+JCoRuntime.nativeLibraryPath+" has version \"" + nativeLayer_version + "\", but required is at least version \"" + REQUIRED_NATIVE_VERSION + "\".";
        throw new ExceptionInInitializerError(JCoRuntime.nativeLibraryVersionInfo);
      }
      else
      {
        Trace.fireTrace(1, "Native layer for JCo is too old to guarantee correct behavior. Found version \"" + nativeLayer_version + "\", but required is at least version \"" + REQUIRED_NATIVE_VERSION + "\".");
      }
    }

    // Setup of structures for RfcPrepareAttachGui
    systemPrepareAttachGuiImports.add("DEBUG",  AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
    systemPrepareAttachGuiImports.add("GUI",    AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
    systemPrepareAttachGuiImports.add("SNC",    AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
    systemPrepareAttachGuiImports.lock();

    systemPrepareAttachGuiExports.add("SAPGUI_ID",         AbstractMetaData.TYPE_CHAR,  32,  64, DefaultListMetaData.EXPORT | DefaultListMetaData.OPTIONAL);
    systemPrepareAttachGuiExports.add("START_GUI_COMMAND", AbstractMetaData.TYPE_CHAR, 1024, 2048, DefaultListMetaData.EXPORT | DefaultListMetaData.OPTIONAL);
    systemPrepareAttachGuiExports.add("SYSTEM_ID",         AbstractMetaData.TYPE_CHAR,  32,  64, DefaultListMetaData.EXPORT | DefaultListMetaData.OPTIONAL);
    systemPrepareAttachGuiExports.add("SYSTEM_NR",         AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.EXPORT | DefaultListMetaData.OPTIONAL);
    systemPrepareAttachGuiExports.lock();

    // Setup of structures for RfcFinishdAttachGui (used internally when sending disconnect)
    systemFinishAttachGuiImports.add("CONNECTSTRING",  AbstractMetaData.TYPE_CHAR, 1024, 2048, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
    systemFinishAttachGuiImports.add("MESSAGE",        AbstractMetaData.TYPE_CHAR,  128,  256, DefaultListMetaData.IMPORT | DefaultListMetaData.OPTIONAL);
    systemFinishAttachGuiImports.add("SAPGUI_ID",      AbstractMetaData.TYPE_CHAR,   32,   64, DefaultListMetaData.IMPORT);
    systemFinishAttachGuiImports.lock();
  }

  /**
   * <p>Compares two version strings.</p>
   *
   * <p>Use this instead of the compareTo method.</p>
   *
   * @param version1 The first of the two dotted version strings
   * @param version2 The second of the two dotted version strings
   * @return   < 0 if  version1 < version2,<br>
   *          == 0 if  version1 equals version2,<br>
   *           > 0 if  version1 > version2
   */
  private static int compareVersions(String version1, String version2)
  {
    // Ordering of missing values: null < "" < "0" < any other version; null or "" against a
    // non-zero version is compared as "0". Any segment that does not parse as an int, including an
    // empty one from "753..1", makes the result 0 (equal).
    try
    {
      if( version1 == null )
      {
        if( version2 == null )
          return 0;	// version1 and version2 are both nulls
        if( version2.length() == 0 )
          return -1;	// version1 is null and version2 is "", therefore version1 < version2
        if( version2.equals("0")  )
          return -1;	// version1 is null and version2 is "0", therefore version1 < version2
        version1 = "0";	// version1 is null and version2 > 0, therefore version1 < version2
      }

      // from here on version1 != null

      if( version2 == null )
      {
        if( version1.length() == 0 )
          return 1;	// version1 is "" and version2 is null, therefore version1 > version2
        if( version1.equals("0")  )
          return 1;	// version1 is "0" and version2 is null, therefore version1 > version2
        version2 = "0";	// version1 is > 0 and version2 is null, therefore version1 > version2
      }

      if( version1.length() == 0 )
      {
        if( version2.length() == 0 )
          return 0; // version1 and version2 are the same ("")
        if( version2.equals("0")  )
          return -1;	// version1 = "" and version2 = "0", therefore version1 < version2
        version1 = "0"; // version1 = "" and version2 > 0, therefore version1 < version2
      }

      // from here on version1 != null && !version1.equals("")

      if( version2.length() == 0 )
      {
        if( version1.equals("0") )
          return 1; // version1 = "0" and version2 = "", therefore version1 > version2
        version2 = "0"; // version1 > 0 and version2 = "", therefore version1 > version2
      }

      // from here on: version1 != null && !version1.equals("") && version2 != null && !version2.equals("")

      int e1 = -1, e2 = -1;
      int v1 = 0, v2 = 0;
      do
      {
        int s1 = e1 + 1, s2 = e2 + 1;
        e1 = version1.indexOf('.', s1);
        e2 = version2.indexOf('.', s2);
        if( e1 == -1 )
          e1 = version1.length();
        if( e2 == -1 )
          e2 = version2.length();
        // Segments compare as numbers, not text: "753.1017" vs "753.999" gives 1017 > 999, so 1.
        v1 = Integer.parseInt(version1.substring(s1, e1));
        v2 = Integer.parseInt(version2.substring(s2, e2));
        if( v1 > v2 )
          return 1;
        if( v1 < v2 )
          return -1;
        // at this point we have:  v1 == v2
        // version1 and version2 have equal digits up to this point
        // therefore we need to check for the end of any of the two operands
        // the shorter version string has been processed until the end
        // therefore the shorter string is at a lower version level
      } while( e1 < version1.length() && e2 < version2.length() );
      if( e1 == version1.length() && e2 == version2.length() )
        return 0; // version1 and version2 are of equal length and equal in every digit
      // Equal leading segments with fewer segments rank lower: "753.1017" vs "753.1017.1" gives
      // -1.
      if( e1 == version1.length() )
        return -1; // version1 is shorter and all subversions have been equal
      // at this point we have: e2 == version2.length()
      return 1; // version1 is longer and all subversions have been equal
    }
    catch( NumberFormatException nfe )
    {
      // it was not possible to get the version information
      return 0;
    }
  }

  /**
   * Only static members; no instances.
   */
  private Middleware()
  {
    // empty
  }

  static int getMaxStartupDelay()
  {
    return mw_max_startup_delay;
  }

  static final String getProperty(String key)
  {
    return properties.getProperty(key);
  }
  
  /**
   * Every key, handled or not, ends up in the property table below, including the ones forwarded
   * to the runtime; a null value removes the key.
   */
  static void setProperty(String key, String value)
  {
    if (key == null)
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "key is null and not allowed in setProperty(String key, String value)");

    // set globals
    if( key.equals(JCO_MONITORING_MODE) )
    {
      // A null value fails the integer parse, so this key can never be removed.
      try {
        int iv = Integer.parseInt(value);
              if( (iv == 0) || (iv == 1) )
              {
                monitorOn = (iv == 1);
                // Stores the normalized form, e.g. "01" becomes "1".
                value = String.valueOf(iv);
              } 
        else
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "+JCO_MONITORING_MODE+" must be 1 or 0.");
      }
      catch( NumberFormatException ex ) {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "+JCO_MONITORING_MODE+" is not an integer.",ex);
      }
    }
    else if( key.equals(CPIC_TRACE) )
    {
      JCoRuntimeFactory.getRuntime().setPropertyValue(CPIC_TRACE, value);
    }
    else if( key.equals(JRFC_TRACE) )
    {
      JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_TRACE, value);
    }
    else if( key.equals(JRFC_CLIENT_CONNECT_TIMEOUT) )
    {
      JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_CLIENT_CONNECT_TIMEOUT, value);
    }
    else if ( key.equals(JCO_DELTA_MANAGEMENT) )
    {
      try {
        // Unlike the monitoring mode, the value is stored exactly as given, not normalized.
        int iv = Integer.parseInt(value);
              if( (iv == 0) || (iv == 1) )
                RfcApi.setDeltaManagementState(iv == 1);
        else
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "+JCO_DELTA_MANAGEMENT+" must be 1 or 0.");
      }
      catch( NumberFormatException ex ) {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "+JCO_DELTA_MANAGEMENT+" is not an integer.",ex);
      }
    }
    else if ( key.equals(JCO_MW_MAX_STARTUP_DELAY) )
    {
        // Negative values fall back to 3600 and 0 to 59 are raised to 60, e.g. "30" gives 60. The
        // table still keeps the text as given, so getProperty may return "30" while
        // getMaxStartupDelay returns 60.
        if(value != null)
        {
            try
            {
                mw_max_startup_delay = Integer.parseInt(value);
                if(mw_max_startup_delay < 0)
                    mw_max_startup_delay = 3600;
                else
                    if(mw_max_startup_delay < 60)
                    {
                        if(Trace.isOn(Trace.ERROR))
                            Trace.fireTrace(Trace.ERROR, "[JCoAPI] WARNING: The environmment tried to set the default maximum startup delay time for JCoServers to a value less than 60 seconds.", true);
                        mw_max_startup_delay = 60;
                    }
            }
            catch(Exception ex)
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property "+JCO_MW_MAX_STARTUP_DELAY+" is not an integer.",ex);
            }
        } else
        {
            // A null value restores the default, and the key is removed from the table below.
            mw_max_startup_delay = 3600;
        }      
    }
    
    if (value != null)
      properties.put(key, value);
    else
      properties.remove(key);
  }

  public static final boolean isMonitorOn()
  {
    return monitorOn;
  }

}
