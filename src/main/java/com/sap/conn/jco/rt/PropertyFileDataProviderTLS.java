package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.driver.security.P12FileSSLContextProvider;
import com.sap.conn.rfc.driver.security.SSLContextProvider;
import com.sap.conn.rfc.driver.security.TrustAllSSLContextProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class PropertyFileDataProviderTLS extends PropertyFileDataProvider {
  private static final String[] obfuscationKeys = { "jco.client.passwd", "jco.destination.repository.passwd"
                                                  , "jco.client.proxy_passwd"
                                                  , "jco.client.tls_p12_passwd"  // DEST
                                                  , "jco.server.tls_p12_passwd"  // gateway
                                                  };
  private static final String TEMPFILE_SUFFIX = ".tmp";
  private final Counter updatesRunning = new Counter();
  private boolean directoryWriteAccess;
  private Map<String,Long> lastObfuscationCheck;
  private final String type;
  private final String tls_trust_all;
  private final String p12File;
  private final String p12Password;
  private final String ws_identifying_property;
  private final String useTLS;
  private final String clientCertLogon;
  private Map<String, SSLContextProvider> sslContextProviders = new ConcurrentHashMap<String, SSLContextProvider>();

  PropertyFileDataProviderTLS(String directory, String fileSuffix, String type, String p12File, String p12Password, String ws_identifying_property,String useTLS) throws FileNotFoundException {
    super(directory,fileSuffix);
    directoryWriteAccess = false;
    this.type = type;
    this.p12File = p12File;
    this.p12Password = p12Password;
    this.ws_identifying_property = ws_identifying_property;
    this.useTLS = useTLS;
    this.tls_trust_all = null;
    this.clientCertLogon = null;
    init(directory,fileSuffix);
  }
  
  PropertyFileDataProviderTLS(String directory, String fileSuffix, String type, String p12File, String p12Password, String ws_identifying_property,String useTLS, String tls_trust_all, String clientCertLogon) throws FileNotFoundException {
    super(directory,fileSuffix);
    directoryWriteAccess = false;
    this.type = type;
    this.p12File = p12File;
    this.p12Password = p12Password;
    this.ws_identifying_property = ws_identifying_property;
    this.useTLS = useTLS;
    this.tls_trust_all = tls_trust_all;
    this.clientCertLogon = clientCertLogon;
    init(directory,fileSuffix);
  }

  private void init(String directory, String fileSuffix) {
    // Check, whether this provider can obfuscate passwords
    File dir = new File(directory);
    String tempFileSuffix = new StringBuilder(fileSuffix.length() + TEMPFILE_SUFFIX.length()).append(fileSuffix).append(TEMPFILE_SUFFIX).toString();
    try {
      if (dir.canWrite()) {
        File file = new File(parentDirectory, tempFileSuffix);
        if (file.exists()) {
          file.delete();
        }
        directoryWriteAccess = file.createNewFile() && file.delete();
      }
    } catch (IOException exc) {
      directoryWriteAccess = false;
    } catch (SecurityException exc) {
      directoryWriteAccess = false;
    }
    if (directoryWriteAccess) {
      lastObfuscationCheck = new ConcurrentHashMap<String, Long>(64);
      // Delete old tempfiles, if possible (created at least five minutes ago)
      long timestamp = System.currentTimeMillis() - 300000;
      String[] filenames = parentDirectory.list();
      if (filenames != null) {
        for (int i=0; i<filenames.length; i++) {
          if (filenames[i].endsWith(tempFileSuffix)) {
            try {
              File file = new File(parentDirectory, filenames[i]);
              if (file.lastModified() <= timestamp) {
                file.delete();
              }
            } catch (SecurityException exc) {
              ;
            }
          }
        }
      }
    }
  }

  protected Properties getProperties(String propsKey) {
    File propertiesFile;

    if ((propertiesFile = getPropertiesFile(propsKey)) == null) {
      return null;
    }
    Properties properties = new Properties();
    PropertiesInputStream in = null;
    try {
      // Optimization: synchronize only if updates are running.
      if (updatesRunning.count == 0) {
        in = new PropertiesInputStream(new FileInputStream(propertiesFile));
        in.mark(Integer.MAX_VALUE); // keep the whole file content in the buffer for a later rewrite
        properties.load(in);
      } else {
        synchronized(updatesRunning) {
          in = new PropertiesInputStream(new FileInputStream(propertiesFile));
          in.mark(Integer.MAX_VALUE); // keep the whole file content in the buffer for a later rewrite
          properties.load(in);
        }
      }
      if (directoryWriteAccess) {          // check for clear text password entries
        Long lastCheck = lastObfuscationCheck.get(propsKey);
        if ((lastCheck == null) || (propertiesFile.lastModified() > lastCheck)) {
          ArrayList<KeyValuePair> toObfuscate = checkForObfuscation(properties);
          // Try to rewrite property file, if appropriate 
          if ((toObfuscate != null) && updatePropertyFile(propertiesFile,in,toObfuscate)) {
            // The property file was rewritten with obfuscated values
            closeStream(in);
            in = null;
          }
          lastObfuscationCheck.put(propsKey,Long.valueOf(System.currentTimeMillis()));
        }
      }
    } catch (IOException exc) {
      String path = propertiesFile.getAbsolutePath();
      throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
          new StringBuilder(path.length() + 22).append("Failed to read file \"").append(path).append('"').toString(),exc);
    } finally {
      closeStream(in);
    }
    setTLSSettings(propsKey, properties);
    return properties;
  }

  /**
   * The properties of the key with the obfuscated passwords decoded, null when it has no file.
   */
  Properties getDecodedProperties(String propsKey) {
    Properties properties = getProperties(propsKey);
    if (properties != null) {
      for (int i=0; i<obfuscationKeys.length; i++) {
        String value = properties.getProperty(obfuscationKeys[i]);
        if (isObfuscated(value)) {
          properties.setProperty(obfuscationKeys[i], Obfuscator.decode(value.getBytes(Utf8ByteToCharConverter.UTF_8)));
        }
      }
    }
    return properties;
  }

  private void closeStream(PropertiesInputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (Exception exc) {
        ;
      } 
    }
  }
  
  protected void setTLSSettings(String propsKey, Properties properties) {
    String type = properties.getProperty(this.type);
    boolean considerTLS;
    if (type != null && type.length() > 0) {
      considerTLS = type.charAt(0)=='W';
    } else {
      considerTLS = properties.containsKey(ws_identifying_property);
    }
    if(considerTLS) {
      String useTLSValue = properties.getProperty(this.useTLS);
      if (useTLSValue != null && !JCoRuntime.toBoolean(useTLSValue)) {
        return;
      }
      setTLSProperties(propsKey, properties);
    }
  }

  private void setTLSProperties(String propsKey, Properties properties) {
    String filepath = properties.getProperty(p12File);
    String passwd = properties.getProperty(p12Password);
    byte[] filepasswd = passwd == null ? null : isObfuscated(passwd) ? passwd.getBytes(Utf8ByteToCharConverter.UTF_8) : Obfuscator.encode(passwd);
    boolean checkClientCertForLogon = false;
    if (clientCertLogon != null && JCoRuntime.toBoolean(properties.getProperty(clientCertLogon))) {
      checkClientCertForLogon = true;
    }
    if (tls_trust_all != null && JCoRuntime.toBoolean(properties.getProperty(this.tls_trust_all))) {
      SSLContextProvider sslContextProvider = sslContextProviders.get(propsKey);
      if (filepath == null || filepasswd == null) {
        if (sslContextProvider == null || !(sslContextProvider instanceof com.sap.conn.rfc.driver.security.TrustAllSSLContextProvider)) {
          sslContextProviders.put(propsKey, com.sap.conn.rfc.driver.security.TrustAllSSLContextProvider.getEmptyKeystoreInstance());
          if (Trace.isOn(Trace.WARNING) ) {
            Trace.fireTrace(Trace.WARNING,  new StringBuilder(70).append("No ").append("jco.client.tls_p12_file").append(" given, using empty keystore for ").append("jco.client.tls_trust_all").toString());
          }
        }
      }
      else {
        if (sslContextProvider == null || !(sslContextProvider instanceof com.sap.conn.rfc.driver.security.TrustAllSSLContextProvider) || !((com.sap.conn.rfc.driver.security.TrustAllSSLContextProvider)sslContextProvider).update(filepath,filepasswd)) {
          sslContextProviders.put(propsKey, new com.sap.conn.rfc.driver.security.TrustAllSSLContextProvider(filepath, filepasswd, checkClientCertForLogon));
          if (Trace.isOn(Trace.WARNING)) {
            Trace.fireTrace(Trace.WARNING,  new StringBuilder(50).append("Using keystore provided by ").append("jco.client.tls_p12_file").append(" for ").append("jco.client.tls_trust_all").toString());
          }
        }
      }
    }
    else {
      if (filepath != null && filepath.length() != 0) {
        if (passwd != null && passwd.length() != 0) {
          SSLContextProvider sslContextProvider = sslContextProviders.get(propsKey);
          if (sslContextProvider == null || !(sslContextProvider instanceof com.sap.conn.rfc.driver.security.P12FileSSLContextProvider) || !((P12FileSSLContextProvider)sslContextProvider).update(filepath,filepasswd)) {
            sslContextProviders.put(propsKey, new com.sap.conn.rfc.driver.security.P12FileSSLContextProvider(filepath, filepasswd, checkClientCertForLogon));
          }
        } else {
          throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION, new StringBuilder(p12Password.length() + 22).append("Property '").append(p12Password).append("' is missing").toString(), null);
        }
      } else {
        throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION, new StringBuilder(p12File.length() + 22).append("Property '").append(p12File).append("' is missing").toString(), null);
      }
    }
  }
  
  protected SSLContext getSSLContextFromFile(String propsKey) {
    SSLContextProvider sslContextProvider = sslContextProviders.get(propsKey);
    return sslContextProvider != null ? sslContextProvider.getSSLContext() : null;
  }
  
  protected X509Certificate getClientCertFromFile(String propsKey) {
    SSLContextProvider sslContextProvider = sslContextProviders.get(propsKey);
    return sslContextProvider != null ? sslContextProvider.getClientCertificate() : null;
  }

  // Check the properties for any clear text passwords
  private ArrayList<KeyValuePair> checkForObfuscation(Properties properties) {
    ArrayList<KeyValuePair> toObfuscate = null;
    for (int i=0; i<obfuscationKeys.length; i++) {
      String value = properties.getProperty(obfuscationKeys[i]);
      if ((value != null) && !isObfuscated(value)) {
        if (toObfuscate == null) {
          toObfuscate = new ArrayList<KeyValuePair>(4);
        }
        toObfuscate.add(new KeyValuePair(obfuscationKeys[i] ,value));
      }
    }
    return toObfuscate;
  }

  // Identify the obfuscation regions (password values) in the buffer.
  // This method creates a tree set of buffer regions ordered by the offset
  // in the buffer.
  private TreeSet<BufferRegion> identifyBufferRegions(byte[] buffer, int count, ArrayList<KeyValuePair> toObfuscate) {
    TreeSet<BufferRegion> bufferRegions = new TreeSet<BufferRegion>();
    byte ch = 0;
    for (int index=0; index<toObfuscate.size(); index++) {
      KeyValuePair property = toObfuscate.get(index);
      // propertyKey > Properties keys are in a strict ascii subset
      byte[] key = property.key.getBytes();
      int i = count;
      while(i > 0) {
        int j = key.length - 1;
        // skip all to the next last byte of the key
        while(i > 0) {
          --i;
          if (buffer[i] == key[j]) {
            break;
          }
        }
        while((i > 0) && (j > 0)) {
          --i;
          if (buffer[i] != key[--j]) {
            break;
          }
        }
        if (j > 0) {
          continue;  // no match
        }
        // Found a matching key
        // Now check, whether this key is terminated by '=', ':', or a whitespace
        // and whether it is preceded by a line delimiter or a whitespace.
        j = i+key.length - 1;         // the last matching byte
        // Skip whitespace preceding the key (backwards)
        while(i > 0) {
          --i;
          ch = buffer[i];
          if ((ch != ' ') && (ch != '\t') && (ch != 0x0C)) {
            break;
          }
        }
        if ((i > 0) && (ch != '\n') && (ch != '\r')) {
          continue; // not preceded by line delimiter or whitespace
        }
        // Skip whitespace and '=' separator (forward) to the first
        // non whitespace space (can be a line terminator)
        while(j < count) {
          ++j;
          ch = buffer[j];
          if ((ch != ' ') && (ch != '\t') && (ch != 0x0C)) {
            break;
          }
        }
        if ((j < count) && (buffer[j - 1] == key[key.length - 1]) && (ch != '=') && (ch != ':') && (ch != '\n') && (ch != '\r')) {
          continue; // not terminated: the key of another property
        }
        if ((ch == '=') || (ch == ':')) {
          while(j < count) {
            ++j;
            ch = buffer[j];
            if ((ch != ' ') && (ch != '\t') && (ch != 0x0C)) {
              break;
            }
          }
        }
        int pos = j;
        if ((ch == '\n') || (ch == '\r')) {
          --j;
        }
        // Skip to the next line terminator, handling escape sequences
        while (true) {
          if (j < count) {
            ++j;
            ch = buffer[j];
            if (ch != '\n' && ch != '\r') {
              continue;
            }
          }
          // We found a newline delimiter. This might also be the 
          // newline after a escaped newline sequence, which is not allowed here.
          // Since an even number of backslashes produces just another backslash
          // we have to check if has to be counted backwards.  
          i = j;
          int bsl = 0;   // a unescaped backslash?
          while (buffer[--i] == '\\')  ++bsl;
          bsl %= 2;
          // Skip to the next line, if we have a escaped newline sequence
          while((bsl == 1) && (j < count)) {
            ++j;
            ch = buffer[j];
            if (ch != '\n' && ch != '\r') {
              break;
            }
          }
          // If we did not skip to a escaped line, we are done..
          if ((bsl != 1) || (j >= count)) {
            break;
          }
        }
        bufferRegions.add(new BufferRegion(pos, j - pos, property.value));
        break;
      }
    }
    return bufferRegions;
  }

  // Try to rewrite property file, replacing clear text passwords by
  // obfuscated passwords. Returns success or failure.
  private boolean updatePropertyFile(File destFile, PropertiesInputStream in, ArrayList<KeyValuePair> toObfuscate) {
    boolean success = false;
    BufferedOutputStream out = null;
    byte[] buffer = in.getBuffer();
    int count = in.getBufferCount();
    // Check, whether a tempfile exists and create a new tempfile, which is connected to 
    // the destination file (same filename and path plus the temp file suffix)
    String destFilename = destFile.getName();
    File tmpFile = new File(parentDirectory,new StringBuilder(destFilename.length() + TEMPFILE_SUFFIX.length()).append(destFilename).append(TEMPFILE_SUFFIX).toString());
    // Check, if the file exists, but do not delete it
    if (tmpFile.exists()) {
      return false;
    }
    try {
      try {
        synchronized(updatesRunning) {
          ++updatesRunning.count;
          if (tmpFile.exists()) {
            return false;
          }
          out = new BufferedOutputStream(new FileOutputStream(tmpFile), count + (toObfuscate.size() << 6));
        }
        // Write the whole buffer to the tmp file in consecutive segments,
        // replacing the clear text values by obfuscated ones.
        TreeSet<BufferRegion> bufferRegions = identifyBufferRegions(buffer, count, toObfuscate);
        int offset = 0;
        for (Iterator<BufferRegion> it = bufferRegions.iterator(); it.hasNext(); ) {
          BufferRegion region = it.next();
          if (region.offset < 0) {
            continue;
          }
          out.write(buffer, offset, region.offset - offset);
          offset = region.offset + region.length;
          // If the password has no value in the file, add a '=' separator
          // before the obfuscated value, unless one is already present.
          if (region.length == 0) {
            byte ch = buffer[offset - 1];
            if (ch != '=' && ch != ':' && ch != ' ') {
              out.write('=');
            }
          }
          // Write obfuscated password
          out.write(Obfuscator.encode(region.value));
        }
        out.write(buffer, offset, count - offset);
        success = true;
      }
      catch (IOException exc) {
        String path = tmpFile.getAbsolutePath();
        throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
                new StringBuilder(path.length() + 23).append("Failed to write file \"").append(path).append('"').toString(),exc);
      }
      finally {
        if (out != null) {
          try {
            out.close();
          } catch (Exception exc) {
            ;
          }
        }
      }
      // Everything went fine, rewrite property file
      if (success) {
        try {
          in.close();
        } catch (Exception exc) {
          ;
        }
        // Overwrite existing property file with the tmp file
        try {
          synchronized(updatesRunning) {
            success = destFile.delete();
            // Retry the delete up to 3 times with some delay.
            if (!success) {
              count = 0;
              do {
                try {
                  Thread.sleep(10);
                } catch (InterruptedException exc) {
                  ;
                }
                ++count;
                success = destFile.delete();
              } while (!success && (count < 3));
            }
            if (success) {
              success = tmpFile.renameTo(destFile);
            }
          }
        } catch (SecurityException exc) {
          success = false;
        }
      }
    } finally {
      synchronized(updatesRunning) {
        --updatesRunning.count;
      }
    }
    return success;
  } 
  

  // **************************************************************
  //   H E L P E R   C L A S S E S
  // **************************************************************
  
  private static class PropertiesInputStream extends BufferedInputStream {
    PropertiesInputStream(InputStream in) {
      super(in,4096);
    }
    byte[] getBuffer() {
      return buf;
    }
    int getBufferCount() {
      return count;
    }
  }

  private static class Counter {
    private int count = 0;
  }
  
  private static class KeyValuePair {
    private KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
    private String key;
    private String value;
  }
 
  // Class BufferRegion. This clip is used to represent a buffer region
  // containing an obfuscation key, which is represented by this object
  private static class BufferRegion implements Comparable<BufferRegion> {
    private BufferRegion(int offset, int length, String value) {
      this.offset = offset;
      this.length = length;
      this.value = value;
    }
    private int offset;
    private int length;
    private String value;
    public final int compareTo(BufferRegion obj) {
      if (offset < obj.offset) {
        return -1;
      }
      if (offset > obj.offset) {
        return 1;
      }
      return 0;
    }
    public boolean equals(Object obj) {
      if ((obj != null) && obj instanceof BufferRegion) {
        return compareTo((BufferRegion)obj) == 0;
      }
      return false;
    }
    public int hashCode() {
      return offset;
    }
  }
}
