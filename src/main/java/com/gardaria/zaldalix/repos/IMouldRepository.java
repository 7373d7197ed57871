/*
 * Declares CRUD access to Mould objects keyed by UUID.
 */
package com.gardaria.zaldalix.repos;

import com.gardaria.zaldalix.model.Mould;

import java.util.UUID;

public interface IMouldRepository extends CrudRepo<Mould, UUID>{

}
