/*
 * SWT drag-and-drop transfer that carries palette items as numbers instead of their content.
 * toBytes() writes a count, then one long per item, and gives each item a number from a shared
 * counter the first time it is sent. fromBytes() looks those numbers back up in the same map. The
 * map has weak keys, so an item no longer referenced elsewhere can drop out, and its number then
 * no longer resolves.
 */
package dressing.ui.palette;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfert SWT des elements de la palette (glisser-deposer vers la vue 3D).
 * Les elements restent dans la meme JVM : on transfere leur numero et on les retrouve a la reception.
 */
public class PaletteItemTransferType extends ByteArrayTransfer {

	private static final String TYPE_NAME = "zaldalix-palette-item";
	/**
	 * Registers the type name with SWT once, when the class loads; native data is matched on this
	 * id.
	 */
	private static final int TYPE_ID = registerType(TYPE_NAME);
	private static final PaletteItemTransferType instance = new PaletteItemTransferType();

	private static final AtomicLong counter = new AtomicLong();
	private static final Map<PaletteItem, Long> ids = new WeakHashMap<>();

	private PaletteItemTransferType() {
	}

	public static PaletteItemTransferType getInstance() {
		return instance;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	@Override
	protected boolean validate(Object object) {
		// Accepts only a PaletteItem array with no null entries; an empty array passes.
		if (!(object instanceof PaletteItem[]))
			return false;
		for (PaletteItem item : (PaletteItem[]) object)
			if (item == null)
				return false;
		return true;
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		// Invalid data or an unsupported type writes nothing.
		if (!validate(object) || !isSupportedType(transferData))
			return;
		super.javaToNative(toBytes((PaletteItem[]) object), transferData);
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		if (!isSupportedType(transferData))
			return null;
		return fromBytes((byte[]) super.nativeToJava(transferData));
	}

	static byte[] toBytes(PaletteItem[] items) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(items.length);
			synchronized (ids) {
				for (PaletteItem item : items) {
					// An item keeps its number across drags: the first item ever sent gets 1 and
					// is sent as 1 again later.
					Long id = ids.computeIfAbsent(item, i -> counter.incrementAndGet());
					out.writeLong(id);
				}
			}
		} catch (IOException e) {
			return null;
		}
		return bytes.toByteArray();
	}

	static PaletteItem[] fromBytes(byte[] bytes) {
		if (bytes == null)
			return null;
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			// Byte layout is a 4-byte count followed by 8 bytes per item, so two items take 20
			// bytes.
			int n = in.readInt();
			PaletteItem[] items = new PaletteItem[n];
			synchronized (ids) {
				for (int i = 0; i < n; i++) {
					long id = in.readLong();
					// Scans the whole map for each id; comparing the Long to a long unboxes it, so
					// the values compare by number.
					for (Map.Entry<PaletteItem, Long> entry : ids.entrySet())
						if (entry.getValue() == id)
							items[i] = entry.getKey();
					// Any unknown number makes the whole drop fail with null instead of returning
					// a partial array.
					if (items[i] == null)
						return null;
				}
			}
			return items;
		} catch (IOException e) {
			// A truncated or malformed byte array ends here as null.
			return null;
		}
	}
}
