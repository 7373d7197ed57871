package dressing.ui.util;

import org.eclipse.core.databinding.conversion.IConverter;

/**
 * Text of a number field to its value (the field-to-model converter of the editor windows): accepts a comma or a point as decimal separator, an empty
 * field gives 0; anything else is refused with a NumberFormatException, so the binding leaves the
 * model unchanged and the window's check() reports the field.
 */
public class DoubleToStringConvertor implements IConverter<Object, Object> {

	@Override
	public Object getFromType() {
		return String.class;
	}

	@Override
	public Object getToType() {
		return Double.class;
	}

	@Override
	public Object convert(Object fromObject) {
		String text = fromObject == null ? "" : fromObject.toString().trim().replace(',', '.');
		if (text.isEmpty()) {
			return 0.0;
		}
		return Double.valueOf(text);
	}
}
