/*
 * Serves configuration values loaded from properties files inside the bundle of a given OSGi
 * bundle context, and reads the text of a bundle entry whose path is stored under a key. The
 * bundle context and exactly one of the single location or the location array must be set through
 * the setters before init is called. Init builds the shared Properties object that getValue,
 * getStringContent and setValue all read or change. With several locations, the files load in
 * array order into that one object, so a key repeated in a later file overrides the earlier value.
 */
package org.everit.serviceutil.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import org.everit.serviceutil.api.ConfigurationService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class PropertiesConfigurationServiceImpl implements ConfigurationService {

  private String propertiesFileLocation;

  private String[] propertiesFileLocations;

  private Properties properties;

  private BundleContext bundleContext;

  /**
   * Uses the platform default charset and ends every line, the last one included, with "\n", so
   * the content "a\r\nb" becomes "a\nb\n".
   */
  private String convertStreamToString(final InputStream is) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    while ((line = reader.readLine()) != null) {
      sb.append(line + "\n");
    }

    return sb.toString();
  }

  /**
   * Looks up the key's value as a bundle entry path and returns that entry's text; a missing key
   * or entry gives IllegalArgumentException, and a read failure is reported as a missing resource.
   */
  public String getStringContent(final String key) {
    String value = this.getValue(key);
    if (value == null) {
      throw new IllegalArgumentException("value not found for key: " + key);
    }

    URL resource = bundleContext.getBundle().getEntry(value);
    if (resource == null) {
      throw new IllegalArgumentException("Resource not found: " + value);
    }

    InputStream inputStream = null;
    try {
      inputStream = resource.openStream();
      return convertStreamToString(inputStream);
    } catch (IOException e) {
      throw new IllegalArgumentException("Resource not found: " + value);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          throw new RuntimeException("Could not close stream of : " + value);
        }
      }
    }
  }

  /**
   * Only a null key is rejected; an absent key returns null.
   */
  public String getValue(final String key) {
    if (key == null) {
      throw new IllegalArgumentException("key cannot be null");
    }

    return properties.getProperty(key);
  }

  public void init() {
    if (bundleContext == null) {
      throw new RuntimeException("Property [bundleContext] cannot be null.");
    }

    // Both branches enforce that exactly one of the two location properties is set.
    if ((propertiesFileLocation == null) && (propertiesFileLocations == null)) {
      throw new RuntimeException("Either the [propertiesFileLocation] or (XOR)"
          + " the [propertiesFileLocations] property must be set.");
    } else if ((propertiesFileLocation != null) && (propertiesFileLocations != null)) {
      throw new RuntimeException("The [propertiesFileLocation] and [propertiesFileLocations]"
          + " properties cannot be used together.");
    }

    Bundle bundle = bundleContext.getBundle();

    // A fresh Properties on each init, so calling init again drops values added through setValue.
    properties = new Properties();
    if (propertiesFileLocations != null) {
      for (int i = 0; i < propertiesFileLocations.length; i++) {
        loadProperties(bundle, propertiesFileLocations[i]);
      }
    } else if (propertiesFileLocation != null) {
      loadProperties(bundle, propertiesFileLocation);
    }
  }

  private void loadProperties(final Bundle bundle,
      final String location) {
    URL url = bundle.getEntry(location);
    if (url == null) {
      throw new RuntimeException("Resource not found: " + location);
    }

    // The stream is closed on the success path and again in the catch, because the close sits
    // outside a finally block; a failed close there is thrown with the original load error as its
    // cause.
    InputStream inputStream = null;
    try {
      inputStream = url.openStream();
      properties.load(inputStream);
      inputStream.close();
    } catch (IOException e) {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e1) {
        throw new RuntimeException("Failed to close properties file " + location, e);
      }
      throw new RuntimeException("Failed to load properties file " + location, e);
    }
  }

  public void setBundleContext(final BundleContext bundleContext) {
    this.bundleContext = bundleContext;
  }

  public void setPropertiesFileLocation(final String propertiesFileLocation) {
    this.propertiesFileLocation = propertiesFileLocation;
  }

  public void setPropertiesFileLocations(final String[] propertiesFileLocations) {
    this.propertiesFileLocations = propertiesFileLocations;
  }

  /**
   * setProperty returns the previous value or null, and String.valueOf turns null into the text
   * "null", so the first set of a new key returns "null".
   */
  public String setValue(final String key, final String value) {
    return String.valueOf(properties.setProperty(key, value));
  }

}
