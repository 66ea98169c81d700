/*
 * Robolectric tests that drive the terms dialog by calling its WebViewClient callbacks directly
 * instead of loading a real page. Setup builds an Agreement whose listeners record event names in
 * heard, shows it, runs the main looper so the dialog is up, and fires onPageStarted, so every
 * test begins mid-load. Each test then checks button state, the stored consent flag, or the order
 * of listener events.
 */
package jp.co.obraria.android.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The library's example: an activity shows the terms and waits for agree or decline. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    /**
     * Nothing needs to serve this address, since page loads are only simulated.
     */
    private static final String TERMS = "http://127.0.0.1:8080/terms";
    /**
     * Holds listener events in the order they fire; tests compare its toString().
     */
    private final List<String> heard = new ArrayList<String>();
    private Activity activity;
    private Agreement agreement;
    private Dialog dialog;
    private WebViewClient client;

    @Before
    public void showTerms() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        agreement = new Agreement(activity, TERMS);
        agreement.setAgreeListener(() -> heard.add("agree"));
        agreement.setDeclineListener(() -> heard.add("decline"));
        agreement.setCancelListener(() -> heard.add("cancel"));
        agreement.setDismissListener(() -> heard.add("dismiss"));
        agreement.show();
        // Runs pending main-thread work so the dialog is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        // The client installed on the WebView; the tests call it directly to simulate loading.
        client = shadowOf(agreement.webView).getWebViewClient();
        // Starting the load here leaves every test with the buttons disabled until it calls
        // onPageFinished.
        client.onPageStarted(agreement.webView, TERMS, null);
    }

    @Test
    public void termsOpenWithButtonsDisabledUntilThePageFinishes() {
        assertTrue(dialog.isShowing());
        assertEquals(TERMS, shadowOf(agreement.webView).getLastLoadedUrl());
        // No agreeText is set, so the button keeps its label from the layout.
        assertEquals("Agree", agreement.agreeButton.getText().toString());
        assertFalse(agreement.agreeButton.isEnabled() || agreement.declineButton.isEnabled());
        client.onPageFinished(agreement.webView, TERMS);
        assertTrue(agreement.agreeButton.isEnabled() && agreement.declineButton.isEnabled());
        // Once the page finishes, the progress bar is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, agreement.progressBar.getVisibility());
    }

    @Test
    public void loadErrorOffersRetryWhichLoadsAgain() {
        // An error before the page finishes leaves the buttons disabled, and the finish callback
        // then shows retry.
        client.onReceivedError(agreement.webView, -2, "host lookup", TERMS);
        client.onPageFinished(agreement.webView, TERMS);
        assertEquals(View.VISIBLE, agreement.retryButton.getVisibility());
        assertFalse(agreement.agreeButton.isEnabled());

        // The click runs Agreement.onClick, which hides retry and clears hasError, so a clean
        // start and finish then enables the buttons.
        agreement.retryButton.performClick();
        assertEquals(View.GONE, agreement.retryButton.getVisibility());
        client.onPageStarted(agreement.webView, TERMS, null);
        client.onPageFinished(agreement.webView, TERMS);
        assertTrue(agreement.agreeButton.isEnabled());
    }

    @Test
    public void agreeStoresTheFlagTellsTheListenerAndCloses() {
        client.onPageFinished(agreement.webView, TERMS);
        assertFalse(agreement.isReady());
        agreement.agreeButton.performClick();
        // Runs posted work so the dismiss listener has fired before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh Agreement with the same URL sees the flag, which proves it was saved to
        // preferences rather than held in the object. A different URL has no consent.
        assertTrue(new Agreement(activity, TERMS).isReady());
        assertFalse(new Agreement(activity, TERMS + "/v2").isReady());
        // Agree is heard before dismiss.
        assertEquals("[agree, dismiss]", heard.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void declineTellsTheListenerStoresNothingAndCloses() {
        client.onPageFinished(agreement.webView, TERMS);
        agreement.declineButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining leaves the stored flag false.
        assertFalse(agreement.isReady());
        assertEquals("[decline, dismiss]", heard.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelAndDismissReachTheirListeners() {
        // Cancelling the dialog fires cancel and then dismiss.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel, dismiss]", heard.toString());
    }

    @Test
    public void tappedLinkGoesToTheLinkListenerElseTheBrowser() {
        // With no link listener, the tap returns true and starts an ACTION_VIEW intent for the
        // link.
        assertTrue(client.shouldOverrideUrlLoading(agreement.webView, "http://127.0.0.1:8080/privacy"));
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/privacy", browser.getDataString());

        // add() returns true, so "&& false" makes the listener record the tap and return false.
        // The client passes that false on, which lets the WebView load the link itself.
        agreement.setUrlLinkListener((view, url) -> heard.add("link " + url) && false);
        assertFalse(client.shouldOverrideUrlLoading(agreement.webView, "http://127.0.0.1:8080/faq"));
        assertEquals("[link http://127.0.0.1:8080/faq]", heard.toString());
    }
}
