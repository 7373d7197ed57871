/*
 * Manages projects on disk and tracks which project, kitchen and scene are current. Storage goes
 * through the project repository: create saves a project and importProject fetches one. Export
 * points the project at a folder beside the target, saves it there and writes a zip of that folder
 * to the target. makeCurrent(project) switches to the project's current kitchen, and that switches
 * to the kitchen's scene, disposing the old project and scene and sending change events.
 * Activation starts a five-minute autosave of the current project on the SWT display thread.
 */
package com.gardaria.zaldalix.services;

import com.gardaria.zaldalix.repos.IProjectRepository;
import com.gardaria.zaldalix.utils.EventUtils;
import com.gardaria.zaldalix.utils.FileUtils;
import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.events.EventDriver;
import dressing.model.Kitchen;
import dressing.model.ZaldaLixProject;

import melrorio.object3d.WorldObject;
import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;
import melrorio.scenes.SceneManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import param.MechanicDesign;

@Component(service = IProjectService.class)
public class FileSystemProjectService implements IProjectService {

    @Reference
    private IProjectRepository projectRepo;

    @Reference
    private IWorkerDispatcher workerDispatcher;

    /**
     * Current selection, changed only through the makeCurrent overloads, which cascade project to
     * kitchen to scene.
     */
    private ZaldaLixProject currentProject;
    private Kitchen currentKitchen;
    private Scene currentScene;

    @Reference
    private EventAdmin eventAdmin;

    @Activate
    private void startAutoSaver() {
        // Runs on a dispatcher thread but queues the save onto the display thread with asyncExec;
        // with no current project nothing is saved.
        Runnable autoSaveTask = () -> {
            var project = getCurrentProject();
            if (project.isPresent()) {
                System.out.println("auto saving at: " + LocalTime.now().toString());
                Display.getDefault().asyncExec(() -> create(project.get()));
            }
        };
        // 5 * 60 * 1000 = 300000 ms, passed as both timing arguments of scheduleTask.
        long period = 5 * 60 * 1000;
        workerDispatcher.scheduleTask(autoSaveTask, period, period);
    }

    @Override
    public void hydrateProject(ZaldaLixProject project) throws IOException {
        // Projects already loaded, or without a directory, are left untouched.
        if (project.isLoaded()) return;
        ResourceManagers resourcesManagers = ResourceManagers.getIntance();
        String rootDir = project.getProjectDirectory();
        if (rootDir == null) return;
        for (Kitchen kitchen : project.getKitchens()) {
            kitchen.setProject(project);
            // Cleared first so that loading again does not add the definitions twice.
            kitchen.getElementDefinitions().clear();
            // Each kitchen lives in a subfolder named after it, e.g. root/K1/elements.xml and
            // root/K1/scene.xml; only MechanicDesign contents are kept.
            Resource resource = resourcesManagers.loadResource(URI.createFileURI(rootDir + File.separator + kitchen.getName() + File.separator + "elements.xml"), true);
            for (Object obj : resource.getContents()) {
                if (obj instanceof MechanicDesign) {
                    kitchen.getElementDefinitions().add((MechanicDesign) obj);
                }
            }
            // Spins, printing on each pass, until SceneManager.instance has been set.
            do {
                System.out.println("loading...");
            } while (SceneManager.instance == null);
            Scene scene = SceneManager.instance.loadScene(rootDir + File.separator + kitchen.getName() + File.separator + "scene.xml");
            // Links each loaded object back to the scene it was loaded into.
            for (WorldObject obj : scene.getSceneObjects()) {
                obj.setScene(scene);
            }
            kitchen.setScene(scene);
        }
        // Elements are built in a second pass, after every kitchen has its definitions and scene.
        if (project.getKitchens() != null) {
            for (Kitchen kitchen : project.getKitchens()) {
                kitchen.buildElements();
            }
        }
    }

    @Override
    public void archive(ZaldaLixProject project) {
    }

