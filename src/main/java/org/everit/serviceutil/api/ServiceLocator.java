package org.everit.serviceutil.api;

import java.util.List;

/**
 * Finds services by class or class name, optionally narrowed by an LDAP filter.
 */
public interface ServiceLocator {

  <T> T getService(Class<T> clazz);

  <T> T getService(Class<T> clazz, String filter);

  <T> T getService(String clazz);

  <T> List<T> getServices(Class<T> clazz, String filter);

  <T> List<T> getServices(String clazz, String filter);

}
