package dressing.ui.palette;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import melrorio.scenes.Scene;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.emf.ecore.util.EcoreUtil;

import param.AccessoireInstance;
import param.AccessoireInstanceGroup;
import param.ArticleInstance;
import param.DesignInstance;
import param.Equation;
import param.MechanicDesign;
import param.MechanicPublicParam;
import param.Option;
import param.QuincaillerieInstance;
import param.QuincaillerieInstanceGroup;

/**
 * Usine statique pour construire des instances valides de meubles à partir d'une 
 * object MechanicDesign, peu importe son type :
 * <ul>
 * <li>Meuble standard</li>
 * <li>Meuble standard avec instanciation personnalisée</li>
 * <li>Meuble dérivé d'une option d'un autre meuble souche</li>
 * </ul>
 * 
 * Les instanciations personnalisées sont préservées. Dans le cas d'une instance d'option, 
 * l'option utilisée est injectée comme option active.
 */
public final class MechanicDesignFactory {
	
	/**
	 * Instanciation privatif (statique)
	 */
	private MechanicDesignFactory() {}
	
	/**
	 * Copie un objet MechanicDesign à partir d'un objet pouvant être utilisé pour le créer :
	 * <ul>
	 * <li>Un meuble standard. La copie est directe.
	 * <li>Une instance de meuble. Une copie est réalisée, des éventuelles options sont injectées
	 * et l'instanciation personnelle est réappliquée à la copie.
	 * <li>Une option d'un meuble souche. Une copie est réalisée de l'objet MechanicDesign, une 
	 * option est injectée et l'instanciation personnalisée de l'option est appliquée à la copie.
	 * </ul>
	 * @param data un objet recensant un meuble. 
	 * @return une copie du meuble souche correspondant. Null si l'objet est non-supporté.
	 */
	public static MechanicDesign createCopy(Object data) {
		
		MechanicDesign design = null;
		
		if (data instanceof MechanicDesign) {
			design = (MechanicDesign)EcoreUtil.copy((MechanicDesign)data);
			
		}  else if (data instanceof DesignInstance && ((DesignInstance)data).getDesign() != null) {
			DesignInstance instance = (DesignInstance)data;
			design = (MechanicDesign)EcoreUtil.copy(instance.getDesign());
			if (instance.getOptions() != null) {
				try {
					design.injectOption(instance.getOptions().getSelectedOption());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			design.setName(instance.getName());
			
			AccessoireInstanceGroup designAccesoires = resolveDesignInstanceAccessoires(instance, design.getAccessoires());
			design.setAccessoires(designAccesoires);
			
			QuincaillerieInstanceGroup designQuincailleries = resolveDesignInstanceQuincailleries(instance, design.getQuincailleries());
			design.setQuincailleries(designQuincailleries);

			
		} else if (data instanceof Option) {
			Option option = (Option)data;
			design = (MechanicDesign)EcoreUtil.copy(option.getDesign());
			try {
				design.injectOption(option);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			AccessoireInstanceGroup designAccesoires = resolveDesignOptionAccessoires(option, design.getAccessoires());
			design.setAccessoires(designAccesoires);
			
			QuincaillerieInstanceGroup designQuincailleries = resolveDesignOptionQuincailleries(option, design.getQuincailleries());
			design.setQuincailleries(designQuincailleries);
		}
		
		if (design != null) adjustAltitude(design);
		
		return design;
	}
	
	/**
	 * S'assure que l'altitude est toujours référencée par rapport au plafond.
	 * 
	 * @param design Le modèle du meuble en cours de création.
	 */
	private static void adjustAltitude(MechanicDesign design) {
		try {
			MechanicPublicParam ref = design.getPublicParam("element_YReference");
			MechanicPublicParam altitude = design.getPublicParam("element.positionY");
			if (altitude != null && altitude.getDefaultvalue() != null && !altitude.getDefaultvalue().isEmpty())
			{
				if (ref != null && ref.getTypedefelement() != null && "TOP".equals(ref.getTypedefelement().getKey()))
				{
					float wallHeight = 2500f;
					Optional<Scene> scene = getProjectService().getCurrentScene();
					if (scene.isPresent()) wallHeight = scene.get().getPreferences().getWallHeight() * 1000f;
					int y = Math.round(wallHeight) - Float.valueOf(altitude.getDefaultvalue()).intValue();
					altitude.setDefaultvalue(String.valueOf(y));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produit une instance d'accessoires adaptée à l'instance pour les appliquer à
	 * la version copiée du modèle. Si les accessoires sont personnalisés, les
	 * accessoires personnalisés sont retournés. Sinon l'instanciation générique du 
	 * modèle est modifié en éliminant les accessoires non pertinents ou en en ajoutant
	 * de personnalisés.
	 *  
	 * @param instance Une instance de meuble pour produire une instance de modèle
	 * @param designGroup l'instanciation d'accessoires générique de l'objet, DEJA COPIEE, à manipuler
	 */
	protected static AccessoireInstanceGroup resolveDesignInstanceAccessoires(DesignInstance instance, AccessoireInstanceGroup designGroup) {
		
		// Si l'instance à des override, ce sont ceux qui prennent présedance
		if (instance.getAccessoires() != null && !instance.getAccessoires().getAccessoires().isEmpty()) {
			AccessoireInstanceGroup resolved = (AccessoireInstanceGroup)EcoreUtil.copy(instance.getAccessoires()); // On prend l'instance
			return resolved;
		}
		
		MechanicDesign design = instance.getDesign();
		AccessoireInstanceGroup instanceOverrideGroup = instance.getInstanceAccessoires();
		return resolveAccessoires(designGroup, design, instanceOverrideGroup);
	}
	
	/**
	 * Produit une instance d'accessoires adaptée à l'option pour les appliquer à
	 * la version copiée du modèle. Si les accessoires sont personnalisés, les
	 * accessoires personnalisés sont retournés. Sinon l'instanciation générique du 
	 * modèle est modifié en éliminant les accessoires non pertinents ou en en ajoutant
	 * de personnalisés.
	 *  
	 * @param option Une instance d'option pour produire une instance de modèle
	 * @param designGroup l'instanciation d'accessoires générique de l'objet, DEJA COPIEE, à manipuler
	 */
	protected static AccessoireInstanceGroup resolveDesignOptionAccessoires(Option option, AccessoireInstanceGroup designGroup) {
		
		// Si l'option à des override, ce sont ceux qui prennent présedance
		if (option.getAccessoires() != null && !option.getAccessoires().getAccessoires().isEmpty()) {
			AccessoireInstanceGroup resolved = (AccessoireInstanceGroup)EcoreUtil.copy(option.getAccessoires()); // On prend l'instance
			return resolved;
		}
		
		MechanicDesign design = option.getDesign();
		AccessoireInstanceGroup instanceOverrideGroup = option.getInstanceAccessoires();
		return resolveAccessoires(designGroup, design, instanceOverrideGroup);
	}
	
	public static AccessoireInstanceGroup resolveAccessoires(AccessoireInstanceGroup designGroup, MechanicDesign design, AccessoireInstanceGroup instanceOverrideGroup) {
		
		AccessoireInstanceGroup resolvedGroup = designGroup;
	
		if (design == null || design.getAccessoires() == null) {
			// Accessoires : On garde comme tel.
			return resolvedGroup;	
		}
		
		// Map afin de pouvoir facilement matcher avec la référence
		Map<AccessoireInstance, AccessoireInstance> overridesByReference = new HashMap<>();
		if (instanceOverrideGroup != null) {
			for (AccessoireInstance ai : instanceOverrideGroup.getAccessoires()) {
				if (ai.getReference() != null) overridesByReference.put((AccessoireInstance)ai.getReference(), ai);
			}
		}
			
		if (!overridesByReference.isEmpty()) { // Il y a des overrides personnalisées
			for (AccessoireInstance base : design.getAccessoires().getAccessoires()) {
				AccessoireInstance override = overridesByReference.get(base);
				if (override != null) {
					
					AccessoireInstance origin = getAccesoireInstanceById(resolvedGroup, base.getId());
					if (override.isDisabled() || origin == null) {
						// L'accessoire original devrait être éliminé
						resolvedGroup.getAccessoires().remove(origin); // si origin est null, sera ignoré
						
					} else {
						// L'accessoire de l'option est une versions personnalisée de l'origine. On la copie dans la version de base
						overrideArticleInstance(override, origin);
						
						// On remplace l'instance d'accessoire par celle de l'option, mais on préserve l'id
						origin.setAccessoire(override.getAccessoire());
						
					}
				}
			}
		}
		
		if (instanceOverrideGroup != null) {
			for (AccessoireInstance ai : instanceOverrideGroup.getAccessoires()) {
				if (ai.getReference() != null) continue; // Déjà réconcilié
				if (!ai.isDisabled()) {
					resolvedGroup.getAccessoires().add((AccessoireInstance)EcoreUtil.copy(ai));
				}
			}
		}
		
		return resolvedGroup;
	}
	
	public static void overrideArticleInstance(ArticleInstance override, ArticleInstance origin) {
		origin.setName(override.getName());
		origin.setNombre((Equation)EcoreUtil.copy(override.getNombre()));
		origin.setExistexpression(override.getExistexpression());
		origin.setFixedFamily(override.getFixedFamily());
		origin.setStatic(override.isStatic());
		origin.setStandAlone(override.isStandAlone());
		origin.setShowReport(override.isShowReport());
		origin.setChangeable(override.isChangeable());
		origin.setNombreFix(override.getNombreFix());
	}
	
	
	protected static AccessoireInstance getAccesoireInstanceById(AccessoireInstanceGroup accessoireInstanceGroup, UUID id) {
		if (accessoireInstanceGroup != null && !accessoireInstanceGroup.getAccessoires().isEmpty()) {
			for (AccessoireInstance ai : accessoireInstanceGroup.getAccessoires()) {
				if (ai.getId().equals(id)) {
					return ai;
				}
			}
		}
		return null;
	}
	
	protected static QuincaillerieInstance getQuincaillerieInstanceById(QuincaillerieInstanceGroup quincaillerieInstanceGroup, UUID id) {
		if (quincaillerieInstanceGroup != null && !quincaillerieInstanceGroup.getQuincailleries().isEmpty()) {
			for (QuincaillerieInstance ai : quincaillerieInstanceGroup.getQuincailleries()) {
				if (ai.getId().equals(id)) {
					return ai;
				}
			}
		}
		return null;
	}
	
	/**
	 * Produit une instance de quincailleries adaptée à l'instance pour les appliquer à
	 * la version copiée du modèle. Si les quincailleries sont personnalisées, les
	 * quincailleries personnalisées sont retournées. Sinon l'instanciation générique du 
	 * modèle est modifié en éliminant les quincailleries non pertinentes ou en en ajoutant
	 * de personnalisées.
	 *  
	 * @param instance Une instance de meuble pour produire une instance de modèle
	 * @param designGroup l'instanciation de quincailleries générique de l'objet, DEJA COPIEE, à manipuler
	 */
	protected static QuincaillerieInstanceGroup resolveDesignInstanceQuincailleries(DesignInstance instance, QuincaillerieInstanceGroup designGroup) {
		
		// Si l'instance à des override, ce sont ceux qui prennent présedance
		if (instance.getQuincailleries() != null && !instance.getQuincailleries().getQuincailleries().isEmpty()) {
			QuincaillerieInstanceGroup resolved = (QuincaillerieInstanceGroup)EcoreUtil.copy(instance.getQuincailleries()); // On prend l'instance
			return resolved;
		}
		
		
		MechanicDesign design = instance.getDesign();
		QuincaillerieInstanceGroup instanceOverrideGroup = instance.getInstanceQuincailleries();
		return resolveQuincailleries(designGroup, design, instanceOverrideGroup);
	}
	
	/**
	 * Produit une instance de quincailleries adaptée à l'option pour les appliquer à
	 * la version copiée du modèle. Si les quincailleries sont personnalisées, les
	 * quincailleries personnalisées sont retournées. Sinon l'instanciation générique du 
	 * modèle est modifié en éliminant les quincailleries non pertinentes ou en en ajoutant
	 * de personnalisées.
	 *  
	 * @param option Une instance d'option pour produire une instance de modèle
	 * @param designGroup l'instanciation de quincailleries générique de l'objet, DEJA COPIEE, à manipuler
	 */
	protected static QuincaillerieInstanceGroup resolveDesignOptionQuincailleries(Option option, QuincaillerieInstanceGroup designGroup) {
		
		// Si l'option à des override, ce sont ceux qui prennent présedance
		if (option.getQuincailleries() != null && !option.getQuincailleries().getQuincailleries().isEmpty()) {
			QuincaillerieInstanceGroup resolved = (QuincaillerieInstanceGroup)EcoreUtil.copy(option.getQuincailleries()); // On prend l'instance
			return resolved;
		}
				
		MechanicDesign design = option.getDesign();
		QuincaillerieInstanceGroup instanceOverrideGroup = option.getInstanceQuincailleries();
		return resolveQuincailleries(designGroup, design, instanceOverrideGroup);
	}
	
	public static QuincaillerieInstanceGroup resolveQuincailleries(QuincaillerieInstanceGroup designGroup, MechanicDesign design, QuincaillerieInstanceGroup instanceOverrideGroup) {
		
		QuincaillerieInstanceGroup resolvedGroup = designGroup;
	
		if (design == null || design.getQuincailleries() == null) {
			// Quincailleries : On garde comme tel.
			return resolvedGroup;	
		}
		
		// Map afin de pouvoir facilement matcher avec la référence
		Map<QuincaillerieInstance, QuincaillerieInstance> overridesByReference = new HashMap<>();
		if (instanceOverrideGroup != null) {
			for (QuincaillerieInstance ai : instanceOverrideGroup.getQuincailleries()) {
				if (ai.getReference() != null) overridesByReference.put((QuincaillerieInstance)ai.getReference(), ai);
			}
		}
			
		if (!overridesByReference.isEmpty()) { // Il y a des overrides personnalisées
			for (QuincaillerieInstance base : design.getQuincailleries().getQuincailleries()) {
				QuincaillerieInstance override = overridesByReference.get(base);
				if (override != null) {
					
					QuincaillerieInstance origin = getQuincaillerieInstanceById(resolvedGroup, base.getId());
					if (override.isDisabled() || origin == null) {
						// La quincaillerie originale devrait être éliminé
						resolvedGroup.getQuincailleries().remove(origin); // si origin est null, sera ignoré
						
					} else {
						// L'quincaillerie de l'option est une versions personnalisée de l'origine. On la copie dans la version de base
						overrideArticleInstance(override, origin);
						
						// On remplace l'instance d'quincaillerie par celle de l'option, mais on préserve l'id
						origin.setQuincaillerie(override.getQuincaillerie());
						
					}
				}
			}
		}
		
		if (instanceOverrideGroup != null) {
			for (QuincaillerieInstance ai : instanceOverrideGroup.getQuincailleries()) {
				if (ai.getReference() != null) continue; // Déjà réconcilié
				if (!ai.isDisabled()) {
					resolvedGroup.getQuincailleries().add((QuincaillerieInstance)EcoreUtil.copy(ai));
				}
			}
		}
		
		return resolvedGroup;
	}
	
	private static IProjectService projectService;
	
	public static IProjectService getProjectService() {
		if (projectService == null)
			OSGIUtilities.getInstance().injetcService(MechanicDesignFactory.class, "projectService");
		return projectService;
	}
}
