/*
 * Builds a table that pairs preference keys with French display labels, then opens a
 * DynamicPreferencesDialog with the active shell as parent and that table. Some keys are bare
 * section names. Most others are dotted names whose prefix matches one of those sections. So the
 * one map holds both section titles and per-setting labels.
 */
package dressing.handlers;

import dressing.ui.preferences.DynamicPreferencesDialog;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Display;

public class DynamicPreferencesDialogHandler {
	@Execute
	public void execute() {
	    // A new map is built on every execution, so label edits here show up the next time the
	    // dialog opens. HashMap keeps no insertion order, so the order of the puts below means
	    // nothing to the map.
	    Map<String, String> labels = new HashMap<>();

	    // These four undotted keys are the section names superoupe, report, DXF and Gcode. The
	    // dotted keys below that start with one of them share its prefix.
	    labels.put("superoupe", "Superoupe");
	    labels.put("report", "Rapport");
	    labels.put("DXF", "DXF");
	    labels.put("Gcode", "Code Machine");

	    labels.put("superoupe.SenseFilInverse", "Sens du fil inversé");
	    labels.put("superoupe.VueRainureLine", "Afficher la ligne de rainure");
	    labels.put("superoupe.SenseFil", "Sens du fil");
	    labels.put("superoupe.addModuleNameToPieceName", "Ajouter le nom du module au nom de la pièce");
	    labels.put("superoupe.addelementNameToPieceName", "Ajouter le nom de l’élément au nom de la pièce");
	    labels.put("superoupe.isABVName", "Utiliser l’abréviation pour le nom");
	    labels.put("superoupe.caissonNameReplacers", "Remplacer les noms de caisson (clé→valeur)");
	    labels.put("superoupe.isABVCaissonName", "Utiliser l’abréviation pour les noms de caisson");
	    labels.put("superoupe.isABVDressingName", "Utiliser l’abréviation pour les noms du dressing");
	    labels.put("superoupe.addappartmentNameToPieceName", "Ajouter le nom d’appartement au nom de la pièce");
	    labels.put("superoupe.addCaissonNameToPieceName", "Ajouter le nom du caisson au nom de la pièce");
	    labels.put("superoupe.rainureDepassement", "Dépassement de la rainure (en mm)");
	    labels.put("superoupe.predebitchant", "Pré-débit chant");
	    labels.put("superoupe.AddArticleIndex", "Ajouter caisson index");
	    labels.put("superoupe.AddPieceIndex", "Ajouter pièce index");
	    labels.put("superoupe.CavityEdgeDepassement","Dépassement d'Extrusion sur le bord du pièce (en mm)");
	    labels.put("report.showcost", "Afficher le coût");
	    labels.put("report.predebitchant", "Pré-débit chant (rapport)");
	    labels.put("report.showFakeFaces", "Afficher les fausses façades");
	    labels.put("report.quicaillerie", "Afficher les quincailleries");
	    labels.put("report.SenseFil", "Sens du fil (rapport)");
	    labels.put("report.showFacades", "Afficher les façades");
	    labels.put("report.showPieces", "Afficher les pièces");
	    labels.put("report.accessoire", "Afficher les accessoires");
	    labels.put("report.showSVGPiece", "Afficher la pièce SVG");
	    labels.put("report.SenseFilInverse", "Sens du fil inversé (rapport)");
	    labels.put("report.showWallViews", "Afficher les vues murales");
	    labels.put("report.profile", "Afficher la Liste des Profilés");
	    labels.put("report.isUseSalePrice", "Afficher le Prix de Vente");
	    // DXF.AssembleRainure and Gcode.AssembleRainure carry the same label but are distinct
	    // keys, so both entries stay. A repeated key would instead overwrite the earlier put.
	    labels.put("DXF.AssembleRainure", "Assembler les rainures");
	    labels.put("DXF.VueRainureLine", "Afficher la ligne de rainure (DXF)");
	    labels.put("DXF.RotatepiecetoFeetMachine", "Rotation pièce selon la machine");
	    labels.put("DXF.showLateral", "Afficher les côtés latéraux");
	    labels.put("DXF.oriented", "Appliquer l’orientation");
	    labels.put("DXF.TrouLateraleRectangle", "Trou latéral rectangulaire");
	    labels.put("DXF.reducefaces", "Réduire le nombre de faces");
	    // Unlike superoupe, report, DXF and Gcode, the ui and Control prefixes have no bare
	    // section key of their own in this map.
	    labels.put("ui.useMechanicDesignWindow", "Utiliser MechanicDesign Window");
	    labels.put("Gcode.AssembleRainure", "Assembler les rainures");
	    labels.put("Gcode.rainureDepassement", "Dépassement de la rainure (en mm)");
	    labels.put("Gcode.reduceFoldersPath", "Simplifier le chemin des dossiers");
	    labels.put("Gcode.rainureDecalage", "Décalage de la rainure (en mm)");
	    labels.put("Gcode.addPieceName", "Ajouter le nom de la pièce");
	    labels.put("Control.loadKitchenLibrary", "Charger bibliothèque cuisine aux démarrage");
	    labels.put("Control.showKitchenCataloginPalette", "Afficher bibliothèque cuisine dans palette");

	    // Display.getActiveShell() returns null when no application shell is active, and in that
	    // case the dialog is given a null parent.
	    DynamicPreferencesDialog dlg = new DynamicPreferencesDialog(
	        Display.getDefault().getActiveShell(),
	        labels
	    );
	    dlg.open();
	}
}
