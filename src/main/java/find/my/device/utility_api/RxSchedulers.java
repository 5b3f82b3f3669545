package find.my.device.utility_api;

import android.text.TextUtils;

import find.my.device.data.BaseResponse;

import io.reactivex.functions.Function;
import io.reactivex.l;
import io.reactivex.p;
import io.reactivex.q;

import java.util.ArrayList;
import java.util.List;

public class RxSchedulers {

    public static final String TAG = "find.my.device.utility_api.c";

    public static <T> q<T, T> applySchedulers() {
        return m -> subscribeOnIoObserveMain(m);
    }

    private static p subscribeOnIoObserveMain(l m){
        final p o =
        m
                .subscribeOn(io.reactivex.h.a_2.b())
                .observeOn(io.reactivex.a.b.a_2.a());
        return o;
    }

    private static p mapValidItems(l l) {
        return l
                .map((Function<List, List>) response -> keepValidItems(response))
                .subscribeOn(io.reactivex.h.a_2.b())
                .observeOn(io.reactivex.a.b.a_2.a());
    }

    public static <T extends BaseResponse> q<List<T>, List<T>> applyValidItemsFilter() {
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
