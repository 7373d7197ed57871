/*
 * Shows the options of one option group in a table with name, label and article columns, and edits
 * that group's option list in place. The inherited list editor builds the table through
 * createColumns and fills it from getInput, which hands over the group's own list. Adding,
 * modifying and viewing each open the same option editor dialog with a different mode number.
 * Every change to the list is followed by refresh, and selection is read from the inherited
 * tableViewer.
 */
package dressing.ui;

import dressing.ui.editorWindows.DesignOptionParamEditorWindow;
import dressing.ui.util.ImageLoaderCache;
import dressing.ui.util.ListEditorWindow;
import dressing.ui.util.StringViewerComparator;

import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import param.Article;
import param.Option;
import param.OptionGroup;

public class OptionParamsListWindow extends ListEditorWindow {

	private final OptionGroup optionGroup;

	public OptionParamsListWindow(Shell parentShell, final OptionGroup optionGroup) {
		super(parentShell);
		this.optionGroup = optionGroup;
		setTitle("Liste des Options");
	}

	@Override
	public void createColumns(TableViewer tableViewer) {
		createColumn(tableViewer, "Nom", true, null, SWT.LEFT, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof Option o ? o.getName() : "";
			}
		}, new StringViewerComparator(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof Option o ? o.getName() : "";
			}
		}));

		createColumn(tableViewer, "Label", true, null, SWT.LEFT, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof Option o ? o.getLabel() : "";
			}
		}, new StringViewerComparator(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof Option o ? o.getLabel() : "";
			}
		}));

		// This one provider is used both for display and as the sort key, so the column sorts by
		// article name. An image is loaded through the shared cache at 100 by 100 only when the
		// article has a non-empty image path; otherwise the cell has no image.
		ColumnLabelProvider accessoireLabelProvider = new ColumnLabelProvider() {
			public Image getImage(Object element) {
				if (element instanceof Option option && option.getArticle() != null) {
					Article art = option.getArticle();
					if (art.getImage() != null && art.getImage().getPath() != null
							&& !art.getImage().getPath().isEmpty()) {
						return ImageLoaderCache.getInstance().loadImage(art.getImage().getPath(), 100, 100);
					}
				}
				return null;
			}

			@Override
			public String getText(Object element) {
				if (element instanceof Option option && option.getArticle() != null) {
					return option.getArticle().getName();
				}
				return "";
			}
		};
		createColumn(tableViewer, "Accessoire", false, null, SWT.LEFT, accessoireLabelProvider,
				new StringViewerComparator(accessoireLabelProvider));
	}

	@Override
	protected void add() {
		// The new option starts as a deep copy of the group's selected option, so edits in the
		// dialog leave that option untouched. The copy joins the group only when the dialog
		// returns OK; on cancel it is dropped.
		Option option = EcoreUtil.copy(optionGroup.getSelectedOption());

		DesignOptionParamEditorWindow window;
		window = new DesignOptionParamEditorWindow(getShell(), 3, option);
		window.create();
		if (window.open() == Window.OK) {
			optionGroup.getOptions().add(option);
			refresh();
		}
	}

	@Override
	protected void modify() {
		Option option = getSelectedOption();

		if (option == null) {
			return;
		}

		DesignOptionParamEditorWindow window;
		// The selected option itself is passed, not a copy, so any change the dialog makes to it
		// is already in the group; refresh only redraws.
		window = new DesignOptionParamEditorWindow(getShell(), 3, option);
		window.create();
		if (window.open() == Window.OK) {
			refresh();
		}
	}

	@Override
	protected void view() {
		Option option = getSelectedOption();

		if (option == null) {
			return;
		}

		DesignOptionParamEditorWindow window;
		// This uses the same dialog as modify, but with mode 4 instead of 3.
		window = new DesignOptionParamEditorWindow(getShell(), 4, option);
		window.create();
		if (window.open() == Window.OK) {
			refresh();
		}
	}

	@Override
	protected void delete() {
		// Confirmation is asked before the selection is checked, so the prompt also appears when
		// nothing is selected.
		boolean openConfirm = MessageDialog.openConfirm(getShell(), "Confirmation de suppression",
				"Voulez-vous supprimer les composants sélectionnés ?");
		if (!openConfirm) {
			return;
		}

		IStructuredSelection selection = tableViewer.getStructuredSelection();
		if (selection == null || selection.isEmpty()) {
			return;
		}
		Option option;
		// Each selected Option is removed from the group's list and other element types are
		// skipped. The table is refreshed once, after the loop.
		for (Object obj : selection.toList()) {
			if (obj instanceof Option) {
				option = (Option) obj;
				optionGroup.getOptions().remove(option);
			}
		}
		refresh();
	}

	private Option getSelectedOption() {
		Option option = null;
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		Object firstElement;
		// Only the first selected element counts. The result is null when the selection is empty
		// or its first element is not an Option, and modify and view then do nothing.
		if (selection != null && (firstElement = selection.getFirstElement()) instanceof Option) {
			option = (Option) firstElement;
		}
		return option;
	}

	@Override
	public List<Object> getInput() {
		// The raw cast passes the group's own options list, so the table and the group share one
		// list.
		return (List) optionGroup.getOptions();
	}

	@Override
	protected Composite createSearchArea(Composite parent, int style) {
		return null;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(1280, 720);
	}

	@Override
	protected ViewerFilter createListFilter() {
		return null;
	}
}
