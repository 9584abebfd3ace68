package org.everit.serviceutil.core;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.everit.serviceutil.api.ServiceLocator;
import org.everit.serviceutil.core.osgi.OsgiServiceLocator;

/**
 * Utility class for locating services. The way the services are located depends on if the class is
 * currently running in an OSGi container or not.
 *
 */
public final class ServiceLocatorUtil {

  /**
   * Service locators which can be used to locate services.
   */
  private static Set<ServiceLocator> serviceLocators = new HashSet<ServiceLocator>();

  static {
    // The static block decides the locator set once, when the class is first loaded. If the OSGi
    // class is missing, class initialization fails and every later use of this class fails too.
    try {
      // Try to search for OSGi bundle context class.
      ServiceLocatorUtil.class.getClassLoader().loadClass("org.osgi.framework.BundleContext");
      // If it was found, an OSGi service locator is used.
      serviceLocators.add(new OsgiServiceLocator());
    } catch (ClassNotFoundException e) {
      // Without the OSGi bundle context class no service locator is available.
      throw new ServiceLocatorException(e);
    }
  }

  /**
   * Locators are tried in HashSet iteration order, which is unspecified, and the first non-null
   * result wins. Fails instead of returning null.
   */
  public static <T> T getService(final Class<T> clazz) {
    for (ServiceLocator serviceLocator : serviceLocators) {
      T service = serviceLocator.getService(clazz);
      if (service != null) {
        return service;
      }
    }

    throw new ServiceLocatorException("Could not locate service for class: " + clazz);
  }

  public static <T> T getService(final Class<T> clazz, final String filter) {
    for (ServiceLocator serviceLocator : serviceLocators) {
      T service = serviceLocator.getService(clazz, filter);
      if (service != null) {
        return service;
      }
    }

    throw new ServiceLocatorException("Could not locate service for class [" + clazz
        + "] and filter [" + filter + "]");
  }

  public static <T> T getService(final String clazz) {
    for (ServiceLocator serviceLocator : serviceLocators) {
      T service = serviceLocator.getService(clazz);
      if (service != null) {
        return service;
      }
    }

    throw new ServiceLocatorException("Could not locate service for class: " + clazz);
  }

  public static <T> List<T> getServices(final Class<T> clazz) {
    return getServices(clazz, null);
  }

  /**
   * A locator that returns an empty list counts as a result and stops the search. Only a null
   * result moves on to the next locator.
   */
  public static <T> List<T> getServices(final Class<T> clazz, final String filter) {
    for (ServiceLocator serviceLocator : serviceLocators) {
      List<T> services = serviceLocator.getServices(clazz, filter);
      if (services != null) {
        return services;
      }
    }

    throw new ServiceLocatorException("Could not locate services for class: " + clazz);
  }

  public static <T> List<T> getServices(final String clazz) {
    return getServices(clazz, null);
  }

  public static <T> List<T> getServices(final String clazz, final String filter) {
    for (ServiceLocator serviceLocator : serviceLocators) {
      List<T> services = serviceLocator.getServices(clazz, filter);
      if (services != null) {
        return services;
      }
    }

    throw new ServiceLocatorException("Could not locate services for class: " + clazz);
  }

  private ServiceLocatorUtil() {
  }

}
