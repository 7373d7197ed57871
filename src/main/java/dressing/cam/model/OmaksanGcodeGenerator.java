/*
 * Turns one Piece2D into machine program text, split into a "face" program and a "back" program.
 * generateCode converts the piece's holes, grooves and cavities into machine coordinates through a
 * SystemCoordinateSwitcher. It routes each machining to the front, back or lateral side with
 * getCheek, and picks its head and tool with getMachineHead and getTool. Grooves pass through
 * their own chain (calculateRainures, calculateRainure, start and end vectors, head choice,
 * mirroring, multi-pass split), which fills two RainureGcode lists before they are written. Every
 * path becomes text through the block writers, and each program starts with the dimension header.
 */
package dressing.cam.model;

import com.badlogic.gdx.math.Vector3;

import dressing.config.ReportingPreferences;
import dressing.config.persistence.ResourceManagers;
import dressing.mathutils.CoordinateSystem;
import dressing.model.Cavity;
import dressing.model.Piece2D;
import dressing.model.Rainure;
import dressing.model.Trou;
import dressing.model.Usinage;
import dressing.model.types.PieceType;
import dressing.ui.util.StaticUiObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import param.Tool;
import param.cam.MachineHead;
import param.cam.MachineSides;

/**
 * One shared instance is handed out by getInstance. Every block writer formats coordinates the
 * same way: it formats with StaticUiObjects.decimalCotation3Format, then replaces any comma with a
 * dot, so the output uses dots as decimal separators whatever the locale.
 */
public class OmaksanGcodeGenerator extends GcodeGeneratorImp implements GcodeGenerator {
	// newline attribute
	public final String N = System.getProperty("line.separator");
	/**
	 * Created lazily by getInstance; it stays null until the first call.
	 */
	public static OmaksanGcodeGenerator instance;
	
	/**
	 * Every call takes the class lock, so at most one instance is ever created even when several
	 * threads call at once.
	 */
	public static OmaksanGcodeGenerator getInstance() {
		synchronized (OmaksanGcodeGenerator.class) {
			if (OmaksanGcodeGenerator.instance == null) {
				OmaksanGcodeGenerator.instance = new OmaksanGcodeGenerator();
			}

			return OmaksanGcodeGenerator.instance;
		}
	}

	@Override
	public String generateHoleBlock(Tool tool, MachineHead head, Vector3 start, Vector3 end, int depth) {
		String operatioLine = "O" + head.getCode() + " T" + tool.getCode() + N;
		String block = "";
		block += operatioLine;
		block += "F" + tool.getFeed() + N;// on balance le feed
		block += "G0 X" + StaticUiObjects.decimalCotation3Format.format(start.x).replace(",", ".") + " Y"
				+ StaticUiObjects.decimalCotation3Format.format(start.y).replace(",", ".") + " Z"
				+ StaticUiObjects.decimalCotation3Format.format(start.z).replace(",", ".") + N;

		String endLine = "";
		endLine = "G1 X" + StaticUiObjects.decimalCotation3Format.format(end.x).replace(",", ".") + " Y"
				+ StaticUiObjects.decimalCotation3Format.format(end.y).replace(",", ".") + " Z"
				+ StaticUiObjects.decimalCotation3Format.format(end.z).replace(",", ".") + N;
		block += endLine;

		return block;

	}

	@Override
	public String generateHeader(Vector3 point) {
		return "L" + StaticUiObjects.decimalCotation3Format.format(point.x).replace(",", ".") + " W"
				+ StaticUiObjects.decimalCotation3Format.format(point.y).replace(",", ".") + " D"
				+ StaticUiObjects.decimalCotation3Format.format(point.z).replace(",", ".") + N;

	}

	@Override
	public String generaterRainureBlock(Tool tool, MachineHead head, Vector3 start, Vector3 end, int depth) {
		String operatioLine = "O" + head.getCode() + " T" + tool.getCode() + N;
		String block = "";
		block += operatioLine;
		block += "F" + tool.getFeed() + N;// on balance le feed
		block += "G0 X" + StaticUiObjects.decimalCotation3Format.format(start.x).replace(",", ".") + " Y"
				+ StaticUiObjects.decimalCotation3Format.format(start.y).replace(",", ".") + " Z"
				+ StaticUiObjects.decimalCotation3Format.format(start.z).replace(",", ".") + N;

		String endLine = "";
		endLine = "G1 X" + StaticUiObjects.decimalCotation3Format.format(end.x).replace(",", ".") + " Y"
				+ StaticUiObjects.decimalCotation3Format.format(end.y).replace(",", ".") + " Z"
				+ StaticUiObjects.decimalCotation3Format.format(end.z).replace(",", ".") + N;
		block += endLine;

		return block;
	}

