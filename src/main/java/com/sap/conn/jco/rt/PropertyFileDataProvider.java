/*
 * Maps a key to the file named by key plus suffix inside a directory that the constructor has
 * already checked exists and is readable, and loads that file as Properties. getProperties relies
 * on getPropertiesFile: a missing file yields null, while an unreadable file or a failed load
 * raises a DataProviderException with reason IO_ERROR. A static helper judges by shape alone
 * whether a string value looks encoded.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DataProviderException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * Basic functionality for a data provider working with .properties files.<br>
 * See {@link com.sap.conn.jco.ext.DestinationDataProvider} and
 * {@link com.sap.conn.jco.ext.ServerDataProvider}.
 */
class PropertyFileDataProvider
{
  /**
   * The parent directory of all property files.
   */
  protected final File parentDirectory;

  private final String fileSuffix;

  /**
   * Fails fast with FileNotFoundException when the directory is missing or unreadable, so later
   * lookups can treat the parent as readable.
   */
  PropertyFileDataProvider(String directory, String fileSuffix) throws FileNotFoundException
  {
    File dir = new File(directory);
    if (!dir.exists())
    {
      String path = dir.getAbsolutePath();
      throw new FileNotFoundException(new StringBuilder(path.length()+27).append("Directory \"").append(path).append("\" does not exist").toString());
    }
    if (!dir.canRead())
    {
      String path = dir.getAbsolutePath();
      throw new FileNotFoundException(new StringBuilder(path.length()+34).append("Read access to directory \"").append(path).append("\" denied").toString());
    }

    parentDirectory = dir;
    this.fileSuffix = fileSuffix;
  }

  public boolean supportsEvents()
  {
    return false;
  }

  /**
   * Returns null when no file exists for the key; an IOException during load is wrapped in a
   * DataProviderException rather than returned as null.
   */
  protected Properties getProperties(String propsKey)
  {
    File propertiesFile;
    if ((propertiesFile = getPropertiesFile(propsKey)) == null)
      return null; // not found

    Properties properties = new Properties();
    BufferedInputStream in = null;
    try
    {
      in = new BufferedInputStream(new FileInputStream(propertiesFile));
      properties.load(in);
      return properties;
    }
    catch (IOException exc)
    {
      String path = propertiesFile.getAbsolutePath();
      throw new DataProviderException(DataProviderException.Reason.IO_ERROR, new StringBuilder(path.length()+22).append("Failed to read file \"").append(path).append('"').toString(), exc);
    }
    finally
    {
      // Errors from close are swallowed so they cannot replace the loaded properties or the
      // exception already being thrown.
      if (in != null)
      try
      {
        in.close();
      }
      catch (Exception exc)
      {
        // ignore
      }
    }
  }

  protected File getPropertiesFile(String propsKey)
  {
    // A null key becomes the empty string, so the lookup targets a file named only by the suffix.
    if (propsKey == null)
      propsKey = "";

    // Example: key "ABC" with suffix ".props" resolves to parentDirectory/ABC.props.
    File propertiesFile = new File(parentDirectory, new StringBuilder(propsKey.length()+fileSuffix.length()).append(propsKey).append(fileSuffix).toString());
    if (!propertiesFile.exists())
      return null; // not found
    if (!propertiesFile.canRead())
    {
      String path = propertiesFile.getAbsolutePath();
      throw new DataProviderException(DataProviderException.Reason.IO_ERROR, new StringBuilder(path.length()+29).append("Read access to file \"").append(path).append("\" denied").toString(), null);
    }
    return propertiesFile;
  }

  protected static boolean isObfuscated(String value)
  {
    if (value == null)
      return false;

    // Accepts only lengths of at least two 24-character blocks that are whole multiples of 24,
    // e.g. 48 or 72 but not 50.
    final int blockLength = 24;
    int len = value.length();
    if (len < 2*blockLength || (len%blockLength) != 0)
      return false;

    // first character has to be in the range 'd' to '~'
    final char ch = value.charAt(0);
    // True is a likelihood only: a plain value of the right length starting with such a character
    // also passes.
    if (ch < 'd' || ch > '~')
      return false;

    // chances are high that it is obfuscated
    // due to the low likelihood that it wasn't obfuscated but looks like it was
    return true;
  }
}
