/*
 * Shares a single XmlMapper, built when the class loads; the private constructor prevents
 * instances.
 */
package dressing.model.persistence.mappers;

public class MapperProvider {
	private static final XmlMapper xmlMapper = new XmlMapper();

	private MapperProvider() {
	}

	public static XmlMapper getXmlMapper() {
		return xmlMapper;
	}
}