	@Override
	public String generaterRectangulaireFreizeBlock(Tool tool, MachineHead head, Vector3 point1, Vector3 point2,
			Vector3 point3, Vector3 point4, Vector3 piece, int depth, float cutterRadius) {

		String operatioLine = "O" + head.getCode() + " T" + tool.getCode() + N;
		String f = "F" + tool.getFeed() + N;

		// un passage par cote du rectangle qui n'est pas sur le bord de la piece,
		// decale du rayon de la fraise
		String block = "";

		// Side 1→2 is skipped when it lies on y=0. Example: piece.x=600, point1=(100,50),
		// point2=(300,50), radius 4 gives a pass from X104 to X296 at Y54.
		if (point1.y > 0) {

			float startX = point1.x;
			float endX = point2.x;
			float startY = point1.y;

			// An end that touches the border (x=0 here, piece.x below) keeps its coordinate, so
			// the pass runs out to the edge. The test is an exact float comparison.
			if (startX != 0) {
				startX = startX + cutterRadius;
			}
			if (endX != piece.x) {
				endX = endX - cutterRadius;
			}
			startY = startY + cutterRadius;

			String block_ = "G0 X" + StaticUiObjects.decimalCotation3Format.format(startX).replace(",", ".") + " Y"
					+ StaticUiObjects.decimalCotation3Format.format(startY).replace(",", ".") + " Z"
					+ StaticUiObjects.decimalCotation3Format.format(piece.z).replace(",", ".") + N;
			String endblock_ = "G1 X" + StaticUiObjects.decimalCotation3Format.format(endX).replace(",", ".") + " Y"
					+ StaticUiObjects.decimalCotation3Format.format(startY).replace(",", ".") + " Z"
					+ StaticUiObjects.decimalCotation3Format.format(piece.z - depth).replace(",", ".") + N;
			block += operatioLine;
			block += f;// l'avance
			block += block_;
			block += endblock_;

		}

		// Side 2→3 runs along Y at x=point2.x. It is skipped when that side lies on x=piece.x, and
		// is pulled toward -X by the radius.
		if (point2.x < piece.x) {
			float startY = point2.y;
			float endY = point3.y;
			float startX = point2.x;

			if (startY != 0) {
				startY = startY + cutterRadius;
			}
			if (endY != piece.y) {
				endY = endY - cutterRadius;
			}
			startX = startX - cutterRadius;

			String block_ = "G0 X" + StaticUiObjects.decimalCotation3Format.format(startX).replace(",", ".") + " Y"
					+ StaticUiObjects.decimalCotation3Format.format(startY).replace(",", ".") + " Z"
					+ StaticUiObjects.decimalCotation3Format.format(piece.z).replace(",", ".") + N;
			String endblock_ = "G1 X" + StaticUiObjects.decimalCotation3Format.format(startX).replace(",", ".") + " Y"
					+ StaticUiObjects.decimalCotation3Format.format(endY).replace(",", ".") + " Z"
					+ StaticUiObjects.decimalCotation3Format.format(piece.z - depth).replace(",", ".") + N;
			block += operatioLine;
			block += f;// l'avance
			block += block_;
			block += endblock_;

		}

		// Side 3→4 runs back along X. It is skipped on y=piece.y, so its ends are shortened in the
		// opposite sense to side 1→2.
		if (point3.y < piece.y) {

			float startX = point3.x;
			float endX = point4.x;
			float startY = point3.y;

			if (startX != piece.x) {
				startX = startX - cutterRadius;
			}
			if (endX != 0) {
				endX = endX + cutterRadius;
			}
			startY = startY - cutterRadius;

			String block_ = "G0 X" + StaticUiObjects.decimalCotation3Format.format(startX).replace(",", ".") + " Y"
					+ StaticUiObjects.decimalCotation3Format.format(startY).replace(",", ".") + " Z"
					+ StaticUiObjects.decimalCotation3Format.format(piece.z).replace(",", ".") + N;
			String endblock_ = "G1 X" + StaticUiObjects.decimalCotation3Format.format(endX).replace(",", ".") + " Y"
					+ StaticUiObjects.decimalCotation3Format.format(startY).replace(",", ".") + " Z"
					+ StaticUiObjects.decimalCotation3Format.format(piece.z - depth).replace(",", ".") + N;
			block += operatioLine;
			block += f;// l'avance
			block += block_;
			block += endblock_;
		}

		// Side 4→1 closes the rectangle along Y at x=point4.x. It is skipped on x=0 and pulled
		// toward +X by the radius.
		if (point4.x > 0) {
			float startY = point4.y;
			float endY = point1.y;
			float startX = point4.x;

			if (startY != piece.y) {
				startY = startY - cutterRadius;
			}
			if (endY != 0) {
				endY = endY + cutterRadius;

			}
			startX = startX + cutterRadius;

			String block_ = "G0 X" + StaticUiObjects.decimalCotation3Format.format(startX).replace(",", ".") + " Y"
					+ StaticUiObjects.decimalCotation3Format.format(startY).replace(",", ".") + " Z"
					+ StaticUiObjects.decimalCotation3Format.format(piece.z).replace(",", ".") + N;
			String endblock_ = "G1 X" + StaticUiObjects.decimalCotation3Format.format(startX).replace(",", ".") + " Y"
					+ StaticUiObjects.decimalCotation3Format.format(endY).replace(",", ".") + " Z"
					+ StaticUiObjects.decimalCotation3Format.format(piece.z - depth).replace(",", ".") + N;
			block += operatioLine;
			block += f;// l'avance
			block += block_;
			block += endblock_;
		}

		return block;
	}

