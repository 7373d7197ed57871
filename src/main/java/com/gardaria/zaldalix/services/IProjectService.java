/*
 * Service contract for ZaldaLixProject entities keyed by UUID. Beyond CRUD, it covers hydration,
 * zip archiving and unarchiving, export and import by URI, and backups. It also tracks which
 * project, scene and kitchen is current.
 */
package com.gardaria.zaldalix.services;

import dressing.model.Kitchen;
import dressing.model.ZaldaLixProject;

import melrorio.scenes.Scene;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface IProjectService extends CrudService<ZaldaLixProject, UUID> {
    void hydrateProject(ZaldaLixProject project) throws IOException;
    void archive(ZaldaLixProject project);
    void unarchive(File zipFile, Path out);
    void export(ZaldaLixProject project, URI path) throws Exception;
    Optional<ZaldaLixProject> importProject(URI uri);
    void backup(ZaldaLixProject project);
    /**
     * Backups are looked up by project id and returned as file paths.
     */
    List<Path> getProjectBackups(UUID id);
    Optional<ZaldaLixProject> getCurrentProject();
    void makeCurrent(ZaldaLixProject project);

	/**
	 * makes this scene the current one
	 * @param scene the scene to make current
	 */
	void makeCurrent(Scene scene);
	/**
	 * The makeCurrent overloads set the current project, scene or kitchen, and each has a matching
	 * Optional getter.
	 */
	void makeCurrent(Kitchen kitchen);
	Optional<Scene> getCurrentScene();
    Optional<Kitchen> getCurrentKitchen();
}
