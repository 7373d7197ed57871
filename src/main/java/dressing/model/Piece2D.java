/*
 * Models a flat cut panel inside the design tree and derives its cut sizes from its three outer
 * extents: the longest extent is the length and the middle one is the height. When the geometry
 * equations are re-solved, the cached edge-banding text is set to null, and the split parts, faces
 * and machining file names are cleared. getChants then rebuilds that text lazily from reporting
 * preferences, and createPieceCoupe copies it into the cutting-list entry. Machining is generated
 * from the element definition's machining nodes and dynamic assemblies. Collision checks walk the
 * whole tree from the root and ignore overlaps that lie inside a groove or cavity of either panel.
 */
package dressing.model;

import com.badlogic.gdx.math.Vector3;

import dressing.cam.model.PlanUsinage;
import dressing.cam.model.Util;
import dressing.config.ReportingPreferences;
import dressing.config.WorkspaceConfiguration;
import dressing.model.debitage.GenericDebitage;
import dressing.model.types.IntersectionType;
import dressing.model.types.Orientation;
import dressing.model.types.PieceType;
import dressing.model.ui.util.Pair;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.frs.debitage.engine.core.evalutor.Couple;
import org.frs.debitage.engine.core.evalutor.Equation;
import org.frs.debitage.engine.core.evalutor.GeometricEngineException;
import org.frs.debitage.engine.core.evalutor.GeomtericEngine;

import param.Chant;
import param.Material;
import param.MaterialTypeInstance;
import param.MechanicDesignElment;

/**
 * Representation 2D de la pi??ce ?? couper
 *
 */
  
public class Piece2D extends DesignObject3D
{
  
	   // type de piece 
       private PieceType piecetype;

       // Matiere de la piece
       private Material material;

       // Longeur de la piece
       private double pieceL;

       // Hauteur de la piece
       private double pieceH;

       // Epaisseur de la piece 
       private double epaisseur;

       // Valeurs aprese travail le chants
       private String chants = "";

       // Liste des noms des fichiers d'usinages
       private String usaingesFileNames;

       /**
        * Element-level definition that drives machining nodes in createUsinage, the accessory
        * checks in isintersect and the production test in isMaterialTypeProduction; dispose
        * disposes it before dropping the reference.
        */
       private MechanicDesignElment mechanicDesignElementDefinition;

       //vitre ajout
       private MaterialTypeInstance materialType;
       private MaterialTypeInstance vitreMaterialType ;
       private int fichedebitNumber =1;
       /**
        * Read by isdrawable, so a non-solid panel is not drawn; unlike the other setters, setSolid
        * fires no property change.
        */
       private boolean solid =true;
       /**
        * Transient, so Java serialization skips it; updateproperties, createUsinage and
        * clearautomatique each call clearParts on it whenever it has been set.
        */
       private transient PieceSplitManager partsManager;
       /**
        * Transient list of face models; clearFaces detaches every face and its assemblies before
        * emptying it, and setFaces swaps in a new list.
        */
       private transient ArrayList<FaceModel> faces =new ArrayList<FaceModel>();
      


		/**
         * Donne les chants sous la forme d'une chaine de caractaires
         * @return
         */
        public String getChants()
        {
           // Lazy cache: a null value (set by updateproperties) or an empty one triggers a
           // rebuild, and a panel with no named edge bands rebuilds to "" on every call.
           if(chants == null || chants.isEmpty())
        	   {
        	   convertwritablechants();
        	   }
           return chants;
        }
        public MechanicDesignElment getMechanicDesignElementDefinition()
        {
            return mechanicDesignElementDefinition;
        }
        public void setMechanicDesignElementDefinition(MechanicDesignElment mechanicDesignElementDefinition)
        {
          
            // Keeps the previous value so listeners receive both old and new in the change event;
            // the other setters follow the same pattern.
            Object old = this.mechanicDesignElementDefinition;
            this.mechanicDesignElementDefinition = mechanicDesignElementDefinition;
            firePropertyChange("mechanicDesignElementDefinition", old,  mechanicDesignElementDefinition);
        }
        public MaterialTypeInstance getMaterialType() {
            return materialType;
        }
        public void setMaterialType(MaterialTypeInstance materialType) {
    		Object old = this.materialType;
    		this.materialType = materialType;
    		firePropertyChange("materialType", old, materialType);
        }
        public MaterialTypeInstance getVitreMaterialType() {
            return vitreMaterialType;
        }
        public void setVitreMaterialType(MaterialTypeInstance vitreMaterialType) {
    		Object old = this.vitreMaterialType;
    		this.vitreMaterialType = vitreMaterialType;
    		firePropertyChange("vitreMaterialType", old, vitreMaterialType);
        }
	
	
	/**
	 * The stored value lasts only until the next getPieceH call, which recomputes it from the
	 * extents.
	 */
	public void setPieceH(double pieceH) {
	      double oldValue= this.pieceH;
		this.pieceH = pieceH;
		 firePropertyChange("pieceH", oldValue, pieceH);
	}
	
