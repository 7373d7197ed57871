/*
 * Generic create, read, update and delete contract for entities of type T identified by ID.
 */
package com.gardaria.zaldalix.services;

import java.util.List;
import java.util.Optional;

public interface CrudService<T, ID> {
	Optional<T> getById(ID id);
	List<T> getAll();
	T create(T entity);
    T update(ID id, T entity);
	boolean deleteById(ID id);
}
