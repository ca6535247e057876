package no.quanevan.bankid.hat.util;

/**
 * Prints a prompt and then masks what is typed on the console until stopMasking() is called.
 */
public class EraserThread implements Runnable {
	/**
	 * Volatile, so the loop in run(), on its own thread, sees stopMasking() called from another
	 * thread.
	 */
	private volatile boolean masking = true;

	/**
	 * @param prompt the text shown before the masked input
	 */
	public EraserThread(String prompt) {
		System.out.print(prompt);
	}

	public void run() {
		while (masking) {
			// A backspace then a space, every millisecond, overwrites each character just echoed.
			System.out.print("\010 ");
			System.out.flush();
			try {
				Thread.sleep(1);
			} catch (InterruptedException ie) {
				return;
			}
		}
	}

	/**
	 * Stops the masking.
	 */
	public void stopMasking() {
		this.masking = false;
	}
}