    /**
     * Desinee la dimention la plus longue
     * 
     * @return pieceL
     */
    public double getPieceL()
    {
        // Longest of the three outer extents, e.g. 600 x 18 x 400 gives 600; this overwrites
        // whatever setPieceL stored.
        pieceL = Math.max(getLongeurext(),Math.max(getHauteurext(), getProfondeurext()));
        return pieceL;
    }

    public void setPieceL(double pieceL)
    {
        double oldValue = this.pieceL;
        this.pieceL = pieceL;
        firePropertyChange("pieceL", oldValue, pieceL);
    }

    public double getPieceH()
    {
        // Sum minus the maximum minus the minimum leaves the middle extent: 600 + 18 + 400 - 600 -
        // 18 = 400; with a tie such as 600, 600, 18 it gives 600.
        pieceH = getLongeurext()+getHauteurext()+getProfondeurext()- getPieceL() - Math.min(getLongeurext(),Math.min(getHauteurext(), getProfondeurext()));
        return pieceH;
    }

    public void setMaterial(Material material)
    {
        Material oldValue = this.material;
        this.material = material;
        firePropertyChange("material", oldValue, material);
    }

    public Material getMaterial()
    {
        return material;
    }

    public void setEpaisseur(double epaisseur)
    {
        double oldValue = this.epaisseur;
        this.epaisseur = epaisseur;
        firePropertyChange("epaisseur", oldValue, epaisseur);
    }

    public double getEpaisseur()
    {
        return epaisseur;
    }

    public boolean isSolid()
    {
        return solid;
    }

    public void setSolid(boolean solid)
    {
       
        this.solid = solid;
    }

    /**
     * Modifer le type de la pi??ce et notifier l'objet
     * 
     * @param pieceType
     */
    public void setPiecetype(PieceType pieceType) {
        PieceType oldValue = this.piecetype;
        this.piecetype = pieceType;
        firePropertyChange("piecetype", oldValue, pieceType);
    }

    public PieceType getPiecetype()
    {
        return piecetype;
    }

    /**
     * Verifier si on peut ajouter l'enfant
     */
    @Override
    public boolean canHold(DesignObject3D child)
    {
        // Only accessories, machining operations, nested panels and spaces may become children;
        // every other type is refused.
        if ((child instanceof Accessoire) || (child instanceof Usinage) || (child instanceof Piece2D)|| (child instanceof Space3D))
        {
            return true;
        }
        return false;
    }

    @Override
    public String printDescription()
    {

        // Needs a non-null material, since getMaterial().getName() is called without a check.
        String s = "";
        s += " \t\tPiece " +  getName() + "\n";
        s += " \t\tType " +  getPiecetype() + "\n";
        s += " \t\tL " + getPieceL() + "  \n";
        s += " \t\tH " + getPieceH() + "  \n";
        s += " \t\tEpaisseur" + getEpaisseur() + "  \n";
        s += " \t\tMatreieaux " + getMaterial().getName() + "  \n\n";

        s += "\t\t------Les sous elements ------\n";
        // Prints only the panel header; the child descriptions appended below are returned but not
        // printed here.
        System.out.println(s);
        // Each child builds its own text, so nested children are included recursively.
        for (DesignObject3D child : getChilds())
        {
            s += child.printDescription();
        }
        return s;

    }

    /**
     * Convertir la pi??ce on une pi??ce et les chants sous la forme pi??ce coupe
     * 
     * @return pieceCoupe
     */
    public Piece2DCoupe createPieceCoupe()
    {
        // Each cutting entry stands for one piece and uses the derived length and height rather
        // than the stored fields.
        Piece2DCoupe p = new Piece2DCoupe();
        p.setPieceH(getPieceH());
        p.setPieceL(getPieceL());
        p.setMaterial(getMaterial().getName());
        // May trigger convertwritablechants when the cached edge text is null or empty.
        p.setChants(getChants());
        p.setQty(1);
        p.setPiecename(getName());
        // Parent and cabinet names are filled only when the direct parent is a Space3DFree with a
        // mechanic design definition; both receive the same name, and otherwise they stay unset.
        if (getParentdesign() != null && getParentdesign() instanceof Space3DFree && getParentdesign().getMechanicDesignDefinition() != null)
        {
            p.setParentname(getParentdesign().getName());
            p.setCaissonname(getParentdesign().getName());
        }
        return p;
    }

