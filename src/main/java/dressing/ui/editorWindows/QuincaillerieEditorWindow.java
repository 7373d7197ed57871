/*
 * Specialises the generic article editor for Quincaillerie items, which have no extra fields. On
 * save it takes the parent family from the inherited family combo, appends the item to the global
 * hardware group only in update mode 1, and then saves that group.
 */
package dressing.ui.editorWindows;

import dressing.config.persistence.ResourceManagers;

import org.eclipse.swt.widgets.Shell;

import param.Article;
import param.ArticleFamily;
import param.Quincaillerie;

public class QuincaillerieEditorWindow extends ArticleEditorWindow {
	
	/**
	 * Keeps the typed reference so saving can call Quincaillerie setters without casting the base
	 * class's article.
	 */
	private final Quincaillerie quincaillerie;

	public QuincaillerieEditorWindow(Shell parentShell, int update, Quincaillerie quincaillerie) {
		super(parentShell, update, quincaillerie);
        this.quincaillerie = quincaillerie;
	}

    @Override
    protected String getWindowTitle() {
        return "du Quincaillerie";
    }

    @Override
    protected void createSpecificFields() {
        /* Les Quincailleries n'ont pas champs spécifiques */
    }

    @Override
    protected void saveArticle() {
        // 1. Récupérer la famille depuis la ComboViewer
        quincaillerie.setParentFamily((ArticleFamily) comboViewerParentFamily.getStructuredSelection().getFirstElement());
        
        // 2. Mettre à jour la liste si c'est une création
        if (getUpdateMode() == 1) {
            ResourceManagers.getIntance().getQuincailleriesGroup().getQuincailleries().add(quincaillerie);
        }
        
        // 3. Sauvegarder
        ResourceManagers.getIntance().saveQuincaillerieGroup();
    }

    @Override
    protected void cancelSpecificFields() {
        // Pas de réversion nécessaire
    }

    @Override
    protected ArticleFamily getParentFamily(Article article) {
        // Any other article type yields no family.
        if (article instanceof Quincaillerie) {
            return ((Quincaillerie) article).getParentFamily();
        }
        return null;
    }
}
