/*
 * Pairs the main view, which gets its presenter through attach, with a presenter that has only the
 * start and stop lifecycle calls.
 */
package find.my.device.ui.main;

import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

public interface MainContract {

    interface MainView extends Attachable<MainPresenter> {
    }

    interface MainPresenter extends Lifecycle {
    }
}
