// 平台类 PermissionServiceHelper 的替身(stand-in)：回答宿主授予用户的组织权限
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final Map<Long, HasPermOrgResult> GRANTS = new HashMap<>(4);

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        // appId, entity and permItem are ignored here, while the platform answers per application,
        // entity and permission item.
        return GRANTS.getOrDefault(userId, new HasPermOrgResult(false, new ArrayList<>(0)));
    }

    /** 宿主(启动示例、测试)授予用户组织权限 */
    public static void setPermOrgs(Long userId, HasPermOrgResult result) {
        GRANTS.put(userId, result);
    }
}
