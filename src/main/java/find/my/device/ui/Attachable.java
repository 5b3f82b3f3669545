/*
 * Generic hook through which a view is handed its presenter.
 */
package find.my.device.ui;

public interface Attachable<T> {
	void attach(T presenter);
}
