/*
 * Wraps a param.UsinageNode definition as a childless machining element, named after the
 * definition when it has a name. Direct deletion depends on the user.dev preference, which
 * defaults to false.
 */
package dressing.model;

import dressing.config.ReportingPreferences;

public class UsinageNode extends Usinage {

	private param.UsinageNode node = null;

	public UsinageNode(param.UsinageNode node) {
		this.node = node;

	}

	@Override
	public boolean canHold(DesignObject3D child) {
		return false;

	}

	@Override
	public String getName() {
		return node.getName() != null ? node.getName() : super.getName();
	}
	
	 /**
	 * @return the node
	 */
	public param.UsinageNode  getNode() {
		return node;
	}
	 
	/**
	 * Removes the definition from the parent Piece2D before detaching this child; the cast fails
	 * if the parent is not a Piece2D.
	 */
	public void delete() throws Exception {

		if (getParentdesign() != null) {

			
			((Piece2D)getParentdesign()).getMechanicDesignElementDefinition().getUsinagenode().remove(getNode());

			
			
			getParentdesign().deletechild(this, true);
		}

	}
	
	@Override
	public boolean isDirectlyDelatable() {

		boolean isdev = ReportingPreferences.getInstance().getProperty("user.dev", false);

		return isdev;
	}
}
