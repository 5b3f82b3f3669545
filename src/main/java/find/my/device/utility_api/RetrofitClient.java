/*
 * Builds and holds the single Retrofit ApiService proxy. createApi wires an OkHttp client with
 * 60-second timeouts, a logging interceptor and a header interceptor to a Retrofit instance. That
 * instance adapts calls to RxJava 2 Observables and converts bodies with the shared Gson from
 * getGson. That Gson handles only @Expose fields, reads dates from epoch seconds or several text
 * formats, writes them back as yyyy-MM-dd, and reads unparseable doubles as null. The base URL
 * comes from the api.url system property, with a built-in default. Log lines and every outgoing
 * request are also sent to Crashlytics.
 */
package find.my.device.utility_api;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import find.my.device.util.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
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

    private static final String TAG = RetrofitClient.class.getCanonicalName();

    private static RetrofitClient instance = null;

    /**
     * The formats are tried in this order. SimpleDateFormat.parse accepts a matching prefix, so
     * the date-time patterns must come before the date-only ones; otherwise a value with a time
     * would match yyyy-MM-dd and lose its time.
     */
    private static final String[] DATE_FORMATS = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "MM/dd/yyyy hh:mm:ss a",
            "MM/dd/yyyy",
            "yyyy-MM-dd",
            "dd.MM.yyyy"};

    /**
     * Package-private so ApiManager can reuse it. Each run of createApi overwrites it.
     */
    ApiService api;
    /**
     * Built once by getGson and shared by every converter that createApi creates.
     */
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
            // Only fields marked @Expose are read or written, for request and response models
            // alike.
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            GsonBuilder configuredBuilder = gsonBuilder
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .registerTypeAdapter(Date.class, new DateSerializer())
                    .registerTypeAdapter(Double.class, new TypeAdapter<Double>() {
                        @Override
                        public final Double read(JsonReader in) throws IOException {
                            return readDouble(in);
                        }

                        @Override
                        public final void write(JsonWriter out, Double value) throws IOException {
                            // Null is written as JSON null; the serializeNulls setting then
                            // decides whether the field appears at all.
                            if (value == null) {
                                out.nullValue();
                                return;
                            }
                            out.value(value);
                        }

                        // Reads a double, mapping null and unparseable values to null
                        private Double readDouble(JsonReader in) throws IOException {
                            // nextString also accepts JSON numbers, so 12.5 and "12.5" both become
                            // 12.5. A value such as "" fails Double.valueOf and becomes null
                            // instead of failing the whole response.
                            if (in.peek() == JsonToken.NULL) {
                                in.nextNull();
                                return null;
                            }
                            String doubleString = in.nextString();
                            try {
                                return Double.valueOf(doubleString);
                            } catch (NumberFormatException ignored) {
                                return null;
                            }
                        }

                    });

            gson = configuredBuilder.create();
        }
        return gson;

    }

    final ApiService createApi() {
        // Each log line goes through logMessage. BASIC records the request and response lines but
        // not headers or bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> logMessage(message));
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Application interceptors run in the order they are added, so logging sees the request
        // before addHeaders rewrites its headers.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addInterceptor(chain -> addHeaders(chain))
                .build();

        // Also stores the new proxy in the api field, so ApiManager sees it even when it calls
        // createApi itself.
        api = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .client(okHttpClient)
                .baseUrl(System.getProperty("api.url", "https://server.example/RestServiceImpl.svc/"))
                .build()
                .create(ApiService.class);

        return api;
    }

    /**
     * Every HTTP log line is copied into Crashlytics at INFO level under a fixed tag.
     */
    private static void logMessage(String message) {
        Logger.log(TAG, message);
        Crashlytics.log(Log.INFO, "IN_APP_PURCHASE_TAG", message);
    }

    private static Response addHeaders(Interceptor.Chain chain) throws IOException {
        Request request = chain
                .request()
                .newBuilder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Content-Language", "en-US")
                .build();

        Crashlytics.log(Log.INFO, "IN_APP_PURCHASE_TAG", request.toString());

        return chain.proceed(request);
    }

    final static class DateDeserializer implements JsonDeserializer<Date> {

        private DateDeserializer() {
        }

        @Override
        public final Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseDate(json);
        }

        // Accepts a unix timestamp in seconds or one of DATE_FORMATS
        private static Date parseDate(JsonElement jsonElement) throws JsonParseException {
            try {
                // A number, or a string holding a whole number, is read as seconds and scaled to
                // milliseconds: 90 becomes 90000. Non-primitives and non-numeric strings throw
                // here and fall through to the text formats.
                long seconds = jsonElement.getAsJsonPrimitive().getAsLong();
                return new Date(seconds * 1000);
            } catch (Exception ignored) {
            }
            for (final String format : DATE_FORMATS) {
                try {
                    // Each attempt uses a new US-locale formatter in the device's default time
                    // zone; a ParseException just moves on to the next format.
                    return new SimpleDateFormat(format, Locale.US).parse(jsonElement.getAsString());
                } catch (ParseException ignored) {
                }
            }
            // Reached only when no format matches. The exception aborts Gson's decoding of the
            // response.
            throw new JsonParseException("Unparseable date: \"" + jsonElement.getAsString() + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
        }
    }

    static class DateSerializer implements JsonSerializer<Date> {

        private final String TAG = DateSerializer.class.getSimpleName();

        @Override
        public final JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
            // Writes only the calendar date in the device time zone. Any time of day is dropped,
            // and the value reads back as midnight through the yyyy-MM-dd format.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String formattedDate = simpleDateFormat.format(date);
            return new JsonPrimitive(formattedDate);
        }

    }

}