	/**
	 * Maps the piece orientation to a unit axis: HORIZONTAL→Y, VERTICAL→X, PROUFOUND→Z, and any
	 * other value →Z. The shared libGDX constants are returned as they are, because callers
	 * compare the result with ==. They must not be modified.
	 */
	public Vector3 getVector(Piece2D piece) {
		switch (piece.getPieceOrientation()) {
		case HORIZONTAL:
			return Vector3.Y;

		case VERTICAL:
			return Vector3.X;

		case PROUFOUND:
			return Vector3.Z;
		}
		return Vector3.Z;

	}
	
	/**
	 *     Determines the start vector of a groove based on its dimensions and the given vector.
	 * 
	 */
	private Vector3 calculateStartVector(Rainure rainure, Vector3 vector, double i) {
	    // i is the groove's largest dimension, and the branch picks the axis along which that
	    // dimension lies; on a tie length wins, then height. The start is moved to mid-depth or
	    // mid-width, plus the configured offset. Example: groove 500×8×10 at (0,100,0) with offset
	    // 0 has i=500=length, so z+=5 and start=(0,100,5).
	    Vector3 start = new Vector3((float) rainure.getXpos(), (float) rainure.getYpos(), (float) rainure.getZpos());
		// Extra shift read from reporting preferences. It defaults to 0.0 when the key is absent.
		double rainureDecalage = ReportingPreferences.getInstance().getProperty("Gcode.rainureDecalage", 0.0);
	    if (i == rainure.getLongeurext()) {
	        start.z += rainure.getProfondeurext() / 2 + rainureDecalage;
	    } else if (i == rainure.getHauteurext()) {
	        if (start.x == 0) {
	            start.x += rainure.getLongeurext();
	        }
	        if (vector == Vector3.Z) {
	            start.x += rainure.getLongeurext() / 2 + rainureDecalage;
	        } else {
	            start.z += rainure.getProfondeurext() / 2 + rainureDecalage;
	        }
	    } else {
	        if (vector == Vector3.X) {
	            start.y += rainure.getHauteurext() / 2 + rainureDecalage;
	        } else {
	            start.x += rainure.getLongeurext() / 2 + rainureDecalage;
	        }
	    }
	    return start;
	}

	/**
	 * Calcule le vecteur de fin d'une rainure en ajoutant la valeur donn'e 'i' au coordonn'es x, y, ou z du vecteur de d'but, selon la dimension donn'e.
	 * 
	 */
	private Vector3 calculateEndVector(Vector3 start, double i, Rainure rainure) {
	    // Copies start and extends it by i along the same axis chosen in calculateStartVector, so
	    // both methods must keep the same order of tests. Continuing the example: end=(500,100,5).
	    Vector3 end = new Vector3(start.x, start.y, start.z);
	    if (i == rainure.getLongeurext()) {
	        end.x += i;
	    } else if (i == rainure.getHauteurext()) {
	        end.y += i;
	    } else {
	        end.z += i;
	    }
	    return end;
	}
	
