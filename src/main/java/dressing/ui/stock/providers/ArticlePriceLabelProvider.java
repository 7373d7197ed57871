/*
 * Shows an Article's price as text; other elements use toString, and null shows empty.
 */
package dressing.ui.stock.providers;

import param.Article;

public class ArticlePriceLabelProvider extends ArticleColumnLabelProvider
{
	@Override
	public String getText(Object element)
	{
		if(element instanceof Article)
			return ""+((Article)element).getPrix();
		return element == null? "": element.toString();
	}
}
