/*
 * OSGi declarative-services component that provides IPbrMaterialService on top of an injected PBR
 * material repository. Listing, category filtering and name lookup each fetch the full repository
 * list and filter it in memory. The other CRUD methods do not use the repository.
 */
package com.gardaria.zaldalix.services;

import com.gardaria.zaldalix.repos.IPbrMaterialRepository;

import dressing.ui.engine3d.SceneTexture;

import melrorio.shaders.PbrMaterial;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = IPbrMaterialService.class)
public class FileSystemPbrMaterialService implements IPbrMaterialService {

    /**
     * Injected by the OSGi runtime when the component activates; the methods that read materials
     * rely on it being set.
     */
    @Reference
    private IPbrMaterialRepository pbrMaterialRepository;

    @Override
    public Optional<PbrMaterial> getById(String s) {
        return Optional.empty();
    }

    @Override
    public List<PbrMaterial> getAll() {
        return pbrMaterialRepository.getAll();
    }

    @Override
    public PbrMaterial create(PbrMaterial entity) {
        return null;
    }

    @Override
    public PbrMaterial update(String s, PbrMaterial entity) {
        return null;
    }

    @Override
    public boolean deleteById(String s) {
        return false;
    }

    @Override
    public List<PbrMaterial> getMaterialsByCategory(SceneTexture.CATEGORY category) {
        List<PbrMaterial> materials = pbrMaterialRepository.getAll();
        // equals is called on each material's category, so a null argument matches no material.
        return materials.stream().filter(m->m.getCategory().equals(category)).toList();
    }

    @Override
    public Optional<PbrMaterial> findMaterial(SceneTexture.CATEGORY category, String name) {
        Stream<PbrMaterial> materials = pbrMaterialRepository.getAll().stream();
        // A null category widens the search to every category and returns the first material with
        // that name in repository order.
        if (category == null)
          return materials.filter(m->m.getName().equals(name)).findFirst();
        // Both category and name must match; when several materials match, findFirst returns the
        // earliest in list order.
        return materials.filter(m->m.getCategory().equals(category) && m.getName().equals(name))
                .findFirst();
    }
}
