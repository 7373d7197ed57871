package dressing.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Objet du projet qui previent ses ecouteurs de ses changements et les remonte a son parent.
 */
public abstract class ObservableEntity {

	protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	protected PropertyChangeSupport getSupport() {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		return propertyChangeSupport;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getSupport().addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getSupport().removePropertyChangeListener(listener);
	}

	public void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
		getSupport().firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Previent les ecouteurs de l'objet ; les sous-classes remontent l'evenement a leur parent.
	 */
	public void propagatePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
		firePropertyChangeEvent(propertyName, oldValue, newValue);
	}
}
