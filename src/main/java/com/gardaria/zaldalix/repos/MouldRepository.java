/*
 * Keeps an in-memory list of moulds read from JSON files under the configured mould folder.
 * Activation posts a load job to the worker dispatcher, and that job walks the folder, turns each
 * .json file into a Mould and appends it. getAll and getById read the same list, so until the job
 * has run they see an empty or partial set. Each file gives an id, a flat coordinate array, an
 * optional label and an optional image path next to the file.
 */
package com.gardaria.zaldalix.repos;

import com.badlogic.gdx.math.Vector2;
import com.gardaria.zaldalix.model.Mould;
import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import dressing.config.WorkspaceConfiguration;
import dressing.ui.engine3d.SceneTexture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.frs.serialization.utilities.JSONUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = IMouldRepository.class, immediate = false)
public class MouldRepository implements IMouldRepository {

    @Reference
    private IWorkerDispatcher workerDispatcher;

    /**
     * Only loadFromDisk adds to this list, and the readers below take no lock on it.
     */
    private final List<Mould> moulds = new ArrayList<>();

    @Override
    public List<Mould> getAll() {
        // Returns an unmodifiable snapshot, so moulds loaded later do not appear in a list already
        // handed out.
        return List.copyOf(moulds);
    }

    @Override
    public Optional<Mould> getById(UUID id) {
        // A null id matches nothing and gives an empty Optional; with duplicate ids the first
        // mould loaded wins.
        return moulds.stream()
                .filter(m -> id != null && id.equals(m.getId()))
                .findFirst();
    }

    @Override
    public Mould create(Mould entity) {
        return null;
    }

    @Override
    public Mould update(UUID id, Mould entity) {
        return null;
    }

    @Override
    public boolean deleteById(UUID id) {
        return false;
    }

    @Activate
    public void fetch() {
        // The disk read runs on the dispatcher, so activation returns before any mould is loaded.
        workerDispatcher.postRunnable(this::loadFromDisk);
    }

    private void loadFromDisk() {
        Path path = Path.of(WorkspaceConfiguration.MOULD_FOLDER);
        try {
            // Files.walk also descends into subfolders; if the folder is missing, the IOException
            // is printed and the list stays empty.
            List<Path> files = Files.walk(path)
                    .filter(candidate -> Files.isRegularFile(candidate))
                    .filter(p -> p.toString().endsWith(".json"))
                    .toList();
            for (Path file : files) {
                Mould mould = load(file);
                // load returns null when parsing or reading fails, so such files are skipped.
                if (mould != null) moulds.add(mould);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private Mould load(Path path) {
        Mould mould = null;
        try {
            byte[] bytes = Files.readAllBytes(path);
            String jsonStr = new String(bytes);
            Vector2[] mouldPoints = null;
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = (JSONObject) parser.parse(jsonStr);
            UUID id = null;
            String idStr = (String) jsonObject.get("id");
            try {
                // A missing or malformed id is only printed, and the mould is kept with a null id.
                id = UUID.fromString(idStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONArray points = (JSONArray) jsonObject.get("points");
            float[] vertexData = JSONUtilities.toFloatArray(points);
            // Coordinates come as x,y pairs and an odd trailing value is dropped, e.g. 5 values
            // give 2 points.
            mouldPoints = new Vector2[vertexData.length / 2];
            Vector2 tmp = new Vector2();
            for (int i = 0; i < mouldPoints.length; i++) {
                tmp.x = vertexData[2 * i];
                tmp.y = vertexData[2 * i + 1];
                // Copies tmp so each slot holds its own vector, scaled by 0.001, so a value of
                // 1500 becomes 1.5.
                mouldPoints[i] = new Vector2(tmp).scl(0.001f);
            }
            mould = new Mould(mouldPoints);
            mould.setId(id);
            String name = (String) jsonObject.get("label");
            if (name != null) {
                mould.setModelName(name);
            }
            String img = (String) jsonObject.get("image");
            if (img != null) {
                // The image name is resolved against the JSON file's own folder, e.g. "a.png"
                // beside "m.json".
                String imgPath = path.getParent().resolve(img).toString();
                SceneTexture sceneTexture = new SceneTexture(imgPath);
                sceneTexture.getLabelImage();
                mould.setTexture(sceneTexture);
            }
            return mould;
        } catch (ParseException | IOException e) {
            e.printStackTrace();
        }
        return mould;
    }
}
