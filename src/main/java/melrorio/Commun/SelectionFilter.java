/*
 * Decides which world objects may be selected by mapping each object to one category bit and
 * testing that bit against a mask. The mask starts with kitchen elements and modeled objects
 * enabled. active and inactive set or clear bits, and both notify the registered
 * PropertyChangeListeners of "selectionMask" with the new value.
 */
package melrorio.Commun;

import melrorio.object3d.GeometryObject;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.ModeledObject;
import melrorio.object3d.Mold;
import melrorio.object3d.Wall;
import melrorio.object3d.WorldObject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class SelectionFilter {

    /**
     * Each category gets a distinct bit so several can be combined in one mask.
     */
    public static final short KITCHEN_ELEMENT_BIT = 1;
    public static final short WALL_BIT = 1 << 1;
    public static final short GEOMETRY_BIT = 1 << 2;
    public static final short MODELED_BIT = 1 << 3;
    public static final short OTHER_BIT = 1 << 4;

    private short selectionMask = KITCHEN_ELEMENT_BIT | MODELED_BIT;
    private PropertyChangeSupport pcs;

    public SelectionFilter() {
        pcs = new PropertyChangeSupport(this);
    }

    /**
     * Checks run in this order, so an object matching several types gets the first match; walls
     * and molds share WALL_BIT, and anything unmatched gets OTHER_BIT.
     */
    public short getSelectionMaskBit(WorldObject object) {
        if (object instanceof KitchenElement) {
            return KITCHEN_ELEMENT_BIT;
        } else if (object instanceof Wall || object instanceof Mold) {
            return WALL_BIT;
        } else if (object instanceof GeometryObject) {
            return GEOMETRY_BIT;
        } else if (object instanceof ModeledObject) {
            return MODELED_BIT;
        }
        return OTHER_BIT;
    }

    public boolean filter(WorldObject object) {
        // Example: a Wall yields 2, the default mask is 1 | 8 = 9, and 2 & 9 = 0, so the wall is
        // rejected.
        if ((getSelectionMaskBit(object) & selectionMask) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void active(short bit) {
        this.selectionMask |= bit;
        // Passing null as the old value makes PropertyChangeSupport fire even when the mask did
        // not actually change.
        pcs.firePropertyChange("selectionMask", null, selectionMask);
    }

    public void inactive(short bit) {
        // Example: with mask 9, inactive(8) gives 9 & ~8 = 1, leaving only kitchen elements
        // selectable.
        this.selectionMask &= ~bit;
        pcs.firePropertyChange("selectionMask", null, selectionMask);
    }

    public void addListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Removes every registered listener while the mask and the filter itself stay usable.
     */
    public void dispose() {
        for (PropertyChangeListener l : pcs.getPropertyChangeListeners()) {
            pcs.removePropertyChangeListener(l);
        }
    }

}
