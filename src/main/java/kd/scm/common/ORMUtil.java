/*
 * Loads bills of an entity that meet every condition of a nested map. Each property maps
 * comparison operators to values, and each pair becomes one QFilter; the platform load combines
 * them with "and".
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据访问工具
 */
public class ORMUtil {

    /**
     * 按条件加载单据，各条件以 and 连接
     *
     * @param params 属性 -> (比较符 -> 值)
     */
    public static DynamicObject[] load(String entity, String fields, Map<String, Map<String, Object>> params) {
        // Sized by property count only; a property with two operators, such as ">=" and "<", adds
        // two filters.
        final List<QFilter> filters = new ArrayList<>(params.size());
        params.forEach((property, cpValues) -> cpValues.forEach((cp, value) -> filters.add(new QFilter(property, cp, value))));
        return BusinessDataServiceHelper.load(entity, fields, filters.toArray(new QFilter[0]));
    }

    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
