/*
 * Renders one Piece2D as a dimensioned 2D drawing seen from one PlanUsinage face, fitted into a
 * widthbound by heightbound pixel area. setViewPerspective picks the face; redifine then picks the
 * two piece extents that face shows, scales the larger relative side to 80% of the area, centers
 * the outline and resets zoom and pan. draw paints the outline, the visible holes, grooves and
 * cavities, the overall dimensions and the piece name. Child geometry goes through the per-view
 * position and size mappers, is multiplied by newratio and then by the zoom scale, so redifine
 * must run after any change of piece, bounds or view and before draw.
 */
package tech.dranevik.shapes2D;

import dressing.cam.model.Direction;
import dressing.cam.model.PlanUsinage;
import dressing.cam.model.Util;
import dressing.model.Cavity;
import dressing.model.DesignObject3D;
import dressing.model.Piece2D;
import dressing.model.Rainure;
import dressing.model.Trou;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class Piece2DDraw {

	Piece2D piece;
	/**
	 * Size in pixels of the area the piece is fitted into; redifine divides the view extents by
	 * both bounds.
	 */
	int widthbound;
	int heightbound;
	/**
	 * Zero until redifine runs; after it, the fitted piece size in pixels at zoom 1, truncated to
	 * whole numbers.
	 */
	double width;
	double height;

	/**
	 * Pixels per piece unit from the last redifine; every child position and size is multiplied by
	 * it before the zoom scale is applied.
	 */
	double newratio=1;
	/**
	 * Per-axis ratios of the fitted target to each extent; only the axis that set the fit equals
	 * newratio.
	 */
	double newratiox=1;
	double newratioy=1;
	/**
	 * Unscaled view extents, kept for the overall dimension labels.
	 */
	double realheight,realwidth;

	/**
	 * Pixel offset of the outline's top-left corner inside the area, recomputed by zoom so the
	 * zoomed outline stays centered.
	 */
	int xcenter,ycenter;
	/**
	 * Zoom factor applied through g2d.scale in the child drawers; zoom keeps it at 0.2 or above.
	 */
	double scale=1;
	int widthbeafterzoom,heightafterzoom;
	
	/**
	 * Face the piece is seen from; redifine and every visibility and mapping method switch on it.
	 */
	private PlanUsinage perspectiveview = PlanUsinage.RIGHT;
	
	/**
	 * Pan offset added to the centered origin in draw; redifine replaces it with (0,0).
	 */
	private Point translate = new Point(0,0);
	
	public static final BasicStroke basicStroke_2=new BasicStroke(2f);
	public static final BasicStroke basicStroke_05=new BasicStroke(0.5f);
	public static final BasicStroke basicStroke_03=new BasicStroke(0.3f);
	public static final BasicStroke basicStroke_1=new BasicStroke(1f);
	public static final BasicStroke basicStroke_01=new BasicStroke(.1f);
	
	 /**
	  * Hairline dashed stroke, 3 units drawn and 4 skipped, used for cavity outlines and hole
	  * cotation guides.
	  */
	 public static final BasicStroke dahsedstroke_02 = new BasicStroke(0.2f, BasicStroke.CAP_SQUARE,
	            BasicStroke.JOIN_MITER, 10, new float[]{3, 4}, 0);
	
	/**
	 * Only stores the piece and bounds; width, height and the ratios stay at their defaults until
	 * redifine runs.
	 */
	public Piece2DDraw(Piece2D p, int w, int h)
	{
		this.piece=p;
		this.widthbound=w;
		this.heightbound=h;
	}

	public Piece2D getPiece()
	{
		return piece;
	}
	public void setPiece(Piece2D piece)
	{
		this.piece=piece;
	}
	public int getWidthbound()
	{
		return widthbound;
	}
	public void setWidthbound(int widthbound)
	{
		this.widthbound=widthbound;
	}

	public int getHeightbound()
	{
		return heightbound;
	}
	public void setHeightbound(int heightbound)
	{
		this.heightbound=heightbound;
	}
	public double getWidth()
	{
		return width;
	}
	
	
	public double getHeight()
	{
		return height;
	}

	
	public void redifine()
	{
		// Extents are cast to int first, so fractions are dropped. Front and back show length by
		// height, left and right depth by height, top and down length by depth.
		switch(perspectiveview)
		{
		case FRONT:
			width=(int)piece.getLongeurext();
			height=(int)piece.getHauteurext();
			break;
		case BACK:
			width=(int)piece.getLongeurext();
			height=(int)piece.getHauteurext();
			break;
		case LEFT:
			width=(int)piece.getProfondeurext();
			height=(int)piece.getHauteurext();
			break;
		case RIGHT:
			width=(int)piece.getProfondeurext();
			height=(int)piece.getHauteurext();
			break;
		case TOP:
			width=(int)piece.getLongeurext();
			height=(int)piece.getProfondeurext();
			break;
		case DOWN:
			width=(int)piece.getLongeurext();
			height=(int)piece.getProfondeurext();
			break;
		}
		
		realheight=height;
		realwidth=width;
		// The axis with the larger ratio to its bound decides the fit. Example: bounds 800x600 and
		// a 2000x700 front view give ratios 2.5 and about 1.17, so width becomes
		// (int)(800*0.8)=640, newratio 0.32 and height (int)(0.32*700)=224.
		double widthratio=width/(double)widthbound;
		double heighratio=height/(double)heightbound;
		// When both ratios are equal neither branch runs, so width and height stay unscaled and
		// newratio keeps its previous value.
		if(widthratio>heighratio)
		{
			double max = (int)(widthbound*.8);
			newratio = max/width;
			newratiox = max/width;
			newratioy = max/height;
			height = (int)(newratio*height);
			width= (int)max;
		}
		else if(heighratio>widthratio)
		{
			double max = (int)(heightbound*.8);
			newratio = max/height;
			newratiox = max/width;
			newratioy = max/height;
			width= (int)(newratio*width);
			height = (int)max;
		}
		// zoom(0) just below recomputes these with integer halves; in the example, 400-320 gives
		// xcenter 80 and 300-112 gives ycenter 188.
		xcenter=(int)(widthbound/2-width/2.0);
		ycenter=(int)(heightbound/2-height/2.0);
		// Zoom and pan return to identity on every redifine, so a view change discards the current
		// zoom and pan.
		scale=1;
		translate=new Point(0,0);
		zoom(0);
	}

	/**
	 * Adds to the pan offset cumulatively; the Point passed in is read as a delta, not an absolute
	 * position.
	 */
	public void translate(Point start)
	{
		this.translate.translate(start.x, start.y);
	}
	
	/**
	 * The step is added to the scale, not multiplied; a result below 0.2 snaps to 0.25, so 0.3
	 * with step -0.2 becomes 0.25, while 0.22 would be kept.
	 */
	public void zoom(double step)
	{
		scale += step;
		if(scale<.2)
			scale=.25;
		// Centering uses integer halves, so an odd zoomed size can leave the outline one pixel off
		// center.
		widthbeafterzoom=(int)(width*(scale));
		heightafterzoom=(int)(height*(scale));
		xcenter=widthbound/2-(widthbeafterzoom)/2;
		ycenter=heightbound/2-(heightafterzoom)/2;
	}
	
	
		public int getXcenter()
	{
		return xcenter;
	}
	
	public int getYcenter()
	{
		return ycenter;
	}


	public int getWidthbeafterzoom()
	{
		return widthbeafterzoom;
	}
	
	public int getHeightafterzoom()
	{
		return heightafterzoom;
	
	}
	
	/**
	 * Every translate here is undone by its inverse, so the caller's transform comes back as
	 * received provided the child drawers restore it too; the stroke is left at basicStroke_05.
	 */
	public void draw(Graphics2D g2d)
	{
		g2d.translate(xcenter+translate.x,ycenter+translate.y);
		// Small dot marking the outline origin, the point all child coordinates are measured from.
		g2d.fillOval(0, 0, 2, 2);
		g2d.setStroke(basicStroke_2);
		g2d.drawRect(0, 0, getWidthbeafterzoom(), getHeightafterzoom());
		g2d.setStroke(basicStroke_03);
		
		// Three independent checks, so a child matching more than one type is drawn once per
		// matching type.
		for(DesignObject3D des: piece.getChilds())
		{
			if (des instanceof Trou tr)
			{
				drawTrous(tr, g2d);
			}
			if (des instanceof Rainure rn)
			{
				drawRainure(rn, g2d);
			}
			if (des instanceof Cavity cavity)
					{
				drawCavity(cavity, g2d);
					}
		}
		
		g2d.setStroke(basicStroke_05);
		//width
		g2d.translate(0, -40);
		// Overall width line sits 40 pixels above the outline, labelled at its midpoint with the
		// unscaled width.
		g2d.drawLine(0,0,getWidthbeafterzoom(), 0);
		g2d.drawString(""+(int)realwidth, getWidthbeafterzoom()/2, -5);
		g2d.translate(0, 40);
		//////////////////////////////////////////////////////////////////
		//height
		g2d.translate(-40, 0);
		g2d.drawLine(0,0,0,getHeightafterzoom());
		// stringHeight actually holds the label's width, used to right-align the height label 3
		// pixels left of the line; the quarter-height offset roughly centers it vertically.
		Rectangle2D bounds=g2d.getFontMetrics().getStringBounds(""+(int)realheight, g2d);
		double stringHeight=bounds.getWidth();
		g2d.drawString(""+(int)realheight, (int)-stringHeight-3, (int) (getHeightafterzoom()/2+bounds.getHeight()/4D));
		g2d.translate(40, 0);
		//////////////////////////////////////////////////////
		//drawing the name of the piece
		g2d.translate(0, getHeightafterzoom());
		// Name is centered under the outline with its baseline 20 pixels below the bottom edge.
		Rectangle2D bounds2 =g2d.getFontMetrics().getStringBounds(getPiece().getName(), g2d);
		g2d.drawString(""+getPiece().getName(), (int)(getWidthbeafterzoom()/2-bounds2.getWidth()/2D), 20);
		g2d.translate(0, -getHeightafterzoom());
		//////////////////////////////////////////////////////////////////////////////////
		g2d.translate(-xcenter-translate.x, -ycenter-translate.y);
	}

	public void setViewPerspective(PlanUsinage persplan) 
	{
			perspectiveview=persplan;
	}
	
	
	/**
	 * Coordinates are in the outline frame, scaled by newratio and then by the zoom through
	 * g2d.scale, so stroke widths and text also grow with the zoom.
	 */
	public void drawTrous(Trou tr, Graphics2D g2d) {
	   
		if (!candrawTrou(tr)) return;
	    GraphicsState state = saveGraphicsState(g2d);
	    
	    // Set color for the trou
	    g2d.setColor(tr.isSelected() ? new Color(0.1F, 0.8F, 0.1F) : Color.BLACK);
	    
	    // Apply the scaling transformation
	    g2d.scale(scale, scale);
	    // Y comes from the flipped getYcenter because screen y grows downward; with newratio 0.32,
	    // a hole 100 units from the left and 600 from the top gets cx 32 and cy 192.
	    double cx = Util.getXcenter(tr, perspectiveview) * newratio;
	    double cy = getYcenter(tr, perspectiveview) * newratio;
	    double diameter = tr.getDiameter() * newratio;
	    double radius = diameter / 2D;

	    // Translate coordinates to position for drawing
	    g2d.translate(cx - radius, cy - radius);
	     //Draw the trou (hole) as an oval
	    g2d.drawOval(0, 0, (int) diameter, (int) diameter);

	    // Draw the diameter line of the trou
	    g2d.setStroke(basicStroke_05);
	    // Moves from the circle's bounding-box corner to (-5, cy), so the diameter line runs 5
	    // units left of the outline across the hole's vertical span.
	    g2d.translate(radius - 5 - cx, radius);
	    g2d.drawLine(0, -(int) radius, 0, (int) radius);

	    // Draw the diameter value alongside the line
	    g2d.setStroke(basicStroke_01);
	    // Diameter truncated to int, right-aligned 3 units left of that line.
	    String label = "" + (int) tr.getDiameter();
	    Rectangle2D textBounds = g2d.getFontMetrics().getStringBounds(label, g2d);

	    g2d.drawString(label, (int) (-3 - textBounds.getWidth()),
	                   (int) (-3 + textBounds.getHeight() / 2D));

	    // This restore drops the scale and translations and resets color, so the cotation
	    // re-applies only the zoom and sets its own green.
	    restoreGraphicsState(g2d, state);

	    // Draw the cotation lines and labels if the trou is selected
	    if (tr.isSelected()) {
	        g2d.scale(scale, scale);
	        drawTrouCotation(g2d, cx, cy, radius, tr);
	    }

	    // Reset the transformation back to the original state
	    restoreGraphicsState(g2d, state);
	}

	// Draws the cotation lines and text of a selected trou
	private void drawTrouCotation(Graphics2D g2d, double cx, double cy, double radius, Trou tr) {
		
	    // cx, cy and radius arrive already multiplied by newratio; the origin is the outline's
	    // top-left corner and the zoom is already on g2d.
	    int trX=(int)cx;
	    int trY=(int)cy;
	    int r=(int) radius;
	    
	    //draw the center of the hole
	    g2d.setColor(new Color(0.1f, 0.8f, 0.1f));
	    // The dashed vertical guide runs from the top edge down to the centre row, r+2 right of
	    // the centre; the horizontal one runs from the left edge to the centre column, r+2 below
	    // it.
	    g2d.setStroke(dahsedstroke_02);
	    g2d.drawLine(trX+r+2, 0, trX+r+2, trY);
	    g2d.drawLine(0, trY+r+2, trX, trY+r+2);
	    
	    //draw the cotations
	    g2d.setStroke(basicStroke_01);
	    // Short solid extension lines tie the guides' ends back to the top edge, the centre and
	    // the left edge.
	    g2d.drawLine(trX, 0,  trX+r+2 , 0);
	    g2d.drawLine(trX, trY,  trX+r+2 , trY);
	    g2d.drawLine(trX, trY,  trX, trY+r+2);
	    g2d.drawLine(0, trY,  0, trY+r+2);
	   
	    g2d.setStroke(basicStroke_01);
	    // Labels print raw double values in unscaled piece units; the x label is centered at
	    // trX/2, halfway from the left edge, just below the centre row.
	    String label = ""+Util.getXcenter(tr, perspectiveview);
	    Rectangle2D textBounds = g2d.getFontMetrics().getStringBounds(label, g2d);
	    g2d.drawString(label,  
	    		(int)(-textBounds.getWidth()/2D+trX/2),
	    		  (int)(3+textBounds.getHeight())+trY
	    		  );
	    
	    // Y label sits right of the vertical guide, halfway down between the top edge and the
	    // centre.
	    String label02 = ""+getYcenter(tr, perspectiveview);
	    Rectangle2D textBounds02 = g2d.getFontMetrics().getStringBounds(label02, g2d);
	    g2d.drawString(label02,  
	    		(int)(3+radius+trX),
	    		  (int)(textBounds02.getHeight()/2D)+trY/2
	    		  );
	    
	    g2d.setStroke(basicStroke_01);
	    // Diameter label goes at the lower right of the hole.
	    String labeldiametre = ""+tr.getDiameter();
	    Rectangle2D textBoundsdiametre = g2d.getFontMetrics().getStringBounds(labeldiametre, g2d);
	    g2d.drawString(labeldiametre,  
	    		(int)(3+trX+r),
	    		  (int)(3+trY+r+textBoundsdiametre.getHeight()/2)
	    		  );
	    
	}

	
	
		private void drawRainure(Rainure rn, Graphics2D g2d) {

				if(!candrawRainure(rn))
					return;
				
				 GraphicsState state = saveGraphicsState(g2d);
				
			      //draw the shape
			      g2d.scale(scale, scale);
			      double x=getCavityXpos(rn)*newratio;
			      double y=getCavityYpos(rn)*newratio;
			      double w=getCavityWidth(rn)*newratio;
			      double h=getCavityHeight(rn)*newratio;
			      g2d.translate(x, y);
			      g2d.drawRect(0, 0, (int)w, (int)h);
			      g2d.translate(-x, -y);
			      
			     //draw width 
			      g2d.setStroke(basicStroke_05);
			      g2d.translate(x, -10D);
			      g2d.drawLine(0, 0, (int)w, 0);
			      g2d.setStroke(basicStroke_01);
			      // Labels show the unscaled size truncated to int, while line lengths use the
			      // scaled w and h.
			      String wlabel = String.valueOf((int)getCavityWidth(rn));
			      Rectangle2D wtextBounds = g2d.getFontMetrics().getStringBounds(wlabel, g2d);
			      double wlabelx = w/2D-wtextBounds.getWidth()/2D;
			      g2d.drawString(wlabel, (int)wlabelx, -5);
			      g2d.translate(-x, 10D);
			      
			     //draw height 
			      
			      g2d.setStroke(basicStroke_01);
			      g2d.translate(-5D, y);
			      g2d.drawLine(0, 0, 0, (int)h);
			      g2d.setStroke(basicStroke_03);
			      String hlabel = String.valueOf((int)getCavityHeight(rn));
			      Rectangle2D htextBounds = g2d.getFontMetrics().getStringBounds(hlabel, g2d);
			      double hlabelY = h/2D+htextBounds.getHeight()/4D;
			      // Height label starts 5 units left of the line, vertically centered with a
			      // quarter-height offset.
			      g2d.drawString(hlabel, -5, (int)hlabelY);
			      
			      restoreGraphicsState(g2d, state);
		}

	
	/**
	 * Centers the text horizontally on the point and drops the baseline by half the text height,
	 * so the glyphs sit around the point rather than above it.
	 */
	private void drawLabelCentered(Graphics2D g2d, String label, int xCenter, int yCenter) {
	    Rectangle2D textBounds = g2d.getFontMetrics().getStringBounds(label, g2d);
	    int xlabel = (int) (xCenter - textBounds.getWidth() / 2D);
	    int ylabel = (int) (yCenter + textBounds.getHeight() / 2D);
	    g2d.drawString(label, xlabel, ylabel);
	}

	/**
	 * Draws a thin line between two points with coordinates truncated to int and centers the label
	 * on its midpoint; a null or empty label draws only the line.
	 */
	private void drawDimensionLine(Graphics2D g2d, double startX, double startY, double endX, double endY, String label, boolean vertical) {
	    g2d.setStroke(basicStroke_01);
	    g2d.drawLine((int) startX, (int) startY, (int) endX, (int) endY);

	    if (label != null && !label.isEmpty()) {
	        drawLabelCentered(g2d, label, (int) ((startX + endX) / 2D), (int) ((startY + endY) / 2D));
	    }
	}

	

	/**
	 * Undoes its scale and translations step by step with inverses rather than a saved state, and
	 * leaves the stroke at basicStroke_01; since zoom keeps scale at 0.2 or above, 1/scale is
	 * finite.
	 */
	private void drawCavity(Cavity cavity, Graphics2D g2d) {
	    
	 
	    if (candrawCavity(cavity)) {
	        
	       
	        g2d.scale(scale, scale);
	        g2d.setStroke(dahsedstroke_02);
	        g2d.translate(getCavityXpos(cavity)*newratio, getCavityYpos(cavity)*newratio);
	        g2d.drawRect(0, 0, (int)(getCavityWidth(cavity)*newratio), (int)(getCavityHeight(cavity)*newratio));
	        g2d.translate(-getCavityXpos(cavity)*newratio, -getCavityYpos(cavity)*newratio);
	       
	        
	        //draw width 
		      g2d.setStroke(basicStroke_05);
		      g2d.translate(0, height+20D);
			  g2d.translate(getCavityXpos(cavity)*newratio,0);
		      g2d.drawLine(0, 0,(int) (getCavityWidth(cavity)*newratio), 0);
		      g2d.setStroke(basicStroke_01);
		      g2d.translate(0, 20);
		      g2d.drawString(""+(int)getCavityWidth(cavity), (int)(getCavityWidth(cavity)*newratio)/2, -5);
		      g2d.translate(0, -20);
			  g2d.translate(-getCavityXpos(cavity)*newratio,0);
			  g2d.translate(0, -height-20D);
		      // Height line runs 10 units left of the outline, with its label starting 23 units
		      // left of the line.
		      g2d.translate(-10, 0);
		      
		      //draw height 
		      g2d.setStroke(basicStroke_05);
		      g2d.translate(0,getCavityYpos(cavity)*newratio);
		      g2d.drawLine(0, 0,0,(int) (getCavityHeight(cavity)*newratio));
		      g2d.setStroke(basicStroke_01);
		      double stringHeight=g2d.getFontMetrics().getStringBounds(""+(int)getCavityHeight(cavity), g2d).getHeight();
		      g2d.drawString(""+(int)getCavityHeight(cavity), -23, (int)((getCavityHeight(cavity)*newratio)/2D+stringHeight/4));
		      g2d.translate(0,-getCavityYpos(cavity)*newratio);
		      g2d.translate(10, 0);
			  g2d.scale(1/scale, 1/scale);
		      
		      
	    }
	}

	/**
	 * Turns a hole's y centre from Util's measure into distance from the view's top by subtracting
	 * it from the piece height in that view, so height 700 and centre 100 give 600. The hole's
	 * parent design must be a Piece2D or the cast throws ClassCastException.
	 */
	public static double	getYcenter(Trou tr, PlanUsinage perspectiveview)
	{
		Piece2D piece=(Piece2D)tr.getParentdesign();
		return Util.getPieceH(piece, perspectiveview)-Util.getYcenter(tr, perspectiveview);
	}
	
	/**
	 * A hole is shown only when its direction matches the view: FRONT with ZMINUS, BACK with
	 * ZPLUS, LEFT with XPLUS, RIGHT with XMINUS, TOP with YMINUS, DOWN with YPLUS; any other view
	 * value gives false.
	 */
	public boolean candrawTrou(Trou tr) 
	{
			switch(perspectiveview)
			{
			case FRONT:
				if(tr.getDirection()==Direction.ZMINUS)
					return true;
				else
					return false;
			case BACK:
				if(tr.getDirection()==Direction.ZPLUS)
					return true;
				else
					return false;
			case LEFT:
				if(tr.getDirection()==Direction.XPLUS)
					return true;
				else
					return false;
			case RIGHT:
				if(tr.getDirection()==Direction.XMINUS)
					return true;
				else
					return false;
			case TOP:
				if(tr.getDirection()==Direction.YMINUS)
					return true;
				else
					return false;
			case DOWN:
				if(tr.getDirection()==Direction.YPLUS)
					return true;
				else
					return false;
			}
			
			return false;
		
	}
	

	/**
	 * A groove is shown only when it touches the viewed face: near faces test the position with
	 * exact == 0, far faces compare position plus extent with the piece extent through
	 * Util.sameDimension.
	 */
	public boolean candrawRainure(Rainure rn) 
	{
			switch(perspectiveview)
			{
			case FRONT:
				if(Util.sameDimension(rn.getZpos()+rn.getProfondeurext(), piece.getProfondeurext()))
					return true;
				else
					return false;
			case BACK:
				if(rn.getZpos()==0)
					return true;
				else
					return false;
			case LEFT:
				if(rn.getXpos()==0)
					return true;
				else
					return false;
			case RIGHT:
				if(Util.sameDimension(rn.getXpos()+rn.getLongeurext(), piece.getLongeurext()))
					return true;
				else
					return false;
			case TOP:
				if(Util.sameDimension(rn.getYpos()+rn.getHauteurext(), piece.getHauteurext()))
					return true;
				else
					return false;
			case DOWN:
				if(rn.getYpos()==0)
					return true;
				else
					return false;
			}
			return false;
		
	}
	
	
	/**
	 * Same face test as candrawRainure, applied to a cavity.
	 */
	public boolean candrawCavity(Cavity cavity) 
	{
		
			switch(perspectiveview)
			{
			case FRONT:
				if(Util.sameDimension(cavity.getZpos()+cavity.getProfondeurext(), piece.getProfondeurext()))
					return true;
				else
					return false;
			case BACK:
				if(cavity.getZpos()==0)
					return true;
				else
					return false;
			case LEFT:
				if(cavity.getXpos()==0)
					return true;
				else
					return false;
			case RIGHT:
				if(Util.sameDimension(cavity.getXpos()+cavity.getLongeurext(), piece.getLongeurext()))
					return true;
				else
					return false;
			case TOP:
				if(Util.sameDimension(cavity.getYpos()+cavity.getHauteurext(), piece.getHauteurext()))
					return true;
				else
					return false;
			case DOWN:
				if(cavity.getYpos()==0)
					return true;
				else
					return false;
			}
			return false;
	
	}
	
	/**
	 * Horizontal offset from the view's left edge in piece units; BACK and RIGHT are mirrored, so
	 * in BACK a piece length 2000, groove x 100 and length 300 give 2000-100-300 = 1600.
	 */
	public double getCavityXpos(Rainure rn) 
	{
			switch(perspectiveview)
			{
			case FRONT:
				return rn.getXpos();
			case BACK:
				return piece.getLongeurext()- rn.getXpos()-rn.getLongeurext();
			case LEFT:
				return rn.getZpos();
			case RIGHT:
				return piece.getProfondeurext()-rn.getZpos()-rn.getProfondeurext();
			case TOP:
				return rn.getXpos();
			case DOWN:
				return rn.getXpos();
			}
			return 0;
		
	}
	
	
	/**
	 * Vertical offset from the view's top edge: the four side views flip y against the piece
	 * height, TOP uses z as is and DOWN mirrors z against the piece depth.
	 */
	public double getCavityYpos(Rainure rn) 
	{
			switch(perspectiveview)
			{
			case FRONT:
				return piece.getHauteurext()-rn.getYpos()-rn.getHauteurext();
			case BACK:
				return piece.getHauteurext()-rn.getYpos()-rn.getHauteurext();
			case LEFT:
				return piece.getHauteurext()-rn.getYpos()-rn.getHauteurext();
			case RIGHT:
				return piece.getHauteurext()-rn.getYpos()-rn.getHauteurext();
			case TOP:
				return rn.getZpos();
			case DOWN:
				
				return piece.getProfondeurext()-rn.getZpos()-rn.getProfondeurext();
			}
			return 0;
		
	}
	
	/**
	 * Same mapping as the Rainure overload, applied to a cavity.
	 */
	public double getCavityXpos(Cavity cavity) 
	{
			switch(perspectiveview)
			{
			case FRONT:
				return cavity.getXpos();
			case BACK:
				return piece.getLongeurext()- cavity.getXpos()-cavity.getLongeurext();
			case LEFT:
				return cavity.getZpos();
			case RIGHT:
				return piece.getProfondeurext()-cavity.getZpos()-cavity.getProfondeurext();
			case TOP:
				return cavity.getXpos();
			case DOWN:
				return cavity.getXpos();
			}
			return 0;
		
	}
	
	public double getCavityYpos(Cavity cavity) 
	{
			switch(perspectiveview)
			{
			case FRONT:
				return piece.getHauteurext()-cavity.getYpos()-cavity.getHauteurext();
			case BACK:
				return piece.getHauteurext()-cavity.getYpos()-cavity.getHauteurext();
			case LEFT:
				return piece.getHauteurext()-cavity.getYpos()-cavity.getHauteurext();
			case RIGHT:
				return piece.getHauteurext()-cavity.getYpos()-cavity.getHauteurext();
			case TOP:
				return cavity.getZpos();
			case DOWN:
				return piece.getProfondeurext()-cavity.getZpos()-cavity.getProfondeurext();
			}
			return 0;
		
	}
	
	
	/**
	 * Extent shown horizontally, matching the axes redifine picks: length in FRONT, BACK, TOP and
	 * DOWN, depth in LEFT and RIGHT.
	 */
	public double getCavityWidth(Rainure rn) 
	{
			switch(perspectiveview)
			{
			case FRONT:
				return rn.getLongeurext();
			case BACK:
				return rn.getLongeurext();
			case LEFT:
				return rn.getProfondeurext();
			case RIGHT:
				return rn.getProfondeurext();
			case TOP:
				return rn.getLongeurext();
			case DOWN:
				return rn.getLongeurext();
			}
			return 0;
		
	}
	
	/**
	 * Extent shown vertically: height in the four side views, depth in TOP and DOWN.
	 */
	public double getCavityHeight(Rainure rn) 
	{
		
			switch(perspectiveview)
			{
			case FRONT:
				return rn.getHauteurext();
			case BACK:
				return rn.getHauteurext();
			case LEFT:
				return rn.getHauteurext();
			case RIGHT:
				return rn.getHauteurext();
			case TOP:
				return rn.getProfondeurext();
			case DOWN:
				return rn.getProfondeurext();
			}
			return 0;
		
	}
	
	public double getCavityWidth(Cavity cavity) 
	{
			switch(perspectiveview)
			{
			case FRONT:
				return cavity.getLongeurext();
			case BACK:
				return cavity.getLongeurext();
			case LEFT:
				return cavity.getProfondeurext();
			case RIGHT:
				return cavity.getProfondeurext();
			case TOP:
				return cavity.getLongeurext();
			case DOWN:
				return cavity.getLongeurext();
			}
			return 0;
		
	}
	
	public double getCavityHeight(Cavity cavity) 
	{
		
			switch(perspectiveview)
			{
			case FRONT:
				return cavity.getHauteurext();
			case BACK:
				return cavity.getHauteurext();
			case LEFT:
				return cavity.getHauteurext();
			case RIGHT:
				return cavity.getHauteurext();
			case TOP:
				return cavity.getProfondeurext();
			case DOWN:
				return cavity.getProfondeurext();
			}
			return 0;
		
	}
	
	/**
	 * Default view per piece type; the three right-side types share LEFT and the three left-side
	 * types share RIGHT through fall-through, while unlisted types get BACK if they are facades,
	 * else the piece's own primary perspective.
	 */
	public static PlanUsinage getPrimaryPrespective(Piece2D piece) {
		switch(piece.getPiecetype())
		{
		case PORTE:
			return PlanUsinage.BACK;
		case PORTE_GAUCHE:
			return PlanUsinage.BACK;
		case PORTE_DROITE:
			return PlanUsinage.BACK;
		case PORTE_HAUT:
			return PlanUsinage.BACK;
		case PORTE_BAS:
			return PlanUsinage.BACK;
		case ETAGERE_FIXE:
			return PlanUsinage.LEFT;
		case HAUT_CUISSON:
			return PlanUsinage.DOWN;
		case BAS_CUISSON:
			return PlanUsinage.TOP;
		case DROITE_CUISSON:
		case COTE_DROITE_TIROIR:
		case COTE_DROITE:
			return PlanUsinage.LEFT;
		case GAUCHE_CUISSON:
		case COTE_GAUCHE_TIROIR:
		case COTE_GAUCHE:
			return PlanUsinage.RIGHT;
		case DOS_INTERIEUR:
			return PlanUsinage.FRONT;
		case DOS_EXTERIRUR:
			return PlanUsinage.FRONT;
		case ETAGERE_MOBILE:
			return PlanUsinage.LEFT;
		default:
			if(piece.getPiecetype().isFacade())
				return PlanUsinage.BACK;
			return piece.getPrimaryPrespective();
		}
	}
	
	
	/**
	 * Second view per piece type; unlisted types, including the side and drawer side types, use
	 * the piece's own secondary perspective.
	 */
	public static PlanUsinage getSecondaryPrespective(Piece2D piece) 
	{
		switch(piece.getPiecetype())
		{
		case PORTE:
			return PlanUsinage.RIGHT;
		case PORTE_GAUCHE:
			return PlanUsinage.RIGHT;
		case PORTE_DROITE:
			return PlanUsinage.RIGHT;
		case PORTE_HAUT:
			return PlanUsinage.RIGHT;
		case PORTE_BAS:
			return PlanUsinage.RIGHT;
		case ETAGERE_FIXE:
			return PlanUsinage.TOP;
		case HAUT_CUISSON:
			return PlanUsinage.LEFT;
		case BAS_CUISSON:
			return PlanUsinage.LEFT;
		case DROITE_CUISSON:
			return PlanUsinage.RIGHT;
		case GAUCHE_CUISSON:
			return PlanUsinage.LEFT;
		case DOS_INTERIEUR:
			return PlanUsinage.RIGHT;
		case DOS_EXTERIRUR:
			return PlanUsinage.RIGHT;
		case ETAGERE_MOBILE:
			return PlanUsinage.TOP;
		default:
			return piece.getSecondaryPrespective();
		}
		
	}

	/**
	 * Builds a fresh instance sharing the same piece instead of calling super.clone; view, zoom,
	 * pan and fitted sizes start at their defaults, so redifine is needed before drawing.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new Piece2DDraw(piece, widthbound, heightbound);
	}
	
	 /**
	  * getTransform returns a copy, so later changes to g2d leave the saved transform intact.
	  */
	 private GraphicsState saveGraphicsState(Graphics2D g2d) {
	        GraphicsState state = new GraphicsState();
	        state.transform = g2d.getTransform();
	        state.color = g2d.getColor();
	        state.stroke = g2d.getStroke();
	        state.font = g2d.getFont();
	        return state;
	    }

	    /**
	     * Puts back all four saved properties, so calling it twice with the same state, as
	     * drawTrous does, gives the same result.
	     */
	    private void restoreGraphicsState(Graphics2D g2d, GraphicsState state) {
	        g2d.setTransform(state.transform);
	        g2d.setColor(state.color);
	        g2d.setStroke(state.stroke);
	        g2d.setFont(state.font);
	    }

	    /**
	     * Snapshot of the Graphics2D properties that the drawing methods change.
	     */
	    private static class GraphicsState {
	        AffineTransform transform;
	        Color color;
	        Stroke stroke;
	        Font font;
	    }
	
}
