package dressing.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** Text fields that take only a decimal number. */
public class DoubleTextFieldFactory {

	/** A text field that refuses any key that would not leave a (partial) decimal number. */
	public static Text createDoubleTextField(Composite parent, int style) {
		Text text = new Text(parent, style);
		text.addListener(SWT.Verify, e -> {
			String current = text.getText();
			String result = current.substring(0, e.start) + e.text + current.substring(e.end);
			e.doit = isPartialDouble(result);
		});
		return text;
	}

	/** True for a text that is, or may become by typing on, a decimal number: "", "-", "12.", "3,5". */
	static boolean isPartialDouble(String text) {
		return text.matches("-?\\d*([.,]\\d*)?");
	}

	/** "007.50" -> "7.50", "000" -> "0", "-05" -> "-5", "" -> "0". */
	public static String cleanLeadingZeros(String text) {
		if (text == null || text.isEmpty()) {
			return "0";
		}
		boolean negative = text.startsWith("-");
		String digits = negative ? text.substring(1) : text;
		int i = 0;
		while (i < digits.length() - 1 && digits.charAt(i) == '0' && Character.isDigit(digits.charAt(i + 1))) {
			i++;
		}
		digits = digits.substring(i).replace(',', '.');
		if (digits.isEmpty() || digits.startsWith(".")) {
			digits = "0" + digits;
		}
		return negative ? "-" + digits : digits;
	}
}
