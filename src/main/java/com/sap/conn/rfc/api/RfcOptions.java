/*
 * Holds and checks the connection and logon parameters of one RFC destination. setProperties fills
 * the fields from a Properties object. It looks up each key in three ways: with the prefix, bare,
 * then bare in upper case. checkParameters must run afterwards: it validates the fields by
 * destination type, fills in defaults and rewrites client, sysnr, gwserv and some types in place,
 * ending with checkLogonData and the SNC, pcs and codepage checks. Getters expose the checked
 * values, except the SSO ticket and X.509 certificate, which are read from the stored Properties
 * on each call. toString gives a one-line summary that can leave out the logon and trace data.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.exceptions.RfcException;

import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.SecretKey;

public final class RfcOptions {
  /**
   * Kept by setProperties, with propertyPrefix, so that getX509cert and getMysapsso2 can read
   * through them later. Those two getters therefore depend on setProperties having run first.
   */
  private Properties properties;
  private String propertyPrefix;
  /**
   * When the destination property is absent, setProperties sets "<Java Rfc client>" here and also
   * writes that value back into the Properties under prefix + "destination".
   */
  private String destination = null;
  
  /**
   * '?' means unset, and checkParameters rejects it as missing. checkParameters accepts 'A', 'B',
   * 'E', 'R', 'V', 'W' and 'F'. It rewrites 'F' to 'A', and rewrites 'E' to 'R' when no tphost is
   * given.
   */
  private char type = '?';

  /**
   * After checkParameters this is a two-digit string for type 'A': "7" becomes "07", and "$$" is
   * replaced by the SAPSYSTEM profile parameter.
   */
  private String sysnr = null;
  /**
   * Becomes 1 only when the trace property is exactly "1"; any other value, or none, gives 0.
   */
  private int trace;
  /**
   * Stays -1 when cpic_trace is absent or not an integer; toString omits it in that case.
   */
  private int cpicTrace;
  /**
   * Set to false only when lcheck is present and toBoolean does not accept it, e.g. "0" or "no".
   */
  private boolean logonCheck = true;
  /**
   * Not read from the properties: the constructor sets 3, and only setAllocationType changes it.
   */
  private byte allocationType;
  
  /** network address of the backend SAP system */
  private String ashost = null;
  /** optional network address of an SAP gateway */
  private String gwhost = null;
  /** optional port number of the SAP gateway */
  private String gwserv = null;
  /** flag indicating if the gwserv port contains a symbolic name (service) */
  private boolean useSymbolicService = false;
  /** optional SAP router connection string */
  private String saprouter = null;
  /** backend SAP system user name */
  private String user = null;
  /** backend SAP system user alias */
  private String alias_user = null;
  /** three digit client ID (SAP mandant) in the backend SAP system */
  private String client = null;
  /** logon language */
  private String language = null;
  /** backend SAP system user password */
  private String password = null;
  /** number of bytes used by an SAP character */
  private int pcs = 1;
  /** parameter to control use of SAPGUI */
  private int useSAPGui = 0;
  /** enables abap debugging, forces use_sapgui == 1 */
  private boolean abapDebug = false;
  /** codepeage sent at logon */
  private String communication_cp = null;
  /** flag indicating if to request a logon ticket */
  private boolean getsso2 = false;
  /** flag indicating is a plain MySAPSSO2 ticket was logged on with */
  private boolean containsMysapSSO2 = false;
  /** flag indicating is a X509 certificate was logged on with */
  private boolean containsX509cert = false;
  /** data for alternative identification of the user */
  private String extid_data = null;
  /** type of alternative identification data */
  private String extid_type = null;
  /** SNC security mode */
  private static final int RFC_SNC_MODE_OFF = 0;
  /**
   * setProperties only ever stores OFF or ON. checkParameters resets any other value to OFF.
   */
  private static final int RFC_SNC_MODE_ON  = 1;  
  private int snc_mode = RFC_SNC_MODE_OFF;
  /** SNC quality of protection */
  private int snc_qop = 8;
  /** SNC myname */
  private String snc_myname = null;
  /** SNC partner name */
  private String snc_partnername = null;
  /** SNC library path */
  private String snc_lib = null;
  /** SNC parameter to perform SSO logon */
  private boolean sncUseSSO = true;
  /** R/3 system id */
  private String r3name = null;
  /** R/3 logon group */
  private String group = null;
  /** optional network address of an SAP message server */
  private String mshost = null;
  /** optional port number of the SAP message server */
  private String msserv = null;
  /** external RFC program nam */
  private String reg_name = null;
  /** host of the external RFC server program */
  private String reg_host = null;

  /**
   * Turned off when the delta property is exactly "0", and forced off by checkParameters for types
   * 'E' and 'R'.
   */
  private boolean useDeltaManagement = true;

  /** host and port of a WebSocket destination */
  private String wshost = null;
  /**
   * 0 when wsport is absent. checkParameters treats any value of 0 or below as missing for type
   * 'W'.
   */
  private int wsport = 0;
  /** optional HTTP proxy of a WebSocket destination; the password is kept encrypted */
  private String proxyHost = null;
  /**
   * 0 when proxy_port is absent; toString only prints it together with proxyHost.
   */
  private int proxyPort = 0;
  private String proxyUser = null;
  /**
   * Holds the transformed bytes produced in setProperties, never the plain text. It is null when
   * proxy_passwd is absent or blank.
   */
  private byte[] proxyPasswd = null;
  /**
   * True only when tls_trust_all is "1", "true" or "yes" in any case.
   */
  private boolean tlsTrustAll = false;
  /** ping check interval in ms, -1 for the process default */
  private long pingCheckInterval = -1L;
  
  /**
   * All other fields keep their declared defaults until setProperties runs.
   */
  public RfcOptions() {
    allocationType = 3;
  }
  
  /**
   * Types 'E' and 'R' get fixed logon values, and 'V' skips all checks. The other types get the
   * client normalized to three digits and an identity check, which decides whether a password is
   * required or cleared.
   */
  private void checkLogonData() throws RfcException {
    if ((type == 'E') ||
        (type == 'R')) {
      // These overwrite any configured user, password and language, so such properties have no
      // effect for server-program types.
      user = "EXTERN";
      password = "EXTERN";
      language = "E";
      return;
    }
    // some weak verifications
    if (type == 'V') {
      // Returning here leaves client unnormalized and allows a missing user and password.
      return; 
    }
    // A null client means the key was absent. "XXX" (key present but blank) passes unchanged,
    // without the digit check. Three digits are kept as they are, and more than three characters
    // throw. One or two digits are left-padded: "5" gives c1 '0' and c2 '5', so the client becomes
    // "005"; "1a" throws.
    if (client == null) {
      throw new RfcException(19, "Parameter SAP client ('client') is missing", 101, 0, true);
    } else if (client.length() == 3) {
      // "XXX" is set by setProperties for an empty client value
      if (!client.equals("XXX")) {
        for (int i=0; i < 3; i++) {
          char c = client.charAt(i);
          if ((c < '0') || (c > '9')) {
            throw new RfcException(19, "Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + '\'', 101, 0, true);
          }
        }
      }
    } else if (client.length() >= 3) {
      throw new RfcException(19, "Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + '\'', 101, 0, true);
    } else {
      char c1 = '0';
      char c2 = '0';
      if (client.length() == 2) {
        c1 = client.charAt(0);
        c2= client.charAt(1);
      } else if (client.length() == 1) {
        c2= client.charAt(0);
      }
      if ((c1 < '0') || (c1 > '9') ||
          (c2 < '0') || (c2 > '9')) {
        throw new RfcException(19, "Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + '\'', 101, 0, true);
      }
      StringBuilder buf = new StringBuilder(3);
      buf.append('0');
      buf.append(c1);
      buf.append(c2);
      client = buf.toString(); 
    }
    // Without user or alias, logon needs another identity: an SSO2 ticket, an X.509 certificate,
    // both extid fields, or SNC switched on with SSO. Any password is then cleared. The && between
    // the two extid tests binds tighter than the surrounding ||, so both fields are required
    // together.
    if ((user == null) && (alias_user == null)) {
      if (containsMysapSSO2 || containsX509cert || (extid_type != null) && (extid_data != null) || !((snc_mode == RFC_SNC_MODE_OFF) || useSncWithoutSSO())) {
        password = null;
      } else {
        throw new RfcException(19, "Parameter containing a user ID is missing: neither user nor user alias nor external ID nor SSO ticket nor X.509 certificate is specified", 101, 0, true);
      }
    } else if ((password == null) && ((snc_mode == RFC_SNC_MODE_OFF) || useSncWithoutSSO())) {
      throw new RfcException(19, "Parameter password ('passwd') is missing", 101, 0, true);
    }
  }

  /**
   * Validates the destination parameters, fills in defaults and normalizes
   * the client, system number and gateway service values.
   */
  public void checkParameters() throws RfcException {
    // The first pass checks the type and resolves the pseudo types 'F' and 'E' to real ones. This
    // way the second pass validates the rewritten type.
    switch (type) {
      case 'A':
        break;
      case '2':
        throw new RfcException(19, "Parameter 'type' value '" + type + "' is not supported", 101, 0, true);
      case '?':
        throw new RfcException(19, "Parameter 'type' is missing", 101, 0, true);
      case 'B':
        break;
      case 'F':
        // Targets the local instance. If SAPSYSTEM is not set, sysnr becomes null and the 'A'
        // branch below then reports sysnr as missing.
        ashost = "localhost";
        sysnr = JCoRuntime.getProfileParameter("SAPSYSTEM");
        type = 'A'; // assign a real type
        break;
      case 'E':
      case 'R':
        // Server-program types are rejected in standalone mode before anything else is changed.
        if (Environment.inStandalone()) {
          throw new RfcException(19, "Communication with RFC server programs is not supported with JCo standalone " + JCo.getVersion(), 101, 0, true);
        }
        useDeltaManagement = false;
        if (type == 'E') {
          // An 'E' destination without tphost is handled as a registered program ('R'). Outside DW
          // it then needs both gwhost and gwserv.
          if (reg_host == null) {
            // missing gateway data is tolerated in DW scenarios
            if (((gwhost == null) || (gwserv == null)) && !Environment.inDW()) {
              throw new RfcException(19, "Parameter external RFC server program host ('tphost') is missing", 101, 0, true);
            }
            type = 'R'; // assign a real type
          }
        }
        // tpname is required for both; the error text is chosen by the type as rewritten above.
        if (reg_name == null) {
          if (type == 'R') {
            throw new RfcException(19, "Parameter registered program ID ('tpname') is missing", 101, 0, true);
          } else {
            throw new RfcException(19, "Parameter external program path and name ('tpname') is missing", 101, 0, true);
          }
        }
        break;
      // 'V' and 'W' pass here. 'V' is exempt from the logon checks, and 'W' is checked in the
      // second switch.
      case 'V':
        break;
      case 'W':
        break;
      default:
        throw new RfcException(19, "Parameter 'type' value '" + type + "' is invalid", 101, 0, true);
    }
    // Type-specific checks. 'E', 'R' and 'V' have no case here, so their gateway values are not
    // validated.
    switch (type) {
      case 'A':
        if (ashost == null) {
          throw new RfcException(19, "Parameter backend host ('ashost') is missing", 101, 0, true);
        }
        if (sysnr == null) {
          throw new RfcException(19, "Parameter backend system number ('sysnr') is missing", 101, 0, true);
        } else if (sysnr.length() == 2) {
          if (sysnr.equals("$$")) {
            sysnr = JCoRuntime.getProfileParameter("SAPSYSTEM");
            if (sysnr == null) {
              throw new RfcException(19, "'$$' as value for 'sysnr' requires SAPSYSTEM to be set in the environment", 101, 0, true);
            }
            // Outside JStartup, "$$" is accepted whenever SAPSYSTEM is set. Inside it,
            // INSTANCE_NAME must also start with 'D'.
            if (Environment.inJStartup()) {
              // checking if dual stack ABAP
              String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
              boolean isDualstackABAP = (instanceName != null) && (instanceName.length() > 0) && (instanceName.charAt(0) == 'D');
              if (!isDualstackABAP) {
                throw new RfcException(19, "'$$' as value for 'sysnr' is only valid in a dual stack environment", 101, 0, true);
              }
            }
          } else if (sysnr.charAt(0) < '0' || sysnr.charAt(0) > '9' || sysnr.charAt(1) < '0' || sysnr.charAt(1) > '9') {
            throw new RfcException(19, "Parameter backend system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + '\'', 101, 0, true);
          }
        } else if (sysnr.length() == 1) {
          char c1 = sysnr.charAt(0);
          if ((c1 < '0') || (c1 > '9')) {
            throw new RfcException(19, "Parameter backend system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + '\'', 101, 0, true);
          } else {
            StringBuilder buf = new StringBuilder(2);
            buf.append('0');
            buf.append(c1);
            sysnr = buf.toString(); 
          }
        } else {
          throw new RfcException(19, "Parameter backend system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + '\'', 101, 0, true);
        }
        // gwserv has three checked forms. Four characters must all be digits, e.g. "3300".
        // "sapgw##" or "sapgw##s" must have digits at positions 5 and 6. "sapgw$$" or "sapgw$$s"
        // is filled from SAPSYSTEM. A value of another length that does not start with "sapgw" is
        // not checked and passes, e.g. a symbolic service name.
        if (gwserv != null) {
          boolean invalid = false;
          int len = gwserv.length();
          char c = 0;
          if (len == 4) {
            for (int i=0; i<len; i++) {
              c = gwserv.charAt(i);
              if ((c < '0') || (c > '9')) {
                invalid = true;
                break;
              }
            }
          } else if (gwserv.startsWith("sapgw")) {
            if ((len > 6) && (gwserv.charAt(5) == '$') && (gwserv.charAt(6) == '$')) {
              if ((len == 7) || ((len == 8) && (gwserv.charAt(7) == 's'))) {
                String inr = JCoRuntime.getProfileParameter("SAPSYSTEM");
                if (inr == null) {
                  throw new RfcException(19, "'" + gwserv + "' as value for 'gwserv' requires SAPSYSTEM to be set in the environment", 101, 0, true);
                }
                if (Environment.inJStartup()) {
                  // checking if dual stack ABAP
                  String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
                  boolean isDualstackABAP = (instanceName != null) && (instanceName.length() > 0) && (instanceName.charAt(0) == 'D');
                  if (!isDualstackABAP) {
                    throw new RfcException(19, "'" + gwserv + "' as value for 'gwserv' is only valid in a dual stack environment", 101, 0, true);
                  }
                }
                // With SAPSYSTEM "01", "sapgw$$" becomes "sapgw01" and "sapgw$$s" becomes
                // "sapgw01s".
                StringBuilder buf = new StringBuilder(len);
                if (len == 7) {
                  buf.append("sapgw").append(inr);
                } else {
                  buf.append("sapgw").append(inr).append('s');
                }
                gwserv = buf.toString();
              } else {
                invalid = true;
              }
            } else if ((len < 7) || (len > 8)) {
              invalid = true;
            } else {
              for (int i=5; i<7; i++) {
                c = gwserv.charAt(i);
                if ((c < '0') || (c > '9')) {
                  invalid = true;
                  break;
                }
              }
              if ((len == 8) && (gwserv.charAt(7) != 's')) {
                invalid = true;
              }
            }
          }
          if (invalid) {
            throw new RfcException(19, "Parameter gateway service ('gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of '" + gwserv + '\'', 101, 0, true);
          }
        }
        break;
      case 'B':
        if (mshost == null) {
          throw new RfcException(19, "Parameter message server host ('mshost') is missing", 101, 0, true);
        }
        if (r3name == null) {
          throw new RfcException(19, "Parameter backend SID ('r3name') is missing", 101, 0, true);
        }
        // A message-server destination without a logon group uses "PUBLIC".
        if (group == null) {
          group = "PUBLIC"; // default
        }
        break;
      case 'W':
        if (wshost == null) {
          throw new RfcException(19, "Parameter WebSocket host ('wshost') is missing", 101, 0, true);
        }
        if (wsport <= 0) {
          throw new RfcException(19, "Parameter WebSocket port ('wsport') is missing", 101, 0, true);
        }
        break;
    }
    // Runs after the type rewrite, so an 'E' turned into 'R' still gets the fixed server-program
    // logon values.
    checkLogonData();
    switch (snc_mode) {
      case RFC_SNC_MODE_OFF:
        break;
      // With SNC on, qop must be within 1..9, and a partner name is required unless the type is
      // 'B'. Empty strings replace a null myname or lib, so their getters return non-null
      // afterwards.
      case RFC_SNC_MODE_ON:
        if ((snc_qop < 1) || (snc_qop > 9)) {
          throw new RfcException(19, "Parameter SNC quality of service ('snc_qop') value '" + snc_qop + "' is invalid", 101, 0, true);
        }
        if ((snc_partnername == null) && (type != 'B')) {
          throw new RfcException(19, "Parameter SNC partner name ('snc_partnername') is missing", 101, 0, true);
        }
        // make sure we have values for the SNC parameters set
        if (snc_myname == null) {
          snc_myname = "";
        }
        if (snc_lib == null) {
          snc_lib = "";
        }
        break;
      default:
        snc_mode = RFC_SNC_MODE_OFF; // defaults to off
    }
    // pcs may come from lang, codepage or an explicit pcs property; only 1 or 2 are accepted.
    if ((pcs < 1) || (pcs > 2)) {
      throw new RfcException(19, "Parameter partner's char size ('pcs') value '" + pcs + "' is invalid", 101, 0, true);
    }
    // The codepage, when given, must be exactly four digits, e.g. "1100".
    if (communication_cp != null) {
      if (communication_cp.length() != 4) {
        throw new RfcException(19, "Parameter logon codepage ('codepage') needs to be a 4 digit number string instead of '" + communication_cp + '\'', 101, 0, true);
      } else {
        for (int i=0; i<4; i++) {
          char c = communication_cp.charAt(i);
          if ((c < '0') || (c > '9')) {
            throw new RfcException(19, "'Parameter logon codepage ('codepage') needs to be a 4 digit number string instead of '" + communication_cp + '\'', 101, 0, true);
          }
        }
      }
    }
  }

  /**
   * Most fields are reassigned on each call, to null when their property is absent. type,
   * language, snc_qop, pcs, useSAPGui and abapDebug change only when their property is present.
   * The given Properties object itself is kept, not copied, and may receive a destination entry.
   */
  public void setProperties(Properties prop, String prefix) throws RfcException {
    properties = prop;
    propertyPrefix = prefix;
    // assign the other members
    String value = getTrimmedProperty(prop, prefix, "type");
    if (value != null) {
      // Only the first character counts and case matters: "AB" gives 'A', while "a" is later
      // rejected as invalid.
      type = value.charAt(0);
    }
    sysnr = getTrimmedProperty(prop, prefix, "sysnr");
    value = getTrimmedProperty(prop, prefix, "trace");
    if ("1".equals(value)) {
      trace = 1;
    } else {
      trace = 0;
    }
    cpicTrace = -1;
    value = getTrimmedProperty(prop, prefix, "cpic_trace");
    if (value != null) {
      try {
        cpicTrace = Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
        // nothing to do
      }
    }
    value = getTrimmedProperty(prop, prefix, "lcheck");
    logonCheck = true;
    if ((value != null) && !toBoolean(value)) {
      // do not execute logon
      logonCheck = false;
    }
    ashost = getTrimmedProperty(prop, prefix, "ashost");
    gwhost = getTrimmedProperty(prop, prefix, "gwhost");
    gwserv = getTrimmedProperty(prop, prefix, "gwserv");
    useSymbolicService = toBoolean(getTrimmedProperty(prop, prefix, "use_symbolic_service"));
    saprouter = getTrimmedProperty(prop, prefix, "saprouter");
    containsMysapSSO2 = containsProperty(prop, prefix, "mysapsso2");
    containsX509cert = containsProperty(prop, prefix, "x509cert");
    // Right-trimmed only, so leading blanks stay part of the user name. The name is then
    // upper-cased one char at a time.
    user = getRightTrimmedProperty(prop, prefix, "user");
    if (user != null) {
      int strlen = user.length();
      StringBuilder strBuf = new StringBuilder(strlen);
      for (int i=0; i < strlen; ++i) {
       	strBuf.append(Character.toUpperCase(user.charAt(i)));
      }
      user = strBuf.toString();
    }
    alias_user = getTrimmedProperty(prop, prefix, "alias_user");
    // Right-trimmed only, so leading blanks belong to the password, while an all-blank value
    // becomes null.
    password = getRightTrimmedProperty(prop, prefix, "passwd");
    client = getTrimmedProperty(prop, prefix, "client");
    // A blank client key gives "XXX" instead of null. checkLogonData then accepts the value
    // instead of reporting it missing.
    if ((client == null) && containsProperty(prop, prefix, "client")) {
      client = "XXX"; // there is no useful/acceptable client id
    }
    value = getTrimmedProperty(prop, prefix, "lang");
    if (value != null) {
      // An unknown code throws. A converted language whose first char code is above 0xac00
      // switches pcs to 2.
      language = Language.getSAPLanguage(value);
      if (language == null) {
        throw new RfcException(19, "Parameter logon language ('lang') code '"+value+"' is invalid", 101, 0, true);
      }
      if (language.charAt(0) > 0xac00) {
        pcs = 2;
      }
    }
    value = getTrimmedProperty(prop, prefix, "codepage");
    if (value != null) {
      // The codepage overrides the pcs set from lang: a four-character value starting with "410"
      // gives 2, e.g. "4103", and anything else gives 1. An explicit pcs property below overrides
      // both.
      communication_cp = value;
      if ((communication_cp.length() == 4) &&
          (communication_cp.charAt(0) == '4') &&
          (communication_cp.charAt(1) == '1') &&
          (communication_cp.charAt(2) == '0')) {
        pcs = 2;
      } else {
        pcs = 1;
      }
    }
    value = getTrimmedProperty(prop, prefix, "pcs");
    if (value != null) {
      try {
        pcs = Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
        throw new RfcException(19, "Parameter partner's char size ('pcs') value '" + value + "' is invalid", 101, 0, true);
      }
    }
    // This checks the raw type before checkParameters, so 'F' does not read use_sapgui. Values are
    // clamped to 0..2, e.g. "5" gives 2 and "-1" gives 0.
    if (((type == 'A') || (type == 'B')) &&
       Environment.inStandalone()) {
      value = getTrimmedProperty(prop, prefix, "use_sapgui");
      if (value != null) {
        try {
          useSAPGui = Integer.parseInt(value);
          if (useSAPGui < 0) {
            useSAPGui = 0;
          } else if (useSAPGui > 2) {
            useSAPGui = 2;
          }
        } catch (NumberFormatException ex) {
          // keep 0 = don't use SAPGUI in this case
          useSAPGui = 0;
        }
      }
      // abap_debug implies use_sapgui = 1
      value = getTrimmedProperty(prop, prefix, "abap_debug");
      // Only the exact string "1" enables ABAP debugging.
      if ("1".equals(value)) {
        abapDebug = true;
        useSAPGui = 1; // overwrite a possibly different setting
      }
    }
    // getsso2
    value = getTrimmedProperty(prop, prefix, "getsso2");
    getsso2 = toBoolean(value);
    // external ID
    extid_data = getTrimmedProperty(prop, prefix, "extid_data");
    extid_type = getTrimmedProperty(prop, prefix, "extid_type");
    // SNC
    value = getTrimmedProperty(prop, prefix, "snc_mode");
    // SNC is switched on by "1", "true" or "yes", and is off otherwise.
    snc_mode = toBoolean(value) ? RFC_SNC_MODE_ON : RFC_SNC_MODE_OFF; // default is off
    value = getTrimmedProperty(prop, prefix, "snc_qop");
    if (value != null) {
      try {
        snc_qop = Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
        throw new RfcException(19, "Parameter SNC quality of service ('snc_qop') value '" + value + "' is invalid", 101, 0, true);
      }
    }
    snc_myname = getTrimmedProperty(prop, prefix, "snc_myname");
    snc_partnername = getTrimmedProperty(prop, prefix, "snc_partnername");
    snc_lib = getTrimmedProperty(prop, prefix, "snc_lib");
    value = getTrimmedProperty(prop, prefix, "snc_sso");
    // SSO stays enabled when snc_sso is absent; a present value must be accepted by toBoolean to
    // keep it on.
    sncUseSSO = (value == null) ? true : toBoolean(value);
    // message server specific
    r3name = getTrimmedProperty(prop, prefix, "r3name");
    group = getTrimmedProperty(prop, prefix, "group");
    mshost = getTrimmedProperty(prop, prefix, "mshost");
    msserv = getTrimmedProperty(prop, prefix, "msserv");
    // RFC server program
    reg_name = getTrimmedProperty(prop, prefix, "tpname");
    reg_host = getTrimmedProperty(prop, prefix, "tphost");
    // delta 
    value = getTrimmedProperty(prop, prefix, "delta");
    if ("0".equals(value)) {
      useDeltaManagement = false;
    } else {
      useDeltaManagement = true;
    }
    // WebSocket
    wshost = getTrimmedProperty(prop, prefix, "wshost");
    // A blank or missing wsport gives 0, while a non-numeric value throws.
    wsport = getIntProperty(prop, prefix, "wsport", "WebSocket port", 0);
    proxyHost = getTrimmedProperty(prop, prefix, "proxy_host");
    proxyPort = getIntProperty(prop, prefix, "proxy_port", "proxy port", 0);
    proxyUser = getTrimmedProperty(prop, prefix, "proxy_user");
    value = getRightTrimmedProperty(prop, prefix, "proxy_passwd");
    // Cleared first, so a password from an earlier call does not survive when proxy_passwd is now
    // absent.
    proxyPasswd = null;
    if (value != null) {
      try {
        // kept encrypted with the process key, byte 6 inverted, as the WebSocket driver reads it
        proxyPasswd = Codecs.AES.encrypt(value, (SecretKey) GUID.getProcessID());
        proxyPasswd[6] ^= 0xffffffff;
      } catch (GeneralSecurityException ex) {
        throw new RfcException(19, "Parameter proxy password ('proxy_passwd') cannot be encrypted: " + ex, 101, 0, true);
      }
    }
    tlsTrustAll = toBoolean(getTrimmedProperty(prop, prefix, "tls_trust_all"));
    // given in seconds
    pingCheckInterval = getIntProperty(prop, prefix, "ws_ping_check_interval", "WebSocket ping check interval", -1);
    if (pingCheckInterval != -1L) {
      pingCheckInterval *= 1000L;
    }
    destination = getTrimmedProperty(prop, prefix, "destination");
    if (destination == null) {
      destination = "<Java Rfc client>";
      properties.setProperty(prefix+"destination", destination);
    }
  }

  @Override
  public String toString() {
    // Gives the full form, including client, user and trace data.
    return toString(false);
  }
  
  /**
   * true leaves out client, user, alias, password marker, language, trace, SSO and extid data;
   * host, SNC and pcs data are always printed. The password is only shown as asterisks, and
   * tickets and certificates only as "<used>".
   */
  public String toString(boolean notSecureOnly) {
    StringBuilder buf = new StringBuilder(256);
    buf.append("TYPE=").append(type);
    if (destination != null) {
      buf.append(" DEST=").append(destination);                
    }
    if (!notSecureOnly) {
      buf.append(" CLIENT=").append(client);              
      if (user != null) {
        buf.append(" USER=\"").append(user).append('"');
      }
      if (alias_user != null) {
        buf.append(" ALIAS_USER=\"").append(alias_user).append('"');
      }
      if (password != null) {
        buf.append(" PASSWD=**********");                
      }
      if (language != null) {
        // The stored SAP language is converted back to its ISO code for display.
        buf.append(" LANG=").append(Language.getISOLanguage(language));
      }
    }
    // 'V' adds nothing here. 'F' only appears when toString is called before checkParameters.
    switch (type) {
      // application server
      case 'A':
        buf.append(" ASHOST=").append(ashost);
        buf.append(" SYSNR=").append(sysnr);
        if (gwhost != null) {
          buf.append(" GWHOST=").append(gwhost);
          buf.append(" GWSERV=").append(gwserv);
        }
        break;
      // message server
      case 'B':
        buf.append(" MSHOST=").append(mshost);
        buf.append(" GROUP=").append(group);
        buf.append(" R3NAME=").append(r3name);
        if (msserv != null) {
          buf.append(" MSSERV=").append(msserv);
        }
        break;
      // external RFC server and Registered Server
      case 'E':
      case 'R':
        buf.append(" GWHOST=").append(gwhost);
        buf.append(" TPHOST=").append(reg_host);
        buf.append(" GWSERV=").append(gwserv);
        buf.append(" PROGID=").append(reg_name);
        break;
      // WebSocket
      case 'W':
        buf.append(" WSHOST=").append(wshost);
        buf.append(" WSPORT=").append(wsport);
        if (proxyHost != null) {
          buf.append(" PROXY_HOST=").append(proxyHost);
          buf.append(" PROXY_PORT=").append(proxyPort);
        }
        break;
    }
    if (saprouter != null) {
      buf.append(" SAPROUTER=").append(saprouter);               
    }
    // SNC details are printed only when SNC is on. SNC_SSO appears only when SSO is off.
    if (snc_mode == RFC_SNC_MODE_ON) {
      buf.append(" SNC_MODE=1");
      buf.append(" SNC_QOP=").append(Integer.toString(snc_qop));
      if (snc_myname != null) {
        buf.append(" SNC_MYNAME=\"").append(snc_myname).append('"');
      }
      if (snc_partnername != null) {
        buf.append(" SNC_PARTNERNAME=\"").append(snc_partnername).append('"');
      }
      if (!sncUseSSO) {
        buf.append(" SNC_SSO=0");
      }
    }
    if (!notSecureOnly) {
      if (isTrace() != 0) {
        buf.append(" TRACE=").append(isTrace());
      }
      if (cpicTrace != -1) {
        buf.append(" CPIC_TRACE=").append(cpicTrace);
      }
      if (isGetsso2()) {
        buf.append(" GETSSO2=1");
      }
      if (containsMysapSSO2) {
        buf.append(" MYSAPSSO2=\"<used>\"");
      }
      if (containsX509cert) {
        buf.append(" X509CERT=\"<used>\"");
      }
      if (extid_type != null) {
        buf.append(" EXTIDTYPE=").append(extid_type);
      }
      if (extid_data != null) {
        buf.append(" EXTIDDATA=\"");
        // extid_data of up to 40 chars is printed in full; longer values are replaced by "<used>".
        if (extid_data.length() <= 40) {
          buf.append(extid_data).append('"');
        } else {
          buf.append("<used>\"");
        }
      }
    }
    buf.append(" PCS=").append(Integer.toString(pcs));
    if (communication_cp != null) {
      buf.append(" CODEPAGE=").append(communication_cp);      
    }
    if (abapDebug) {
      buf.append(" ABAP_DEBUG=1");
    }
    if (useSAPGui > 0) {
      buf.append(" USE_SAPGUI=").append(useSAPGui);
    }
    if (!useDeltaManagement) {
      buf.append(" DELTA=0");
    }
    return buf.toString();
  }
            
  public String getDestination() {
    return destination;
  }
 
  /**
   * Valid values are 0..99, written with two digits; 48 is the char code of '0'. For example, 7
   * gives '0' and '7', so "07", and 42 gives "42".
   */
  public static String sysNrToString(int sysnrInt) throws RfcException {
    if ((sysnrInt < 0) || (sysnrInt > 99)) {
      throw new RfcException(19, new StringBuilder(100).append("Parameter backend system number ('sysnr') needs to be a two digit number string instead of '").append(sysnrInt).append('\'').toString(), 101, 0, true);      
    }
    StringBuilder buf = new StringBuilder(2);
    buf.append((char) (48 + sysnrInt / 10));
    buf.append((char) (48 + sysnrInt % 10));
    return buf.toString();
  }

  public String getSysnr() {
    return sysnr;
  }

  public String getAshost() {
    return ashost;
  }

  public int isTrace() {
    return trace;
  }

  public int getCpicTrace() {
    return cpicTrace;
  }

  public String getGwhost() {
    return gwhost;
  }

  public String getGwserv() {
    return gwserv;
  }

  public boolean useSymbolicService() {
    return useSymbolicService;
  }

  public String getSaprouter() {
    return saprouter;
  }

  public String getUser() {
    return user;
  }

  public boolean isGetsso2() {
    return getsso2;
  }

  public String getExtid_data() {
    return extid_data;
  }

  public String getExtid_type() {
    return extid_type;
  }

  /**
   * Read from the stored Properties at call time, so later changes to that object are seen.
   */
  public String getX509cert() {
    return getTrimmedProperty(properties, propertyPrefix, "x509cert");
  }

  public int getSnc_mode() {
    return snc_mode;
  }

  public String getSnc_myname() {
    return snc_myname;
  }

  public int getSnc_qop() {
    return snc_qop;
  }

  public String getSnc_partnername() {
    return snc_partnername;
  }

  public String getSnc_lib() {
    return snc_lib;
  }

  public String getR3name() {
    return r3name;
  }

  public String getGroup() {
    return group;
  }

  public String getMshost() {
    return mshost;
  }

  /** @return the message server service, or the one the system id implies: sapms followed by it */
  public String getDerivedMsserv() {
    // Example: with no msserv and r3name "ABC", the result is "sapmsABC".
    return msserv != null ? msserv : "sapms" + r3name;
  }

  public String getMsserv() {
    return msserv;
  }

  public String getReg_name() {
    return reg_name;
  }

  public String getReg_host() {
    return reg_host;
  }

  public char getType() {
    return type;
  }

  /**
   * Like getX509cert, this reads the stored Properties on each call instead of a field.
   */
  public String getMysapsso2() {
    return getTrimmedProperty(properties, propertyPrefix, "mysapsso2");
  }

  public String getClient() {
    return client;
  }

  public String getLanguage() {
    return language;
  }

  public String getPassword() {
    return password;
  }

  public int getPcs() {
    return pcs;
  }

  public int getUseSAPGui() {
    return useSAPGui;
  }

  public boolean usesAbapDebug() {
    return abapDebug;
  }

  public boolean executeLogonCheck() {
    return logonCheck;
  }
  
  public byte getAllocationType() {
    return allocationType;
  }
  
  /**
   * Not checked here; checkParameters does not look at this value.
   */
  public void setAllocationType(byte b) {
    allocationType = b;
  }

  public String getAlias() {
    return alias_user;
  }

  /**
   * The three lookups run in order. For prefix "p." and key "ashost" they try "p.ashost", then
   * "ashost", then "ASHOST". Only the bare key is upper-cased, never the prefix.
   */
  private String findProperty(Properties props, String prefix, String key) {
    String value = props.getProperty(prefix+key);
    if (value == null) {
      value = props.getProperty(key);
      if (value == null) {
        key = key.toUpperCase(Locale.ENGLISH);
        value = props.getProperty(key);
      }
    }
    return value;
  }
  
  /**
   * Checks the same three keys as findProperty but only for presence, so a blank value still
   * counts as contained.
   */
  private boolean containsProperty(Properties props, String prefix, String key) {
    return (props.containsKey(prefix+key)) ||
           (props.containsKey(key)) ||
           (props.containsKey(key.toUpperCase(Locale.ENGLISH)));
  }
  
  /**
   * Transforms parameter into the <code>Boolean</code> equivalent.
   * Yielding <code>true</code> for the strings "1", "TRUE", and "YES" intentionally.
   * 
   * @param arg String to check
   * @return <code>false</code> for null and all other strings.
   */
  protected boolean toBoolean(String arg) {
    if (arg == null) {
      return false;
    }
    // Trimmed and lower-cased first, so " Yes " and "TRUE" both give true.
    arg = arg.trim().toLowerCase(Locale.ENGLISH);
    return arg.equals("1")   ||
    	   arg.equals("true") ||
    	   arg.equals("yes");
  }
  
  /**
   * Only trailing characters up to ' ' are removed. A value that is empty after that becomes null,
   * like in getTrimmedProperty.
   */
  protected String getRightTrimmedProperty(Properties props, String prefix, String key) {
    String value = findProperty(props, prefix, key);
    if (value != null) {
      value = rightTrim(value);
      if (value.length() == 0) {
        value = null;
      }
    }
    return value;
  }
  
  /**
   * Trims both ends with String.trim; a blank value gives null, so callers never see an empty
   * string.
   */
  protected String getTrimmedProperty(Properties props, String prefix, String key) {
  	String value = findProperty(props, prefix, key);
    if (value != null) {
      value = value.trim();
      if (value.length() == 0) {
        value = null;
      }
    }
    return value;
  }
  
  /**
   * Scans back from the end to the last char above ' '. For "ab  ", i stops at 1 and "ab" is
   * returned. An all-blank string ends with i at -1 and gives "". Without trailing blanks the same
   * string is returned.
   */
  protected String rightTrim(String str) {
    if (str != null) {
      int last = str.length()-1;
      int i;
      for (i=last; i>=0; i--) {
        char c = str.charAt(i);
        if (c > ' ') {
          break;
        }
      }
      if (i < last) {
        str = str.substring(0, i+1);
      }
    }
    return str;
  }

  public String getCommunication_cp() {
    return communication_cp;
  }

  public String getWebSocketHost() {
    return wshost;
  }

  public int getWebSocketPort() {
    return wsport;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  /**
   * Returns the stored array itself, so changes by the caller affect this object.
   */
  public byte[] getProxyPasswd() {
    return proxyPasswd;
  }

  public boolean isTLSTrustAll() {
    return tlsTrustAll;
  }

  public long getPingCheckInterval() {
    return pingCheckInterval;
  }

  /**
   * Returns the given default for a missing or blank property. A non-numeric value throws, and the
   * error message includes the readable name passed in what.
   */
  private int getIntProperty(Properties props, String prefix, String key, String what, int absent) throws RfcException {
    String value = getTrimmedProperty(props, prefix, key);
    if (value == null) {
      return absent;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
      throw new RfcException(19, "Parameter " + what + " ('" + key + "') value '" + value + "' is invalid", 101, 0, true);
    }
  }

  public boolean isDeltaManagementOn() {
    return useDeltaManagement;
  }
  
  /**
   * True only when SNC is on and snc_sso turned SSO off. checkLogonData then demands a user and
   * password as if SNC were off.
   */
  public boolean useSncWithoutSSO() {
    return (snc_mode == RFC_SNC_MODE_ON) && !sncUseSSO;
  } 
}
