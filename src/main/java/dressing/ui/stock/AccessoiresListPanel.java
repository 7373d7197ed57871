/*
 * Shows accessories in a table and handles view, add, modify and delete for them by opening
 * AccessoireEditorWindow with a numeric mode (1 create, 3 edit, 4 view). Add builds a draft from
 * the selected template, or a blank accessory if there is none. The table refreshes only when the
 * editor returns OK; a cancelled draft is detached from its family. Delete asks for confirmation,
 * unlinks each accessory from its family and from the global accessory group, saves three
 * resources once, then refreshes.
 */
package dressing.ui.stock;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.editorWindows.AccessoireEditorWindow;

import java.util.List;
import java.util.UUID;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import param.Accessoire;
import param.AccessoireGroup;
import param.Article;
import param.ArticleFamily;
import param.ParamFactory;
import param.QuincaillerieGroup;

public class AccessoiresListPanel extends ArticleListPanel {

	public AccessoiresListPanel(Composite parent) {
		super(parent);
	}
	
	@Override
	protected ArticleTablePanel createTablePanel(Composite parent) {
		return new AccessoiresTablePanel(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
	}
	
	@Override
	protected Article prepareNewArticle(Article template) {
		if (template instanceof Accessoire accTemplate) {
			// The copy gets the template's family set explicitly and a fresh random model id, so
			// it never shares the template's id.
			Accessoire newAccessoire = EcoreUtil.copy(accTemplate);
			newAccessoire.setParentFamily(accTemplate.getParentFamily());
			newAccessoire.setModelId(UUID.randomUUID());
			return newAccessoire;
		}
		Accessoire newAccessoire = ParamFactory.eINSTANCE.createAccessoire();
		newAccessoire.setName("");
		newAccessoire.setModelId(UUID.randomUUID());
		return newAccessoire;
	}
	
	@Override
	protected void cleanUpCancelledArticle(Article article) {
		if (article instanceof Accessoire) {
			 ((Accessoire) article).setParentFamily(null);
		}
	}
	
	@Override
	protected void onView(Article selected) {
		// 4 = view mode
		new AccessoireEditorWindow(getShell(), 4, (Accessoire) selected).open();
	}

	@Override
	protected void onAdd(Article template) {
		Article article = prepareNewArticle(template);
        // Defensive check; prepareNewArticle as written never returns null.
        if (article == null) return;

        // 1 = create mode
        int ret = new AccessoireEditorWindow(
                getShell(), 1, (Accessoire) article
        ).open();

        if (ret == Window.OK) {
            tablePanel.refresh();
        } else {
            cleanUpCancelledArticle(article);
        }
	}
	
	@Override
	protected void onModify(Article selected) {
		// 3 = edit mode
		int ret = new AccessoireEditorWindow(getShell(), 3, (Accessoire) selected).open();
	    if (ret == Window.OK) {
	    	tablePanel.refresh();
	    }
	}
	
	@Override
	protected void onDelete(List<Article> selected) {
		if (selected.isEmpty()) return;

		boolean confirmed = ArticleService.openDeleteArticlesConfirmDialog(
		        selected, "l'accessoire", "Accessoires", getShell());
		if (!confirmed) return;

		ResourceManagers rm = ResourceManagers.getIntance();
		AccessoireGroup group = rm.getAccessoireGroup();
		QuincaillerieGroup qGrp = rm.getQuincailleriesGroup();

		for (Article art : selected) {
		    if (!(art instanceof Accessoire)) continue;

		    // Accessories with no parent family are skipped entirely: their image is not checked
		    // and they stay in the group.
		    ArticleFamily family = ((Accessoire) art).getParentFamily();
		    if (family == null) continue;

		    // Runs while the article is still in both lists, before the removals below.
		    ArticleService.deleteImageIfUnused(art, group, qGrp);

		    family.getAccessoires().remove(art);
		    group.getAccessoires().remove(art);
		}

		// Saved once after the loop, not per article.
		rm.saveAccessoireGroup();
		rm.saveApplication();
		rm.saveLibraryResource();

		tablePanel.refresh();
	}
}
