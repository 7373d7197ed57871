package com.gardaria.zaldalix.repos;

import java.util.List;
import java.util.Optional;

/**
 * 
 * base CRUD repository
 *
 * @param <T> entity type
 * @param <ID> identifier type
 */
public interface CrudRepo<T,ID> {

	
    Optional<T> getById(ID id);
 
    List<T> getAll();
 
    T create(T entity);
 
    T update(ID id, T entity);
 
    boolean deleteById(ID id);
}
