/*
 * Writes a small object graph to an XML file through the shared XML mapper and reads it back,
 * checking what the mapper keeps and what it leaves out. The graph covers enum identity, a float
 * array, a libGDX vector, a circular parent link, one object reached by two paths, and an EMF
 * object. Node carries one field of each kind, and Reference carries the one field marked
 * @PersistenceValue.
 */
package dressing.model.persistence.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.badlogic.gdx.math.Vector3;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EcoreFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlMapperTest {

	enum Kind {
		/**
		 * WALL has its own body overriding toString, so its runtime class is an anonymous subclass
		 * of Kind; the read must still give back the very same constant.
		 */
		BASE, WALL {
			@Override
			public String toString() {
				return "Mural";
			}
		}
	}

	static class Node {
		String name;
		Kind kind;
		float[] size;
		Vector3 position;
		Node parent;
		List<Node> children = new ArrayList<>();
		Map<String, Object> props = new HashMap<>();
		/**
		 * Transient, so it is not written: it is set to "changed" before the write and reads back
		 * as its initializer value.
		 */
		transient String cache = "cache";
		EAnnotation annotation;
	}

	static class Reference {
		@PersistenceValue
		UUID id;
		String rebuilt = "not written";

		Reference(UUID id) {
			this.id = id;
		}
	}

	@Test
	void anObjectGraphRoundTripsThroughTheFile(@TempDir Path dir) throws Exception {
		Node root = new Node();
		root.name = "cuisine";
		root.kind = Kind.WALL;
		root.size = new float[] { 1.5f, 2f };
		root.position = new Vector3(1, 2, 3);
		Node child = new Node();
		// A cycle: root holds child in its list and child points back to root.
		child.parent = root;
		root.children.add(child);
		Reference reference = new Reference(UUID.randomUUID());
		reference.rebuilt = "changed";
		root.props.put("design", reference);
		// The same child as in children, so the read must give one instance reached by both paths.
		root.props.put("same", child);
		root.cache = "changed";
		root.annotation = EcoreFactory.eINSTANCE.createEAnnotation();
		root.annotation.setSource("kitchen accessory");

		File file = dir.resolve("proj.xml").toFile();
		MapperProvider.getXmlMapper().write(root, file);
		Node read = MapperProvider.getXmlMapper().fromXml(file, Node.class);

		assertEquals("cuisine", read.name);
		assertSame(Kind.WALL, read.kind);
		assertEquals(2f, read.size[1]);
		assertEquals(new Vector3(1, 2, 3), read.position);
		Node readChild = read.children.get(0);
		assertSame(read, readChild.parent);
		assertSame(readChild, read.props.get("same"));
		assertEquals("cache", read.cache);
		assertEquals("kitchen accessory", read.annotation.getSource(), "an EMF object of no resource is written whole");
		Reference readReference = (Reference) read.props.get("design");
		assertEquals(reference.id, readReference.id);
		assertNull(readReference.rebuilt, "only the @PersistenceValue fields are written");
	}
}
