package org.everit.serviceutil.core.osgi;

import java.util.ArrayList;
import java.util.List;

import org.everit.serviceutil.api.ServiceLocator;
import org.everit.serviceutil.core.ServiceLocatorException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi based implementation of service locator. This implementation loads services based on the
 * given bundle context. The bundle can be retrieved via the {@link FrameworkUtil} class.
 *
 */
public final class OsgiServiceLocator implements ServiceLocator {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OsgiServiceLocator.class);

  /**
   * Retrieves the bundle context of this class in the current classloader.
   *
   * @param clazz
   *          The class which bundle context needs to be retrieved.
   * @return The retrieved bundle context or null.
   */
  private <T> BundleContext getBundleContext(final Class<T> clazz) {

    Bundle bundle = FrameworkUtil.getBundle(clazz);
    if (bundle == null) {
      throw new ServiceLocatorException("Not loaded by an OSGi bundle: " + clazz);
    }
    return bundle.getBundleContext();
  }

  @Override
  public <T> T getService(final Class<T> clazz) {

    return getService(clazz.getName());
  }

  @Override
  public <T> T getService(final Class<T> clazz, final String filter) {

    // Picks the first service from getServiceReferences, whose order is not ranked. The no-filter
    // overload instead uses getServiceReference, which picks by service ranking.
    List<T> services = getServices(clazz, filter);

    if ((services == null) || services.isEmpty()) {
      return null;
    }

    return services.get(0);
  }

  /**
   * Gets one service for the given class.
   *
   * @param clazz
   *          The Full Class Name (FQCN) of the class.
   * @param <T>
   *          The type of the service which must have the given specified class name.
   * @return The requested service or null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getService(final String clazz) {

    // Services are looked up through the context of the bundle that loaded this locator, not the
    // caller's bundle, so visibility follows that bundle's wiring.
    BundleContext bundleContext = getBundleContext(getClass());

    ServiceReference serviceReference = bundleContext.getServiceReference(clazz);

    if (serviceReference == null) {
      return null;
    }

    // Each getService call raises the framework's usage count for the reference, and nothing here
    // calls ungetService.
    return (T) bundleContext.getService(serviceReference);
  }

  public <T> List<T> getServices(final Class<T> clazz) {

    return getServices(clazz, null);
  }

  @Override
  public <T> List<T> getServices(final Class<T> clazz, final String filter) {

    return getServices(clazz.getName(), filter);
  }

  public <T> List<T> getServices(final String clazz) {

    return getServices(clazz, null);
  }

  /**
   * Retrieves a list of services for the class and filter parameters.
   *
   * @param clazz
   *          The Full Class Name (FQCN) of the class.
   * @param filter
   *          The LDAP filter used for getting the services.
   *
   * @return A list containing the retrieved services or null if no service references were found.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> List<T> getServices(final String clazz, final String filter) {

    BundleContext bundleContext = getBundleContext(getClass());

    ServiceReference[] serviceReferences = null;
    try {
      // A null filter matches every service registered under clazz.
      serviceReferences = bundleContext.getServiceReferences(clazz, filter);
    } catch (InvalidSyntaxException e) {
      LOGGER.error("Failed to get service references for clazz: " + clazz + " with filter: "
          + filter, e);
      throw new ServiceLocatorException(e);
    }

    if (serviceReferences == null) {
      return null;
    }

    List<T> services = new ArrayList<T>();

    for (ServiceReference serviceReference : serviceReferences) {
      // A service that went away after the references were taken comes back as null and is still
      // added, so the list may hold null entries.
      services.add((T) bundleContext.getService(serviceReference));
    }

    return services;
  }

}
