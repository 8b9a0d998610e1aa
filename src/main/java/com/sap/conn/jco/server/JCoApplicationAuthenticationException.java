package com.sap.conn.jco.server;

/**
 * Exception that occurs in authentication process of the application server.
 *
 *
 */

public class JCoApplicationAuthenticationException extends Exception {
   /**
    * Fixed serial version keeps serialized instances readable across builds; change it only when
    * the serialized form changes incompatibly.
    */
   static final long serialVersionUID = 20070601L;

   /**
    * Constructs a JCoApplicationAuthenticationException
    * with <code>null</code> as its error detail message.
    */
   public JCoApplicationAuthenticationException() {
      super();
   }

   /**
    * Constructs a JCoApplicationAuthenticationException
    * with the specified detail message.
    *
    * @param message The detail message
    */
   public JCoApplicationAuthenticationException(String message) {
      super(message);
   }

   /**
    * Constructs a JCoApplicationAuthenticationException with
    * the specified detail message and cause.
    *
    * @param message The detail message
    * @param cause The cause
    */
   public JCoApplicationAuthenticationException(String message, Throwable cause) {
      super(message, cause);
   }
   
   /**
    * Constructs a JCoApplicationAuthenticationException
    * with the specified cause.
    *
    * @param cause The cause
    */
   public JCoApplicationAuthenticationException(Throwable cause) {
      // With only a cause, the detail message becomes cause.toString(), or null when the cause is
      // null.
      super(cause);
   }
}
