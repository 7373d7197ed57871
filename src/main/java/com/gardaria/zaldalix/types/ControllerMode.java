/*
 * Names the five modes: selecting, moving, rotating, scaling and drawing.
 */
package com.gardaria.zaldalix.types;

public enum ControllerMode {
	SELECTION, MOVING, ROTATING, SCALING, DRAWING
}
