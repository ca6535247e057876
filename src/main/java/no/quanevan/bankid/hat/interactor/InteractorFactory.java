package no.quanevan.bankid.hat.interactor;

/**
 * Provides static interactors to be used by the application. In addition, the
 * instance can be set. This allows replacing the interactor for testing
 * purposes. Default is an interactive console interactor.
 */
public class InteractorFactory {
	/**
	 * The default instance.
	 */
	private static Interactor instance = new ConsoleInteractor();

	/**
	 * Returns the current interactor.
	 * 
	 * @return the active interactor
	 */
	public static Interactor getInstance() {
		// Shared by the whole application; the default is built when the class loads.
		return instance;
	}

	/**
	 * Sets the interactor to return when requested.
	 * 
	 * @param instance
	 *            the interactor to return
	 */
	public static void setInstance(Interactor instance) {
		// Not synchronized; replace the instance before other threads start asking for it.
		InteractorFactory.instance = instance;
	}

}
