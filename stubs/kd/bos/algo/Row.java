// 平台类 Row 的替身(stand-in)：DataSet 的一行
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public Date getDate(String name) {
        return values.getDate(name);
    }
}
