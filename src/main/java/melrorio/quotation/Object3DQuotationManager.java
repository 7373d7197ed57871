/*
 * Builds dimension annotations for the rotated bounding boxes of a list of 3D objects as seen
 * through a camera, and draws them with a shared ShapeRenderer. A generate event stores the
 * objects and camera and schedules createQuotations on the rendering thread; camera events rebuild
 * with the stored or refreshed camera. A rebuild collects box edges, drops duplicated edges and
 * edges touching depth-hidden corners, turns the rest into quotations, and keeps those longer than
 * 50 on screen. It then groups them by source and by supporting line and repeatedly collapses
 * equivalent quotations into one. The result replaces the contents of the shared quotations vector
 * that draw iterates.
 */
package melrorio.quotation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;

import dressing.events.Event;
import dressing.events.EventHandler;

import melrorio.fabs3d.Quad;
import melrorio.object3d.Object3D;
import melrorio.scenes.SceneEvent;
import melrorio.screens.ObjectEditor.ScreenUtilities;
import melrorio.screens.room3d.Room3DController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.frs.svg.Line;
import org.frs.svg.LineSegment;

public class Object3DQuotationManager implements EventHandler {


    private Camera camera;
    private List<Object3D> objects;
    private static ShapeRenderer shapeRenderer;
    private final Vector<Object3DQuotation> quotations = new Vector<>();
    /**
     * Faces of every object's rotated bounding box, refilled on each rebuild and passed to
     * isHiddenCorner.
     */
    private ArrayList<Quad> sceneSides = new ArrayList<>();
    private HashMap<Object3D, List<Object3DQuotation>> sourceGrps = new HashMap<>();
    /**
     * Quotations keyed by the line they lie on; getLineGroup reads it, so it must be filled before
     * any survivor is scored.
     */
    private HashMap<Line, List<Object3DQuotation>> alignmentGrps = new HashMap<>();

    private static boolean draw = false;

    /**
     * Eagerly created single instance; its private constructor subscribes it to the three scene
     * topics handled in handle.
     */
    private static Object3DQuotationManager manager = new Object3DQuotationManager();

    private Object3DQuotationManager() {
        subscribe(SceneEvent.GENERATE_QUOTS.name(), SceneEvent.CAMERA_CHANGED.name(), SceneEvent.CAMERA_MODE_CHANGED.name());
    }

    public void createQuotations() {
        // Nothing is built until a generate event has supplied the objects, so camera events
        // arriving earlier are ignored.
        if (objects == null)
            return;
        Vector<Object3DQuotation> tmpQuotsList = new Vector<>();

        alignmentGrps.clear();
        sourceGrps.clear();
        sceneSides.clear();
        for (Object3D object : objects) {
            sceneSides.addAll(object.getRotatedBoundingBox().getSides());
        }

        ArrayList<LineSegment> edges = new ArrayList<>();
        ArrayList<Vector3> hiddenCorners = new ArrayList<>();

        // Remembers the owning object of each edge so the edges left after filtering can be turned
        // into quotations with their source.
        HashMap<LineSegment, Object3D> edgesMap = new HashMap<>();
        for (Object3D object : objects) {
            List<LineSegment> segments = object.getRotatedBoundingBox().getEdges();
            for (LineSegment segment : segments)
                edgesMap.put(segment, object);
            edges.addAll(segments);
            List<Vector3> corners = object.getRotatedBoundingBox().getCorners();
            for (Vector3 corner : corners)
                if (isHiddenCorner(corner, sceneSides, camera))
                    hiddenCorners.add(corner);

        }

        // Filtering happens in place, so afterwards edges holds only the segments worth
        // annotating.
        filterEdges(edges, hiddenCorners);


        for (LineSegment segment : edges) {
            Object3D source = edgesMap.get(segment);
            // Endpoints are copied so the quotation does not share vector instances with the
            // bounding box segment.
            Object3DQuotation quots = new Object3DQuotation(segment.getV0().cpy(), segment.getV1().cpy(), source);
            quots.calculateDrawingPoints(camera);
            // Screen length is only known after calculateDrawingPoints has projected the points
            // with the current camera; quotations of 50 or less are dropped.
            if (quots.getLengthOnScreen() > 50)
                tmpQuotsList.add(quots);

        }


        groupBySource(tmpQuotsList, sourceGrps);

        groupByLine(tmpQuotsList, alignmentGrps);
        getQuotations().clear();
        for (List<Object3DQuotation> sourceGrp : sourceGrps.values()) {
            List<Object3DQuotation> filteredList = filterSameSourceQuots(sourceGrp);
            getQuotations().addAll(filteredList);
        }

        // Each pass finds the first quotation with equivalents, keeps the member with the largest
        // line group, and restarts, because the list was changed mid-iteration; the loop ends
        // after a pass that finds none.
        boolean stop = false;
        do {
            stop = true;
            for (Object3DQuotation quot : tmpQuotsList) {
                List<Object3DQuotation> equivalents = findEquivalent(quot, tmpQuotsList);
                if (!equivalents.isEmpty()) {
                    // The quotation itself is added last, so on a score tie an earlier equivalent
                    // stays the survivor, as only a strictly greater score replaces it.
                    equivalents.add(quot);
                    stop = false;
                    Object3DQuotation survivor = null;
                    int survivorScore = -1;
                    for (Object3DQuotation equivalent : equivalents) {
                        int score = getLineGroup(equivalent).size();
                        if (score > survivorScore) {
                            survivor = equivalent;
                            survivorScore = score;

                        }
                    }
                    tmpQuotsList.removeAll(equivalents);
                    tmpQuotsList.add(survivor);
                    break;
                }

            }

        } while (!stop);
        getQuotations().clear();
        getQuotations().addAll(tmpQuotsList);


    }

