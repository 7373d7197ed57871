package dressing.model.stock;

import java.util.UUID;

import param.QuincaillerieInstance;

/**
 * Une quincaillerie d'un accessoire pose (ou d'un design), avec sa quantite.
 */
public class ModelQuincaillerie {
	private final QuincaillerieInstance quincaillerie;
	private final ModelAccessoire accessoire;
	private UUID id;
	private String name;
	private Double number = 0d;

	public ModelQuincaillerie(QuincaillerieInstance quincaillerie, ModelAccessoire accessoire) {
		this.quincaillerie = quincaillerie;
		this.accessoire = accessoire;
	}

	public QuincaillerieInstance getQuincaillerie() {
		return quincaillerie;
	}

	public ModelAccessoire getAccessoire() {
		return accessoire;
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
