// 平台类 DataSet 的替身(stand-in)：逐行读取的查询结果
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet {
    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    /**
     * Does nothing here, unlike the platform, which frees the query's resources on close.
     */
    public void close() {
    }
}
