/*
 * Annotation that lists classes. It is kept at runtime so the list can be read by reflection.
 */
package app.messenger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface SupportedTypes {
    Class<?>[] value();
}
