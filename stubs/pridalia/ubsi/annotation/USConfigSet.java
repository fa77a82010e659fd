// UBSI框架的替身（stand-in）：保存微服务配置的方法（请求名：setConfig）
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USConfigSet {}
