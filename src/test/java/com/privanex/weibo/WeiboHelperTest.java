/*
 * Tests WeiboHelper's sign-in flow. authorize() starts an activity for result that carries the app
 * key, and onActivityResult() passes the outcome to the WeiboAuthListener. keepTokenFromBundle()
 * stores a valid token, which a new helper reads back through readLocalAccessToken().
 */
package com.privanex.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WeiboHelperTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * heard records which listener callbacks ran, in order, and completed keeps the bundle given
     * to onComplete.
     */
    final StringBuilder heard = new StringBuilder();
    Bundle completed;

    final WeiboAuthListener listener = new WeiboAuthListener() {
        @Override
        public void onComplete(Bundle values) {
            completed = values;
            heard.append("complete");
        }

        @Override
        public void onCancel() {
            heard.append("cancel");
        }
    };

    ShadowActivity.IntentForResult signIn() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static Intent result(String token, String expiresIn) {
        return new Intent().putExtra("access_token", token).putExtra("expires_in", expiresIn);
    }

    @Test
    public void signInKeepsTheTokenForTheNextHelper() {
        WeiboHelper helper = WeiboHelper.getDefaultWeiboHelper(activity, listener);
        helper.authorize();
        ShadowActivity.IntentForResult request = signIn();
        assertEquals(WeiboConfig.CONSUMER_KEY, request.intent.getStringExtra("appKey"));

        // The request code comes from the started request, so the result is matched to the
        // helper's own call.
        helper.onActivityResult(request.requestCode, Activity.RESULT_OK, result("t0k3n", "3600"));
        assertEquals("complete", heard.toString());
        Oauth2AccessToken kept = helper.keepTokenFromBundle(completed);
        assertEquals("t0k3n", kept.getToken());
        assertEquals(kept, helper.getAccessToken());

        // A new helper reads the stored token, so the token outlives the helper that kept it.
        Oauth2AccessToken read = WeiboHelper.getDefaultWeiboHelper(activity, listener).readLocalAccessToken();
        assertEquals("t0k3n", read.getToken());
        assertTrue(read.isSessionValid());
    }

    @Test
    public void aCancelledSignInReachesOnCancel() {
        WeiboHelper helper = WeiboHelper.getDefaultWeiboHelper(activity, listener);
        helper.authorize();
        helper.onActivityResult(signIn().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", heard.toString());
    }

    @Test
    public void anExpiredOrMissingTokenIsNotKept() {
        WeiboHelper helper = WeiboHelper.getDefaultWeiboHelper(activity, listener);
        // Unlike AccessTokenKeeper.readAccessToken, which always builds an object, the helper's
        // read is expected to give null while nothing valid is stored.
        assertNull(helper.readLocalAccessToken());
        // An expires_in of "0" and a missing access_token both give null and store nothing, as the
        // last read confirms.
        assertNull(helper.keepTokenFromBundle(result("t0k3n", "0").getExtras()));
        assertNull(helper.keepTokenFromBundle(result(null, "3600").getExtras()));
        assertNull(helper.readLocalAccessToken());
    }

    @Test
    public void theFourArgumentHelperUsesItsOwnKey() {
        // The four-argument factory puts its own key and redirect URI into the sign-in intent in
        // place of WeiboConfig.CONSUMER_KEY.
        WeiboHelper.getWeiboHelper(activity, listener, "own-key", "http://localhost/back").authorize();
        Intent intent = signIn().intent;
        assertEquals("own-key", intent.getStringExtra("appKey"));
        assertEquals("http://localhost/back", intent.getStringExtra("redirectUri"));
    }
}
