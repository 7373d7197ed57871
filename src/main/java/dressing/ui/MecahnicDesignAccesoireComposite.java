/*
 * Shows the accessory and hardware instances of two groups in one table and lets the user view,
 * add, edit and delete them through an editor window. The constructor builds the columns, some of
 * them depending on preferences, and a column of buttons. Each button handler changes the groups'
 * lists directly and then calls refresh, which rebuilds the table input from both lists and marks
 * the content as changed. Label providers render each row by testing whether it is an accessory or
 * a hardware instance, and share a background colour chosen by that same test.
 */
package dressing.ui;

import dressing.config.ModulesPreferences;
import dressing.config.ReportingPreferences;
import dressing.ui.editorWindows.ArticleInstanceEditorWindow;
import dressing.ui.util.StaticUiObjects;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;

import param.AccessoireInstance;
import param.AccessoireInstanceGroup;
import param.ArticleInstance;
import param.BaseObject;
import param.ParamFactory;
import param.QuincaillerieInstance;
import param.QuincaillerieInstanceGroup;

public class MecahnicDesignAccesoireComposite extends Composite {
	/**
	 * Read once at construction and used only to decide whether the Prix column is created, so a
	 * later change to the preference does not affect an existing composite.
	 */
	boolean isShowCost = ModulesPreferences.getInstance().getBoolean("ui.showCost", true);
	boolean isShowSalePrice = ModulesPreferences.getInstance().getBoolean("ui.showSalePrice", true);

	private Table table;
	private QuincaillerieInstanceGroup quincailleries;
	private AccessoireInstanceGroup accessoires;
	private TableViewer tableViewer;
	/**
	 * Controls whether accessories are included in the table input and whether the add-accessory
	 * button is visible; the next field does the same for hardware.
	 */
	private boolean isShowAccessoire = ReportingPreferences.getInstance().getProperty("report.accessoire", true);
	private boolean isShowQuicaillerie = ReportingPreferences.getInstance().getProperty("report.quicaillerie", true);
	/**
	 * Set to true by refresh and never reset in this class, so once any add, edit or delete is
	 * confirmed it stays true for the life of the composite.
	 */
	private boolean designArticlesChanged = false;

