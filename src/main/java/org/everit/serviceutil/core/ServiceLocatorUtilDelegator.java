/*
 * Adapts the static ServiceLocatorUtil lookups to the ServiceLocator interface, with every method
 * forwarding unchanged. Lookups therefore try the utility's registered locators in turn and throw
 * ServiceLocatorException when none finds a match.
 */
package org.everit.serviceutil.core;

import java.util.List;

import org.everit.serviceutil.api.ServiceLocator;

public class ServiceLocatorUtilDelegator implements ServiceLocator {

  @Override
  public <T> T getService(final Class<T> clazz) {
    return ServiceLocatorUtil.getService(clazz);
  }

  @Override
  public <T> T getService(final Class<T> clazz, final String filter) {
    return ServiceLocatorUtil.getService(clazz, filter);
  }

  @Override
  public <T> T getService(final String clazz) {
    return ServiceLocatorUtil.getService(clazz);
  }

  public <T> List<T> getServices(final Class<T> clazz) {
    return ServiceLocatorUtil.getServices(clazz);
  }

  @Override
  public <T> List<T> getServices(final Class<T> clazz, final String filter) {
    return ServiceLocatorUtil.getServices(clazz, filter);
  }

  public <T> List<T> getServices(final String clazz) {
    return ServiceLocatorUtil.getServices(clazz);
  }

  @Override
  public <T> List<T> getServices(final String clazz, final String filter) {
    return ServiceLocatorUtil.getServices(clazz, filter);
  }

}
