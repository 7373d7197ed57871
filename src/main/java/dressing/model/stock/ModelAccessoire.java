package dressing.model.stock;

import java.util.UUID;

import param.AccessoireInstance;
import param.Article;

/**
 * Un accessoire pose dans un design ou une cuisine, avec sa quantite.
 */
public class ModelAccessoire {
	private final AccessoireInstance accessoire;
	private UUID id;
	private String name;
	private Double number = 0d;

	public ModelAccessoire(AccessoireInstance accessoire) {
		this.accessoire = accessoire;
	}

	public AccessoireInstance getAccessoire() {
		return accessoire;
	}

	public Article getArticle() {
		return accessoire.getAccessoire();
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
		this.name = name;
	}

	public Double getNumber() {
		return number;
	}

	public void setNumber(double number) {
		this.number = number;
	}
}