    /**
     * Initialiser l'image 2D de la pi??ce par rapport ?? son type
     */
    @Override
    public BufferedImage getImage()
    {

        String filename = "";
        // Material image has priority; without one, back panels and drawer bottoms get back.jpg
        // and every other type gets texture1.png. Requires a non-null material.
        if (getMaterial().getImage() != null)
        {
            filename = "pictures/" + getMaterial().getImage();
             
            
        } else if (getPiecetype() != PieceType.DOS_INTERIEUR && getPiecetype() != PieceType.DOS_EXTERIRUR
                && getPiecetype() != PieceType.BAS_TIROIR)
        {
            filename = "pictures/texture1.png";
        } else
        {
            filename = "pictures/back.jpg";
        }
        FileInputStream fis = null;
        BufferedImage bufferedImage = null;
        try
        {

            // Images are shared across panels in a map keyed by the relative picture path, so each
            // file is decoded once.
            bufferedImage =  ModelProvider.getBufferedImagesHashMap().get(filename);
            if(bufferedImage==null)
            {
                File im=WorkspaceConfiguration.getimage(filename,true);
                // When the chosen file is absent, the slab picture is used instead, and it is
                // returned at once if it is already cached.
                if (im==null||!im.exists())
                {
                    filename = "pictures/royale-blanc-hanstone-slab.jpg";
                    bufferedImage =  ModelProvider.getBufferedImagesHashMap().get(filename);
                    if(bufferedImage!=null)
                    {
                        return bufferedImage;
                    }
                    im=WorkspaceConfiguration.getimage(filename,true);
                }
               
                  fis = new FileInputStream(im);
                 bufferedImage = ImageIO.read(fis);
                 // putIfAbsent keeps the first image stored under a path if another one is already
                 // cached.
                 ModelProvider.getBufferedImagesHashMap().putIfAbsent(filename, bufferedImage);
                 fis.close();
            }
           
        } catch (IOException e)
        {
            // On an IOException the trace is printed and the method returns null, because
            // bufferedImage is still null at that point.
            e.printStackTrace();
        }
        return bufferedImage;
    }

    @Override
	public boolean isdrawable() {
      // Drawability follows the solid flag only.
      return isSolid();
	}
	@Override
	public boolean isDirectlyDelatable()
	{
	    // A definition marked non-deletable vetoes direct deletion; otherwise the superclass
	    // decides.
	    if(getMechanicDesignDefinition()!=null&&!getMechanicDesignDefinition().isDeleteable())
	    {
	        return  false;
	    }
		return super.isDirectlyDelatable();
	}

	@Override
    public double gettransparency()
    {
        // Panels are always rendered fully opaque.
        return 0;
    }
    /**
     * Liste des usinages appliques
     * 
     * @return
     */
    public String getUsaingesFileNames()
    {
        // Reset to "" by updateproperties and createUsinage, so after either call it lists nothing
        // until it is set again.
        return usaingesFileNames;
    }

    public void setUsaingesFileNames(String usaingesFileNames)
    {
        this.usaingesFileNames = usaingesFileNames;
    }

    /**
     * Metter a jours les valeurs de la pi??ces
     */
    @Override
    protected void updateproperties( ArrayList<Equation> equations) throws GeometricEngineException
    {
           // Superclass properties are resolved first; notifications stay off while length, height
           // and thickness are written and are turned back on in finally, even when an exception
           // escapes.
           super.updateproperties(equations);
              this.setNotificationon(false);
                  Equation eq = null;
               
                  try {
                    if(equations != null)
                    {
                        // Length and height equations are mandatory: a missing one throws
                        // GeometricEngineException, which is printed, rethrown, and also skips the
                        // cleanup after the try block.
                        eq = Equation.FIND_EQUATION("@this.pieceL@",equations);
                        if (eq == null  )
                        {
                            throw new GeometricEngineException("@this.pieceL@ not found to update");
                        }
                        GeomtericEngine.getInstance().resolveEquation(eq);
                        setPieceL(eq.getEvaluation(null));
                        
                        eq = Equation.FIND_EQUATION("@this.pieceH@",equations);
                        if (eq == null )
                        {
                            throw new GeometricEngineException("@this.pieceH@ not found to update");
                        }
                        GeomtericEngine.getInstance().resolveEquation(eq);
                        setPieceH(eq.getEvaluation(null));
                        
                        // Thickness is optional; without "@this.e@" it falls back to the smallest
                        // extent, e.g. 600 x 18 x 400 gives 18.
                        eq = Equation.FIND_EQUATION("@this.e@",equations);
                        if (eq != null)
                        {
                            GeomtericEngine.getInstance().resolveEquation(eq);
                            setEpaisseur(eq.getEvaluation(null));
                        }
                        else
                        {
                            setEpaisseur(Math.min(Math.min(getLongeurext(), getHauteurext()), getProfondeurext()));
                        }
                        // Invalidates the cached edge text so that getChants rebuilds it from the
                        // new dimensions.
                        chants=null;
                       
                    }
                } catch ( GeometricEngineException e) {
                    
                    e.printStackTrace();
                    throw e;
                }
                finally{
                    this.setNotificationon(true);
                }
    	      // Split parts, faces and machining file names depend on the old geometry and are
    	      // discarded; this also runs when equations is null.
    	      if(this.partsManager != null) {
    	    	  this.partsManager.clearParts();
    	      }
    	      this.clearFaces();
    	      usaingesFileNames = "" ;
    }
    
