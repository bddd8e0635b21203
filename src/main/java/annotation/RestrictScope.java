package annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The annotated element is meant for use only within the given scope. */
@Retention(RetentionPolicy.CLASS)
public @interface RestrictScope {
    Scope[] value();

    enum Scope {
        LIBRARY
    }
}
