/*
 * Feeds quincaillerie articles into ArticleTablePanel through a structured content provider that
 * accepts a single family, a group of families, a QuincaillerieGroup, or any EList. Families are
 * flattened recursively into one array, while the other two inputs are returned as they are.
 */
package dressing.ui.stock;

import java.util.ArrayList;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.widgets.Composite;

import param.ArticleFamily;
import param.ArticleFamilyGroup;
import param.BaseObject;
import param.QuincaillerieGroup;

public class QuincailleriesTablePanel extends ArticleTablePanel {
	
	public QuincailleriesTablePanel(Composite parent, int style) {
		super(parent, style);
	}
	
	@Override
	protected IContentProvider createContentProvider() {
		return new QuincaillerieContentProvider();
	}
	
	static class QuincaillerieContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
		    // Input of any other type, including null, falls through and yields an empty array.
		    ArrayList<BaseObject> articles = new ArrayList<>();

		    if (inputElement instanceof ArticleFamily) {
		        collect((ArticleFamily) inputElement, articles);
		    } else if (inputElement instanceof ArticleFamilyGroup) {
		        for (ArticleFamily family : ((ArticleFamilyGroup) inputElement).getFamilles()) {
		            collect(family, articles);
		        }
		    } else if (inputElement instanceof QuincaillerieGroup) {
		        // These two branches return the list contents directly without walking any
		        // families, and an EList is returned whatever its element type.
		        return ((QuincaillerieGroup) inputElement).getQuincailleries().toArray();
		    } else if (inputElement instanceof EList) {
		        return ((EList<?>) inputElement).toArray();
		    }

		    return articles.toArray();
		}
		
		// a recursive method for querying components in all families and subfamilies 
		private void collect(ArticleFamily family, ArrayList<BaseObject> out) {
		    if (family == null) {
		        return;
		    }
		    if (family.getQuincailleries() != null) {
		        out.addAll(family.getQuincailleries());
		    }
		    if (family.getFamilies() != null) {
		        for (ArticleFamily sub : family.getFamilies()) {
		            collect(sub, out);
		        }
		    }
		}
		
	}
	
}