    /**
     * Construire la description textuelle des chants
     */
    public void convertwritablechants()
    {

        // Defaults: grain direction on, pre-cut edge allowance on, inverted grain off; together
        // they decide which dimension counts as length (dim.x) and which as height (dim.y).
        boolean isSenseFil = ReportingPreferences.getInstance().getProperty("superoupe.SenseFil", true);
        boolean ispredebitchant = ReportingPreferences.getInstance().getProperty("superoupe.predebitchant", true);
        boolean isSenseFilInverse = ReportingPreferences.getInstance().getProperty("superoupe.SenseFilInverse", false);
     
        Vector3 dim = Util.getMaterialDependentDimention(this, isSenseFil, ispredebitchant,isSenseFilInverse);

        // Wrapping in BigDecimal with Util.context lets the comparison below round both values the
        // same way.
        BigDecimal l = new BigDecimal(dim.x,Util.context);
        BigDecimal h = new BigDecimal(dim.y,Util.context);

        // The flag is true when the preference-dependent length differs from the length
        // Util.getPieceL gives for the primary perspective, and it is passed to Util.getChants
        // when it looks up the edge bands.
        Map<PlanUsinage, Chant> chantsMap = Util.getChants(this, l.compareTo(new BigDecimal(Util.getPieceL(this,getPrimaryPrespective()),Util.context)) != 0);

        Chant chantLeft = chantsMap.get(PlanUsinage.LEFT);   // G
        Chant chantRight = chantsMap.get(PlanUsinage.RIGHT);   // D
        Chant chantTop = chantsMap.get(PlanUsinage.TOP);   // H
        Chant chantBottom = chantsMap.get(PlanUsinage.DOWN);    // B

        // Regroupement : [chant, "L" ou "H"]
        List<Pair<Chant, String>> chantList = Arrays.asList(
            new Pair<>(chantLeft, "L"),
            new Pair<>(chantRight, "L"),
            new Pair<>(chantTop, "H"),
            new Pair<>(chantBottom, "H")
        );

        // Occurrences combin??es
        Map<String, Integer> chantCountMap = new LinkedHashMap<>();

        // Left and right bands run along the length (tag L), top and bottom along the height (tag
        // H).
        for (Pair<Chant, String> pair : chantList)
        {
            Chant chant = pair.getFirst();
            String dir = pair.getSecond();

            // Null bands and bands with a null or empty name are skipped, so a panel without named
            // bands yields "".
            if (chant != null && chant.getName() != null && !chant.getName().isEmpty())
            {
                String key = dir + " " + chant.getName().trim();
                // The key joins the tag and the trimmed name, so identical bands on opposite edges
                // merge: left and right both "PVC" give "L PVC" = 2. LinkedHashMap keeps the
                // first-seen order left, right, top, bottom.
                chantCountMap.put(key, chantCountMap.getOrDefault(key, 0) + 1);
            }
        }

        StringBuilder description = new StringBuilder();

        for (Map.Entry<String, Integer> entry : chantCountMap.entrySet())
        {
            if (description.length() > 0)
            {
                description.append(" + ");
            }
            // The count goes directly before the key, e.g. "2L PVC(Longueur=600.0) + 1H
            // ABS(Hauteur=400.0)".
            description.append(entry.getValue())
                       .append(entry.getKey());
        	
         // Every key starts with L or H, so exactly one dimension suffix is added per entry.
         if(entry.getKey().startsWith("L")) {
        	 description.append("(Longueur=").append(l.doubleValue()).append(")");
         }
         else if (entry.getKey().startsWith("H")) {
        	 description.append("(Hauteur=").append(h.doubleValue()).append(")");
         }

        }

        // Stored as the cache that getChants returns.
        chants= description.toString();

    }
    
    public Point3D getConvertedPointIn2D(PlanUsinage persp) {
    	Point3D p=new Point3D();
    	// Only FRONT is mapped: x keeps the absolute X, y becomes minus the panel's top edge
    	// (absolute Y 100 and height 720 give -820), z is 0. Other perspectives return the Point3D
    	// as its constructor left it.
    	switch (persp) {
    	case FRONT:
    		p.x=getXPosABS();
    		p.y=-(getYPosABS()+getHauteurext());
    		p.z=0;
    		break;
    	default:
    		break;
    	}
    	return p;
    }
    
