/*
 * Registers an ITextureRepository service that holds no textures. getById returns empty, getAll,
 * create and update return null, deleteById returns false, and runDiscScan does nothing.
 */
package com.gardaria.zaldalix.repos;

import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import dressing.ui.engine3d.SceneTexture;

import java.util.List;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = ITextureRepository.class)
public class FileSystemTextureRepo implements ITextureRepository {

	private static final String[] locations = new String[0];

	@Reference
	private IWorkerDispatcher workerDispatcher;

	public void runDiscScan() {
	}

	@Override
	public Optional<SceneTexture> getById(String id) {
		return Optional.empty();
	}

	@Override
	public List<SceneTexture> getAll() {
		// Callers receive null rather than an empty list, so they must check before iterating.
		return null;
	}

	@Override
	public SceneTexture create(SceneTexture entity) {
		return null;
	}

	@Override
	public SceneTexture update(String id, SceneTexture entity) {
		return null;
	}

	@Override
	public boolean deleteById(String id) {
		return false;
	}

}
