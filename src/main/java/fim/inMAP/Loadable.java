package fim.inMAP;

/**
 * Animation with an explicit begin and cancel pair; update receives the current Viewpoint.
 */
public interface Loadable {

	void begin();
	
	void update(Viewpoint view);

	void cancel();

	boolean isRunning();
	
}
