/*
 * Turns a room size, a table of corner cuts and a four-bit wall mask into wall outlines. parse
 * rebuilds the points of each of the four rectangle corners from width, height and middlePoint.
 * extractIndices splits the set bits of edges into runs of neighbouring walls. createWalls calls
 * parse, then joins the corner points along each run into one Polygon. Wall i runs from corner i
 * to corner (i + 1) % 4, so each polygon holds the points of every corner its run touches, and
 * setters notify listeners through the builder's own PropertyChangeSupport.
 */
package dressing.controller;

import com.badlogic.gdx.math.Vector2;

import geometry.Polygon;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class KitchenShapeBuilder {
    /**
     * Room size; parse halves it and divides by 1000, so the default 4000 puts the corners at plus
     * or minus 2 on each axis.
     */
    private float width = 4000, height = 4000;
    /**
     * Three values per corner, corner i at offset 3*i: distance along the side towards the
     * previous corner, distance along the side towards the next corner, and a flag that adds the
     * inner notch point when above epsilon. The distances are used as given, without the scaling
     * applied to width and height, and parse reads all twelve entries.
     */
    private float[] middlePoint = new float[]{0,0,0,
                                              0,0,0,
                                              0,0,0,
                                              0,0,0};
    //3 points; left edge, middle edge, right edge
    private final ArrayList<Vector2>[] corners = new ArrayList[]{
            new ArrayList<Vector2>(), new ArrayList<Vector2>(), new ArrayList<Vector2>(), new ArrayList<Vector2>()
    };
    /**
     * Wall mask: bit i set means a wall from corner i to corner i+1, so 0b1111 walls the whole
     * rectangle.
     */
    private byte edges = 0;
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private void parse(){
        Vector2 halfDims = new Vector2(width, height).scl(0.0005f);
        // Corners go (-w,-h), (w,-h), (w,h), (-w,h) round the rectangle, so corner indices line up
        // with the wall bits.
        Vector2[] controlPoints = new Vector2[]{
                halfDims.cpy().scl(-1), halfDims.cpy().scl(1, -1),
                halfDims.cpy(), halfDims.cpy().scl(-1, 1)};
        final float epsilon = 0.0001f;
        for (int i = 0; i < controlPoints.length; i++) {
            int offset = 3 * i;
            ArrayList<Vector2> points = corners[i];
            points.clear();
            //Get left edge and right edge
            if(middlePoint[offset] < epsilon || middlePoint[offset+1] < epsilon ){
                points.add(controlPoints[i]);
                continue;
            }
            // Neighbours with wrap-around: for i = 0, previous is 3 and next is 1.
            int previous = (i + controlPoints.length - 1) % controlPoints.length;
            previous = previous < 0 ? previous + controlPoints.length : previous;
            int next = (i + 1) % controlPoints.length;
            // Example with the default size and corner 0 at (-2,-2), distances 0.5 and 0.3, flag
            // 1: toPrevious is (0,0.5), ePrevious (-2,-1.5), toNext (0.3,0), eNext (-1.7,-2),
            // notch (-1.7,-1.5).
            Vector2 toPrevious = controlPoints[previous].cpy().sub(controlPoints[i]).nor().scl(middlePoint[offset]);
            Vector2 ePrevious = controlPoints[i].cpy().add(toPrevious);
            Vector2 toNext = controlPoints[next].cpy().sub(controlPoints[i]).nor().scl(middlePoint[offset+1]);
            Vector2 eNext = controlPoints[i].cpy().add(toNext);
            // Points go previous side, optional notch, next side, so joining corner after corner
            // keeps the outline in order.
            points.add(ePrevious);
            if(middlePoint[offset+2] > epsilon){
                Vector2 corner = controlPoints[i].cpy().add(toPrevious).add(toNext);
                points.add(corner);
            }
            points.add(eNext);
        }
    }
    public List<int[]> extractIndices(){
        // Pads the binary form to four digits and reverses it so that character i is bit i; edges
        // 0b1011 gives "1011", then "1101".
        String edgeConfigFlipped = String.format("%4s", Integer.toBinaryString(edges)).replace(' ', '0');
        //Flip
        String edgeConfig = "";
        for (int i = edgeConfigFlipped.length() - 1; i>= 0; i--){
            edgeConfig += edgeConfigFlipped.charAt(i);
        }
        ArrayList<int[]> wallIndices = new ArrayList<>();
        // Each pass keeps the longest run of set bits, clears those bits and repeats until none
        // remain. With "1101" the candidates are "01", "1" and "301"; the wrap-around run 3,0,1
        // wins and clears every bit, giving [[3,0,1]]. With no bit set tmpPolies stays empty and
        // get(0) throws, which is why createWalls checks edges > 0 first.
        do{
            ArrayList<String> tmpPolies = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                if (edgeConfig.charAt(i) == '0')
                    continue;
                String indices = "" + i;
                int nextCharIndex = ((i + 1) % 4);
                boolean stop = false;
                // Walks forward from i, appending each set bit, stopping at the first clear bit or
                // on coming back to i, so all four set gives "0123".
                do {
                    stop = edgeConfig.charAt(nextCharIndex) == '0';
                    if(!stop){
                        indices = indices + nextCharIndex;
                    }
                    nextCharIndex = ((nextCharIndex + 1) % 4);
                }while (nextCharIndex != i && !stop);
                tmpPolies.add(indices);
            }
            //sort by length descending: take first.
            tmpPolies.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Longer candidate strings sort first.
                    return o2.length() - o1.length();
                }
            });
            int[] polygonIndices = tmpPolies.get(0).chars()
                    .map(Character::getNumericValue).toArray();
            wallIndices.add(polygonIndices);
            //mask out the numbers used;
            char[] configuration = edgeConfig.toCharArray();
            for (int c = 0; c < polygonIndices.length; c++) {
                configuration[polygonIndices[c]] = '0';
            }
            edgeConfig = new String(configuration);
        }while (!edgeConfig.equals("0000"));
        return wallIndices;
    }

    public ArrayList<Polygon> createWalls(){
        // Rebuilds the corner points first so they reflect the current width, height and
        // middlePoint.
        parse();
        ArrayList<Polygon> polies = new ArrayList<>();
        if(edges > 0){
            //create walls;
            List<int[]> indicesList = extractIndices();
            //Combine vertices
            for (int[] indices : indicesList) {
                Polygon polygon = new Polygon();
                // Adds both end corners of every wall; neighbouring walls share a corner, so
                // [3,0,1] adds corners 3,0,0,1,1,2 with the shared ones twice in a row, and
                // createKitchenRoom calls removeDuplicateVertices before use.
                for (int index : indices){
                    polygon.getVertices().addAll(corners[index]);
                    polygon.getVertices().addAll(corners[(index + 1)% corners.length]);
                }
                polies.add(polygon);
            }
            return polies;
        }
        return polies;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener){
        pcs.addPropertyChangeListener(listener);
    }
    public void clearListeners(){
        // getPropertyChangeListeners returns an array, so removing listeners during the loop does
        // not disturb it.
        for (PropertyChangeListener listener : pcs.getPropertyChangeListeners()) {
            pcs.removePropertyChangeListener(listener);
        }
    }
    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        float oldValue = this.width;
        this.width = width;
        // PropertyChangeSupport sends nothing when old and new values are equal and non-null.
        pcs.firePropertyChange("width", oldValue, width);
    }

    public void setHeight(float height) {
        float oldValue = this.height;
        this.height = height;
        pcs.firePropertyChange("height", oldValue, height);
    }

    public byte getEdges() {
       return edges;
    }

    public void setEdges(byte edges) {
        byte oldValue = this.edges;
        this.edges = edges;
        pcs.firePropertyChange("edges", oldValue, edges);
    }

    public float[] getMiddlePoint() {
        // Returns the live array, so writing into it changes the next parse without any event.
        return middlePoint;
    }

    public void setMiddlePoint(float[] points) {
        middlePoint = points;
        // The array is stored by reference; the event's source is the array and its property name
        // is null, so only listeners added for all properties get it, and with a null old value it
        // is always sent.
        pcs.firePropertyChange(new PropertyChangeEvent(points, null, null, middlePoint));
    }
}
