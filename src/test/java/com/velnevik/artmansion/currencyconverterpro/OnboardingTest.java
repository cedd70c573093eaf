/*
 * Checks the onboarding screen that the manifest launches: choosing the account for the email,
 * picking the default currency from the phone's country or from the search dialog, Continue, and
 * the terms PDF. Each launch builds a new LoginActivity through AppRun. Values set on the
 * TelephonyManager shadow stay in force across all launches within one test. Continue is checked
 * through the saved preferences, the activity it starts and the line that the local server appends
 * to AppRun.received.
 */
package com.velnevik.artmansion.currencyconverterpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5: the onboarding screen, the manifest's launcher. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Rule
    public final ExternalResource standIn = AppRun.standIn();

    @Test
    public void accountChooserStartsOnOpenAndFillsTheEmail() {
        LoginActivity login = AppRun.launch();
        ShadowActivity screen = shadowOf(login);
        // Launching alone starts the account chooser for a result, with request code 999 and only
        // Google accounts allowed.
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        assertEquals(999, chooser.requestCode);
        assertArrayEquals(new String[]{"com.google"}, chooser.intent.getStringArrayExtra("allowableAccountTypes"));

        // receiveResult returns the chosen account name through the result path, and the email
        // view is expected to show it.
        screen.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertEquals("ann@example.com", AppRun.text(login, "txtDefaultEmail"));

        // Change email starts the same chooser again; a cancelled result with no data leaves the
        // email as it was.
        login.findViewById(R.id.txtChangeEmail).performClick();
        ShadowActivity.IntentForResult again = screen.getNextStartedActivityForResult();
        assertEquals(999, again.requestCode);
        screen.receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        assertEquals("ann@example.com", AppRun.text(login, "txtDefaultEmail"));
    }

    @Test
    public void countryPreselectsItsCurrency() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM country is set before launch; "ca" is expected to preselect Canadian Dollar.
        phone.setSimCountryIso("ca");
        assertEquals("Canadian Dollar", AppRun.text(AppRun.launch(), "txtDefaultCurrency"));
    }

    @Test
    public void countryFallsBackToTheNetworkOnlyOffCdmaAndUnknownKeepsTheStart() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // With no SIM country, the network country "jp" on a GSM phone is expected to give
        // Japanese Yen.
        phone.setSimCountryIso("");
        phone.setNetworkCountryIso("jp");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("Japanese Yen", AppRun.text(AppRun.launch(), "txtDefaultCurrency"));

        // The same network country on a CDMA phone is not used, so the starting value, United
        // States Dollar, stays.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("United States Dollar", AppRun.text(AppRun.launch(), "txtDefaultCurrency"));

        // An unknown country code, here with the phone still CDMA, also keeps the starting value.
        phone.setSimCountryIso("zz");
        assertEquals("United States Dollar", AppRun.text(AppRun.launch(), "txtDefaultCurrency"));
    }

    @Test
    public void changePicksTheDefaultCurrencyFromTheSearchDialog() {
        LoginActivity login = AppRun.launch();
        // Change opens the search dialog, and "canad" must leave exactly one item, Canadian
        // Dollar.
        login.findViewById(R.id.txtChange).performClick();
        AppRun.pick("canad");
        assertEquals("Canadian Dollar", AppRun.text(login, "txtDefaultCurrency"));
    }

    @Test
    public void continueSavesPostsTheEmailAndOpensTheConverter() throws Exception {
        LoginActivity login = AppRun.launch();
        ((TextView) login.findViewById(R.id.txtDefaultEmail)).setText("ann@example.com");
        // Continue is expected to save the email and the current default currency, finish this
        // screen and start MainActivity.
        login.findViewById(R.id.btnCont).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("ann@example.com", prefs.getString("email", null));
        assertEquals("United States Dollar", prefs.getString("defaultCurrency", null));
        assertTrue(login.isFinishing());
        assertTrue(AppRun.next(login) instanceof MainActivity);
        // The post arrives asynchronously, so the test waits up to 10 seconds for the server's
        // line. The server form-decodes each field, so the currency name arrives with its spaces.
        AppRun.idleUntil(() -> !AppRun.receivedText().isEmpty(), 10000);
        assertEquals("email=ann@example.com currency=United States Dollar android=true\n", AppRun.receivedText());
    }

    @Test
    public void continueRefusesAnEmptyEmailAndPostsNoMissingOne() {
        LoginActivity login = AppRun.launch();
        TextView email = login.findViewById(R.id.txtDefaultEmail);
        email.setText("");
        login.findViewById(R.id.btnCont).performClick();
        // An empty email is refused with a toast: nothing is saved and the screen stays open.
        assertEquals("Please Enter Email", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("email"));
        assertFalse(login.isFinishing());

        // "No Email Found" still continues to MainActivity, but requestQueue stays null, so no
        // queue was made for a post.
        email.setText("No Email Found");
        login.findViewById(R.id.btnCont).performClick();
        assertNull(login.requestQueue);
        assertTrue(AppRun.next(login) instanceof MainActivity);
    }

    @Test
    public void termsShowsTheBundledPdf() throws Exception {
        LoginActivity login = AppRun.launch();
        login.findViewById(R.id.txtTerms).performClick();
        // Tapping the terms text opens the activity class named terms.
        terms screen = (terms) AppRun.next(login);
        PDFView pdf = screen.findViewById(R.id.pdfView);
        assertEquals(5, pdf.getSpacingPx());
        // The bundled tcnew.pdf must begin with "%PDF", the signature every PDF file starts with;
        // readNBytes needs Java 9 or later.
        try (InputStream in = screen.getAssets().open("tcnew.pdf")) {
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }
}
