// 平台类 EntityMetadataCache 的替身(stand-in)：由类路径上的 entity.properties 一次建好全部实体类型
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>(16);

    static {
        Properties schema = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity.properties")) {
            schema.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name : schema.stringPropertyNames()) {
            String fields = schema.getProperty(name);
            if (!name.contains(".") && !fields.startsWith("@")) {
                Map<String, DynamicObjectType> entryTypes = new HashMap<>(4);
                for (String key : schema.stringPropertyNames()) {
                    if (key.startsWith(name + ".")) {
                        String entry = key.substring(name.length() + 1);
                        entryTypes.put(entry, build(entry, schema.getProperty(key), null));
                    }
                }
                TYPES.put(name, (MainEntityType) build(name, fields, entryTypes));
            }
        }
        for (String name : schema.stringPropertyNames()) {
            if (schema.getProperty(name).startsWith("@")) {
                TYPES.put(name, TYPES.get(schema.getProperty(name).substring(1)));
            }
        }
    }

    private static DynamicObjectType build(String name, String fields, Map<String, DynamicObjectType> entryTypes) {
        List<String> fieldNames = new ArrayList<>();
        Map<String, String> references = new HashMap<>(4);
        for (String field : fields.split(",")) {
            String[] parts = field.split(":");
            fieldNames.add(parts[0]);
            if (parts.length > 1) {
                references.put(parts[0], parts[1]);
            }
        }
        return entryTypes == null ? new DynamicObjectType(name, fieldNames, new HashMap<>(0), references)
                : new MainEntityType(name, fieldNames, entryTypes, references);
    }

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.get(name);
    }
}
