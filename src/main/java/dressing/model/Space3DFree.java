package dressing.model;

import dressing.model.stock.ModelAccessoire;
import dressing.model.stock.ModelQuincaillerie;

import java.util.ArrayList;
import java.util.List;

/**
 * Un caisson ou module pose librement : il a sa propre definition et porte le controleur de dependances des
 * espaces qu'il contient.
 */
public class Space3DFree extends Space3D {

	private final transient List<ModelAccessoire> accessoires = new ArrayList<>();
	private final transient List<ModelQuincaillerie> quincailleries = new ArrayList<>();

	public List<ModelAccessoire> getAccessoires() {
		return accessoires;
	}

	public List<ModelQuincaillerie> getQuincailleries() {
		return quincailleries;
	}

	public void update() throws Exception {
		update(true);
	}

	@Override
	public DesignObject3D getRootModule() {
		DesignObject3D root = getParentdesign() != null ? getParentdesign().getRootModule() : null;
		return root != null ? root : this;
	}
}
