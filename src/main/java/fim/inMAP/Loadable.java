package fim.inMAP;

/**
 * Resource with an explicit load and unload pair; update receives the current Viewpoint.
 */
public interface Loadable {

	void load();
	
	void update(Viewpoint view);

	void unload();

	boolean isLoaded();
	
}
