package com.sap.conn.jco.server;

/**
 * Authentication data for {@link JCoServerSecurityHandler}.
 *
 */

public interface JCoServerAuthenticationData {

   /**
    * Possible authentication modes.
    */

   public static enum AuthenticationMode {
      /**
       * SNC authentication mode.
       */
      SNC,
      /**
       * SSO authentication mode.
       */
      SSO,
      /**
       * X509 authentication mode.
       */
      X509,
      /**
       * User/password authentication mode.
       */
      USERPWD
   }

   /**
    * Returns authentication mode to be used.
    * 
    * @return The authentication mode
    */
   public AuthenticationMode getAuthenticationMode();
   
   /**
    * Returns SNC ACL key in case of SNC authentication.
    * 
    * @return the SNC ACL key
    */
   public String getAuthenticationPartner();   
   
   /**
    * Returns binary security token in case of SNC authentication.
    * 
    * @return the byte array of the binary security token
    */
   public byte[] getAuthenticationKey();   
   
   /**
    * Returns SSO ticket in case of SSO authentication.
    * 
    * @return the SSO ticket
    */
   public String getSSOTicket();
   
   /**
    * Returns X509 Certificate in case of X509 authentication.
    * 
    * @return DER representation of a X509 certificate in case of X509
    * authentication, <code>null</code> otherwise.
    */
   public String getX509Certificate();
   
   /**
    * Returns user's password in case of user/password authentication.
    * 
    * @return the user's password
    */
   public char[] getPassword();
   
   /**
    * Returns the username of an authentication request.
    * 
    * @return the username in upper case for SNC and user/password 
    * authentication, <code>null</code> otherwise
    */
   public String getUser();
}
