/*
 * Root of the project tree: it holds the client and site details and the kitchens, and answers the
 * tree interface with the kitchens as its children. After an XML read, initAfterRead must be
 * called so that each kitchen is initialised and linked back to its project. addElement keeps the
 * same link for kitchens added later.
 */
package dressing.model;

import com.gardaria.zaldalix.utils.IDisposable;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Un projet : le client, le chantier et ses cuisines.
 */
@XmlRootElement(name = "ZaldaLixProject")
public class ZaldaLixProject extends ObservableEntity implements ProjectRoot, IDisposable {

	public enum ProjectType {
		/**
		 * The toString labels are what the user sees; name() still returns KITCHEN or DRESSING, so
		 * valueOf must be given the constant name, not the label.
		 */
		KITCHEN {
			@Override
			public String toString() {
				return "Cuisine";
			}
		},
		DRESSING {
			@Override
			public String toString() {
				return "Dressing";
			}
		}
	}

	private UUID id;
	private String name;
	private String client;
	private String clientNumber;
	private String commercial;
	private String commercialPhone;
	private String site;
	private String chantier;
	private String appartement;
	private String etage;
	private ProjectType type = ProjectType.KITCHEN;
	private LocalDateTime creationDate;
	private long version;
	private List<Kitchen> kitchens = new ArrayList<>();

	private transient String projectDirectory;
	private transient boolean loaded;

	/**
	 * Reprend les valeurs d'un autre projet.
	 */
	public void set(ZaldaLixProject other) {
		// A null source leaves this project unchanged.
		if (other == null) {
			return;
		}
		id = other.id;
		name = other.name;
		client = other.client;
		clientNumber = other.clientNumber;
		commercial = other.commercial;
		commercialPhone = other.commercialPhone;
		site = other.site;
		chantier = other.chantier;
		appartement = other.appartement;
		etage = other.etage;
		type = other.type;
		creationDate = other.creationDate;
		version = other.version;
		// Runtime state such as the directory and the loaded flag is copied too, and no change
		// event is fired.
		projectDirectory = other.projectDirectory;
		loaded = other.loaded;
		// The list itself is copied, so adding a kitchen to one project later does not change the
		// other, but both hold the same kitchen objects.
		kitchens = new ArrayList<>(other.getKitchens());
	}

	/**
	 * Relie les cuisines lues a leur projet et recharge ce qui n'est pas ecrit (materiaux, listes).
	 */
	public void initAfterRead() {
		for (Kitchen kitchen : getKitchens()) {
			kitchen.init();
			kitchen.setProject(this);
		}
	}

	public void addElement(Kitchen kitchen) {
		if (kitchen == null) {
			return;
		}
		// A kitchen already in the list is not added twice, but it is still relinked and the event
		// below is still fired.
		if (!getKitchens().contains(kitchen)) {
			getKitchens().add(kitchen);
		}
		if (kitchen.getProject() != this) {
			kitchen.setProject(this);
		}
		propagatePropertyChangeEvent("project.child.added", null, kitchen);
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		// Only the name setter notifies listeners; the other field setters assign silently.
		firePropertyChangeEvent("name", old, name);
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(String clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getCommercial() {
		return commercial;
	}

	public void setCommercial(String commercial) {
		this.commercial = commercial;
	}

	public String getCommercialPhone() {
		return commercialPhone;
	}

	public void setCommercialPhone(String commercialPhone) {
		this.commercialPhone = commercialPhone;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getChantier() {
		return chantier;
	}

	public void setChantier(String chantier) {
		this.chantier = chantier;
	}

	public String getAppartement() {
		return appartement;
	}

	public void setAppartement(String appartement) {
		this.appartement = appartement;
	}

	public String getEtage() {
		return etage;
	}

	public void setEtage(String etage) {
		this.etage = etage;
	}

	public ProjectType getType() {
		return type;
	}

	public void setType(ProjectType type) {
		this.type = type;
	}

	public LocalDateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(LocalDateTime creationDate) {
		this.creationDate = creationDate;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public List<Kitchen> getKitchens() {
		// The list is recreated when null, for example after setKitchens(null), so this getter
		// never returns null.
		if (kitchens == null) {
			kitchens = new ArrayList<>();
		}
		return kitchens;
	}

	public void setKitchens(List<Kitchen> kitchens) {
		this.kitchens = kitchens;
	}

	/**
	 * La cuisine ouverte avec le projet : la premiere.
	 */
	public Kitchen getCurrentKitchen() {
		// Null when the project has no kitchen.
		return getKitchens().isEmpty() ? null : getKitchens().get(0);
	}

	@Override
	public void dispose() throws Exception {
		loaded = false; // opened again, the project is read again from its files
		// Kitchens are disposed in list order; an exception from one stops the loop and
		// propagates.
		for (Kitchen kitchen : getKitchens()) {
			kitchen.dispose();
		}
	}

	public String getProjectDirectory() {
		// When no directory was set, a path under the workspace projects folder is derived from
		// the name, so the name Villa gives <projects path>/Villa. The path is not stored, so a
		// later rename changes it. With neither a directory nor a name, null is returned.
		if (projectDirectory == null && getName() != null)
			return dressing.config.WorkspaceConfiguration.getProjectsPath() + java.io.File.separator + getName();
		return projectDirectory;
	}

	public void setProjectDirectory(String projectDirectory) {
		this.projectDirectory = projectDirectory;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	@Override
	public Object getDirectParent() {
		return null;
	}

	@Override
	public boolean hasChildren() {
		return !getKitchens().isEmpty();
	}

	@Override
	public Object[] getChildren() {
		return getKitchens().toArray();
	}

	@Override
	public String getNodeName() {
		// An unnamed project still shows a label in the tree and in toString.
		return name != null ? name : "projet sans nom";
	}

	@Override
	public String getLabelIconPath() {
		return "icon-projet.png";
	}

	@Override
	public String toString() {
		return getNodeName();
	}
}
