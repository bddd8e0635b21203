package Q1;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class that the platform instantiates by name. */
@Retention(RetentionPolicy.CLASS)
public @interface Z_2 {
}
