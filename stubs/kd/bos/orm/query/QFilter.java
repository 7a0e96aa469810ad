// 平台类 QFilter 的替身(stand-in)：过滤条件，and/or 自左向右组合，可在数据对象上求值
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        ands.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        ands.add(Boolean.FALSE);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public boolean test(DynamicObject obj) {
        boolean result = false;
        for (Object pathValue : values(obj, property.split("\\."), 0)) {
            result = result || meets(pathValue);
        }
        for (int i = 0; i < nests.size(); i++) {
            boolean nest = nests.get(i).test(obj);
            result = ands.get(i) ? result && nest : result || nest;
        }
        return result;
    }

    private boolean meets(Object pathValue) {
        String text = String.valueOf(pathValue);
        // Only in and != are handled apart from equality, so any other operator, such as > or
        // like, is tested here as equality, unlike the platform.
        if ("in".equals(cp)) {
            for (Object item : (Collection<?>) value) {
                if (text.equals(String.valueOf(item))) {
                    return true;
                }
            }
            return false;
        }
        boolean equal = text.equals(String.valueOf(value));
        return "!=".equals(cp) ? !equal : equal;
    }

    /** 沿路径取值：经过引用与分录(分录取每一行)，引用取其 id */
    private static List<Object> values(Object current, String[] path, int index) {
        List<Object> result = new ArrayList<>();
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                result.addAll(values(row, path, index));
            }
        } else if (index == path.length) {
            result.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (current instanceof DynamicObject) {
            result.addAll(values(((DynamicObject) current).get(path[index]), path, index + 1));
        }
        return result;
    }
}
