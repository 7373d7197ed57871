/*
 * Writes an object graph to XML by reflection and rebuilds it. Writer walks values depth first and
 * numbers each object, array, collection, map or persistable the first time it meets it, using an
 * identity map, so meeting the same instance again writes only a reference. Reader stores what it
 * builds under the same id strings and resolves references from them. EMF objects skip reflection:
 * those in a resource go out as URIs that are resolved against the library's resource set, and the
 * others go out as embedded XMI. Both sides use the cached fields(), so the names written match
 * the names read.
 */
package dressing.model.persistence.mappers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.frs.dressing.parameters.ui.UiInjectorProvider;

/**
 * Writes an object graph to XML by reflection and reads it back. Elements: {@code v} simple value, {@code o}
 * object (its fields as children named by {@code n}), {@code c} collection, {@code m} map (key, value, ...),
 * {@code a} array, {@code r} reference to an object already written (shared objects, cycles), {@code e} EMF object
 * of the library (by URI), {@code x} EMF object of no resource (its XMI), {@code p} a {@link Persistable} written as
 * its DPO, {@code null}.
 */
public class XmlMapper {

	private static final URI INLINE_URI = URI.createURI("zaldalix-inline:/object.xmi");
	/**
	 * Cache for fields(), keyed by class; it is static and shared by every mapper instance, which
	 * is why it is a concurrent map.
	 */
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

