package dressing.events;

/**
 * Receives the events of the topics it subscribed to through {@link EventDriver}.
 */
public interface EventHandler {

	void handle(Event event);

	default void subscribe(String... topics) {
		for (String topic : topics) {
			EventDriver.getDriver().registerSubscription(topic, this);
		}
	}

	/** removes this handler from every topic */
	default void unsubscribe() {
		EventDriver.getDriver().removeSubscriptions(this);
	}
}
