/*
 * Opens the stock list window got from StockListWidow.getInstance with the active shell; the
 * command is always enabled.
 */
package dressing.handlers;

import dressing.ui.stock.StockListWidow;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class listStockEditorHandler {

	@Execute
	public void execute(Shell shell) {
		StockListWidow.getInstance(shell).open();
	}

	@CanExecute
	public boolean check() {
		return true;
	}
}
