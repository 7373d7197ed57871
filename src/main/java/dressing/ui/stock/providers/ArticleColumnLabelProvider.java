/*
 * Colors table rows by article kind: Accessoire and Quincaillerie elements get their own
 * background colors from StaticUiObjects, and every other element keeps the default background.
 */
package dressing.ui.stock.providers;

import dressing.ui.util.StaticUiObjects;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import param.Accessoire;
import param.Quincaillerie;

public class ArticleColumnLabelProvider extends ColumnLabelProvider
{
	@Override
	public Color getBackground(Object element)
	{
		if(element instanceof Accessoire)
			return StaticUiObjects.ACCESSOIRES_LIST_BACKGROUND_COLOR;
		else if(element instanceof Quincaillerie)
			return StaticUiObjects.QUINCAILLERIE_LIST_BACKGROUND_COLOR;
		return super.getBackground(element);
	}
}
