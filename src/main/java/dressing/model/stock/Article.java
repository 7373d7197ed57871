package dressing.model.stock;

import java.util.UUID;

/**
 * Un article (accessoire ou quincaillerie) pose dans un design ou une cuisine, avec sa quantite.
 */
public abstract class Article {
	private UUID id;
	private String name;
	private Double number = 0d;

	/**
	 * L'article de la bibliotheque.
	 */
	public abstract param.Article getArticle();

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
