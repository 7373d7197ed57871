/*
 * Replaces the inherited price text with the article's sale price, keeping the same fallbacks for
 * other elements.
 */
package dressing.ui.stock.providers;

import param.Article;

public class ArticleSalePriceLabelProvider extends ArticlePriceLabelProvider
{
	@Override
	public String getText(Object element)
	{
		if(element instanceof Article)
			return ""+((Article)element).getSalePrice();
		return element == null? "": element.toString();
	}
}
