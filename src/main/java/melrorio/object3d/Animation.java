package melrorio.object3d;

import melrorio.animation.ICallable;

/** an animation over a duration (seconds): each step applies its progress, the callable runs once at the end */
public abstract class Animation {

	protected float duration;
	protected float elapsed;
	private boolean finished;
	private ICallable postAnimationCallable;

	public Animation(float duration) {
		this.duration = duration;
	}

	/** applies the state at the given progress, from 0 to 1 */
	protected abstract void apply(float progress);

	/** advances by delta seconds; returns true once finished */
	public boolean animate(float delta) {
		if (finished)
			return true;
		elapsed += delta;
		float progress = duration <= 0 ? 1 : Math.min(elapsed / duration, 1);
		apply(progress);
		if (progress >= 1) {
			finished = true;
			if (postAnimationCallable != null)
				postAnimationCallable.call();
		}
		return finished;
	}

	public void setPostAnimationCallable(ICallable postAnimationCallable) {
		this.postAnimationCallable = postAnimationCallable;
	}
}
