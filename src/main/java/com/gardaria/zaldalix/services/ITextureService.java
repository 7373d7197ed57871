/*
 * Service contract for SceneTexture entities keyed by String identifiers, with plain CRUD
 * operations.
 */
package com.gardaria.zaldalix.services;

import dressing.ui.engine3d.SceneTexture;

public interface ITextureService extends CrudService<SceneTexture, String> {

}
