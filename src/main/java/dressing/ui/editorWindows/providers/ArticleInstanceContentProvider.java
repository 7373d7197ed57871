/*
 * Supplies rows to a JFace structured viewer. Arrays and collections are passed through as they
 * are, while an ArticleFamily or ArticleFamilyGroup is walked depth-first to gather either the
 * getAccessoires or the getQuincailleries items of each family, depending on the flag fixed at
 * construction. One list and one seen set are shared across the whole walk, so an item reached
 * through several families appears once, in first-visit order.
 */
package dressing.ui.editorWindows.providers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;

import param.ArticleFamily;
import param.ArticleFamilyGroup;
import param.BaseObject;

public class ArticleInstanceContentProvider implements IStructuredContentProvider {

  private boolean isAccessoire = true;
  public ArticleInstanceContentProvider(boolean isAccessoire) {
    this.isAccessoire=isAccessoire;
  }

  public Object[] getElements(Object inputElement) {
    if(inputElement instanceof Object[]) {
      return (Object[]) inputElement;
    }
    if (inputElement instanceof Collection<?>) {
      return ((Collection<?>) inputElement).toArray();
    }
    // These are built fresh on each call, so duplicates are removed only within one input, not
    // across calls.
    ArrayList<BaseObject> articles = new ArrayList<BaseObject>();
    Set<BaseObject> seen = new HashSet<>();
    if (inputElement instanceof ArticleFamily) {
      collectArticles((ArticleFamily) inputElement, articles,seen);
      return articles.toArray();
    }else if (inputElement instanceof ArticleFamilyGroup) {
      ArticleFamilyGroup group = (ArticleFamilyGroup) inputElement;
      if (group.getFamilles() != null) {
        for (ArticleFamily sub_family : group.getFamilles()) {
          collectArticles(sub_family, articles,seen);
        }
      }
      return articles.toArray();
    }
    // Any other input, including null, yields an empty array rather than null.
    return new Object[0];
  }

  public void collectArticles(ArticleFamily family, List<BaseObject> articles, Set<BaseObject> seen) {
    if (family == null)
      return;
    if (isAccessoire && family.getAccessoires() != null){
      for(BaseObject obj :  family.getAccessoires()){
        if (!seen.contains(obj)) {
          seen.add(obj);
          articles.add(obj);
        }
      }
    }
    // The flag is either true or false, so each family contributes exactly one of its two lists.
    if ( !isAccessoire && family.getQuincailleries() != null){
      for(BaseObject obj :  family.getQuincailleries()){
        if (!seen.contains(obj)) {
          seen.add(obj);
          articles.add(obj);
        }
      }
    }
    if (family.getFamilies() != null) {
      for (ArticleFamily sub : family.getFamilies()) {
        collectArticles(sub, articles,seen);
      }
    }
  }
}