	@Override
	public void createUsinage(List<Usinage> usins, boolean cavityOnly)	throws GeometricEngineException, DesignException
	{
	    
		// With the "user.dev" preference on, every machining node is added as a child, so it shows
		// in the design tree; getusinage filters those nodes out.
		boolean isdev = ReportingPreferences.getInstance().getProperty("user.dev", false);
		// Obstacle collisions are checked before any machining is generated.
		MechanicDesignObstaclesManager.checkPieceIntersectionWithObstacles(getRoot(), this);
		
		// Nodes and dynamic assemblies are generated only when both the design and element
		// definitions are present; otherwise only the superclass machining runs.
		if(getMechanicDesignDefinition()!=null && getMechanicDesignElementDefinition()!=null)
		{
		        if(getMechanicDesignElementDefinition().getUsinagenode()!=null)
        		for(param.UsinageNode node:getMechanicDesignElementDefinition().getUsinagenode())
                {
                    boolean nodeexist=true;
                    UsinageNode designNode = new UsinageNode(node);
                    if(isdev) {
                     	addElement(designNode);
                    }
                    // A node with an existence expression is evaluated against the private and
                    // public parameters, and its "EXIST" value decides whether it is built; a node
                    // without an expression is always built.
                    if(node.getExistexpression()!=null&&!node.getExistexpression().isEmpty())
                    {
                        ArrayList<Equation> equations=new ArrayList<Equation>();
                            
                         GenericDebitage.createupdateDebitage
                          (this, 
                           designNode,
                           getMechanicDesignDefinition().getPrivateparamgroup().getMechanicprivateparam(),getMechanicDesignDefinition().getPublicparamgroup().getMechanicpublicparam(), node, equations);
                         nodeexist=(Boolean) designNode.get("EXIST");
                    }
                    if(nodeexist) {
                    	// Adds the node's machining to usins, honouring the cavity-only flag.
                    	MechanicDesignUsinageManager.buildUsinageNode(this,node, usins,cavityOnly);
	                       
                    }
                   
                }
		        
			// create assemblies

			MechanicDesignAssemblyManager.createDynamicAssemblySystem(this, usins, cavityOnly);
			
		}
	
		// After the superclass runs, split parts and machining file names are cleared because they
		// were computed from the previous machining.
		super.createUsinage(usins, cavityOnly);
	     if(this.partsManager !=null) {
	    	  this.partsManager.clearParts();
	      }
        usaingesFileNames = "";
	}
	
	@Override
	public void deleteUsinage() throws Exception
	{
	    // Children are collected first and deleted in a second loop, so the child list is not
	    // modified while it is being iterated.
	    List<DesignObject3D> childstobeDeleted = new ArrayList<DesignObject3D>();
		for(DesignObject3D design: this.getChilds())
		{
			// Only machining operations and accessories are removed; nested panels and spaces
			// stay.
			if(design instanceof Usinage||design instanceof Accessoire)
			{
			    childstobeDeleted.add(design);
			}
		}
		
		for(DesignObject3D design: childstobeDeleted)
        {
           this.deletechild(design, true);
        }
		// Faces are cleared before the superclass deletion runs.
		this.clearFaces();
	    super.deleteUsinage();
	}

	/**
	 * Recuperer la liste des pi??ces tangents
	 * 
	 * @param piece
	 * @return
	 */
	public List<Piece2D> gettangentedPieces(Piece2D piece,DesignObject3D frere) {

		// Works on the given piece, not on this; Space3D children are searched recursively, so
		// tangency is found at any depth under frere.
		List<Piece2D> tangentedPiece = new ArrayList<Piece2D>();
		for (DesignObject3D child : frere.getChilds()) {
	    	if(child instanceof Space3D) {
	    		tangentedPiece.addAll(gettangentedPieces(piece,child));
	    	}
			if (child instanceof Piece2D && piece.isIntersect(child).equals(IntersectionType.TANGENT))
			      tangentedPiece.add((Piece2D) child);

		}

		return tangentedPiece;
	}

	/**
	 * Static: collects every Piece2D under frere, at any depth through Space3D children, that
	 * truly overlaps piece, skipping piece itself by equals.
	 */
	public static List<Piece2D> getIntersectedPieces(DesignObject3D piece,DesignObject3D frere) {
		
	    List<Piece2D> intesectedPiece = new ArrayList<Piece2D>();
		for (DesignObject3D child :frere .getChilds()) {
	             if(child instanceof Space3D) {
	                 intesectedPiece.addAll(getIntersectedPieces(piece, child));
	             }
			if (child instanceof Piece2D &&  !piece.equals(child)&&piece.isIntersect(child).equals(IntersectionType.INTERSECTION))
				intesectedPiece.add((Piece2D) child);
		}

		return intesectedPiece;
	}

