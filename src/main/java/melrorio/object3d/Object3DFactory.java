/*
 * Builds the renderable 3D objects for a kitchen element: its body model plus add-on objects for
 * handles, handle-less profile strips and, for bottom and column families, feet. create3DObject is
 * the entry point: it builds and attaches the body model, then adds whatever createHandlers and
 * createFeet return. The handle type decides the path: a no-handle design gets Gola or J-pull
 * profile strips, and any other type gets one copied knob per visible facade. Piece sizes and
 * positions are multiplied by 0.001 into scene units, or by 0.0005 to get half extents directly.
 * Every foot shares one static model that is loaded on first use.
 */
package melrorio.object3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.loader.ObjLoader;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.gardaria.zaldalix.parametric_model.api.core.ParametricModel;

import dressing.config.WorkspaceConfiguration;
import dressing.model.Cavity;
import dressing.model.Piece2D;
import dressing.model.Space3DFree;
import dressing.model.Usinage;
import dressing.model.types.GolaForm;
import dressing.model.types.PieceType;
import dressing.model.types.PoigneeType;

import melrorio.shaders.PbrMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import param.MechanicPublicParam;
import param.pieceSensFil;

import utils.EmfUtils;

public class Object3DFactory {
	/**
	 * Shared foot mesh, filled lazily by getFootModel; every foot Object3D is built from this one
	 * Model.
	 */
	private static Model footModel;
	public static Object3D create3DObject(KitchenElement element) {
		Model elementModel = DesignModelFactory.getFactory().createModelFromVertices(element);
		ObjectModel objModel =  new ObjectModel(elementModel, new ModelInfo());
		element.setModel(objModel);

		Object3D object3D = new Object3D(element);
		
		object3D.addOns(createHandlers(element).toArray(new Object3D[0]));
		// Feet are added only for the bottom and column design families; every element gets its
		// handle or profile add-ons.
		int family = WorldObjectFactory.getDesignFamily(element);
		if(family == WorldObjectFactory.FAMILY_BOTTOM || family == WorldObjectFactory.FAMILY_COLUMN)
			object3D.addOns(Object3DFactory.createFeet(element) .toArray(new Object3D[0]));
		return object3D;
	}

	public static List<Object3D> createFeet(KitchenElement element) {
		List<Object3D> feet = new ArrayList<>();
		List<Piece2D> result = element.getDesignObject().getListPieces().stream().filter(piece -> piece.getPiecetype().isBase()).toList();
		for (Piece2D base : result) {
			
			// A base with a mechanic definition that has no plinth gets no feet; a base with no
			// definition at all still gets them.
			if (base.getMechanicDesignDefinition()!=null && ! EmfUtils.getDesignContainSocle(base) ) {
				continue;
			}
			
			// Half size in scene units, then inset by 0.05 on every axis; e.g. a 600 x 18 x 560
			// base gives 0.25, -0.041, 0.23, and the Y value never matters because the corner
			// offsets zero it.
			Vector3 size = base.getSize().scl(0.0005f);
			size.sub(0.05f);
			Vector3 center = base.getCenter().scl(0.001f);
			ArrayList<Vector3> positions = new ArrayList<>();
			Vector3 leftTop, leftBottom, rightTop, rightBottom, leftCenter, rightCenter;
			// The four corners are the center plus or minus the inset half extents on X and Z, all
			// at the base's center height.
			leftTop = center.cpy().add(size.cpy().scl(-1, 0, 1));
			leftBottom = center.cpy().add(size.cpy().scl(-1, 0, -1));
			rightTop = center.cpy().add(size.cpy().scl(1, 0, 1));
			rightBottom = center.cpy().add(size.cpy().scl(1, 0, -1));
			positions.add(leftTop);
			positions.add(leftBottom);
			positions.add(rightTop);
			positions.add(rightBottom);
			// Adds a fifth foot at the middle of the +Z edge when the longest inset half extent
			// plus 0.06 exceeds 0.45, which works out to a side longer than 880 before scaling
			// (1000 gives 0.45 + 0.06 = 0.51).
			if (Math.max(size.x, size.z) + 0.06f > 0.45f) {
				Vector3 middle = center.cpy().add(size.cpy().scl(0, 0, 1));
				positions.add(middle);
			}
			// A base with an "extrution coins" machining loses its leftTop foot and gains feet at
			// the middle of the left and right edges.
			Optional<Usinage> extrusionCoin = base.getusinage().stream().filter(u -> u.getName().contains("extrution coins")).findAny();
			if (extrusionCoin.isPresent()) {
				leftCenter = center.cpy().add(size.cpy().scl(-1, 0, 0));
				rightCenter = center.cpy().add(size.cpy().scl(1, 0, 0));
				positions.remove(leftTop);
				positions.add(leftCenter);
				positions.add(rightCenter);
			}
			for (Vector3 position : positions) {
				Object3D foot = new Object3D(getFootModel());
				// Scales each foot so its height becomes 0.15 whatever the model's own height; a
				// model 0.3 tall gets scale 0.5.
				float scale = 0.15f / foot.getDimension().y;
				// Drops the foot by 0.075, half of the 0.15 target height, below the base center
				// height.
				position.sub(0, 0.075f, 0);
				// Zero-angle quaternion, so the foot is only translated and uniformly scaled.
				Matrix4 transform = new Matrix4(position, new Quaternion(Vector3.Y, 0), new Vector3(1, 1, 1).scl(scale));
				foot.transform.set(transform);
				feet.add(foot);
			}
		}
		return feet;
	}

