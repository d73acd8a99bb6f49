/*
 * Shows a payment screen for one recipient and sends a wallet transfer after checking the amount
 * against the stored balance and the entered PIN against the stored PIN. The recipient arrives
 * either from a ZXing IntentIntegrator scan, from a saved JSON entry, or from PayQrCodeActivity as
 * a phone code with an encoded name, chosen by the "flag" extra. onCreate writes the recipient
 * into hello, and the pay flow reads it back from there. A successful transfer starts two parallel
 * chains: send_notifi, which then calls recive_notfi, and getwalletdata, which stores the
 * refreshed balance and finishes the activity.
 */
package com.ralvator.master.grandhouse;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QRCodeScaner extends AppCompatActivity {
    /**
     * hello holds the recipient text; the PIN dialog reads it back as the transfer target, so
     * whatever is shown there is who gets paid.
     */
    TextView hello,blnc;
    Button pay,open;
    EditText amount_in;
    /**
     * Assigned twice: init points it at "barcodeqrcode", then onCreate repoints it at
     * "ah_firebase", which every later read and write in this class uses.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String copyText = "";
    Uri uri;
    String my_no,balance_amount,upin;
    /**
     * Stays an empty object unless a non-empty "saved" preference exists; a missing key then
     * throws JSONException.
     */
    JSONObject saved = new JSONObject();
    RegisterAPI api;
    String frd_phone,act_flg;
    Model mon;
    String frd_name_enc,frd_name;
    TextView f_name;
    int amount,balance;
    /**
     * Shared by the PIN dialog's listeners and transaction_pgms, which hides it again once the
     * transfer succeeds.
     */
    AlertDialog  dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_layout);
        // init must run before the switch below, because it is what assigns hello.
        init();
        pay = findViewById(R.id.pay_but);
        blnc=findViewById(R.id.wallet_c_n);
        amount_in = findViewById(R.id.amount_in);
        f_name = findViewById(R.id.ff_name);
        ///// shared pref values/////////////
        pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        my_no = pref.getString("user_id", null);
        // May be null when no balance was stored; the pay handler treats null or empty as a
        // balance of 0.
        balance_amount = pref.getString("balance_amou", null);
        blnc.setText(balance_amount);
        upin = pref.getString("upin_pawd", null);

