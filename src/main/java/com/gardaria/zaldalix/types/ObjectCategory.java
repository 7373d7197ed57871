/*
 * Pairs each object category with a French display label and turns stored constant names back into
 * categories.
 */
package com.gardaria.zaldalix.types;

public enum ObjectCategory {
	
	HOUSEHOLD_APPLIANCE("Électroménager"), FURNITURE("Mobilier"), OFFICE("Bureautique"),
	DRESSING("Vestiaire"), ELECTRONICS("Électronic"), VESSEL("Récipient"), DOOR_WINDOW("Portes et fenêtres"),
	SANITARY("Sanitaire"), LIGHTING("Éclairage"), ELEMENT_ACCESSORIES("Accessoires d'Element"), OTHER("Divers");
	
	private final String displayName;

	ObjectCategory(String displayParam) {
		this.displayName = displayParam;
	}

	public String displayName() {
		return displayName;
	}
	
	/**
	 * Matches only the exact constant name, so a display label such as "Mobilier", a misspelling
	 * or null prints a stack trace and yields OTHER.
	 */
	public static ObjectCategory fromString(String param) {
		try {
			return ObjectCategory.valueOf(param);
		} catch (IllegalArgumentException | NullPointerException e) {
			e.printStackTrace();
			return OTHER;
		}
	}

}
