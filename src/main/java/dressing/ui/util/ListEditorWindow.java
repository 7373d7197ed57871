/*
 * Provides an abstract modal window that lists objects in a table, with a search area, a context
 * menu of actions and Add, Modify, View and Delete buttons. Subclasses supply the filter, search
 * area, columns, input and the four button handlers. createContents builds the search area, then
 * the table panel, then the buttons, and only then applies the filter and initial button states.
 * Each table selection change re-evaluates the enablement of selection-aware actions and of the
 * buttons. In select mode, opening a row stores it as the result and closes with OK, while closing
 * the shell returns CANCEL.
 */
package dressing.ui.util;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public abstract class ListEditorWindow extends Window 
{
	protected String title;
	/**
	 * Context menu actions; may stay null, in which case the menu shows nothing.
	 */
	private List<Action> actions; 
	/**
	 * Result of select mode, read by the caller once the blocking open returns.
	 */
	private Object selection = null;
	private boolean isSelect = false;
	
	/**
	 * Action whose enablement follows the table selection: it starts disabled and re-asks
	 * isEnabled on every selectionChanged call.
	 */
	public abstract static class SelectionAction extends Action 
	{
		private IStructuredSelection selection = StructuredSelection.EMPTY;
		protected SelectionAction(String text) 
		{
			super(text);
			setEnabled(false);
		}

		public final void selectionChanged(IStructuredSelection selection) {
			// A null selection is normalised to the empty one, so isEnabled and getSelection never
			// see null.
			this.selection = selection == null ? StructuredSelection.EMPTY:selection;
			setEnabled(isEnabled(this.selection));
		}
		
		protected final IStructuredSelection getSelection() {
				return selection;
		}

		protected abstract boolean isEnabled(IStructuredSelection selection);
	}
	
	protected TableViewerPanel tablePanel;
	protected TableViewer tableViewer;
	protected ViewerFilter searchFilter;

	protected abstract ViewerFilter createListFilter();
	protected abstract Composite createSearchArea(Composite container, int style);
	protected abstract void createColumns(TableViewer tableViewer);
	protected abstract List<Object> getInput();
	
	protected abstract void add();
	protected abstract void modify();
	protected abstract void delete();
	protected abstract void view();
	
	public ListEditorWindow(Shell parentShell) 
	{
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.MAX | SWT.TITLE | SWT.MIN | SWT.APPLICATION_MODAL);
		// open() blocks until the window closes, so callers can read the return code and
		// getSelection right after it.
		setBlockOnOpen(true);
	}

	@Override
	public void create() 
	{
		super.create();
		// Runs after super.create so the 1280x720 initial size is fitted to the display.
		constrainShellSize();
		getShell().setImage(ResourceManager.getPluginImage("Dressing", "icons/icon-zaldalix32.jpg"));
		getShell().setMaximized(isMaximized());
		// createContents already set "Liste" during super.create; a non-empty title replaces it
		// here, otherwise "Liste" stays.
		if(getTitle() != null && !getTitle().isEmpty())
		{
			getShell().setText(getTitle());
		}
	}
	
	protected boolean isMaximized() {
		return false;
	}
	
	@Override
	protected void handleShellCloseEvent() 
	{
		// Closing with the title-bar button goes through cancel, so the return code is CANCEL.
		cancel();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(1280, 720);
	}
	
	@Override
	protected Control createContents(Composite parent) 
	{
		parent.setTouchEnabled(true);
		parent.getShell().setText("Liste");	
		getShell().addShellListener(getShellListener());
		final Composite composite = new Composite(parent, SWT.SINGLE);
		composite.setTouchEnabled(true);
		composite.setLayout(new GridLayout(1, false));
		
		// The search area is created first so it sits above the table in the one-column grid; the
		// table panel then takes the remaining space.
		searchArea = createSearchArea(composite, SWT.BORDER);
		tablePanel = createClientArea(composite, SWT.MULTI | SWT.FULL_SELECTION);
		tablePanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		
		buttonAreaComposite = createButtonArea(composite);
		GridData btnAreaGridData = new GridData(SWT.RIGHT, SWT.DOWN, false, false, 1, 1);
		btnAreaGridData.heightHint = 50;
		buttonAreaComposite.setLayoutData(btnAreaGridData);

		// Only the table and the button area are in the tab order; the search area is left out.
		composite.setTabList(new Control[] { tablePanel, buttonAreaComposite});
		// Any resize of the parent, the composite or the shell stretches the composite back over
		// the shell's client area.
		ControlAdapter controlSizeListener = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				composite.setBounds(getShell().getClientArea());
			}
		};
		
		parent.addControlListener(controlSizeListener);
		composite.addControlListener(controlSizeListener);
		getShell().addControlListener(controlSizeListener);
		
		searchFilter = createListFilter();
		// A null filter means the table is shown unfiltered.
		if(searchFilter != null) {
			tablePanel.getTableViewer().addFilter(searchFilter);
		}
		
		// Must follow createButtonArea, because updateButtons dereferences the button fields.
		updateButtons();
		
		return composite;
	}
	
	protected TableViewerPanel createClientArea(Composite container, int style)
	{
		tablePanel = new TableViewerPanel(container, style);
		// Also fills the tableViewer field that updateActions and setActions rely on.
		tableViewer = tablePanel.getTableViewer();
		
		createColumns(tablePanel.getTableViewer());
		
		// Loads the rows from getInput once the columns exist.
		refresh();
		
		// Créer le menu contextuel et ses éléments
	    MenuManager manager = new MenuManager();
	    // The menu is emptied before each showing, and the listener re-adds every action after
	    // refreshing its enablement, so the menu follows the current action list.
	    manager.setRemoveAllWhenShown(true);
	    manager.addMenuListener((IMenuManager menu) -> {
            updateActions();
			if(actions != null) 
			{
				for (Action action : actions) 
				{
					menu.add(action);
				}
			}
		});
	    
	    tableViewer.getTable().setMenu(manager.createContextMenu(tableViewer.getTable()));
	    // The menu manager lives as long as the table.
	    tableViewer.getTable().addDisposeListener((DisposeEvent e) -> {
            manager.dispose();
        });
	    
	    // Sets initial action enablement from the (empty) selection before any menu is shown.
	    updateActions();
		
		tablePanel.getTableViewer().addSelectionChangedListener((SelectionChangedEvent event) -> {
            updateActions();
			updateButtons();
		});
		
		tablePanel.getTableViewer().addOpenListener((event) -> {
		    // Open events (double-click or Enter) act only in select mode; with several rows
		    // selected, only the first becomes the result.
		    if(isSelect) {
		        IStructuredSelection sel = tablePanel.getStructuredSelection();
		        if(sel != null && !sel.isEmpty()) {
		            selection = sel.getFirstElement();
		            finish();
		        }
		    }
		});
		
		return tablePanel;
	}
	
	protected Composite searchArea;
	protected Composite buttonAreaComposite;
	
	protected Button btnAdd;
	protected Button btnDelete;
	protected Button btnModify;
	protected Button btnView;
	
	protected Composite createButtonArea(Composite container)
	{
		Composite btnPanel = new Composite(container, SWT.NONE);
		// Four equal-width columns, one per button, with no gap between them.
		GridLayout buttonLayoutGridLayout = new GridLayout(4, true);
		buttonLayoutGridLayout.horizontalSpacing = 0;
		btnPanel.setLayout(buttonLayoutGridLayout);

		btnAdd = createActionButton(
				btnPanel, 
				"Ajouter", 
				"icons/ajout.png", 
				60,
				this::add);
		
		btnModify = createActionButton(
				btnPanel, 
				"Modifier", 
				"icons/icons8-edit-16.png", 
				60, 
				this::modify);
		
		btnView = createActionButton(
				btnPanel, 
				"Voir", 
				"icons/icons8-eye-16.png", 
				60, 
				this::view);
		
		btnDelete = createActionButton(
				btnPanel, 
				"Supprimer", 
				"icons/suppressionn.png", 
				60, 
				this::delete);
		
		return btnPanel;
	}
	
	/**
	 * Builds a bold, icon-bearing button whose height hint is the given height; pressing it runs
	 * the given handler.
	 */
	protected Button createActionButton(Composite container, String label, String imagePath, int height, Runnable scriptOnRun) {
		Button button = new Button(container, SWT.NONE);
		button.setImage(ResourceManager.getPluginImage("Dressing", imagePath));
		button.setFont(SWTResourceManager.getFont("Times New Roman (Titres CS)", 12, SWT.BOLD));
		button.setText(label);
		GridData btnGridData = new GridData(GridData.FILL, SWT.BOTTOM, true, true, 1, 1);
		btnGridData.heightHint = height;
		button.setLayoutData(btnGridData);
		
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				scriptOnRun.run();
			}				
		});
		
		return button;
	}

	/**
	 * Reloads the table from getInput; the table panel must already exist.
	 */
	public void refresh() {
	    tablePanel.refresh(getInput());
	}
	
	public static TableViewerColumn createColumn(
	        final TableViewer viewer, 
			String label, 
			boolean resizable, 
			Image headerImage,
			int alignmenent, 
			ColumnLabelProvider columnlabelProvider, 
			final ViewerComparator columnSorter) 
	{
		return TableViewerPanel.createColumn(viewer, label, resizable, headerImage, alignmenent, columnlabelProvider,
				columnSorter);
	}
	
	protected void updateButtons() 
	{
		IStructuredSelection selection = tablePanel.getStructuredSelection();
		boolean isEmpty = selection == null || selection.isEmpty();
		// Modify and View need exactly one row, while Delete accepts any non-empty selection: with
		// 3 rows selected only Delete is enabled. Add is never toggled here.
		btnModify.setEnabled(!isEmpty && selection.size() == 1);
		btnView.setEnabled(!isEmpty && selection.size() == 1);
		btnDelete.setEnabled(!isEmpty);
	}
	
	private void updateActions() {
		if(actions != null) 
        {
        	IStructuredSelection selection = tableViewer.getStructuredSelection();
        	for (Action action : actions) 
        	{
        		// Plain actions keep whatever enablement they were given; only SelectionAction
        		// instances follow the selection.
        		if(action instanceof SelectionAction) {
        			((SelectionAction)action).selectionChanged(selection);
        		}
			}
        }
	}
	
	protected void finish() 
	{
		// The table is disposed before closing, and the return code is OK.
		disposeClientArea();
		setReturnCode(OK);
		close();
	}
	
	protected void cancel() 
	{
		setReturnCode(CANCEL);
		close();
		// The table is disposed only after closing; disposeClientArea skips a panel that is
		// already disposed.
		disposeClientArea();
	}
	
	private void disposeClientArea() 
	{		
		if(tablePanel != null && !tablePanel.isDisposed()) {
			tablePanel.dispose();
		}
	}
	
	public List<Action> getActions() {
		return actions;
	}
	
	/**
	 * Can be called before the window exists; enablement is then computed when the table is built
	 * or the menu is shown.
	 */
	public void setActions(List<Action> actions) {
		this.actions = actions;
		if(tableViewer != null && !tableViewer.getControl().isDisposed()) {
			updateActions();
		}
	}
	
	public Object getSelection() {
		return selection;
	}
	
	/**
	 * Presets the result; an open event in select mode overwrites it.
	 */
	public void setSelection(Object selection) {
		this.selection = selection;
	}
	
	public boolean isSelect() {
		return isSelect;
	}
	
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
