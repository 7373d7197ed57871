package dressing.ui.shapedrawer;

/**
 * Page finale d'un assistant de forme : notifiée quand elle est affichée et quand l'assistant se termine.
 */
public interface FinalPage {

	/** called when the wizard finishes on this page: applies the page to the scene */
	void onHide();

	/** called when the page becomes the current page */
	default void onDisplay() {
	}
}