    @Override
    public void export(ZaldaLixProject project, java.net.URI path) throws Exception {
        // The work is queued on the display thread, so export returns before anything is written,
        // and failures show up only as a dialog.
        Display.getDefault().asyncExec(() -> {
            String originalDir = project.getProjectDirectory();
            String originalName = project.getName();
            try {
                //save the project into a folder next to the destination file
                Path destination = Paths.get(path);
                String fileName = destination.getFileName().toString();
                // The name is the text before ".cad", e.g. /out/demo.cad gives the name demo and
                // the folder /out/demo; without ".cad", indexOf is -1, substring throws, and the
                // catch below reports it.
                String projectName= fileName.substring(0, fileName.indexOf(".cad"));
                String projectDirectory = destination.getParent().resolve(projectName).toString();
                project.setProjectDirectory(projectDirectory);
                project.setName(projectName);
                create(project);
                //zip its content and copy it to path
                byte[] zipData = FileUtils.zipFolder(Paths.get(project.getProjectDirectory()), ".xml");
                // The zip bytes replace any existing file at the target path.
                Files.write(Paths.get(path), zipData);


            }catch (Exception e) {
            e.printStackTrace();
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "erreur d'export'", e.getMessage());
            }
            finally {
                // Restored in finally, so the project gets back its usual folder and name even
                // when saving or zipping fails.
                project.setProjectDirectory(originalDir);
                project.setName(originalName);
            }
        });

    }

    @Override
    public Optional<ZaldaLixProject> importProject(java.net.URI uri) {
        return projectRepo.fetch(uri);
    }

    @Override
    public void backup(ZaldaLixProject project) {
    }

    public long calculateChecksum(ZaldaLixProject project) {
        return 0;
    }

    @Override
    public List<Path> getProjectBackups(UUID id) {
        var project = projectRepo.getById(id);
        var backups = new ArrayList<Path>();
        if (project.isPresent()) {
            // Backups are looked for recursively under a subfolder of the backup folder named
            // after the project, with .cad matched case-insensitively; an unknown id or a missing
            // folder gives an empty list.
            Path path = Path.of(WorkspaceConfiguration.getProjectsBackupFolder(), project.get().getName());
            try {
                List<Path> result = Files.walk(path)
                        .filter(candidate -> Files.isRegularFile(candidate))
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".cad"))
                        .toList();
                backups.addAll(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return backups;
    }

    @Override
    public Optional<ZaldaLixProject> getById(UUID uuid) {
        return Optional.empty();
    }

    @Override
    public List<ZaldaLixProject> getAll() {
        return projectRepo.getAll();
    }

    @Override
    public ZaldaLixProject create(ZaldaLixProject entity) {
        return projectRepo.create(entity);
    }

    @Override
    public ZaldaLixProject update(UUID uuid, ZaldaLixProject entity) {
        return null;
    }

    @Override
    public boolean deleteById(UUID uuid) {
        return false;
    }

    @Override
    public void unarchive(File zipFile, Path out) {
        try {
            Path zipPath = Paths.get(zipFile.getAbsolutePath());
            Path root = Files.createDirectories(out);
            Path normalizedRoot = root.toAbsolutePath().normalize();
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {

                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName().replace("\\", "/");

                    // skip empty names
                    if (entryName.isEmpty()) {
                        zis.closeEntry();
                        continue;
                    }

                    String name = entry.getName();
                    System.out.println(name);
                    // Directory entries create nothing themselves; parent folders are made when a
                    // file inside them is written.
                    if (!entry.isDirectory()) {
                        Path path = root.resolve(name);
                        // ignore entries that would be written outside the target folder
                        if (!path.toAbsolutePath().normalize().startsWith(normalizedRoot)) {
                            zis.closeEntry();
                            continue;
                        }
                        // Reads the whole entry into memory, and Files.write then overwrites any
                        // existing file.
                        byte[] buffer = zis.readAllBytes();
                        Files.createDirectories(path.getParent());
                        Files.write(path, buffer);
                    }
                    zis.closeEntry();
                }
            }
        }catch (Exception e) {
            // Any failure is only printed, and files written before it stay in place.
            e.printStackTrace();
        }
    }

    @Override
    public Optional<ZaldaLixProject> getCurrentProject() {
        return Optional.ofNullable(currentProject);
    }

    @Override
    public void makeCurrent(ZaldaLixProject project) {
        // A null project or the current one does nothing, so selecting the current project again
        // does not dispose it.
        if (project == null || project.equals(currentProject)) return;
        // Clean up old project if any
        if (currentProject != null) {
            try {
                // Dispose errors are printed so that the switch still goes ahead.
                currentProject.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentProject = project;
        // switch to the project's current kitchen
        this.makeCurrent(currentProject.getCurrentKitchen());
        Event event = EventUtils.constructEvent("com/gardaria/zaldalix/project/CHANGED", currentProject);
        eventAdmin.postEvent(event);

    }

    @Override
    public Optional<Scene> getCurrentScene() {
        return Optional.ofNullable(currentScene);
    }

    @Override
    public Optional<Kitchen> getCurrentKitchen() {
        return Optional.ofNullable(currentKitchen);
    }

    @Override
    public void makeCurrent(Scene scene) {
        // Compares by identity; passing the current scene again neither disposes it nor subscribes
        // it a second time.
        if (scene != null && currentScene != scene) {
            Scene oldScene = currentScene;

            if (oldScene != null) {
                try {
                    oldScene.dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            currentScene = scene;
            // The new scene subscribes before SCENE_CHANGED is delivered.
            currentScene.subscriveToEvents();

            // Notify listeners of the scene change
            EventDriver.getDriver().deliverEvent(SceneEvent.SCENE_CHANGED, null);
        }
    }

    @Override
    public void makeCurrent(Kitchen kitchen) {
        // A kitchen whose scene is null leaves the previous scene current, because
        // makeCurrent(Scene) ignores null.
        if (kitchen == null || currentKitchen == kitchen) return;
        currentKitchen = kitchen;
        makeCurrent(kitchen.getScene());
    }
}