    /**
     * Equivalent means same rounded length, parallel direction, and centers offset only across
     * that direction. With direction (0,1,0) and centers (0,1,0) and (2,1,0) the offset (2,0,0)
     * has dot 0, so they match; centers (0,1,0) and (0,3,0) give dot 2 and do not.
     */
    List<Object3DQuotation> findEquivalent(Object3DQuotation forQuotation, List<Object3DQuotation> searchGroup) {
        List<Object3DQuotation> equivalents = new ArrayList<>();
        List<Object3DQuotation> sameLength = findQuotationsByLength(forQuotation.getLength(), searchGroup);
        List<Object3DQuotation> sameDir = findQuotationByDir(forQuotation.getDirection(false), sameLength);


        for (Object3DQuotation quot : sameDir) {
            if (quot == forQuotation)
                continue;
            Vector3 translation = quot.getCenter().cpy().sub(forQuotation.getCenter());
            if (Math.abs(translation.dot(forQuotation.getDirection(false))) < 0.001f)
                equivalents.add(quot);

        }
        return equivalents;
    }

    private List<Object3DQuotation> findQuotationByDir(Vector3 direction, List<Object3DQuotation> searchGroup) {
        List<Object3DQuotation> list = new ArrayList<>();
        for (Object3DQuotation quotX : searchGroup) {
            Vector3 director = quotX.getDirection(false);
            float dotProduct = direction.dot(director);
            // Uses the Cauchy-Schwarz equality: the squared dot product equals the product of
            // squared lengths only for parallel or opposite vectors. For (1,0,0) and (-2,0,0) both
            // sides are 4. The fixed 0.001 tolerance applies to squared magnitudes, so it is
            // stricter or looser depending on vector length.
            if (Math.abs(dotProduct * dotProduct - director.len2() * direction.len2()) < 0.001f)
                list.add(quotX);
        }

        return list;
    }

    private List<Object3DQuotation> findQuotationsByLength(float length, List<Object3DQuotation> searchGroup) {

        List<Object3DQuotation> list = new ArrayList<>();
        // Lengths are compared in hundredths after rounding, so 2.5 becomes 250; two lengths close
        // together can still land on different sides of a rounding boundary.
        int l = Math.round(length * 100);
        for (Object3DQuotation quotX : searchGroup) {
            if (Math.round(quotX.getLength() * 100) == l) {
                list.add(quotX);
            }
        }


        return list;
    }

