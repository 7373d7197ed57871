/*
 * Repository contract for SceneTexture entities keyed by String identifiers, built on CrudRepo.
 */
package com.gardaria.zaldalix.repos;

import dressing.ui.engine3d.SceneTexture;

public interface ITextureRepository extends CrudRepo<SceneTexture, String> {

}
