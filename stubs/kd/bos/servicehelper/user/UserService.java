// 平台类 UserService 的替身(stand-in)：空类
package kd.bos.servicehelper.user;

public class UserService {
}
