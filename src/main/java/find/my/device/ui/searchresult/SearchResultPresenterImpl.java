/*
 * Relays search results from the event bus to the view, and posts the chosen profile back onto the
 * bus. start subscribes to event 208, and stop removes this presenter's subscriptions, so results
 * reach the view only between onResume and onPause.
 */
package find.my.device.ui.searchresult;

import find.my.device.data.UserProfile;
import find.my.device.events.EventBus;
import find.my.device.utility_api.ApiManager;

import java.util.List;

public final class SearchResultPresenterImpl implements SearchResultContract.SearchResultPresenter {

    private SearchResultContract.SearchResultView view;
    private EventBus eventBus;
    private ApiManager api;

    public SearchResultPresenterImpl(SearchResultContract.SearchResultView view) {
        this.view = view;
        eventBus = EventBus.getInstance();
        api = ApiManager.getInstance();
    }

    @Override
    public final void start() {
        // The presenter attaches itself again on each start, although the fragment already
        // attached it when the view was created.
        view.attach(this);
        eventBus.subscribe(208, this, result -> onResultsLoaded(result));
    }

    @Override
    public final void stop() {
        eventBus.unsubscribe(this);
    }

    private void onResultsLoaded(Object result) throws Exception {
        // The payload is cast without a type check on its elements. A payload that is not a List
        // fails here with ClassCastException.
        view.showResults((List<UserProfile>) result);
    }

    @Override
    public final void onResultSelected(UserProfile result) {
        // The selected profile is posted as event 210 for whichever subscriber handles it.
        eventBus.post(210, result);
    }
}