	/**
	 * Verifier l'intersection de la pi??ce avec tout les pi??ces
	 * 
	 * @return
	 */
	public boolean isintersect() {
	    
	    // A panel outside any tree cannot collide.
	    if(getRoot()==null)
	    {
	        return false;
	    }
		List<Piece2D> intesectedPiece = getIntersectedPieces(this,getRoot());

		if (intesectedPiece != null && intesectedPiece.size() > 0) {
			pieces:
			for (Piece2D piece2 : intesectedPiece) {
			    
			    // Every piece compared here, and this one, must have non-null design and element
			    // definitions. Overlaps are ignored with obstacles, accessories, members or
			    // parents of one another, and between a back panel and a non-back panel: the two
			    // DOS_INTERIEUR clauses hold only when both are back panels or neither is.
			    if(!piece2.getMechanicDesignDefinition().getType().equals(param.PieceType.OBSTACLE)&&
			            !this.getMechanicDesignDefinition().getType().equals(param.PieceType.OBSTACLE)&&
			            !piece2.getMechanicDesignDefinition().getType().equals(param.PieceType.ACCESOIRE)&&
                        !this.getMechanicDesignDefinition().getType().equals(param.PieceType.ACCESOIRE)&&
                        !piece2.getMechanicDesignElementDefinition().getType().equals(param.PieceType.ACCESOIRE)&&
                        !this.getMechanicDesignElementDefinition().getType().equals(param.PieceType.ACCESOIRE)&&
			            ! piece2.hasMember(this)&&
			            !this.hasMember(piece2)
			             
			            &&(!piece2.getParent().equals(this)&&!this.getParent().equals(piece2)
			                    &&(!piece2.getPiecetype().equals(PieceType.DOS_INTERIEUR)||(piece2.getPiecetype().equals(PieceType.DOS_INTERIEUR)&&this.getPiecetype().equals(PieceType.DOS_INTERIEUR)))
                                &&(piece2.getPiecetype().equals(PieceType.DOS_INTERIEUR)||(!this.getPiecetype().equals(PieceType.DOS_INTERIEUR)))))
			    {
			        // Two back panels that overlap count as a collision at once, with no cavity
			        // exemption.
			        if(piece2.getPiecetype().equals(PieceType.DOS_INTERIEUR)&&this.getPiecetype().equals(PieceType.DOS_INTERIEUR))
			        {
			            System.err.println(this.getName()+" intesected with s "+piece2.getParentdesign().getName()+"."+piece2.getName());
			            return true;
			        }
	    			// The overlap volume is tested against every groove and cavity of both panels;
	    			// if one contains it, the labelled continue moves on to the next candidate.
	    			Plan3D intesection = this.getIntersect(piece2);
	    			// intersection couverte par une cavite : passer a la piece suivante
	    			for(Usinage cavities :piece2.getCavities())
	    			{
	    				Plan3D cavity = new Plan3D(cavities);
	    				if(cavity.contains(intesection))
	    				{
	    					continue pieces;
	    				}
	    			}
	    			 for(Usinage cavities :this.getCavities())
                     {
	                     Plan3D cavity = new Plan3D(cavities);
	                        if(cavity.contains(intesection))
	                        {
	                            continue pieces;
	                        }
                     }
				 // The first uncovered overlap is logged to stderr and ends the search with true.
				 System.err.println(this.getName()+" intesected with"+piece2.getParentdesign().getName()+"."+piece2.getName());
				    return true;
			    }
			

			}
		}
		return false;
	}
	/**
	 * V??rifier si une piece est parallele according to X
	 * 
	 * @param sld2
	 * @return
	 */
    public boolean isParallelAccordingtoX(	Piece2D sld2 ) {
    	// Both panels must be vertical and unrelated (not touching or overlapping) to count as
    	// parallel along X.
    	if(isVerticallPiece()&& sld2.isVerticallPiece()) {
    		   IntersectionType intersect= this.isIntersect(sld2);
               if(intersect.equals(IntersectionType.NOT_RELATED))
               {
                return true;  
               }
    	}
    	return false;
    }
    /**
     * V??rifier si une piece share according to Y
     * 
     * @param sld2
     * @return
     */
    public boolean isShareAccordingtoY(	Piece2D sld2 ) {
        // True when both panels are vertical and their Plan3D intersection has a Y interval longer
        // than a single point.
        if(this.isVerticallPiece()&& sld2.isVerticallPiece())
        {
            Plan3D plan1 =new Plan3D(this);
            Plan3D plan2 = new Plan3D(sld2);
            Plan3D intersection=plan1.getIntersection(plan2);
            if(intersection.getYinter()!=null&&!intersection.getYinter().isPoint())
            return true;
        }
        return false;
    }
	
	public ArrayList<Vector3> getCornersList()
	{
		// Eight local box corners, each named by its x, y, z bits (e.g. 101 is full length, zero
		// height, full depth); they are listed in binary order 000 to 111, and the position is not
		// added.
		ArrayList<Vector3> corners = new ArrayList<Vector3>();
		Vector3 origin000 = new Vector3(0.0f,0.0f,0.0f);
		Vector3 origin001 = new Vector3(0.0f,0.0f,(float)getProfondeurext());
		Vector3 origin010 = new Vector3(0.0f,(float)getHauteurext(),0.0f);
		Vector3 origin011 = new Vector3(0.0f,(float)getHauteurext(),(float)getProfondeurext());

		Vector3 origin100 = new Vector3((float)getLongeurext(),0.0f,0.0f);
		Vector3 origin101 = new Vector3((float)getLongeurext(),0.0f,(float)getProfondeurext());
		Vector3 origin110 = new Vector3((float)getLongeurext(),(float)getHauteurext(),0.0f);
		Vector3 origin111 = new Vector3((float)getLongeurext(),(float)getHauteurext(),(float)getProfondeurext());
		corners.add(origin000);
		corners.add(origin001);
		corners.add(origin010);
		corners.add(origin011);

		corners.add(origin100);
		corners.add(origin101);
		corners.add(origin110);
		corners.add(origin111);
		return corners;
	}
	/**
     * V??rifier si une piece est parallele according to Y
     * 
     * @param sld2
     * @return
     */
    public boolean isParallelAccordingtoY(	Piece2D sld2 ) {
        // Horizontal counterpart of isParallelAccordingtoX: both horizontal and unrelated.
        if(isHorizontalePiece()&& sld2.isHorizontalePiece()) {
               IntersectionType intersect= this.isIntersect(sld2);
               if(intersect.equals(IntersectionType.NOT_RELATED))
               {
                return true;  
               }
        }
        return false;
    }

