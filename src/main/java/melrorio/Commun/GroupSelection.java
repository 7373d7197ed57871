/*
 * Keeps one shared set of selected scene objects and sets each object's selected flag as it enters
 * or leaves the set. Touches replace the selection, or toggle one object while left Control is
 * held. A filter gates entry, and its listener drops members that fail when the filter changes. On
 * a copy-selection event the set goes to the clipboard.
 */
package melrorio.Commun;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import dressing.events.Event;
import dressing.events.EventHandler;
import dressing.model.Copyable;
import dressing.model.ZaldaLixClipBoard;

import melrorio.object3d.WorldObject;
import melrorio.scenes.SceneEvent;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupSelection implements EventHandler
{
	private final HashSet<WorldObject> selection = new HashSet<>();
	private final SelectionFilter selectionFilter = new SelectionFilter();

	private static GroupSelection instance;

	private GroupSelection()
	{
		selectionFilter.addListener(e -> {

			// Failures are gathered first and removed afterwards, because removing from the
			// HashSet while iterating it would throw ConcurrentModificationException.
			ArrayList<WorldObject> negatives = new ArrayList<>();

			for (WorldObject selected : selection)
			{
				if (!selectionFilter.filter(selected))
				{
					negatives.add(selected);
				}
			}

			for (WorldObject neg : negatives)
			{
				removeObject(neg);
			}

		});

		// Subscribes to the copy topic that handle checks for.
		subscribe(SceneEvent.COPY_SELECTION.name());
	}

	public void onObjectTouchDown(WorldObject object)
	{
		if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT))
		{
			toggleSelection(object);
		}
		else
		{
			clearSelection();
			addObject(object);
		}

	}

	public void addObject(WorldObject obj)
	{
		// Rejected objects are ignored silently, leaving the selection unchanged.
		if (!selectionFilter.filter(obj))
		{
			return;
		}
		getSelection().add(obj);
		obj.setSelected(true);
	}

	public boolean removeObject(WorldObject object)
	{
		// The flag is cleared even for an object not in the set; the result tells whether it was
		// there.
		object.setSelected(false);
		return getSelection().remove(object);
	}

	public void clearSelection()
	{
		for (WorldObject object : getSelection())
		{
			object.setSelected(false);
		}
		getSelection().clear();
	}

	public void toggleSelection(WorldObject object)
	{
		if (!selectionFilter.filter(object))
		{
			return;
		}

		if (getSelection().contains(object))
		{
			removeObject(object);
		}
		else
		{
			addObject(object);
		}
	}

	public HashSet<WorldObject> getSelection()
	{
		synchronized (GroupSelection.class)
		{
			// Returns the live set itself, so callers' changes alter the selection.
			return selection;
		}
	}

	public WorldObject getFirstElement()
	{
		// HashSet has no order, so which element comes first is arbitrary; null when empty.
		return getSelection().stream().findFirst().orElseGet(() -> null);
	}

	public static GroupSelection getInstance()
	{
		synchronized (GroupSelection.class)
		{
			if (instance == null)
			{
				instance = new GroupSelection();
			}
			return instance;
		}
	}

	public SelectionFilter getSelectionFilter()
	{
		return selectionFilter;
	}

	@Override public void handle(Event event)
	{
		if (event.getTopic().equals(SceneEvent.COPY_SELECTION.name()))
		{
			// Every member must be a Copyable at runtime, or toArray throws ArrayStoreException.
			Copyable[] selectionAsArray = selection.toArray(new Copyable[0]);
			ZaldaLixClipBoard.setContent(selectionAsArray);
		}

	}

}
