/*
 * Loads and sends messages for one chat by combining event-bus events with signed API calls. start
 * attaches the view and listens for event 400. loadMessages posts true on 100 and subscribes to
 * 206, and the chat delivered there is kept for history loading and sending. Loaded history is
 * shown, each unread incoming message is marked read, and the new-message count is refreshed after
 * each mark. Event 100 gets false when requests finish or fail.
 */
package find.my.device.ui.messages;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import find.my.device.data.BaseResponse;
import find.my.device.data.ChatRecord;
import find.my.device.data.ChatSummary;
import find.my.device.data.PreferenceStore;
import find.my.device.events.EventBus;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;
import find.my.device.utility_api.RxSchedulers;

import java.util.ArrayList;
import java.util.List;

public class MessagesPresenterImpl implements MessagesContract.MessagesPresenter {

    private MessagesContract.MessagesView view;
    private EventBus eventBus;
    private ApiManager api;

    /**
     * Null until the first event 206 arrives; sendMessage ignores calls until then.
     */
    private ChatSummary chat;

    public MessagesPresenterImpl(MessagesContract.MessagesView view) {
        this.view = view;
        this.eventBus = EventBus.getInstance();
        this.api = ApiManager.getInstance();
    }

    @Override
    public final void start() {
        view.attach(this);

        eventBus.subscribe(400, this, this::onNewMessages);

        loadMessages();
    }

    @Override
    public final void stop() {
        // Passes this presenter as owner, the same owner given to every subscribe call here.
        eventBus.unsubscribe(this);
    }

    private void loadMessages() {
        eventBus.post(100, true);
        eventBus.subscribe(206, this, this::onChatLoaded);
    }

    private void onChatLoaded(Object data) throws Exception {
        ChatSummary chat = (ChatSummary) data;
        this.chat = chat;

        String profileId = PreferenceStore.getProfileId();
        // Every request is signed from its key id, either the profile or the message id, joined
        // with the same fixed suffix.
        String sign = Signer.sign(profileId + "YOUR_SIGN_SALT");

        api.api.getChatMessages(profileId, chat.userId, "0", sign)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(messages -> this.onHistoryLoaded(chat, messages),
                    this::onLoadError,
                    this::hideProgress);
    }

    private void onHistoryLoaded(ChatSummary chat, List messages) throws Exception {
        // An empty history shows nothing and marks nothing.
        if (!messages.isEmpty()) {
            view.showMessages(chat.username, messages);
            List<String> markMessages = new ArrayList<>();
            for (ChatRecord item : (List<ChatRecord>) messages) {
                // Collects only unread messages, with readFlag "0", that were sent to the current
                // profile.
                if (item.readFlag.equals("0") && item.userIdTo.equals(PreferenceStore.getProfileId())) {
                    markMessages.add(item.id);
                }
            }
            markAsRead(markMessages);
        }
    }

    private void onLoadError(Throwable throwable) throws Exception {
        view.showError(throwable.getLocalizedMessage());
        // Posts false on 100 so a failed request does not leave the earlier true in place.
        eventBus.post(100, false);
    }

    @Override
    public final void sendMessage(String message) {
        // Without a loaded chat there is no recipient, so the message is dropped.
        if (chat == null) {
            return;
        }
        eventBus.post(100, true);

        String profileId = PreferenceStore.getProfileId();
        String chatId = chat.userId;
        api.api.sendMessage(buildRequest(profileId, chatId, message))
                .compose(RxSchedulers.applySchedulers())
                .subscribe(response -> this.onMessageSent(response),
                        this::onLoadError,
                        this::hideProgress);
    }

    private void onMessageSent(BaseResponse response) throws Exception {
        if (response.success) {
            // A successful send reloads the conversation; a response with success false does
            // nothing further.
            loadMessages();
        }
    }

    private void onNewMessages(Object data) throws Exception {
        // Event 400 triggers the same reload as a successful send.
        loadMessages();
    }

    private static JsonObject buildRequest(String idFrom, String idTo, String body) {
        JsonObject json = new JsonObject();

        String sign = Signer.sign(idFrom + "YOUR_SIGN_SALT");
        // Adds only non-empty values, so a missing id or body leaves that key out of the JSON.
        if (!TextUtils.isEmpty(sign)) json.addProperty("sign", sign);
        if (!TextUtils.isEmpty(idFrom)) json.addProperty("userIdFrom", idFrom);
        if (!TextUtils.isEmpty(idTo)) json.addProperty("userIdTo", idTo);
        if (!TextUtils.isEmpty(body)) json.addProperty("body", body);

        return json;
    }

    private void markAsRead(List<String> readMessages) {

        eventBus.post(100, true);

        // Sends one request per id, each followed on success by a count refresh. With three unread
        // messages the count is fetched three times.
        for (String id : readMessages) {
            String readSign = Signer.sign(id + "YOUR_SIGN_SALT");
            api.api.setOldMessage(id, readSign)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(this::loadNewMessageCount, this::onLoadError);
        }

    }

    private void loadNewMessageCount(BaseResponse ignored) throws Exception {
        String profileId = PreferenceStore.getProfileId();
        String sign = Signer.sign(profileId + "YOUR_SIGN_SALT");
        api.getNewMessageCount(profileId, sign)
                .subscribe(MessagesPresenterImpl::onNewCountLoaded,
                        MessagesPresenterImpl::onCountError, this::hideProgress);
    }

    /**
     * Count errors are dropped without notifying the view.
     */
    private static void onCountError(Throwable ignored) throws Exception {}

    private void hideProgress() throws Exception {
        eventBus.post(100, false);
    }

    private static void onNewCountLoaded(BaseResponse response) throws Exception {
        // Stores the whole response; event 401 is posted only when the response carries an id.
        PreferenceStore.setLastMessageCount(response);
        if (response.id != null) {
            EventBus.getInstance().post(401, response.id);
        }
    }

}
