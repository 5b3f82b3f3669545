package find.my.device.utility_api;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.DefaultDateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import find.my.device.util.Logger;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static final String TAG = "find.my.device.utility_api.b";

    private static RetrofitClient instance = null;

    private static final String[] DATE_FORMATS = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "MM/dd/yyyy",
            "yyyy-MM-dd",
            "MM/dd/yyyy HH:mm:ss a",
            "dd.MM.yyyy"};

    ApiService api;
    private static Gson gson = null;

    private RetrofitClient() {
        api = createApi();
    }

    public static RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    public static Gson getGson() {
        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Excluder excluder = gsonBuilder.a.a();
            excluder.e = true;
            gsonBuilder.a = excluder;
            GsonBuilder configuredBuilder = gsonBuilder
                    .a(Date.class, new DateDeserializer())
                    .a(Date.class, new DateSerializer())
                    .a(Double.class, new TypeAdapter() {
                        @Override
                        public final Object read(JsonReader in) throws IOException {
                            return readDouble(in);
                        }

                        @Override
                        public final void write(JsonWriter out, Object o) throws IOException {
                            Double value = (Double) o;
                            if (value == null) {
                                out.e();
                                return;
                            }
                            out.a(value);
                        }

                        // Reads a double, mapping null and unparseable values to null
                        private Double readDouble(JsonReader in) throws IOException {
                            if (in.f() == JsonToken.NULL) {
                                in.k();
                                return null;
                            }
                            String doubleString = in.i();
                            try {
                                return Double.valueOf(doubleString);
                            } catch (NumberFormatException ignored) {
                                return null;
                            }
                        }

                    });

            // Collect the registered factories, then add the date adapters configured on the builder
            List factories = new ArrayList<>(configuredBuilder.e.size() + configuredBuilder.f.size() + 3);
            factories.addAll(configuredBuilder.e);
            Collections.reverse(factories);
            ArrayList hierarchyFactories = new ArrayList<>(configuredBuilder.f);
            Collections.reverse(hierarchyFactories);
            factories.addAll(hierarchyFactories);
            String datePattern = configuredBuilder.h;
            int dateStyle = configuredBuilder.i;
            int timeStyle = configuredBuilder.j;
            if (datePattern != null && !"".equals(datePattern.trim())) {
                DefaultDateTypeAdapter dateAdapter = new DefaultDateTypeAdapter(Date.class, datePattern);
                DefaultDateTypeAdapter timestampAdapter = new DefaultDateTypeAdapter(Timestamp.class, datePattern);
                DefaultDateTypeAdapter sqlDateAdapter = new DefaultDateTypeAdapter(java.sql.Date.class, datePattern);
                factories.add(TypeAdapters.newFactory(Date.class, dateAdapter));
                factories.add(TypeAdapters.newFactory(Timestamp.class, timestampAdapter));
                factories.add(TypeAdapters.newFactory(java.sql.Date.class, sqlDateAdapter));
            } else if (dateStyle != 2 && timeStyle != 2) {
                DefaultDateTypeAdapter dateAdapter = new DefaultDateTypeAdapter(Date.class, dateStyle, timeStyle);
                DefaultDateTypeAdapter timestampAdapter = new DefaultDateTypeAdapter(Timestamp.class, dateStyle, timeStyle);
                DefaultDateTypeAdapter sqlDateAdapter = new DefaultDateTypeAdapter(java.sql.Date.class, dateStyle, timeStyle);
                factories.add(TypeAdapters.newFactory(Date.class, dateAdapter));
                factories.add(TypeAdapters.newFactory(Timestamp.class, timestampAdapter));
                factories.add(TypeAdapters.newFactory(java.sql.Date.class, sqlDateAdapter));
            }
            gson = new Gson(configuredBuilder.a, configuredBuilder.c, configuredBuilder.d_3, configuredBuilder.g,
                    configuredBuilder.k, configuredBuilder.o, configuredBuilder.m, configuredBuilder.n_2,
                    configuredBuilder.p_2, configuredBuilder.l, configuredBuilder.b, factories);
        }
        return gson;

    }

    final ApiService createApi() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> logMessage(message));
        logging.setLevel(HttpLoggingInterceptor.Level.d);

        OkHttpClient okHttpClient = new OkHttpClient()
                .b()
                .a(TimeUnit.SECONDS)
                .b(TimeUnit.SECONDS)
                .c(TimeUnit.SECONDS)
                .a(logging)
                .a(chain -> addHeaders(chain))
                .a();

        api = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .client(okHttpClient)
                .baseUrl("https://server.example/RestServiceImpl.svc/")
                .build()
                .create(ApiService.class);

        return api;
    }

    private static void logMessage(String message) {
        Logger.log(TAG, message);
        Crashlytics.log(Log.INFO, "IN_APP_PURCHASE_TAG", message);
    }

    private static Response addHeaders(Interceptor.Chain chain) throws IOException {
        Request request = chain
                .a()
                .a()
                .a("Content-Type", "application/x-www-form-urlencoded")
                .a("Content-Language", "en-US")
                .a();

        Crashlytics.log(Log.INFO, "IN_APP_PURCHASE_TAG", request.toString());

        return chain.proceed(request);
    }

    final static class DateDeserializer implements JsonDeserializer {

        private DateDeserializer() {
        }

        @Override
        public final Object a(JsonElement json) throws JsonParseException {
            return parseDate(json);
        }

        // Accepts a unix timestamp in seconds or one of DATE_FORMATS
        private static Date parseDate(JsonElement jsonElement) throws JsonParseException {
            try {
                long seconds = jsonElement.g().d();
                return new Date(seconds * 1000);
            } catch (Exception ignored) {
            }
            for (final String format : DATE_FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(jsonElement.b());
                } catch (ParseException ignored) {
                }
            }
            throw new JsonParseException("Unparseable date: \"" + jsonElement.b() + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
        }
    }

    static class DateSerializer implements JsonSerializer {

        private final String TAG = DateSerializer.class.getSimpleName();

        @Override
        public final JsonElement a(Object obj) {
            Date mDate = (Date) obj;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String dateFormat = simpleDateFormat.format(mDate);
            return new JsonPrimitive(dateFormat);
        }

    }

}
