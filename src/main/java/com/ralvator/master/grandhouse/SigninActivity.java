/*
 * Acts as a launch screen that requests runtime permissions and then routes the user. On first
 * launch, with no "show_button" in gh_pref, it shows a start card; tapping it stores the flag and
 * opens RegActivity. On later launches it waits SPLASH_DISPLAY_LENGTH ms. A user with a stored
 * "name" then goes through updation_check, which asks the server whether to open MainActivity or
 * UpdatesActivity; a user without one goes back to RegActivity.
 */
package com.ralvator.master.grandhouse;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SigninActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before a returning user is routed.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1500;

    public static final String MyPREFERENCES = "MyPrefs" ;
    SharedPreferences pref;
    Calendar c;
    OutputStream output;
    String comp;

    CardView start_card;
    RegisterAPI api;

    SharedPreferences.Editor editor;




    /**
     * Request code that marks this batch of permissions in the permission result callback.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        pref=getApplicationContext().getSharedPreferences("ah_firebase",MODE_PRIVATE);

        start_card=findViewById(R.id.card_view);


        // requestPermissions is asynchronous, so the routing below goes on without waiting for the
        // user's answer.
        if(!checkAndRequestPermissions()){

        }

        start_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start_card.setVisibility(View.GONE);
                // Only non-null is checked later, so any stored string marks the start card as
                // used; commit writes it before this activity finishes.
                editor = getSharedPreferences("gh_pref", MODE_PRIVATE).edit();
                editor.putString("show_button", "Elena");
                editor.commit();
                Intent intentss=new Intent(SigninActivity.this,RegActivity.class);
                startActivity(intentss);
                // Finishing keeps the back button from returning to this screen.
                finish();
            }
        });


        SharedPreferences prefs = getSharedPreferences("gh_pref", MODE_PRIVATE);

        // Null until the start card has been tapped once.
        String but_show = prefs.getString("show_button", null);
            if(but_show!=null){


                start_card.setVisibility(View.GONE);

                // A Handler made on the main thread posts the routing there after the delay.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {

                                SharedPreferences prefs = getSharedPreferences("gh_pref", MODE_PRIVATE);

                                String restoredText = prefs.getString("name", null);

                                // A stored name leads to the update check; without one the user is
                                // sent to registration.
                                if (restoredText != null) {
                                    updation_check();


                                } else {

                                    Intent intentss=new Intent(SigninActivity.this,RegActivity.class);
                                    startActivity(intentss);
                                    finish();

                                }


                    }
                }, SPLASH_DISPLAY_LENGTH);

            }
            else{
                start_card.setVisibility(View.VISIBLE);
            }


    }



    /**
     * Collects the five permissions not yet granted and asks for all of them in one request, so
     * the user sees a single prompt sequence.
     */
    private boolean checkAndRequestPermissions() {
        int permission_w_e_s = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission_r_c = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        int permission_use_cam = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permission_use_sms = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        int permission_use_location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);



        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permission_w_e_s != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permission_r_c!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }

        if (permission_use_cam!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (permission_use_sms!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }

        if (permission_use_location!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return false;

    }



    /**
     * Asks the server, with the fixed argument "AA", whether an update is needed and routes on the
     * first line of the reply. "0" and any other reply open MainActivity, "1" opens
     * UpdatesActivity, and a network failure also opens MainActivity.
     */
    private void updation_check() {


        //Creating a rest adapter
        RestAdapter adapter = new RestAdapter.Builder()

                .setEndpoint("http://www.api-host.example/domino_new/php/abc.php")
                .build();

        //Creating object for our interface
        api = adapter.create(RegisterAPI.class);

        api.check_updation("AA",new retrofit.Callback<Response>() {
            @Override
            public void success(Response result, Response response) {

                String output = "";
                try {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));

                    // Objects.toString turns a null line from an empty body into "", so the switch
                    // below cannot throw.
                    output = Objects.toString(reader.readLine(), "");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                switch(output) {
                    case "0":
                    {
                        Intent intent = new Intent(SigninActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();

                        break;

                    }

                    case "1": {

                        Intent iupdate = new Intent(SigninActivity.this, UpdatesActivity.class);
                        // No finish here, so leaving UpdatesActivity returns to this screen.
                        startActivity(iupdate);


                        break;
                    }
                    default:
                    {
                        Intent intents=new Intent(SigninActivity.this,MainActivity.class);
                        startActivity(intents);
                        finish();


                        break;
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {

                // A failed request still lets the user into the app rather than leaving them on
                // the splash.
                Intent intenti = new Intent(SigninActivity.this, MainActivity.class);
                startActivity(intenti);
                finish();

            }
        });



    }


}