///////model instance/////
        mon = new Model();


        final Intent in = getIntent();
        act_flg = in.getStringExtra("flag");

        // A "flag" extra is required: switching on a null String throws NullPointerException.
        switch (act_flg) {
            case "scanner":
            {
                // Position -1, the default when the extra is absent, means nothing was saved, so a
                // fresh scan is started and its result arrives in onActivityResult.
                if (in.getIntExtra("position", -1) == -1) {
                    openScanner();
                } else {
                    try {
                        if (!pref.getString("saved", "").equals("")) {
                            saved = new JSONObject(pref.getString("saved", ""));
                        }
                        hello.setText(saved.getString("saved" + in.getIntExtra("position", 0)));
                        copyText = saved.getString("saved" + in.getIntExtra("position", 0));
                        // Text that is not a URL gets a web-search Uri built from it instead.
                        try {
                            URL url = new URL(copyText);
                            uri = Uri.parse(copyText);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            uri = Uri.parse("http://google.com/search?q=" + copyText);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case "phone":
            {
                frd_phone = in.getStringExtra("frd_id");
                frd_name_enc = in.getStringExtra("frd_name");
                // Model decodes through instance state: decode_name_func must be called before
                // getDecode_name returns the result.
                mon.decode_name_func(frd_name_enc);
                frd_name = mon.getDecode_name();
                hello.setText(frd_phone);
                f_name.setText(frd_name);
                break;
            }
            default:
            {
                Log.d("empty", "sorry");
                break;
            }
        }
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amount_in.getText().toString().isEmpty()) {
                    amount_in.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                } else {
                    amount = Integer.parseInt(amount_in.getText().toString());
                    // The balance string is parsed as a double and truncated: "150.75" becomes
                    // 150, so an amount of 151 is refused as low balance and 150 is allowed.
                    balance = (int) Double.parseDouble(TextUtils.isEmpty(balance_amount) ? "0" : balance_amount);
                if(amount<=balance) {
                    View alertLayout = getLayoutInflater().inflate(R.layout.pop_mpin_in, null);
                    AlertDialog.Builder alert = new AlertDialog.Builder(QRCodeScaner.this);
                    alert.setView(alertLayout);
                    // Not cancelable, so the dialog only closes through its submit or cancel
                    // buttons.
                    alert.setCancelable(false);
                    dialog = alert.create();
                    dialog.show();
                    Button b1 = alertLayout.findViewById(R.id.rlog_subm);
                    Button b2 = alertLayout.findViewById(R.id.rlog_cnsl);
                    final EditText pwd_in = alertLayout.findViewById(R.id.pas_in);
                    b1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pwd_in.getText().toString().isEmpty()) {
                                pwd_in.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                            } else {
                                // The typed PIN is compared with "upin_pawd" from preferences; on
                                // a match the same PIN is also sent to the server with the
                                // transfer.
                                if (pwd_in.getText().toString().equals(upin)) {
                                    // Rereads the recipient from hello, so in scanner mode the
                                    // scanned text is the target and in phone mode the code from
                                    // PayQrCodeActivity is.
                                    frd_phone = hello.getText().toString();
                                    dialog.hide();
                                    transaction_pgms(frd_phone, my_no, String.valueOf(amount), pwd_in.getText().toString());

                                } else {
                                    amount_in.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                                    Toast.makeText(QRCodeScaner.this, "WRONG PASSWORD", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.hide();

                        }
                    });
                }else{
                    Toast.makeText(QRCodeScaner.this,"Low Balance",Toast.LENGTH_SHORT).show();
                    amount_in.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                }


                }

            }
        });


    }

    /**
     * Posts the transfer and checks only the first reply line; anything other than "successfully",
     * including an empty or unreadable body, is just logged, and the screen stays open.
     */
    private void transaction_pgms(final String to_phone, final String my_phone, final String tr_amount, String pin) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.walletapi.example/domino_new/php/transaction_pgms.php")
                .build();
        api = adapter.create(RegisterAPI.class);
        api.frds_transaction(to_phone, my_phone, tr_amount, pin, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {

                BufferedReader reader = null;
                String output = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(s.getBody().in()));
                    output = Objects.toString(reader.readLine(), "");
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Both follow-up calls start here without waiting on each other; getwalletdata
                // finishes the activity whether or not the notifications have completed.
                if (output.equals("successfully")) {
                    send_notifi(my_phone, tr_amount, to_phone);
                    getwalletdata(my_phone);
                    dialog.hide();

                } else {
                    Log.d("Error", "SORRY");

                }


            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Error", "R");
            }
        });
    }

    /**
     * Builds both messages from decoded phone numbers; for amount "200" the recipient gets "Rs.200
     * credit from " plus the sender's decoded number. The sender's own message is sent by
     * recive_notfi only after this first request succeeds, so a failure here means neither user is
     * notified.
     */
    private void send_notifi(final String my_phone,String tr_amount,String to_Phone) {
        String mphno = Model.decoding_phone(my_phone);
        String tophno = Model.decoding_phone(to_Phone);
        String mssg_to = "Rs."+tr_amount+" credit from "+mphno;
        final String mssg_me = "Rs."+tr_amount+" transfer to "+tophno;
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.walletapi.example/domino_new/php/fcmsa/send_pushnotification.php")
                .build();
        api = adapter.create(RegisterAPI.class);
        api.insertModel(to_Phone,"text",mssg_to, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {

                BufferedReader reader = null;
                String output = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(s.getBody().in()));
                    output = reader.readLine();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Called from this success callback to chain the second notification.
                recive_notfi(mssg_me,my_phone);


            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Error", "R");
            }
        });
    }

    /**
     * Sends the sender's confirmation message through the same push endpoint; its reply is read
     * and discarded.
     */
    private void recive_notfi(String mssg_me, String my_phone) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.walletapi.example/domino_new/php/fcmsa/send_pushnotification.php")
                .build();
        api = adapter.create(RegisterAPI.class);
        api.insertModel(my_phone,"text",mssg_me, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {

                BufferedReader reader = null;
                String output = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(s.getBody().in()));
                    output = reader.readLine();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Error", "R");
            }
        });
    }

    /**
     * Fetches the balance after a transfer and treats the first reply line as the new balance
     * text. It is shown, saved under "balance_amou" (the key onCreate reads next time) and
     * toasted, and then the activity finishes.
     */
    private void getwalletdata(String mobino) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.walletapi.example/domino_new/php/get_wallet_data.php")
                .build();
        api = adapter.create(RegisterAPI.class);
        api.getwalletdatanew(mobino, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {

                BufferedReader reader = null;
                String output = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(s.getBody().in()));
                    output = reader.readLine();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                blnc.setText(output);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("balance_amou",output);
                editor.apply();
                Toast.makeText(QRCodeScaner.this,output,Toast.LENGTH_SHORT).show();
                finish();

            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Error", "R");
            }
        });
    }


    private void init()
    {
        // This preference file is only in use until onCreate replaces pref.
        pref = getSharedPreferences("barcodeqrcode", MODE_PRIVATE);
        editor = pref.edit();
        hello = findViewById(R.id.hello);

    }

    /**
     * Starts the ZXing scan activity; its result comes back through onActivityResult.
     */
    private void openScanner(){
        IntentIntegrator intentIntegrator = new IntentIntegrator(QRCodeScaner.this);
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // parseActivityResult returns null for results that do not come from the scanner, and
        // those are passed to the superclass.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
        if(intentResult != null) {//scan result received
            // Null contents mean the user backed out of the scan, so this screen is replaced by
            // MainActivity.
            if (intentResult.getContents() == null) {//oops no code scanned
                Log.d("ScanActivity", "Cancelled scan");
                hello.setText("OOPS.. You did not scan anything");
                Intent in = new Intent(QRCodeScaner.this, MainActivity.class);
                startActivity(in);
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                finish();
            } else {//code scanned
                // The scanned text becomes the recipient that pay later reads from hello.
                copyText = intentResult.getContents();
                Log.d("ScanActivity", "Scanned");
                hello.setText(intentResult.getContents());
                try {
                    URL url = new URL(intentResult.getContents());
                    uri = Uri.parse(intentResult.getContents());

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Non-URL text gets a search Uri; open is only relabelled when it has been
                    // assigned.
                    uri = Uri.parse("http://google.com/search?q="+intentResult.getContents());
                    if (open != null) {
                        open.setText("Search Web");
                    }
                }
            }
        } else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }
}
