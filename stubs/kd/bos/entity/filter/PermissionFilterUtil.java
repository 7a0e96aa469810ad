// 平台类 PermissionFilterUtil 的替身(stand-in)：数据规则过滤；此替身未配置数据规则
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

/**
 * Every argument is ignored and a new empty list comes back, so no list is ever narrowed here,
 * unlike the platform's utility, which builds its filters from the entity type, list and user it
 * is given.
 */
public class PermissionFilterUtil {
    public static List<QFilter> getListPermissionFilters(MainEntityType entityType, boolean isList, String appId,
                                                         Object listId, UserService userService) {
        return new ArrayList<>(0);
    }
}
