package org.everit.serviceutil.core;

/**
 * Thrown when no service locator is available or no service matches a lookup.
 */
public class ServiceLocatorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ServiceLocatorException(final String message) {
    super(message);
  }

  /**
   * The message becomes the cause's toString, e.g. "org.osgi.framework.InvalidSyntaxException:
   * ..." for a malformed filter.
   */
  public ServiceLocatorException(final Throwable cause) {
    super(cause);
  }

}
