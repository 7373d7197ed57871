/*
 * Binds a price field to an article the way the article windows do, and checks parsing, formatting
 * and the refusal of bad input. It then checks the French price-in-words converter and the
 * leading-zero cleaner of the number field factory.
 */
package dressing.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import dressing.ui.DoubleTextFieldFactory;
import param.Accessoire;
import param.ParamFactory;

/** The price field of the article windows: a Text bound to the article's price as ArticleEditorWindow binds it. */
class ConvertersTest {

	@Test
	void priceFieldParsesFormatsAndRefusesMalformedNumbers() {
		Display display = Display.getDefault();
		// The binding needs a default realm on the display thread, and the shell is disposed even
		// when a check fails.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			Shell shell = new Shell(display);
			try {
				Accessoire article = ParamFactory.eINSTANCE.createAccessoire();
				article.setPrix(12.0);
				Text txtPrice = DoubleTextFieldFactory.createDoubleTextField(shell, SWT.BORDER);
				DataBindingContext context = new DataBindingContext();
				// Widget-to-model updates go through DoubleToStringConvertor, and model-to-widget
				// updates go through NumericConvertor.
				UpdateValueStrategy toModel = new UpdateValueStrategy();
				toModel.setConverter(new DoubleToStringConvertor());
				UpdateValueStrategy toWidget = new UpdateValueStrategy();
				toWidget.setConverter(new NumericConvertor());
				Binding binding = context.bindValue(WidgetProperties.text(SWT.Modify).observe(txtPrice),
						BeanProperties.value("prix").observe(article), toModel, toWidget);
				// Binding copies the model into the field first: 12.0 shows as 12.
				assertEquals("12", txtPrice.getText());

				// A comma is accepted as the decimal separator and reaches the model as 12.75.
				txtPrice.setText("12,75");
				assertEquals(12.75, article.getPrix(), 1e-9);

				// the field refuses a letter typed in it
				txtPrice.insert("x");
				assertEquals("12,75", txtPrice.getText());

				// a number still being typed ("-") reaches the binding but leaves the price as it was
				txtPrice.setText("-");
				assertEquals(12.75, article.getPrix(), 1e-9);
				// The binding's validation status is not OK while the text is not a number.
				assertFalse(((org.eclipse.core.runtime.IStatus) binding.getValidationStatus().getValue()).isOK());

				article.setPrix(1500.5);
				// updateTargets pushes the model value to the field, where it shows with a point:
				// 1500.5.
				context.updateTargets();
				assertEquals("1500.5", txtPrice.getText());
				context.dispose();
			} finally {
				shell.dispose();
			}
		});
	}

	@Test
	void priceInWords() {
		// With true the amount is read in dinars and millimes: the .5 of 1234.5 becomes five
		// hundred millimes.
		assertEquals("mille deux cent trente-quatre dinars et cinq cents millimes",
				PriceToTextConverter.convertPriceToText(1234.5, true));
		assertEquals("quatre-vingt-onze mille deux cents dinars", PriceToTextConverter.convertPriceToText(91200, true));
		assertEquals("soixante et onze virgule quatre-vingts", PriceToTextConverter.convertPriceToText(71.08, false));
	}

	@Test
	void cleanLeadingZerosKeepsTheValue() {
		// Leading zeros are dropped and trailing ones kept, an all-zero input keeps one zero, and
		// a leading comma becomes 0 with a point.
		assertEquals("7.50", DoubleTextFieldFactory.cleanLeadingZeros("007.50"));
		assertEquals("0", DoubleTextFieldFactory.cleanLeadingZeros("000"));
		assertEquals("0.5", DoubleTextFieldFactory.cleanLeadingZeros(",5"));
	}
}
