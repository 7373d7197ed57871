/*
 * Edits the name, code and parent of one article family and moves it in the family tree to match.
 * The parent combo lists a no-parent entry, then the families of the library's group depth first,
 * leaving out the edited family and its sub-families, each labelled with its full path. On finish
 * the name and code are written, the family is placed under the chosen parent or at the group's
 * top level, and the application and library resources are saved.
 */
package dressing.ui.editorWindows;

import dressing.config.persistence.ResourceManagers;
import dressing.ui.util.EditorWindow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.ArticleFamily;
import param.ArticleFamilyGroup;

/**
 * Editeur d'une famille d'articles : nom, code et famille parente. Enregistre la bibliothèque.
 */
public class ArticleFamilyEditorWindow extends EditorWindow {

	/**
	 * Placeholder shown first in the parent combo; terminer treats any selection that is not an
	 * ArticleFamily, this one included, as no parent.
	 */
	private static final String NO_PARENT = "(Aucune)";

	private final ArticleFamily family;
	private Text txtName;
	private Text txtCode;
	private ComboViewer comboViewerParentFamily;

	public ArticleFamilyEditorWindow(Shell parentShell, int update, ArticleFamily family) {
		super(parentShell, update);
		this.family = family;
		setTitle("Editeur Famille d'articles");
	}

	@Override
	protected Composite createClientArea(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(2, false));
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new Label(root, SWT.NONE).setText("Nom");
		txtName = new Text(root, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtName.setText(family.getName() != null ? family.getName() : "");

		new Label(root, SWT.NONE).setText("Code");
		txtCode = new Text(root, SWT.BORDER);
		txtCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtCode.setText(family.getCode() != null ? family.getCode() : "");

		new Label(root, SWT.NONE).setText("Famille parente");
		comboViewerParentFamily = new ComboViewer(root, SWT.READ_ONLY);
		comboViewerParentFamily.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboViewerParentFamily.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ArticleFamily) {
					ArticleFamily articleFamily = (ArticleFamily) element;
					String n = articleFamily.getName();
					// The label climbs the parent chain and puts each ancestor in front with a
					// backslash: a family B under A, which has no parent, is shown as A\B.
					while (articleFamily.getParentFamily() != null) {
						articleFamily = articleFamily.getParentFamily();
						n = articleFamily.getName() + "\\" + n;
					}
					return n;
				}
				return super.getText(element);
			}
		});
		comboViewerParentFamily.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				List<Object> families = new ArrayList<>();
				families.add(NO_PARENT);
				if (inputElement instanceof ArticleFamilyGroup) {
					for (ArticleFamily fa : ((ArticleFamilyGroup) inputElement).getFamilles()) {
						collect(fa, families);
					}
				}
				return families.toArray();
			}

			// a family cannot be placed under itself or one of its sub-families
			private void collect(ArticleFamily fa, List<Object> families) {
				// The comparison is by identity, and returning before the loop also leaves out
				// every family below the edited one, since its children are never visited.
				if (fa == family)
					return;
				families.add(fa);
				for (ArticleFamily elem : fa.getFamilies()) {
					collect(elem, families);
				}
			}
		});
		comboViewerParentFamily.setInput(getFamilyGroup());
		// A family with no parent preselects the placeholder entry.
		Object parentFamily = family.getParentFamily() != null ? family.getParentFamily() : NO_PARENT;
		comboViewerParentFamily.setSelection(new StructuredSelection(parentFamily));

		parent.requestLayout();
		return root;
	}

	private ArticleFamilyGroup getFamilyGroup() {
		return ResourceManagers.getIntance().getApplication().getArticleFamilies();
	}

	@Override
	public boolean check() {
		errorExist = false;
		errorMessage = "";
		// Only the name is required; an empty code is accepted and saved as an empty string.
		if (txtName.getText().trim().isEmpty()) {
			errorExist = true;
			errorMessage = "Le nom est obligatoire";
		}
		return !errorExist;
	}

	@Override
	public boolean terminer() {
		// Nothing is written when the base class refuses to finish.
		if (!super.terminer())
			return false;
		family.setName(txtName.getText().trim());
		family.setCode(txtCode.getText().trim());
		Object sel = comboViewerParentFamily.getStructuredSelection().getFirstElement();
		// The placeholder, or no selection at all, gives null and so a top-level family.
		ArticleFamily newParent = sel instanceof ArticleFamily ? (ArticleFamily) sel : null;
		ArticleFamilyGroup group = getFamilyGroup();
		if (newParent != null) {
			// The family is taken off the group's top level first so it is not listed there as
			// well as under its parent; removing a family that is not in the list leaves the list
			// unchanged.
			group.getFamilles().remove(family);
			family.setParentFamily(newParent);
			// The contains check keeps the family from being added twice when the chosen parent is
			// the current one.
			if (!newParent.getFamilies().contains(family)) {
				newParent.getFamilies().add(family);
			}
		} else {
			// Going to the top level detaches the family from its former parent's children before
			// it is added to the group.
			if (family.getParentFamily() != null) {
				family.getParentFamily().getFamilies().remove(family);
				family.setParentFamily(null);
			}
			if (!group.getFamilles().contains(family)) {
				group.getFamilles().add(family);
			}
		}
		// Both the application, which holds the family group, and the library resource are saved
		// before the window closes.
		ResourceManagers.getIntance().saveApplication();
		ResourceManagers.getIntance().saveLibraryResource();
		finish();
		return true;
	}

	/**
	 * Cancelling has nothing to restore, as the family is only changed in terminer.
	 */
	@Override
	protected void cancel() {
	}

	@Override
	protected boolean isMaximized() {
		return false;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 260);
	}
}