	public static List<Object3D> createHandlers(KitchenElement element) {
		PoigneeType  handlerType=EmfUtils.getPoigneeType(element.getDesignObject());
		
		// The no-handle type switches to profile strips; every other handle type gets knobs.
		if(handlerType==PoigneeType.SANS_POIGNEE) {
			return createProfiles(element);
		}else {
			return createKnobs(element);
		}
		
	}

	private static List<Object3D> createKnobs(KitchenElement element) {
		// Only facades that are visible get a knob.
		List<Piece2D> facades = element.getDesignObject().getListPieces().stream()
				.filter(piece -> piece.getPiecetype().isFacade() && piece.isVisible() ? true : false)
				.toList();

		List<Object3D> handlers = new ArrayList<>();
		for (Piece2D facade : facades) {
			ParametricModel facadeModel = element.getFacadeModel(facade.getID());
			// A facade whose parametric model says it is not knobbed is skipped; a facade with no
			// parametric model still gets a knob.
			if (facadeModel != null) {
				if (!facadeModel.isKnobbed())
					continue;
			}

			Matrix4 localTransform = DefaultHandlePositioner.getPositioner().calculateHandlerTransform(facade, element);
			
			// A null transform means the positioner found no place for a handle on this facade, so
			// none is created.
			if(localTransform==null) continue;
			
			
			// The handle is looked up by facade name, while the parametric model above is looked
			// up by facade ID.
			DoorHandle handle = element.getDoorHandle(facade.getName());
			Model model = handle.getModel();
			// create copy of this model for the new object
			ModelBuilder modelBuilder = new ModelBuilder();
			modelBuilder.begin();
			Node knobNode = modelBuilder.node();
			knobNode.id = "handle_" + UUID.randomUUID();
			// Each knob gets its own copy of the handle's first mesh part, keeping that part's
			// offset and size; any other parts of the handle model are not copied.
			MeshPart meshPart = new MeshPart("part" + knobNode.id, model.meshParts.first().mesh.copy(false),
					model.meshParts.first().offset, model.meshParts.first().size, GL30.GL_TRIANGLES);
			meshPart.update();
			PbrMaterial mtl = handle.getMaterial();
			// With no material no part is added, so the built model holds only an empty node.
			if (mtl != null) {
				mtl.prepare();
				modelBuilder.part(meshPart, mtl);
			}
			Model modelX = modelBuilder.end();


			Object3D handler = new Object3D(modelX);
			// The positioner's transform is used as is, with nothing composed on top of it.
			handler.transform.set(localTransform);
			
			handlers.add(handler);
		}
		return handlers;
	}

