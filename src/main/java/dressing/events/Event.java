package dressing.events;

/**
 * An event of the program: a topic (a {@link melrorio.scenes.SceneEvent} name) and its data.
 */
public class Event {
	private final String topic;
	private final Object data;

	public Event(String topic, Object data) {
		this.topic = topic;
		this.data = data;
	}

	public String getTopic() {
		return topic;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Event[" + topic + "]";
	}
}
