// 平台类 TimeServiceHelper 的替身(stand-in)：当前时间
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
