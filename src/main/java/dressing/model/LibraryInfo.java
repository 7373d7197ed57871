/*
 * Keeps one lazily created instance that scans every kitchen catalog for base-cabinet designs and
 * reports their most frequent default height.
 */
package dressing.model;

import dressing.config.persistence.ResourceManagers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import param.Catalog;
import param.MechanicDesign;
import param.MechanicPublicParam;

/**
 * Valeurs tirees de la bibliotheque de designs.
 */
public class LibraryInfo {

	private static final float DEFAULT_BASE_HEIGHT = 0.72f;
	private static LibraryInfo instance;

	public static synchronized LibraryInfo getInstance() {
		if (instance == null) {
			instance = new LibraryInfo();
		}
		return instance;
	}

	/**
	 * La hauteur (en metres) la plus courante des caissons bas (CAISSON_TYPE BAS...) des catalogues.
	 */
	public float getBaseCabinetDefaultHeight() {
		// Heights are counted by exact float value, so "720" and "720.0" both give 0.72 and fall
		// in the same count.
		Map<Float, Integer> counts = new HashMap<>();
		try {
			for (Catalog catalog : ResourceManagers.getIntance().getKitchenCatalogs()) {
				Iterator<EObject> it = EcoreUtil.getAllContents(catalog, true);
				while (it.hasNext()) {
					EObject o = it.next();
					if (!(o instanceof MechanicDesign)) {
						continue;
					}
					MechanicDesign design = (MechanicDesign) o;
					MechanicPublicParam type = design.getPublicParam("CAISSON_TYPE");
					MechanicPublicParam h = design.getPublicParam("global.h");
					if (type == null || type.getTypedefelement() == null || type.getTypedefelement().getKey() == null
							|| !type.getTypedefelement().getKey().startsWith("BAS") || h == null) {
						continue;
					}
					try {
						// The default is read in millimetres, so "720" gives 0.72. Defaults that
						// are missing or not numeric are skipped.
						float height = Float.parseFloat(h.getDefaultvalue()) / 1000f;
						counts.merge(height, 1, Integer::sum);
					} catch (NumberFormatException | NullPointerException e) {
						// hauteur calculee : ignoree
					}
				}
			}
		} catch (Exception e) {
			// A failure while walking the catalogs keeps the counts gathered up to that point.
			e.printStackTrace();
		}
		// When no design yields a usable height, the 0.72 m default is returned.
		return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
				.orElse(DEFAULT_BASE_HEIGHT);
	}
}