	/**
	 * Create the composite.
	 */
	public MecahnicDesignAccesoireComposite(Composite parent, QuincaillerieInstanceGroup quincailleries,
			AccessoireInstanceGroup accessoires, int style) {
		super(parent, style);
		this.quincailleries = quincailleries;
		this.accessoires = accessoires;
		// Two grid columns: the table on the left and the button panel on the right.
		setLayout(new GridLayout(2, false));

		tableViewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TableViewerColumn tableViewerColumnName = new TableViewerColumn(tableViewer, SWT.NONE);
		tableViewerColumnName.setLabelProvider(new DesignArticleInstanceNameLabelProvider());
		TableColumn tblclmnNom = tableViewerColumnName.getColumn();
		tblclmnNom.setWidth(150);
		tblclmnNom.setText("Nom");

		TableViewerColumn tableViewerColumnArticle = new TableViewerColumn(tableViewer, SWT.NONE);
		tableViewerColumnArticle.setLabelProvider(new DesignArticleInstanceArticleNameLabelProvider());
		TableColumn tblclmnArticle = tableViewerColumnArticle.getColumn();
		tblclmnArticle.setWidth(120);
		tblclmnArticle.setText("Article");

		TableViewerColumn tableViewerColumnNumber = new TableViewerColumn(tableViewer, SWT.NONE);
		tableViewerColumnNumber.setLabelProvider(new DesignArticleInstanceNumberLabelProvider());

		TableColumn tblclmnNombre = tableViewerColumnNumber.getColumn();
		tblclmnNombre.setWidth(100);
		tblclmnNombre.setText("Nombre");

		// Columns are created in this order, so hiding the cost column shifts the sale price
		// column one position left.
		if (isShowCost) {
			TableViewerColumn tableViewerColumnPrice = new TableViewerColumn(tableViewer, SWT.NONE);
			tableViewerColumnPrice.setLabelProvider(new DesignArticleInstancePriceLabelProvider());
			TableColumn tblclmnPrix = tableViewerColumnPrice.getColumn();
			tblclmnPrix.setWidth(100);
			tblclmnPrix.setText("Prix");
		}
		if (isShowSalePrice) {
			TableViewerColumn tableViewerColumnSalePrice = new TableViewerColumn(tableViewer, SWT.NONE);
			tableViewerColumnSalePrice.setLabelProvider(new DesignArticleInstanceSalePriceLabelProvider());
			TableColumn tblclmnSalePrice = tableViewerColumnSalePrice.getColumn();
			tblclmnSalePrice.setWidth(100);
			tblclmnSalePrice.setText("Prix de Vente");
		}

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		Button btnView = new Button(composite, SWT.NONE);
		btnView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnView.setText("Voir");

		Button btnAddAccessoire = new Button(composite, SWT.NONE);
		btnAddAccessoire.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddAccessoire.setText("Ajouter Accessoire");

		Button btnAddQuincaillerie = new Button(composite, SWT.NONE);
		btnAddQuincaillerie.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAddQuincaillerie.setText("Ajouter Quincaillerie");

		Button btnModifier = new Button(composite, SWT.NONE);
		btnModifier.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnModifier.setText("Modifier");

		Button btnSupprimer = new Button(composite, SWT.NONE);
		btnSupprimer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnSupprimer.setText("Supprimer");

		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				TableColumn[] columns = table.getColumns();
				// The table gets the composite width minus the button panel. The usable width also
				// removes the vertical scrollbar and both borders, then is split evenly by integer
				// division. Example: composite 600 and panel 150 give tableWidth 450; with
				// scrollbar 17 and border 1, width is 431, so five columns get 86 each. Three
				// columns always exist, so the division never sees zero.
				int tableWidth = getSize().x - composite.getSize().x;
				int oldSize = table.getSize().x;
				int width = tableWidth - table.getVerticalBar().getSize().x - table.getBorderWidth() * 2;
				// When the table is shrinking, columns are narrowed before the table is resized;
				// otherwise the table is resized first. Both branches end with the same sizes.
				if (oldSize > tableWidth) {
					int columnWidth = width / columns.length;
					for (TableColumn column : table.getColumns()) {
						column.setWidth(columnWidth);
					}
					table.setSize(tableWidth, getSize().y - getBorderWidth() * 2);
				} else {
					int columnWidth = width / columns.length;
					table.setSize(tableWidth, getSize().y - getBorderWidth() * 2);
					for (TableColumn column : columns) {
						column.setWidth(columnWidth);
					}
				}
			}
		});

		// The content provider must be set before setTableViewerInput, because JFace requires one
		// when setInput is called.
		tableViewer.setContentProvider(new ListAccessoireContentProvider());
		setTableViewerInput();
		btnAddAccessoire.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The new instance is created before the dialog opens and added to the group only
				// if the dialog returns OK, so cancelling discards it.
				AccessoireInstance accessoire = ParamFactory.eINSTANCE.createAccessoireInstance();
				ArticleInstanceEditorWindow window = new ArticleInstanceEditorWindow(getShell(),
						1, accessoire);
				int returnCode = window.open();
				if (returnCode == Window.OK) {
					accessoires.getAccessoires().add(accessoire);
					refresh();
				}
			}
		});
		btnAddQuincaillerie.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				QuincaillerieInstance quincaillerie = ParamFactory.eINSTANCE.createQuincaillerieInstance();
				ArticleInstanceEditorWindow window = new ArticleInstanceEditorWindow(getShell(),
						1, quincaillerie);
				int returnCode = window.open();
				if (returnCode == Window.OK) {
					quincailleries.getQuincailleries().add(quincaillerie);
					refresh();
				}
			}
		});
		btnModifier.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first selected row is used. With no selection, this is null and the
				// button does nothing. The instance is edited in place, and the table is refreshed
				// only on OK.
				ArticleInstance accessoire = (ArticleInstance) tableViewer.getStructuredSelection().getFirstElement();
				if (accessoire != null) {
					ArticleInstanceEditorWindow window = new ArticleInstanceEditorWindow(getShell(),
							3, accessoire);
					int returnCode = window.open();
					if (returnCode == Window.OK) {
						refresh();
					}
				}
			}
		});
		btnView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the editor for the first selected row; its return code is ignored and
				// nothing is refreshed.
				ArticleInstance accessoire = (ArticleInstance) tableViewer.getStructuredSelection().getFirstElement();
				if (accessoire != null) {
					ArticleInstanceEditorWindow window = new ArticleInstanceEditorWindow(getShell(),
							4, accessoire);
					window.open();
				}
			}
		});

		btnSupprimer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ArticleInstance article = (ArticleInstance) tableViewer.getStructuredSelection().getFirstElement();
				if (article != null) {
					boolean confirm = MessageDialog.openConfirm(getShell(), "Supprimer Article!",
							"voulez vous suupprimer l'article " + article.getName() + "?!");
					if (confirm) {
						// Any row that is not an accessory is removed from the hardware list.
						// Removal happens only after the user confirms.
						if (article instanceof AccessoireInstance)
							accessoires.getAccessoires().remove(article);
						else
							quincailleries.getQuincailleries().remove(article);
						refresh();
					}
				}
			}
		});

		btnAddAccessoire.setVisible(isShowAccessoire);
		btnAddQuincaillerie.setVisible(isShowQuicaillerie);
	}

	/**
	 * Rebuilds the input list before refreshing the viewer, so rows added to or removed from the
	 * groups appear. It also sets the changed flag even when called from outside this class.
	 */
	public void refresh() {
		setTableViewerInput();
		tableViewer.refresh();
		designArticlesChanged = true;
	}

	private void setTableViewerInput() {
		// A new list is built on each call, with accessories first and hardware after. The viewer
		// therefore holds a snapshot, and changes to the group lists show only after the next
		// refresh.
		List<BaseObject> articles = new ArrayList<>();
		if (isShowAccessoire)
			articles.addAll(accessoires.getAccessoires());
		if (isShowQuicaillerie)
			articles.addAll(quincailleries.getQuincailleries());
		tableViewer.setInput(articles);
	}

	class ListAccessoireContentProvider implements IStructuredContentProvider {

		@SuppressWarnings("unchecked")
		@Override
		public Object[] getElements(Object inputElement) {
			// Any input other than a List yields an empty array, so the table shows no rows.
			if (inputElement instanceof List<?>) {
				return ((List<Object>) inputElement).toArray();
			}
			return new ArrayList<Object>().toArray();
		}
	}

	/**
	 * Lets the owner check whether any change was made through refresh.
	 */
	public boolean isDesignArticlesChanged() {
		return designArticlesChanged;
	}

	/**
	 * Base class for every column: accessory and hardware rows get distinct background colours,
	 * and any other element falls back to the default.
	 */
	class ArticleColumnLabelProvider extends ColumnLabelProvider {
		@Override
		public Color getBackground(Object element) {
			if (element instanceof AccessoireInstance) {
				return StaticUiObjects.ACCESSOIRES_LIST_BACKGROUND_COLOR;
			}
			if (element instanceof QuincaillerieInstance) {
				return StaticUiObjects.QUINCAILLERIE_LIST_BACKGROUND_COLOR;
			}
			return super.getBackground(element);
		}
	}

	/**
	 * Shows the unit price times nombreFix, with grouping separators, three decimals and the TND
	 * suffix. For example, price 12.5 with nombreFix 4 gives 50.000 TND. If the instance has no
	 * linked catalog item, it shows 0.0 with no suffix.
	 */
	class DesignArticleInstancePriceLabelProvider extends ArticleColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof AccessoireInstance art) {
				return art.getAccessoire() != null
						? String.format("%,.3f TND", (art.getAccessoire().getPrix() * art.getNombreFix()))
						: "0.0";
			} else if (element instanceof QuincaillerieInstance art) {
				return art.getQuincaillerie() != null
						? String.format("%,.3f TND", (art.getQuincaillerie().getPrix() * art.getNombreFix()))
						: "0.0";
			}
			return element == null ? "" : element.toString();
		}
	}

	/**
	 * Same computation and format as the Prix column, but uses the sale price of the linked item.
	 */
	class DesignArticleInstanceSalePriceLabelProvider extends ArticleColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof AccessoireInstance art) {
				return art.getAccessoire() != null
						? String.format("%,.3f TND", (art.getAccessoire().getSalePrice() * art.getNombreFix()))
						: "0.0";
			} else if (element instanceof QuincaillerieInstance art) {
				return art.getQuincaillerie() != null
						? String.format("%,.3f TND", (art.getQuincaillerie().getSalePrice() * art.getNombreFix()))
						: "0.0";
			}
			return element == null ? "" : element.toString();
		}
	}

	/**
	 * Shows nombreFix as a string for both row types; any other element shows its toString, and
	 * null shows empty.
	 */
	class DesignArticleInstanceNumberLabelProvider extends ArticleColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof AccessoireInstance art) {
				return String.valueOf(art.getNombreFix());
			} else if (element instanceof QuincaillerieInstance art) {
				return art.getNombreFix() + "";
			}
			return element == null ? "" : element.toString();
		}
	}

	/**
	 * Shows the instance's own name, as opposed to the next column, which shows the linked catalog
	 * item's name.
	 */
	class DesignArticleInstanceNameLabelProvider extends ArticleColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof AccessoireInstance art) {
				return art.getName();
			} else if (element instanceof QuincaillerieInstance art) {
				return art.getName();
			}
			return element == null ? "" : element.toString();
		}
	}

	/**
	 * Shows the name of the linked accessory or hardware item, or an empty string when none is
	 * linked yet, for example before the editor sets one.
	 */
	class DesignArticleInstanceArticleNameLabelProvider extends ArticleColumnLabelProvider {
		@Override
		public String getText(Object element) {

			if (element instanceof AccessoireInstance art) {
				return art.getAccessoire() != null ? art.getAccessoire().getName() : "";
			} else if (element instanceof QuincaillerieInstance art) {
				return art.getQuincaillerie() != null ? art.getQuincaillerie().getName() : "";
			}
			return element == null ? "" : element.toString();
		}
	}
}
