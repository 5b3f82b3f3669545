/*
 * Start and stop callbacks a presenter receives from its screen.
 */
package find.my.device.ui;

public interface Lifecycle {
	void start();

	void stop();
}