	private static List<Object3D> createProfiles(KitchenElement element) {
		Profile profile = element.getProfile();
		// Only Gola and J-pull profiles produce objects; any other profile yields an empty list.
		if (profile instanceof GolaProfile)
			return createGolaProfiles(element);
		else if (profile instanceof JPullProfile)
			return createJpullProfiles(element);
		else
			return new ArrayList<>();
	}

	private static List<Object3D> createJpullProfiles(KitchenElement element) {
		List<Object3D> profiles = new ArrayList<>();
		List<Piece2D> facades = element.getDesignObject().getListPieces().stream()
				.filter(piece -> piece.getPiecetype().isFacade() == true).toList();
		ProfilePositioner profilePositioner = new ProfilePositioner();
		// init runs before any calculateProfileTransform call.
		profilePositioner.init();
		JPullProfile profile = (JPullProfile) element.getProfile();
		for (Piece2D facade : facades) {
			Matrix4 transform = profilePositioner.calculateProfileTransform(facade, element);
			Object3D profileObj = new Object3D(profile.getModel());
			profileObj.transform.set(transform);
			profiles.add(profileObj);
		}
		return profiles;
	}

	private static List<Object3D> createGolaProfiles(KitchenElement element) {
		ArrayList<Object3D> profiles = new ArrayList<>();
		Space3DFree caisson = (Space3DFree) element.getDesignObject();
		List<Piece2D> golaPieces = caisson.getListPieces().stream()
				.filter(piece -> piece.getPiecetype().equals(PieceType.GOLA)).toList();
		Profile profile = element.getProfile();
		// The model is created before its dimension is read, because modelSize is the divisor for
		// every strip scale below.
		profile.createModel();
		Vector3 modelSize = profile.getDimension();
		
		// Without GOLA pieces the strips are derived from paired handle-less cavities instead.
		if (golaPieces.isEmpty()) {
			// gola en double en appliquant gola entre les cavités
			createCavityBasedGolaProfile(profiles, caisson, profile, modelSize);
		} else 
			createPieceBasedGolaProfiles(profiles, caisson, golaPieces, profile, modelSize);
		return profiles;
	}

	public static void createPieceBasedGolaProfiles(ArrayList<Object3D> profiles, Space3DFree caisson,
			List<Piece2D> golaPieces, Profile profile, Vector3 modelSize) {
		for (Piece2D gola : golaPieces) {
			// The piece's grain direction picks the orientation: VERTICAL goes to the vertical
			// builder, anything else to the horizontal one.
			boolean isVertical = gola.getMechanicDesignElementDefinition().getSensFil().equals(pieceSensFil.VERTICAL);
			if (isVertical) {
				createVerticalGolaProfile(profiles, caisson, gola, profile, modelSize);
			} else {
				createHorizontalGolaProfile(profiles, gola, profile, modelSize);
			}
		}
	}

