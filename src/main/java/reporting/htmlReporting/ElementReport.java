package reporting.htmlReporting;

import dressing.model.DesignObject3D;
import dressing.model.ZaldaLixProject;
import dressing.reporting.data.handle.DesignCoupe;

import java.io.File;

import melrorio.object3d.KitchenElement;

/**
 * La fiche HTML d'un élément de la cuisine : ses pièces (dimensions, matériau, chants), ses profilés, accessoires
 * et quincailleries avec leurs coûts.
 */
public class ElementReport extends HtmlReport {
	private final KitchenElement element;
	private DesignCoupe coupe;

	public ElementReport(KitchenElement element) {
		this.element = element;
	}

	public DesignCoupe getDesignCoupe() {
		return coupe;
	}

	/**
	 * Construit la fiche ; avec open, l'écrit dans le dossier reporting du projet et l'ouvre dans le navigateur.
	 */
	public void generate(boolean open) {
		DesignObject3D design = element.getDesignObject();
		if (design == null)
			throw new IllegalStateException("L'objet " + element.getName() + " n'a pas de conception");
		try {
			updateArticles(design);
		} catch (Exception e) {
			throw new IllegalStateException("Accessoires de " + design.getName() + " : " + e.getMessage(), e);
		}
		int index = design.getKitchen() != null ? design.getKitchen().getElements().indexOf(design) + 1 : 1;
		coupe = new DesignCoupe(design, design.getName(), String.valueOf(index),
				design.getLongeurext(), design.getHauteurext(), design.getProfondeurext());
		StringBuilder sb = new StringBuilder(begin("Fiche " + design.getName()));
		appendDesign(sb, coupe);
		sb.append("</body></html>\n");
		html = sb.toString();
		if (open) {
			export(reportFolder(design) + File.separator + "element_" + index + ".html");
			open();
		}
	}

	private static String reportFolder(DesignObject3D design) {
		ZaldaLixProject project = design.getKitchen() != null ? design.getKitchen().getProject() : null;
		if (project != null && project.getProjectDirectory() != null)
			return project.getProjectDirectory() + File.separator + "reporting";
		return System.getProperty("java.io.tmpdir");
	}
}
