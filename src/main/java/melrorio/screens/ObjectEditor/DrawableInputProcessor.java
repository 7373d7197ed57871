/*
 * Adds optional draw hooks to a libGDX InputProcessor; every hook does nothing unless an
 * implementer overrides it.
 */
package melrorio.screens.ObjectEditor;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;

public interface DrawableInputProcessor extends InputProcessor {

    default void draw(ModelBatch batch) {
    }

    default void draw(Batch batch) {

    }

    /**
     * Overload that takes no batch.
     */
    default void draw() {


    }
}