    /**
     * V??rifier si une piece share according to X
     * 
     * @param sld2
     * @return
     */
    public boolean isShareAccordingtoX(	Piece2D sld2 ) {
        // True when both panels are horizontal and their Plan3D intersection has an X interval
        // longer than a single point.
        if(this.isHorizontalePiece()&& sld2.isHorizontalePiece())
        {
            Plan3D plan1 =new Plan3D(this);
            Plan3D plan2 = new Plan3D(sld2);
            Plan3D intersection=plan1.getIntersection(plan2);
            if(intersection.getXinter()!=null&&!intersection.getXinter().isPoint())
                return true;
        }
        return false;
    }
    public PlanUsinage getPrimaryPrespective() {
        // Vertical panels are viewed from RIGHT, horizontal ones from TOP, and depth-oriented ones
        // or any other orientation from FRONT; convertwritablechants uses this view.
        Orientation orient = getPieceOrientation( );
        switch( orient )
        {
        case  VERTICAL:
            return PlanUsinage.RIGHT;
        case  HORIZONTAL:
            return PlanUsinage.TOP;
        case PROUFOUND:
            return PlanUsinage.FRONT;
        default:
            return PlanUsinage.FRONT;
        }
       
    }
    public PlanUsinage getSecondaryPrespective() {
       

        // Opposite face of the primary perspective: LEFT, DOWN or BACK.
        Orientation orient = getPieceOrientation( );
        switch( orient )
        {
         case  VERTICAL:
            return PlanUsinage.LEFT;
        case  HORIZONTAL:
            return PlanUsinage.DOWN;
        case PROUFOUND:
            return PlanUsinage.BACK;
        default:
            return PlanUsinage.BACK;
        }
       
    }
    @Override
    public String toString()
    {
        // Prints the raw xpos, ypos and zpos fields, not the absolute positions that getPosition
        // uses.
        return "Piece  "+getName()+"[posx=" + xpos + ", posy=" + ypos + ", posz=" + zpos + ", longeur=" + getLongeurext() + ", hauteur=" + getHauteurext()
                 + ", profondeur=" + getProfondeurext() + "]";
    }
    @Override
    public ArrayList<Couple> getSystemEquationAsParent()
    {
        // Values exposed to children's equations: a panel has no walls, so the inner sizes (li,
        // pi, hi) equal the outer ones, and both thickness variables take the material thickness,
        // which requires a non-null material.
        ArrayList<Couple> systemesequationsasparent =new ArrayList<>();
        
        systemesequationsasparent.add(new Couple("@Parent.l@",""+getLongeurext()));
        systemesequationsasparent.add(new Couple("@Parent.p@",""+getProfondeurext()));
        systemesequationsasparent.add(new Couple("@Parent.h@",""+getHauteurext()));
        systemesequationsasparent.add(new Couple("@Parent.li@",""+getLongeurext()));
        systemesequationsasparent.add(new Couple("@Parent.pi@",""+getProfondeurext()));
        systemesequationsasparent.add(new Couple("@Parent.hi@",""+getHauteurext()));
        systemesequationsasparent.add(new Couple("@Parent.epaisseursecondaire@",""+getMaterial().getEpaisseur()));
        systemesequationsasparent.add(new Couple("@Parent.epaisseurprincipale@",""+getMaterial().getEpaisseur()));

        // Positions are the relative ones from getXpos and related getters, not the absolute ones.
        systemesequationsasparent.add(new Couple("@Parent.posx@",""+getXpos()));
        systemesequationsasparent.add(new Couple("@Parent.posy@",""+getYpos()));
        systemesequationsasparent.add(new Couple("@Parent.posz@",""+getZpos()));
        
        return systemesequationsasparent;
        
    }
    /**
     * Ajouter des equation selon la pi??ces aux mechanic design 
     */
    @Override
    public List<Couple> getSystemEquation(Object emf)
    {
        List<Couple> systemesequations = new ArrayList<>();
        // For an element definition, only "@Mat.ep@" is provided, and only when it has a material,
        // so the list may be empty; any other object falls back to the superclass equations.
        if(emf!=null&&emf instanceof MechanicDesignElment)
        {
           MechanicDesignElment designElement = (MechanicDesignElment)emf;
           
           if(designElement.getMaterial()!=null)
           {
               systemesequations.add(new Couple("@Mat.ep@",""+designElement.getMaterial().getEpaisseur()));
           }
           return systemesequations;
        }
       
        return super.getSystemEquation(emf);
    }
    public int getFichedebitNumber() {
        return fichedebitNumber;
    }
    public void setFichedebitNumber(int fichedebitNumber) {
        this.fichedebitNumber = fichedebitNumber;
    }
    
