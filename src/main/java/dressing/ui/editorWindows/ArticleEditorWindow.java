/*
 * Builds and runs an SWT editor dialog for one Article. The form scrolls and has four columns:
 * name, code, optional cost and sale-price fields, a family combo, an image chooser with a
 * preview, and a table of URLs. Eclipse data binding ties the text fields and the URL list to the
 * article, and a deep EMF copy taken at construction lets cancel restore the edited values.
 * createClientArea builds the widgets first, then the combo providers, the layout and bindings,
 * the image preview and finally the button listeners. Subclasses supply the title, the
 * parent-family lookup and the save logic, and can add fields, bindings and cancel restoration
 * through empty hooks.
 */
package dressing.ui.editorWindows;

import dressing.config.ModulesPreferences;
import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.model.MechanicDesignCreator;
import dressing.ui.DoubleTextFieldFactory;
import dressing.ui.util.DoubleToStringConvertor;
import dressing.ui.util.EditorWindow;
import dressing.ui.util.ImageChooserDialog;
import dressing.ui.util.ImageLoaderCache;
import dressing.ui.util.NumericConvertor;
import dressing.ui.util.TableViewerPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.Article;
import param.ArticleFamily;
import param.ArticleFamilyGroup;
import param.ParamFactory;
import param.URL;

/**
 * Abstract base: subclasses must implement getWindowTitle, getParentFamily and saveArticle, and
 * may override createSpecificFields, initSpecificBindings and cancelSpecificFields.
 */
public abstract class ArticleEditorWindow extends EditorWindow{
	private DataBindingContext m_bindingContext;
	private ScrolledComposite container;
	protected Composite root;
	private Text txtName;
	private Text txtCode;
	private Text txtPrice;
	private Text txtSaleprice;
	private CLabel lblImage;
	private Label lblUrls;
	private Button btnChooseImage;
	protected Article article;
	/**
	 * Snapshot of the article's state when the window was built; cancel reads its values back into
	 * the live article.
	 */
	protected Article articleOrigin;
	protected TableViewerPanel urlPanel;
	protected ComboViewer comboViewerParentFamily;
	private Button btnDelete ;
	private Button btnAddURL ;
	private Button btnModify ;
	private Label labelImage ;

	/**
	 * The copy is taken here, before any widget or binding exists, so it reflects the article
	 * exactly as it was passed in.
	 */
	public ArticleEditorWindow(Shell parentShell,int update, Article article) {
		super(parentShell, update);
		this.article=article;
		this.articleOrigin =  (Article) EcoreUtil.copy(article);
				
	}
	
	/**
	 * The order matters: setupComboViewer needs the combo built by createFormFields, and
	 * finalizeLayout runs initDataBindings, which needs every field and urlPanel to exist.
	 * loadInitialImage needs labelImage, and addControl attaches listeners to buttons built
	 * earlier.
	 */
	@Override
	protected Composite createClientArea(Composite parent) {
	
        createScrollContainer(parent);
        createFormFields();
        createUrlSection();
        setupComboViewer();
        finalizeLayout(parent);
        loadInitialImage();
        addControl();
        
        return container;
    }
    
    private void createScrollContainer(Composite parent) {
        // Only vertical scrolling is enabled, and the expand flags stretch root to the viewport;
        // the minimum size that triggers the scrollbar is set later in finalizeLayout.
        container = new ScrolledComposite(parent, SWT.V_SCROLL);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        container.setExpandHorizontal(true);
        container.setExpandVertical(true);
        
        root = new Composite(container, SWT.NONE);
        // Each form row uses three columns (label plus a field spanning two), and the fourth is
        // taken by the preview image spanning many rows.
        root.setLayout(new GridLayout(4, false));
    }
    
    private void createFormFields() {
        createGeneralFields();
        createSpecificFields();		
	}

	private void createGeneralFields() {
		labelImage = new Label(root, SWT.BORDER | SWT.WRAP);
        // A vertical span of 20 keeps the preview in its own column beside all the field rows
        // instead of pushing them down.
        GridData gd_labelImage = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 20);
        gd_labelImage.heightHint = 400;
        gd_labelImage.widthHint = 400;
        labelImage.setLayoutData(gd_labelImage);
        
	    new Label(root, SWT.NONE).setText("Nom");
	    txtName = new Text(root, SWT.BORDER);
	    GridData gd_txtName = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
	    gd_txtName.minimumWidth = 300;
	    txtName.setLayoutData(gd_txtName);
	    
