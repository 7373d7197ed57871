package dressing.events;

import com.badlogic.gdx.Gdx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import melrorio.scenes.SceneEvent;

/**
 * Delivers the events to the handlers subscribed to their topic, in the order of subscription: once the view runs,
 * the view's objects (scenes, controllers, actors) take them in its render thread, the windows in the calling thread.
 */
public class EventDriver {
	private static final EventDriver driver = new EventDriver();

	private final Map<String, List<EventHandler>> subscriptions = new ConcurrentHashMap<>();

	private volatile Thread renderThread;

	private EventDriver() {
	}

	public void setRenderThread(Thread thread) {
		renderThread = thread;
	}

	public static EventDriver getDriver() {
		return driver;
	}

	public void registerSubscription(String topic, EventHandler handler) {
		List<EventHandler> handlers = subscriptions.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public void removeSubscriptions(EventHandler handler) {
		for (List<EventHandler> handlers : subscriptions.values()) {
			handlers.remove(handler);
		}
	}

	public void deliverEvent(SceneEvent topic, Object data) {
		deliverEvent(new Event(topic.name(), data));
	}

	public void deliverEvent(Event event) {
		List<EventHandler> handlers = subscriptions.get(event.getTopic());
		if (handlers == null) {
			return;
		}
		boolean offRenderThread = renderThread != null && Thread.currentThread() != renderThread && Gdx.app != null;
		for (EventHandler handler : handlers) {
			// the windows (dressing.*) take the event in the calling thread, the view's objects in its render thread
			if (offRenderThread && !handler.getClass().getName().startsWith("dressing.")) {
				Gdx.app.postRunnable(() -> handle(handler, event));
			} else {
				handle(handler, event);
			}
		}
	}

	private static void handle(EventHandler handler, Event event) {
		try {
			handler.handle(event);
		} catch (RuntimeException e) {
			// one failing handler must not stop the others
			System.err.println("Event " + event.getTopic() + " failed in " + handler.getClass().getName());
			e.printStackTrace();
		}
	}
}
