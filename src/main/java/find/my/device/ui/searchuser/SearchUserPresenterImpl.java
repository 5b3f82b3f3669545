/*
 * Runs a signed user search and reports it over the event bus. search() posts code 100 with true,
 * then builds a ContactRequest from the stored profile id and its sign. It copies in only the
 * non-empty criteria, so empty strings leave those fields as the ContactRequest constructor set
 * them. Results arrive on the schedulers applied from RxSchedulers and are posted as code 208.
 * Completion or an error posts 100 with false, and an error also shows its message.
 */
package find.my.device.ui.searchuser;

import find.my.device.data.ContactRequest;
import find.my.device.data.PreferenceStore;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import java.util.List;

public final class SearchUserPresenterImpl implements SearchUserContract.SearchUserPresenter {
  private SearchUserContract.SearchUserView view;

  private EventBus eventBus;
  private ApiManager apiClient;

  public SearchUserPresenterImpl(SearchUserContract.SearchUserView view) {
    this.view = view;

    eventBus = EventBus.getInstance();
    apiClient = ApiManager.getInstance();
  }

  @Override public void start() {
    view.attach(this);
  }

  @Override public void stop() {
    eventBus.unsubscribe(this);
  }

  @Override public void search(
      String phoneNumber,
      String email,
      String name
  ) {
    eventBus.post(100, true);
    final String profileId = PreferenceStore.getProfileId();
    final String sign = Signer.sign(profileId + "API_SECRET");
    ContactRequest contactRequest = new ContactRequest(profileId, sign);
    if (!name.isEmpty()) {
      contactRequest.name = name;
    }
    if (!phoneNumber.isEmpty()) {
      contactRequest.phoneNumber = phoneNumber;
    }
    if (!email.isEmpty()) {
      contactRequest.email = email;
    }

    apiClient.api.searchUser(contactRequest)
        .compose(RxSchedulers.applySchedulers())
        .subscribe(this::handleResults, this::onSearchError, this::hideLoading);
  }

  private void handleResults(List data)
      throws Exception {
    eventBus.post(208, data);
  }

  private void hideLoading()
      throws Exception {
    eventBus.post(100, false);
  }

  private void onSearchError(Throwable t)
      throws Exception {
    view.showError(t.getLocalizedMessage());
    eventBus.post(100, false);
  }

}
