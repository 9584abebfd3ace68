/*
 * Registers a greeting Supplier service, then finds it again through ServiceLocatorUtil by an LDAP
 * filter and counts every Supplier service. It then builds a properties-backed configuration
 * service from example.properties and prints values read from it. It registers that configuration
 * service and reads the same key back through the located instance. Last, it stops the framework.
 */
package example;

import java.util.Collections;
import java.util.Hashtable;
import java.util.function.Supplier;

import org.everit.serviceutil.api.ConfigurationService;
import org.everit.serviceutil.core.PropertiesConfigurationServiceImpl;
import org.everit.serviceutil.core.ServiceLocatorUtil;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Example caller bundle: finds services and reads its own configuration through the library.
 */
public class Activator implements BundleActivator {

  @Override
  public void start(final BundleContext context) throws Exception {
    // The service properties are wrapped in a Hashtable because registerService takes a
    // Dictionary; the kind property is what the filter below matches.
    context.registerService(Supplier.class, () -> "hello from the example",
        new Hashtable<>(Collections.singletonMap("kind", "greeting")));
    Supplier<?> supplier = ServiceLocatorUtil.getService(Supplier.class, "(kind=greeting)");
    System.out.println("Found by filter: " + supplier.get());
    System.out.println("Suppliers found: " + ServiceLocatorUtil.getServices(Supplier.class).size());

    PropertiesConfigurationServiceImpl config = new PropertiesConfigurationServiceImpl();
    config.setBundleContext(context);
    config.setPropertiesFileLocation("example.properties");
    // The context and the location must both be set before init, which checks them and loads the
    // file.
    config.init();
    System.out.println("greeting.name = " + config.getValue("greeting.name"));
    System.out.print("message.file text: " + config.getStringContent("message.file"));

    // No properties are given, so the lookup below has to find it by class alone.
    context.registerService(ConfigurationService.class, config, null);
    ConfigurationService found = ServiceLocatorUtil.getService(ConfigurationService.class);
    System.out.println("greeting.name through the located service = "
        + found.getValue("greeting.name"));
    // Bundle 0 is the system bundle, and stopping it shuts down the whole framework, so the
    // example runs once and ends.
    context.getBundle(0).stop();
  }

  @Override
  public void stop(final BundleContext context) {
  }

}
