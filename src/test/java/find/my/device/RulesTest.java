/*
 * Checks, with no screen involved, how Credentials are serialised by RetrofitClient's Gson, how
 * RxSchedulers.applyValidItemsFilter treats lists, and which date formats that Gson reads and
 * writes.
 */
package find.my.device;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import find.my.device.account.Credentials;
import find.my.device.data.UserProfile;
import find.my.device.utility_api.RetrofitClient;
import find.my.device.utility_api.RxSchedulers;
import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.*;

/** The rules sign-in and sign-up rest on. */
public class RulesTest extends AppTest {

    /**
     * Turning the object into a JSON tree lets the tests check which fields are present, not only
     * their values.
     */
    private static JsonObject sent(Credentials c) {
        return RetrofitClient.getGson().toJsonTree(c).getAsJsonObject();
    }

    @Test
    public void credentialsSendAnEmailOrAPhoneWithNoemail() {
        // An e-mail identifier fills "Email", leaves out "PhNumber" and adds "sign".
        JsonObject email = sent(new Credentials("ann@example.com", "pw"));
        assertEquals("ann@example.com", email.get("Email").getAsString());
        assertFalse(email.has("PhNumber"));
        assertTrue(email.has("sign"));

        JsonObject phone = sent(new Credentials("+447700900123", "pw"));
        // A phone identifier puts the literal "noemail" in "Email" and the number in "PhNumber".
        assertEquals("noemail", phone.get("Email").getAsString());
        assertEquals("+447700900123", phone.get("PhNumber").getAsString());
        assertEquals("pw", phone.get("pass").getAsString());

        JsonObject neither = sent(new Credentials("abc", "pw"));
        // An identifier that is neither an address nor a phone number sends neither field.
        assertFalse(neither.has("Email") || neither.has("PhNumber"));

        // sign-up: the name goes along, the verified address decides the fields
        JsonObject signUp = sent(new Credentials("Bob", "+447700900123", "pw"));
        assertEquals("Bob", signUp.get("name").getAsString());
        assertEquals("noemail", signUp.get("Email").getAsString());
        // With no address in the three-argument form, "sign" is left out.
        assertFalse(sent(new Credentials("Bob", null, "pw")).has("sign"));
    }

    @Test
    public void validItemsFilterDropsItemsWithoutIdAndFailsWhenNoneIsValid() {
        // Only good has an id, which is what the filter treats as valid.
        UserProfile good = new UserProfile(), bad = new UserProfile();
        good.id = "7";
        TestObserver<List<UserProfile>> some = Observable.just(Arrays.asList(bad, good))
                .compose(RxSchedulers.<UserProfile>applyValidItemsFilter()).test();
        TestObserver<List<UserProfile>> none = Observable.just(Collections.singletonList(bad))
                .compose(RxSchedulers.<UserProfile>applyValidItemsFilter()).test();
        TestObserver<List<UserProfile>> empty = Observable.just(Collections.<UserProfile>emptyList())
                .compose(RxSchedulers.<UserProfile>applyValidItemsFilter()).test();
        // Runs queued scheduler work before the observers are checked.
        idle();
        some.assertValue(Collections.singletonList(good));
        // A non-empty list with no valid item becomes an error, whereas an empty list passes
        // through unchanged.
        none.assertErrorMessage("Unknown error");
        empty.assertValue(Collections.<UserProfile>emptyList());
    }

    @Test
    public void datesParseInEachServerFormat() throws Exception {
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Each row holds the JSON input and its expected reading; the bare number counts seconds,
        // so 1577313005 becomes 1577313005000 ms and is formatted in the default time zone.
        String[][] cases = {
                {"\"2019-12-25 22:30:05\"", "2019-12-25 22:30:05"},
                {"\"12/25/2019\"", "2019-12-25 00:00:00"},
                {"\"2019-12-25\"", "2019-12-25 00:00:00"},
                {"\"12/25/2019 10:30:05 PM\"", "2019-12-25 22:30:05"},
                {"\"25.12.2019\"", "2019-12-25 00:00:00"},
                {"1577313005", full.format(new Date(1577313005000L))}};
        for (String[] c : cases)
            assertEquals(c[0], c[1], full.format(RetrofitClient.getGson().fromJson(c[0], Date.class)));
        // and dates go out as the day
        assertEquals("\"2019-12-25\"", RetrofitClient.getGson().toJson(full.parse("2019-12-25 22:30:05")));
    }
}
