package com.gardaria.zaldalix.parametric_model.api.core;

import java.util.List;
import java.util.Optional;

/** the parametric facade models the user can give a facade */
public interface IParametricModelService {

	List<ParametricModel> getAll();

	Optional<ParametricModel> findModelByName(String name);

	Optional<ParametricModel> findModelById(String id);
}
