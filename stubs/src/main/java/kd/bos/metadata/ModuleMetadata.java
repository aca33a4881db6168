// Stand-in for the host platform's metadata service: reads the module's plain metadata file
// (src/main/resources/tcct-metadata.properties) that binds plug-ins to forms, lists, operations
// and conversion rules, and names the entities that share a table.
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class ModuleMetadata {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = ModuleMetadata.class.getClassLoader().getResourceAsStream("tcct-metadata.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ModuleMetadata() {
    }

    /** Plug-in classes of a form (bill or dynamic form) by its number. */
    public static List<String> formPlugins(String formId) {
        return list("form." + formId);
    }

    /** Plug-in classes of the list of an entity. */
    public static List<String> listPlugins(String formId) {
        return list("list." + formId);
    }

    /** Operation plug-in classes bound to (entity, operation key). */
    public static List<String> opPlugins(String entity, String opKey) {
        return list("op." + entity + "." + opKey);
    }

    /** Convert plug-in classes of the conversion rule from source to target. */
    public static List<String> convertPlugins(String source, String target) {
        return list("convert." + source + "." + target);
    }

    /** The target entity of the push operation (opKey) of an entity, or null. */
    public static String pushTarget(String entity, String opKey) {
        String target = PROPS.getProperty("push." + entity + "." + opKey);
        return target == null ? null : target.trim();
    }

    /** Write-back plug-in classes of the conversion rule from source to target. */
    public static List<String> writeBackPlugins(String source, String target) {
        return list("writeback." + source + "." + target);
    }

    /** The entity whose table an entity shares, or the entity itself. */
    public static String tableOf(String entity) {
        return PROPS.getProperty("table." + entity, entity);
    }

    /** The decimal fields of an entity or entry, which read 0 while unset. */
    public static List<String> decimalFields(String entityOrEntry) {
        return list("decimal." + entityOrEntry);
    }

    /** Creates the plug-in instances of the given classes. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> instances(List<String> classNames) {
        List<T> plugins = new ArrayList<>();
        for (String name : classNames) {
            try {
                plugins.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        return plugins;
    }

    private static List<String> list(String key) {
        List<String> names = new ArrayList<>();
        String value = PROPS.getProperty(key);
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }
}
