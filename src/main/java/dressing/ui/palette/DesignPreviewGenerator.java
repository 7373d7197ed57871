/*
 * Queues design model objects and, on a scheduled worker task, renders a PNG preview for each one,
 * then stores the image path on that object. consumeUpdateQueue drains the shared concurrent queue
 * and sends each item, by its runtime type, to a createDesignPreview overload. Each overload
 * copies the design, applies any option, and builds a file path under the configuration directory.
 * createPreviewImage turns the copy into a 3D kitchen element and posts the actual rendering to
 * the libGDX thread. After each drain, the library resource is saved on the SWT display thread.
 */
package dressing.ui.palette;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;
import com.gardaria.zaldalix.workers.IWorkerDispatcher;

import dressing.config.WorkspaceConfiguration;
import dressing.config.persistence.ResourceManagers;
import dressing.mathutils.Vector4;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.MechanicDesignCreator;
import dressing.model.MechanicDesignMaterialsHelper;
import dressing.ui.util.ImageLoaderCache;

import melrorio.Commun.ScreenshotFactory;
import melrorio.ModelViewer;
import melrorio.object3d.KitchenElement;
import melrorio.object3d.WorldObjectFactory;
import melrorio.shaders.PbrMaterial;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.widgets.Display;

import param.DesignInstance;
import param.MechanicDesign;
import param.MechanicPublicParam;
import param.Option;
import param.PieceType;
import param.util.ParamResourceImpl;

public class DesignPreviewGenerator
{
	/**
	 * Passed unchanged as the background of every preview render.
	 */
	private static final Vector4			previewBackgroud = new Vector4( 1, 1, 1, 0 );
	private static DesignPreviewGenerator	instance;
	/**
	 * Filled from any thread by addItemToUpdate and emptied by the scheduled task, so no extra
	 * locking is used; items that are not one of the three handled types are dropped without
	 * effect.
	 */
	private ConcurrentLinkedQueue<Object>	updatePool		= new ConcurrentLinkedQueue<>();
	private IProjectService					projectService;
	private IWorkerDispatcher				workerDispatcher;

	/**
	 * Creates the shared instance lazily under the class lock, so concurrent first calls get the
	 * same object.
	 */
	public static DesignPreviewGenerator getInstance()
	{
		synchronized ( DesignPreviewGenerator.class )
		{
			if ( instance == null )
				instance = new DesignPreviewGenerator();
			return instance;

		}
	}

	public DesignPreviewGenerator()
	{
		// The string arguments match the projectService and workerDispatcher fields, which nothing
		// else in this class assigns.
		OSGIUtilities.getInstance().injetcService( this, "projectService" );
		OSGIUtilities.getInstance().injetcService( this, "workerDispatcher" );
	}

	public void addItemToUpdate( Object item )
	{
		this.updatePool.add( item );
	}

	public void start()
	{
		// first run after one minute, then every five minutes
		this.workerDispatcher.scheduleTask( () -> {
			// Uses getInstance rather than this, so the task drains the singleton's queue even if
			// start was called on another instance.
			getInstance().consumeUpdateQueue();
		}, 60000, 5 * 60000 );
	}

	private void consumeUpdateQueue()
	{

		while ( !this.updatePool.isEmpty() )
		{
			var designUpdate = this.updatePool.poll();
			try
			{
				// poll returns null if the queue was emptied between the isEmpty check and this
				// call.
				if ( designUpdate != null )
					if ( designUpdate instanceof MechanicDesign )
					{
						this.createDesignPreview( (MechanicDesign) designUpdate );
					}
					else if ( designUpdate instanceof DesignInstance )
					{
						this.createDesignPreview( (DesignInstance) designUpdate );
					}
					else if ( designUpdate instanceof Option )
					{
						this.createDesignPreview( (Option) designUpdate );
					}
			} catch ( Exception e )
			{
				// A failure on one item is printed and the loop moves on to the next item.
				e.printStackTrace();
			}
			try
			{
				// Pauses 20 ms between items; on interrupt the flag is restored and the method
				// returns without saving the library resource.
				Thread.sleep( 20 );
			} catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
				return;
			}
		}