	private static void createHorizontalGolaProfile(ArrayList<Object3D> profiles, Piece2D gola, Profile profile,
			Vector3 modelSize) {
		Vector3 size = gola.getSize().cpy().scl(0.001f);
		Vector3 position = gola.getPosition().cpy().scl(0.001f);
		// Position is the piece's minimum corner, so adding half the size gives its center.
		Vector3 center = position.cpy().add(size.cpy().scl(0.5f));
		Vector3 scale = new Vector3(size.x / modelSize.x, size.y / modelSize.y, size.z / modelSize.z);
		// Falls back to GOLA_L when the GOLA_FORM parameter, its type element or its key is
		// missing or empty; a failing lookup is printed and the fallback kept.
		String fromGola = "GOLA_L";
		try {
			MechanicPublicParam golaForm = gola.getMechanicDesignDefinition()
					.getPublicParam("GOLA_FORM");
			if (golaForm != null) {
				if (golaForm.getTypedefelement() != null) {
					if (golaForm.getTypedefelement().getKey() != null
							&& !golaForm.getTypedefelement().getKey().isEmpty()) {
						fromGola = golaForm.getTypedefelement().getKey();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        switch (fromGola){
            case "GOLA_L" :
                {
                	float width = size.x;
                    float height = size.y;
                    float depth = size.z;

                    float scaleX = width / modelSize.x ;
                    float scaleY = height / modelSize.y ;
                    float scaleZ = depth / modelSize.z ;
                    
                    // Plain L form: the model is moved to the piece center and stretched so its
                    // bounds match the piece size on each axis.
                    Matrix4 transform = new Matrix4()
                            .translate(center)
                            .scale(scaleX, scaleY, scaleZ);
                    Object3D obj = new Object3D(profile.getModel());
                    obj.transform.set(transform);
                    profiles.add(obj);
                }
                break;
            case "GOLA_BAS" :
                {
                	// width = x
                    // height = z
                	// depth = y
                    float width = size.x;
                    float height = size.z;
                    float depth = size.y;

                    float scaleX = width / modelSize.x ;
                    float scaleY = height / modelSize.y ;
                    float scaleZ = depth / modelSize.z ;
                    // Rotating 90 degrees about X turns model Y into world Z and model Z into
                    // world Y, which is why height comes from size.z and depth from size.y.
                    Matrix4 transform = new Matrix4()
                    		.translate(center)
                            .rotate(Vector3.X,90f)
                            .scale(scaleX, scaleY, scaleZ);
                    Object3D obj = new Object3D(profile.getModel());
                    obj.transform.set(transform);
                    profiles.add(obj);
                }
                break;
            case "GOLA_U":
            {
            	
            	
            	// lower 
            	float height = size.y / 2;
                float scaleX = size.x / modelSize.x ;
                float scaleY = height / modelSize.y ;
                float scaleZ = size.z / modelSize.z ;
                Vector3 upperCenter =center.cpy().add(0, height / 2, 0);
            	// The strip above the center is turned 180 degrees about Z so it faces the one
            	// below.
            	Matrix4 transform = new Matrix4()
                		.translate(upperCenter)
                        .rotate(Vector3.Z,180f)
                        .scale(scaleX, scaleY, scaleZ);
                
                Object3D lower = new Object3D(profile.getModel());
                lower.transform.set(transform);
                profiles.add(lower);
                
                // upper
                Vector3 lowerCenter =center.cpy().sub(0, height / 2, 0);
                Matrix4 transformUpper = new Matrix4()
                		.translate(lowerCenter)
                        .scale(scaleX, scaleY, scaleZ);
                Object3D upper = new Object3D(profile.getModel());
                upper.transform.set(transformUpper);
                profiles.add(upper);
            }
                break;
            // An unrecognised form key adds no strip.
            default:
               
        }
	}

	private static void createVerticalGolaProfile(ArrayList<Object3D> profiles, Space3DFree caisson, Piece2D gola,
			Profile profile, Vector3 modelSize) {
		Vector3 size = gola.getSize().cpy().scl(0.001f);
		Vector3 position = gola.getPosition().cpy().scl(0.001f);

		Vector3 center = position.cpy().add(size.cpy().scl(0.5f));

		// The rotation of plus or minus 90 degrees about Z in createVerticalGola swaps axes, so
		// model X is scaled to the piece's Y size and model Y to its X size.
		float width = size.y;
		float height = size.x;

		GolaForm golaForm = EmfUtils.getGolaForm(gola);

		switch (golaForm) {
			case GOLA_VERTICAL_DROITE: {
				 Vector3 scale = new Vector3(width / modelSize.x, height / modelSize.y, size.z / modelSize.z);
				 createVerticalGola(profiles, profile, center, false, scale);
			}
				break;
			case GOLA_VERTICAL_GAUCHE: {
				Vector3 scale = new Vector3(width / modelSize.x, height / modelSize.y, size.z / modelSize.z);
				createVerticalGola(profiles, profile, center, true, scale);
			}
				break;
			case GOLA_VERTICAL_DOUBLE: {
				// Double form splits the X extent into two strips side by side; with size.x 0.04
				// each is 0.02 wide and centered 0.01 either side, one turned each way.
				float halfwidth = height / 2;
				Vector3 scale = new Vector3(width / modelSize.x,halfwidth / modelSize.y , size.z / modelSize.z);
				Vector3 leftCenter = center.cpy().sub(halfwidth / 2.0f, 0, 0);
				createVerticalGola(profiles, profile, leftCenter, false, scale);
				Vector3 rightCenter = center.cpy().add(halfwidth / 2.0f, 0, 0);
				createVerticalGola(profiles, profile, rightCenter, true, scale);
			}
				break;

			default:
				break;
		}
	}

	public static void createVerticalGola(ArrayList<Object3D> profiles, Profile profile, Vector3 center, boolean isLeft,
			Vector3 scale) {
	
		// Matrix4 post-multiplies, so the vertex is scaled first, then rotated, then translated to
		// the center.
		Matrix4 transform = new Matrix4().translate(center);
		transform.rotate(Vector3.Z, isLeft?90f:-90f);
		transform.scale(scale.x, scale.y, scale.z);
		Object3D profileObject = new Object3D(profile.getModel());
		profileObject.transform.set(transform);
		profiles.add(profileObject);
	}

	public static void createCavityBasedGolaProfile(ArrayList<Object3D> profiles, Space3DFree caisson, Profile profile, Vector3 modelSize) {
		float epsilon = 0.01f;
		HashMap<Cavity, Cavity> cavityPairs = new HashMap<>();
	
		getcaissonGolaCavityPairs(caisson, epsilon, cavityPairs);
		for (Map.Entry<Cavity, Cavity> pair : cavityPairs.entrySet()) {
			Cavity cavity = pair.getKey();
			Cavity opposite = pair.getValue();
			// Cavity positions are relative to their mother piece, so the piece position is added
			// to reach caisson coordinates.
			Piece2D cavityPiece = (Piece2D) cavity.getMother();
			Piece2D oppositePiece = (Piece2D) opposite.getMother();

			// Both ends use the first cavity's half size, so the pair is treated as equal-sized.
			Vector3 halfSize = cavity.getSize().scl(0.0005f);
			Vector3 v0 = cavity.getPosition().scl(0.001f).add(halfSize);
			v0.add(cavityPiece.getPosition().scl(0.001f));
			Vector3 v1 = opposite.getPosition().scl(0.001f).add(halfSize);
			v1.add(oppositePiece.getPosition().scl(0.001f));
			Vector3 translation = v1.cpy().sub(v0);
			// The offset between the two cavity centers is split into an X leg and a Z leg, which
			// both keep the Y part; each leg becomes one strip.
			Vector3 translationX = translation.cpy().scl(1, 1, 0);
			Vector3 translationZ = translation.cpy().scl(0, 1, 1);
			// start of the Z segment: v0 unless an X segment was placed
			Vector3 m = v0.cpy();
			// The smaller of the cavity's X and Z sizes is added to each leg's length so the
			// strips overlap at the joint.
			float thickness = Math.min(halfSize.x, halfSize.z) * 2;
			// E.g. v0 (0.1, 0.7, 0) and v1 (0.5, 0.7, 0.3) give an X strip 0.4 long from v0 to
			// (0.5, 0.7, 0), then a Z strip 0.3 long from there to v1.
			if (translationX.len() > 0.01f) {
				m = v0.cpy().add(translationX);
				Vector3 center = m.cpy().add(v0).scl(0.5f);
				Vector3 scale = new Vector3((translationX.len() + thickness) / modelSize.x, halfSize.y * 2 / modelSize.y, halfSize.z * 2 / modelSize.z);
				Matrix4 transform = new Matrix4().translate(center).scale(scale.x, scale.y, scale.z);
				Object3D profileX = new Object3D(profile.getModel());
				profileX.transform.set(transform);
				profiles.add(profileX);
			}

			if (translationZ.len() > epsilon) {
				Vector3 m2 = m.cpy().add(translationZ);
				Vector3 center = m2.cpy().add(m).scl(0.5f);
				// rotate to align Y to Z
				Vector3 scale = new Vector3((translationZ.len() + thickness) / modelSize.x, halfSize.y * 2 / modelSize.y, halfSize.z * 2 / modelSize.z);
				// Rotating -90 degrees about Y lays model X along world Z.
				Matrix4 transform = new Matrix4().translate(center).rotate(Vector3.Y, -90).scale(scale.x, scale.y, scale.z);
				Object3D profileZ = new Object3D(profile.getModel());
				profileZ.transform.set(transform);
				profiles.add(profileZ);
			}

		}
	}

	public static void getcaissonGolaCavityPairs(Space3DFree caisson, float epsilon, HashMap<Cavity, Cavity> cavityPairs) {
		// Only Cavity machinings whose name contains "extrution sans poignee" are paired.
		List<Cavity> cavities = new ArrayList<>(
				caisson.getUsinages(caisson).stream()
				.filter(usinage -> (usinage instanceof Cavity) && usinage.getName().contains("extrution sans poignee"))
				.map(u -> (Cavity) u)
				.toList()
				);


		// Each pass pairs the first cavity that has a later match with equal Y size and Y position
		// within epsilon, removes both and rescans from the start; the loop stops after a pass
		// with no match, so each cavity is in at most one pair and unmatched ones are dropped.
		boolean stop;
		do {
			stop=true;
			for (int i = 0; i < cavities.size() - 1; i++) {
				Cavity cavity = cavities.get(i);
				Vector3 size = cavity.getSize();
				Vector3 position = cavity.getPosition();
				Cavity opposite = null;

				for (int j = i + 1; j < cavities.size(); j++) {
					Cavity other = cavities.get(j);
					// Sizes and positions here are compared before any unit scaling, so epsilon
					// applies to the raw piece units.
					if (Math.abs(other.getSize().y - size.y) < epsilon && Math.abs(other.getPosition().y - position.y) < epsilon) {
						opposite = other;
						break;
					}
				}
				if (opposite == null) continue;
				stop=false;
				cavityPairs.put(cavity, opposite);
				cavities.remove(cavity);
				cavities.remove(opposite);
				break;
			}
		}while(!stop);
	}

	public static void loadFootModel() {
		ObjLoader objLoader = new ObjLoader();
		// Loaded from an absolute path taken from the workspace configuration, not from internal
		// assets.
		footModel = objLoader.loadModel(Gdx.files.absolute(WorkspaceConfiguration.ELEMENT_FOOT_PATH));

		// One dark PBR material: a zero albedo vector with metalness 0.04 and roughness 0.40.
		PbrMaterial material = new PbrMaterial();
		material.setMetalness(0.04f);
		material.setRoughness(0.40f);
		material.setAlbedo(new Vector3());
		material.id = "black_plastic";

		// The OBJ's own materials are dropped and every part of the top-level nodes is pointed at
		// the new one, so each foot renders alike.
		footModel.materials.clear();
		footModel.materials.add(material);

		for (Node node : footModel.nodes) {
			for (NodePart part : node.parts)
				part.material = material;
		}
	}

	public static Model getFootModel() {
		// Loads on the first call only; later calls return the same cached Model.
		if (footModel == null)
			loadFootModel();
		return footModel;
	}
}
