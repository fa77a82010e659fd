// UBSI框架的替身（stand-in）：微服务接口的声明
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USEntry {

    String tips() default "";

    USParam[] params() default {};

    String result() default "";

    boolean readonly() default true;

    int timeout() default 0;
}