    public List<Usinage> getusinage()
    {
        // Machining nodes are excluded, so the dev-mode UsinageNode children added in
        // createUsinage never appear here.
        List<Usinage> usins=new ArrayList<>();
        for(DesignObject3D design:this.getChilds())
        {
            if(design instanceof Usinage&&!(design instanceof UsinageNode))
            {
                usins.add((Usinage) design);
            }
        }
        return usins;
    }
    
    public List<Trou> getTrous()
    {
        // Only direct children are scanned; nested panels are not searched.
        List<Trou> trous=new ArrayList<>();
        for(DesignObject3D design:this.getChilds())
        {
            if(design instanceof Trou)
            {
                trous.add((Trou) design);
            }
        }
        return trous;
    }
    
    public List<Usinage> getCavities()
    {
        // Grooves and cavities together; isintersect uses these to excuse overlaps.
        List<Usinage> rainures=new ArrayList<>();
        for(DesignObject3D design:this.getChilds())
        {
            if((design instanceof Rainure)||(design instanceof Cavity))
            {
                rainures.add((Usinage) design);
            }
        }
        return rainures;
    }
    
    public List<Cavity> getPiecesCavities()
    {
        List<Cavity> rainures=new ArrayList<>();
        for(DesignObject3D design:this.getChilds())
        {
            if((design instanceof Cavity))
            {
                rainures.add((Cavity) design);
            }
        }
        return rainures;
    }
    public List<Rainure> getPiecesRainures()
    {
        List<Rainure> rainures=new ArrayList<>();
        for(DesignObject3D design:this.getChilds())
        {
            if(design instanceof Rainure)
            {
                rainures.add((Rainure) design);
            }
        }
        return rainures;
    }


    @Override
    public void dispose()
    {
        // The superclass is disposed first; the owned definitions are disposed only if present,
        // then all references are dropped.
        super.dispose();
        piecetype = null;
        material = null;
        if(mechanicDesignElementDefinition != null)
         mechanicDesignElementDefinition.dispose();
        if(materialType!=null)
             materialType .dispose();
        if(vitreMaterialType != null) {
             vitreMaterialType .dispose();
        }
           mechanicDesignElementDefinition = null;
             materialType = null;
               vitreMaterialType = null;
       
    }

    public Vector3 getCenter()
    {
        // Absolute position plus half the size: position (100, 0, 0) with size (600, 720, 18)
        // gives (400, 360, 9).
        Vector3 halfSize = getSize().scl(0.5f); // taille / 2
        return getPosition().add(halfSize); 
    }
    
    /**
     * V??rifier qu'elle est consomable
     * 
     * @return
     */
    public boolean isMaterialTypeProduction()
    {
        // Requires a non-null element definition; true only when its material type, that type's
        // material and the production flag are all present.
        if (getMechanicDesignElementDefinition().getMaterialType() != null && getMechanicDesignElementDefinition().getMaterialType().getMaterial() != null && getMechanicDesignElementDefinition().getMaterialType().getMaterial().isProduction())
            return true;
        return false;
    }
    @Override
    public Vector3 getPosition()
    {
        // Builds a new vector from the absolute coordinates on each call, narrowed to float.
        return new Vector3((float)this.getXPosABS(), (float)this.getYPosABS(),(float)this.getZPosABS());
    }
    @Override
    public void clearautomatique(boolean isuser) throws Exception
    {
        super.clearautomatique(isuser);
        // Split parts depend on automatic content, so they are dropped together with it.
        if(this.partsManager !=null){
            this.partsManager.clearParts();
        }
        
    }
    public void clearFaces() {
    	
    	// Each assembly is cleared and detached from its face, then the face is cleared and
    	// detached from its parent. An exception on one assembly is printed and the next assembly
    	// continues; an exception elsewhere skips the rest of that face only.
    	this.faces.stream().forEach(e->{
    		try {
    			e.getAssemblies().forEach(a->{
    				try {
						a.clearautomatique(true);
						a.setFace(null);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
    			});
    			e.getAssemblies().clear();
				e.clearautomatique(true);
				e.setParentdesign(null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    		
    	});
    	// The list is emptied and trimmed so its backing array shrinks to zero capacity.
    	this.faces.clear();
    	this.faces.trimToSize();
    }
	public ArrayList<FaceModel> getFaces() {
		// Returns the live list itself, so changes made by callers are seen by clearFaces.
		return faces;
	}
	public void setFaces(ArrayList<FaceModel> faces) {
		// Replaces the list reference without clearing the old faces, which stay attached to their
		// parent.
		this.faces = faces;
	}
	public PieceSplitManager getPartsManager() {
		return partsManager;
	}
	public void setPartsManager(PieceSplitManager partsManager) {
		this.partsManager = partsManager;
	}
	
	


}
