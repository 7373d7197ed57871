/*
 * Holds an editable snapshot of a project's client and site fields and, when the project has a
 * current kitchen, that kitchen's name, three materials and a separate copy of its scene
 * preferences. Setters change only this snapshot, so nothing reaches the project or scene until
 * apply runs. apply validates everything first, then writes the values back onto the project and
 * kitchen and fires a "project.modify" property change. apply(true) also pushes the chosen door
 * handle onto every handle already placed in the scene.
 */
package dressing.controller;

import dressing.events.EventDriver;
import dressing.model.DesignException;
import dressing.model.Kitchen;
import dressing.model.ZaldaLixProject;

import melrorio.object3d.DoorHandle;
import melrorio.object3d.KitchenElement;
import melrorio.scenes.SceneEvent;
import melrorio.scenes.ScenePreferences;
import melrorio.shaders.PbrMaterial;

import param.impl.MaterialImpl;

public class ProjectModification {
    /**
     * Project that apply writes back to and on which the change event is fired.
     */
    private final ZaldaLixProject target;
    /**
     * Captured once at construction and may be null; when null, the kitchen name and materials
     * stay null and are neither validated nor applied.
     */
    private final Kitchen kitchen;
    private final String projectName;

    /**
     * Working copy of the scene preferences, never null: copyPreferences returns fresh defaults
     * when there is no kitchen.
     */
    private final ScenePreferences preferences;
    private String client;
    private String clientNumber;
    private String commercial;
    private String commercialPhone;
    private String site;
    private String chantier;
    private String appartement;
    private String etage;

    private String kitchenName;
    private MaterialImpl primaryMaterial;
    private MaterialImpl faceMaterial;
    private MaterialImpl backMaterial;


    /**
     * Every value is read once here, so later changes made directly on the target are not seen and
     * are overwritten by apply.
     */
    public ProjectModification(ZaldaLixProject target) {
        this.target = target;
        this.kitchen = target.getCurrentKitchen();
        this.projectName = target.getName();
        this.client = target.getClient();
        this.clientNumber = target.getClientNumber();
        this.commercial = target.getCommercial();
        this.commercialPhone = target.getCommercialPhone();
        this.site = target.getSite();
        this.chantier = target.getChantier();
        this.appartement = target.getAppartement();
        this.etage = target.getEtage();
        // A copy rather than the live object, so edits in a dialog don't show in the scene before
        // apply.
        this.preferences = copyPreferences(kitchen == null ? null : kitchen.getScene().getPreferences());

        if (kitchen != null) {
            this.kitchenName = kitchen.getName();
            this.primaryMaterial = kitchen.getPrimaryMaterial();
            this.faceMaterial = kitchen.getFaceMaterial();
            this.backMaterial = kitchen.getBackMaterial();
        }
    }

