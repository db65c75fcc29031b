/*
 * Tests three separate groups of public calls. The first drives the generated PushApi client
 * against CD.GAESERVER: it pushes a reply to this install's token and to a topic, confirms that
 * each push is recorded under pushHistory, expects 404 for an unknown token, then creates a user
 * and signs in with the returned custom token. The second makes calls with no signed-in user and
 * no callback, and checks only that they return. The third runs each markdown code through both
 * AndroidInstanceFactory classes and compares what they render.
 */
package com.pelvabex.herd;

import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Pair;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvabex.herd.constants.CD;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.controller.CreateUserTask;
import com.pelvabex.herd.model.Flash;
import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.grammar.IGrammar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import flash.electric.backend.pushApi.PushApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void pushApiClientCreatesUsersAndPushesToAUserOrATopic() throws Exception {
        AppRun.start();
        AppRun.signUp(AppRun.login(), "+15555550100");
        // No request initializer is given; requests go to the root URL in CD.GAESERVER.
        PushApi api = new PushApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
                .setRootUrl(CD.GAESERVER).build();

        Flash reply = new Flash();
        reply.key = "1|15555550199|15555550100";
        reply.fromPhone = "15555550100";
        reply.toPhone = "15555550199";
        reply.pushToken = App.gu().pushToken;
        reply.response = 4;
        // execute().getApiResponse() answers a JSON string, whose success field must be 1.
        JsonObject sent = new JsonParser().parse(api.pushToUser(App.gu().pushToken, new Gson().toJson(reply))
                .execute().getApiResponse()).getAsJsonObject();
        assertEquals(1, sent.get("success").getAsInt());
        reply.response = 7;
        sent = new JsonParser().parse(api.pushToTopic("flashes", new Gson().toJson(reply))
                .execute().getApiResponse()).getAsJsonObject();
        assertEquals(1, sent.get("success").getAsInt());
        // Both reached this install's PushService, which records each push it takes.
        for (final String seen : new String[]{reply.key + "15555550100|4", reply.key + "15555550100|7"})
            assertTrue(seen, AppRun.idleUntil(() -> AppRun.read("pushHistory/" + seen + "/" + seen) != null, 5000));
        // An unknown token must raise GoogleJsonResponseException with status 404; returning
        // normally reaches fail().
        try {
            api.pushToUser("no-such-token", new Gson().toJson(reply)).execute();
            fail();
        } catch (GoogleJsonResponseException expected) {
            assertEquals(404, expected.getStatusCode());
        }

        // The headers name the phone in URL-encoded form, %2B for "+", and the created user's uid
        // must be the digits alone.
        String created = api.createUser("{\"X-Auth-Service-Provider\":\"https://api.digits.com/1.1/sdk/account.json\","
                + "\"X-Verify-Credentials-Authorization\":\"OAuth oauth_phone=\\\"%2B15555550123\\\"\"}").execute().getApiResponse();
        String token = new JsonParser().parse(created).getAsJsonObject().get("token").getAsString();
        // Signs out first, so the user seen after the wait is the one from the new token.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithCustomToken(token);
        assertTrue(AppRun.idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 5000));
        assertEquals("15555550123", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // A body with no headers is answered with text starting "Error" rather than an HTTP
        // failure.
        assertTrue(api.createUser("{}").execute().getApiResponse().startsWith("Error"));
    }

    @Test
    public void callsWithoutASignedInUserOrACallbackAnswerNothing() throws Exception {
        AppRun.start();
        AppRun.login();
        // After login alone, with no sign-up, there are no preferences to return.
        assertNull(App.gif().getPreferences());

        // A backend answer without a token, to a task that has no callback.
        CreateUserTask task = new CreateUserTask();
        // An empty map and a null callback; the test passes if the task finishes within 10 seconds
        // and nothing throws.
        task.execute(new Pair<Map<String, String>, BackendAPI.Callback<String>>(new HashMap<String, String>(), null));
        task.get(10, TimeUnit.SECONDS);
        // Idling the main looper runs anything the task posted there inside the test, where a
        // throw would fail it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bothGrammarFactoriesRenderTheirOwnSyntax() {
        RxMDConfiguration config = new RxMDConfiguration.Builder(AppRun.app()).build();
        // Each row holds a grammar code, a markdown sample and the span class the rendered text
        // must carry.
        Object[][] cases = {{14, "**b**", StyleSpan.class}, {15, "*i*", StyleSpan.class},
                {17, "~~s~~", StrikethroughSpan.class}, {16, "`c`", TypefaceSpan.class},
                {11, "# h", RelativeSizeSpan.class}, {1, "> q", QuoteSpan.class}, {31, "* u", BulletSpan.class},
                {20, "[l](http://x.y)", ClickableSpan.class}};
        for (Object[] c : cases) {
            int code = (Integer) c[0];
            String markdown = (String) c[1];
            IGrammar android = com.yydcdut.rxmarkdown.grammar.android.AndroidInstanceFactory.getAndroidGrammar(code, config);
            IGrammar edit = com.yydcdut.rxmarkdown.grammar.edit.AndroidInstanceFactory.getAndroidGrammar(code, config);
            SpannableStringBuilder shown = android.format(new SpannableStringBuilder(markdown));
            // Each sample renders to a single character, e.g. "**b**" to "b" and "# h" to "h".
            assertEquals(markdown, 1, shown.length());
            assertEquals(markdown, 1, shown.getSpans(0, 1, (Class<?>) c[2]).length);
            SpannableStringBuilder edited = edit.format(new SpannableStringBuilder(markdown));
            // The editor has no links: they stay as written.
            assertEquals(markdown, code == 20 ? markdown : shown.toString(), edited.toString());
            assertTrue(markdown, edit.getClass().getName().contains(".edit."));
        }
        // Code -1 from either factory gives a grammar that leaves the text unchanged.
        for (IGrammar plain : new IGrammar[]{
                com.yydcdut.rxmarkdown.grammar.android.AndroidInstanceFactory.getAndroidGrammar(-1, config),
                com.yydcdut.rxmarkdown.grammar.edit.AndroidInstanceFactory.getAndroidGrammar(-1, config)})
            assertEquals("**b**", plain.format(new SpannableStringBuilder("**b**")).toString());
    }
}
