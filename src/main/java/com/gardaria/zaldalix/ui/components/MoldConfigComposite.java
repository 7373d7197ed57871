/*
 * Edits a Mold in place: choosing a mould, a finish, an elevation or sharp/smooth edges writes
 * straight to the mold, and changed() then compares the mold with a snapshot taken when the
 * component was built. When any field differs, the mold is rebuilt, property listeners are told
 * and an OBJECT_CHANGED scene event is sent, so the 3D view follows each edit. cancel() restores
 * the snapshot, while apply() only runs the onFinish callback because the edits are already on the
 * mold. The constructor must inject the mould repository before createControl, which fills the
 * combo from it, records the snapshot and binds it.
 */
package com.gardaria.zaldalix.ui.components;

import com.gardaria.zaldalix.model.Mould;
import com.gardaria.zaldalix.repos.IMouldRepository;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.events.Event;
import dressing.events.EventDriver;
import dressing.ui.engine3d.SceneTexture;

import melrorio.object3d.Mold;
import melrorio.scenes.SceneEvent;
import melrorio.shaders.PbrMaterial;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * A component to configure a mold with mould, material, elevation, sharpness
 * and binding support
 *
 */
public class MoldConfigComposite extends Composite {

	/**
	 * Object edited live; every setter and cancel() write to it.
	 */
	private final Mold mold;
	/**
	 * Snapshot taken once by saveInitialValues; changed() compares against it and cancel()
	 * restores it.
	 */
	private Mould initialMould;
	private PbrMaterial initialMtl;
	private float initialElevation;
	private boolean initialSharp;
	/**
	 * Mould currently chosen; onMoldChange uses it to ignore re-selecting the same mould, and
	 * hasValidInput requires it.
	 */
	private Mould tmpMould;
	/**
	 * Starts as a copy of the mold's material, but bind() replaces it with the mold's own material
	 * when one existed.
	 */
	private PbrMaterial material;
	private float elevation;
	private boolean sharp;

	// Services
	private IMouldRepository mouldRepo;

	// Compoments
	private ComboViewer comboViewer;
	private FinishConfigComposite finishCmp;
	private Label imgLbl;
	private Spinner spnElevation;
	private Button btnSmooth;
	private Button btnSharp;
	private Runnable onFinish;

	private PropertyChangeSupport pcs;

	public MoldConfigComposite(Composite parent, final Mold mold, Runnable onFinish, boolean displayButton) {
		super(parent, SWT.NONE);
		// Must run before createControl, which calls mouldRepo.getAll().
		OSGIUtilities.getInstance().injetcService(this, "mouldRepo");
		this.pcs = new PropertyChangeSupport(this);
		this.mold = mold;
		this.onFinish = onFinish;
		if (mold.getMaterial() != null)
			material = mold.getMaterial().cpy();
		else
			material = new PbrMaterial();
		createControl(parent);
	}

