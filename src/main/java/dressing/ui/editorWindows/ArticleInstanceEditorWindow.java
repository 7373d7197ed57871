/*
 * Provides a dialog that edits one accessory or hardware item instance, an AccessoireInstance or a
 * QuincaillerieInstance. createClientArea builds the widgets, then addControl attaches content
 * providers, inputs and listeners, and then the data bindings push name, quantity, family and the
 * three flags straight into the edited instance as the user types. Choosing an article refreshes
 * the preview image and the price fields, which are computed as unit price times the quantity
 * text. The constructor keeps a deep copy of the instance, which cancel uses to write the old
 * values back. terminer copies the article and family selections into the instance on confirm.
 */
package dressing.ui.editorWindows;

import dressing.config.ModulesPreferences;
import dressing.config.persistence.ResourceManagers;
import dressing.ui.DoubleTextFieldFactory;
import dressing.ui.editorWindows.providers.ArticleInstanceContentProvider;
import dressing.ui.util.DoubleToStringConvertor;
import dressing.ui.util.EditorWindow;
import dressing.ui.util.ImageLoaderCache;
import dressing.ui.util.NumericConvertor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import param.Accessoire;
import param.AccessoireInstance;
import param.Article;
import param.ArticleFamily;
import param.ArticleFamilyGroup;
import param.ArticleInstance;
import param.Quincaillerie;
import param.QuincaillerieInstance;

public class ArticleInstanceEditorWindow extends EditorWindow {
  /**
   * Read once per dialog from the module preferences, defaulting to true; when false the matching
   * price widgets are never created, so txtPrice or txtSalePrice stays null and every price method
   * checks for that.
   */
  boolean isShowCost = ModulesPreferences.getInstance().getBoolean("ui.showCost", true);
  boolean isShowSalePrice =
      ModulesPreferences.getInstance().getBoolean("ui.showSalePrice", true);
  private DataBindingContext m_bindingContext;
  private ScrolledComposite container;
  private Composite root;
  private Text txtName;
  private Text txtNumber;
  private Text txtPrice;
  private Text txtSalePrice;
  private ArticleInstance articleInstance;
  /**
   * Snapshot taken before any binding exists, so it holds the values the instance had when the
   * dialog opened; only cancel reads it.
   */
  private ArticleInstance articleInstanceOrigin;
  private Composite composite;
  private ComboViewer comboViewerArticle;
  private Label lblImage;
  private Button btnModifiable;
  private Button btnStandAlone;
  private Label lblFamilleArticle;
  private Combo comboFamilleArticle;
  private ComboViewer comboViewerFamilleArticle;
  private Button btnAfficherDevis;

  /**
   * Create the dialog.
   *
   */
  public ArticleInstanceEditorWindow(Shell parentShell, int update, ArticleInstance article) {
    super(parentShell, update);
    this.articleInstance = article;
    // The copy must be taken here, because the bindings created later write every keystroke into
    // articleInstance.
    this.articleInstanceOrigin = EcoreUtil.copy(articleInstance);
  }

  /**
   * Create contents of the dialog.
   *
   */
  @Override
  protected Composite createClientArea(Composite parent) {
    // The vertical scroller wraps root; setMinSize is computed further down so the scrollbar
    // appears once the window is smaller than the form.
    container = new ScrolledComposite(parent, SWT.V_SCROLL);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    container.setExpandHorizontal(true);
    container.setExpandVertical(true);

    root = new Composite(container, SWT.NONE);
    root.setLayout(new GridLayout(3, false));

    composite = new Composite(root, SWT.NONE);
    FillLayout fl_composite = new FillLayout(SWT.HORIZONTAL);
    composite.setLayout(fl_composite);
    // The image panel takes the first of the three grid columns and spans 9 rows, so each label
    // and field pair fills the other two columns beside it; the 400 hints match the 400x400 size
    // passed to the image loader in updateImage.
    GridData gd_composite = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 9);
    gd_composite.heightHint = 400;
    gd_composite.minimumWidth = 200;
    gd_composite.minimumHeight = 200;
    gd_composite.widthHint = 400;
    composite.setLayoutData(gd_composite);

