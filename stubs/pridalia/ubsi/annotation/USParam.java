// UBSI框架的替身（stand-in）：微服务接口参数的说明
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USParam {

    String name();

    String tips() default "";
}
