package melrorio.animation;

import melrorio.object3d.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the submitted animations together, one step per frame, until each is finished.
 */
public class AnimationManager {
	private static AnimationManager instance;
	private final List<Animation> animations = new ArrayList<>();

	public static synchronized AnimationManager getInstance() {
		if (instance == null) {
			instance = new AnimationManager();
		}
		return instance;
	}

	public synchronized void submitAnimations(Animation... submitted) {
		for (Animation animation : submitted) {
			if (animation != null) {
				animations.add(animation);
			}
		}
	}

	/** advances every running animation by delta seconds */
	public void animate(float delta) {
		List<Animation> running;
		synchronized (this) {
			running = new ArrayList<>(animations);
		}
		List<Animation> finished = new ArrayList<>();
		for (Animation animation : running) {
			if (animation.animate(delta)) {
				finished.add(animation);
			}
		}
		synchronized (this) {
			animations.removeAll(finished);
		}
	}
}