	/**
	 * When face is not 6 and the preferred head is a disk, the disk is replaced by the first head
	 * on the FACE side that is a freize. It returns null when the engine config does not allow
	 * grooves with a freize, or when no such head exists. A null head makes calculateRainure drop
	 * the groove.
	 */
	private MachineHead getValidRainureHead(MachineHead head, int face) {
	    if (face != 6 && head.isDisque()) {
	    	if(!ResourceManagers.getIntance().getPreference().getConfig().getEngine().isAllowRainureWithFreize())return null;
	        for (MachineHead mhead : ResourceManagers.getIntance().getPreference().getConfig().getEngine().getHeads()) {
	            if (mhead.getSides().equals(MachineSides.FACE) && mhead.isFreize())
	                return mhead;
	        }
	        return null;
	    }
	    return head;
	}

	/**
	 * Only grooves whose cheek is FACE or BACK are stored; any other cheek value produces no path.
	 * Mirroring is applied on the face for Z or X pieces and on the back for Y pieces.
	 */
	private void assignRainuresToFaces(int cheek, Vector3 vector, Tool tool, MachineHead head, Vector3 startX, Vector3 endX, float profondeur, float widthR, float longeur, float width, List<RainureGcode> faceRainures, List<RainureGcode> backRainures) {
	    boolean isFace = cheek == FACE;
	    boolean isBack = cheek == BACK;

	    if (isFace || isBack) {
	        List<RainureGcode> target = isFace ? faceRainures : backRainures;

	        // Gestion si la rainure est invers'e
	        boolean shouldMirror = isFace ? (vector == Vector3.Z || vector == Vector3.X) : (vector == Vector3.Y);

	        if (shouldMirror) {
	            // Mirror the x component
	            startX.x = longeur - startX.x;
	            endX.x = longeur - endX.x;

	            // If startX.x > endX.x, swap startX and endX
	            if (startX.x > endX.x) {
	                Vector3 tmp = startX;
	                startX = endX;
	                endX = tmp;
	            }

	            // Reset the start and end depths
	            startX.z = profondeur;
	            endX.z = profondeur - widthR;
	        }

	        addRainures(tool, head, startX, endX, width, profondeur, widthR, target);
	    }
	}
	
	/**
	 * Adds grooves to the target list.
	 * 
	 */
	private void addRainures(Tool tool, MachineHead head, Vector3 startX, Vector3 endX, float width, float profondeur, float widthR, List<RainureGcode> target) {
	    // A groove as wide as the cutter (within 0.001) takes one pass. Otherwise the groove is
	    // split into ceil(width/diameter) parallel passes, stepped across its width and run in
	    // alternating directions.
	    if (Math.abs(width - tool.getCutterDiameter()) < 0.001) {
	    	//on peu le faire d'un seul coup
			target.add(new RainureGcode(tool, head, startX, endX));
	    } else {
	        // Determine the dimension to check
	        boolean isx = Math.abs(startX.x - endX.x) > Math.abs(startX.y - endX.y);
	        // Calculate the number of passes needed
	        double passWidth = tool.getCutterDiameter();
	        int nbPass = (int) Math.ceil(width / passWidth);
	        // Moves the base line from the groove's centre line to one edge; pass offsets below
	        // are measured from that edge. Example: width 16 and diameter 6 give 3 passes, centred
	        // 3, 9 and 13 from the edge.
	        offsetPerpendicularly(startX, endX, isx, -width / 2);
	        // Generate paths for each pass
	        for (int i = 1; i <= nbPass-1; i++) {
	            Vector3 start = startX.cpy();
	            Vector3 end = endX.cpy();
	            offsetPerpendicularly(start, end, isx, passWidth*i-passWidth / 2);
	            target.add(new RainureGcode(tool, head, start, end));

	            //on echange de place les points de depart et d'arriver et de hauteur
	            Vector3 tmp = startX;
	            startX=endX;
	            endX=tmp;
	            startX.z= profondeur;
	            endX.z= profondeur - widthR;
	        }
	       // Additional final path
	        Vector3 start = startX.cpy();
	        Vector3 end = endX.cpy();
	        // The last pass is placed so the cutter touches the far edge, at width minus the
	        // cutter radius. When width is smaller than the diameter, this is the only pass.
	        offsetPerpendicularly(start, end, isx, width - passWidth / 2);
	        target.add(new RainureGcode(tool, head, start, end));

	    }
	}
	
	/**
	 * Offsets the start and end vectors perpendicularly to the given dimension by the specified offset.
	 * 
	 */
	private void offsetPerpendicularly(Vector3 a, Vector3 b, boolean isx, double offset) {
	    // Both vectors are changed in place. Callers pass copies when the originals must stay
	    // untouched.
	    if (isx) {
	        a.y += offset;
	        b.y += offset;
	    } else {
	        a.x += offset;
	        b.x += offset;
	    }
	}


