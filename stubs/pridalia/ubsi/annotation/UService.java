// UBSI框架的替身（stand-in）：微服务的声明
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UService {

    String name();

    String version();

    String tips() default "";

    boolean release() default false;
}
