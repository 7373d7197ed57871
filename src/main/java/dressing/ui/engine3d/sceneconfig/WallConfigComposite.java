/*
 * Builds a two-column form that edits the scene's wall settings and writes each change straight
 * into the ScenePreferences it was given. The constructor injects the material service, creates
 * the controls, and then bind() loads the current preferences into them. While bind() runs, a flag
 * keeps the selection listeners from writing back, and bind() ends with a single apply(). After
 * that, each texture, style or spinner change calls changed(), which runs apply(). apply() stores
 * a copy of the chosen material with the style's normal map and divides the millimetre spinners by
 * 1000.
 */
package dressing.ui.engine3d.sceneconfig;

import com.gardaria.zaldalix.services.IPbrMaterialService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.ui.engine3d.SceneTexture;
import dressing.ui.util.SingleImageItemLabelProvider;

import melrorio.assets.AssetsTextures;
import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Configuration des murs de la scène : motif, style (relief), hauteur et épaisseur. Chaque
 * changement est appliqué aux préférences de scène (apply()).
 */
public class WallConfigComposite extends Composite {

	private final ScenePreferences preferences;
	private PbrMaterial texture;
	private String wallStyle;
	private TableComboViewer tcvTexture;
	private ComboViewer cvStyle;
	private Spinner spnHeight;
	private Spinner spnThickness;
	private IPbrMaterialService materialService;
	private Map<String, String> styles;
	/**
	 * True only while bind() pushes preference values into the controls, so listeners fired by
	 * those setSelection calls do not run apply() partway through.
	 */
	private boolean binding;

	public WallConfigComposite(Composite parent, int style, ScenePreferences preferences) {
		super(parent, style);
		// Runs before createControl(), which reads materialService; if the field is still null
		// there, the texture list is left empty.
		OSGIUtilities.getInstance().injetcService(this, "materialService");
		this.preferences = preferences;
		createControl();
		bind();
	}

	private void createControl() {
		setLayout(new GridLayout(2, false));

		new Label(this, SWT.NONE).setText("Motif: ");
		tcvTexture = new TableComboViewer(this, SWT.NONE);
		tcvTexture.getTableCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tcvTexture.setContentProvider(ArrayContentProvider.getInstance());
		tcvTexture.setLabelProvider(SingleImageItemLabelProvider.getInstance());
		List<PbrMaterial> materials = materialService == null ? new ArrayList<>()
				: materialService.getMaterialsByCategory(SceneTexture.CATEGORY.WALL);
		tcvTexture.setInput(materials);
		tcvTexture.addSelectionChangedListener(e -> {
			texture = (PbrMaterial) tcvTexture.getStructuredSelection().getFirstElement();
			changed();
		});

		new Label(this, SWT.NONE).setText("Style: ");
		cvStyle = new ComboViewer(this, SWT.READ_ONLY);
		cvStyle.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cvStyle.setContentProvider(ArrayContentProvider.getInstance());
		styles = AssetsTextures.getInstance().getWallStyles();
		// Style keys are sorted through a TreeSet so the combo lists style names in natural order;
		// their map values, the normal-map paths, are looked up later by key.
		cvStyle.setInput(new ArrayList<>(new TreeSet<>(styles.keySet())));
		cvStyle.addSelectionChangedListener(e -> {
			wallStyle = (String) cvStyle.getStructuredSelection().getFirstElement();
			changed();
		});

		new Label(this, SWT.NONE).setText("Hauteur (mm): ");
		spnHeight = new Spinner(this, SWT.BORDER);
		spnHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Range is 100 to 10000 mm, and Spinner keeps its selection inside that range, so bind()
		// cannot show a height outside it.
		spnHeight.setMinimum(100);
		spnHeight.setMaximum(10000);
		spnHeight.addListener(SWT.Selection, e -> changed());

		new Label(this, SWT.NONE).setText("Épaisseur (mm): ");
		spnThickness = new Spinner(this, SWT.BORDER);
		spnThickness.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		spnThickness.setMinimum(1);
		spnThickness.setMaximum(1000);
		spnThickness.addListener(SWT.Selection, e -> changed());
	}

	private void bind() {
		binding = true;
		try {
			// Scales by 1000 and rounds, so a stored height of 2.5 shows as 2500 in the millimetre
			// spinner.
			spnHeight.setSelection(Math.round(preferences.getWallHeight() * 1000));
			spnThickness.setSelection(Math.round(preferences.getWallThickness() * 1000));
			PbrMaterial current = preferences.getWallMtl();
			if (current != null) {
				Object input = tcvTexture.getInput();
				// Selects the entry whose name equals the current material's name; the loop does
				// not stop at the first match, so with duplicate names the last one wins.
				if (input instanceof List)
					for (Object m : (List<?>) input)
						if (((PbrMaterial) m).getName() != null && ((PbrMaterial) m).getName().equals(current.getName()))
							tcvTexture.setSelection(new StructuredSelection(m));
				// Recovers the style by matching the current normal-map path against the map's
				// values. The viewers' selection listeners still run on these setSelection calls
				// and fill texture and wallStyle, but changed() skips apply() while binding is
				// true.
				for (Map.Entry<String, String> entry : styles.entrySet())
					if (entry.getValue() != null && entry.getValue().equals(current.getNormalMapPath()))
						cvStyle.setSelection(new StructuredSelection(entry.getKey()));
			}
		} finally {
			binding = false;
		}
		// One apply() after loading writes the controls back, so spinner values, rounded and kept
		// in range, replace what the preferences held.
		apply();
	}

	private void changed() {
		if (!binding)
			apply();
	}

	/** applies the pattern, the style and the dimensions to the scene preferences */
	public void apply() {
		// With no pattern chosen, the wall material is left as it is and only the dimensions are
		// written.
		if (texture != null) {
			PbrMaterial material = texture.cpy();
			// The normal map is replaced only when wallStyle names a key with a non-null path;
			// otherwise the cpy() result keeps its own normal map.
			if (wallStyle != null && styles.get(wallStyle) != null)
				material.setNormalMapPath(styles.get(wallStyle));
			preferences.setWallMtl(material);
		}
		// Spinner millimetres divided by 1000, so 2500 becomes 2.5.
		preferences.setWallHeight(spnHeight.getSelection() / 1000f);
		preferences.setWallThickness(spnThickness.getSelection() / 1000f);
	}

	public PbrMaterial getTexture() {
		return texture;
	}

	public String getWallStyle() {
		return wallStyle;
	}
}