    /* for each length and direction keeps the quotation with the largest alignment group, then the longest on screen */
    private List<Object3DQuotation> filterSameSourceQuots(List<Object3DQuotation> sourceGrp) {
        List<Object3DQuotation> filtered = new ArrayList<>();
        HashMap<Integer, List<Object3DQuotation>> lengthGrps = groupByLength(sourceGrp, null);
        for (List<Object3DQuotation> lengthGrp : lengthGrps.values()) {
            if (lengthGrp.size() > 1) {
                HashMap<Vector3, List<Object3DQuotation>> directionGrps = groupByDirection(lengthGrp, null);
                for (List<Object3DQuotation> grp : directionGrps.values()) {
                    if (grp.size() > 1) {
                        Object3DQuotation selected = null;
                        int selectedScore = -1;
                        for (Object3DQuotation quotX : grp) {
                            List<Object3DQuotation> lineGrp = getLineGroup(quotX);
                            // A quotation with no alignment group is skipped; if every member is
                            // skipped, the group contributes nothing.
                            if (lineGrp == null) {
                                System.err.println("no alignment group was found for " + quotX);
                                continue;
                            }
                            int score = lineGrp.size();
                            // selected is never null when the scores tie, since the first scored
                            // quotation always beats the initial score of -1.
                            if (selectedScore < score || (selectedScore == score && selected.getLengthOnScreen() < quotX.getLengthOnScreen())) {
                                selected = quotX;
                                selectedScore = score;
                            }
                        }
                        if (selected != null)
                            filtered.add(selected);

                    } else
                        filtered.add(grp.get(0));
                }

            } else
                filtered.add(lengthGrp.get(0));
        }
        return filtered;
    }

    /**
     * Linear scan relying on the quotation's equals; returns null when the quotation was not
     * grouped by the last rebuild.
     */
    private List<Object3DQuotation> getLineGroup(Object3DQuotation quotX) {
        for (List<Object3DQuotation> lineGrpX : alignmentGrps.values()) {
            if (lineGrpX.contains(quotX))
                return lineGrpX;
        }
        return null;
    }

    private static HashMap<Line, List<Object3DQuotation>> groupByLine(List<Object3DQuotation> quots, HashMap<Line, List<Object3DQuotation>> out) {
        if (out == null)
            out = new HashMap<>();

        for (Object3DQuotation quot : quots) {
            Line line = quot.getLine();
            List<Object3DQuotation> alignment = null;
            // Keys are matched with Line.equals by scanning rather than by hash lookup; a new key
            // is only added when none matches, so at most one key matches.
            for (Line lineX : out.keySet())
                if (line.equals(lineX))
                    alignment = out.get(lineX);
            if (alignment == null) {
                alignment = new ArrayList<>();
                out.put(line, alignment);
            }
            alignment.add(quot);

        }

        return out;
    }

    public HashMap<Object3D, List<Object3DQuotation>> groupBySource(List<Object3DQuotation> quots, HashMap<Object3D, List<Object3DQuotation>> out) {
        if (out == null)
            out = new HashMap<>();
        for (Object3DQuotation quot : quots) {
            Object3D source = quot.getSource();
            List<Object3DQuotation> srcGrp = out.get(source);
            if (srcGrp == null) {
                srcGrp = new ArrayList<>();
                out.put(source, srcGrp);
            }
            srcGrp.add(quot);
        }
        return out;
    }

    /**
     * Each group is keyed by the first direction that opened it; later parallel or opposite
     * directions join that group instead of creating a new key.
     */
    public static HashMap<Vector3, List<Object3DQuotation>> groupByDirection(List<Object3DQuotation> quots, HashMap<Vector3, List<Object3DQuotation>> out) {
        if (out == null)
            out = new HashMap<>();

        List<Object3DQuotation> quotGrp = null;

        for (Object3DQuotation quot : quots) {
            quotGrp = null;
            Vector3 direction = quot.getDirection(false);
            for (Vector3 director : out.keySet()) {
                float dotProduct = direction.dot(director);
                if (Math.abs(dotProduct * dotProduct - director.len2() * direction.len2()) < 0.001f)
                    quotGrp = out.get(director);
            }
            if (quotGrp == null) {
                quotGrp = new ArrayList<>();
                out.put(direction, quotGrp);
            }
            quotGrp.add(quot);

        }

        return out;
    }

    public static HashMap<Integer, List<Object3DQuotation>> groupByLength(List<Object3DQuotation> quots, HashMap<Integer, List<Object3DQuotation>> out) {
        if (out == null)
            out = new HashMap<>();
        List<Object3DQuotation> quotGrp = null;
        for (Object3DQuotation quot : quots) {
            // Same hundredths key as findQuotationsByLength, so groups here agree with that
            // lookup.
            int len = Math.round(quot.getLength() * 100);
            quotGrp = out.get(len);
            if (quotGrp == null) {
                quotGrp = new ArrayList<>();
                out.put(len, quotGrp);
            }
            quotGrp.add(quot);

        }

        return out;
    }