	/**
	 * Calculates the groove path based on the given parameters and adds it to the faceRainures and backRainures lists accordingly.
	 */
	public void calculateRainure(Piece2D piece, Rainure rainure, Vector3 vector, float profondeur, float longeur, SystemCoordinateSwitcher scs, List<RainureGcode> faceRainures, List<RainureGcode> backRainures) {
	    // widthR is the groove dimension along the piece's normal, used as the cut depth. i is the
	    // largest dimension (the run length), and width is the one left over. Example: 500×8×10
	    // with vector Z gives widthR=10, i=500, width=8.
	    Vector3 dimRainure = new Vector3((float) rainure.getLongeurext(), (float) rainure.getHauteurext(), (float) rainure.getProfondeurext());
	    float widthR = vector.dot(dimRainure);
	    // Determine the actual groove dimension in the direction of extrusion
	    double i = Math.max(Math.max(rainure.getLongeurext(), rainure.getHauteurext()), rainure.getProfondeurext());
	    // Calculate the groove width
	    float width = (float) (dimRainure.x + dimRainure.y + dimRainure.z - i - widthR);
	    // Calculate the start and end vectors of the groove
	    Vector3 start = calculateStartVector(rainure, vector, i);
	    Vector3 end = calculateEndVector(start, i, rainure);
	    // On retourne le nouveau systeme de coordonnees
	    Vector3 startX = scs.toMachineCoordinate(start);
	    Vector3 endX = scs.toMachineCoordinate(end);

	    // Orders the endpoints so the path runs toward increasing machine X.
	    if (startX.x > endX.x) {
	        Vector3 bucket = startX;
	        startX = endX;
	        endX = bucket;
	    }

	    startX.z = profondeur;
	    endX.z = profondeur - widthR;

	    // Determine the face of the part where the groove will be machined
	    int face = startX.x == endX.x ? 1 : 6;
	    // Get the cheek of the part where the groove will be machined
	    int cheek = getCheek(rainure, piece.getPieceOrientation(), piece);

	    // The preferred groove head from the engine config is the starting choice;
	    // getValidRainureHead may replace it.
	    MachineHead preferredHead = ResourceManagers.getIntance().getPreference().getConfig().getEngine().getRainurePreferredHead();
	    MachineHead head = getValidRainureHead(preferredHead, face);

	    // With no usable head the groove is skipped without any output.
	    if (head != null) {
	        Tool tool = getTool(rainure, head, width);
	        assignRainuresToFaces(cheek, vector, tool, head, startX, endX, profondeur, widthR, longeur, width, faceRainures, backRainures);
	    }
	}
	
	/**
	 * Calculate the groove path based on the given parameters and add it to the appropriate groove list (front or back) based on the part orientation.
	 */
	public void calculateRainures(Piece2D piece, SystemCoordinateSwitcher scs, List<Rainure> rainures, List<RainureGcode> faceRainures, List<RainureGcode> backRainures, float longeur, float profondeur, Vector3 vector) {
	    // Calculate the groove path for each groove in the part
	    for (Rainure rainure : rainures) {
	        // Each groove is first turned into paths. The lists are then ordered with
	        // Util.sortRainure, joined with Util.assembleRainures when Gcode.AssembleRainure is
	        // true (the default), and reordered with Util.sortRainureByClosestNext.
	        calculateRainure(piece, rainure, vector, profondeur, longeur, scs, faceRainures, backRainures);
	    }
	    Util.sortRainure(faceRainures);
	    Util.sortRainure(backRainures);
	    boolean AssembleRainure = ReportingPreferences.getInstance().getProperty("Gcode.AssembleRainure", true);
	    if (AssembleRainure) {
	        Util.assembleRainures(faceRainures, false,false);
	        Util.assembleRainures(backRainures, false,false);
	    }
	    Util.sortRainureByClosestNext(faceRainures);
	    Util.sortRainureByClosestNext(backRainures);
	    
        // The overrun defaults to 0.0 and is applied only when positive, after all ordering, to
        // every stored path.
        double rainureDepassement = ReportingPreferences.getInstance().getProperty("Gcode.rainureDepassement", 0.0);
        if (rainureDepassement > 0) {
        	for(RainureGcode rn:faceRainures) {
        		addRainureDepassement(longeur, rainureDepassement, rn);
        	}
        	for(RainureGcode rn:backRainures) {
        		addRainureDepassement(longeur, rainureDepassement, rn);
        	}
        }
        
	}

