/*
 * Root of the cutting tree: an id given at construction, ref, client and project strings, and its
 * articles. getV_art returns the final list itself, so articles are added through it rather than
 * replaced.
 */
package modeljtree;

import java.util.ArrayList;
import java.util.List;

/**
 * Le projet de decoupe : ses articles (caissons) et leurs pieces.
 */
public class ModelTree {
	private int id;
	private String ref;
	private String client;
	private String project;
	private final List<ArticleTree> v_art = new ArrayList<>();

	public ModelTree(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public List<ArticleTree> getV_art() {
		return v_art;
	}
}
