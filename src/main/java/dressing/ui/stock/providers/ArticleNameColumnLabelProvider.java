/*
 * Column text for an Article is its name; any other element shows its toString, and null shows an
 * empty string.
 */
package dressing.ui.stock.providers;

import param.Article;

public class ArticleNameColumnLabelProvider extends ArticleColumnLabelProvider
{
	@Override
	public String getText(Object element)
	{
		if(element instanceof Article)
			return ((Article)element).getName();
		return element == null? "": element.toString();
	}
}
