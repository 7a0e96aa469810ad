// 平台类 MainEntityType 的替身(stand-in)：单据(主实体)的类型
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, List<String> fieldNames, Map<String, DynamicObjectType> entryTypes,
                          Map<String, String> references) {
        super(name, fieldNames, entryTypes, references);
    }
}
