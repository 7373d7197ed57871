/*
 * Declares CRUD access to PbrMaterial objects keyed by a String.
 */
package com.gardaria.zaldalix.repos;

import melrorio.shaders.PbrMaterial;

public interface IPbrMaterialRepository extends CrudRepo<PbrMaterial, String>{

}
