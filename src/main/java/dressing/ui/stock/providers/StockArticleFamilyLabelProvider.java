/*
 * Labels Accessoire and Quincaillerie rows with the full path of their family; other elements, and
 * rows without a family, show an empty string.
 */
package dressing.ui.stock.providers;

import param.Accessoire;
import param.ArticleFamily;
import param.Quincaillerie;

/** The article's family with its parent families: "Parent\Famille". */
public class StockArticleFamilyLabelProvider extends ArticleColumnLabelProvider
{
	@Override
	public String getText(Object element)
	{
		ArticleFamily family = null;
		if(element instanceof Accessoire)
			family = ((Accessoire)element).getParentFamily();
		else if(element instanceof Quincaillerie)
			family = ((Quincaillerie)element).getParentFamily();
		if(family == null)
			return "";
		String name = family.getName();
		// Prepends each ancestor up to the root, so family C under B under A reads A\B\C.
		for(ArticleFamily parent = family.getParentFamily(); parent != null; parent = parent.getParentFamily())
			name = parent.getName() + "\\" + name;
		return name;
	}
}
