/*
 * Scans QR codes with a full-screen camera view, checks each scanned text against the checksum it
 * carries, confirms the account with a remote phone-validation service, and on success passes the
 * account code and returned name to QRCodeScaner for payment. handleResult receives each decode
 * and passes it to check_QRAccCode, which either reports an error (a toast or a dialog) or calls
 * frnd_phone_validation. After a result the scanner stops delivering decodes, so every failure
 * path that keeps the user on this screen calls resumeCameraPreview to accept the next scan. The
 * camera is started in onResume and stopped in onPause, so it only runs while the activity is in
 * the foreground.
 */
package com.ralvator.master.grandhouse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PayQrCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    String LIFECYCLE_TAG = "LifeCycle";
    private ZXingScannerView mScannerView;
    RegisterAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_qr_code);

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        // The scanner view replaces the layout inflated just above, so the scanner fills the whole
        // screen.
        setContentView(mScannerView);                // Set the scanner view as the content view

        // Set in onCreate so that decodes are routed to handleResult before onResume starts the
        // camera.
        mScannerView.setResultHandler(this);

        comp_qrcode();
    }

    private void comp_qrcode() {

    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LIFECYCLE_TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LIFECYCLE_TAG, "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.startCamera();          // Start the camera, again on each return
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LIFECYCLE_TAG, "onPause");
        mScannerView.stopCamera();           // Stop camera on pause
    }


    /**
     * Shows a message whose only button leaves the scanner for MainActivity and finishes this
     * activity, so no scan is resumed after it.
     */
    private void ShowResultDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent io = new Intent(PayQrCodeActivity.this, MainActivity.class);
                startActivity(io);
                finish();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Sends the account code to the phone-validation endpoint and reacts to the first line of the
     * reply. A new RestAdapter is built on every call and stored in api. The callback runs after
     * check_QRAccCode has returned.
     */
    private void frnd_phone_validation(final String a) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.walletapi.example/domino_new/php/phone_number_validation.php")
                .build();
        api = adapter.create(RegisterAPI.class);
        api.phone_no_validation(a, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {

                BufferedReader reader = null;
                String output = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(s.getBody().in()));
                    // readLine returns null for an empty body; Objects.toString maps that to "",
                    // and the default branch below handles "".
                    output = Objects.toString(reader.readLine(), "");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // "NO NUMBER" and "NO TOKEN" are rejections that keep the user scanning; any other
                // non-empty first line is taken as the recipient's name.
                switch (output) {
                    case "NO NUMBER":
                    {
                        Toast.makeText(PayQrCodeActivity.this,"NUMBER NOT VALID", Toast.LENGTH_SHORT).show();
                        mScannerView.resumeCameraPreview(PayQrCodeActivity.this);
                        break;
                    }
                    case "NO TOKEN":
                    {
                        Toast.makeText(PayQrCodeActivity.this,"NOT REGISTRATION", Toast.LENGTH_SHORT).show();
                        mScannerView.resumeCameraPreview(PayQrCodeActivity.this);
                        break;
                    }
                    default:
                        // An empty reply, or an IOException that left output as "", is treated as
                        // a silent failure and scanning resumes.
                        if (output.isEmpty()) {
                            Log.d("empty", "sorry");
                            mScannerView.resumeCameraPreview(PayQrCodeActivity.this);
                        }
                        else {
                            // Opens QRCodeScaner in its "phone" mode: "frd_id" carries the code as
                            // scanned (still encoded if it began with "AA") and "frd_name" the raw
                            // reply line, which that screen decodes.
                            Intent in_pay = new Intent(PayQrCodeActivity.this, QRCodeScaner.class);
                            in_pay.putExtra("flag", "phone");
                            in_pay.putExtra("frd_id", a);
                            in_pay.putExtra("frd_name", output);
                            startActivity(in_pay);
                            finish();
                        }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // A network or HTTP failure shows a toast and resumes the preview, so the same
                // code can be scanned again.
                Log.d("Error", "R");
                Toast.makeText(PayQrCodeActivity.this, "Internet Connection failed", Toast.LENGTH_LONG).show();
                mScannerView.resumeCameraPreview(PayQrCodeActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


/**
 * Parses a scanned text of the form prefix, optional two-character prehead, account code and one
 * trailing checksum character. The checksum is computed by Model.checksum over prehead plus
 * decoded account code and compared as a string. Any exception, such as a null text or one too
 * short for the substring calls, lands in the catch and shows the invalid-code dialog.
 */
public void check_QRAccCode(final String s_scanned_code){
    try {
        // "zzz" must be tested before "zz", since every "zzz" text also starts with "zz".
        if(s_scanned_code.startsWith("zzz") || s_scanned_code.startsWith("ZZZ")) {
            // Example: "zzz509876543217" becomes "509876543217", giving checksum "7", prehead "50"
            // and account code "987654321". A bare "zzz" leaves an empty string, and substring(-1)
            // below throws.
            String s = s_scanned_code.substring(3);
            Log.e("Scan code after crop", s);
            //Get last digit as checksum
            String s_chksum = s.substring(s.length() - 1);
            Log.e("Chk sum", s_chksum);
            //Get 1,2 digit to get prehead
            String s_prehead = s.substring(0, 2);
            Log.e("Prehead", s_prehead);
            //Get middle part to get account code
            String s_account_code = s.substring(2, s.length() - 1);
            Log.e("Accountcode", s_account_code);
            //Encoded phone no detection
            String s_decoded_acc_code = "";
            // Only codes starting with "AA" are decoded through Model.decoding_phone; other codes
            // are checksummed as they are.
            if (s_account_code.startsWith("AA")) {
                s_decoded_acc_code = Model.decoding_phone(s_account_code);
                Log.e("Decoded acc code",s_decoded_acc_code);
            } else {
                s_decoded_acc_code = s_account_code;
            }
            Log.e("Sum Test", String.valueOf(Model.checksum(s_prehead + s_decoded_acc_code))+" "+s_chksum);
            // On a mismatch this branch only toasts and resumes the preview, so the user stays on
            // the scanner.
            if (!String.valueOf(Model.checksum(s_prehead + s_decoded_acc_code)).equals(s_chksum) ) {
                Toast.makeText(getApplicationContext(), "User doesnt exist", Toast.LENGTH_SHORT).show();
                mScannerView.resumeCameraPreview(this);
            } else {
                // The validation request gets the code as scanned, not the decoded form used for
                // the checksum.
                frnd_phone_validation(s_account_code);
            }
        }
        else if (s_scanned_code.startsWith("zz") || s_scanned_code.startsWith("ZZ")){
            String s = s_scanned_code.substring(2);
            Log.e("Scan code after crop", s);
            //Get last digit as checksum
            String s_chksum = s.substring(s.length() - 1);
            Log.e("Chk sum", s_chksum);
            //Fixed prehead for this code type
            String s_prehead = "50";
            Log.e("Prehead", s_prehead);
            //Get remaining part to get account code
            String s_account_code = s.substring(0, s.length() - 1);
            Log.e("Accountcode", s_account_code);
            //Encoded phone no detection
            String s_decoded_acc_code = "";
            if (s_account_code.startsWith("AA")) {
                s_decoded_acc_code = Model.decoding_phone(s_account_code);
                Log.e("Decoded acc code",s_decoded_acc_code);
            } else {
                s_decoded_acc_code = s_account_code;
            }
            Log.e("Test", String.valueOf(Model.checksum(s_prehead + s_decoded_acc_code))+" "+s_chksum);
            if (String.valueOf(Model.checksum(s_prehead + s_decoded_acc_code)).equals(s_chksum) ) {
                frnd_phone_validation(s_account_code);

            }else {
                Toast.makeText(getApplicationContext(), "User doesnt exist", Toast.LENGTH_SHORT).show();
                ShowResultDialog("Invalid QR Code");

            }
        }

        else {
            // Any other prefix is rejected; the split is only logged, and a text shorter than two
            // characters throws into the catch instead.
            String s_prehead = s_scanned_code.substring(0, 2);
            Log.e("Prehead", s_prehead);
            String s_account_code = s_scanned_code.substring(2, s_scanned_code.length());
            Log.e("Accountcode", s_account_code);
            ShowResultDialog("Invalid QR Code");


        }
    }catch (Exception e){
        Log.e("Accountcode", "Scanned QR code is not acceptable");
        ShowResultDialog("Invalid QR Code");

    }

}

    @Override
    public void handleResult(Result result) {
        // Called by ZXingScannerView once per decode; the text is validated here and the preview
        // stays paused until a failure path resumes it.
        Log.e("handler", result.getText()); // Prints scan results
        Log.e("handler", result.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)
        check_QRAccCode(result.getText());
    }

}