	    new Label(root, SWT.NONE).setText("Code");
	    txtCode = new Text(root, SWT.BORDER);
	    txtCode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	    
	 
		// With "ui.showCost" off, txtPrice stays null; validatePrice and initDataBindings check
		// for null and skip the cost field entirely.
		boolean showCost = ModulesPreferences.getInstance().getBoolean("ui.showCost", true);
		if (showCost) {
			new Label(root, SWT.NONE).setText("Prix");
	
			txtPrice = DoubleTextFieldFactory.createDoubleTextField(root, SWT.BORDER);
			txtPrice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		// Same rule for "ui.showSalePrice": txtSaleprice stays null and gets no binding.
		boolean showSalePrice = ModulesPreferences.getInstance().getBoolean("ui.showSalePrice", true);
		if (showSalePrice) {
			new Label(root, SWT.NONE).setText("Prix de Vente");
		
			txtSaleprice = DoubleTextFieldFactory.createDoubleTextField(root, SWT.BORDER);
			txtSaleprice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
	    new Label(root, SWT.NONE).setText("Famille");
	    comboViewerParentFamily = new ComboViewer(root, SWT.READ_ONLY);
	    Combo combo = comboViewerParentFamily.getCombo();
	    combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	    
	    new Label(root, SWT.NONE).setText("Image");
	    // lblImage shows the image path as text and is bound to image.path, while labelImage holds
	    // the actual preview picture.
	    lblImage = new CLabel(root, SWT.NONE);
	    lblImage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	    lblImage.setText("");
	    
	    btnChooseImage = new Button(root, SWT.NONE);
	    btnChooseImage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	    btnChooseImage.setText("...");
    }
	/**
	 * Hook called right after the general fields, so widgets a subclass adds to root appear
	 * between the image chooser row and the URL section.
	 */
	protected  void createSpecificFields() {}
	
	protected abstract String getWindowTitle();
	
	
	private void createUrlSection() {
		lblUrls = new Label(root, SWT.NONE);
		// The label and the table each span four rows, so the three buttons created below stack
		// one per row in the column beside them.
		lblUrls.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 4));
		lblUrls.setText("Urls");
		
        urlPanel = new TableViewerPanel(root, SWT.FULL_SELECTION);
        urlPanel.getTableViewer().setContentProvider(ArrayContentProvider.getInstance());
        GridData gd_urlPanel = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
        gd_urlPanel.widthHint = 444;
        urlPanel.setLayoutData(gd_urlPanel);
        // Both label providers return an empty string for null and fall back to toString for
        // anything that is not a URL.
        TableViewerPanel.createColumn(urlPanel.getTableViewer(), "Nom", true, null, 0, new ColumnLabelProvider() {
	   		 public String getText(Object element) {
	           if (element == null) return "";
	           return element instanceof URL ? ((URL) element).getName() : element.toString();
	   		}
	   	}, null);
        
        TableViewerPanel.createColumn(urlPanel.getTableViewer(), "Adresse", false, null, 0, new ColumnLabelProvider() {
	   		 public String getText(Object element) {
	           if (element == null) return "";
	           return element instanceof URL ? ((URL) element).getPath() : element.toString();
	   		}
	   	}, null);
        
        btnAddURL = new Button(root, SWT.NONE);
        btnAddURL.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        btnAddURL.setText("Ajouter");
        
        btnModify = new Button(root, SWT.NONE);
        btnModify.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        btnModify.setText("Modifier");
        
