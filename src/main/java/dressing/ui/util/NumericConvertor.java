package dressing.ui.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.eclipse.core.databinding.conversion.IConverter;

/** Value of a number field to its text (the model-to-field converter of the editor windows): point as separator, no useless zeros (12 , 12.5). */
public class NumericConvertor implements IConverter<Object, Object> {

	private final DecimalFormat format = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT));

	@Override
	public Object getFromType() {
		return Double.class;
	}

	@Override
	public Object getToType() {
		return String.class;
	}

	@Override
	public Object convert(Object fromObject) {
		if (!(fromObject instanceof Number)) {
			return "";
		}
		return format.format(((Number) fromObject).doubleValue());
	}
}
