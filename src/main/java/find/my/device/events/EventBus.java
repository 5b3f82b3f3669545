package find.my.device.events;

import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;

/**
 * Event codes to payloads. A subscriber also gets the last payload posted under its code, except
 * for the toolbar clicks (404, 406-410), which reach only those subscribed when they happen. Null
 * payloads are delivered as null; handlers run on the main thread. An owner holds one
 * subscription per code: subscribing again replaces it.
 */
public class EventBus {

    public static EventBus instance;

    /** One subject per code; each item is a one-element array so that null can be carried. */
    public final Map<Integer, Subject<Object[]>> handlers = new HashMap<>();
    public final Map<Object, Map<Integer, Disposable>> subscriptions = new HashMap<>();
    public final CompositeDisposable disposables = new CompositeDisposable();

    public static synchronized EventBus getInstance() {
        if (instance == null) instance = new EventBus();
        return instance;
    }

    private synchronized Subject<Object[]> subject(int code) {
        Subject<Object[]> subject = handlers.get(code);
        if (subject == null) {
            boolean click = code == 404 || code >= 406 && code <= 410;
            subject = (click ? PublishSubject.<Object[]>create() : BehaviorSubject.<Object[]>create()).toSerialized();
            handlers.put(code, subject);
        }
        return subject;
    }

    public void post(int code, Object payload) {
        subject(code).onNext(new Object[]{payload});
    }

    public synchronized void subscribe(int code, Object owner, Consumer<Object> handler) {
        Disposable disposable = subject(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(box -> deliver(code, handler, box[0]));
        Map<Integer, Disposable> own = subscriptions.get(owner);
        if (own == null) subscriptions.put(owner, own = new HashMap<>());
        Disposable previous = own.put(code, disposable);
        if (previous != null) disposables.remove(previous);
        disposables.add(disposable);
    }

    public synchronized void unsubscribe(Object owner) {
        Map<Integer, Disposable> own = subscriptions.remove(owner);
        if (own != null)
            for (Disposable disposable : own.values()) disposables.remove(disposable);
    }

    // A failing handler is logged, so that it neither ends the subscription nor crashes the app.
    private static void deliver(int code, Consumer<Object> handler, Object payload) {
        try {
            handler.accept(payload);
        } catch (Throwable e) {
            Log.e("EventBus", "handler for " + code + " failed", e);
        }
    }
}
