// 平台类 BusinessDataServiceHelper 的替身(stand-in)：按过滤条件加载单据副本(含全部字段)
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    /**
     * The fields argument is never read here, while the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : SaveServiceHelper.stored(entity)) {
            if (matches(bill, filters)) {
                result.add(bill);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] bills = load(entity, fields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    static boolean matches(DynamicObject bill, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (!filter.test(bill)) {
                return false;
            }
        }
        return true;
    }
}
