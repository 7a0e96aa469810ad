// 平台注解 SdkDeprecated 的替身(stand-in)：标记已不推荐的接口实现
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
