/*
 * Builds query field lists from entity metadata and renumbers entry rows. The two field-list
 * methods are used together: the header fields come first, then each entry's fields are appended
 * with their entry prefix.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * 数据对象工具
 */
public class DynamicObjectUtil {

    /** 单据头的全部字段，以","连接 */
    public static String getSelectfields(String entity, boolean flag) {
        // Joins every field name of the entity's header type, so the list follows the metadata and
        // needs no change when fields are added.
        return String.join(",", EntityMetadataCache.getDataEntityType(entity).getFieldNames());
    }

    /** 在已有字段后追加分录的全部字段(分录名.字段名) */
    public static String getEntrySelectfields(String fields, String entity, String entry, boolean flag) {
        final StringBuilder selectFields = new StringBuilder(fields);
        // For example, the fields "id,billno" with entry "entryentity" become
        // "id,billno,entryentity.supplier,..." in metadata order.
        for (String field : EntityMetadataCache.getDataEntityType(entity).getEntryTypes().get(entry).getFieldNames()) {
            selectFields.append(',').append(entry).append('.').append(field);
        }
        return selectFields.toString();
    }

    /** 分录行序号依次设为 1..n */
    public static void setBillEntrySeq(DynamicObject bill, String entry) {
        // Numbers rows from 1 in their current collection order, so call it after rows are added
        // or removed.
        int seq = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            row.set("seq", seq++);
        }
    }
}