    public boolean isHiddenCorner(Vector3 corner, List<Quad> faces, Camera camera) {
        // project maps the corner to window coordinates with z as depth, which is compared against
        // the depth buffer at the rounded pixel; the faces argument is not consulted.
        Vector3 projected = camera.project(corner.cpy());
        // hidden when something nearer to the camera was rendered at the corner's screen position
        float depth = ScreenUtilities.getDepthFromBuffer(Math.round(projected.x), Math.round(projected.y));
        // The 0.001 margin keeps a corner that lies on the visible surface itself from counting as
        // hidden.
        if (projected.z > depth + 0.001f) {

            return true;
        }

        return false;

    }

    /**
     * Two phases: first, edges with nearly equal squared length, collinear direction and
     * coinciding centers are treated as duplicates and the earlier one is removed, rescanning
     * until a pass removes nothing; then every edge that starts or ends within 0.01 of a hidden
     * corner is removed.
     */
    public void filterEdges(List<LineSegment> edges, List<Vector3> exclusions) {
        boolean stop;
        while (true) {
            stop = true;
            for (int i = 0; i < edges.size() - 1; i++) {
                LineSegment current = edges.get(i);
                for (int j = i + 1; j < edges.size(); j++) {
                    LineSegment comparable = edges.get(j);
                    if (Math.abs(current.getLen2() - comparable.getLen2()) > 0.01f)
                        continue;
                    if (current.getDir(false).isOnLine(comparable.getDir(false), 0.01f))
                        if (current.getCenter().epsilonEquals(comparable.getCenter(), 0.01f)) {
                            // Removing shifts later elements, so the inner loop breaks and the
                            // outer while restarts the whole scan through continue.
                            edges.remove(current);
                            stop = false;
                            break;
                        }

                }
            }
            if (!stop)
                continue;
            do {
                stop = true;
                for (Vector3 hiddenCorner : exclusions) {
                    for (LineSegment lineSegment : edges) {
                        // Each removal restarts both loops, since removing from the list being
                        // iterated would otherwise break the for-each.
                        if (lineSegment.startOrEndWith(hiddenCorner, 0.01f)) {
                            edges.remove(lineSegment);
                            stop = false;
                            break;
                        }
                    }
                    if (!stop)
                        break;
                }
            } while (!stop);
            break;
        }
    }

    public void draw(Batch batch) {
        try {
            // Created lazily on first draw and shared statically by every instance.
            if (shapeRenderer == null) {
                shapeRenderer = new ShapeRenderer();
            }
            for (Object3DQuotation quot : getQuotations())
                quot.draw(batch, shapeRenderer);

        } catch (Exception e) {

            // An exception from one quotation aborts drawing of the remaining ones for this call.
            e.printStackTrace();
        }
    }

    /**
     * Returns the live vector, not a copy; createQuotations clears and refills this same instance.
     */
    public synchronized Vector<Object3DQuotation> getQuotations() {
        return quotations;
    }

    @Override
    public void handle(Event event) {
        // valueOf throws for a topic that is not a SceneEvent constant.
        SceneEvent eventType = SceneEvent.valueOf(event.getTopic());
        switch (eventType) {
            case GENERATE_QUOTS -> handleGenerateQuotsEvent(event);
            case CAMERA_CHANGED -> handleCameraMoved();
            case CAMERA_MODE_CHANGED -> cameraModeChanged();
        }
    }

    private void cameraModeChanged() {
        // The current camera is fetched again before rebuilding, because the stored one may belong
        // to the previous camera mode.
        this.camera = Room3DController.getInstance().getCameraController().getCurrentCamera();
        createQuotations();

    }

    private void handleCameraMoved() {
        createQuotations();
    }

    private void handleGenerateQuotsEvent(Event event) {

        try {
            // Expects a map with a Camera under "camera" and a list of Object3D under "sources"; a
            // wrong type fails the cast and is only logged.
            Map<String, Object> args = (Map<String, Object>) event.getData();
            Camera camera = (Camera) args.get("camera");
            List<Object3D> sources = (List<Object3D>) args.get("sources");
            this.objects = sources;
            this.camera = camera;
            // Objects and camera are stored immediately, but the rebuild is posted to the
            // rendering thread, where the depth buffer read in isHiddenCorner can be made.
            Gdx.app.postRunnable(() -> createQuotations());

        } catch (Exception e) {
            System.err.println("failed to handle event " + event.toString());
            e.printStackTrace();
        }
    }

    public static Object3DQuotationManager getManager() {
        return manager;
    }

    /**
     * Replaces the instance that getManager returns from then on.
     */
    public static void setManager(Object3DQuotationManager manager) {
        Object3DQuotationManager.manager = manager;
    }


}
