/*
 * Shows a wallet screen: a QR code made from the stored user id, the wallet balance, and the bonus
 * and gift for one chosen firm, with dialogs to pay by scanning or by a friend's phone number and
 * a button to share the chosen firm. onCreate loads preferences, opens the local database, writes
 * the user text file and starts the wallet and bonus requests. onActivityCreated binds the views,
 * restores the chosen position and sets every click listener. The lists c_ids, c_names, bonus and
 * gifts are filled together by getbonus and read at one shared index, kept in cur_firm_posi and
 * the "cf_position" preference. Server replies arrive in Retrofit callbacks that write into the
 * views bound in onActivityCreated.
 */
package com.ralvator.master.grandhouse;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallsFragment extends Fragment {

    private static String TAG = "PermissionDemo";
    /**
     * Request code handed to requestPermissions in makeRequest; the permission result callback
     * gets it back to tell this request apart from others.
     */
    private static final int REQUEST_CAMERA = 112;
    RegisterAPI api;
    RelativeLayout re_pay, share_f, qrcode_chos;
    RelativeLayout comp_chooser, allfirms;
    String imagePath;
    /**
     * onCreate replaces u_id with the "user_id" preference, which is null if never stored. f_id
     * stays null until a firm is picked in the popup or getbonus shows the saved one.
     */
    String temp_bonus, temp_gift, u_id = "AAROQOMIEFJf", c_id_temp, f_id, balance_amount, textpath, imagePath1, imagePath2;
    LinearLayout master_link, gbox;
    CardView val_box;
    SQLiteDatabase db;
    CompShowlistView adap_new;
    SharedPreferences pref;
    Model mon;
    Bitmap qr_bitmap;
    OutputStream output;
    /**
     * Index into the four parallel lists for the firm on screen, restored from "cf_position" and
     * updated on each popup pick.
     */
    int cur_firm_posi;
    /**
     * bonus, gifts, c_ids and c_names hold one entry per selected firm in the same order, so one
     * position reads all four.
     */
    ArrayList<String> bonus;
    ArrayList<String> gifts;
    ArrayList<String> comp_names;
    ArrayList<String> c_ids;
    ArrayList<String> c_names;
    ImageView comp_logo_view;
    TextView c_bonus, c_gifts;
    static TextView wallet_balance, rupee_view;
    ImageView qrcode_view_new;
   /**
    * Holds the encoded form of the number typed in the friend dialog, read from mon after
    * encoding_phone.
    */
   String value;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the layout made in onCreateView, which runs before onActivityCreated,
        // so every lookup here finds a view.
        re_pay = getView().findViewById(R.id.pay_select);
        qrcode_chos = getView().findViewById(R.id.qrcode_select2);
        share_f = getView().findViewById(R.id.share_firm);
        gbox = getView().findViewById(R.id.gift_box);
        master_link =  getView().findViewById(R.id.master_web);
        qrcode_view_new = getView().findViewById(R.id.testing_view);
        comp_logo_view = getView().findViewById(R.id.img);
        c_bonus = getView().findViewById(R.id.txt_comp_credit);
        c_gifts = getView().findViewById(R.id.txt_comp_bonus);
        wallet_balance = getView().findViewById(R.id.wallet_c);
        rupee_view = getView().findViewById(R.id.rupee_text);
        comp_chooser = getView().findViewById(R.id.card_viewss);
        allfirms = getView().findViewById(R.id.all_firms);
        val_box = getView().findViewById(R.id.card_view9);
        // Defaults to 0 when nothing was saved; getbonus later shows the firm at this position
        // once the lists are loaded.
        cur_firm_posi = pref.getInt("cf_position",0);
        // Runs the offers image download on a background thread; it writes to the BestOffers file
        // path that share_firm also builds.
        DownloadFileFromURL downloadimage = new DownloadFileFromURL();
        downloadimage.execute("http://www.backend-host.example/domino_new/php/media_files/offers/grand_house_best_offers.jpeg");

        share_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares whichever firm id is current; before any firm is picked or loaded, f_id
                // is still null.
                share_firm(f_id, u_id);
            }
        });

        master_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example"));
                startActivity(intent);
            }
        });

        comp_chooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is built from the lists at click time, so the popup shows whatever
                // getbonus last loaded.
                View alertLayout = getLayoutInflater(getArguments()).inflate(R.layout.select_comp_popup,null);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setView(alertLayout);
                alert.setCancelable(true);
                final AlertDialog dialog = alert.create();
                dialog.show();

                final HorizontalListView b1 = alertLayout.findViewById(R.id.slct_comps);
                adap_new = new CompShowlistView(getActivity(),c_ids,c_names,bonus,gifts);
                b1.setAdapter(adap_new);
                b1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a firm saves its position for the next start and shows that
                        // firm. Example: position 2 with c_ids.get(2) equal to "f7" loads the logo
                        // from ComoLogos/f7.jpg.
                        share_f.setEnabled(true);
                        SharedPreferences.Editor ed = pref.edit();
                        ed.putInt("cf_position", position);
                        ed.apply();
                        cur_firm_posi = position;
                        imagePath = Environment.getExternalStorageDirectory().toString()+"//LiveApp/ComoLogos/"+c_ids.get(position)+".jpg";
                        textpath = Environment.getExternalStorageDirectory().toString()+"//LiveApp/Text/Grand.txt";
                        val_box.setVisibility(View.VISIBLE);
                        f_id = c_ids.get(position);
                        // decodeFile returns null when the logo file is missing or unreadable, and
                        // setImageBitmap(null) then leaves the view empty.
                        Bitmap b = BitmapFactory.decodeFile(imagePath);
                        comp_logo_view.setImageBitmap(b);
                        c_bonus.setText(bonus.get(position));
                        show_gift(position);
                        dialog.hide();
                    }
                });
            }
        });

        allfirms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() ends the host activity, so pressing back from the firm list does not
                // return to this screen.
                Intent in = new Intent(getActivity(),AllFirmsNewActivity.class);
                startActivity(in);
                getActivity().finish();
            }
        });

        // getQrcode_bit is read only after qrcode_gen has run for the same id, so this order must
        // stay.
        mon.qrcode_gen(u_id);
        qr_bitmap = mon.getQrcode_bit();
        qrcode_view_new.setImageBitmap(qr_bitmap);
        Typeface face=Typeface.createFromAsset(getActivity().getAssets(),"fonts/droidserif_bold.ttf");
        Typeface facew=Typeface.createFromAsset(getActivity().getAssets(),"fonts/rupee.ttf");
        rupee_view.setTypeface(facew);
        wallet_balance.setTypeface(face);
        // Shows the balance cached by the last wallet reply at once, or null if none was cached;
        // getwalletdata replaces it when its reply arrives.
        balance_amount = pref.getString("balance_amou", null);
        wallet_balance.setText(balance_amount);
        qrcode_chos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Shows the same QR bitmap in a popup; tapping the image hides the popup.
              View alertLayout = getLayoutInflater(getArguments()).inflate(R.layout.qrview_popup, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setView(alertLayout);
                alert.setCancelable(true);
                final AlertDialog dialog = alert.create();
                dialog.show();
                ImageView b1 = alertLayout.findViewById(R.id.qr_img_popup_view);
                    b1.setImageBitmap(qr_bitmap);
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide();
                    }
                });
            }
        });

        re_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first option opens PayQrCodeActivity; the second opens a dialog where a
                // friend's phone number is typed.
                View alertLayout = getLayoutInflater(getArguments()).inflate(R.layout.pay_popups, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setView(alertLayout);
                alert.setCancelable(true);
                final AlertDialog dialog = alert.create();
                dialog.show();
                LinearLayout b1 = alertLayout.findViewById(R.id.rlog_subm);
                LinearLayout b2 = alertLayout.findViewById(R.id.rlog_cnsl);
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide();
                        Intent ii = new Intent(getContext(), PayQrCodeActivity.class);
                        startActivity(ii);
                    }
                });
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hide();
                        View alertLayouts = getLayoutInflater(getArguments()).inflate(R.layout.popup, null);
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setView(alertLayouts);
                        // Not cancelable, so only the submit or cancel button closes this dialog.
                        alert.setCancelable(false);
                        final AlertDialog dialogss = alert.create();
                        dialogss.show();
                        Button b1 = alertLayouts.findViewById(R.id.rlog_subm);
                        Button b2 = alertLayouts.findViewById(R.id.rlog_cnsl);
                        final EditText et = alertLayouts.findViewById(R.id.py_numb);
                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only input of exactly 10 characters goes on: it is encoded by
                                // mon, prefixed with "AA" and sent for validation. Any other
                                // length, such as 9 digits, turns the text and hint red and keeps
                                // the dialog open.
                                if (et.getText().toString().length() == 10){
                                    mon.encoding_phone(et.getText().toString());
                                    value = mon.getEncoded_phone_result();
                                    String phoneCode = "AA" + value;
                                    frnd_phone_validation(phoneCode);
                                    dialogss.hide();
                                }else {
                                    et.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                    et.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                }
                            }
                        });
                        b2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogss.hide();
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Asks the host activity to request the CAMERA permission with REQUEST_CAMERA; the answer goes
     * to that activity's permission result callback.
     */
    protected void makeRequest() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /**
     * Asks the firm data service for share text for this firm and user, then sends the chosen
     * firm's logo and the Grand.txt file together with that text through a chooser.
     */
    private void share_firm(final String f_id, String uidd) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.backend-host.example/domino_new/php/firm_data.php").build();
        api = adapter.create(RegisterAPI.class);
        api.selct_firms(f_id, uidd, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                String out="";
                try {
                    // Only the first line of the reply body becomes the share text; if reading
                    // fails, out stays "".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    out = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                 imagePath2 = Environment.getExternalStorageDirectory().toString()+"//LiveApp/BestOffers/grand_house_best_offers.jpeg";
                  imagePath1 = Environment.getExternalStorageDirectory().toString()+"//LiveApp/Text/Grand.txt";
                // imagePath is the logo of the chosen firm, set by a popup pick or by getbonus.
                Uri imageUri = Uri.fromFile(new File(imagePath));
                Uri fileuri = Uri.fromFile(new File(imagePath1));
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                imageUris.add(imageUri);
                imageUris.add(fileuri);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setPackage("com.whatsapp");//dont add this line if you want to open any other installed app
                // EXTRA_STREAM carries both file Uris, which ACTION_SEND_MULTIPLE expects as a
                // list.
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                shareIntent.putExtra(Intent.EXTRA_TEXT, out);
                // The wildcard type fits a stream that mixes an image and a text file.
                shareIntent.setType("*/*");
                startActivity(Intent.createChooser(shareIntent, "Share images to.."));
            }
            @Override
            public void failure(RetrofitError error) {
                Log.d("Error", "R");
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mon = new Model();
        // Private database opened once per fragment; getbonus reads the selected firms from
        // all_firm_table in it.
        db = getActivity().openOrCreateDatabase("ContactSaveDB", Context.MODE_PRIVATE,null);
        comp_names = new ArrayList<>();
        bonus = new ArrayList<>();
        gifts = new ArrayList<>();
        c_ids = new ArrayList<>();
        c_names = new ArrayList<>();
        // Preferences hold user_id, cf_position and balance_amou; they must load before u_id is
        // read on the next line.
        pref = getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        u_id = pref.getString("user_id",null);
        // The text for Grand.txt is "ZZ", then u_id, then the checksum of "50" plus the decoded
        // id. Example: with u_id "AB12" and a checksum of 34, the file holds "ZZAB1234".
        String deco_num = Model.decoding_phone(u_id);
        int user_iid = Model.checksum("50" + deco_num);
        String fva_in = "ZZ" + u_id +user_iid;
        createFile(fva_in);
        // The QR bitmap is built here so it is ready before the views exist; onActivityCreated
        // builds it again and shows it.
        mon.qrcode_gen(u_id);
        qr_bitmap = mon.getQrcode_bit();
        // Both requests start before onActivityCreated; their callbacks write into views that
        // method binds.
        getwalletdata(u_id);
        getbonus(u_id);

    }

    /**
     * FileWriter without append truncates, so each call replaces the whole content of Grand.txt
     * with userid. Failures such as a missing LiveApp/Text folder are printed and ignored.
     */
    public void createFile(String userid) {
        FileWriter fWriter;
        try
        {
            fWriter = new FileWriter("/sdcard/LiveApp/Text/Grand.txt");
            fWriter.write(userid);
            fWriter.flush();
            fWriter.close();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the bonus and gift data for the user, matches it against the locally selected firms,
     * rebuilds the four lists and shows the firm at cur_firm_posi.
     */
    private void getbonus(String s) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.backend-host.example/domino_new/php/get_bonus_gift.php").build();
        api = adapter.create(RegisterAPI.class);
        api.getwdata(s, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    String out1 = reader.readLine();
                    try {
                        JSONObject jo = new JSONObject(out1);
                        Log.e("Test", jo.toString());
                        JSONArray ja = jo.getJSONArray("data");

                        // Columns 0 and 1 are read by position as the firm id and name, so the
                        // table's column order matters here.
                        Cursor c = db.rawQuery("SELECT * FROM all_firm_table WHERE ff_select='true'",null);
                        if (c.getCount()==0)
                        {
                            Toast.makeText(getActivity(), "Empty", Toast.LENGTH_SHORT).show();
                        }
                        // All four lists are cleared together before refilling, so a refresh from
                        // the menu does not append duplicates and the lists stay the same length.
                        c_ids.clear();
                        c_names.clear();
                        bonus.clear();
                        gifts.clear();
                        while (c.moveToNext())
                        {
                           c_ids.add(c.getString(0));
                           c_names.add(c.getString(1));
                            c_id_temp = c.getString(0);
                            // a firm missing from the server data, or its missing bonus or gift, counts as "0"
                            temp_bonus = "";
                            temp_gift = "";
                            // Every entry in the server array is checked for each firm, so when
                            // two entries name the same firm the later one wins. Example: bonus
                            // "10" then "20" for one firm leaves "20".
                            for (int i=0; i<ja.length(); i++) {
                                JSONObject jobj = ja.getJSONObject(i);
                                if (jobj.optString("firm").equals(c_id_temp)) {
                                    temp_bonus = jobj.optString("bonus");
                                    temp_gift = jobj.optString("gift");
                                }else {
                                    Log.d("empty", "Sorry");
                                }
                            }
                            if (temp_bonus.isEmpty()){
                                bonus.add("0");
                            }else{
                                bonus.add(temp_bonus);
                            }
                            if (temp_gift.isEmpty()){
                                gifts.add("0");
                            }else{
                                gifts.add(temp_gift);
                            }
                        }
                        c.close();
                    } catch (JSONException j){
                        j.printStackTrace();
                    }
                    // With no selected firms only a message is shown; otherwise the saved position
                    // is shown the same way as a popup pick, without saving the preference again.
                    if (c_ids.isEmpty()){
                        Toast.makeText(getActivity(), "Pls Select firms", Toast.LENGTH_SHORT).show();
                    }else{
                        imagePath = Environment.getExternalStorageDirectory().toString()+"//LiveApp/ComoLogos/"+c_ids.get(cur_firm_posi)+".jpg";
                        val_box.setVisibility(View.VISIBLE);
                        f_id = c_ids.get(cur_firm_posi);
                        Bitmap b = BitmapFactory.decodeFile(imagePath);
                        comp_logo_view.setImageBitmap(b);
                        c_bonus.setText(bonus.get(cur_firm_posi));
                        show_gift(cur_firm_posi);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Puts the first line of the wallet reply into the balance view and caches it under
     * "balance_amou", which onActivityCreated shows on the next start.
     */
    private void getwalletdata(String mobino) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.backend-host.example/domino_new/php/get_wallet_data.php").build();
        api = adapter.create(RegisterAPI.class);
        api.getwalletdatanew(mobino, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                String out="";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    out = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                wallet_balance.setText(out);
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("balance_amou", out);
                ed.apply();
            }
            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calls, container, false);
    }

    /**
     * Sends the encoded friend code for checking and acts on the first line of the reply.
     */
    private void frnd_phone_validation(final String phoneCode) {
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.backend-host.example/domino_new/php/phone_number_validation.php").build();
        api = adapter.create(RegisterAPI.class);
        api.phone_no_validation(phoneCode, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                String out="";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                    out = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // readLine returns null at end of stream, and Objects.toString turns that null
                // into "" so the switch never sees null.
                String output1 = Objects.toString(out, "");
                switch (output1) {
                    case "NO NUMBER":
                        Toast.makeText(getActivity(), "NUMBER NOT VALID", Toast.LENGTH_SHORT).show();
                        break;
                    case "NO TOKEN":
                        Toast.makeText(getActivity(), "NOT REGISTRATION", Toast.LENGTH_SHORT).show();
                        break;
                    // Any reply other than the two error words or "" is taken as the friend's name
                    // and passed to QRCodeScaner with flag "phone" and the friend code.
                    default:
                        if (output1.isEmpty()) {
                            Log.d("empty", "Sorry");
                        } else {
                            Intent in_pay = new Intent(getActivity(), QRCodeScaner.class);
                            in_pay.putExtra("flag","phone");
                            in_pay.putExtra("frd_id",phoneCode);
                            in_pay.putExtra("frd_name",output1);
                            startActivity(in_pay);
                        }
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }

        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_calls_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The refresh item reruns both requests, updating the balance and rebuilding the firm lists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear_log:
                getwalletdata(u_id);
                getbonus(u_id);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // the gift box shows only for a firm whose gift is not "0"
    private void show_gift(int position) {
        // position must be within gifts; callers pass a popup position or cur_firm_posi, and
        // getbonus writes "0" for firms without a gift.
        if (gifts.get(position).equals("0")){
            gbox.setVisibility(View.GONE);
        }else{
            gbox.setVisibility(View.VISIBLE);
            c_gifts.setText(gifts.get(position));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows a cancelable dialog with only a title and message and no buttons.
     */
    public void showMessage(String title,String message)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Downloads the file at the first given URL to the fixed BestOffers path off the main thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // Only the first argument is used; any further ones are ignored.
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                output = new FileOutputStream("/sdcard//LiveApp/BestOffers/grand_house_best_offers.jpeg");

                // Reads in 1024-byte chunks from a stream buffered in 8192-byte blocks, writing
                // each chunk as it arrives.
                byte data[] = new byte[1024];

                long total = 0;

                // total is a long, so total * 100 is worked out in long arithmetic before the
                // cast. Example: 512 of 2048 bytes gives 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure in connecting, reading or writing is logged and the task still
                // returns null.
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        /**
         * Empty, so the progress values published during the download are dropped.
         */
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread after the download ends and sets imagePath2 to the offers
            // file under external storage.
            imagePath2 = Environment.getExternalStorageDirectory().toString()+"/LiveApp/BestOffers/grand_house_best_offers.jpeg";
        }
    }
}
