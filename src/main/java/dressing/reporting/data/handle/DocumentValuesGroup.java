package dressing.reporting.data.handle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Les valeurs d'un document par clé, dans l'ordre où elles ont été ajoutées.
 */
public class DocumentValuesGroup {
	private final Map<String, Attribute> attributes = new LinkedHashMap<>();

	/** Ajoute ou remplace la valeur de la clé. */
	public Attribute put(String key, String value) {
		Attribute attribute = attributes.get(key);
		if (attribute == null) {
			attribute = new Attribute(key, value);
			attributes.put(key, attribute);
		} else {
			attribute.setValue(value);
		}
		return attribute;
	}

	public Attribute get(String key) {
		return attributes.get(key);
	}

	public List<Attribute> getAttributes() {
		return new ArrayList<>(attributes.values());
	}
}
