/*
 * Builds an SWT window that lists texture-combination summaries fetched from a store service and
 * imports a chosen group into the local library. An import creates or updates materials, textures,
 * panel sizes, suppliers, finishes and panel natures, and downloads texture images. The window
 * also batch-resizes the materials or textures folder in two stages, both run as external programs
 * under a cancellable progress dialog: an upscaling tool writes into a temporary subfolder, then a
 * resize tool caps the size. open() must run first, because it sets the shared BASE_URL and builds
 * the widgets that the resize task reads. Errors and cancellations end up as message dialogs
 * rather than propagating.
 */
package dressing.ui;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.model.ModelProvider;
import dressing.ui.util.SingleImageItemLabelProvider;
import dressing.util.UtilDTO;
import dressing.util.dto.Texture;
import dressing.util.dto.TextureCombination;
import dressing.util.dto.TextureCombinationResponse;
import dressing.util.dto.TextureComboView;
import dressing.util.dto.TextureComboViewResponse;
import dressing.util.dto.WoodDimension;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.frs.zaldalix.config.ConfigurationManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import param.Finition;
import param.Fournisseur_fabricant;
import param.Image;
import param.Material;
import param.MaterialTexture;
import param.Nature_panneaux;
import param.PanelSize;
import param.impl.FinitionImpl;
import param.impl.Fournisseur_fabricantImpl;
import param.impl.ImageImpl;
import param.impl.MaterialImpl;
import param.impl.MaterialTextureImpl;
import param.impl.Nature_panneauxImpl;
import param.impl.PanelSizeImpl;

public class ImportMaterialWindow {
	/**
	 * Character class matching backslash, slash, colon, asterisk, question mark, double quote,
	 * angle brackets and pipe; normalize replaces each match with an underscore.
	 */
	static private final String FORBIDDEN_CHARS = "[\\\\/:*?\"<>|]";
	/**
	 * FIX_NP2_TO_MAIN writes results back over the originals and deletes the temporary folder.
	 * FIX_ALL_TO_SUB writes results into a __cropped subfolder and keeps __upscaled, so a later
	 * run can skip work already done.
	 */
	private static enum ScaleMode {
	    FIX_NP2_TO_MAIN,
	    FIX_ALL_TO_SUB;

	    /**
	     * Accepts only the two exact strings the combo offers; any other text, including an edited
	     * combo value, throws IllegalArgumentException.
	     */
	    public static ScaleMode fromString(String mode) {
	        return switch (mode) {
	            case "FixNP2-ToMain" -> FIX_NP2_TO_MAIN;
	            case "FixAll-ToSub" -> FIX_ALL_TO_SUB;
	            default -> throw new IllegalArgumentException("Unknown scale mode: " + mode);
	        };
	    }
	}
	/**
	 * Static and shared by every instance; open() replaces it from configuration before any
	 * request, and performDownload builds its filter URL from it.
	 */
	private static String BASE_URL = "https://api.store.example/api/v1";
	/**
	 * Passed to upscaleImages and cropImages, where it enables per-image progress lines on
	 * standard output.
	 */
	private static final boolean verbose = true;

	/**
	 * Created by createContents; open() runs the event loop until this shell is disposed.
	 */
	protected Shell shell;
	private Text minSizeText;
	private Text maxSizeText;
	/**
	 * Read on the UI thread by runResizeTask and turned into a ScaleMode; its items are set only
	 * after the combination rows are built.
	 */
	private Combo combo;

