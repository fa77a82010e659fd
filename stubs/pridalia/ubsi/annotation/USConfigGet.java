// UBSI框架的替身（stand-in）：返回微服务配置的方法（请求名：getConfig）
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USConfigGet {}
