package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the integration server: does the server's part for one operation of one adapter,
 * from the command line.
 * <pre>AdapterRunner adapterClass operation inputFile [name=value ...]</pre>
 */
public final class AdapterRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterRunner.class);

    private AdapterRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: AdapterRunner adapterClass operation inputFile [name=value ...]");
            System.exit(2);
        }
        try {
            Adapter adapter = create(Class.forName(args[0]).asSubclass(Adapter.class),
                    Arrays.copyOfRange(args, 3, args.length));
            String xml = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
            Status status = new Status();
            X4Document output = run(adapter, status, args[1],
                    X4DocumentFactory.createX4Document(xml, StandardCharsets.UTF_8.name(), "text/xml"));
            System.out.println(output.getAsString());
            System.out.println("Status: " + status.getStatus());
        }
        catch (ClassNotFoundException | ClassCastException e) {
            System.err.println("Unknown adapter " + args[0]);
            System.exit(1);
        }
        catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Creates the adapter after its licence check, and fills its configuration bean: first the
     * default of each setting, then the given name=value settings.
     */
    public static <T extends Adapter> T create(Class<T> type, String... settings) throws ReflectiveOperationException {
        RequiresLicense licence = type.getAnnotation(RequiresLicense.class);
        if (licence != null) {
            // No licence server is here, so the check always refuses.
            if (licence.violationReaction() != Reaction.Log) {
                throw new IllegalStateException("No licence for " + type.getName());
            }
            LOGGER.warn("No licence for " + type.getName() + ". Going on, as its violation reaction is Log.");
        }
        T adapter = type.getDeclaredConstructor().newInstance();
        Object bean = adapter.getConfigurationBean();
        for (Field field : bean.getClass().getDeclaredFields()) {
            AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
            if (parameter != null && !parameter.defaultValue().isEmpty()) {
                set(bean, field.getName(), parameter.defaultValue());
            }
        }
        for (String setting : settings) {
            int equals = setting.indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("Setting is not name=value: " + setting);
            }
            set(bean, setting.substring(0, equals), setting.substring(equals + 1));
        }
        return adapter;
    }

    /**
     * Inits the adapter with status, calls the operation of that name and cleans up.
     */
    public static X4Document run(Adapter adapter, Status status, String operation, X4Document input) throws Exception {
        for (Method method : adapter.getClass().getMethods()) {
            AdapterOperation annotation = method.getAnnotation(AdapterOperation.class);
            if (annotation != null && annotation.name().equals(operation)) {
                adapter.init(status, 1);
                X4Document output = (X4Document) method.invoke(adapter, input);
                adapter.cleanup();
                return output;
            }
        }
        throw new IllegalArgumentException("Unknown operation " + operation + " of " + adapter.getClass().getName());
    }

    /**
     * Calls the setter of the setting, with an int where it takes one.
     */
    private static void set(Object bean, String name, String value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                boolean isInt = method.getParameterTypes()[0] == int.class;
                method.invoke(bean, isInt ? Integer.valueOf(value) : value);
                return;
            }
        }
        throw new IllegalArgumentException("Unknown setting " + name + " of " + bean.getClass().getName());
    }
}
