/*
 * Collects an email address and a default currency before the converter screen opens. On creation
 * it launches the system account picker for Google accounts; the picked name arrives in
 * onActivityResult and fills the email field. It also preselects a currency from the SIM or
 * network country, using two pairs of parallel resource arrays. The user can pick another account
 * or choose another currency from a searchable dialog. Continuing saves both values to default
 * shared preferences, posts them to a remote endpoint unless the email text is "No Email Found",
 * then opens MainActivity and finishes this screen.
 */
package com.velnevik.artmansion.currencyconverterpro;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.galaxyofandroid.spinerdialog.OnSpinerItemClick;
import in.galaxyofandroid.spinerdialog.SpinnerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginActivity extends AppCompatActivity
{
    /**
     * Request code that ties both picker launches to onActivityResult, which ignores results
     * carrying any other code.
     */
    public static final int CHOOSE_ACCOUNT_REQUEST_CODE = 999;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(this).edit();



        // allCurrID and currencyDescs are parallel, so index i of one pairs with index i of the
        // other. countryCodes and countryCurrencyIDs are parallel in the same way and map an
        // upper-case country code to a currency ID.
        final String[] allCurrID=getResources().getStringArray(R.array.currencyIDRes);
        final String[] currencyDescs=getResources().getStringArray(R.array.currencyDescRes);
        final String[] countryCodes=getResources().getStringArray(R.array.countiresLocaleRes);
        final String[] countryCurrencyIDs=getResources().getStringArray(R.array.countriesCurrencyID);

        final TextView defaultCurrencyText=findViewById(R.id.txtDefaultCurrency);
        final TextView emailText=findViewById(R.id.txtDefaultEmail);

        // Chooser limited to the "com.google" account type. The same intent object serves the
        // launch on creation and every later change request.
        final Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, false, null, null,
                null, null);

        // Launched as soon as the screen is created, so the picker appears before any input. The
        // chosen name is written by onActivityResult, and cancelling leaves the field with its
        // layout text.
        startActivityForResult(intent, CHOOSE_ACCOUNT_REQUEST_CODE);

         findViewById(R.id.txtChangeEmail).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                startActivityForResult(intent, CHOOSE_ACCOUNT_REQUEST_CODE);


            }

        });


        // The dialog lists descriptions in resource order. A pick only changes the visible text,
        // which the continue button reads and stores later.
        Collections.addAll(items, getResources().getStringArray(R.array.currencyDescRes));
        spinnerDialog1 = new SpinnerDialog(this, items, "Select or Search Currency","CLOSE");
        spinnerDialog1.bindOnSpinerListener(new OnSpinerItemClick()
        {
            @Override
            public void onClick(String item, int position)
            {
                defaultCurrencyText.setText(item);


            }
        });
        findViewById(R.id.txtChange).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                                spinnerDialog1.showSpinerDialog();
            }

        });



        // Preselects a currency from the device country. For example, "gb" becomes "GB" and its
        // index in countryCodes selects a currency ID. That ID's index in allCurrID then selects
        // the description. If the country is null or empty, or either lookup misses, the layout's
        // text stays.
        String  userCountry = getUserCountry(this);

        if (userCountry != null && !userCountry.isEmpty())
        {
            int pos=Arrays.asList(countryCodes).indexOf(userCountry.toUpperCase(Locale.US));
            if (pos >= 0)
            {
                String defaultID=countryCurrencyIDs[pos];
                int pos1=Arrays.asList(allCurrID).indexOf(defaultID);
                if (pos1 >= 0)
                {
                    defaultCurrencyText.setText(currencyDescs[pos1]);
                }
            }
        }

        findViewById(R.id.btnCont).setOnClickListener(new OnClickListener()
        {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view)
            {

                    // An empty email only shows a toast. Nothing is saved and the screen stays.
                    if (TextUtils.isEmpty(emailText.getText().toString())) {
                        Toast.makeText(LoginActivity.this, "Please Enter Email", Toast.LENGTH_LONG).show();
                    }
                    else
                {
                        // commit() writes synchronously, so MainActivity, started below, sees the
                        // new "defaultCurrency" when it restores its rows. The value stored is the
                        // description text, not the currency ID.
                        editor.putString("email", emailText.getText().toString());
                        editor.putString("defaultCurrency", defaultCurrencyText.getText().toString());
                        editor.commit();
                        // The remote save is skipped when the field shows "No Email Found", but
                        // the preferences above are written in both cases.
                        if (!emailText.getText().toString().equals("No Email Found")) {
                            insert(emailText.getText().toString(), defaultCurrencyText.getText().toString());
                        }
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        // Finishing removes this screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }
            }

        });
        findViewById(R.id.txtTerms).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(LoginActivity.this, terms.class);
                startActivity(i);
            }
        });
    }
    RequestQueue requestQueue;
    /**
     * POST target, taken from the "insertUrl" system property when it is set and otherwise from
     * the default shown.
     */
    String insertUrl = System.getProperty("insertUrl", "https://203.0.113.10/saveemail.php");
    /**
     * Posts the email and the currency description as the form fields email and currency, plus
     * android=true. Each call builds a new request queue. Both callbacks are empty, so navigation
     * neither waits for nor reacts to the outcome.
     */
    protected void insert(final String email, final String currency){
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, insertUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            // Volley calls getParams to build the POST body from the values captured when insert
            // was called.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("email",email);
                params.put("currency",currency);
                params.put("android","true");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
    /**
     * Backing list for spinnerDialog1, filled in onCreate with the currency descriptions.
     */
    ArrayList<String> items=new ArrayList<>();
    ArrayList<String> listOfAccounts = new ArrayList<>();

    @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Acts only on the picker's request code together with RESULT_OK. A cancel or any
            // other request leaves the email field unchanged.
            if (requestCode == CHOOSE_ACCOUNT_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    String accountName =
                            intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    TextView el = findViewById(R.id.txtDefaultEmail);
                    el.setText(accountName);
                }
            }
        }

        SpinnerDialog spinnerDialog1,spinnerDialogEmail;



    /**
     * Returns a lower-case two-letter ISO country code, or null. The SIM country is tried first.
     * The network country is used only when the SIM gives no two-letter code and the phone type is
     * not CDMA. Any exception, such as a missing telephony service, also yields null.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        return null;
    }

}
