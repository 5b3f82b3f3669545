package find.my.device.ui.searchuser;

import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

/**
 * Search screen contract; beyond attach, the view only shows an error.
 */
public interface SearchUserContract {
  interface SearchUserView extends Attachable<SearchUserPresenter> {
    void showError(String message);

  }

  interface SearchUserPresenter extends Lifecycle {
    /**
     * An empty string means that field is left off the request.
     */
    void search(
        String phoneNumber,
        String email,
        String userName
    );
  }
}
