package dressing.controller;

import dressing.model.DesignException;

import org.frs.debitage.engine.core.evalutor.GeometricEngineException;

/**
 * Ce qui cree un element du projet a partir des valeurs saisies.
 */
public interface Creator {

	void check() throws DesignException;

	void create() throws DesignException, GeometricEngineException;

	void createSubElements() throws DesignException, GeometricEngineException;
}