        btnDelete = new Button(root, SWT.NONE);
        btnDelete.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        btnDelete.setText("Supprimer");
	 	 
	}

	
	private void setupComboViewer() {
		 // Shows each family with its full ancestor chain, joined by backslashes; family C under B
		 // under A is displayed as "A\B\C".
		 comboViewerParentFamily.setLabelProvider(new LabelProvider() {
	            @Override
	            public String getText(Object element) {
	            	if (element instanceof ArticleFamily) {
	                    ArticleFamily articleFamily = (ArticleFamily) element;
	                    String n = articleFamily.getName();
	                    // Prefix with every ancestor family name
	                    while (articleFamily.getParentFamily() != null) {
	                        articleFamily = articleFamily.getParentFamily();
	                        n =  articleFamily.getName() + "\\"+n;
	                    }
	                    return n;
	                }
	                return super.getText(element);
	            }
	        });
		   
	        // Flattens the family tree depth-first, each family followed by all its descendants;
	        // top family A with children A1 (which has child A1a) and A2 yields A, A1, A1a, A2.
	        // Any input other than an ArticleFamilyGroup gives an empty list.
	        comboViewerParentFamily.setContentProvider(new IStructuredContentProvider() {
	            public Object[] getElements(final Object inputElement) {
	                List<ArticleFamily> families = new ArrayList<>();

	                if (inputElement instanceof ArticleFamilyGroup) {
	                    for (ArticleFamily fa : ((ArticleFamilyGroup) inputElement).getFamilles()) {
	                        families.add(fa);
	                        getFamilies(fa, families);
	                    }
	                }
	                return families.toArray();
	            }

	            private void getFamilies(final ArticleFamily fa, final List<ArticleFamily> families) {
	                for (final ArticleFamily elem : fa.getFamilies()) {
	                    families.add(elem);
	                    getFamilies(elem, families);
	                }
	            }
	        });
	        // The input is the application's root family group, so every family at every depth is
	        // offered.
	        comboViewerParentFamily.setInput(ResourceManagers.getIntance().getApplication().getArticleFamilies());
		
	}
	
	private void finalizeLayout(Composite parent) {
		container.setContent(root);
        // The minimum size is computed once from root's preferred size; when the shell is smaller,
        // the vertical scrollbar appears.
        container.setMinSize(root.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        shell.setText("Editeur " + getWindowTitle());
        
        // Keeps the scrolled container matching the shell's client area on every resize.
        getShell().addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Rectangle area = getShell().getClientArea();
                container.setBounds(area);
            }
        });
        
        parent.requestLayout();
        // The context is kept in a field so close can dispose all bindings, including any a
        // subclass adds.
        m_bindingContext = initDataBindings();
        // When the subclass finds no parent family, the combo stays empty and check will reject
        // the form until one is chosen.
        ArticleFamily parentFamily= getParentFamily(article);
        if ( parentFamily!=null) {
        	comboViewerParentFamily.setSelection(new StructuredSelection(parentFamily));
        }
	}
	
	private void loadInitialImage() {
		// With no image or an empty path, no preview is set and labelImage stays empty rather than
		// showing the white placeholder.
		if (article.getImage() == null || article.getImage().getPath()==null || article.getImage().getPath().isEmpty()) {
			return;
		}
		
		// A null result means neither stored path is a valid image, so a white placeholder is
		// shown instead.
		String imagePath = resolveImagePath();
		// Any image the label already holds is disposed before being replaced, so its native
		// resource is not leaked.
		disposeCurrentPreviewImage();
		if (imagePath == null) {
				labelImage.setImage(createBlankImage());
		} else {
			labelImage.setImage(ImageLoaderCache.getInstance().loadImage(imagePath, 400, 400, false));
		}
	}
	
    /**
     * Prefers the working copy in path and falls back to originalPath; returns null when
     * ImageLoaderCache rejects both.
     */
    private String resolveImagePath() {
    	// Try primary path first
        String imagePath = article.getImage().getPath();
        if (!ImageLoaderCache.isValidImagePath(imagePath)) {
        	// Fallback to original path
            imagePath = article.getImage().getOriginalPath();
            if (!ImageLoaderCache.isValidImagePath(imagePath)) {
                return null;
            }
        }
        
        return imagePath;
    }
    
    /**
     * Placeholder sized 400 by 400 to match the preview size hints; the GC is disposed right after
     * painting, while the image itself stays with the label until disposeCurrentPreviewImage frees
     * it.
     */
    private Image createBlankImage() {
        Image image = new Image(Display.getCurrent(), 400, 400);
        GC gc = new GC(image);
        
        Color backgroundColor = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
        gc.setBackground(backgroundColor);
        gc.fillRectangle(0, 0, 400, 400);
        gc.dispose();
        
        return image;
    }
	
    /**
     * Frees whatever image labelImage currently shows; it is called before each replacement, when
     * the label is disposed and in terminer.
     */
    private void disposeCurrentPreviewImage() {
        Image old = labelImage.getImage();
        if (old != null && !old.isDisposed()) {
            old.dispose();
        }
    }

	 
	 /**
	  * Wires the URL buttons, the image chooser and the preview cleanup; createClientArea calls it
	  * last, once every widget exists.
	  */
	 public void addControl() {
		 
			btnAddURL.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					onAddUrl();
				}
			});
			
			btnModify.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					onModifyUrl();
				}
			});
			
			btnDelete.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					onDeleteUrl();
				}
			});
			
			btnChooseImage.addSelectionListener(new SelectionAdapter() {
			    @Override
			    public void widgetSelected(SelectionEvent e) {
			       onChooseImage();
			      }
			 });
			
	        
			// Frees the preview image when the label goes away, covering a window closed without
			// terminer.
			labelImage.addDisposeListener(e -> disposeCurrentPreviewImage());
			
	    }
	 
	/**
	 * The new URL joins the article's list only when its editor returns OK; on cancel it is simply
	 * discarded.
	 */
	private void onAddUrl() {
		URL url = ParamFactory.eINSTANCE.createURL();
		UrlEditorWindow winEdit = new UrlEditorWindow(getShell(), MechanicDesignCreator.create, url);
		if (winEdit.open() == Window.OK) {
			article.getUrls().add(url);
			urlPanel.refresh();
		}
	}
	
	private void onModifyUrl() {
		// Nothing happens when no row is selected, since getFirstElement then returns null.
		URL url = (URL) urlPanel.getStructuredSelection().getFirstElement();
		if (url != null) {
			UrlEditorWindow winEdit = new UrlEditorWindow(getShell(), MechanicDesignCreator.update, url);
			if (winEdit.open() == Window.OK) {
				urlPanel.refresh();
			}
		}
	}
	
	private void onDeleteUrl() {
		URL url = (URL) urlPanel.getStructuredSelection().getFirstElement();
		if (url != null) {
			// The confirmation shows both the URL's name and its path so the user can tell which
			// entry is meant.
			boolean v = MessageDialog.openConfirm(getShell(), "Supprimer URL",
					"voulez vous supprimer l'url " + url.getName() + ":" + url.getPath());
			if (v) {
				// The table input is the article's URL list read through ArrayContentProvider,
				// which does not track changes, so refresh is needed after each edit.
				article.getUrls().remove(url);
				urlPanel.refresh();
			}
		}
	}

	
	private void onChooseImage() {
        // The dialog opens on the current path text and browses the accessory images directory.
        ImageChooserDialog chooserDialog = new ImageChooserDialog(root.getShell(), lblImage.getText());
        chooserDialog.setLocalPath(WorkspaceConfiguration.getAccessoireImagesPath());
  	  
        if (chooserDialog.open() != Window.OK) return;
        String imageOriginalPath = chooserDialog.getImageUri();

        // The Image model object is created lazily so the setters in saveChosenImage always have a
        // target.
        if (article.getImage() == null) {
            article.setImage(ParamFactory.eINSTANCE.createImage());
        }
        // Choosing the same original source again returns at once, with no reload or copy; when no
        // original path is recorded yet, this check is skipped.
        if (article.getImage().getOriginalPath() != null && imageOriginalPath.contentEquals(article.getImage().getOriginalPath()) ) return; // same image

        lblImage.setText(imageOriginalPath);
        // A temporary image used only to write the working copy; it is disposed at the end whether
        // the save ran or not.
        Image img = loadImage(imageOriginalPath);
        String imgName = resolveImageName(imageOriginalPath);
        // Saving needs both a decoded image and a non-empty name; if either is missing, the model
        // is left unchanged and an error is shown.
        if (img != null && imgName != null && !imgName.isEmpty()) {
            saveChosenImage(img, imgName, imageOriginalPath);
        } else {
            MessageDialog.openError(root.getShell(), "Erreur", "Le fichier choisi est une image invalide.");
        }    

        if (img != null) img.dispose(); // Dispose of the temporary image
    }

    /**
     * Returns null unless the string is a valid local image path or image URL, so callers must
     * treat null as an invalid choice.
     */
    private Image loadImage(String path) {
		if (!ImageLoaderCache.isValidImagePath(path) && !ImageLoaderCache.isValidImageUrl(path)) {
			return null;
		}
		
		return ImageLoaderCache.createImageFromPathOrUrl(path);
	}
    
    /**
     * A local path gives its file name, such as "/tmp/pics/bolt.png" giving "bolt.png"; a URL
     * gives ImageLoaderCache's name for it; anything else gives null.
     */
    private String resolveImageName(String path) {
        // Extract name from file path
        if (ImageLoaderCache.isValidImagePath(path)) {
            return new File(path).getName();
        }
        // Extract name from URL
        if (ImageLoaderCache.isValidImageUrl(path)) {
        	return ImageLoaderCache.getImageNameFromURL(path);
        }
        return null;
        
    }
    
	/**
	 * Writes a copy into the accessory images directory under imgName, then records three things
	 * on the article's image: the name, the chosen source as originalPath, and the copy's location
	 * as path. The preview is then reloaded from the copy.
	 */
	private void saveChosenImage(Image img, String imgName, String imageOriginalPath) {
		// Save to working directory
		String imagePath = WorkspaceConfiguration.getAccessoireImagesPath() + File.separator + imgName;
		ImageLoaderCache.getInstance().saveImageToFile(img, imagePath);

		// Update Article image model
		article.getImage().setName(imgName);
		article.getImage().setOriginalPath(imageOriginalPath);
		article.getImage().setPath(imagePath);
	    disposeCurrentPreviewImage();
		// Update preview
		labelImage.setImage(ImageLoaderCache.getInstance().loadImage(imagePath, 400, 400,false));
	}
	
	/**
	 * Does nothing and returns false unless super.terminer succeeds. Otherwise the subclass saves,
	 * both the application and the library resource are persisted, the preview is freed and finish
	 * runs, in that order.
	 */
	@Override
	public boolean terminer() {
		if (!super.terminer()) return false;
		saveArticle();
		ResourceManagers.getIntance().saveApplication();
		ResourceManagers.getIntance().saveLibraryResource() ;
		disposeCurrentPreviewImage();
		finish();
		return true;
	}

	protected abstract void saveArticle();

	/**
	 * Clears the error state, then checks the name, the price and the family in that order. Each
	 * failing rule overwrites errorMessage, so the last failure is reported; with an empty name
	 * and no family, the family message is shown and false is returned.
	 */
	@Override
	public boolean check() {
		this.errorExist = false;
		this.errorMessage = "";
		if (txtName.getText().trim().isEmpty()) {
			this.errorExist = true;
			this.errorMessage = "Le nom est obligatoire";
		}
		
        validatePrice();
        
		Object familyObj = comboViewerParentFamily.getStructuredSelection().getFirstElement();
        if (!(familyObj instanceof  ArticleFamily)) {
        	this.errorExist = true;
        	this.errorMessage = "Le famille Article est obligatoire";
		}
		
		return !this.errorExist;
	}
	
	/**
	 * Skipped when the cost field is hidden. Text like "abc" or "" throws and gives the
	 * required-price message, while "0" or "-3" parse but fail the greater-than-zero rule; the
	 * sale price is never validated.
	 */
	private void validatePrice() {
		if (txtPrice ==null) return;
		try {
        	Double priceD = Double.valueOf(txtPrice.getText());
        	if (priceD <= 0) {
        		this.errorExist = true;
        		this.errorMessage = "Le prix doit être supérieur à 0";
        	}
        } catch (Exception e) {
        	this.errorExist = true;
        	this.errorMessage = "Le prix est obligatoire";
        }
	}

	/**
	 * Copies name, code, both prices, the image and the URL list contents from the constructor
	 * snapshot back into the live article, reselects the snapshot's family, then lets the subclass
	 * restore its own fields.
	 */
	@Override
	protected void cancel() {
		article.setName(articleOrigin.getName());
		article.setCode(articleOrigin.getCode());
        article.setPrix(articleOrigin.getPrix());
        article.setSalePrice(articleOrigin.getSalePrice());
        article.setImage(articleOrigin.getImage());
        article.getUrls().clear();
        article.getUrls().addAll(articleOrigin.getUrls());
        ArticleFamily parentFamily= getParentFamily(articleOrigin);
        if (parentFamily!=null) comboViewerParentFamily.setSelection(new StructuredSelection(parentFamily));
        cancelSpecificFields();
	}

    protected  void cancelSpecificFields() {}
    
    /**
     * Used twice: to preselect the combo when the window opens and to reselect it on cancel; a
     * null result leaves the selection as it is.
     */
    protected abstract ArticleFamily getParentFamily(Article article);
	
	/**
	 * Name and code update the model on Modify and FocusOut. Price fields convert in both
	 * directions with DoubleToStringConvertor and NumericConvertor, and lblImage mirrors the
	 * nested image.path property. The URL table gets the observable list of the article's urls as
	 * plain input. Subclass bindings are added last, into the same context.
	 */
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		IObservableValue observeTextTxtNameObserveWidget = WidgetProperties.text(SWT.Modify, SWT.FocusOut).observe(txtName);
		IObservableValue nameAccessoireObserveValue = BeanProperties.value("name").observe(article);
		bindingContext.bindValue(observeTextTxtNameObserveWidget, nameAccessoireObserveValue, null, null);
		IObservableValue observeTextTxtCodeObserveWidget = WidgetProperties.text(SWT.Modify, SWT.FocusOut).observe(txtCode);
		IObservableValue codeAccessoireObserveValue = BeanProperties.value("code").observe(article);
		bindingContext.bindValue(observeTextTxtCodeObserveWidget, codeAccessoireObserveValue, null, null);
		IObservableList urlsArticleObserveList = BeanProperties.list("urls").observe(article);
		urlPanel.getTableViewer().setInput(urlsArticleObserveList);
		
		if (txtPrice != null) {
			IObservableValue observeTextTxtPriceObserveWidget = WidgetProperties.text(SWT.Modify, SWT.FocusOut).observe(txtPrice);
			IObservableValue prixAccessoireObserveValue = BeanProperties.value("prix").observe(article);
			UpdateValueStrategy toWidgetStrategy = new UpdateValueStrategy();
			toWidgetStrategy.setConverter(new DoubleToStringConvertor());
			UpdateValueStrategy toModelStrategy = new UpdateValueStrategy();
			toModelStrategy.setConverter(new NumericConvertor());
			bindingContext.bindValue(observeTextTxtPriceObserveWidget, prixAccessoireObserveValue, toWidgetStrategy,
					toModelStrategy);
		}
		IObservableValue observeTextLblImageObserveWidget = WidgetProperties.text().observe(lblImage);
		IObservableValue imagePathArticleObserveValue = BeanProperties.value("image.path").observe(article);
		bindingContext.bindValue(observeTextLblImageObserveWidget, imagePathArticleObserveValue, null, null);
		if (txtSaleprice != null) {
			IObservableValue observeTextTxtSalepriceObserveWidget = WidgetProperties.text(SWT.Modify, SWT.FocusOut)
					.observe(txtSaleprice);
			IObservableValue salePriceArticleObserveValue = BeanProperties.value("salePrice").observe(article);
			UpdateValueStrategy saleToWidgetStrategy = new UpdateValueStrategy();
			saleToWidgetStrategy.setConverter(new DoubleToStringConvertor());
			UpdateValueStrategy saleToModelStrategy = new UpdateValueStrategy();
			saleToModelStrategy.setConverter(new NumericConvertor());
			bindingContext.bindValue(observeTextTxtSalepriceObserveWidget, salePriceArticleObserveValue,
					saleToWidgetStrategy, saleToModelStrategy);
		}
	      initSpecificBindings( bindingContext);
	      return bindingContext;
	}

	/**
	 * Hook for subclass bindings; they share the returned context and are therefore disposed with
	 * it in close.
	 */
	protected     void initSpecificBindings(DataBindingContext bindingContext) { 
		
	}
	
	@Override
	protected boolean isMaximized() {
	    return false;
	}
	
	
	@Override
	protected Point getInitialSize() {
	  // A fixed 1200 by 720 starting size; isMaximized returning false keeps the window from
	  // opening maximized.
	  return new Point(1200, 720);
	}
	
	@Override
	protected void constrainShellSize() {
	    super.constrainShellSize();
	}
	
	
		/**
		 * Disposing the binding context first detaches its listeners from the article before the
		 * window closes.
		 */
		@Override
	public boolean close() {
	   if(m_bindingContext!=null) m_bindingContext.dispose();
		return super.close();
	}
	
	// Getters and setters
	public ScrolledComposite getContainer() {
		return container;
	}

	public void setContainer(ScrolledComposite container) {
		this.container = container;
	}

	public Composite getRoot() {
		return root;
	}

	/**
	 * Replacing root does not move widgets already created, which stay under the composite that
	 * existed when createClientArea ran.
	 */
	public void setRoot(Composite root) {
		this.root = root;
	}
}
