package dressing.model.persistence.mappers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that the mappers persist through its persistable form: a DPO class (no-argument constructor,
 * {@code from(entity)} to fill it, {@code get()} to rebuild the entity).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persistable {
	Class<?> persistableForm();
}