	public void write(Object object, File file) throws IOException, XMLStreamException {
		// getAbsoluteFile gives a bare file name a parent directory too; mkdirs on a directory
		// that already exists does nothing.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			write(object, out);
		}
	}

	public void write(Object object, OutputStream out) throws XMLStreamException {
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		// A new Writer for each document, so reference ids start again at 1; the root element has
		// no name attribute.
		new Writer(writer).value(null, object);
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}

	public <T> T fromXml(File file, Class<T> type) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return fromXml(in, type);
		}
	}

	/**
	 * @param type the expected class, or null to take whatever the XML holds
	 */
	@SuppressWarnings("unchecked")
	public <T> T fromXml(InputStream in, Class<T> type) throws IOException {
		try {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
			// nextTag skips the prolog, whitespace and comments and stops on the root element,
			// where Reader.value expects to start.
			reader.nextTag();
			Object value = new Reader(reader).value();
			reader.close();
			// The type check runs only after the whole graph is built; a null type or a null value
			// skips it.
			if (type != null && value != null && !type.isInstance(value)) {
				throw new IOException("Expected " + type.getName() + " but the file holds " + value.getClass().getName());
			}
			return (T) value;
		} catch (XMLStreamException | ReflectiveOperationException | RuntimeException e) {
			throw new IOException("Unreadable object file: " + e.getMessage(), e);
		}
	}

	private static final Set<Class<?>> SIMPLE = Set.of(String.class, Boolean.class, Character.class, Byte.class,
			Short.class, Integer.class, Long.class, Float.class, Double.class, BigDecimal.class, BigInteger.class,
			UUID.class, Date.class, LocalDate.class, LocalDateTime.class);

	static boolean isSimple(Class<?> c) {
		// && binds tighter than ||: an enum constant with a body is an anonymous subclass of its
		// enum, and it counts as simple too.
		return SIMPLE.contains(c) || c.isEnum() || c.isAnonymousClass() && c.getSuperclass().isEnum();
	}

	/** classes whose insides are not written (platform classes) */
	static boolean isPlatform(Class<?> c) {
		String name = c.getName();
		// The fields of these classes are never walked: fields() stops climbing at the first one,
		// and value() writes null for such an object unless it is an array, collection, map,
		// simple value or EObject, so a Thread field comes out as null.
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
				|| name.startsWith("sun.") || name.startsWith("org.eclipse.") || c.isSynthetic()
				|| name.contains("$$Lambda");
	}

	static List<Field> fields(Class<?> type) {
		return FIELDS.computeIfAbsent(type, t -> {
			List<Field> all = new ArrayList<>();
			List<Field> marked = new ArrayList<>();
			// Climbs through the superclasses and stops at the first platform class, so fields
			// inherited from, say, java.util.AbstractList are not written.
			for (Class<?> c = t; c != null && !isPlatform(c); c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
						continue;
					}
					// Made accessible once here, so the Writer's get and the Reader's set also
					// work on private fields.
					f.setAccessible(true);
					all.add(f);
					if (f.isAnnotationPresent(PersistenceValue.class)) {
						marked.add(f);
					}
				}
			}
			// If any field in the hierarchy is marked @PersistenceValue, only the marked fields
			// are used when writing and when reading: with fields a and b and only b marked, only
			// b is written and restored.
			return marked.isEmpty() ? all : marked;
		});
	}

	private static String typeName(Class<?> c) {
		// A constant with a body has a class such as Color$1; writing the enum's name lets the
		// Reader's Class.forName, isSimple and Enum.valueOf work.
		if (c.isAnonymousClass() && c.getSuperclass().isEnum()) {
			return c.getSuperclass().getName();
		}
		return c.getName();
	}

	private static String collectionType(Object v) {
		Class<?> c = v.getClass();
		// Keeps the real class only when the Reader can create it through a public no-argument
		// constructor; otherwise, as with Arrays.asList, the value is written as a LinkedHashMap,
		// LinkedHashSet or ArrayList, which keep iteration order.
		if (Modifier.isPublic(c.getModifiers())) {
			try {
				c.getConstructor();
				return c.getName();
			} catch (NoSuchMethodException e) {
				// falls back to a plain implementation
			}
		}
		if (v instanceof Map) {
			return LinkedHashMap.class.getName();
		}
		return v instanceof Set ? LinkedHashSet.class.getName() : ArrayList.class.getName();
	}

	private static class Writer {
		private final XMLStreamWriter w;
		/**
		 * Identity, not equals: two equal but distinct objects are each written in full, and only
		 * the same instance becomes a reference.
		 */
		private final Map<Object, Integer> ids = new IdentityHashMap<>();

		Writer(XMLStreamWriter w) {
			this.w = w;
		}

		private void start(String tag, String name) throws XMLStreamException {
			w.writeStartElement(tag);
			if (name != null) {
				w.writeAttribute("n", name);
			}
		}

		private int register(Object v) throws XMLStreamException {
			// Ids run 1, 2, 3 in the order objects are first registered; this must be called right
			// after start() so the attribute goes on the element that is still open.
			int id = ids.size() + 1;
			ids.put(v, id);
			w.writeAttribute("id", String.valueOf(id));
			return id;
		}

		void value(String name, Object v) throws XMLStreamException {
			Class<?> c = v == null ? null : v.getClass();
			if (v == null || !c.isArray() && !(v instanceof Collection) && !(v instanceof Map) && !isSimple(c)
					&& !(v instanceof EObject) && isPlatform(c)) {
				start("null", name);
				w.writeEndElement();
				return;
			}
			if (isSimple(c)) {
				start("v", name);
				w.writeAttribute("t", typeName(c));
				// Dates are written as epoch milliseconds, enums by name() rather than toString,
				// and the rest by toString in the form parse reads back, for example Integer 42 as
				// "42".
				w.writeCharacters(v instanceof Date ? String.valueOf(((Date) v).getTime())
						: v instanceof Enum ? ((Enum<?>) v).name() : v.toString());
				w.writeEndElement();
				return;
			}
			// EObjects and simple values are never registered, so they are checked before the
			// reference lookup and are written again each time they appear.
			if (v instanceof EObject) {
				EObject eObject = (EObject) v;
				if (eObject.eResource() == null) {
					start("x", name);
					w.writeCData(toXmi(eObject));
				} else {
					start("e", name);
					w.writeAttribute("uri", EcoreUtil.getURI(eObject).toString());
				}
				w.writeEndElement();
				return;
			}
			Integer ref = ids.get(v);
			if (ref != null) {
				start("r", name);
				w.writeAttribute("ref", ref.toString());
				w.writeEndElement();
				return;
			}
			Persistable persistable = c.getAnnotation(Persistable.class);
			if (persistable != null) {
				start("p", name);
				w.writeAttribute("t", c.getName());
				// Registered before recursing, so a cycle that leads back to this entity becomes
				// an r element instead of endless recursion; the DPO written under it gets its own
				// id.
				register(v);
				// The DPO is the only child element, which is what the Reader's p case expects.
				value(null, toPersistableForm(persistable, v));
			} else if (c.isArray()) {
				start("a", name);
				w.writeAttribute("t", c.getName());
				register(v);
				for (int i = 0; i < Array.getLength(v); i++) {
					value(null, Array.get(v, i));
				}
			} else if (v instanceof Collection) {
				start("c", name);
				w.writeAttribute("t", collectionType(v));
				register(v);
				for (Object item : (Collection<?>) v) {
					value(null, item);
				}
			} else if (v instanceof Map) {
				start("m", name);
				w.writeAttribute("t", collectionType(v));
				register(v);
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) v).entrySet()) {
					// Keys and values alternate as siblings; the Reader reads them back in pairs.
					value(null, entry.getKey());
					value(null, entry.getValue());
				}
			} else {
				start("o", name);
				w.writeAttribute("t", c.getName());
				// Registered before its fields, so a field that points back to this object is
				// written as a reference.
				register(v);
				for (Field f : fields(c)) {
					try {
						value(f.getName(), f.get(v));
					} catch (IllegalAccessException e) {
						throw new XMLStreamException("Field " + f + " cannot be read", e);
					}
				}
			}
			w.writeEndElement();
		}

		private Object toPersistableForm(Persistable persistable, Object entity) throws XMLStreamException {
			try {
				Object dpo = instantiate(persistable.persistableForm());
				Method from = findMethod(dpo.getClass(), "from");
				Object filled = from.invoke(dpo, entity);
				// from() usually returns the filled DPO; if it returns null, the instance that was
				// created is used.
				return filled != null ? filled : dpo;
			} catch (ReflectiveOperationException e) {
				throw new XMLStreamException("Cannot build the persistable form of " + entity.getClass().getName(), e);
			}
		}
	}

	private static Method findMethod(Class<?> c, String name) throws NoSuchMethodException {
		for (Method m : c.getMethods()) {
			// from takes one argument and get takes none; this first pass skips bridge methods,
			// and the second pass accepts them if nothing else matched.
			if (m.getName().equals(name) && !m.isBridge() && m.getParameterCount() == (name.equals("from") ? 1 : 0)) {
				return m;
			}
		}
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == (name.equals("from") ? 1 : 0)) {
				return m;
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name);
	}

	/** the no-argument constructor, else an instance made without constructor as deserialization does */
	static Object instantiate(Class<?> c) throws ReflectiveOperationException {
		try {
			// getDeclaredConstructor finds a constructor of any visibility, and setAccessible lets
			// a private one be called.
			Constructor<?> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (NoSuchMethodException e) {
			// The fallback runs only Object's constructor, so none of the class's constructors or
			// field initialisers run and every field starts at its default until the Reader sets
			// it; ObservableEntity.getSupport, for example, recreates its transient support when
			// it finds it null.
			Class<?> factoryClass = ClassLoader.getPlatformClassLoader().loadClass("sun.reflect.ReflectionFactory");
			Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
			Constructor<?> constructor = (Constructor<?>) factoryClass
					.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
					.invoke(factory, c, Object.class.getDeclaredConstructor());
			return constructor.newInstance();
		}
	}

	/** an EMF object that no resource holds, written whole (its references to the library by URI) */
	private static String toXmi(EObject eObject) throws XMLStreamException {
		XMIResourceImpl resource = new XMIResourceImpl(INLINE_URI);
		// A copy is added, so the caller's object is not moved into this temporary resource.
		resource.getContents().add(EcoreUtil.copy(eObject));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// DISCARD drops references to objects that are in no resource, so only links into
			// resources, such as the library, stay as hrefs.
			resource.save(out, Map.of(XMLResource.OPTION_PROCESS_DANGLING_HREF,
					XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD));
		} catch (IOException e) {
			throw new XMLStreamException("Cannot write " + eObject.eClass().getName(), e);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static EObject fromXmi(String xmi) throws XMLStreamException {
		// Loading inside the library's resource set makes hrefs resolve to the library objects
		// already loaded there.
		ResourceSet resourceSet = libraryResourceSet();
		XMIResourceImpl resource = new XMIResourceImpl(INLINE_URI);
		resourceSet.getResources().add(resource);
		try {
			resource.load(new ByteArrayInputStream(xmi.getBytes(StandardCharsets.UTF_8)), resourceSet.getLoadOptions());
			EObject eObject = resource.getContents().isEmpty() ? null : resource.getContents().get(0);
			if (eObject != null) {
				// resolved now: once out of its resource it has no resource set to resolve with
				EcoreUtil.resolveAll(eObject);
			}
			// Clearing the contents detaches the object before it is returned; the finally block
			// takes the temporary resource out of the library set even when loading fails.
			resource.getContents().clear();
			return eObject;
		} catch (IOException e) {
			throw new XMLStreamException("Unreadable EMF object: " + e.getMessage(), e);
		} finally {
			resourceSet.getResources().remove(resource);
		}
	}

	/** the resource set of the library (ResourceManagers loads it in the same editing domain) */
	private static ResourceSet libraryResourceSet() {
		return UiInjectorProvider.getInjector().getInstance(EditingDomain.class).getResourceSet();
	}

	private static class Reader {
		private final XMLStreamReader r;
		/**
		 * Keyed by the id attribute exactly as written, "1", "2" and so on, which is also how r
		 * elements look objects up.
		 */
		private final Map<String, Object> objects = new HashMap<>();

		Reader(XMLStreamReader r) {
			this.r = r;
		}

		private Class<?> type() throws ClassNotFoundException {
			String name = r.getAttributeValue(null, "t");
			ClassLoader loader = XmlMapper.class.getClassLoader();
			// Loaded without running static initialisers; each tag then accepts only matching
			// classes, so an o element naming java.io.File is rejected.
			Class<?> c = Class.forName(name, false, loader);
			String tag = r.getLocalName();
			boolean allowed = tag.equals("v") ? isSimple(c)
					: tag.equals("a") ? c.isArray()
					: tag.equals("c") ? Collection.class.isAssignableFrom(c)
					: tag.equals("m") ? Map.class.isAssignableFrom(c)
					: !c.isArray() && !isPlatform(c);
			if (!allowed) {
				throw new ClassNotFoundException("Type not allowed for element " + tag + ": " + name);
			}
			return c;
		}

		/** reads the element the reader is on, and leaves the reader on its end */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Object value() throws XMLStreamException, ReflectiveOperationException {
			String tag = r.getLocalName();
			String id = r.getAttributeValue(null, "id");
			switch (tag) {
			case "null":
				// Moves to the end of the empty element, keeping the rule that value() leaves the
				// reader on the element's end.
				r.nextTag();
				return null;
			case "v": {
				Class<?> c = type();
				return parse(c, r.getElementText());
			}
			case "e": {
				URI uri = URI.createURI(r.getAttributeValue(null, "uri"));
				r.nextTag();
				// The true flag loads the library resource on demand if it is not loaded yet.
				return libraryResourceSet().getEObject(uri, true);
			}
			case "x": {
				return fromXmi(r.getElementText());
			}
			case "r": {
				Object o = objects.get(r.getAttributeValue(null, "ref"));
				r.nextTag();
				return o;
			}
			case "p": {
				// The first nextTag moves onto the DPO element and the second onto p's end tag;
				// the rebuilt entity is stored under p's id only once get() has returned.
				r.nextTag();
				Object dpo = value();
				r.nextTag();
				Object entity = dpo == null ? null : findMethod(dpo.getClass(), "get").invoke(dpo);
				objects.put(id, entity);
				return entity;
			}
			case "a": {
				Class<?> c = type();
				List<Object> items = new ArrayList<>();
				while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
					items.add(value());
				}
				// An array can only be created and registered after all its items are read,
				// because its length is not known until then; Array.set unboxes items for
				// primitive component types.
				Object array = Array.newInstance(c.getComponentType(), items.size());
				for (int i = 0; i < items.size(); i++) {
					Array.set(array, i, items.get(i));
				}
				objects.put(id, array);
				return array;
			}
			case "c": {
				Collection collection = (Collection) instantiate(type());
				// Registered before its items are read, so items that refer back to the collection
				// resolve.
				objects.put(id, collection);
				while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
					collection.add(value());
				}
				return collection;
			}
			case "m": {
				Map map = (Map) instantiate(type());
				objects.put(id, map);
				while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
					Object key = value();
					// After the key is read, nextTag moves from its end onto the value element.
					r.nextTag();
					map.put(key, value());
				}
				return map;
			}
			case "o": {
				Class<?> c = type();
				Object o = instantiate(c);
				objects.put(id, o);
				Map<String, Field> byName = new HashMap<>();
				for (Field f : fields(c)) {
					// fields() lists subclass fields first, so when a subclass field has the same
					// name as a superclass field, the subclass field wins.
					byName.putIfAbsent(f.getName(), f);
				}
				while (r.nextTag() == XMLStreamConstants.START_ELEMENT) {
					// An element with an unknown name is still read by value(), which keeps the
					// reader in step, and then dropped.
					Field f = byName.get(r.getAttributeValue(null, "n"));
					Object v = value();
					// A null is not set on a primitive field, which keeps its default of 0 or
					// false.
					if (f != null && (v != null || !f.getType().isPrimitive())) {
						f.set(o, v);
					}
				}
				return o;
			}
			default:
				throw new XMLStreamException("Unknown element " + tag, r.getLocation());
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static Object parse(Class<?> c, String text) {
			if (c == String.class) {
				return text;
			} else if (c.isEnum()) {
				return Enum.valueOf((Class<Enum>) c, text);
			} else if (c == Boolean.class) {
				return Boolean.valueOf(text);
			} else if (c == Character.class) {
				// Empty text reads as a null Character.
				return text.isEmpty() ? null : text.charAt(0);
			} else if (c == Integer.class) {
				return Integer.valueOf(text);
			} else if (c == Long.class) {
				return Long.valueOf(text);
			} else if (c == Float.class) {
				return Float.valueOf(text);
			} else if (c == Double.class) {
				return Double.valueOf(text);
			} else if (c == Short.class) {
				return Short.valueOf(text);
			} else if (c == Byte.class) {
				return Byte.valueOf(text);
			} else if (c == BigDecimal.class) {
				return new BigDecimal(text);
			} else if (c == BigInteger.class) {
				return new BigInteger(text);
			} else if (c == UUID.class) {
				return UUID.fromString(text);
			} else if (c == Date.class) {
				return new Date(Long.parseLong(text));
			} else if (c == LocalDate.class) {
				return LocalDate.parse(text);
			} else if (c == LocalDateTime.class) {
				return LocalDateTime.parse(text);
			}
			throw new IllegalArgumentException("Not a simple value type: " + c.getName());
		}
	}
}
