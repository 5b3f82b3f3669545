/*
 * Splits the chat screen into a presenter that starts, stops and sends messages, and a view that
 * receives the presenter through attach and shows history or errors.
 */
package find.my.device.ui.messages;

import find.my.device.data.ChatRecord;
import find.my.device.ui.Attachable;
import find.my.device.ui.Lifecycle;

import java.util.List;

public interface MessagesContract {
    interface MessagesPresenter extends Lifecycle {
        void sendMessage(String message);
    }

    interface MessagesView extends Attachable<MessagesPresenter> {
        void showMessages(String username, List<ChatRecord> messages);

        void showError(String message);
    }
}
