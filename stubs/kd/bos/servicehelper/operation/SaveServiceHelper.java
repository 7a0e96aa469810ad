// 平台类 SaveServiceHelper 的替身(stand-in)：保存单据；全部数据存于此处，一个实体一张内存表
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>(16);
    private static long lastId = 100000L;

    public static void save(DynamicObjectType type, DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            prepare(object);
            TABLES.computeIfAbsent(type.getName(), name -> new LinkedHashMap<>()).put(object.getPkValue(), copy(object));
        }
    }

    /** 某实体全部已存单据的副本(供加载与查询) */
    public static List<DynamicObject> stored(String entity) {
        String table = EntityMetadataCache.getDataEntityType(entity).getName();
        List<DynamicObject> result = new ArrayList<>();
        TABLES.getOrDefault(table, Collections.emptyMap()).values().forEach(object -> result.add(copy(object)));
        return result;
    }

    private static void prepare(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        if (object.getPkValue() == null) {
            // Ids come from the static counter above, which lives only as long as this JVM and
            // starts again on each run, unlike the platform, whose ids are kept with its database.
            object.set("id", ++lastId);
        }
        type.getReferences().forEach((field, target) -> {
            Object value = object.get(field);
            DynamicObject stored = value instanceof DynamicObject ? null
                    : TABLES.getOrDefault(target, Collections.emptyMap()).get(value);
            if (stored != null) {
                object.set(field, copy(stored));
            }
        });
        for (String entry : type.getEntryTypes().keySet()) {
            object.getDynamicObjectCollection(entry).forEach(SaveServiceHelper::prepare);
        }
    }

    private static DynamicObject copy(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        for (String field : type.getFieldNames()) {
            Object value = object.get(field);
            copy.set(field, value instanceof DynamicObject ? copy((DynamicObject) value) : value);
        }
        for (String entry : type.getEntryTypes().keySet()) {
            object.getDynamicObjectCollection(entry).forEach(row -> copy.getDynamicObjectCollection(entry).add(copy(row)));
        }
        return copy;
    }
}
