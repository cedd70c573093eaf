/*
 * Converts one amount from a base currency into four target currencies, shown in five rows that
 * each have a description, a currency ID and a flag. Every row has its own searchable dialog over
 * the currency descriptions. A pick sets the row's description, the ID at the same index, and a
 * flag drawable named after that ID. On convert, updateAll fetches all four rates in one request
 * and fills the target rows, and the five descriptions are saved under defaultCurrency and
 * storedCurrency1 to storedCurrency4. onCreate reads these keys back with fixed defaults, so the
 * defaultCurrency saved by the login screen becomes the base row.
 */
package com.velnevik.artmansion.currencyconverterpro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import in.galaxyofandroid.spinerdialog.OnSpinerItemClick;
import in.galaxyofandroid.spinerdialog.SpinnerDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu items for use in the action bar
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main_menu, menu);
      // Returning true makes the inflated menu appear.
      return true;
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle presses on the action bar items
      switch (item.getItemId())
      {
         case R.id.about:
            // User chose the "About" item, show the about screen
            startActivity(new Intent(this, AboutActivity.class));
            return true;
         default: // If we got here, the user's action was not recognized.
            return super.onOptionsItemSelected(item);
      }
   }
   @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor=sharedPref.edit();



        // Parallel arrays: the description at index i names the currency whose ID is at index i.
        // The dialog handlers and the getIndex lookups below both depend on this pairing.
        final String[] allCurrID=getResources().getStringArray(R.array.currencyIDRes);
        final String[] currencyDescs=getResources().getStringArray(R.array.currencyDescRes);
        final TextView currencyDesc1= findViewById(R.id.currencyDesc1);
        final TextView currencyID1=findViewById(R.id.currencyID1);
        final EditText amount1= findViewById(R.id.amount1);

        final TextView currencyDesc2= findViewById(R.id.currencyDesc2);
        final TextView currencyID2=findViewById(R.id.currencyID2);
        final TextView amt2=findViewById(R.id.amount2);

        final TextView currencyDesc3= findViewById(R.id.currencyDesc3);
        final TextView currencyID3=findViewById(R.id.currencyID3);
        final TextView amt3=findViewById(R.id.amount3);

        final TextView currencyDesc4= findViewById(R.id.currencyDesc4);
        final TextView currencyID4=findViewById(R.id.currencyID4);
        final TextView amt4=findViewById(R.id.amount4);

        final TextView currencyDesc5= findViewById(R.id.currencyDesc5);
        final TextView currencyID5=findViewById(R.id.currencyID5);
        final TextView amt5=findViewById(R.id.amount5);

        final ImageView flag1= findViewById(R.id.flag1);
        final ImageView flag2= findViewById(R.id.flag2);
        final ImageView flag3= findViewById(R.id.flag3);
        final ImageView flag4= findViewById(R.id.flag4);
        final ImageView flag5= findViewById(R.id.flag5);


        // items1 holds the descriptions in the same order as allCurrID, so the picked position
        // indexes allCurrID directly.
        Collections.addAll(items1, getResources().getStringArray(R.array.currencyDescRes));
        spinnerDialog1 = new SpinnerDialog(this, items1, "Select or Search Currency","CLOSE");
        spinnerDialog1.bindOnSpinerListener(new OnSpinerItemClick()
        {
            @Override
            public void onClick(String item, int position)
            {
                currencyDesc1.setText(item);
                currencyID1.setText(allCurrID[position]);

                populateImg(currencyID1.getText().toString(), flag1);

                // A new base makes all four results stale, since every rate is quoted against the
                // base, so each target row is reset to "...".
                amt2.setText("...");
                amt3.setText("...");
                amt4.setText("...");
                amt5.setText("...");
            }
        });
        findViewById(R.id.currencyID1).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                spinnerDialog1.showSpinerDialog();
            }

        });



        Collections.addAll(items2, getResources().getStringArray(R.array.currencyDescRes));
   spinnerDialog2 = new SpinnerDialog(this, items2, "Select or Search Currency","CLOSE");
    spinnerDialog2.bindOnSpinerListener(new OnSpinerItemClick()
    {
        @Override
        public void onClick(String item, int position)
        {
            currencyDesc2.setText(item);
            currencyID2.setText(allCurrID[position]);

            populateImg(currencyID2.getText().toString(), flag2);

            // Only this target's result depends on the change, so only its own row is marked
            // stale.
            amt2.setText("...");

        }
    });
    findViewById(R.id.currencyID2).setOnClickListener(new OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            spinnerDialog2.showSpinerDialog();
        }

    });


        Collections.addAll(items3, getResources().getStringArray(R.array.currencyDescRes));
        spinnerDialog3 = new SpinnerDialog(this, items3, "Select or Search Currency","CLOSE");
        spinnerDialog3.bindOnSpinerListener(new OnSpinerItemClick()
        {
            @Override
            public void onClick(String item, int position)
            {
                currencyDesc3.setText(item);
                currencyID3.setText(allCurrID[position]);

                populateImg(currencyID3.getText().toString(), flag3);

                amt3.setText("...");
            }
        });
        findViewById(R.id.currencyID3).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                spinnerDialog3.showSpinerDialog();
            }

        });


        Collections.addAll(items4, getResources().getStringArray(R.array.currencyDescRes));
        spinnerDialog4 = new SpinnerDialog(this, items4, "Select or Search Currency","CLOSE");
        spinnerDialog4.bindOnSpinerListener(new OnSpinerItemClick()
        {
            @Override
            public void onClick(String item, int position)
            {
                currencyDesc4.setText(item);
                currencyID4.setText(allCurrID[position]);

                populateImg(currencyID4.getText().toString(), flag4);

                amt4.setText("...");
            }
        });

        findViewById(R.id.currencyID4).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                spinnerDialog4.showSpinerDialog();
            }

        });

        Collections.addAll(items5, getResources().getStringArray(R.array.currencyDescRes));
        spinnerDialog5 = new SpinnerDialog(this, items5, "Select or Search Currency","CLOSE");
        spinnerDialog5.bindOnSpinerListener(new OnSpinerItemClick()
        {
            @Override
            public void onClick(String item, int position)
            {
                currencyDesc5.setText(item);
                currencyID5.setText(allCurrID[position]);

                populateImg(currencyID5.getText().toString(), flag5);

                amt5.setText("...");
            }
        });
        findViewById(R.id.currencyID5).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                spinnerDialog5.showSpinerDialog();
            }

        });






        findViewById(R.id.btnConvert).setOnClickListener(new OnClickListener()
        {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view)
            {
                // An empty amount stops with a toast. No request is sent and no choice is saved.
                if (TextUtils.isEmpty(amount1.getText().toString()))
                {
                    Toast.makeText(MainActivity.this, "Please Enter Base Currency Value", Toast.LENGTH_LONG).show();
                } else
                {

                    String baseCurrency = currencyID1.getText().toString();
                    String convertedCurrency1 = currencyID2.getText().toString();
                    String convertedCurrency2 = currencyID3.getText().toString();
                    String convertedCurrency3 = currencyID4.getText().toString();
                    String convertedCurrency4 = currencyID5.getText().toString();
                    // Each target row keeps "Fetching..." until the response listener overwrites
                    // it. If the request or the parsing fails, the text stays.
                    amt2.setText("Fetching...");
                    amt3.setText("Fetching...");
                    amt4.setText("Fetching...");
                    amt5.setText("Fetching...");
                    updateAll(baseCurrency, convertedCurrency1, convertedCurrency2, convertedCurrency3, convertedCurrency4, amount1, amt2, amt3, amt4, amt5);
                    // The descriptions are saved right after the request is queued and before any
                    // response arrives, so the choices persist even if the fetch fails. commit()
                    // writes synchronously.
                    editor.putString("defaultCurrency", currencyDesc1.getText().toString());
                    editor.putString("storedCurrency1", currencyDesc2.getText().toString());
                    editor.putString("storedCurrency2", currencyDesc3.getText().toString());
                    editor.putString("storedCurrency3", currencyDesc4.getText().toString());
                    editor.putString("storedCurrency4", currencyDesc5.getText().toString());
                    editor.commit();
                }
            }

        });



        // Restores the rows from preferences. A missing key falls back to the fixed description
        // shown, which has to match an entry of currencyDescRes for the ID lookup below.
        final String defaultCurrency=sharedPref.getString("defaultCurrency","United States Dollar");
        final String currency1=sharedPref.getString  ("storedCurrency1", "United States Dollar");
        final String currency2=sharedPref.getString  ("storedCurrency2", "Canadian Dollar");
        final String currency3=sharedPref.getString  ("storedCurrency3", "UAE Dirham");
        final String currency4=sharedPref.getString  ("storedCurrency4", "Bitcoin");


        currencyDesc1.setText(defaultCurrency);
        currencyDesc2.setText(currency1);
        currencyDesc3.setText(currency2);
        currencyDesc4.setText(currency3);
        currencyDesc5.setText(currency4);

        // Maps each description back to its ID. For example, if "Canadian Dollar" sits at index k
        // of currencyDescs, row 3 gets allCurrID[k].
        int pos=getIndex(currencyDescs,defaultCurrency);
        String defaultID=allCurrID[pos];
        currencyID1.setText(defaultID);

        pos=getIndex(currencyDescs,currency1);
        defaultID=allCurrID[pos];
        currencyID2.setText(defaultID);

        pos=getIndex(currencyDescs,currency2);
        defaultID=allCurrID[pos];
        currencyID3.setText(defaultID);

        pos=getIndex(currencyDescs,currency3);
        defaultID=allCurrID[pos];
        currencyID4.setText(defaultID);

        pos=getIndex(currencyDescs,currency4);
        defaultID=allCurrID[pos];
        currencyID5.setText(defaultID);

        // Flags are set after the IDs, so populateImg reads the restored codes.
        populateImg(currencyID1.getText().toString(),flag1);
        populateImg(currencyID2.getText().toString(),flag2);
        populateImg(currencyID3.getText().toString(),flag3);
        populateImg(currencyID4.getText().toString(),flag4);
        populateImg(currencyID5.getText().toString(),flag5);


        // A starting amount of 1 makes the first conversion show the plain rates. setSelection
        // puts the cursor after the digit.
        amount1.setText("1");
        amount1.setSelection(amount1.getText().length());


        // Tapping a flag simulates a tap on that row's ID text, which opens the row's currency
        // dialog.
        findViewById(R.id.flag1).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                findViewById(R.id.currencyID1).performClick();
            }
        });
        findViewById(R.id.flag2).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                findViewById(R.id.currencyID2).performClick();
            }
        });
        findViewById(R.id.flag3).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                findViewById(R.id.currencyID3).performClick();
            }
        });
        findViewById(R.id.flag4).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                findViewById(R.id.currencyID4).performClick();
            }
        });
        findViewById(R.id.flag5).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                findViewById(R.id.currencyID5).performClick();
            }
        });



        amount1.setImeOptions(EditorInfo.IME_ACTION_DONE);

        amount1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The mask strips flag bits from actionId so that only the action itself is
                // compared. Done runs the convert button's handler.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:
                        findViewById(R.id.btnConvert).performClick();
                }

                // Every editor action is reported as handled, whatever its kind.
                return true;
            }
        });


    }



    /**
     * Dialogs 1 to 5 and lists items1 to items5 belong to rows 1 to 5. Row 1 is the base and rows
     * 2 to 5 are the targets.
     */
    SpinnerDialog spinnerDialog1,spinnerDialog2,spinnerDialog3,spinnerDialog4,spinnerDialog5;
    ArrayList<String> items1=new ArrayList<>();
    ArrayList<String> items2=new ArrayList<>();
    ArrayList<String> items3=new ArrayList<>();
    ArrayList<String> items4=new ArrayList<>();
    ArrayList<String> items5=new ArrayList<>();
    ArrayList<String> items6=new ArrayList<>();


    /**
     * Looks up a flag by name: ID "USD" gives "drawable/usd_img", resolved within this app's
     * package. getIdentifier returns 0 when no such drawable exists, so each currency ID needs a
     * matching lower-case <id>_img drawable.
     */
    protected void populateImg(String id, ImageView flagImg)
    {

        String uri = "drawable/" + id.toLowerCase(Locale.US) + "_img";

        int imageResource = getResources().getIdentifier(uri, null, getPackageName());

        Drawable res = getResources().getDrawable(imageResource);

        flagImg.setImageDrawable(res);
    }

    /**
     * Linear scan that does not stop at a match, so the last equal entry wins. It returns -1 when
     * val is absent, and the comparison is exact and case-sensitive.
     */
    protected int getIndex(String[] arr , String val)
    {
        int index=-1;
        for (int x=0;x<arr.length;x++)
        {
            if (arr[x].equals(val)) index=x;
        }
        return index;
    }
    RequestQueue mRequestQueue;

    @Override
    protected void onDestroy()
    {
        // The queue's worker threads end with the screen.
        if (mRequestQueue != null) mRequestQueue.stop();
        super.onDestroy();
    }
    /**
     * Fetches all four rates in one GET request, with the pairs listed as BASE_TARGET separated by
     * commas. The response is read as a flat object with one rate per pair key. All calls share
     * one request queue, stopped when the screen is destroyed.
     */
    protected void updateAll(final String baseCurrency , final String convertedCurrency1,final String convertedCurrency2,final String convertedCurrency3,final String convertedCurrency4,
                             final EditText currentAmt, final TextView amt1, final TextView amt2,final TextView amt3,final TextView amt4  )
    {

        // For base USD and targets CAD, EUR, GBP and JPY, the query becomes
        // q=USD_CAD,USD_EUR,USD_GBP,USD_JPY&compact=ultra. The host comes from the "ratesUrl"
        // system property when that is set.
        String url=System.getProperty("ratesUrl", "https://api.currencyconverterapi.com") + "/api/v6/convert?q=" + baseCurrency  + "_"+ convertedCurrency1  + ","
                + baseCurrency + "_" + convertedCurrency2 +"," + baseCurrency + "_" +  convertedCurrency3 + "," + baseCurrency + "_" + convertedCurrency4 +
                "&compact=ultra&apiKey=YOUR_API_KEY";
        // The queue is built on the first conversion and kept as a field.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(this);
        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {

                    // The keys are rebuilt exactly as in the query, so each maps to its row;
                    // {"USD_CAD":1.35} feeds amt1. getString returns a numeric rate as text, which
                    // Double.valueOf parses. All four reads run before any row is written, so one
                    // missing key throws JSONException and leaves every row unchanged.
                    String cur1= baseCurrency + "_" + convertedCurrency1;
                    String cur2= baseCurrency + "_" + convertedCurrency2;
                    String cur3= baseCurrency + "_" + convertedCurrency3;
                    String cur4= baseCurrency + "_" + convertedCurrency4;
                    String value1=response.getString(cur1);
                    String value2=response.getString(cur2);
                    String value3=response.getString(cur3);
                    String value4=response.getString(cur4);
                    // The amount is read when the response arrives, not at click time. For
                    // example, amount 2 at rate 1.35 gives 2.7. An amount that is no number, such
                    // as ".", leaves the rows on "Fetching...".
                    String currentAmount=currentAmt.getText().toString();
                    amt1.setText(fmt(Double.valueOf(currentAmount) * Double.valueOf(value1)));
                    amt2.setText(fmt(Double.valueOf(currentAmount) * Double.valueOf(value2)));
                    amt3.setText(fmt(Double.valueOf(currentAmount) * Double.valueOf(value3)));
                    amt4.setText(fmt(Double.valueOf(currentAmount) * Double.valueOf(value4)));



                }
                catch (JSONException | NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network and HTTP failures are only logged, and the rows keep "Fetching...".
                Log.e("rest response", error.toString());
            }
        });
        // Caching is off, so each conversion fetches current rates instead of reusing a stored
        // response.
        jsonRequest.setShouldCache(false);
        mRequestQueue.add(jsonRequest);


    }

    /**
     * Rounds half up to two decimals. For example, 2.7 prints "2.7", 3.004 rounds to the whole 3.0
     * and prints "3", and 1.23456 prints "1.23". The non-whole branch uses Double's own text form,
     * so a non-whole value of ten million or more prints in exponent form: 12345678.9 gives
     * "1.23456789E7".
     */
    @SuppressLint("DefaultLocale")
    public static String fmt(double d)
    {
        // round to two decimals first, then drop the fraction if it is whole
        double rounded = Math.round(d*100.0)/100.0;
        if(rounded == (long) rounded)
            return String.format("%d",(long)rounded);
        else
            return String.format("%s",rounded);
    }
}
