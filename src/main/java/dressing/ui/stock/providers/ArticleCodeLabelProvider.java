/*
 * Shows an Article's code as cell text; other elements use toString, and null shows empty.
 */
package dressing.ui.stock.providers;

import param.Article;

public class ArticleCodeLabelProvider extends ArticleColumnLabelProvider
{
	@Override
	public String getText(Object element)
	{
		if(element instanceof Article)
			return ((Article)element).getCode();
		return element == null? "": element.toString();
	}
}
