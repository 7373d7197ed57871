package melrorio.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cursor.SystemCursor;

/**
 * The mouse cursor of the libGDX view, set by the tools (hand over a grip, cross for the ruler and the pencil).
 */
public class CursorProvider {
	private static CursorProvider instance;
	private SystemCursor current;

	public static synchronized CursorProvider getInstance() {
		if (instance == null) {
			instance = new CursorProvider();
		}
		return instance;
	}

	private void use(SystemCursor cursor) {
		if (cursor == current || Gdx.graphics == null) {
			return;
		}
		current = cursor;
		Gdx.graphics.setSystemCursor(cursor);
	}

	public void setDefault() {
		use(SystemCursor.Arrow);
	}

	public void useHand() {
		use(SystemCursor.Hand);
	}

	public void useRuler() {
		use(SystemCursor.Crosshair);
	}

	public void usePencil() {
		use(SystemCursor.Crosshair);
	}
}
