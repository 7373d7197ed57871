package dressing.model;

import dressing.config.persistence.ResourceManagers;

import param.Material;
import param.MaterialType;
import param.MaterialTypeInstance;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.ParamFactory;
import param.Vertice3;

/**
 * Applique les materiaux d'une cuisine a un design et donne l'aspect par defaut d'une piece.
 */
public class MechanicDesignMaterialsHelper {

	/**
	 * Les materiaux de la cuisine (caisson, dos, facades) deviennent ceux du design, de ses sous-designs et des pieces
	 * qui suivent le materiau principal, de dos ou de facade.
	 */
	public static void updateMaterialFromKitchen(Kitchen kitchen, MechanicDesign design) {
		if (kitchen == null || design == null) {
			return;
		}
		Material primary = kitchen.getPrimaryMaterial();
		Material back = kitchen.getBackMaterial();
		Material face = kitchen.getFaceMaterial();
		apply(design, primary, back, face);
	}

	private static void apply(MechanicDesign design, Material primary, Material back, Material face) {
		if (primary != null) {
			design.setPrincipalmaterial(primary);
		}
		if (back != null) {
			design.setSecondmaterial(back);
		}
		if (face != null) {
			design.setFacadeMaterial(face);
		}
		if (design.getMechanicelementgroup() != null) {
			for (MechanicDesignElment element : design.getMechanicelementgroup().getMechanicdesignelment()) {
				if (element.isFreeMaterial()) {
					continue;
				}
				if (element.isPrimaryMaterial() && primary != null) {
					element.setMaterial(primary);
				} else if (element.isBackMaterial() && back != null) {
					element.setMaterial(back);
				} else if (element.isFaceMaterial() && face != null) {
					element.setMaterial(face);
				}
			}
		}
		for (MechanicDesign sub : design.getMechanicdesign()) {
			apply(sub, primary, back, face);
		}
	}

	/**
	 * Un aspect blanc uni sur le premier type de materiau de la bibliotheque.
	 */
	public static MaterialTypeInstance getdefaultMaterialTypeInstance() {
		MaterialTypeInstance instance = ParamFactory.eINSTANCE.createMaterialTypeInstance();
		Vertice3 color = ParamFactory.eINSTANCE.createVertice3();
		color.setR(1f);
		color.setG(1f);
		color.setB(1f);
		instance.setColor(color);
		instance.setIsColor(true);
		try {
			if (ResourceManagers.getIntance().getMaterialTypesGroup() != null) {
				for (MaterialType type : ResourceManagers.getIntance().getMaterialTypesGroup().getMaterialTypes()) {
					instance.setMaterial(type);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}
}
