// 平台类 QueryServiceHelper 的替身(stand-in)：平铺查询，一单一行，或所选分录一行一行
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {

    /** 字段含分录时每个分录行一行，该分录上的条件只看这一行 */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        String entry = null;
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split(" ");
            paths.add(parts[0]);
            keys.add(parts[parts.length - 1]);
            String head = parts[0].split("\\.")[0];
            if (type.getEntryTypes().containsKey(head)) {
                entry = head;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity, keys, new HashMap<>(0), null));
        for (DynamicObject bill : SaveServiceHelper.stored(entity)) {
            List<DynamicObject> lines = entry == null ? Collections.singletonList(null)
                    : new ArrayList<>(bill.getDynamicObjectCollection(entry));
            for (DynamicObject line : lines) {
                if (entry != null) {
                    bill.getDynamicObjectCollection(entry).clear();
                    bill.getDynamicObjectCollection(entry).add(line);
                }
                if (BusinessDataServiceHelper.matches(bill, filters)) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    for (int i = 0; i < keys.size(); i++) {
                        row.set(keys.get(i), value(bill, paths.get(i)));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
                                       String orderBy, int top) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        // algoKey is ignored and orderBy is read as one bare field sorted ascending, where the
        // platform takes an order clause such as a field followed by desc.
        rows.sort(Comparator.comparing(row -> row.getString(orderBy)));
        return new DataSet(top < 0 || top >= rows.size() ? rows : rows.subList(0, top));
    }

    private static Object value(DynamicObject bill, String path) {
        Object current = bill;
        for (String part : path.split("\\.")) {
            if (current instanceof DynamicObjectCollection) {
                current = ((DynamicObjectCollection) current).get(0);
            }
            current = current == null ? null : ((DynamicObject) current).get(part);
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }
}
