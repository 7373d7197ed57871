/*
 * Saves each dynamic type back to its own file whenever it changes. init attaches a content
 * adapter to each type already in the application's types container, and a plain adapter on the
 * container that gives the same treatment to each TypeDef added afterwards. The map of listened
 * types keeps a type from getting a second adapter. Any change that is not a touch, inside the
 * type or its contained objects, writes the type's resource through a new transaction under the
 * data folder.
 */
package dressing.config.persistence;

import dressing.config.WorkspaceConfiguration;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EContentAdapter;

import param.Application;
import param.DynamicTypes;
import param.TypeDef;

/**
 * Keeps the dynamic types (the .type files of the workspace) saved: a changed type is written back to its file,
 * and the types added to the application later are followed as well.
 */
public class DynamicTypeManager {
	private final Application application;
	private final Map<TypeDef, TypeChangeAdapter> listened = new ConcurrentHashMap<>();

	public DynamicTypeManager(Application application) {
		this.application = application;
	}

	public void init() {
		DynamicTypes types = application.getTypes();
		// With no types container nothing is watched, and types added later are not followed
		// either.
		if (types == null) {
			return;
		}
		for (TypeDef type : types.getTypes()) {
			addTypeChangeListener(type);
		}
		types.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification notification) {
				// Only single ADD notifications whose new value is a TypeDef are taken here.
				if (notification.getEventType() == Notification.ADD
						&& notification.getNewValue() instanceof TypeDef) {
					addTypeChangeListener((TypeDef) notification.getNewValue());
				}
			}
		});
	}

	public void addTypeChangeListener(TypeDef type) {
		// Null and already followed types are skipped, so calling this twice for one type keeps a
		// single adapter.
		if (type == null || listened.containsKey(type)) {
			return;
		}
		TypeChangeAdapter adapter = new TypeChangeAdapter(type);
		listened.put(type, adapter);
		type.eAdapters().add(adapter);
	}

	private static class TypeChangeAdapter extends EContentAdapter {
		private final TypeDef type;

		TypeChangeAdapter(TypeDef type) {
			this.type = type;
		}

		@Override
		public void notifyChanged(Notification notification) {
			// The EContentAdapter call keeps this adapter attached to newly contained objects and
			// removes it from removed ones, so changes deep inside the type keep reaching this
			// method.
			super.notifyChanged(notification);
			// Touch notifications change no value, so they do not cause a write.
			if (notification.isTouch()) {
				return;
			}
			Resource resource = type.eResource();
			// A type outside any resource, or in a resource whose URI is not a file (toFileString
			// gives null), is not saved.
			if (resource == null || resource.getURI().toFileString() == null) {
				return;
			}
			try {
				// Each change gets its own transaction, so each notification writes the resource
				// once.
				TransactionPersistanceEmf transaction = new TransactionPersistanceEmf(
						Paths.get(WorkspaceConfiguration.getDataPath()));
				transaction.add(resource, ResourceManagers.saveOptions);
				transaction.save();
			} catch (Exception e) {
				System.err.println("Type " + type.getKey() + " not saved");
				e.printStackTrace();
			}
		}
	}
}
