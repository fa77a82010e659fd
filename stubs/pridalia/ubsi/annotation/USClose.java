// UBSI框架的替身（stand-in）：微服务关闭时调用的方法
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USClose {}
