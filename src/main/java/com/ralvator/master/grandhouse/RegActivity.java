/*
 * Registers a user. The button checks all three fields and marks each bad one in red with a shake.
 * Only when every field passes does it encode the name and phone with Model, read the saved push
 * token and post the form. The first line of the server's reply decides the next step. SUCCESS or
 * EXISTS opens SplashNewActivity and closes this screen, while any other reply is shown as a
 * toast.
 */
package com.ralvator.master.grandhouse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registration form: name, 10-digit phone and password. The server stores the encoded name and
 * "AA"+encoded phone; then the login screen opens.
 */
public class RegActivity extends AppCompatActivity {

    Animation animation1;
    EditText name, phone, pwd;
    CardView card_name, card_phone, card_pwd;
    Button reg_but;
    RegisterAPI api;
    SharedPreferences pref;
    /**
     * The encoded results are read back through Model's getters, so encoding_name and
     * encoding_phone must run before those getters.
     */
    Model m;
    String regId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        m = new Model();
        pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        name = findViewById(R.id.reg_name);
        phone = findViewById(R.id.reg_phone);
        pwd = findViewById(R.id.reg_paswd);
        card_name = findViewById(R.id.card_reg_name);
        card_phone = findViewById(R.id.card_reg_phone);
        card_pwd = findViewById(R.id.card_reg_paswd);
        reg_but = findViewById(R.id.reg_but);

        reg_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String u_name = name.getText().toString();
                String u_phone = phone.getText().toString();
                String u_pwd = pwd.getText().toString();
                // Every field is checked before deciding, so all bad fields are marked in one
                // press, not just the first.
                boolean valid = true;
                if (u_name.equals("")) {
                    mark(name, card_name);
                    valid = false;
                }
                // Exactly ten digits pass. 0123456789 passes, while nine digits, spaces or a
                // leading + get marked.
                if (!u_phone.matches("[0-9]{10}")) {
                    mark(phone, card_phone);
                    valid = false;
                }
                if (u_pwd.equals("")) {
                    mark(pwd, card_pwd);
                    valid = false;
                }
                if (valid) {
                    m.encoding_name(u_name);
                    m.encoding_phone(u_phone);
                    // regId is still null when no token has arrived yet, and it is passed on as
                    // null.
                    regId = pref.getString("regId", null);
                    register(m.getEncoded_name_result(), m.getEncoded_phone_result(), u_pwd, regId);
                }
            }
        });
    }

    private void mark(EditText et, CardView card) {
        // Nothing in this class resets these colours, so a marked field stays red even after it is
        // corrected.
        et.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
        et.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
        card.startAnimation(animation1);
    }

    private void register(String encodedName, String encodedPhone, String paswd, String regid) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://www.backend.example/domino_new/php/register.php")
                .build();
        // A new RestAdapter and API proxy are built on every attempt.
        api = adapter.create(RegisterAPI.class);
        api.insertUser(encodedName, "AA" + encodedPhone, paswd, regid, new retrofit.Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                String output = "";
                try {
                    // Only the first line of the body is used. If reading fails, output stays
                    // empty and the else branch below shows it.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    output = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // a new user and an already registered number both go on to the login
                if ("SUCCESS".equals(output) || "EXISTS".equals(output)) {
                    Intent in = new Intent(RegActivity.this, SplashNewActivity.class);
                    startActivity(in);
                    finish();
                } else {
                    Toast.makeText(RegActivity.this, output, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Every transport or HTTP error lands here with the same message, whatever the
                // cause.
                Toast.makeText(RegActivity.this, "Internet Connection failed", Toast.LENGTH_LONG).show();
            }
        });
    }
}
