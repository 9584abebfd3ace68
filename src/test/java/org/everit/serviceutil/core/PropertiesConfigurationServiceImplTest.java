/*
 * Starts one Felix framework per class and installs the config-bundle folder. Every service under
 * test gets that bundle's context, so the file locations are looked up there. The tests cover
 * reading values, merging two files, setValue changes that last only until the next init, init's
 * precondition errors, and reading the text of a resource whose name is a value.
 */
package org.everit.serviceutil.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The configuration service reading the files of a test bundle in a running Felix framework.
 */
public class PropertiesConfigurationServiceImplTest {

  /**
   * The installed config bundle's context, set once in startFramework and shared by every test.
   */
  private static BundleContext context;

  private static Framework framework;

  /**
   * assertThrows also accepts subclasses of type, so the exact message is what tells the failure
   * cases apart.
   */
  private static void assertFails(final Class<? extends RuntimeException> type,
      final String message, final ThrowingRunnable call) {
    assertEquals(message, assertThrows(type, call).getMessage());
  }

  @Test
  public void changeValue() {
    PropertiesConfigurationServiceImpl service = load("first.properties");
    // setValue returns the previous value; for an absent key the test expects the four-letter
    // string "null", not a null reference.
    assertEquals("red", service.setValue("color", "green"));
    assertEquals("null", service.setValue("shape", "round"));
    assertEquals("green", service.getValue("color"));
    assertEquals("round", service.getValue("shape"));
    // init reloads from the file and drops in-memory changes: color goes back to red and shape
    // disappears.
    service.init();
    assertEquals("red", service.getValue("color"));
    assertNull(service.getValue("shape"));
  }

  /**
   * The setters must come before init; loadConfigurationFails shows init rejecting a missing
   * context or location.
   */
  private static PropertiesConfigurationServiceImpl load(final String location) {
    PropertiesConfigurationServiceImpl service = new PropertiesConfigurationServiceImpl();
    service.setBundleContext(context);
    service.setPropertiesFileLocation(location);
    service.init();
    return service;
  }

  @Test
  public void loadConfiguration() {
    PropertiesConfigurationServiceImpl service = load("first.properties");
    assertEquals("red", service.getValue("color"));
    assertNull(service.getValue("absent"));
    service = new PropertiesConfigurationServiceImpl();
    service.setBundleContext(context);
    service.setPropertiesFileLocations(new String[] {"first.properties", "second.properties"});
    service.init();
    assertEquals("first", service.getValue("name"));
    // The first file alone gives red, so blue here shows that a key defined in both files takes
    // the later file's value.
    assertEquals("blue", service.getValue("color"));
  }

  @Test
  public void loadConfigurationFails() {
    PropertiesConfigurationServiceImpl service = new PropertiesConfigurationServiceImpl();
    service.setPropertiesFileLocation("first.properties");
    // The bundle context is checked before the locations, since a location is already set here.
    assertFails(RuntimeException.class, "Property [bundleContext] cannot be null.", service::init);
    service.setBundleContext(context);
    service.setPropertiesFileLocations(new String[] {"second.properties"});
    assertFails(RuntimeException.class, "The [propertiesFileLocation] and"
        + " [propertiesFileLocations] properties cannot be used together.", service::init);
    // Clearing both setters leads to the third precondition: exactly one of the two must be set.
    service.setPropertiesFileLocation(null);
    service.setPropertiesFileLocations(null);
    assertFails(RuntimeException.class, "Either the [propertiesFileLocation] or (XOR)"
        + " the [propertiesFileLocations] property must be set.", service::init);
    // A missing file fails at init, not at the first lookup.
    assertFails(RuntimeException.class, "Resource not found: absent.properties",
        () -> load("absent.properties"));
    assertFails(IllegalArgumentException.class, "key cannot be null",
        () -> load("first.properties").getValue(null));
  }

  @Test
  public void resourceTextByKey() {
    PropertiesConfigurationServiceImpl service = load("first.properties");
    // The value under text names a resource, and its full content comes back, including the final
    // newline.
    assertEquals("first line\nsecond line\n", service.getStringContent("text"));
    // Two separate failures: the key has no value, or the key's value (missing gives absent.txt)
    // names a resource that does not exist.
    assertFails(IllegalArgumentException.class, "value not found for key: absent",
        () -> service.getStringContent("absent"));
    assertFails(IllegalArgumentException.class, "Resource not found: absent.txt",
        () -> service.getStringContent("missing"));
  }

  @BeforeClass
  public static void startFramework() throws Exception {
    framework = FelixTestSupport.start();
    // install also starts the bundle; the service gets this bundle's context rather than the
    // system bundle's.
    context = FelixTestSupport.install(framework, "target/test-classes/config-bundle")
        .getBundleContext();
  }

  @AfterClass
  public static void stopFramework() throws Exception {
    framework.stop();
    // Framework.stop is asynchronous, so this waits up to 10000 ms for the shutdown to finish.
    framework.waitForStop(10000);
  }

}