    lblImage = new Label(composite, SWT.NONE);

    lblFamilleArticle = new Label(root, SWT.NONE);
    lblFamilleArticle.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    lblFamilleArticle.setText("Famille Article");

    comboViewerFamilleArticle = new ComboViewer(root, SWT.READ_ONLY);
    comboFamilleArticle = comboViewerFamilleArticle.getCombo();
    comboFamilleArticle.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

    Label lblArticle = new Label(root, SWT.NONE);
    lblArticle.setText("Article");

    comboViewerArticle = new ComboViewer(root, SWT.READ_ONLY);
    Combo comboArticle = comboViewerArticle.getCombo();
    comboArticle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Label lblNom = new Label(root, SWT.NONE);
    lblNom.setText("Nom");

    txtName = new Text(root, SWT.BORDER);
    txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Label lblNumber = new Label(root, SWT.NONE);
    lblNumber.setText("Nombre");

    txtNumber = DoubleTextFieldFactory.createDoubleTextField(root, SWT.BORDER);
    txtNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    if (isShowCost) {
      Label lblPrice = new Label(root, SWT.NONE);
      lblPrice.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
      lblPrice.setText("Prix");

      txtPrice = DoubleTextFieldFactory.createDoubleTextField(root, SWT.BORDER);
      // The price fields are read-only because updatePrice overwrites them whenever the article or
      // the quantity changes.
      txtPrice.setEditable(false);
      txtPrice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
      txtPrice.setToolTipText(
          "Le prix est calculable suivant l'article s\u00e9l\u00e9ctionner et le nombre");
    }
    if (isShowSalePrice) {
      Label lblSalePrice = new Label(root, SWT.NONE);
      lblSalePrice.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
      lblSalePrice.setText("Prix de Vente");

      txtSalePrice = DoubleTextFieldFactory.createDoubleTextField(root, SWT.BORDER);
      txtSalePrice.setEditable(false);
      txtSalePrice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
      txtSalePrice.setToolTipText(
          "Le prix est calculable suivant l'article s\u00e9l\u00e9ctionner et le nombre");
    }

    btnModifiable = new Button(root, SWT.CHECK);
    // The checkboxes span two columns so each one takes the full width to the right of the image
    // panel.
    btnModifiable.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
    btnModifiable.setText("Modifiable");

    btnStandAlone = new Button(root, SWT.CHECK);
    btnStandAlone.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
    btnStandAlone.setText("Calcule S\u00e9parer");

    btnAfficherDevis = new Button(root, SWT.CHECK);
    btnAfficherDevis.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
    btnAfficherDevis.setText("Afficher Devis");

    container.setContent(root);
    container.setMinSize(root.computeSize(SWT.DEFAULT, SWT.DEFAULT));

    String titleWindow = "d'Accessoire";
    // The title defaults to the accessory wording, and a QuincaillerieInstance then overrides it.
    if (articleInstance instanceof AccessoireInstance) {
      titleWindow = "Accessoire";
    }

    if (articleInstance instanceof QuincaillerieInstance) {
      titleWindow = "du Quincaillerie";
    }
    shell.setText("Editeur " + titleWindow);
    // addControl must run before the bindings and the preselection below, because it installs the
    // content providers and inputs without which the combo viewers cannot show a bound or
    // preselected element.
    addControl();
    m_bindingContext = initspecialDataBindings();

    // Only in update modes 3 and 4 is the combo preselected from the instance's current article,
    // with its image and price loaded; in other modes the combo starts empty.
    if ((getUpdateMode() == 3)
        || (getUpdateMode() == 4)) {
      Article article = null;
      if (articleInstance instanceof AccessoireInstance) {
        article = ((AccessoireInstance) articleInstance).getAccessoire();
      }
      if (articleInstance instanceof QuincaillerieInstance) {
        article = ((QuincaillerieInstance) articleInstance).getQuincaillerie();
      }
      if (article != null) {
        comboViewerArticle.setSelection(new StructuredSelection(article));
        updateImage(article);
        updatePrice(article);
      }
    }

