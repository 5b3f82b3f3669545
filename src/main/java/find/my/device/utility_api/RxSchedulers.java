/*
 * Provides reusable ObservableTransformers for the API layer. applySchedulers moves subscription
 * work to the IO scheduler and delivery to the Android main thread. applyValidItemsFilter does the
 * same after filtering list responses by id. The private helpers take raw Observables, so one
 * untyped implementation serves every element type.
 */
package find.my.device.utility_api;

import android.text.TextUtils;

import find.my.device.data.BaseResponse;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import java.util.ArrayList;
import java.util.List;

public class RxSchedulers {

    public static final String TAG = RxSchedulers.class.getCanonicalName();

    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return upstream -> subscribeOnIoObserveMain(upstream);
    }

    private static ObservableSource subscribeOnIoObserveMain(Observable upstream){
        return upstream
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * The map sits before subscribeOn and observeOn, so filtering runs on the IO thread and only
     * the filtered list reaches the main thread.
     */
    private static ObservableSource mapValidItems(Observable upstream) {
        return upstream
                .map((Function<List, List>) response -> keepValidItems(response))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static <T extends BaseResponse> ObservableTransformer<List<T>, List<T>> applyValidItemsFilter() {
        return upstream -> mapValidItems(upstream);
    }

    // Drops items without an id; fails if a non-empty list has no valid item
    private static List keepValidItems(List list) throws Exception {
        // An empty list passes through unchanged, so having no items is not an error. Otherwise
        // items with a null or empty id are dropped: ids [a, ""] give [a], while [null, ""] throws
        // Unknown error into onError. Every item is cast to BaseResponse.
        if (list.isEmpty())
            return list;
        boolean isAllItemInvalid = true;
        List filteredItemsList = new ArrayList();
        for (Object item : list)
            if (!TextUtils.isEmpty(((BaseResponse) item).id)) {
                isAllItemInvalid = false;
                filteredItemsList.add(item);
            }
        if (isAllItemInvalid)
            throw new RuntimeException("Unknown error");
        return filteredItemsList;
    }
}