	/**
	 * Lengthens a path at both ends by the overrun along its direction, clamped between 0 and
	 * longeur on either axis. Example: longeur 600, overrun 10, an X path 5→300 becomes 0→310.
	 */
	public void addRainureDepassement(float longeur, double rainureDepassement, RainureGcode rn) {
		if(rn.getdirection().equals(Vector3.X)) {
			if(rn.getStart().x<rn.getEnd().x) {
				rn.getStart().x=(float) Math.max(0,rn.getStart().x-rainureDepassement);
				rn.getEnd().x=(float) Math.min(longeur,rn.getEnd().x+rainureDepassement);
			}
			else {
				rn.getEnd().x=(float) Math.max(0,rn.getEnd().x-rainureDepassement);
				rn.getStart().x=(float) Math.min(longeur,rn.getStart().x+rainureDepassement);
			}
		}else {
			if(rn.getStart().y<rn.getEnd().y) {
				rn.getStart().y=(float) Math.max(0,rn.getStart().y-rainureDepassement);
				rn.getEnd().y=(float) Math.min(longeur,rn.getEnd().y+rainureDepassement);
			}
			else {
				rn.getEnd().y=(float) Math.max(0,rn.getEnd().y-rainureDepassement);
				rn.getStart().y=(float) Math.min(longeur,rn.getStart().y+rainureDepassement);
			}
		}
	}