    /**
     * Returns the kitchen captured at construction, even if the project's current kitchen has
     * changed since.
     */
    public Kitchen getEditedKitchen() {
        return kitchen;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * Returns the working copy itself, so callers edit it in place; the edits reach the scene only
     * in apply.
     */
    public ScenePreferences getPreferences() {
        return preferences;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String value) {
        this.client = value;
    }

    public String getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(String value) {
        this.clientNumber = value;
    }

    public String getCommercial() {
        return commercial;
    }

    public void setCommercial(String value) {
        this.commercial = value;
    }

    public String getCommercialPhone() {
        return commercialPhone;
    }

    public void setCommercialPhone(String value) {
        this.commercialPhone = value;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String value) {
        this.site = value;
    }

    public String getChantier() {
        return chantier;
    }

    public void setChantier(String value) {
        this.chantier = value;
    }

    public String getAppartement() {
        return appartement;
    }

    public void setAppartement(String value) {
        this.appartement = value;
    }

    public String getEtage() {
        return etage;
    }

    public void setEtage(String value) {
        this.etage = value;
    }

    public String getKitchenName() {
        return kitchenName;
    }

    public void setKitchenName(String value) {
        this.kitchenName = value;
    }

    public MaterialImpl getPrimaryMaterial() {
        return primaryMaterial;
    }

    public void setPrimaryMaterial(MaterialImpl value) {
        this.primaryMaterial = value;
    }

    public MaterialImpl getFaceMaterial() {
        return faceMaterial;
    }

    public void setFaceMaterial(MaterialImpl value) {
        this.faceMaterial = value;
    }

    public MaterialImpl getBackMaterial() {
        return backMaterial;
    }

    public void setBackMaterial(MaterialImpl value) {
        this.backMaterial = value;
    }


    /**
     * Only the client phone number is checked. For example, "+33 6 12-34" passes: "+33" fills the
     * optional prefix, then a space, then digits, spaces and hyphens. "abc" fails. A null or empty
     * value is rejected before the pattern is tried.
     */
    public void checkProject() throws DesignException {
        if (clientNumber == null || clientNumber.isEmpty()) {
            throw new DesignException("Le numéro de téléphone du client est obligatoire");
        }
        if (!clientNumber.matches("^(\\+\\d{1,4})?\\s?[0-9\\s-]+$")) {
            throw new DesignException("Numéro de téléphone invalide!");
        }
    }

    /**
     * Same as apply(false): door handles already placed in the scene are left as they are.
     */
    public void apply() throws DesignException {
        apply(false);
    }

    /**
     * All checks run before any write, so a DesignException leaves the project and the kitchen
     * unchanged.
     */
    public void apply(boolean updateExistingHandles) throws DesignException {
        checkProject();
        if (kitchen != null) {
            if (kitchenName == null || kitchenName.trim().isEmpty()) {
                throw new DesignException("Le nom de cuisine est obligatoire");
            }
            // A material passes only if it is non-null and its thickness is finite and above 0; a
            // thickness of 0 or NaN is rejected.
            if (!validMaterial(primaryMaterial) || !validMaterial(faceMaterial) || !validMaterial(backMaterial)) {
                throw new DesignException("Les matériaux doivent être renseignés avec une épaisseur supérieure à 0");
            }
        }

        target.setClient(client);
        target.setClientNumber(clientNumber);
        target.setCommercial(commercial);
        target.setCommercialPhone(commercialPhone);
        target.setSite(site);
        target.setChantier(chantier);
        target.setAppartement(appartement);
        target.setEtage(etage);

        if (kitchen != null) {
            kitchen.setName(kitchenName);
            kitchen.setPrimaryMaterial(primaryMaterial);
            kitchen.setFaceMaterial(faceMaterial);
            kitchen.setBackMaterial(backMaterial);
            ScenePreferences live = kitchen.getScene().getPreferences();
            // The live handle is cleared before the copy is applied, in the same way
            // copyPreferences clears it before assigning one.
            live.setDoorHandle(null);
            live.set(preferences);
            // The handle is read back from the live preferences after set. applyHandles
            // dereferences it, so the applied preferences need a door handle when this flag is
            // true.
            if (updateExistingHandles) applyHandles(live.getDoorHandle());
        }
        // Fired only after every write, with null as the old value and the project as the new
        // value.
        target.propagatePropertyChangeEvent("project.modify", null, target);
    }

    /**
     * Each existing handle takes the model id, dimension, name, price and preview path of the
     * given handle. Its model and preview image are set to null. Each handle gets its own material
     * copy, so no two handles share one material object. Elements with no handles are skipped and
     * get no refresh or event. Every other element is marked for refresh and announced with
     * OBJECT_CHANGED.
     */
    private void applyHandles(DoorHandle handle) {
        for (KitchenElement element : kitchen.getScene().getKitchenElements()) {
            if (element.getDoorHandles() == null || element.getDoorHandles().isEmpty()) continue;
            for (DoorHandle existing : element.getDoorHandles().values()) {
                existing.setModelId(handle.getModelId());
                existing.setModel(null);
                existing.setMaterial(copyMaterial(handle.getMaterial()));
                existing.setDimension(handle.getDimension());
                existing.setName(handle.getName());
                existing.setPrice(handle.getPrice());
                existing.setPreviewPath(handle.getPreviewPath());
                existing.setPreviewImg(null);
            }
            element.setRequireRefrech(true);
            EventDriver.getDriver().deliverEvent(SceneEvent.OBJECT_CHANGED, element);
        }
    }


    private boolean validMaterial(MaterialImpl material) {
        return material!=null && Double.isFinite(material.getEpaisseur()) && material.getEpaisseur() > 0;
    }


    /**
     * Starts from new ScenePreferences(false), so a null original yields those defaults. After
     * set(original), the materials, the plinth color and the door handle are each replaced by a
     * cpy of their own. This way, edits to the copy do not change the objects held by the
     * original.
     */
    private static ScenePreferences copyPreferences(ScenePreferences original) {
        ScenePreferences copy = new ScenePreferences(false);
        if (original == null) return copy;

        copy.set(original);
        copy.setWallMtl(copyMaterial(original.getWallMtl()));
        copy.setFloorMtl(copyMaterial(original.getFloorMtl()));
        copy.setCeilingMaterial(copyMaterial(original.getCeilingMaterial()));
        copy.setMarbleMtl(copyMaterial(original.getMarbleMtl()));
        copy.setFacadeMtl(copyMaterial(original.getFacadeMtl()));
        copy.setBoxMtl(copyMaterial(original.getBoxMtl()));
        copy.setBackMtl(copyMaterial(original.getBackMtl()));
        copy.setPlinthColor(original.getPlinthColor() == null ? null : original.getPlinthColor().cpy());
        DoorHandle originalHandle = original.getDoorHandle();
        if (originalHandle != null) {
            DoorHandle handle = originalHandle.cpy();
            handle.setMaterial(copyMaterial(originalHandle.getMaterial()));
            // Clears the handle first, then assigns the copied handle.
            copy.setDoorHandle(null);
            copy.setDoorHandle(handle);
        }
        // Ceiling texture and world size are copied explicitly after the materials.
        copy.setCeilingTexture(original.getCeilingTexture());
        copy.setWORLD_WIDTH(original.getWORLD_WIDTH());
        copy.setWORLD_HEIGHT(original.getWORLD_HEIGHT());
        return copy;
    }

    /**
     * Null passes through unchanged. After cpy, opacity, opacity map path, clear coat and coat
     * roughness are copied explicitly. The emissive value is copied with its own cpy when present;
     * when absent, the copy keeps whatever cpy gave it.
     */
    private static PbrMaterial copyMaterial(PbrMaterial material) {
        if (material == null) return null;
        PbrMaterial copy = material.cpy();
        copy.setOpacity(material.getOpacity());
        copy.setOpacityMapPath(material.getOpacityMapPath());
        copy.setClearCoat(material.getClearCoat());
        copy.setCoatRoughness(material.getCoatRoughness());
        if (material.getEmissive() != null) {
            copy.setEmissive(material.getEmissive().cpy());
        }
        return copy;
    }

}