    return container;
  }

  /** Add action to controls. */
  public void addControl() {
    comboViewerArticle.setLabelProvider(
        new LabelProvider() {
          @Override
          public String getText(Object element) {
            if (element instanceof Article article) {
              return article.getName();
            }
            return super.getText(element);
          }
        });

    // The flag tells the content provider whether it is listing accessories (true) or hardware
    // items (false).
    comboViewerArticle.setContentProvider(
        new ArticleInstanceContentProvider(articleInstance instanceof AccessoireInstance));

    // A fixed family on the instance limits the article list to that family; otherwise the whole
    // global accessory or hardware group is listed.
    if (articleInstance.getFixedFamily() != null) {
      comboViewerArticle.setInput(articleInstance.getFixedFamily());
    } else {
      if (articleInstance instanceof AccessoireInstance) {
        comboViewerArticle.setInput(
            ResourceManagers.getIntance().getAccessoireGroup().getAccessoires());
      } else {
        comboViewerArticle.setInput(
            ResourceManagers.getIntance().getQuincailleriesGroup().getQuincailleries());
      }
    }

    comboViewerArticle.addSelectionChangedListener(
        new ISelectionChangedListener() {
          @Override
          public void selectionChanged(SelectionChangedEvent event) {
            Object selection = comboViewerArticle.getStructuredSelection().getFirstElement();
            if ((selection != null) && (selection instanceof Article acc)) {
              // The article name is copied into the name field only while that field is blank, so
              // a name the user typed is kept when the article is changed.
              if ((acc != null) && txtName.getText().trim().isEmpty()) {
                txtName.setText(acc.getName());
              }
              updateImage(acc);
              updatePrice(acc);
            }
          }
        });

    // Each edit of the quantity reprices the current article; the text binding on the same widget
    // writes nombreFix independently.
    txtNumber.addModifyListener(
        new ModifyListener() {
          @Override
          public void modifyText(ModifyEvent e) {
            refreshPrice();
          }
        });

    comboViewerFamilleArticle.setLabelProvider(
        new LabelProvider() {
          @Override
          public String getText(Object element) {
            if (element instanceof ArticleFamily family) {
              // Builds the full path by walking up the parent chain, e.g. a family Vis whose
              // parent is Quincaillerie shows as Quincaillerie\Vis.
              String name = family.getName();
              ArticleFamily parent = family.getParentFamily();
              while (parent != null) {
                name = parent.getName() + "\\" + name;
                parent = parent.getParentFamily();
              }
              return name;
            }
            // Any element that is not a family, including the UNSET_VALUE entry, is shown as an
            // empty label.
            return "";
          }
        });

    // For non-static instances the quantity is not a typed value, so the field is locked.
    if (!articleInstance.isStatic()) {
      txtNumber.setEditable(false);
      txtNumber.setToolTipText(
          "Il est interdit de modifier la quantit\u00e9 d'un article dont le nombre est calculable");
    }
    comboViewerFamilleArticle.setContentProvider(
        new IStructuredContentProvider() {
          @Override
          public Object[] getElements(Object inputElement) {
            List<Object> families = new ArrayList<>();
            // The UNSET_VALUE entry comes first so the user has a blank choice at the top of the
            // family list.
            families.add(SetCommand.UNSET_VALUE);
            if (inputElement instanceof ArticleFamilyGroup familyGroup) {
              // The groups' families are flattened depth-first, each parent followed by all its
              // descendants, so the flat list keeps the tree order.
              for (ArticleFamily family : familyGroup.getFamilles()) {
                families.add(family);
                this.getfamilies(family, families);
              }
            }
            return families.toArray();
          }

          // Recursively appends every subfamily below family in pre-order.
          private void getfamilies(ArticleFamily family, List<Object> families) {
            for (ArticleFamily subfamily : family.getFamilies()) {
              families.add(subfamily);
              this.getfamilies(subfamily, families);
            }
          }
        });

    comboViewerFamilleArticle.setInput(
        ResourceManagers.getIntance().getApplication().getArticleFamilies());
    comboViewerFamilleArticle.addSelectionChangedListener(
        new ISelectionChangedListener() {
          @Override
          public void selectionChanged(SelectionChangedEvent event) {
            Object selection = comboViewerFamilleArticle.getStructuredSelection().getFirstElement();
            if (selection instanceof ArticleFamily) {
              Object current = comboViewerArticle.getStructuredSelection().getFirstElement();
              // Switching the family replaces the article list with that family's articles; the
              // previous article is then selected again, which only succeeds if it is also in the
              // new list.
              comboViewerArticle.setInput(selection);
              if (current instanceof Article) {
                comboViewerArticle.setSelection(new StructuredSelection(current));
              }
            }
          }
        });

    // The label's image is created in updateImage and owned by this dialog, so it is released when
    // the label is destroyed.
    lblImage.addDisposeListener(
        e -> {
          Image img = lblImage.getImage();
          if ((img != null) && !img.isDisposed()) {
            img.dispose();
          }
        });
  }

  /**
   * Reprices the selected article; with nothing selected both visible price fields show 0.0.
   */
  private void refreshPrice() {
    Object selection = comboViewerArticle.getStructuredSelection().getFirstElement();
    if (selection instanceof Article) {
      updatePrice((Article) selection);
    } else {
      if ((txtPrice != null) && !txtPrice.isDisposed()) {
        txtPrice.setText("0.0");
      }
      if ((txtSalePrice != null) && !txtSalePrice.isDisposed()) {
        txtSalePrice.setText("0.0");
      }
    }
  }

  /**
   * Falls back to the instance's nombreFix when the field is gone, empty or unparsable, e.g. text
   * "abc" yields the stored quantity rather than an error.
   */
  private double parseQuantity() {
    if ((txtNumber == null) || txtNumber.isDisposed()) {
      return articleInstance.getNombreFix();
    }
    try {
      String s = txtNumber.getText();
      if ((s == null) || s.trim().isEmpty()) {
        return articleInstance.getNombreFix();
      }
      return Double.parseDouble(s);
    } catch (Exception e) {
      return articleInstance.getNombreFix();
    }
  }

  /**
   * Each visible field shows unit value times quantity, e.g. prix 2.5 with quantity "4" gives
   * "10.0".
   */
  private void updatePrice(Article article) {
    double qty = parseQuantity();
    if ((txtPrice != null) && !txtPrice.isDisposed()) {
      String price = String.valueOf(article.getPrix() * qty);
      txtPrice.setText(price);
    }
    if ((txtSalePrice != null) && !txtSalePrice.isDisposed()) {
      String salePrice = String.valueOf(article.getSalePrice() * qty);
      txtSalePrice.setText(salePrice);
    }
  }

  @Override
  public void finish() {
    // The preview image is disposed here before the base class closes the dialog.
    Image img = lblImage.getImage();
    if ((img != null) && !img.isDisposed()) {
      img.dispose();
    }
    super.finish();
  }

  @Override
  public boolean terminer() {
    // When the base class refuses, nothing is written and the dialog stays open.
    if (!super.terminer()) {
      return false;
    }
    final Object obj = comboViewerArticle.getStructuredSelection().getFirstElement();
    // The selected article is written only when its type matches the instance, an Accessoire onto
    // an AccessoireInstance or a Quincaillerie onto a QuincaillerieInstance.
    if ((articleInstance instanceof AccessoireInstance) && (obj instanceof Accessoire)) {
      ((AccessoireInstance) articleInstance).setAccessoire((Accessoire) obj);
    }
    if ((articleInstance instanceof QuincaillerieInstance) && (obj instanceof Quincaillerie)) {
      ((QuincaillerieInstance) articleInstance).setQuincaillerie((Quincaillerie) obj);
    }
    final Object selection = comboViewerFamilleArticle.getStructuredSelection().getFirstElement();
    // Only a real family is assigned here; choosing the blank UNSET_VALUE entry skips this
    // assignment.
    if (selection != null && selection instanceof ArticleFamily) {
      articleInstance.setFixedFamily((ArticleFamily) selection);
    }
    finish();
    return true;
  }

  @Override
  public boolean check() {
    // The checks run in order name, number, article, and each failure overwrites errorMessage, so
    // only the last failing rule is reported; with a blank name and no article the user sees the
    // article message.
    errorExist = false;
    errorMessage = "";
    final String name = txtName.getText().trim();
    if ((name == null) || name.isEmpty()) {
      errorExist = true;
      errorMessage = "Le nom est obligatoire";
    }
    // Le nombre doit avoir une valeur positive
    final String numberS = txtNumber.getText();

    try {
      final Double numberD = Double.valueOf(numberS);
      // Zero and negative quantities are rejected, e.g. "0" gives the must-be-greater-than-0
      // message, while text that does not parse falls into the catch below.
      if (numberD <= 0) {
        errorExist = true;
        errorMessage = "Le nombre doit \u00eatre sup\u00e9rieur \u00e0 0";
      }
    } catch (final Exception e) {
      errorExist = true;
      errorMessage = "Le nombre est obligatoire";
    }

    final Object article = comboViewerArticle.getStructuredSelection().getFirstElement();
    // The selection must be an Article; an empty combo fails this rule.
    if ((article == null) || !(article instanceof Article)) {
      errorExist = true;
      errorMessage = "L'Article est obligatoire";
    }
    return !errorExist;
  }

  public ScrolledComposite getContainer() {
    return container;
  }

  public void setContainer(ScrolledComposite container) {
    this.container = container;
  }

  public Composite getRoot() {
    return root;
  }

  public void setRoot(Composite root) {
    this.root = root;
  }

  /** Restores the original values of the edited instance. */
  @Override
  protected void cancel() {
    // Because the bindings already wrote the user's edits into the instance, each bound attribute
    // and the article reference are set back from the snapshot taken in the constructor.
    if (articleInstanceOrigin != null) {
      try {
        articleInstance.setName(articleInstanceOrigin.getName());
        articleInstance.setNombreFix(articleInstanceOrigin.getNombreFix());
        articleInstance.setFixedFamily(articleInstanceOrigin.getFixedFamily());
        articleInstance.setChangeable(articleInstanceOrigin.isChangeable());
        articleInstance.setStandAlone(articleInstanceOrigin.isStandAlone());
        articleInstance.setShowReport(articleInstanceOrigin.isShowReport());
        if (articleInstance instanceof AccessoireInstance
            && articleInstanceOrigin instanceof AccessoireInstance) {
          ((AccessoireInstance) articleInstance)
              .setAccessoire(((AccessoireInstance) articleInstanceOrigin).getAccessoire());
        }
        if (articleInstance instanceof QuincaillerieInstance
            && articleInstanceOrigin instanceof QuincaillerieInstance) {
          ((QuincaillerieInstance) articleInstance)
              .setQuincaillerie(
                  ((QuincaillerieInstance) articleInstanceOrigin).getQuincaillerie());
        }
      } catch (Exception e) {
        // Exceptions thrown while restoring are caught here and not propagated out of cancel.
        try {
          EcoreUtil.copy(articleInstanceOrigin).eDeliver();
        } catch (Exception e1) {
          // ignored
        }
      }
    }
  }

  protected DataBindingContext initspecialDataBindings() {
    // Adds the three checkbox bindings on top of the text and family bindings; null strategies
    // mean default two-way updates between each checkbox and its boolean property.
    DataBindingContext bindingContext = initDataBindings();
    IObservableValue observeSelectionBtnModifiableObserveWidget =
        WidgetProperties.buttonSelection().observe(btnModifiable);
    IObservableValue changeableArticleInstanceObserveValue =
        BeanProperties.value("changeable").observe(articleInstance);
    bindingContext.bindValue(
        observeSelectionBtnModifiableObserveWidget,
        changeableArticleInstanceObserveValue,
        null,
        null);
    IObservableValue observeSelectionBtnStandAloneObserveWidget =
        WidgetProperties.buttonSelection().observe(btnStandAlone);
    IObservableValue standAloneArticleInstanceObserveValue =
        BeanProperties.value("standAlone").observe(articleInstance);
    bindingContext.bindValue(
        observeSelectionBtnStandAloneObserveWidget,
        standAloneArticleInstanceObserveValue,
        null,
        null);
    IObservableValue observeSelectionbtnbtnAfficherDevisObserveWidget =
        WidgetProperties.buttonSelection().observe(btnAfficherDevis);
    IObservableValue showReportArticleInstanceObserveValue =
        BeanProperties.value("showReport").observe(articleInstance);
    bindingContext.bindValue(
        observeSelectionbtnbtnAfficherDevisObserveWidget,
        showReportArticleInstanceObserveValue,
        null,
        null);
    return bindingContext;
  }

  @Override
  protected Point getInitialSize() {
    return new Point(1200, 600);
  }

  @Override
  protected boolean isMaximized() {
    return false;
  }

  public void updateImage(Article article) {
    if ((lblImage == null) || lblImage.isDisposed()) {
      return;
    }

    Image old = lblImage.getImage();
    // The previous image is disposed before a new one is set; this is safe only while the label is
    // the sole holder of that image.
    if ((old != null) && !old.isDisposed()) {
      old.dispose();
    }

    // Any missing link in the image chain, from the article down to its path, or an empty path,
    // clears the preview instead of loading.
    if ((article == null)
        || (article.getImage() == null)
        || (article.getImage().getPath() == null)
        || article.getImage().getPath().isEmpty()) {
      lblImage.setImage(null);
      return;
    }

    Image img =
        ImageLoaderCache.getInstance()
            .loadImage(article.getImage().getPath(), 400, 400, false);
    // If loading yields no live image, the label keeps no image, since the old one is already
    // disposed.
    if ((img != null) && !img.isDisposed()) {
      lblImage.setImage(img);
    }
  }

  protected DataBindingContext initDataBindings() {
    DataBindingContext bindingContext = new DataBindingContext();
    // The text is pushed on each Modify and on FocusOut, so the instance name follows every
    // keystroke.
    IObservableValue observeTextTxtNameObserveWidget =
        WidgetProperties.text(new int[] {SWT.Modify, SWT.FocusOut}).observe(txtName);
    IObservableValue nameAccessoireObserveValue =
        BeanProperties.value("name").observe(articleInstance);
    bindingContext.bindValue(observeTextTxtNameObserveWidget, nameAccessoireObserveValue, null, null);
    IObservableValue observeTextTxtNumberObserveWidget =
        WidgetProperties.text(new int[] {SWT.Modify, SWT.FocusOut}).observe(txtNumber);
    IObservableValue nombreFixArticleObserveValue =
        BeanProperties.value("nombreFix").observe(articleInstance);
    // The widget-to-model direction uses DoubleToStringConvertor and the model-to-widget direction
    // uses NumericConvertor, matching the argument order of bindValue.
    UpdateValueStrategy toStringStrategy = new UpdateValueStrategy();
    toStringStrategy.setConverter(new DoubleToStringConvertor());
    UpdateValueStrategy toNumberStrategy = new UpdateValueStrategy();
    toNumberStrategy.setConverter(new NumericConvertor());
    bindingContext.bindValue(
        observeTextTxtNumberObserveWidget, nombreFixArticleObserveValue, toStringStrategy, toNumberStrategy);
    // The family combo's selection is bound two-way to fixedFamily, so opening the dialog selects
    // the instance's current family once the input set in addControl is present.
    IObservableValue observeSingleSelectionComboViewerFamilleArticle =
        ViewerProperties.singleSelection().observe(comboViewerFamilleArticle);
    IObservableValue fixedFamilyArticleInstanceObserveValue =
        BeanProperties.value("fixedFamily").observe(articleInstance);
    bindingContext.bindValue(
        observeSingleSelectionComboViewerFamilleArticle,
        fixedFamilyArticleInstanceObserveValue,
        null,
        null);
    return bindingContext;
  }
}
