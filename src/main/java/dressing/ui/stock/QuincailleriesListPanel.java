/*
 * Lists quincailleries in a table and routes view, add, modify and delete actions through
 * QuincaillerieEditorWindow. Adding builds a new article from the selected template or from
 * scratch, then opens the editor. On any result other than OK, it detaches that article from its
 * parent family. Adding and modifying refresh the table only after the editor returns OK. Deleting
 * removes each confirmed quincaillerie from its family and from the shared quincaillerie group,
 * then saves three resources and refreshes.
 */
package dressing.ui.stock;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.editorWindows.QuincaillerieEditorWindow;

import java.util.List;
import java.util.UUID;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import param.AccessoireGroup;
import param.Article;
import param.ArticleFamily;
import param.ParamFactory;
import param.Quincaillerie;
import param.QuincaillerieGroup;

public class QuincailleriesListPanel extends ArticleListPanel {

    public QuincailleriesListPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected ArticleTablePanel createTablePanel(Composite parent) {
        return new QuincailleriesTablePanel(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
    }

    @Override
    protected Article prepareNewArticle(Article template) {
        // A template that is not a Quincaillerie, including null, falls through to a blank article
        // with an empty name.
        if (template instanceof Quincaillerie) {
        	// The copy gets the template's parent family set explicitly and a new random model id,
        	// so it keeps the family without sharing the template's id.
        	Quincaillerie copy = EcoreUtil.copy((Quincaillerie) template);
            copy.setParentFamily(((Quincaillerie)template).getParentFamily());
            copy.setModelId(UUID.randomUUID());
            return copy;
        }
        
        Quincaillerie blank = ParamFactory.eINSTANCE.createQuincaillerie();
        blank.setName("");
        blank.setModelId(UUID.randomUUID());
        return blank;
    }

    @Override
    protected void cleanUpCancelledArticle(Article article) {
        if (article instanceof Quincaillerie) {
            ((Quincaillerie) article).setParentFamily(null);
        }
    }

    @Override
    protected void onView(Article selected) {
        new QuincaillerieEditorWindow(
                getShell(),
                4,
                (Quincaillerie) selected
            ).open();
    }

    @Override
    protected void onAdd(Article template) {
        Article newArticle = prepareNewArticle(template);
        if (newArticle == null) {
            return;
        }
        
        int ret = new QuincaillerieEditorWindow(
                getShell(),
                1,
                (Quincaillerie) newArticle
            ).open();

        if (ret == Window.OK) {
            tablePanel.refresh();
        } else {
            // A cancelled add leaves no link behind: a copied template was given a parent family,
            // and it is cleared here.
            cleanUpCancelledArticle(newArticle);
        }
    }

    @Override
    protected void onModify(Article selected) {
        int ret = new QuincaillerieEditorWindow(
                getShell(),
                3,
                (Quincaillerie) selected
            ).open();

        if (ret == Window.OK) {
            tablePanel.refresh();
        }
    }

    @Override
    protected void onDelete(List<Article> selected) {
        if (selected.isEmpty()) {
            return;
        }

        boolean confirmed = ArticleService.openDeleteArticlesConfirmDialog(
        		selected, "la quincaillerie", "Quincailleries", getShell());
        if (!confirmed) {
            return;
        }

        ResourceManagers rm = ResourceManagers.getIntance();
        AccessoireGroup accessoiresGroup = rm.getAccessoireGroup();
        QuincaillerieGroup qGrp = rm.getQuincailleriesGroup();

        for (Article art : selected) {
            // Items with no parent family are skipped entirely, so they stay in the quincaillerie
            // group and keep their image.
            if (!(art instanceof Quincaillerie)) continue;

            ArticleFamily family = ((Quincaillerie) art).getParentFamily();
            if (family == null) {
                continue;
            }

            // This runs while the article is still in both its family and the group.
            ArticleService.deleteImageIfUnused(art, accessoiresGroup, qGrp);

            family.getQuincailleries().remove(art);
            qGrp.getQuincailleries().remove(art);
        }

        // Saving happens once after the loop, even when every selected item was skipped.
        rm.saveQuincaillerieGroup();
        rm.saveApplication();
        rm.saveLibraryResource();
        tablePanel.refresh();
    }

}
