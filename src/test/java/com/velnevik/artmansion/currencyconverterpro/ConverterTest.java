/*
 * Checks the converter screen, always reached through LoginActivity's Continue, row by row. Row 1
 * is the base, with amount1 as input, and rows 2 to 5 show their results in amount2 to amount5.
 * Views are found by ids built from a name plus a row number. Rates come over HTTP from the local
 * server that the standIn rule starts for each test, so the conversion tests drive the main looper
 * with idleUntil until the first result changes or the time runs out.
 */
package com.velnevik.artmansion.currencyconverterpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Locale;

import com.android.volley.NetworkDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9: the converter, reached from the onboarding screen's Continue. */
@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    @Rule
    public final ExternalResource standIn = AppRun.standIn();

    /**
     * Besides the two texts, this checks the drawable resource the flag image was created from,
     * which Robolectric records, so a wrong flag fails even when the text is right.
     */
    private static void assertRow(MainActivity main, int row, String desc, String id, int flag) {
        assertEquals(desc, AppRun.text(main, "currencyDesc" + row));
        assertEquals(id, AppRun.text(main, "currencyID" + row));
        ImageView image = main.findViewById(main.getResources().getIdentifier("flag" + row, "id", main.getPackageName()));
        assertEquals(flag, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * The four result rows in order, so that one Arrays.toString comparison covers them all; an
     * empty result prints as nothing between commas.
     */
    private static String[] results(MainActivity main) {
        return new String[]{AppRun.text(main, "amount2"), AppRun.text(main, "amount3"),
                AppRun.text(main, "amount4"), AppRun.text(main, "amount5")};
    }

    @Test
    public void startShowsTheDefaultRows() {
        MainActivity main = AppRun.openConverter();
        assertRow(main, 1, "United States Dollar", "USD", R.drawable.usd_img);
        assertRow(main, 2, "United States Dollar", "USD", R.drawable.usd_img);
        assertRow(main, 3, "Canadian Dollar", "CAD", R.drawable.cad_img);
        assertRow(main, 4, "UAE Dirham", "AED", R.drawable.aed_img);
        assertRow(main, 5, "Bitcoin", "BTC", R.drawable.btc_img);
        // Rows 1 and 2 both start as USD, and the base amount starts at "1".
        assertEquals("1", AppRun.text(main, "amount1"));
    }

    @Test
    public void startShowsTheSavedRows() {
        // The value is saved before launch, and commit writes it synchronously. storedCurrency2
        // drives row 3, just as storedCurrency4 holds row 5's Bitcoin in the conversion test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("storedCurrency2", "Swiss Franc").commit();
        assertRow(AppRun.openConverter(), 3, "Swiss Franc", "CHF", R.drawable.chf_img);
    }

    @Test
    public void pickingATargetResetsItsResultAndANewBaseResetsAll() {
        MainActivity main = AppRun.openConverter();
        // A flag tap opens the currency dialog for that target row.
        main.findViewById(R.id.flag3).performClick();
        AppRun.pick("yen");
        assertRow(main, 3, "Japanese Yen", "JPY", R.drawable.jpy_img);
        // Only the changed target's result, amount3, shows "..."; the other three stay empty.
        assertEquals("[, ..., , ]", Arrays.toString(results(main)));

        // Tapping the base row's currency id resets every result to "...".
        main.findViewById(R.id.currencyID1).performClick();
        AppRun.pick("euro");
        assertRow(main, 1, "Euro", "EUR", R.drawable.eur_img);
        assertEquals("[..., ..., ..., ...]", Arrays.toString(results(main)));

        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide. Turkish lowercases "I" to a dotless "ı", so picking
        // Indian Rupee here checks the search, id and flag under that locale, and finally restores
        // the original locale for later tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            main.findViewById(R.id.flag2).performClick();
            AppRun.pick("indian");
            assertRow(main, 2, "Indian Rupee", "INR", R.drawable.inr_img);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void convertFillsEachResultFromTheRatesServerAndSavesTheRows() throws Exception {
        MainActivity main = AppRun.openConverter();
        EditText amount = main.findViewById(R.id.amount1);
        amount.setText("2");
        // The count is taken before the first conversion, so the last assertion measures only the
        // threads this test adds. Volley's RequestQueue starts four NetworkDispatcher threads by
        // default, and nothing here stops them.
        long dispatchers = dispatchers();
        main.findViewById(R.id.btnConvert).performClick();
        assertEquals("[Fetching..., Fetching..., Fetching..., Fetching...]", Arrays.toString(results(main)));
        // All four rows show Fetching... right after the click. The wait ends as soon as amount2
        // leaves that state, or after 10 seconds.
        AppRun.idleUntil(() -> !AppRun.text(main, "amount2").startsWith("Fetching"), 10000);
        // By hand from rates.properties: USD_CAD = 1 / 0.73, and 2 x 1.3699 = 2.74.
        assertEquals("[2, 2.74, 7.34, 0]", Arrays.toString(results(main)));
        // Converting also saved the rows: storedCurrency4 holds row 5's Bitcoin and
        // defaultCurrency holds the base. The USD-to-USD result is 2 x 1 = "2", and Bitcoin's rate
        // is so small that the result rounds to "0".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("Bitcoin", prefs.getString("storedCurrency4", null));
        assertEquals("United States Dollar", prefs.getString("defaultCurrency", null));

        amount.setText("3");
        // The keyboard's Done action starts a conversion just as the button does, and amount3
        // shows Fetching... at once.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Fetching...", AppRun.text(main, "amount3"));
        AppRun.idleUntil(() -> !AppRun.text(main, "amount2").startsWith("Fetching"), 10000);
        // With the same rates, 3 x (1 / 0.73) = 4.1096 is shown as "4.11".
        assertEquals("[3, 4.11, 11.02, 0]", Arrays.toString(results(main)));
        // Four threads in total means both conversions shared one RequestQueue; a new queue for
        // each conversion would have added eight.
        assertEquals("one queue of four dispatchers for both conversions", dispatchers + 4, dispatchers());
    }

    private static long dispatchers() {
        // getAllStackTraces takes a snapshot of every live thread in the JVM, and only Volley
        // NetworkDispatcher instances are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void convertKeepsFetchingWithoutAnAmountAnswerOrPair() throws Exception {
        MainActivity main = AppRun.openConverter();
        ((EditText) main.findViewById(R.id.amount1)).setText("");
        // An empty amount is refused with a toast, and the results stay empty.
        main.findViewById(R.id.btnConvert).performClick();
        assertEquals("Please Enter Base Currency Value", ShadowToast.getTextOfLatestToast());
        assertEquals("[, , , ]", Arrays.toString(results(main)));

        ((EditText) main.findViewById(R.id.amount1)).setText(".");
        // A lone "." gets past the empty check but is not a number; all results are expected to
        // stay at Fetching....
        main.findViewById(R.id.btnConvert).performClick();
        // () -> false never holds, so this runs the looper for the full two seconds, giving any
        // answer time to land.
        AppRun.idleUntil(() -> false, 2000);
        assertEquals("[Fetching..., Fetching..., Fetching..., Fetching...]", Arrays.toString(results(main)));

        ((EditText) main.findViewById(R.id.amount1)).setText("2");
        ((TextView) main.findViewById(R.id.currencyID5)).setText("XXX");
        // XXX is not in the server's rate table, so that pair is left out of the JSON answer, and
        // the rows are still expected to show Fetching....
        main.findViewById(R.id.btnConvert).performClick();
        AppRun.idleUntil(() -> false, 2000);
        assertEquals("[Fetching..., Fetching..., Fetching..., Fetching...]", Arrays.toString(results(main)));

        // The socket reserves a free port and is closed at the end of the try, so ratesUrl points
        // at a port where nothing listens and the connection is refused. The next test's rule sets
        // ratesUrl again.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ratesUrl", "http://127.0.0.1:" + closed.getLocalPort());
        }
        ((TextView) main.findViewById(R.id.currencyID5)).setText("BTC");
        main.findViewById(R.id.btnConvert).performClick();
        AppRun.idleUntil(() -> false, 2000);
        assertEquals("[Fetching..., Fetching..., Fetching..., Fetching...]", Arrays.toString(results(main)));
    }

    @Test
    public void fmtRoundsToTwoDecimalsAndDropsAWholeFraction() {
        // 1234.5678 rounds to 1234.57, and 12.999 rounds to 13.00, whose zero fraction is dropped
        // to give "13".
        assertEquals("1234.57", MainActivity.fmt(1234.5678));
        assertEquals("13", MainActivity.fmt(12.999));
    }

    @Test
    public void aboutMenuItemOpensTheAboutScreen() {
        MainActivity main = AppRun.openConverter();
        // The item with id about goes to the activity's options-menu handling as if tapped.
        shadowOf(main).clickMenuItem(R.id.about);
        AboutActivity about = (AboutActivity) AppRun.next(main);
        // The name is the first TextView in depth-first order under the content view.
        TextView name = AppRun.find(about.findViewById(android.R.id.content), TextView.class);
        assertEquals("Currency Converter Pro", name.getText().toString());
    }
}
