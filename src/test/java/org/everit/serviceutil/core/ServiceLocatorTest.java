/*
 * Installs target/classes as a bundle in a Felix framework and registers two Runnable services,
 * tagged name=first and name=second. It then calls ServiceLocatorUtil, ServiceLocatorUtilDelegator
 * and OsgiServiceLocator as the bundle loads them. Because those classes come from the bundle's
 * class loader, every call goes through reflection with FelixTestSupport.call. The tests check
 * lookups by Class or class name, with and without a filter. On no match, the util and the
 * delegator throw ServiceLocatorException, while the OSGi locator returns null.
 */
package org.everit.serviceutil.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * The service locators as the installed bundle loads them, in a running Felix framework.
 */
public class ServiceLocatorTest {

  /**
   * FIRST and SECOND are separate instances, so assertSame can tell which registered service came
   * back.
   */
  private static final Runnable FIRST = () -> { };

  private static final Runnable SECOND = () -> { };

  private static Bundle bundle;

  private static Framework framework;

  /**
   * The ServiceLocator interface as the bundle loads it; its methods are looked up and invoked on
   * the delegator and the OSGi locator.
   */
  private static Class<?> locator;

  /**
   * ServiceLocatorUtil from the bundle; its methods are static, so they are called with a null
   * target.
   */
  private static Class<?> util;

  /**
   * The class is compared by name because the bundle's loader defines its own copy of
   * ServiceLocatorException. FelixTestSupport.call rethrows the invoked method's exception as a
   * RuntimeException.
   */
  private static void assertLocatorException(final String message, final Callable<?> call) {
    RuntimeException e = assertThrows(RuntimeException.class, call::call);
    assertEquals(ServiceLocatorException.class.getName(), e.getClass().getName());
    assertEquals(message, e.getMessage());
  }

  /**
   * A size check plus containsAll: order is free, but no service may be missing or extra.
   */
  private static void assertServices(final Object services, final Runnable... expected) {
    List<?> list = (List<?>) services;
    assertEquals(expected.length, list.size());
    assertTrue(list.containsAll(Arrays.asList(expected)));
  }

  @Test
  public void delegatorGivesWhatTheUtilGivesAndThrowsOnNoMatch() throws Exception {
    Object delegator = newInstance(ServiceLocatorUtilDelegator.class.getName());
    // With both Runnables matching and no filter, the test expects FIRST, the one registered
    // first.
    assertSame(FIRST, FelixTestSupport.call(locator, delegator, "getService", Runnable.class));
    assertSame(SECOND, FelixTestSupport.call(locator, delegator, "getService", Runnable.class,
        "(name=second)"));
    assertServices(FelixTestSupport.call(locator, delegator, "getServices", "java.lang.Runnable",
        null), FIRST, SECOND);
    // A lookup by class-name string puts the bare name in the message, while the Class-based
    // lookups below print "interface ..." from Class.toString.
    assertLocatorException("Could not locate service for class: java.util.concurrent.Callable",
        () -> FelixTestSupport.call(locator, delegator, "getService",
            "java.util.concurrent.Callable"));
  }

  @Test
  public void findAllServices() throws Exception {
    assertServices(FelixTestSupport.call(util, null, "getServices", Runnable.class),
        FIRST, SECOND);
    assertServices(FelixTestSupport.call(util, null, "getServices", "java.lang.Runnable"),
        FIRST, SECOND);
    assertServices(FelixTestSupport.call(util, null, "getServices", Runnable.class,
        "(name=second)"), SECOND);
    assertServices(FelixTestSupport.call(util, null, "getServices", "java.lang.Runnable",
        "(name=first)"), FIRST);
  }

  @Test
  public void findAllServicesFailsOnNoMatchOrMalformedFilter() {
    assertLocatorException("Could not locate services for class: "
        + "interface java.util.concurrent.Callable",
        () -> FelixTestSupport.call(util, null, "getServices", Callable.class));
    // A malformed filter is wrapped whole, so the message is the cause's toString: the exception
    // class name, then its text.
    assertLocatorException("org.osgi.framework.InvalidSyntaxException: "
        + "Missing closing parenthesis: (name=",
        () -> FelixTestSupport.call(util, null, "getServices", "java.lang.Runnable", "(name="));
  }

  @Test
  public void findOneService() throws Exception {
    assertSame(FIRST, FelixTestSupport.call(util, null, "getService", Runnable.class));
    assertSame(FIRST, FelixTestSupport.call(util, null, "getService", "java.lang.Runnable"));
    assertSame(SECOND, FelixTestSupport.call(util, null, "getService", Runnable.class,
        "(name=second)"));
  }

  @Test
  public void findOneServiceFailsOnNoMatch() {
    assertLocatorException("Could not locate service for class: "
        + "interface java.util.concurrent.Callable",
        () -> FelixTestSupport.call(util, null, "getService", Callable.class));
    assertLocatorException("Could not locate service for class [interface java.lang.Runnable]"
        + " and filter [(name=third)]",
        () -> FelixTestSupport.call(util, null, "getService", Runnable.class, "(name=third)"));
  }

  private static Object newInstance(final String className) throws Exception {
    // The class is loaded through the bundle so the instance shares the bundle's loader; it needs
    // a public no-arg constructor.
    return bundle.loadClass(className).getConstructor().newInstance();
  }

  @Test
  public void osgiLocatorGivesServicesOrNull() throws Exception {
    Object osgi = newInstance("org.everit.serviceutil.core.osgi.OsgiServiceLocator");
    assertSame(FIRST, FelixTestSupport.call(locator, osgi, "getService", "java.lang.Runnable"));
    assertServices(FelixTestSupport.call(locator, osgi, "getServices", Runnable.class,
        "(name=second)"), SECOND);
    // The OSGi locator accepts a null filter and returns null on no match, where the util throws.
    assertNull(FelixTestSupport.call(locator, osgi, "getService", Callable.class, null));
    // getServices also returns null on no match, not an empty list.
    assertNull(FelixTestSupport.call(locator, osgi, "getServices", "java.lang.Runnable",
        "(name=third)"));
  }

  @BeforeClass
  public static void startFramework() throws Exception {
    framework = FelixTestSupport.start();
    // install starts the bundle, and the classes below are loaded only after that.
    bundle = FelixTestSupport.install(framework, "target/classes");
    util = bundle.loadClass(ServiceLocatorUtil.class.getName());
    locator = bundle.loadClass("org.everit.serviceutil.api.ServiceLocator");
    // Both services are registered through the system bundle's context, and the bundle's lookups
    // are expected to find them.
    framework.getBundleContext().registerService(Runnable.class, FIRST,
        new Hashtable<>(Collections.singletonMap("name", "first")));
    framework.getBundleContext().registerService(Runnable.class, SECOND,
        new Hashtable<>(Collections.singletonMap("name", "second")));
  }

  @AfterClass
  public static void stopFramework() throws Exception {
    framework.stop();
    // stop is asynchronous; this waits up to 10000 ms for the framework to finish shutting down.
    framework.waitForStop(10000);
  }

}