	/**
	 * Standalone entry point; it still relies on an OSGi bundle context inside open() to find the
	 * configuration service.
	 */
	public static void main(String[] args) {
		try {
			ImportMaterialWindow window = new ImportMaterialWindow();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// Used for the error dialogs and the event loop; the main shell does not exist yet at this
		// point.
		Display display = Display.getDefault();
		TextureComboViewResponse textureComboViewResponse = new TextureComboViewResponse();

		// Looks up the ConfigurationManager service through the bundle that loaded this class.
		BundleContext ctx = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
		ServiceReference<ConfigurationManager> ref = ctx.getServiceReference(ConfigurationManager.class);
		ConfigurationManager configManager = ctx.getService(ref);
		// Falls back to the same default address when the URL_CAD_STORE key is missing.
		BASE_URL = configManager.getString("URL_CAD_STORE", "https://api.store.example/api/v1");
		try {
			// Blocking call on the calling thread; it must succeed before any widgets are created,
			// because each summary becomes one row.
			textureComboViewResponse = UtilDTO.parseUrlResposne(new URL(BASE_URL + "/texture-combinations/summary"),
					TextureComboViewResponse.class);
		} catch (ConnectException e) {
			// ConnectException is a subclass of IOException, so it has to be caught first to get
			// its own dialog title.
			e.printStackTrace();
			MessageDialog.openError(new Shell(display), "Connexion échouée timeout",
					"Impossible de se connecter au zaldalix store."
					+ "Veuillez vérifier l’URL de configuration ou votre connexion Internet.");
			// Returns without creating the window, so a failed fetch shows only the error dialog.
			return;
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(new Shell(display), "Connexion échouée",
					"Impossible de se connecter au zaldalix store."
					+ "Veuillez vérifier l’URL de configuration ou votre connexion Internet.");
			return;
		}

		// Widgets are built from the fetched summaries, and only then is the shell opened.
		createContents(textureComboViewResponse);
		shell.open();
		shell.layout();
		// Standard SWT loop: dispatch pending events, sleep when none are queued, and stop once
		// the user closes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents(TextureComboViewResponse textureComboViewResponse) {
		// Replaces any previous shell, which is why open() sets up a fresh window each call.
		shell = new Shell();
		shell.setSize(1200, 720);
		shell.setText("Import Material");
		shell.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(shell, SWT.NONE);
		// Eight columns hold the toolbar's eight widgets on a single row: three labels, the combo,
		// two size fields and two buttons.
		composite.setLayout(new GridLayout(8, false));
		GridData gd_composite = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_composite.heightHint = 32;
		composite.setLayoutData(gd_composite);

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText("Type de correction");

		// SWT.NONE leaves the combo editable, so its text is not limited to the listed items.
		combo = new Combo(composite, SWT.NONE);
		combo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

		Label lblNewLabel_1 = new Label(composite, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText("dimension minimale");

		minSizeText = new Text(composite, SWT.BORDER);
		// Defaults of 512 and 2048 match the fallback values runResizeTask uses when the fields
		// don't parse.
		minSizeText.setText("512");
		GridData gd_minSizeText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_minSizeText.widthHint = 71;
		minSizeText.setLayoutData(gd_minSizeText);

		Label lblNewLabel_2 = new Label(composite, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_2.setText("dimension maximale");

		maxSizeText = new Text(composite, SWT.BORDER);
		maxSizeText.setText("2048");
		GridData gd_maxSizeText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_maxSizeText.widthHint = 59;
		maxSizeText.setLayoutData(gd_maxSizeText);

		// Both resize buttons share runResizeTask and differ only in the folder and the progress
		// title.
		Button btnResizeMaterial = new Button(composite, SWT.NONE);
		btnResizeMaterial.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				runResizeTask(new File(WorkspaceConfiguration.MATERIALS_FOLDER),"Resizing Materials...");
			}
		});
		btnResizeMaterial.setText("Resize Materials");
		Button btnResize = new Button(composite, SWT.NONE);
		btnResize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				runResizeTask(new File(WorkspaceConfiguration.TEXTURES_FOLDER),"Resizing Textures...");
			}
		});
		btnResize.setText("Resize Textures");


		// Expanding in both directions plus setMinSize below makes scrollbars appear only when the
		// rows exceed the visible area.
		ScrolledComposite scrolledComposite = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		Composite container = new Composite(scrolledComposite, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		// One bordered row per summary: a three-column grid of info labels on the left and an
		// import button on the right.
		for (TextureComboView comboView : textureComboViewResponse) {
			Composite itemComposite = new Composite(container, SWT.BORDER);
			itemComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			itemComposite.setLayout(new GridLayout(2, false));
			itemComposite.setBackgroundMode(SWT.INHERIT_FORCE);

			Composite contentGrid = new Composite(itemComposite, SWT.NONE);
			contentGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// Three equal columns hold four labels, so Count wraps onto a second line.
			contentGrid.setLayout(new GridLayout(3, true));

			createInfoLabel(contentGrid, "Type: " + comboView.comboType);
			createInfoLabel(contentGrid, "Source: " + comboView.comboSource);
			createInfoLabel(contentGrid, "Support: " + comboView.comboSupport);
			createInfoLabel(contentGrid, "Count: " + comboView.comboCount);

			Button downloadBtn = new Button(itemComposite, SWT.PUSH);
			downloadBtn.setText("Importer");
			downloadBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
			// The row's summary travels on the button itself, so the listener needs no loop
			// variable.
			downloadBtn.setData(comboView);
			downloadBtn.addListener(SWT.Selection, e -> {
				TextureComboView selected = (TextureComboView) downloadBtn.getData();
				runDownloadTask(selected);
			});
		}
		// Setup combo items and selection
		combo.setItems(new String[] { "FixNP2-ToMain", "FixAll-ToSub" });
		// Index 0 is FixNP2-ToMain, so resizing writes over the originals unless the user switches
		// modes.
		combo.select(0); // Default selection

		container.pack();
		scrolledComposite.setContent(container);
		// The minimum size is the packed content size; without it the expanded content would never
		// scroll.
		scrolledComposite.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Adds one label that fills its grid cell horizontally.
	 */
	private void createInfoLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}




	/**
	 * Reads the combo and text fields before dialog.run because the work runs on a forked thread,
	 * and SWT widgets may only be touched from the UI thread.
	 */
	private void runResizeTask(File folder, String taskName) {
		Shell shell = Display.getDefault().getActiveShell();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		// Throws IllegalArgumentException before any dialog opens if the combo text is not one of
		// the two known modes.
		ScaleMode scaleMode = ScaleMode.fromString(combo.getText());
		// Parse user inputs with defaults
		int minSize = NumberUtils.toInt(minSizeText.getText().strip().trim(), 512);
		int maxSize = NumberUtils.toInt(maxSizeText.getText().strip().trim(), 2048);
		// Passed to the upscaler as its -s argument for every image that is smaller than minSize.
		int scaleFactor = 2;

		try {
			// fork=true runs resize off the UI thread, and cancelable=true lets the monitor's
			// cancel flag stop the loops between images.
			dialog.run(true, true, monitor -> {
				monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
				try {
					resize(folder, scaleMode, scaleFactor, minSize, maxSize, monitor);
				} catch (IOException | InterruptedException e) {
					// The runnable may only throw InvocationTargetException or
					// InterruptedException, so checked errors are wrapped here and unwrapped
					// through getCause below.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			});
			// Reached only when resize returned normally.
			MessageDialog.openInformation(shell, "Succès", "Toutes les images ont été traitées avec succès.");
		} catch (InvocationTargetException | InterruptedException e) {
			// A user cancel arrives as an InvocationTargetException wrapping the
			// InterruptedException thrown by the loops, so the cause is what decides between the
			// warning and the error dialog.
			Throwable cause = e.getCause();
			if (cause instanceof InterruptedException) {
				MessageDialog.openWarning(shell, "Annulé",
						"L'action a été annulée. Elle sera reprise la prochaine fois, si la reprise est prise en charge.");
			} else {
				MessageDialog.openError(shell,"Error", "Failed to resize textures:\n" + e.getCause().getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The two stages share folders: upscaleImages fills __upscaled from inputDir, and cropImages
	 * reads only __upscaled. An image that never reaches __upscaled is left untouched.
	 */
	private void resize(File inputDir, ScaleMode scaleMode, int scaleFactor, int minSize, int maxSize, IProgressMonitor monitor) throws IOException, InterruptedException {

		// Both working folders sit inside the folder being processed; the upscale walk filters
		// them out so their contents are not processed again.
		File tempUpscaleDir = new File(inputDir, "__upscaled");
		File outputDir = new File(inputDir, "__cropped");
		tempUpscaleDir.mkdirs();
		outputDir.mkdirs();

		upscaleImages(inputDir, tempUpscaleDir, scaleMode, scaleFactor, minSize, monitor, verbose);
		cropImages(inputDir, tempUpscaleDir, outputDir, scaleMode, maxSize, monitor, verbose);
		// Only this mode deletes __upscaled, because its results already overwrote the originals.
		// FIX_ALL_TO_SUB keeps it so existing outputs are skipped next time.
		if(scaleMode == ScaleMode.FIX_NP2_TO_MAIN)
			deleteDirectoryRecursively(tempUpscaleDir);
	}

	/**
	 * For each image, decides between skip, plain copy, or external upscale into tempUpscaleDir,
	 * mirroring its relative path. Unreadable images and failed upscales are counted as skipped
	 * rather than aborting the run.
	 */
	private void upscaleImages(File inputDir, File tempUpscaleDir, ScaleMode scaleMode, int scaleFactor, int minSize, IProgressMonitor monitor, boolean verbose) throws IOException, InterruptedException {
		// The upscaler executable is resolved from the configured tools folder; it is only started
		// for images below minSize.
		String realesrganExe = new File(WorkspaceConfiguration.RESIZE_TOOLS, "realesrgan-ncnn-vulkan.exe").getAbsolutePath();

		// Collect image files recursively, excluding already processed directories (__upscaled, __cropped)
		List<File> imageFiles = Files.walk(inputDir.toPath())
			    .filter(path -> {
			        // Backslashes are turned into slashes so the exclusion works on Windows paths
			        // too; the bare folder paths themselves pass here but fail the regular-file
			        // test.
			        String pathStr = path.toString().replace("\\", "/");
			        return !pathStr.contains("/__upscaled/") && !pathStr.contains("/__cropped/");
			    })
			    .filter(path -> Files.isRegularFile(path))
			    .map(Path::toFile)
			    .filter(f -> f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png)"))
			    .collect(Collectors.toList());

		// Only feeds the progress text; skipped images are not removed from the i/size count.
		int skippedUpscale = 0;
		for (int i = 0; i < imageFiles.size(); i++) {
			// Checked once per image, so cancelling takes effect after the current external
			// process finishes.
			if (monitor.isCanceled()) {
				System.out.println("❌ Upscaling cancelled.");
				throw new InterruptedException("Upscaling cancelled by user.");
			}

			File inputFile = imageFiles.get(i);
			Path relativePath = inputDir.toPath().relativize(inputFile.toPath());
			// Mirrors the input layout, for example inputDir/oak/a.png becomes
			// __upscaled/oak/a.png.
			File outputFile = new File(tempUpscaleDir, relativePath.toString());
			outputFile.getParentFile().mkdirs();

			// Read from the source before anything is written, so the label can be copied onto the
			// upscaled file.
			String labelProperty = SingleImageItemLabelProvider.getInstance().readFileLabelProperty(inputFile.toPath());
			String folderName = relativePath.getParent() != null ? relativePath.getParent().toString() : "(root)";

			// An existing output from an earlier run counts as done; this is what makes an
			// interrupted FIX_ALL_TO_SUB run resumable.
			if (outputFile.exists()) {
				if (verbose) System.out.println("⏩ Skipping already upscaled image: " + inputFile.getName() + " in folder: " + folderName);
				skippedUpscale++;
				monitor.subTask("Upscaling " + (i + 1) + "/" + imageFiles.size() + " (Skipped: " + skippedUpscale + ")");

			} else {
				// Try reading the image, skip if unreadable
				BufferedImage img;
				try {
				    // ImageIO.read returns null for formats it cannot decode, so the null case and
				    // the IOException case are both skipped and counted.
				    img = ImageIO.read(inputFile);
				    if (img == null) {
				        System.err.println("❌ Skipping unreadable image (null): " + inputFile.getAbsolutePath());
				        skippedUpscale++;				        
				        continue;
				    }
				} catch (IOException e) {
				    System.err.println("❌ Failed to read image: " + inputFile.getAbsolutePath());
				    skippedUpscale++;
				    e.printStackTrace();
				    continue;
				}


				outputFile.getParentFile().mkdirs();

				// Both sides must reach minSize. With minSize 512, an image of 1000x1024 is large
				// enough, but 256x2048 is not and gets upscaled.
				boolean isLargeEnough = img.getWidth() >= minSize && img.getHeight() >= minSize;
				boolean isPowerOfTwo = isPowerOfTwo(img.getWidth()) && isPowerOfTwo(img.getHeight());
				if (isLargeEnough) {
					// In FIX_NP2_TO_MAIN, an image that is large enough with power-of-two sides,
					// such as 1024x1024, is not copied at all, so the crop stage never sees it and
					// the original stays as is.
					if (scaleMode == ScaleMode.FIX_NP2_TO_MAIN && isPowerOfTwo) {
						if (verbose) System.out.println("⏩ Skipping upscale COMPLETELY for : " + inputFile.getName() + " in folder: " + folderName + " (Image is larger than " + minSize + "x" + minSize + ")");
						skippedUpscale++;
						monitor.subTask("Upscaling " + (i + 1) + "/" + imageFiles.size() + " (Skipped: " + skippedUpscale + ")");

					} else {
						// Large-enough images are copied unchanged so the crop stage still caps
						// them at maxSize; for example, 1000x1024 is copied because 1000 is not a
						// power of two.
						Files.copy(inputFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						if (verbose) System.out.println("⏩ Skipping upscale for copied instead : " + inputFile.getName() + " in folder: " + folderName + " (Image is larger than " + minSize + "x" + minSize + ")");
						skippedUpscale++;
						monitor.subTask("Upscaling " + (i + 1) + "/" + imageFiles.size() + " (Skipped: " + skippedUpscale + ")");
					}
				}else {
					monitor.subTask("Upscaling " + (i + 1) + "/" + imageFiles.size() + " (Skipped: " + skippedUpscale + ")");
					// Runs the upscaler with input, output and scale arguments. inheritIO sends
					// its output to this process's console.
					ProcessBuilder upscalePb = new ProcessBuilder( realesrganExe, "-i", inputFile.getAbsolutePath(), "-o", outputFile.getAbsolutePath(), "-s", String.valueOf(scaleFactor));
					upscalePb.inheritIO();
					Process process = upscalePb.start();
					// Blocks the worker thread until the tool exits; a non-zero exit code skips
					// the image and keeps no label.
					int exitCode = process.waitFor();
					if (exitCode != 0) {
						System.err.println("❌ Upscale failed (exit code " + exitCode + "): " + inputFile.getAbsolutePath());
						skippedUpscale++;
						continue;
					}

					// Carries the source's label property over to the new file after a successful
					// upscale.
					SingleImageItemLabelProvider.getInstance().setFileLabelProperty(outputFile.toPath(), labelProperty);

					if (verbose) System.out.println("✅ Upscaled: " + inputFile.getName() + " in folder: " + folderName + " (" + (i + 1) + "/" + imageFiles.size() + ")");

				}

			}
		}
	}

	/**
	 * Every image found under tempUpscaleDir goes through the resize tool once, whether it was
	 * upscaled or copied.
	 */
	private void cropImages(File inputDir, File tempUpscaleDir, File outputDir, ScaleMode scaleMode, int maxSize, IProgressMonitor monitor, boolean verbose) throws IOException, InterruptedException {
		String resizeExe = new File(WorkspaceConfiguration.RESIZE_TOOLS, "resize.exe").getAbsolutePath();

		// Walks the whole temporary folder, so in FIX_ALL_TO_SUB this also includes files left
		// there by earlier runs.
		List<File> upscaledFiles = Files.walk(tempUpscaleDir.toPath())
				.filter(Files::isRegularFile)
				.map(Path::toFile)
				.filter(f -> f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png)"))
				.collect(Collectors.toList());

		for (int i = 0; i < upscaledFiles.size(); i++) {
			if (monitor.isCanceled()) {
				System.out.println("❌ Cropping cancelled.");
				throw new InterruptedException("Cropping cancelled by user.");
			}

			File upscaledFile = upscaledFiles.get(i);
			Path relativePath = tempUpscaleDir.toPath().relativize(upscaledFile.toPath());
			String labelProperty = SingleImageItemLabelProvider.getInstance().readFileLabelProperty(upscaledFile.toPath());

			File finalOutputFile;

			// FIX_NP2_TO_MAIN maps the file back to its original relative path and overwrites the
			// source image; the other mode writes to the same relative path under __cropped.
			if (scaleMode == ScaleMode.FIX_NP2_TO_MAIN) {
				finalOutputFile = new File(inputDir, relativePath.toString());
			} else {
				finalOutputFile = new File(outputDir, relativePath.toString());
			}
			finalOutputFile.getParentFile().mkdirs();

			monitor.subTask("Cropping " + (i + 1) + "/" + upscaledFiles.size());

			// Passes source, destination and the --max-size cap to the resize tool.
			ProcessBuilder resizePb = new ProcessBuilder(resizeExe,
					upscaledFile.getAbsolutePath(),
					finalOutputFile.getAbsolutePath(),
					"--max-size", String.valueOf(maxSize));
			resizePb.inheritIO();
			Process resizeProc = resizePb.start();
			// The exit code is not checked, so the label below is applied even if the tool failed.
			resizeProc.waitFor();

			// The label is copied only when the source file carried a non-empty one.
			if (labelProperty != null && !labelProperty.isEmpty()) {
				SingleImageItemLabelProvider.getInstance().setFileLabelProperty(finalOutputFile.toPath(), labelProperty);
			}

			String folderName = relativePath.getParent() != null ? relativePath.getParent().toString() : "(root)";
			if (verbose) System.out.println("✅ Cropped: " + upscaledFile.getName() + " in folder: " + folderName + " (" + (i + 1) + "/" + upscaledFiles.size() + ")");
		}
	}

	/**
	 * Deletes a folder tree, doing nothing if it is absent.
	 */
	private void deleteDirectoryRecursively(File directory) throws IOException {
	    if (directory.exists()) {
	        // Reverse path order puts children before their parents, for example a/b/c.png before
	        // a/b before a, so each folder is empty when its delete is tried.
	        Files.walk(directory.toPath())
	              .sorted(Comparator.reverseOrder())
	              .map(Path::toFile)
	              .forEach(File::delete);
	    }
	}
	/**
	 * x & (x - 1) clears the lowest set bit, leaving zero only for a single-bit value: 512 & 511 =
	 * 0, but 600 & 599 = 592. The x > 0 test rejects 0 and negative values.
	 */
	private boolean isPowerOfTwo(int x) {
	    return (x > 0) && ((x & (x - 1)) == 0);
	}
	/**
	 * Runs performDownload under a cancellable progress dialog and turns failures into warning or
	 * error dialogs, as runResizeTask does.
	 */
	private void runDownloadTask(TextureComboView comboView) {
		Shell shell = Display.getDefault().getActiveShell();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);

		try {
			// fork=false keeps the import on the UI thread, so library updates and the image
			// registration happen on the display thread.
			dialog.run(false, true, monitor -> {
				// The total work is the summary's combination count, but worked(1) is only
				// reported for newly created materials, so the bar can stop short of full.
				monitor.beginTask("Téléchargement des textures...", comboView.getComboCount().intValue());
				try {
					performDownload(comboView, monitor);
				} catch (IOException | InterruptedException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Throwable cause = e.getCause();
			if (cause instanceof InterruptedException) {
				MessageDialog.openWarning(shell, "Annulé",
						"L'action a été annulée. Elle sera reprise la prochaine fois, si la reprise est prise en charge.");
			} else {
				MessageDialog.openError(shell, "Erreur", "Échec de l'importation :\n" + cause.getMessage());
				cause.printStackTrace();
			}
		}
	}

	private void performDownload(TextureComboView comboView, IProgressMonitor monitor)
			throws IOException, InterruptedException {
		// Uses the shared BASE_URL set in open(), so it requires open() to have run.
		String requestUrl = buildTextureCombinationRequestUrl(BASE_URL, comboView);
		int skipped = 0, downloaded = 0;
		TextureCombinationResponse textureCombinationResponse = UtilDTO.parseUrlResposne(new URL(requestUrl),
				TextureCombinationResponse.class);

		// Each combination falls into one of three cases. If a material with its import ID exists,
		// that material is refreshed. Otherwise an equivalent material gains its panel size.
		// Otherwise a new material is created. Only the last case counts as downloaded.
		for (int i = 0; i < textureCombinationResponse.size(); i++) {
			if (monitor.isCanceled()) {
				throw new InterruptedException("Téléchargement annulé par l'utilisateur");
			}

			TextureCombination textureCombination = textureCombinationResponse.get(i);
			monitor.subTask("Téléchargement " + (i + 1) + "/" + textureCombinationResponse.size() + " : " + textureCombination.label );

			// Matches on the remote combination ID stored as the material's import ID by
			// createMaterial.
			Material material = getmaterial(textureCombination);

			// Updates an existing import in place: it re-links nature and texture, normalizes the
			// stored name and adds the panel size if missing.
			if (material!=null) {
				material.setNature_type(getOrCreateNature(textureCombination));					
				material.setMaterialTexture(getOrCreateMaterialTexture(textureCombination));
				material.setName(normalize(material.getName()));
				addPanelSize(material, textureCombination.getWoodDimension());
				skipped++ ;
			} else {
				// Instead of creating a duplicate, adds the panel size to a material that already
				// shares the same texture, thickness and support.
				Material equivalent = getMaterialEquivalent(textureCombination);
				if (equivalent != null) {
					addPanelSize(equivalent, textureCombination.getWoodDimension());
					skipped++;
				} else {
					// Only this branch downloads an image, through createMaterial.
					Material newMaterial = createMaterial(textureCombination);
					addMaterialToSystem(newMaterial);
					downloaded++;
					monitor.worked(1); // increment progress
				}
			}
		}

		// A single save at the end covers the material changes; the get-or-create helpers also
		// save whenever they add something.
		ResourceManagers.getIntance().saveLibraryResource();
		showDownloadSummary(downloaded, skipped);
	}


	/**
	 * Returns the first material linked to the same library texture with the same thickness and
	 * support name but a different import ID. It returns null when the texture is not in the
	 * library yet or nothing matches.
	 */
	public Material getMaterialEquivalent(TextureCombination textureCombination) {
		MaterialTexture texture = getMaterialTexture(textureCombination);
		if (texture != null) {
			// Searches only the materials attached to that texture, not the whole library.
			return texture.getMaterials().stream()
					.filter(m -> // Compare imported material ThickNess
					m.getEpaisseur()== textureCombination.getThickness().getValue()
					&& // compare imported material NP type
					m.getNature_type().getName().contentEquals(textureCombination.getSupport().getName())  &&
					// Is not the same already added material
					m.getImportID()!= textureCombination.getId()).findFirst()
					.orElse(null);
		}
		// No matching library texture means no equivalent can exist.
		return null;
	}
	/**
	 * Normalizes a string to be safe for use as a filename.
	 * Replaces forbidden characters with _ and trims excess whitespace.
	 *
	 * @param input The original string.
	 * @return A filename-safe version of the input.
	 */
	public static String normalize(String input) {
		// Null, empty or blank input becomes "unnamed"; the same fallback applies at the end when
		// cleaning leaves nothing, for example "///" becomes "___" and then an empty string.
		if (input == null || input.isBlank()) {
			return "unnamed";
		}

		String result = input;

		// Replace forbidden characters for filenames
		result = result.replaceAll(FORBIDDEN_CHARS, "_");
		// Replace multiple spaces with a single space
		result = result.replaceAll("\\s+", " ");
		// Remove leading/trailing underscores
		result = result.replaceAll("^_+|_+$", "");
		// Final trim, just to be safe
		result = result.trim();

		// Remove trailing dot or space
		while (result.endsWith(".") || result.endsWith(" ")) {
			// Strips one trailing dot or space per pass, for example "Chene.." becomes "Chene".
			// Underscores were stripped before the trim, so " _x" keeps its underscore and ends as
			// "_x".
			result = result.substring(0, result.length() - 1);
		}

		// Returns "unnamed" if the dot and space stripping emptied the string, for example for ".
		// .".
		return result.isEmpty() ? "unnamed" : result;
	}
	/**
	 * Tells whether any library material already carries the combination's ID as its import ID.
	 */
	private boolean materialExists(TextureCombination textureCombination) {
		return ResourceManagers.getIntance().getMaterials().stream()
				.anyMatch(m -> {
					return m.getImportID() == textureCombination.getId();
				});
	}

	/**
	 * Returns the first library material whose import ID equals the combination ID, or null when
	 * there is none.
	 */
	private Material getmaterial(TextureCombination textureCombination) {
		return  ResourceManagers.getIntance().getMaterials().stream()
				.filter(m -> {
					return m.getImportID() == textureCombination.getId();
				})
				.findFirst()
				.orElse(null);
	}
	/**
	 * New materials go into the system material group; nothing is saved here.
	 */
	private void addMaterialToSystem(Material material) {
		ResourceManagers.getIntance().getSystemMaterialGroup().getMaterial().add(material);
	}

	/**
	 * Builds a new material from a remote combination. It links shared library records through the
	 * get-or-create helpers, which may add and save new suppliers, finishes, natures, textures or
	 * panel sizes.
	 */
	private Material createMaterial(TextureCombination textureCombination) {

		Material materialWeb = new MaterialImpl();
		// No image URL means no download; a failed download returns null and also leaves the
		// material without an image.
		if (textureCombination.texture.getImage() != null) {
			Path imagePath = downloadImage(textureCombination);
			if (imagePath != null)
				materialWeb.setImage(imagePath.toString());
		}
		// Thickness comes straight from the combination; getMaterialEquivalent later compares
		// against this value.
		materialWeb.setEpaisseur(textureCombination.thickness.value);
		materialWeb.setName(normalize(textureCombination.label));
		materialWeb.setSensFil(true);
		materialWeb.setApplyTexture(true);
		// The import ID is what getmaterial matches on, so a later import of the same combination
		// updates this material instead of creating another.
		materialWeb.setImportID(textureCombination.getId());
		materialWeb.setFabricant(getOrCreateFabricant(textureCombination));
		materialWeb.setFinition(getOrCreateFinition(textureCombination));
		materialWeb.setNature_type(getOrCreateNature(textureCombination));
		materialWeb.setMaterialTexture(getOrCreateMaterialTexture(textureCombination));
		// Each created material gets a fresh random model ID.
		materialWeb.setModelId(UUID.randomUUID());

		// Links or creates the panel size whose width and height match the combination's wood
		// dimension.
		addPanelSize(materialWeb, textureCombination.getWoodDimension());
		return materialWeb;
	}

	/**
	 * Finds the supplier whose name matches the texture source, ignoring case, or creates one and
	 * saves the library right away.
	 */
	private Fournisseur_fabricant getOrCreateFabricant(TextureCombination textureCombination) {
		// Matching by name, not by ID, means "Egger" and "EGGER" share one record.
		return ResourceManagers.getIntance().getGestion().getFabricants().getFabricants().stream()
				.filter(f -> f.getName().equalsIgnoreCase(textureCombination.texture.source))
				.findFirst()
				.orElseGet(() -> {
					// Created only when no name matched; the first import of a source fixes how
					// its name is spelled in the library.
					Fournisseur_fabricantImpl fournisseur = new Fournisseur_fabricantImpl();
					fournisseur.setName(textureCombination.texture.source);
					ResourceManagers.getIntance().getGestion().getFabricants().getFabricants().add(fournisseur);
					// Saved at once, so a new supplier stays in the library even if the import is
					// cancelled later.
					ResourceManagers.getIntance().saveLibraryResource();
					return fournisseur;
				});
	}

	/**
	 * Same pattern as getOrCreateFabricant, keyed on the texture type instead of the source.
	 */
	private Finition getOrCreateFinition(TextureCombination textureCombination) {
		return ResourceManagers.getIntance().getGestion().getFinitions().getFinitions().stream()
				.filter(f -> f.getName().equalsIgnoreCase(textureCombination.texture.type))
				.findFirst()
				.orElseGet(() -> {
					FinitionImpl finition = new FinitionImpl();
					finition.setName(textureCombination.texture.type);
					ResourceManagers.getIntance().getGestion().getFinitions().getFinitions().add(finition);
					ResourceManagers.getIntance().saveLibraryResource();
					return finition;
				});
	}

	/**
	 * Finds the library texture by remote texture ID; on a miss it builds one, linking a finish
	 * and a supplier and recording the image reference, then adds and saves it.
	 */
	private MaterialTexture getOrCreateMaterialTexture(TextureCombination textureCombination) {
		return ResourceManagers.getIntance().getGestion()
				.getMaterialTextures().getTextures().stream()
				.filter(t -> t.getImportID() == textureCombination.texture.id)
				.findFirst()
				.orElseGet(() -> {
					// Inside the lambda, so texture details are read only when a new record is
					// needed.
					Texture texture = textureCombination.getTexture();
					MaterialTexture materialTexture = new MaterialTextureImpl();
					materialTexture.setName(texture.getName());
					materialTexture.setCode(texture.getCode());
					materialTexture.setDescription(texture.getDescription());
					materialTexture.setId(UUID.randomUUID());
					materialTexture.setImportID(texture.getId());
					materialTexture.setFinition(getOrCreateFinition(textureCombination));
					materialTexture.setFabricant(getOrCreateFabricant(textureCombination));
					materialTexture.setSourceUrl(texture.getSourceUrl());
					if (texture.getImage() != null)
					{
						Image img = new ImageImpl();
						// Only the last name component of the local path is kept; the image name
						// and path both become that file name.
						File file = new File(texture.getImage().getLocalPath());
						img.setName(file.getName());
						// The original path keeps the remote raw image URL, while the path holds
						// only the file name.
						img.setPath(file.getName());
						img.setOriginalPath(texture.getImage().getRowUrl());
						materialTexture.setImage(img);			        
					}
					// Added to the shared texture list, so later combinations with the same
					// texture ID reuse this record.
					ResourceManagers.getIntance().getGestion().
					getMaterialTextures().getTextures().add(materialTexture);
					ResourceManagers.getIntance().saveLibraryResource();
					return materialTexture;
				});
	}
	/**
	 * Lookup-only counterpart of getOrCreateMaterialTexture; returns null instead of creating.
	 */
	private MaterialTexture getMaterialTexture(TextureCombination textureCombination) {
		return  ResourceManagers.getIntance().getGestion().getMaterialTextures().getTextures().stream()
				.filter(m -> {
					return m.getImportID() == textureCombination.getTexture().getId();
				})
				.findFirst()
				.orElse(null);
	}
	/**
	 * Attaches a panel size to the material, reusing a library size with the same width and height
	 * or creating one from the wood dimension.
	 */
	private void addPanelSize(Material material, WoodDimension woodDimension) {

		// Matches on dimensions rather than import ID, so two remote dimensions of equal width and
		// height share one library record.
		PanelSize size = ResourceManagers.getIntance().getGestion().getPanelsizes().getPanelSizes().stream().
				filter(t -> t.getWidth() == woodDimension.getWidth() && t.getHeight() == woodDimension.height)
				.findFirst()
				.orElseGet(() ->{
					PanelSize panelSize = new PanelSizeImpl();
					panelSize.setName(woodDimension.getDimension());
					panelSize.setId(UUID.randomUUID());
					panelSize.setImportID(woodDimension.getId());
					panelSize.setWidth(woodDimension.getWidth());
					panelSize.setHeight(woodDimension.getHeight());
					ResourceManagers.getIntance().getGestion().getPanelsizes().getPanelSizes().add(panelSize);
					ResourceManagers.getIntance().saveLibraryResource();
					return panelSize;
				});
		// The contains check avoids duplicate entries when the same combination is imported or
		// matched again.
		if (!material.getPanelsizes().contains(size)) {
			material.getPanelsizes().add(size);			
		}
	}

	/**
	 * Finds the panel nature by support name, ignoring case, or creates and saves one that records
	 * the remote support ID.
	 */
	private Nature_panneaux getOrCreateNature(TextureCombination textureCombination) {
		return ResourceManagers.getIntance().getGestion().getNaturePanneaux().getNatures().stream()
				.filter(t -> t.getName().equalsIgnoreCase(textureCombination.support.name))
				.findFirst()
				.orElseGet(() -> {
					Nature_panneauxImpl type = new Nature_panneauxImpl();
					type.setName(textureCombination.support.name);
					type.setImportID(textureCombination.support.getId());
					ResourceManagers.getIntance().getGestion().getNaturePanneaux().getNatures().add(type);
					ResourceManagers.getIntance().saveLibraryResource();
					return type;
				});
	}

	/**
	 * Reports the counts that performDownload gathered for new materials versus updated or merged
	 * ones.
	 */
	private void showDownloadSummary(int downloaded, int skipped) {
		String message = String.format("Download complete!\nDownloaded: %d\nSkipped: %d", downloaded, skipped);
		// asyncExec defers opening the dialog to a later turn of the UI event loop instead of
		// opening it inside the running task.
		Display.getDefault().asyncExec(() ->
		MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Download Summary", message)
				);
	}

	/**
	 * Saves the texture image into the textures folder, labels it and registers it as a scene
	 * texture. It returns the saved path, or null after printing the error when anything fails.
	 */
	private Path downloadImage(TextureCombination textureCombination) {
		String imageUrl = textureCombination.getTexture().getImage().getRowUrl();
		try {
			// The file name is whatever follows the last slash of the raw URL; a URL ending in "/"
			// yields an empty name.
			String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
			Path destinationPath = Paths.get(WorkspaceConfiguration.TEXTURES_FOLDER, fileName);
			Path baseDir = Paths.get(WorkspaceConfiguration.TEXTURES_FOLDER).toAbsolutePath().normalize();
			Path resolvedPath = destinationPath.toAbsolutePath().normalize();
			// Rejects any name that resolves outside the textures folder or onto the folder
			// itself. For example, ".." resolves to the parent and an empty name resolves to the
			// folder, so both throw and the method returns null.
			if (!resolvedPath.startsWith(baseDir) || resolvedPath.equals(baseDir)) {
				throw new IOException("Invalid image file name: " + fileName);
			}
			// The network read happens only after the target path has passed the check.
			URL url = new URL(imageUrl);
			InputStream in = url.openStream();
			Files.createDirectories(destinationPath.getParent());
			// An image with the same name from another combination is overwritten.
			Files.copy(in, destinationPath, StandardCopyOption.REPLACE_EXISTING);

			String label = textureCombination.getTexture().getName() + " " + textureCombination.getTexture().getSource();
			// The label combines texture name and source, separated by a space, and is stored on
			// the file for the image label provider.
			SingleImageItemLabelProvider.getInstance().setFileLabelProperty(destinationPath, label);
			// Registers the scene texture only once per path, so downloading the same image again
			// does not add a second element.
			if (ModelProvider.getSceneTexture(destinationPath.toString()) == null)
				ModelProvider.createAndAddElementTexture(destinationPath.toString(), fileName);
			// Reached only on success; the returned path becomes the material's image.
			in.close();
			return destinationPath;

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Failed to download image: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Builds the filter query for one summary row, using the same support, type and source that
	 * the row displayed.
	 */
	public String buildTextureCombinationRequestUrl(String baseUrl, TextureComboView textureComboView) {
		StringBuilder requestUrlBuilder = new StringBuilder();

		// The support ID is appended as is, while type and source are URL-encoded as UTF-8, so
		// "Bois massif" is sent as "Bois+massif". String.valueOf turns a null value into the text
		// "null".
		requestUrlBuilder.append(baseUrl)
		.append("/texture-combinations/filter?")
		.append("supportId=").append(textureComboView.comboSupportId)
		.append("&textureType=").append(URLEncoder.encode(String.valueOf(textureComboView.comboType), StandardCharsets.UTF_8))
		.append("&textureSource=").append(URLEncoder.encode(String.valueOf(textureComboView.comboSource), StandardCharsets.UTF_8));
		return requestUrlBuilder.toString();
	}
}
