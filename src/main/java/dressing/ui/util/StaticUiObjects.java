package dressing.ui.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.eclipse.swt.graphics.Color;

/** Shared formats and colours of the lists and reports. */
public class StaticUiObjects {

	private static final DecimalFormatSymbols FR = DecimalFormatSymbols.getInstance(Locale.FRANCE);

	/** Amounts in dinars: three decimals (millimes). */
	public static final DecimalFormat decimalMoneyFormat = new DecimalFormat("#,##0.000", FR);
	public static final DecimalFormat decimalMoneyTotalFormat = new DecimalFormat("#,##0.000", FR);
	public static final DecimalFormat decimalPOURCENTFormat = new DecimalFormat("0.##", FR);
	/** Measures with three decimals, comma separated (callers swap it for a point where needed). */
	public static final DecimalFormat decimalCotation3Format = new DecimalFormat("0.000", FR);

	public static final Color SYSTEM_MATERIAL_LIST_BACKGROUND_COLOR = new Color(255, 250, 205);
	public static final Color ACCESSOIRES_LIST_BACKGROUND_COLOR = new Color(230, 242, 255);
	public static final Color QUINCAILLERIE_LIST_BACKGROUND_COLOR = new Color(235, 250, 235);

	private static final String[] MATERIAL_COLUMNS = { "Nom", "Epaisseur", "Fabricant" };

	/** Headers of the material drop-down tables (texts given by SingleImageItemLabelProvider). */
	public static String[] getMaterialColumns() {
		return MATERIAL_COLUMNS.clone();
	}

	/** Index of an element in the cutting/G-code files: E01 for a cabinet, F01 for a false front. */
	public static String generateGCodeelementIndex(int sceneIndex, boolean isElement) {
		return (isElement ? "E" : "F") + String.format("%02d", sceneIndex);
	}
}