		// Runs once per drain, even when the queue was already empty.
		Display.getDefault().asyncExec( new Runnable() {

			@Override
			public void run()
			{
				ResourceManagers.getIntance().saveLibraryResource();

			}
		} );
	}

	/**
	 * Only CAISSON and SPACE3D designs get a preview. When the design has no resource ID, its
	 * model id is used. For example, name " Base Unit " with id 42 gives Base_Unit_42_preview.png.
	 * An existing valid image is reused, but the path is still set.
	 */
	private void createDesignPreview( MechanicDesign design )
	{
		if ( design != null && ( design.getType().equals( PieceType.CAISSON ) || design.getType().equals( PieceType.SPACE3D ) ) )
		{
			// Works on a copy, so material and altitude edits in createPreviewImage leave the
			// library design unchanged.
			var previewCopy = (MechanicDesign) EcoreUtil.copy( design );
			ParamResourceImpl res = (ParamResourceImpl) design.eResource();
			String id = res.getEObjectToIDMap().get( design );

			if ( id == null )
				id = String.valueOf( design.getModelId() );

			String projectDirPath = WorkspaceConfiguration.getDefaultConfDir() + File.separator + "elements_Icons";
			String previewPath = projectDirPath + File.separator + design.getName().strip().replaceAll( " ", "_" ) + "_" + id + "_preview.png";
			if ( !ImageLoaderCache.isValidImagePath( previewPath ) )
			{
				this.createPreviewImage( previewCopy, previewPath );
			}
			design.setPreviewImagePath( previewPath );
		}
		else
		{
			return;
		}
	}

	/**
	 * Handles CAISSON and DRESSING designs and regenerates the image on every call, without
	 * checking for an existing file.
	 */
	private void createDesignPreview( DesignInstance instance )
	{
		MechanicDesign design = instance.getDesign();
		if ( design != null && ( design.getType().equals( PieceType.CAISSON ) || design.getType().equals( PieceType.DRESSING ) ) )
		{
			ParamResourceImpl res = (ParamResourceImpl) instance.eResource();
			String id = res.getEObjectToIDMap().get( instance );
			var previewCopy = (MechanicDesign) EcoreUtil.copy( design );

			if ( instance.getOptions() != null )
				try
				{
					// If the selected option cannot be injected, the error is printed and the
					// preview is rendered without it.
					previewCopy.injectOption( instance.getOptions().getSelectedOption() );
				} catch ( Exception e )
				{
					e.printStackTrace();
				}

			String projectDirPath = WorkspaceConfiguration.getDefaultConfDir() + File.separator + "elements_Icons";
			String previewPath = projectDirPath + File.separator + instance.getName().strip().replaceAll( " ", "_" ) + "_" + id + "_preview.png";
			this.createPreviewImage( previewCopy, previewPath );
			instance.setPerviewPath( previewPath );
		}
		else
		{
			return;
		}
	}

	/**
	 * Applies no type filter; the option is injected into a copy of its owning design, and the
	 * model id replaces a missing resource ID.
	 */
	private void createDesignPreview( Option instance )
	{

		MechanicDesign design = instance.getDesign();

		ParamResourceImpl res = (ParamResourceImpl) instance.eResource();
		String id = res.getEObjectToIDMap().get( instance );
		if ( id == null )
			id = instance.getModelId().toString();
		var previewCopy = (MechanicDesign) EcoreUtil.copy( design );
		try
		{
			previewCopy.injectOption( instance );
		} catch ( Exception e )
		{
			e.printStackTrace();
		}

		String projectDirPath = WorkspaceConfiguration.getDefaultConfDir() + File.separator + "elements_Icons";
		String previewPath = projectDirPath + File.separator + instance.getName().strip().replaceAll( " ", "_" ) + "_" + id + "_preview.png";
		this.createPreviewImage( previewCopy, previewPath );
		instance.setPreviewImagePath( previewPath );
	}

	/**
	 * Builds the 3D element synchronously on the calling thread and returns before the PNG exists,
	 * because the file is written later on the libGDX thread.
	 */
	public void createPreviewImage( MechanicDesign previewCopy, String previewPath )
	{
		DesignObject3D designObject = null;
		KitchenElement element = null;
		Optional<Kitchen> kitchen = this.projectService.getCurrentKitchen();

		try
		{

			if ( kitchen.isPresent() )
			{
				MechanicDesignMaterialsHelper.updateMaterialFromKitchen( kitchen.get(), previewCopy );
			}

			designObject = MechanicDesignCreator.getInstance().constructObject( previewCopy );

			MechanicPublicParam altitudeReference = previewCopy.getPublicParam( "element_YReference" );

			MechanicPublicParam altitude = previewCopy.getPublicParam( "element.positionY" );

			// With a TOP reference, positionY is converted to a height from the floor. For
			// example, the default wall height of 2500 and a value of "700" store 1800 on the
			// copy.
			if ( altitude != null && altitude.getDefaultvalue() != null && !altitude.getDefaultvalue().isEmpty() && altitudeReference != null &&
				altitudeReference.getTypedefelement() != null )
			{
				float kitchenAltitude = 2500;

				if ( kitchen.isPresent() && kitchen.get().getScene() != null )
				{
					// A scene wall height of 2.6 gives 2600.
					kitchenAltitude = kitchen.get().getScene().getPreferences().getWallHeight() * 1000;
				}
				if ( altitudeReference.getTypedefelement().getKey().equals( "TOP" ) )
				{
					// intValue truncates, so "700.9" counts as 700.
					int y = Math.round( kitchenAltitude ) - Float.valueOf( altitude.getDefaultvalue() ).intValue();
					altitude.setDefaultvalue( "" + y );
				}
			}
			element = WorldObjectFactory.getFactory().createObjectFromDefinition( designObject );

			// Every handle shares a single material with a zero albedo vector, metalness 0.5 and
			// roughness 0.1.
			if ( element.getDoorHandles() != null )
			{
				PbrMaterial doorHandleMtl = new PbrMaterial();
				doorHandleMtl.setAlbedo( new Vector3() );
				doorHandleMtl.setMetalness( 0.5f );
				doorHandleMtl.setRoughness( 0.1f );

				element.getDoorHandles().values().forEach( handle -> handle.setMaterial( doorHandleMtl ) );
			}
		} catch ( Exception ex )
		{
			ex.printStackTrace();
		}

		// element stays null if any step above threw; nothing is rendered, and the caller still
		// sets the preview path.
		if ( element != null )
		{
			Vector4 dim4 = element.getRealWorldDimension();
			Vector3 dims = new Vector3( dim4.x, dim4.y, dim4.z );
			final PreviewRequest req = new PreviewRequest( element, dims, previewPath );

			// The rendering runs in a later frame on the libGDX application thread, not on this
			// worker thread.
			Gdx.app.postRunnable( () -> this.renderOnGdxThread( req ) );
		}

	}

	private void renderOnGdxThread( PreviewRequest req )
	{
		try
		{
			ModelViewer viewer = new ModelViewer( 720, 1.0f );

			// The view box scales x by 1.2 and z by 2, and scales y by min(1.2, 2/y). A height of
			// 2.5 gives 0.8, or 2.0 in total; a height of 1 is capped at 1.2. cpy keeps the
			// request's dimensions unchanged.
			Pixmap pix = viewer.render(
				req.element,
				req.dimensions.cpy().scl(
					1.2f,
					Math.min( 1.2f, 2 / req.dimensions.y ),
					2f ),
				DesignPreviewGenerator.previewBackgroud );

			viewer.dispose();
			File file = new File( req.outputPath );
			// Creates the icon directory on first use before the PNG is written.
			file.getParentFile().mkdirs();
			file.createNewFile();
			ScreenshotFactory.savePixmapAsPng( pix, req.outputPath );

		} catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	public void dispose()
	{
	}

	/**
	 * Immutable holder that carries the element, its size and the output path from the worker
	 * thread into the libGDX runnable.
	 */
	private static class PreviewRequest
	{
		final KitchenElement	element;
		final Vector3			dimensions;
		final String			outputPath;

		PreviewRequest( KitchenElement element, Vector3 dims, String outputPath )
		{
			this.element = element;
			this.dimensions = dims;
			this.outputPath = outputPath;
		}
	}
}
