/*
 * Runs a JFace wizard that creates a scene object from a start form and one configuration page per
 * object kind. Each configuration page is built from its own copy of the given geometry and from
 * the current scene. A create-object command event carries a type string, and that string picks
 * which page becomes the tracked current page and is shown. The tracked page decides when Finish
 * is enabled and is the page finished. Event subscription starts in the constructor and ends in
 * dispose, which cancel also calls.
 */
package dressing.ui.project;

import com.gardaria.zaldalix.services.IProjectService;
import com.gardaria.zaldalix.utils.di.OSGIUtilities;

import dressing.events.Event;
import dressing.events.EventHandler;
import dressing.handlers.gdx.ToolControlHandler;
import dressing.ui.shapedrawer.FinalPage;

import melrorio.scenes.Scene;
import melrorio.scenes.SceneEvent;

import geometry.CompoundObject;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;

public class CreateFormWizard extends Wizard implements  EventHandler {

    /**
     * Kept apart from the container's own page. It is set by addPages and setCurrentPage, and read
     * by canFinish and performFinish.
     */
    private IWizardPage currentPage;
    private FloorConfigWizardFormPage floorPage;
    private MarbreConfigWizardFormPage MarbrePage;
    private WallConfigWizardFormPage wallPage;
    private CreateFormPage formPage;
    private SocleWizardPage soclepage;
    private CompoundObject geometry;
    private CeilingConfigWizardPage ceilingPage;
    private LedWizardPage ledPage;
    /**
     * Filled by the injection call in the constructor, looked up by this field name, and addPages
     * depends on it.
     */
    private IProjectService projectService;

    public CreateFormWizard(CompoundObject geometry) {
        setWindowTitle("Création d'un objet");
        this.geometry = geometry;
        // From here on, handle receives command events until dispose unsubscribes.
        subscribe(SceneEvent.CREATE_OBJECT_CMD.name());
        OSGIUtilities.getInstance().injetcService(this, "projectService");
    }

    public CreateFormPage getFormPage() {
        return formPage;
    }


    @Override
    public void addPages() {


        // A current scene must exist, because every configuration page is given it.
        Scene scene  = projectService.getCurrentScene().get();

        formPage = new CreateFormPage();

        // Each page gets the result of its own cpy() call rather than the geometry field itself.
        wallPage = new WallConfigWizardFormPage(geometry.cpy(), scene);

        floorPage = new FloorConfigWizardFormPage(geometry.cpy(), scene);

        soclepage = new SocleWizardPage(geometry.cpy(), scene);

        MarbrePage = new MarbreConfigWizardFormPage("", geometry.cpy(), scene);

        ceilingPage = new CeilingConfigWizardPage(geometry.cpy(), scene);

        ledPage = new LedWizardPage(geometry.cpy(), scene);


        // The order of these addPage calls sets the Next and Back order, and formPage comes first
        // so it is the starting page.
        addPage(formPage);
        addPage(wallPage);
        addPage(floorPage);
        addPage(MarbrePage);
        addPage(soclepage);
        addPage(ceilingPage);
        addPage(ledPage);

        currentPage = getStartingPage();
    }

    @Override
    public boolean performFinish() {

        // The tracked page must implement FinalPage or this cast throws; onHide runs before the
        // object selection is triggered.
        FinalPage page = (FinalPage) currentPage;
        page.onHide();
        ToolControlHandler.getInstance().triggerSelectObject();

        return true;
    }

    public FloorConfigWizardFormPage getFloorPage() {
        return floorPage;
    }

    public void setFloorPage(FloorConfigWizardFormPage floorPage) {
        this.floorPage = floorPage;
    }


    public WallConfigWizardFormPage getWallPage() {
        return wallPage;
    }

    public MarbreConfigWizardFormPage getMarbrePage() {
        return MarbrePage;
    }

    public void setMarbrePage(MarbreConfigWizardFormPage marbrePage) {
        MarbrePage = marbrePage;
    }

    public void setWallPage(WallConfigWizardFormPage wallPage) {
        this.wallPage = wallPage;
    }

    public SocleWizardPage getSoclepage() {
        return soclepage;
    }

    public void setSoclepage(SocleWizardPage soclepage) {
        this.soclepage = soclepage;
    }

    /**
     * A null tracked page, as before addPages, leaves Finish disabled.
     */
    public boolean canFinish() {
        if (currentPage != null && currentPage.isPageComplete())
            return true;
        else
            return false;
    }

    public void setCurrentPage(IWizardPage page) {

        // The field is set and onDisplay runs before updateButtons, so canFinish is checked
        // against the new page.
        this.currentPage = page;
        ((FinalPage) currentPage).onDisplay();
        getContainer().updateButtons();
    }

    @Override
    public boolean performCancel() {
        dispose();
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Stops further events from reaching handle after the wizard is gone.
        unsubscribe();
    }

    private void createObjectSelected(String type) {

        WizardPage page = null;

        // For example, "LED" selects ledPage, while an unknown string such as "DOOR" throws before
        // anything is shown.
        switch (type) {

            case "CEILING": {
                page = ceilingPage;
                break;
            }
            case "FLOOR": {
                page = floorPage;
                break;
            }
            case "WALL": {
                page = wallPage;
                break;
            }
            case "MARBLE": {
                page = MarbrePage;
                break;
            }
            case "PLINTH": {
                page = soclepage;
                break;
            }

            case "LED":
                page = ledPage;
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + type);
        }

        if (page != null)
            displayPage(page);
    }


    private void displayPage(WizardPage page){


        // setCurrentPage runs first, so the tracked page has already changed if showPage then
        // fails; a NullPointerException is only printed.
        try{

            setCurrentPage(page);
            getContainer().showPage(page);
        }catch (NullPointerException e){
            e.printStackTrace();
            System.err.println("error");
        }


    }

    @Override
    public void handle(Event event) {
        // valueOf throws for a topic that is not a SceneEvent name; the event data's string form
        // is the object type key.
        SceneEvent eventTopic = SceneEvent.valueOf(event.getTopic());

        switch (eventTopic) {
            case CREATE_OBJECT_CMD : {
                createObjectSelected(event.getData().toString());
                break;
            }
            default:
                throw new IllegalArgumentException("Unexpected value: " + eventTopic);
        }
    }
}
