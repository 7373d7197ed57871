/*
 * Toggles display and freeze options of the libGDX scene, or hides the selection or shows hidden
 * elements again, by reading a single command parameter and passing it to the shared
 * ActionProcessor singleton. Each case either flips a boolean through its getter and setter or
 * calls a toggle or action method, so running the same command twice undoes a toggle.
 */
package dressing.handlers.gdx;

import com.gardaria.zaldalix.services.IProjectService;

import melrorio.Commun.ActionProcessor;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class HideObjectByFamily {
	@Inject
	IProjectService projectService;

	@Execute
	public void execute(ParameterizedCommand command) {
		// The null check matters because switching on a null String throws a NullPointerException;
		// a value that matches no case falls through the switch and changes nothing.
		if (command.getParameterMap().get("dressing.commandparameter.view.mode.object.type")!=null) {
			String objectType= (String)command.getParameterMap().get("dressing.commandparameter.view.mode.object.type");
			switch (objectType) {
			case "bas":{
				ActionProcessor.getProcessor().setShowBottom(!ActionProcessor.getProcessor().isShowBottom());
				break;

			}
			case "haut":{
				ActionProcessor.getProcessor().setShowTop(!ActionProcessor.getProcessor().isShowTop());
				break;

			}
			case "colonne":{
				ActionProcessor.getProcessor().setShowColonne(!ActionProcessor.getProcessor().isShowColonne());
				break;
			}
			case "InnerQuotations":{
				ActionProcessor.getProcessor().setShowInnerQuotations(!ActionProcessor.isShowInnerQuotations());
				break;

			}
			case "OuterQuotations":{
				ActionProcessor.getProcessor().setShowOuterQuotations(!ActionProcessor.isShowOuterQuotations());
				break;

			}
			case "HideFacades":{
				ActionProcessor.getProcessor().toggleShowFacades();
				break;

			}
			case "freezeBas":{
				ActionProcessor.getProcessor().toggleFreezeBottom();
				break;

			}
			case "freezeHaut":{
				ActionProcessor.getProcessor().toggleFreezeTop();
				break;

			}
			case "freezeColonne":{
				ActionProcessor.getProcessor().toggleFreezeColonne();
				break;
			}
			case "selected":{
				ActionProcessor.getProcessor().hideSelected();
				break;
			}
			case "showhidden":{
				ActionProcessor.getProcessor().showHiddenElements();
				break;		
			}
			}
		}

	}

	@CanExecute
	public boolean check() {
		// The command is enabled only while a scene is open, since every action works on the
		// current scene's objects.
		return  projectService.getCurrentScene().isPresent();
	}
}
