// 平台类 FilterServiceHelper 的替身(stand-in)：实体已存的过滤方案
package kd.bos.servicehelper.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;

public class FilterServiceHelper {
    private static final Map<String, List<FilterScheme>> SCHEMES = new HashMap<>(4);

    /** 每次返回同一列表，宿主可向其中添加方案 */
    public static List<FilterScheme> getSchemeList(String entity) {
        return SCHEMES.computeIfAbsent(entity, name -> new ArrayList<>());
    }

    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String entity, QFilter filter) {
        // The entity name is ignored and the scheme's own filter is simply joined to the given one
        // with AND, unlike the platform's helper, which reads the scheme in the context of that
        // entity.
        return filter.and(scheme.getFilter());
    }
}
