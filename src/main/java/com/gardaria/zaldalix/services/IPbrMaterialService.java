/*
 * Service contract for PBR materials keyed by String, adding listing by texture category and
 * lookup by category plus name.
 */
package com.gardaria.zaldalix.services;

import dressing.ui.engine3d.SceneTexture;

import melrorio.shaders.PbrMaterial;

import java.util.List;
import java.util.Optional;

public interface IPbrMaterialService extends CrudService<PbrMaterial, String> {
    List<PbrMaterial> getMaterialsByCategory(SceneTexture.CATEGORY category);
    Optional<PbrMaterial> findMaterial(SceneTexture.CATEGORY category, String name);
}