	@Override
	public Map<String, String> generateCode(Piece2D piece) {
		// scs must be initialised with the piece before any toMachineCoordinate call. The output
		// map holds a "face" entry, a "back" entry, both or neither, depending on what the piece
		// has to machine.
		Map<String, String> gcodes = new HashMap<>();
		SystemCoordinateSwitcher scs = new SystemCoordinateSwitcher();
		scs.init(piece);
		List<Trou> trouList = piece.getTrous();
		List<Cavity> cavities = piece.getPiecesCavities();
		List<Rainure> rainures = piece.getPiecesRainures();
				
		// Cavity operations come first, followed by hole operations sorted with Util.sortOps. In
		// the loop below only operations whose usinage is a Trou produce code; cavities are
		// written in their own loop.
		ArrayList<Operation> trouOperations = new ArrayList<Operation>();
		for (Trou trou : trouList) {
			trouOperations.addAll(trou.getOperations());
		}

		ArrayList<Operation> sortedOperations = new ArrayList<Operation>();
		for (Usinage cavity : cavities) {
			sortedOperations.addAll(cavity.getOperations());
		}
		Util.sortOps(trouOperations);
		sortedOperations.addAll(trouOperations);

		List<RainureGcode> faceRainures = new ArrayList<RainureGcode>();
		List<RainureGcode> backRainures = new ArrayList<RainureGcode>();

		// Machine extents: x is the length, y the width and z the thickness. They are used for the
		// header and for every mirroring.
		Vector3 dimension = CoordinateSystem.getPieceDimension(piece);
		float longeur = dimension.x;
		float profondeur = dimension.z;
		float width = dimension.y;
		Vector3 vector = getVector(piece);
		String header = generateHeader(new Vector3(longeur, width, profondeur));
		String gcode = "";
		String gcodeBack = "";
		String lateralTrou = "";
		String lateralTrouBack = "";
		String extrusion = "";
		String extrusionback = "";
		String gcodeRainure = "";
		String gcodeBackRainure = "";

		for (Operation op : sortedOperations) {
			Usinage usin = op.getUsin();
			if (usin instanceof Trou) {
				Trou cercle = (Trou) usin;
				Vector3 start = scs.toMachineCoordinate(cercle.getStart());
				Vector3 end = scs.toMachineCoordinate(cercle.getEnd());
				// sense must be read before start.z is overwritten. A hole starting at machine z=0
				// is flipped: its end depth is measured from the top and X is mirrored. Example:
				// profondeur 18 and end.z 12 give end.z=6.
				double sense = start.z;// le start.z recupere
				// l'etat de la face mais il y a des
				// repercutions des composition d'axe
				// s'il se trouve sur l'un des axes
				// du cube
				start.z = profondeur;
				if (sense == 0) {
					end.z *= -1;
					end.z += profondeur;
					start.x = longeur - start.x;
					end.x = longeur - end.x;
				}
				MachineSides face = getTrouface(start, end);
				MachineHead head = getMachineHead(usin, face);
				Tool opTool = getTool(usin, head, face);
				// A hole with no tool for its head and side produces no code.
				if (opTool != null) {
					double cheek = getCheek(cercle, piece.getPieceOrientation(), piece);

					if (cheek == FACE) {
						gcode += generateHoleBlock(opTool, head, start, end, (int) cercle.getDepth());
					}
					if (cheek == BACK) {
						gcodeBack += generateHoleBlock(opTool, head, start, end, (int) cercle.getDepth());
					}
					// A lateral hole is written twice: once as computed, and once mirrored across
					// the length for the back program. For the mirrored copy the side, head and
					// tool are looked up again.
					if (cheek == LATERAL) {
						lateralTrou += generateHoleBlock(opTool, head, start, end, (int) cercle.getDepth());
						start.x = longeur - start.x;
						end.x = longeur - end.x;
						face = getTrouface(start, end);
						head = getMachineHead(usin, face);
						opTool = getTool(usin, head, face);
						lateralTrouBack += generateHoleBlock(opTool, head, start, end, (int) cercle.getDepth());
					}

				}

			}
		}

		// Grooves are computed after the holes and kept in their own strings, so they can be
		// placed ahead of the holes in each program.
		calculateRainures(piece, scs, rainures, faceRainures, backRainures, longeur, profondeur, vector);

		for (RainureGcode rn : faceRainures) {
			gcodeRainure += this.generaterRainureBlock(rn.getTool(), rn.getHead(), rn.getStart(), rn.getEnd(), -1);
		}
		for (RainureGcode rn : backRainures) {
			gcodeBackRainure += this.generaterRainureBlock(rn.getTool(), rn.getHead(), rn.getStart(), rn.getEnd(), -1);
		}

		// Each cavity uses the FACE-side head and tool. Its depth is its dimension along the piece
		// normal, truncated to an int, so a depth of 8.6 gives 8.
		for (Cavity cavity : cavities) {
			MachineHead head = getMachineHead(cavity, MachineSides.FACE);
			Tool tool = getTool(cavity, head, MachineSides.FACE);
			int cavityDepth = (int) vector.dot(
					new Vector3((float) cavity.getLongeurext(), (float) cavity.getHauteurext(), (float) cavity.getProfondeurext()));

			// definition des sommets du rectangles
			ArrayList<Vector3> verticesToConsider = calculateCavityVertices(scs, cavity);

			// detection du positionnement Superieur Droit, Inf'rieur Droit,
			// etc..
			Vector3[] points = sortVertices(verticesToConsider, dimension);

			String gcodeExtrusion1 = "";
			String gcodeExtrusion2 = "";

			gcodeExtrusion1 += generaterRectangulaireFreizeBlock(tool, head, points[0], points[1], points[2], points[3],
					dimension, cavityDepth, ((float) tool.getCutterDiameter()) / 2);
			// on miroir les points pour rajouter l'autre rectangle decalee puis
			// on re-fait le balaie
			for (Vector3 v : verticesToConsider) {
				v.x = longeur - v.x;
			}
			points = sortVertices(verticesToConsider, dimension);
			gcodeExtrusion2 += generaterRectangulaireFreizeBlock(tool, head, points[0], points[1], points[2], points[3],
					dimension, cavityDepth, ((float) tool.getCutterDiameter()) / 2);

			// Which copy goes to which side follows the same axis rule used for mirroring grooves:
			// for Z or X pieces the unmirrored contour goes to the back.
			if (vector == Vector3.Z || vector == Vector3.X) {
				extrusionback += gcodeExtrusion1;
				extrusion += gcodeExtrusion2;

			} else {
				extrusionback += gcodeExtrusion2;
				extrusion += gcodeExtrusion1;
			}
		}
		
		// The lateral work (extrusion and lateral holes) is placed in at most one program, and
		// this flag records whether it has been placed. Order within a program: header, grooves,
		// lateral work, then holes.
		boolean lateralAdded = false;
		if (!gcode.isEmpty() || !gcodeRainure.isEmpty()) {// the prodfile
															// contains face
															// holes
			String code = header;
			code += gcodeRainure;
			// A BAS_CUISSON piece with only face grooves leaves its lateral work to the back
			// program or to the fallback below.
			if (!piece.getPiecetype().equals(PieceType.BAS_CUISSON) || !gcode.isEmpty()) {
				code += extrusion;
				code += lateralTrou;
				lateralAdded = true;
			}
			code += gcode;

			
			gcodes.put("face", code);
		} 
		if (!gcodeBack.isEmpty() || !gcodeBackRainure.isEmpty()) {// the prodfile
			// contains back holes
			String code = header;
			code += gcodeBackRainure;
			// The back program carries the mirrored lateral work only when the face program did
			// not take it.
			if (!lateralAdded) {
				code += extrusionback;
				code += lateralTrouBack;
				lateralAdded = true;

			}
			code += gcodeBack;
			gcodes.put("back", code);
		}
		// If neither program took the lateral work, "face" is rebuilt from header, grooves,
		// extrusion and lateral holes. Any "face" entry put above in this case held only header
		// and grooves, so nothing from it is lost.
		if (!lateralAdded && (!extrusion.isEmpty() || !lateralTrou.isEmpty())) { // The
			// prodfile
			// contains
			// only
			// extrusion
			// and
			// lateral
			// holes

			gcode = header;
			gcode += gcodeRainure;
			gcode += extrusion;
			gcode += lateralTrou;
			gcodes.put("face", gcode);
			lateralAdded = true;

		}

		return gcodes;
	}

