package melrorio.animation;

/**
 * Something to run once, e.g. when an animation ends.
 */
@FunctionalInterface
public interface ICallable {
	void call();
}
