/*
 * Sends a test push request to a PHP endpoint through Retrofit when the button is tapped, and
 * shows the server's reply or the error in a Toast.
 */
package com.ralvator.master.grandhouse;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FcmPhpActivity extends AppCompatActivity {

    RegisterAPI api;
    Button bt;
    String qry;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_php);

        bt=findViewById(R.id.button2);

        qry="TESTUSER";
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The adapter and the API proxy are rebuilt on every click.
                RestAdapter adapter=new RestAdapter.Builder().setEndpoint("http://www.app-server.example/domino_new/php/send_pushnotification.php").build();
                api=adapter.create(RegisterAPI.class);

                // The three values are passed as given to RegisterAPI.fcm_php. Retrofit delivers
                // success or failure on the main thread, which the Toast calls require.
                api.fcm_php(qry,"text","Hai Da",new Callback<Response>() {



                    @Override
                    public void success(Response result, Response response) {

                        BufferedReader reader = null;
                        String output= "";
                        try {
                            reader = new BufferedReader(new InputStreamReader(result.getBody().in()));

                            // only the first line of the response body is shown
                            output = reader.readLine();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        // If reading fails, output stays empty and the toast shows just "RESULT
                        // :". An empty body makes readLine return null, which shows as "RESULT
                        // :null".
                        Toast.makeText(FcmPhpActivity.this, "RESULT :"+output, Toast.LENGTH_SHORT).show();


                    }










                    @Override
                    public void failure(RetrofitError error) {

                        Toast.makeText(FcmPhpActivity.this, error.toString(), Toast.LENGTH_LONG).show();


                    }
                });


            }
        });
    }
}
