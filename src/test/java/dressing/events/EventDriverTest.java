/*
 * Checks that the EventDriver from its static accessor passes each event's data to a handler
 * subscribed to that topic, skips other topics, and stops delivering after unsubscribe.
 */
package dressing.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventDriverTest {

	@Test
	void deliversToTheSubscribersOfTheTopicUntilTheyUnsubscribe() {
		List<Object> received = new ArrayList<>();
		EventHandler handler = event -> received.add(event.getData());
		// The topic names are unique to this test because the driver is shared across the whole
		// JVM.
		handler.subscribe("EVENT_DRIVER_TEST_A", "EVENT_DRIVER_TEST_B");

		EventDriver.getDriver().deliverEvent(new Event("EVENT_DRIVER_TEST_A", 1));
		EventDriver.getDriver().deliverEvent(new Event("EVENT_DRIVER_TEST_OTHER", 2));
		EventDriver.getDriver().deliverEvent(new Event("EVENT_DRIVER_TEST_B", 3));
		handler.unsubscribe();
		EventDriver.getDriver().deliverEvent(new Event("EVENT_DRIVER_TEST_A", 4));

		// Only 1 and 3 arrive: 2 is on a topic the handler never subscribed to, and 4 comes after
		// unsubscribe.
		assertEquals(List.of(1, 3), received);
	}
}
