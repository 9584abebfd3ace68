package org.everit.serviceutil.core;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts an embedded Felix framework for the tests and calls the classes of its bundles.
 */
public final class FelixTestSupport {

  private static boolean accepts(final Class<?>[] types, final Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      // A null argument matches any parameter type, so it cannot tell overloads with the same name
      // and count apart.
      if ((args[i] != null) && !types[i].isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Calls the method of type that takes args on target (null for a static method), and throws
   * what the method throws.
   */
  public static Object call(final Class<?> type, final Object target, final String name,
      final Object... args) throws Exception {
    // getMethods has no defined order, and the first method whose name and arguments match is
    // invoked.
    for (Method method : type.getMethods()) {
      if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
        try {
          return method.invoke(target, args);
        } catch (InvocationTargetException e) {
          // Unwrapped so that tests assert on the method's own exception; the cast requires that
          // exception to be unchecked.
          throw (RuntimeException) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Installs and starts the bundle that the folder holds, unpacked.
   */
  public static Bundle install(final Framework framework, final String folder)
      throws BundleException {
    // A reference: location is read in place and not copied, so the folder must hold an unpacked
    // bundle with its manifest.
    Bundle bundle = framework.getBundleContext()
        .installBundle("reference:" + new File(folder).toURI());
    bundle.start();
    return bundle;
  }

  /**
   * Starts a framework with its storage under target/ and the system bundle exporting slf4j.
   */
  public static Framework start() throws BundleException {
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
    // Cleaned on first init so that no bundles cached by an earlier run are left installed.
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    // Lets the installed bundles import org.slf4j from the test classpath through the system
    // bundle.
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.slf4j;version=1.7.36");
    Framework framework = new FrameworkFactory().newFramework(config);
    framework.start();
    return framework;
  }

  private FelixTestSupport() {
  }

}
