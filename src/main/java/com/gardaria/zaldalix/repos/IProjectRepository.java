/*
 * Adds predicate lookup and loading by URI to UUID-keyed CRUD for projects.
 */
package com.gardaria.zaldalix.repos;

import dressing.model.ZaldaLixProject;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

public interface IProjectRepository extends CrudRepo<ZaldaLixProject, UUID> {

	Optional<ZaldaLixProject> findOneBy(Predicate<ZaldaLixProject> predicate);

	Optional<ZaldaLixProject> fetch(URI uri);

}
