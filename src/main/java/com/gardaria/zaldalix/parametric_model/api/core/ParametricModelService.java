/*
 * An OSGi component that serves a fixed catalogue of four models built in code. load fills the
 * list on activation, and getAll reloads it when it is found empty, so lookups also work when no
 * activation happened. Lookups scan the list in order and return the first match.
 */
package com.gardaria.zaldalix.parametric_model.api.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/** the facade models shipped with the program */
@Component(service = IParametricModelService.class)
public class ParametricModelService implements IParametricModelService {

	private final List<ParametricModel> models = new ArrayList<>();

	@Activate
	public void load() {
		// Clearing first lets load run again without duplicating the four models.
		models.clear();
		ParametricModel simple = new ParametricModel("simple", "Simple", true);
		simple.getParts().add(new ModelPart("Façade", "Inherited"));
		models.add(simple);
		ParametricModel frame = new ParametricModel("cadre", "Cadre", true);
		frame.getParts().add(new ModelPart("Cadre", "Inherited"));
		frame.getParameters().put("Largeur cadre", 60.0);
		models.add(frame);
		ParametricModel glass = new ParametricModel("vitree", "Vitrée", true);
		glass.getParts().add(new ModelPart("Cadre", "Inherited"));
		glass.getParts().add(new ModelPart("Vitre", "Vitre"));
		glass.getParameters().put("Largeur cadre", 60.0);
		models.add(glass);
		ParametricModel groove = new ParametricModel("gorge", "Gorge", false);
		groove.getParts().add(new ModelPart("Façade", "Inherited"));
		groove.getParameters().put("Hauteur gorge", 30.0);
		models.add(groove);
	}

	@Override
	public List<ParametricModel> getAll() {
		// The returned list is the live field, shared by every caller, and edits to a returned
		// model change what every later lookup sees.
		if (models.isEmpty())
			load();
		return models;
	}

	@Override
	public Optional<ParametricModel> findModelByName(String name) {
		// Names match case-insensitively; a null or unknown name gives an empty Optional.
		return getAll().stream().filter(m -> m.getName().equalsIgnoreCase(name)).findFirst();
	}

	@Override
	public Optional<ParametricModel> findModelById(String id) {
		// Ids match exactly, including case; a null id finds nothing.
		return getAll().stream().filter(m -> m.getId().equals(id)).findFirst();
	}
}
