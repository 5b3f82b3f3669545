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
        return m -> subscribeOnIoObserveMain(m);
    }

    private static ObservableSource subscribeOnIoObserveMain(Observable m){
        final ObservableSource o =
        m
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        return o;
    }

    private static ObservableSource mapValidItems(Observable l) {
        return l
                .map((Function<List, List>) response -> keepValidItems(response))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static <T extends BaseResponse> ObservableTransformer<List<T>, List<T>> applyValidItemsFilter() {
        return l -> mapValidItems(l);
    }

    // Drops items without an id; fails if a non-empty list has no valid item
    private static List keepValidItems(List list) throws Exception {
        if (list.isEmpty())
            return list;
        boolean isAllItemInvalid = true;
        List filteredItemsList = new ArrayList();
        for (Object obj : list)
            if (!TextUtils.isEmpty(((BaseResponse) obj).id)) {
                isAllItemInvalid = false;
                filteredItemsList.add(obj);
            }
        if (isAllItemInvalid)
            throw new RuntimeException("Unknown error");
        return filteredItemsList;
    }
}
