// 平台类 RequestContext 的替身(stand-in)：唯一的当前请求上下文
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String userId;

    /**
     * One context is shared by all threads here, while the platform keeps one per request thread.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    /** 宿主(启动示例、测试)设置当前用户 */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
