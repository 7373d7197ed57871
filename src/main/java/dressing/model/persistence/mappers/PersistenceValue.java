package dressing.model.persistence.mappers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the fields that the mappers persist for a class: when a class has such fields, only they are written
 * (the rest is rebuilt from them), otherwise every field that is neither static nor transient.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PersistenceValue {
}
