// 平台类 FilterScheme 的替身(stand-in)：列表的过滤方案
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterScheme {
    private final boolean isDefault;
    private final QFilter filter;

    /** 宿主(启动示例、测试)建立方案 */
    public FilterScheme(boolean isDefault, QFilter filter) {
        this.isDefault = isDefault;
        this.filter = filter;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public QFilter getFilter() {
        return filter;
    }
}
