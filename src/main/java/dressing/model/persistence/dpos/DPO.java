package dressing.model.persistence.dpos;

/** persistable form of an entity: a plain bean filled from the entity, that rebuilds it */
public interface DPO<T> {

	DPO<T> from(T entity);

	T get();
}
