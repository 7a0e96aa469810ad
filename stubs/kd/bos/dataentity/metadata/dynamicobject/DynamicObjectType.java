// 平台类 DynamicObjectType 的替身(stand-in)：实体名、字段、分录类型与引用目标
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final List<String> fieldNames;
    private final Map<String, DynamicObjectType> entryTypes;
    private final Map<String, String> references;

    public DynamicObjectType(String name, List<String> fieldNames, Map<String, DynamicObjectType> entryTypes,
                             Map<String, String> references) {
        this.name = name;
        this.fieldNames = fieldNames;
        this.entryTypes = entryTypes;
        this.references = references;
    }

    public String getName() {
        return name;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    public Map<String, String> getReferences() {
        return references;
    }
}
