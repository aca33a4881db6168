// Stand-in for the host platform's metadata service: reads the module's plain metadata file
// (src/main/resources/tcct-metadata.properties) that binds plug-ins to forms, lists, operations
// and conversion rules, names the entities that share a table, gives the data-copy triggers, and
// names the classes the declaration/draft templates and the one-key generation of an app use.
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

    /**
     * The type of an entity's operation (what the operation itself writes): optype.<entity>.<opKey>
     * when given (e.g. "save", "statusconvert:progrees=0"), else the key itself.
     */
    public static String opType(String entity, String opKey) {
        String type = PROPS.getProperty("optype." + entity + "." + opKey);
        return type == null ? opKey : type.trim();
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

    /** The source entity of the draw operation (opKey) of an entity, or null. */
    public static String drawSource(String entity, String opKey) {
        String source = PROPS.getProperty("draw." + entity + "." + opKey);
        return source == null ? null : source.trim();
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

    /** The source and target entities of a data-copy trigger: as given, else its number split at "-". */
    public static String[] triggerEntities(String triggerNumber) {
        List<String> entities = list("trigger." + triggerNumber);
        if (entities.size() == 2) {
            return entities.toArray(new String[0]);
        }
        int dash = triggerNumber.indexOf('-');
        return dash < 0 ? new String[]{triggerNumber, ""}
                : new String[]{triggerNumber.substring(0, dash), triggerNumber.substring(dash + 1)};
    }

    /** The field map of a data-copy trigger: target field -> source field or given value key. */
    public static Map<String, String> triggerFields(String triggerNumber) {
        return fieldMap("trigger." + triggerNumber + ".fields");
    }

    /** The field map of a conversion rule: target field -> source field or 'given value' (entry.field for entries). */
    public static Map<String, String> convertFields(String source, String target) {
        return fieldMap("convert." + source + "." + target + ".fields");
    }

    private static Map<String, String> fieldMap(String key) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : list(key)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return fields;
    }

    /** The entity that the list embedded in a form (billlistap) shows, or null. */
    public static String embeddedList(String formId) {
        return PROPS.getProperty("billlist." + formId);
    }

    /** The entry whose rows hold a sub-entry, or null for an entry of the header. */
    public static String parentEntry(String entry) {
        return PROPS.getProperty("subentry." + entry);
    }

    /** The reference (base-data) fields of an entity or entry whose keys end in "id" (e.g. materieid), or that
     *  are set from a pk's text (e.g. the home's org). */
    public static List<String> referenceFields(String entityOrEntry) {
        return list("reference." + entityOrEntry);
    }

    /**
     * The class a declaration or draft template of the type names for a part (initparams,
     * dynrow.<dynamic row number>, globaldynrow, service, save), or null.
     */
    public static String templateClass(String templateType, String part) {
        String name = PROPS.getProperty("template." + templateType + "." + part);
        return name == null || name.trim().isEmpty() ? null : name.trim();
    }

    /** The one-key-generate handler class of an app, or null. */
    public static String oneKeyGenerateHandler(String appId) {
        String name = PROPS.getProperty("onekeygenerate." + appId);
        return name == null || name.trim().isEmpty() ? null : name.trim();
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