	/**
	 * Builds the eight corners of the cavity box, converts them to machine coordinates and keeps
	 * four of them. A corner is kept when it shares machine X and Y with a corner listed earlier,
	 * which gives one corner from each vertical pair.
	 */
	public ArrayList<Vector3> calculateCavityVertices(SystemCoordinateSwitcher scs, Cavity cube) {
		// On voit sur le plan XY Z depend de la profondeur
		Vector3 vertice000 = new Vector3((float) cube.getXpos(), (float) cube.getYpos(), (float) cube.getZpos());
		Vector3 vertice001 = new Vector3((float) cube.getXpos(), (float) cube.getYpos(),
				(float) cube.getZpos() + (float) cube.getProfondeurext());
		Vector3 vertice010 = new Vector3((float) cube.getXpos(), (float) cube.getYpos() + (float) cube.getHauteurext(),
				(float) cube.getZpos());
		Vector3 vertice011 = new Vector3((float) cube.getXpos(), (float) cube.getYpos() + (float) cube.getHauteurext(),
				(float) cube.getZpos() + (float) cube.getProfondeurext());
		Vector3 vertice100 = new Vector3((float) cube.getXpos() + (float) cube.getLongeurext(),
				(float) cube.getYpos(), (float) cube.getZpos());
		Vector3 vertice101 = new Vector3((float) cube.getXpos() + (float) cube.getLongeurext(),
				(float) cube.getYpos(), (float) cube.getZpos() + (float) cube.getProfondeurext());
		Vector3 vertice110 = new Vector3((float) cube.getXpos() + (float) cube.getLongeurext(),
				(float) cube.getYpos() + (float) cube.getHauteurext(), (float) cube.getZpos());
		Vector3 vertice111 = new Vector3((float) cube.getXpos() + (float) cube.getLongeurext(),
				(float) cube.getYpos() + (float) cube.getHauteurext(),
				(float) cube.getZpos() + (float) cube.getProfondeurext());

		// Conversion happens before matching, so the pairing is done in machine XY rather than in
		// piece coordinates.
		vertice000 = scs.toMachineCoordinate(vertice000);
		vertice001 = scs.toMachineCoordinate(vertice001);
		vertice010 = scs.toMachineCoordinate(vertice010);
		vertice011 = scs.toMachineCoordinate(vertice011);
		vertice100 = scs.toMachineCoordinate(vertice100);
		vertice101 = scs.toMachineCoordinate(vertice101);
		vertice110 = scs.toMachineCoordinate(vertice110);
		vertice111 = scs.toMachineCoordinate(vertice111);

		ArrayList<Vector3> vertices = new ArrayList<Vector3>();// liste des points
													// par rapport aux axes
													// XYZ
		vertices.add(vertice111);// SommetH-HD
		vertices.add(vertice110);// SommetH-BD
		vertices.add(vertice101);// SommetB-HD
		vertices.add(vertice100);// SommetB-BD
		vertices.add(vertice011);// SommetH-HG
		vertices.add(vertice010);// SommetH-BG
		vertices.add(vertice001);// SommetB-HG
		vertices.add(vertice000);// SommetB-BG

		int j = 0;
		ArrayList<Vector3> verticesToConsider = new ArrayList<Vector3>();

		// The search runs until four corners are found. If the converted box has fewer than four
		// pairs with exactly equal X and Y, j passes the end of the list and get throws
		// IndexOutOfBoundsException.
		while (verticesToConsider.size() < 4) {
			for (int i = j; i < vertices.size(); i++) {
				if (vertices.get(i) != vertices.get(j) && !verticesToConsider.contains(vertices.get(i))
						&& (vertices.get(i)).x == (vertices.get(j)).x
						&& (vertices.get(i)).y == (vertices.get(j)).y) {
					verticesToConsider.add(vertices.get(i));
				}
			}
			j++;
		}
		return verticesToConsider;
	}

}
