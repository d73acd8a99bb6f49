/*
 * Login screen that either sends a returning user straight on or asks for phone number and
 * password. onCreate requests runtime permissions, makes the app's folders on external storage,
 * makes sure a SQLite table exists, then checks the "san" flag in the "ah_firebase" preferences:
 * "OK" opens MainActivity, anything else plays the entry animation on the login cards. login()
 * checks the fields and calls logincheck(), which posts the credentials and turns a one-line reply
 * code into error feedback or, on success, stores the session, calls load_p_id() and opens
 * AllFirmsNewActivity. A local broadcast receiver is registered in onResume and removed in
 * onPause.
 */
package com.ralvator.master.grandhouse;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashNewActivity extends AppCompatActivity {

    /**
     * Shake animation loaded in onCreate and reused for every validation or login error on the
     * cards.
     */
    Animation animation1;
    private final int SPLASH_DISPLAY_LENGTH = 1000;
    EditText un, pwd;
    RegisterAPI api;
    Calendar c;
    CardView but, but1, but2;
    String paswd, p_id;
    String phone_no;
    String regId;
    RelativeLayout reg;
    /**
     * Shared by all methods; onCreate first points it at "ActivityPREF" but then at "ah_firebase",
     * so every later read and write goes to "ah_firebase".
     */
    SharedPreferences pref;
    Model models;
    //location declaration start
    String lat, lng;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only receives
     * while this screen is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    SQLiteDatabase db;
    String comp;
    SimpleDateFormat df;
    String formattedDate;
    Model mon;

    File myDir;
    String root;

    OutputStream output;
    /**
     * Request code passed with the permission request built in checkAndRequestPermissions().
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    LinearLayout splash;
    private static String TAG = "PermissionDemo";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_new);
        models = new Model();

        pref=getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);

        if (checkAndRequestPermissions()) {
            // carry on the normal flow, as the case of  permissions  granted.
        }

        // Runs right after the permission request, which does not wait for the user's answer.
        // mkdirs also creates missing parents and its result is ignored, so folders that already
        // exist are left as they are.
        root=Environment.getExternalStorageDirectory().getAbsolutePath();
        myDir=new File(root +"/LiveApp");
        myDir.mkdirs();
        myDir=new File(root +"/LiveApp/ComoLogos");
        myDir.mkdirs();
        myDir=new File(root +"/LiveApp/BestOffers");
        myDir.mkdirs();
        myDir=new File(root +"/LiveApp/Apps");
        myDir.mkdirs();
        myDir=new File(root +"/LiveApp/Text");
        myDir.mkdirs();
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        un = findViewById(R.id.uname);
        pwd = findViewById(R.id.paswd);
        but = findViewById(R.id.card_view);
        but1 = findViewById(R.id.card_view_paswd);
        but2 = findViewById(R.id.card_view2);
        reg = findViewById(R.id.textView_reg);
        splash = findViewById(R.id.splsh_re);

        // Opened only to make sure the comp_logo_save table exists, then closed at once; nothing
        // else here uses db.
        db = openOrCreateDatabase("ContactSaveDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS comp_logo_save(c_id INTEGER PRIMARY KEY , c_logo_name VARCHAR);");
        db.close();

        lat = "11.2725739";
        lng = "75.8228899";
        mon = new Model();
        // From here on pref is the "ah_firebase" file, which also holds the "regId" and "san"
        // values read below.
        pref = getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        comp = pref.getString("san", "");
        // The default of "" means a first launch, or one before any successful login, takes the
        // come() branch. onCreate keeps running after MainActivity is started, so the receiver and
        // click listener below are still set up.
        if (comp.equals("OK")) {
            Intent ins = new Intent(SplashNewActivity.this, MainActivity.class);
            startActivity(ins);
        } else {
            come();
        }
        // "registrationComplete" subscribes this install to the "global" topic and logs the stored
        // registration id.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // successfully registered
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    displayFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    intent.getStringExtra("title");

                }

            }
        };
        // The register text opens RegActivity without finishing this screen, so Back returns here.
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inreg = new Intent(SplashNewActivity.this, RegActivity.class);
                startActivity(inreg);
            }
        });

        // Logs whatever registration id is already stored; it may be null before registration
        // finishes.
        displayFirebaseRegId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered under two filters; the single unregisterReceiver call in
        // onPause removes it for both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    // Checks the needed permissions; the user is prompted to grant
    // those that are not granted yet
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Returns true only when all five permissions are already granted. Otherwise it asks for just
     * the missing ones in a single dialog and returns false. For example, if only CAMERA and
     * READ_SMS are missing, a two-element array is requested.
     */
    private boolean checkAndRequestPermissions() {
        int permission_w_e_s = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission_r_c = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        int permission_use_cam = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permission_use_sms = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        int permission_use_location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<String>();
        if (permission_w_e_s != PackageManager.PERMISSION_GRANTED) {
            //If not granted then ask for permission
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permission_r_c != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        if (permission_use_cam != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (permission_use_sms != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }
        if (permission_use_location != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {

            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);


            return false;
        }
        return true;
    }

    /**
     * The local animation1 shadows the field, so the field keeps the shake animation for error
     * feedback. All three cards share one Animation instance and move together.
     */
    private void come() {
        Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.upup);
        but.startAnimation(animation1);
        but1.startAnimation(animation1);
        but2.startAnimation(animation1);

    }

    /**
     * Validates before any network call. An empty username shakes both cards, an empty password
     * only the password card, and in both cases nothing is sent.
     */
    public void login(View view) {
        if (un.getText().toString().equals("")) {
            but.startAnimation(animation1);
            but1.startAnimation(animation1);
        } else if (pwd.getText().toString().equals("")) {
            but1.startAnimation(animation1);
        } else {
            paswd = pwd.getText().toString();
            // The typed username goes through mon's encoding, and its result is what is sent and
            // stored as phone_no.
            mon.encoding_phone(un.getText().toString());
            phone_no = mon.getEncoded_phone_result();
            // Read from "ah_firebase" and may be null if no registration id was saved yet.
            regId = pref.getString("regId", null);
            logincheck(phone_no, paswd, regId);

        }
    }

    /**
     * Builds a new RestAdapter on every call and sends the user id as "AA" plus the encoded phone.
     * The same prefixed form is stored as "user_id" on success.
     */
    private void logincheck(final String phone_no, final String paswd, String regid) {

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://www.backend.example/domino_new/php/login_test.php")
                .build();
        api = adapter.create(RegisterAPI.class);
        api.logon_user(
                "AA" + phone_no,
                paswd
                , regid,
                new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        String output = "";
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                            // Only the first line of the body counts; an empty body gives null,
                            // which Objects.toString turns into "".
                            output = Objects.toString(reader.readLine(), "");

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Reply codes are "0" bad username, "1" bad password, "2" both, "3"
                        // success; each error shakes only the cards it concerns.
                        switch (output) {
                            case "0":
                                but.startAnimation(animation1);
                                but1.startAnimation(animation1);
                                Toast.makeText(SplashNewActivity.this, "USERNAME ERROR", Toast.LENGTH_SHORT).show();
                                break;
                            case "1":
                                but1.startAnimation(animation1);
                                Toast.makeText(SplashNewActivity.this, "PASSWORD ERROR", Toast.LENGTH_SHORT).show();
                                break;
                            case "2":
                                but.startAnimation(animation1);
                                but1.startAnimation(animation1);
                                Toast.makeText(SplashNewActivity.this, "ALL ERROR", Toast.LENGTH_SHORT).show();
                                break;
                            case "3":
                                // load_p_id runs asynchronously, so the "p_id" written a few lines
                                // below is the field's value at this moment. load_p_id writes the
                                // preference again when its own reply arrives.
                                load_p_id("AA" + phone_no);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("activity_executed", true);
                                editor.putString("user_id", "AA" + phone_no);
                                editor.putString("upin_pawd", paswd);
                                editor.putString("p_id", p_id);
                                editor.putBoolean("flag", true);
                                // Setting "san" to "OK" makes the next launch skip this screen
                                // through the check in onCreate.
                                editor.putString("san", "OK");
                                editor.apply();
                                Intent inna = new Intent(SplashNewActivity.this, AllFirmsNewActivity.class);
                                startActivity(inna);
                                // Finishing removes the login screen from the back stack, so Back
                                // from AllFirmsNewActivity does not return here.
                                finish();
                                Toast.makeText(SplashNewActivity.this, "SUCCESS", Toast.LENGTH_SHORT).show();
                                break;
                            // Any other reply lands here, including "" from an empty body or an
                            // IOException while reading.
                            default:
                                but.startAnimation(animation1);
                                but1.startAnimation(animation1);
                                break;
                        }


                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(SplashNewActivity.this, "Internet Connection failed", Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Fetches p_id for the given prefixed user id and stores it in both the field and the "p_id"
     * preference.
     */
    private void load_p_id(final String u_iid) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://www.backend.example/domino_new/php/get_p_id.php")
                .build();
        api = adapter.create(RegisterAPI.class);
        api.get_p_id(
                u_iid,
                new retrofit.Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        BufferedReader reader = null;

                        try {
                            reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                            // If the reply has no line, p_id becomes null and null is stored.
                            p_id = reader.readLine();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("p_id", p_id);

                            editor.apply();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(SplashNewActivity.this, "Internet Connection failed", Toast.LENGTH_LONG).show();
                    }
                });
    }


    /**
     * Reassigns pref to the same "ah_firebase" file and reads "regId" only for the log line.
     */
    private void displayFirebaseRegId() {
        pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        regId = pref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);

        if (!TextUtils.isEmpty(regId)) {

        }
    }

}