	private void createControl(Composite parent) {
		this.setLayout(new GridLayout(1, false));

		Composite composite_1 = new Composite(this, SWT.NONE);
		composite_1.setLayout(new GridLayout(2, false));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label lblNewLabel_1 = new Label(composite_1, SWT.NONE);
		lblNewLabel_1.setText("Moule: ");

		comboViewer = new ComboViewer(composite_1, SWT.NONE);
		Combo cmbMold = comboViewer.getCombo();
		cmbMold.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
		comboViewer.setInput(mouldRepo.getAll());
		// Listening on the Combo widget rather than the viewer means only user selections reach
		// onMoldChange; bind()'s programmatic setSelection does not, which is why bind() sets
		// tmpMould itself.
		cmbMold.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				StructuredSelection selection = (StructuredSelection) comboViewer.getSelection();
				if (selection != null)
					onMoldChange((Mould) selection.getFirstElement());
			}
		});

		finishCmp = new FinishConfigComposite(composite_1, material);
		finishCmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		finishCmp.addListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Finish edits reach the mold only once they are complete; the finish component's
				// event is then forwarded unchanged to this component's own listeners.
				if (finishCmp.hasValidInput()) {
					PbrMaterial mtl = finishCmp.apply();
					mold.setMaterial(mtl);
					changed();
					pcs.firePropertyChange(evt);
				}
			}
		});

		Label lblElevation = new Label(composite_1, SWT.NONE);
		lblElevation.setText("Elevation : ");

		spnElevation = new Spinner(composite_1, SWT.BORDER);
		// With three digits the integer selection counts thousandths: the range -5000..5000 shows
		// as -5.000 to 5.000, and 1250 becomes an elevation of 1.25.
		spnElevation.setDigits(3);
		spnElevation.setMaximum(5000);
		spnElevation.setMinimum(-5000);
		spnElevation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		spnElevation.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				float elevation = spnElevation.getSelection() * 0.001f;
				setElevation(elevation);
				
			}
		});

		Composite composite = new Composite(composite_1, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		btnSharp = new Button(composite, SWT.RADIO);
		btnSharp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		btnSharp.setBounds(0, 0, 111, 20);
		btnSharp.setText("Sharp");
		btnSharp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSharp(true);
			}
		});

		btnSmooth = new Button(composite, SWT.RADIO);
		btnSmooth.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		btnSmooth.setText("Smooth");
		btnSmooth.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSharp(false);
			}
		});
		// Default only until bind() applies the mold's stored sharpness.
		btnSmooth.setSelection(true);

		Composite composite_2 = new Composite(this, SWT.NONE);
		composite_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		composite_2.setLayout(new FillLayout());

		imgLbl = new Label(composite_2, SWT.BORDER);
		imgLbl.setSize(300, 300);

		// The snapshot has to be taken before bind(), which reads it, and before any edit reaches
		// the mold.
		this.saveInitialValues();
		this.bind();

	}
	
	/**
	 * The material is copied so later edits to the mold's material cannot alter the snapshot; with
	 * no material, initialMtl stays null.
	 */
	private void saveInitialValues() {
		initialMould = mold.getMould();
		PbrMaterial material = mold.getMaterial();
		if(material != null) initialMtl = mold.getMaterial().cpy();
		initialElevation = mold.getZ();
		initialSharp = mold.isSharp();
	}

	public void bind() {
		// Bind initialMould
		if (initialMould != null) {
			Optional<Mould> mould = mouldRepo.getById(initialMould.getId());
			if (mould.isPresent()) {
				comboViewer.setSelection(new StructuredSelection(mould.get()));
				tmpMould = mould.get();
			}
		}
		
		// Bind initial material
		if(initialMtl != null) {
			// The finish component gets the mold's own material, so its apply() edits that object
			// directly, while initialMtl stays a separate copy for comparison.
			this.material = mold.getMaterial();
			finishCmp.setMaterial(this.material);
		}
		
		// Bind initial elevation
		spnElevation.setSelection(Math.round(initialElevation * 1000));
		
		// Bind initial sharpness
		btnSmooth.setSelection(!initialSharp);
		btnSharp.setSelection(initialSharp);
	}

	protected void setSharp(boolean b) {
		mold.setSharp(b);
		this.changed();
	}

	public void setElevation(float elevation) {
		mold.setZ(elevation);
		this.changed();
	}

	/**
	 * Does nothing when the same mould is chosen again. The preview is replaced only when the
	 * mould has a texture, otherwise the previous image stays, and the deep relayout lets the
	 * label take the new image's size.
	 */
	public void onMoldChange(Mould mould) {
		if (!mould.equals(tmpMould)) {
			tmpMould = mould;
			mold.setMould(mould);
			SceneTexture img = tmpMould.getTexture();
			if (img != null) {
				imgLbl.setImage(img.getPreview());
				layout(true, true);
			}
			this.changed();
		}
	}

	/**
	 * Restores every snapshot field and rebuilds the mold; no property change or scene event is
	 * sent.
	 */
	public void cancel() {
		mold.setMould(initialMould);
		mold.setMaterial(initialMtl);
		mold.setZ(initialElevation);
		mold.setSharp(initialSharp);
		mold.create();
	}

	public boolean hasValidInput() {
		if (tmpMould != null && finishCmp.hasValidInput())
			return true;
		else
			return false;
	}

	/**
	 * Only runs the callback, if one was given, since each edit is already on the mold.
	 */
	public void apply() {
		if (onFinish != null)
			onFinish.run();
	}
	
	public void changed() {
		// The 0.001 tolerance matches the spinner's thousandths step, so a difference from
		// rounding alone is not a change: 1.2345 against 1.235 differs by 0.0005.
		boolean changed = Math.abs(initialElevation - mold.getZ()) > 0.001;
		changed |= !Objects.equals(initialMould, mold.getMould());
		// With no initial material, any material now on the mold counts as a change; otherwise a
		// missing or unequal material does.
		changed |= initialMtl == null ? mold.getMaterial() != null : mold.getMaterial() == null || !initialMtl.equals(mold.getMaterial());
		changed |= initialSharp != mold.isSharp();
		// The comparison is against the snapshot, not the previous call, so once one field differs
		// every later call rebuilds the mold and fires again, even without a new edit.
		if(changed) {
			mold.create();
			pcs.firePropertyChange("mould", null, tmpMould);
			EventDriver.getDriver().deliverEvent(new Event(SceneEvent.OBJECT_CHANGED.name(), mold));
		}
	}

	public void addListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}
	
	private void clearListeners() {
		Arrays.asList(pcs.getPropertyChangeListeners()).forEach(l -> pcs.removePropertyChangeListener(l));
	}
	
	@Override
	public void dispose() {
		super.dispose();
		clearListeners();
	}
}
