/*
 * Shows the user's firms grouped into six distance ranges, lets the user tick which ones to keep,
 * and posts the ticked ids to a web service. On the first launch, or after a failed download,
 * save_all_firms fetches the firm list, sorts each firm into a range by its km value, queues a
 * logo download per firm, and inserts new firms into the local all_firm_table. showFirms then
 * rebuilds the six range lists from that table, placing each firm in its own range and every wider
 * one, and shows the widest list. The seek bar, the range labels and list taps choose a range and
 * toggle ticks, which are written straight back to the table. onsubmit_fun, reached through
 * submit, back or pause, posts the ticked ids and opens MainActivity once the post succeeds.
 */
package com.ralvator.master.grandhouse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Listens to its own seek bar so a drag can be snapped to one of six range steps in
 * onStopTrackingTouch.
 */
public class AllFirmsNewActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    ListView firm_list;
    /**
     * One tick list per range, kept parallel to the id list of the same range, so index i of
     * s_f_selection is the tick state of the firm at index i of s_f_id; both lists must always be
     * filled and cleared together.
     */
    ArrayList<Boolean> s_f_selection, m_f_selection, l_f_selection, xl_f_selection, xxl_f_selection, xxx_f_selection;
    /**
     * Firm ids per range in table order; a firm of range S appears in all six lists, and a firm of
     * range XXXL appears only in xxx_f_id.
     */
    ArrayList<String> s_f_id, m_f_id, l_f_id, xl_f_id, xxl_f_id, xxx_f_id;
    ArrayList<Integer> f_logo;
    /**
     * Replaced by showList each time the range changes, so the item click handler always notifies
     * the adapter of the list on screen.
     */
    AdapterAllNewFirms allfadapter;
    RegisterAPI api;
    SQLiteDatabase db;

    /**
     * dict and flag are scratch values overwritten for every firm in save_all_firms before that
     * firm's row is inserted; fname and ftype are only written by the logo download task.
     */
    String dict, flag, fname, ftype;
    /**
     * Last progress reported by the seek bar, read when the drag ends to choose the nearest range.
     */
    int pro;

    /**
     * save_firm_pDialog covers the firm download, firm_pDialogs covers the submit post; both are
     * created anew on each use.
     */
    private ProgressDialog save_firm_pDialog, firm_pDialogs;
    StringBuffer final_result;
    Button submit, sync_now;
    /**
     * prnt_id and p_id come from the ah_firebase preferences and are sent with both the download
     * and the submit calls; firm_ids is only written by the download task.
     */
    String p_id, prnt_id, firm_ids, c_id;
    String root;
    SharedPreferences pref;
    File myDir;
    /**
     * Output stream of the current logo download, held as a field and reassigned by each
     * DownloadFileFromURL task.
     */
    OutputStream output;
    SeekBar seekBar1;
    TextView km_dic, km1, km2, km3, km4, km5, km6;
    LinearLayout seek_sec;

    /**
     * Range currently on screen; it starts at XXXL to match the seek bar starting at its maximum
     * of 240 and km6 starting pink.
     */
    String comp_val="XXXL";
    /**
     * Called when the activity is first created.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be looked up after setContentView, since findViewById before it would return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_firms_new);
        seekBar1 = findViewById(R.id.seekBar1);
        km_dic = findViewById(R.id.km);
        km1 = findViewById(R.id.km1);
        km2 = findViewById(R.id.km2);
        km3 = findViewById(R.id.km3);
        km4 = findViewById(R.id.km4);
        km5 = findViewById(R.id.km5);
        km6 = findViewById(R.id.km6);
        km6.setTextColor((getResources().getColor(R.color.pink)));
        firm_list = findViewById(R.id.firmlist);
        seek_sec = findViewById(R.id.li001);
        submit = findViewById(R.id.fsubmit);
        sync_now = findViewById(R.id.fsync);
        firm_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The user and profile ids are read from ah_firebase first because pref is switched to
        // another file a few lines below.
        pref = this.getApplicationContext().getSharedPreferences(
                "ah_firebase", MODE_PRIVATE);
        prnt_id = pref.getString("user_id", null);
        p_id = pref.getString("p_id", null);
        // From here on pref points at ActivityPREF, so the activity_executed_new flag read in
        // onCreate and reset in the download failure handler live there, not in ah_firebase.
        pref = this.getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);

        // Creates the LiveApp folder tree under the external storage root; mkdirs also creates
        // missing parents and just returns false when a folder already exists, so repeating this
        // on every launch does no harm.
        root = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        myDir = new File(root + "/LiveApp");
        myDir.mkdirs();
        myDir = new File(root + "/LiveApp/ComoLogos");
        myDir.mkdirs();
        myDir = new File(root + "/LiveApp/BestOffers");
        myDir.mkdirs();
        myDir = new File(root + "/LiveApp/Apps");
        myDir.mkdirs();
        myDir = new File(root + "/LiveApp/Text");
        myDir.mkdirs();

        // The first label only moves the seek bar to 0 and recolours the labels; it leaves
        // comp_val and the shown list unchanged.
        km_dic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar1.setProgress(0);
                km_dic.setTextColor((getResources().getColor(R.color.pink)));
                km1.setTextColor((getResources().getColor(R.color.white)));
                km2.setTextColor((getResources().getColor(R.color.white)));
                km3.setTextColor((getResources().getColor(R.color.white)));
                km4.setTextColor((getResources().getColor(R.color.white)));
                km5.setTextColor((getResources().getColor(R.color.white)));
                km6.setTextColor((getResources().getColor(R.color.white)));
            }
        });
        // Each of the six km labels moves the seek bar to its step (40, 80, 120, 160, 200, 240),
        // highlights itself in pink, and shows the list of its range.
        km1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar1.setProgress(40);
                km_dic.setTextColor((getResources().getColor(R.color.white)));
                km1.setTextColor((getResources().getColor(R.color.pink)));
                km2.setTextColor((getResources().getColor(R.color.white)));
                km3.setTextColor((getResources().getColor(R.color.white)));
                km4.setTextColor((getResources().getColor(R.color.white)));
                km5.setTextColor((getResources().getColor(R.color.white)));
                km6.setTextColor((getResources().getColor(R.color.white)));

                comp_val = "S";
                showList(comp_val);
            }
        });
        km2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar1.setProgress(80);
                km_dic.setTextColor((getResources().getColor(R.color.white)));
                km1.setTextColor((getResources().getColor(R.color.white)));
                km2.setTextColor((getResources().getColor(R.color.pink)));
                km3.setTextColor((getResources().getColor(R.color.white)));
                km4.setTextColor((getResources().getColor(R.color.white)));
                km5.setTextColor((getResources().getColor(R.color.white)));
                km6.setTextColor((getResources().getColor(R.color.white)));

                comp_val = "M";
                showList(comp_val);
            }
        });
        km3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar1.setProgress(120);
                km_dic.setTextColor((getResources().getColor(R.color.white)));
                km1.setTextColor((getResources().getColor(R.color.white)));
                km2.setTextColor((getResources().getColor(R.color.white)));
                km3.setTextColor((getResources().getColor(R.color.pink)));
                km4.setTextColor((getResources().getColor(R.color.white)));
                km5.setTextColor((getResources().getColor(R.color.white)));
                km6.setTextColor((getResources().getColor(R.color.white)));

                comp_val = "L";
                showList(comp_val);
            }
        });
        km4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar1.setProgress(160);
                km_dic.setTextColor((getResources().getColor(R.color.white)));
                km1.setTextColor((getResources().getColor(R.color.white)));
                km2.setTextColor((getResources().getColor(R.color.white)));
                km3.setTextColor((getResources().getColor(R.color.white)));
                km4.setTextColor((getResources().getColor(R.color.pink)));
                km5.setTextColor((getResources().getColor(R.color.white)));
                km6.setTextColor((getResources().getColor(R.color.white)));

                comp_val = "XL";
                showList(comp_val);
            }
        });
        km5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar1.setProgress(200);
                km_dic.setTextColor((getResources().getColor(R.color.white)));
                km1.setTextColor((getResources().getColor(R.color.white)));
                km2.setTextColor((getResources().getColor(R.color.white)));
                km3.setTextColor((getResources().getColor(R.color.white)));
                km4.setTextColor((getResources().getColor(R.color.white)));
                km5.setTextColor((getResources().getColor(R.color.pink)));
                km6.setTextColor((getResources().getColor(R.color.white)));

                comp_val = "XXL";
                showList(comp_val);
            }
        });
        km6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar1.setProgress(240);
                km_dic.setTextColor((getResources().getColor(R.color.white)));
                km1.setTextColor((getResources().getColor(R.color.white)));
                km2.setTextColor((getResources().getColor(R.color.white)));
                km3.setTextColor((getResources().getColor(R.color.white)));
                km4.setTextColor((getResources().getColor(R.color.white)));
                km5.setTextColor((getResources().getColor(R.color.white)));
                km6.setTextColor((getResources().getColor(R.color.pink)));

                comp_val = "XXXL";
                showList(comp_val);
            }
        });


        // Shows what the table holds now, then starts a fresh download; the download calls
        // showFirms again once its delay has passed.
        sync_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFirms();
                save_all_firms(prnt_id);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // The dialog is not cancelable, so it stays until onsubmit_fun dismisses it on an
                // empty selection or a failed post.
                firm_pDialogs = new ProgressDialog(AllFirmsNewActivity.this);
                firm_pDialogs
                        .setMessage("Registration is under processing... Please wait...");
                firm_pDialogs.setIndeterminate(false);
                firm_pDialogs.setCancelable(false);
                firm_pDialogs.show();
                onsubmit_fun();
            }
        });

        // Toggles the selection of the tapped firm in the current range list and stores it
        firm_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // comp_val tells which range list is on screen, so position indexes that range's
                // id and tick lists.
                switch (comp_val){
                    case "S":
                        // Only the list of the current range changes in memory; the same firm in
                        // the other ranges' lists keeps its old tick until showFirms rebuilds them
                        // from the table.
                        if (s_f_selection.get(position)) {
                            s_f_selection.set(position, false);

                            allfadapter.notifyDataSetChanged();
                            // Ticks are stored as the text 'true' or 'false', which is the form
                            // onsubmit_fun queries for and showFirms parses back.
                            db.execSQL("UPDATE all_firm_table SET ff_select='false' WHERE ff_id=?", new Object[]{s_f_id.get(position)});
                        } else {
                            s_f_selection.set(position, true);
                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='true' WHERE ff_id=?", new Object[]{s_f_id.get(position)});
                        }
                        break;
                    case "M":
                        if (m_f_selection.get(position)) {
                            m_f_selection.set(position, false);

                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='false' WHERE ff_id=?", new Object[]{m_f_id.get(position)});
                        } else {
                            m_f_selection.set(position, true);
                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='true' WHERE ff_id=?", new Object[]{m_f_id.get(position)});
                        }
                        break;
                    case "L":
                        if (l_f_selection.get(position)) {
                            l_f_selection.set(position, false);

                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='false' WHERE ff_id=?", new Object[]{l_f_id.get(position)});
                        } else {
                            l_f_selection.set(position, true);
                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='true' WHERE ff_id=?", new Object[]{l_f_id.get(position)});
                        }
                        break;
                    case "XL":
                        if (xl_f_selection.get(position)) {
                            xl_f_selection.set(position, false);

                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='false' WHERE ff_id=?", new Object[]{xl_f_id.get(position)});
                        } else {
                            xl_f_selection.set(position, true);
                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='true' WHERE ff_id=?", new Object[]{xl_f_id.get(position)});
                        }
                        break;
                    case "XXL":
                        if (xxl_f_selection.get(position)) {
                            xxl_f_selection.set(position, false);

                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='false' WHERE ff_id=?", new Object[]{xxl_f_id.get(position)});
                        } else {
                            xxl_f_selection.set(position, true);
                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='true' WHERE ff_id=?", new Object[]{xxl_f_id.get(position)});
                        }
                        break;
                    case "XXXL":
                        if (xxx_f_selection.get(position)) {
                            xxx_f_selection.set(position, false);

                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='false' WHERE ff_id=?", new Object[]{xxx_f_id.get(position)});
                        } else {
                            xxx_f_selection.set(position, true);
                            allfadapter.notifyDataSetChanged();
                            db.execSQL("UPDATE all_firm_table SET ff_select='true' WHERE ff_id=?", new Object[]{xxx_f_id.get(position)});
                        }
                        break;
                }

            }
        });


        // The lists are created here, after the listeners are set, but before anything can fill
        // them, since save_all_firms and showFirms below add to them.
        s_f_id = new ArrayList<>();
        m_f_id = new ArrayList<>();
        l_f_id = new ArrayList<>();
        xl_f_id = new ArrayList<>();
        xxl_f_id = new ArrayList<>();
        xxx_f_id = new ArrayList<>();

        f_logo = new ArrayList<>();

        s_f_selection = new ArrayList<>();
        m_f_selection = new ArrayList<>();
        l_f_selection = new ArrayList<>();
        xl_f_selection = new ArrayList<>();
        xxl_f_selection = new ArrayList<>();
        xxx_f_selection = new ArrayList<>();
        final_result = new StringBuffer();

        // Opens or creates a private database that persists across launches, so ticks survive
        // restarts.
        db = openOrCreateDatabase("ContactSaveDB", Context.MODE_PRIVATE, null);
        // Columns by position are id, name, range class and tick text; the rest of the code reads
        // them by index 0, 2 and 3, so this column order must not change.
        db.execSQL("CREATE TABLE IF NOT EXISTS all_firm_table(ff_id VARCHAR , ff_name VARCHAR , ff_type VARCHAR, ff_select VARCHAR);");

        // Six steps of 40 fit in 0..240, one step per range, with 0 for the first label.
        seekBar1.setMax(240);
        seekBar1.setProgress(240);
        seekBar1.setOnSeekBarChangeListener(this);

        // The firm list is downloaded only on the first launch (and the next one after a failed download); later launches read the local table
        if (!pref.getBoolean("activity_executed_new", false)) {
            // The flag is set to true right after the call starts, before the download finishes;
            // the failure handler resets it so the next launch tries again.
            save_all_firms(prnt_id);

            SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean("activity_executed_new", true);
            ed.commit();

        } else {
            showFirms();
        }
    }


    /**
     * Collects every ticked firm id from the table, not just those of the range on screen, and
     * posts them as one JSON array with the user and profile ids.
     */
    private void onsubmit_fun() {
        JSONArray jsonArray = new JSONArray();

        // Resets cf_position in ah_firebase to 0 before each submit attempt, whether or not
        // anything is ticked.
        SharedPreferences.Editor editor1 = getSharedPreferences("ah_firebase", MODE_PRIVATE).edit();
        editor1.putInt("cf_position", 0);

        editor1.apply();
        // Reads the ticks from the table rather than the in-memory lists, so a tick made in any
        // range list counts.
        Cursor c = db.rawQuery("SELECT * FROM all_firm_table WHERE ff_select='true'", null);
        // With nothing ticked the progress dialog is closed and the user is asked to choose shops;
        // nothing is posted and the activity stays open.
        if (c.getCount() == 0) {
            if (firm_pDialogs != null) {
                firm_pDialogs.dismiss();
            }
            ShowResultDialog("Please Select Shops");

        } else {
            // Column 0 is ff_id, so the array holds only ids, in table order.
            while (c.moveToNext()) {
                jsonArray.put(c.getString(0));
            }

            // A new RestAdapter and RegisterAPI proxy are built on every submit; api is shared
            // with save_all_firms, which overwrites it the same way.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint("http://www.firms-api.example/domino_new/php/firm_selection.php").build();
            api = adapter.create(RegisterAPI.class);
            // The call is asynchronous; the cursor is closed at the end of this method while the
            // post is still running, which is fine because every id was already copied into
            // jsonArray.
            api.selct_all_firms(jsonArray, prnt_id,p_id, new Callback<Response>() {

                @Override
                public void success(Response result, Response response) {
                    try {
                        BufferedReader reader = null;
                        String output;
                        reader = new BufferedReader(new InputStreamReader(
                                result.getBody().in()));

                        // Only the first line of the body is read before moving on; reaching this
                        // point counts as success whatever the server sent.
                        output = reader.readLine();

                        // Opening MainActivity and finishing this screen is the only way it
                        // closes, as back and pause also route through onsubmit_fun.
                        Intent inss = new Intent(AllFirmsNewActivity.this, MainActivity.class);
                        startActivity(inss);
                        finish();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // On a failed post the dialog is closed and the Retrofit error text is shown,
                // leaving the screen open so the user can try again.
                @Override
                public void failure(RetrofitError error) {
                    if (firm_pDialogs != null) {
                        firm_pDialogs.dismiss();
                    }
                    Toast.makeText(AllFirmsNewActivity.this, error.toString(), Toast.LENGTH_LONG).show();

                }
            });
        }
        // Closed on both branches; the empty branch never reads the cursor.
        c.close();
    }

    /**
     * super is not called, so back never closes the screen by itself; it submits the current ticks
     * instead, and only a successful post finishes the activity.
     */
    @Override
    public void onBackPressed() {
        onsubmit_fun();
    }

    /**
     * Every pause of a screen that is not finishing posts the current ticks, so an empty selection
     * here also brings up the choose-shops dialog.
     */
    @Override
    protected void onPause() {
        // a submit or back that went through has posted the selection and finished the screen
        if (!isFinishing()) {
            onsubmit_fun();
        }
        super.onPause();
    }

    /**
     * Downloads all firms for pid, sorts each into a range, queues a logo download per firm and
     * inserts firms not yet in the table; the list is shown later by a delayed showFirms.
     */
    private void save_all_firms(String pid) {

        // Not cancelable, so it blocks the screen until the delayed runnable hides it or the
        // failure handler dismisses it.
        save_firm_pDialog = new ProgressDialog(this);
        save_firm_pDialog
                .setMessage("synchronization is under processing... Please wait...");
        save_firm_pDialog.setIndeterminate(false);
        save_firm_pDialog.setCancelable(false);
        save_firm_pDialog.show();
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://www.firms-api.example/domino_new/php/get_all_firms.php").build();
        api = adapter.create(RegisterAPI.class);
        // The second argument is sent as the fixed value "1" on every call.
        api.get_all_firms(pid, "1", new Callback<Response>() {

            @Override
            public void success(Response result, Response response) {
                BufferedReader reader = null;
                String output = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(
                            result.getBody().in()));

                    // The whole response is expected on its first line as one JSON object;
                    // anything after the first line is ignored.
                    output = reader.readLine();
                    try {
                        JSONObject jo = new JSONObject(output);
                        Log.e("Test", jo.toString());

                        // Each element of data is expected to carry fm_km, fm_logos, fm_id and
                        // fm_name; a missing key throws JSONException, which stops the loop for
                        // the remaining firms.
                        JSONArray ja = jo.getJSONArray("data");

                        // The delay grows with the number of firms, two seconds each plus two
                        // more: with 5 firms co is 6 and the list appears after 12000 ms.
                        final int co = ja.length() + 1;

                        // Give the logo downloads time before showing the list
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable is posted before the loop, so the dialog is hidden
                                // and the list shown even if a later firm fails to parse.
                                save_firm_pDialog.hide();
                                showFirms();
                            }
                        }, co * 2000);



                        // Each firm is classified, its logo download is queued and its row is
                        // inserted if new; the logo downloads run in the background and may finish
                        // before or after the delayed showFirms.
                        for (int i = 0; i < ja.length(); ++i) {
                            JSONObject jobj = ja.getJSONObject(i);
                            // fm_km must be a whole number in text form; for example 35 is not
                            // below 10 or 20 but is below 50, so dict becomes L, while 200 or more
                            // becomes XXXL.
                            int i_km = Integer.parseInt((jobj.getString("fm_km")));
                            Log.e("f km", String.valueOf(i_km));
                            // Map the distance in km to a range class
                            if (i_km < 10) {
                                dict = "S";
                                Log.e("dic :","10");
                            } else if (i_km < 20) {
                                dict = "M";
                                Log.e("dic :","20");
                            } else if (i_km < 50) {
                                dict = "L";
                                Log.e("dic :","50");
                            } else if (i_km < 100) {
                                dict = "XL";
                                Log.e("dic :","100");
                            } else if (i_km < 200) {
                                dict = "XXL";
                                Log.e("dic :","200");
                            } else {
                                dict = "XXXL";
                                Log.e("dic :","long....");
                            }

                            // Newly found firms start ticked, so a fresh install submits every
                            // firm unless the user unticks some.
                            flag ="true";
                            // Arguments are logo URL, firm id, firm name and range class, in the
                            // order DownloadFileFromURL reads them; the id also names the saved
                            // logo file.
                            new DownloadFileFromURL().execute(jobj.getString("fm_logos"), jobj.getString("fm_id"), jobj.getString("fm_name"), dict);


                            // Looks the firm up by id so that a repeat sync does not add a second
                            // row for it.
                            Cursor c = db.rawQuery("SELECT * FROM all_firm_table WHERE ff_id=?", new String[]{jobj.getString("fm_id")});
                            // Only unknown ids are inserted; an existing row keeps its name, range
                            // and tick even if the server now reports different values.
                            if (c.getCount() == 0) {
                                db.execSQL("INSERT INTO all_firm_table (ff_id,ff_name,ff_type,ff_select) VALUES(?,?,?,?);", new Object[]{jobj.getString("fm_id"), jobj.getString("fm_name"), dict, flag});

                            }else {
                                Log.d("Show","OK");
                            }
                            c.close();
                        }

                    } catch (JSONException j) {
                        j.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // On failure no rows are written and the list is not refreshed; the screen keeps
            // whatever showFirms last loaded.
            @Override
            public void failure(RetrofitError error) {
                Log.d("Error","R");
                save_firm_pDialog.dismiss();
                // download again on the next launch
                pref.edit().putBoolean("activity_executed_new", false).commit();

            }
        });
    }

    private void showFirms() {

        // All twelve lists are emptied first so that calling this again, after a sync, does not
        // duplicate entries.
        s_f_selection.clear();
        s_f_id.clear();
        m_f_selection.clear();
        m_f_id.clear();
        l_f_selection.clear();
        l_f_id.clear();
        xl_f_selection.clear();
        xl_f_id.clear();
        xxl_f_selection.clear();
        xxl_f_id.clear();
        xxx_f_selection.clear();
        xxx_f_id.clear();

        // Reads every stored firm regardless of tick, since unticked firms must still be listed
        // for ticking.
        Cursor c = db.rawQuery("SELECT * FROM all_firm_table", null);

        // With an empty table the lists stay empty and only a short message is shown; comp_val and
        // the adapter are left as they were.
        if (c.getCount() == 0) {
            Toast.makeText(AllFirmsNewActivity.this, "Empty", Toast.LENGTH_SHORT).show();


        } else {
            while (c.moveToNext()) {
                // Column 2 holds the range class; a row whose type is XL is added to the XL, XXL
                // and XXXL lists, so the XXXL list always holds every firm with a known class.
                String comp = c.getString(2);

                // A firm of a range is also listed in every wider range
                if(comp.equals("S")){
                    s_f_id.add(c.getString(0));
                    // Boolean.valueOf yields true only for the text true, ignoring case; any other
                    // stored value, including null, reads as unticked.
                    s_f_selection.add(Boolean.valueOf(c.getString(3)));
                    m_f_id.add(c.getString(0));
                    m_f_selection.add(Boolean.valueOf(c.getString(3)));
                    l_f_id.add(c.getString(0));
                    l_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xl_f_id.add(c.getString(0));
                    xl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxl_f_id.add(c.getString(0));
                    xxl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxx_f_id.add(c.getString(0));
                    xxx_f_selection.add(Boolean.valueOf(c.getString(3)));

                }else if(comp.equals("M")){

                    m_f_id.add(c.getString(0));
                    m_f_selection.add(Boolean.valueOf(c.getString(3)));
                    l_f_id.add(c.getString(0));
                    l_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xl_f_id.add(c.getString(0));
                    xl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxl_f_id.add(c.getString(0));
                    xxl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxx_f_id.add(c.getString(0));
                    xxx_f_selection.add(Boolean.valueOf(c.getString(3)));

                }else if(comp.equals("L")){

                    l_f_id.add(c.getString(0));
                    l_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xl_f_id.add(c.getString(0));
                    xl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxl_f_id.add(c.getString(0));
                    xxl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxx_f_id.add(c.getString(0));
                    xxx_f_selection.add(Boolean.valueOf(c.getString(3)));

                }else if(comp.equals("XL")){

                    xl_f_id.add(c.getString(0));
                    xl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxl_f_id.add(c.getString(0));
                    xxl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxx_f_id.add(c.getString(0));
                    xxx_f_selection.add(Boolean.valueOf(c.getString(3)));

                }else if(comp.equals("XXL")){

                    xxl_f_id.add(c.getString(0));
                    xxl_f_selection.add(Boolean.valueOf(c.getString(3)));
                    xxx_f_id.add(c.getString(0));
                    xxx_f_selection.add(Boolean.valueOf(c.getString(3)));

                }else if(comp.equals("XXXL")){

                    xxx_f_id.add(c.getString(0));
                    xxx_f_selection.add(Boolean.valueOf(c.getString(3)));

                }
            }

            // After a reload the widest list is shown whatever range was chosen before; the seek
            // bar and label colours are not changed here.
            comp_val = "XXXL";
            showList(comp_val);

        }
        c.close();
    }

    /**
     * Wraps the chosen range's id and tick lists in a new adapter; the adapter gets the same list
     * objects, so later edits to them show after notifyDataSetChanged. An unknown range string
     * leaves the current adapter in place.
     */
    private void showList(String s) {
        switch (s){
            case "S" :
                allfadapter = new AdapterAllNewFirms(AllFirmsNewActivity.this, s_f_id, s_f_selection);
                firm_list.setAdapter(allfadapter);
                break;

            case "M" :
                allfadapter = new AdapterAllNewFirms(AllFirmsNewActivity.this, m_f_id, m_f_selection);
                firm_list.setAdapter(allfadapter);
                break;

            case "L" :
                allfadapter = new AdapterAllNewFirms(AllFirmsNewActivity.this, l_f_id, l_f_selection);
                firm_list.setAdapter(allfadapter);
                break;

            case "XL" :
                allfadapter = new AdapterAllNewFirms(AllFirmsNewActivity.this, xl_f_id, xl_f_selection);
                firm_list.setAdapter(allfadapter);
                break;

            case "XXL" :
                allfadapter = new AdapterAllNewFirms(AllFirmsNewActivity.this, xxl_f_id, xxl_f_selection);
                firm_list.setAdapter(allfadapter);
                break;

            case "XXXL" :
                allfadapter = new AdapterAllNewFirms(AllFirmsNewActivity.this, xxx_f_id, xxx_f_selection);
                firm_list.setAdapter(allfadapter);
                break;

        }
    }

    /**
     * Also called when the code itself calls setProgress, so after a snap pro holds the snapped
     * value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        pro = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    // Snaps the seek bar to the nearest range step and shows that range's list
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Subtracting 20 makes each step win for drags within 20 of it: 130 becomes 110, which
        // lies in 80..119, so the bar snaps to 120 and L is shown; 59 becomes 39 and snaps to 40
        // for S.
        pro = pro-20;
        // Anything below 40 after the shift, including a drag to 0, snaps to the S step; the drag
        // itself never selects the first label's position.
        if (pro < 40) {
            seekBar1.setProgress(40);
            km_dic.setTextColor((getResources().getColor(R.color.white)));
            km1.setTextColor((getResources().getColor(R.color.pink)));
            km2.setTextColor((getResources().getColor(R.color.white)));
            km3.setTextColor((getResources().getColor(R.color.white)));
            km4.setTextColor((getResources().getColor(R.color.white)));
            km5.setTextColor((getResources().getColor(R.color.white)));
            km6.setTextColor((getResources().getColor(R.color.white)));
            comp_val = "S";
            showList(comp_val);
        } else if (40 <= pro && 80 > pro) {
            seekBar1.setProgress(80);
            km_dic.setTextColor((getResources().getColor(R.color.white)));
            km1.setTextColor((getResources().getColor(R.color.white)));
            km2.setTextColor((getResources().getColor(R.color.pink)));
            km3.setTextColor((getResources().getColor(R.color.white)));
            km4.setTextColor((getResources().getColor(R.color.white)));
            km5.setTextColor((getResources().getColor(R.color.white)));
            km6.setTextColor((getResources().getColor(R.color.white)));
            comp_val = "M";
            showList(comp_val);
        } else if (80 <= pro && 120 > pro) {
            seekBar1.setProgress(120);
            km_dic.setTextColor((getResources().getColor(R.color.white)));
            km1.setTextColor((getResources().getColor(R.color.white)));
            km2.setTextColor((getResources().getColor(R.color.white)));
            km3.setTextColor((getResources().getColor(R.color.pink)));
            km4.setTextColor((getResources().getColor(R.color.white)));
            km5.setTextColor((getResources().getColor(R.color.white)));
            km6.setTextColor((getResources().getColor(R.color.white)));
            comp_val = "L";

            showList(comp_val);
        } else if (120 <= pro && 160 > pro) {
            seekBar1.setProgress(160);
            km_dic.setTextColor((getResources().getColor(R.color.white)));
            km1.setTextColor((getResources().getColor(R.color.white)));
            km2.setTextColor((getResources().getColor(R.color.white)));
            km3.setTextColor((getResources().getColor(R.color.white)));
            km4.setTextColor((getResources().getColor(R.color.pink)));
            km5.setTextColor((getResources().getColor(R.color.white)));
            km6.setTextColor((getResources().getColor(R.color.white)));
            comp_val = "XL";
            showList(comp_val);
        } else if (160 <= pro && 200 > pro) {
            seekBar1.setProgress(200);
            km_dic.setTextColor((getResources().getColor(R.color.white)));
            km1.setTextColor((getResources().getColor(R.color.white)));
            km2.setTextColor((getResources().getColor(R.color.white)));
            km3.setTextColor((getResources().getColor(R.color.white)));
            km4.setTextColor((getResources().getColor(R.color.white)));
            km5.setTextColor((getResources().getColor(R.color.pink)));
            km6.setTextColor((getResources().getColor(R.color.white)));
            comp_val = "XXL";
            showList(comp_val);
        } else {
            // Reached for shifted values of 200 and above, that is drags from 220 to 240, which
            // snap to 240 and show every firm.
            seekBar1.setProgress(240);
            km_dic.setTextColor((getResources().getColor(R.color.white)));
            km1.setTextColor((getResources().getColor(R.color.white)));
            km2.setTextColor((getResources().getColor(R.color.white)));
            km3.setTextColor((getResources().getColor(R.color.white)));
            km4.setTextColor((getResources().getColor(R.color.white)));
            km5.setTextColor((getResources().getColor(R.color.white)));
            km6.setTextColor((getResources().getColor(R.color.pink)));
            comp_val = "XXXL";
            showList(comp_val);
        }
    }

    /**
     * Shows a message with an Ok button; the listener is empty because a dialog button closes the
     * dialog on its own.
     */
    private void ShowResultDialog(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Downloads one firm logo to the ComoLogos folder; params are URL, firm id, firm name and
     * range class.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            // Number of bytes returned by the last read, or -1 at end of stream.
            int count;
            try {
                // The doubled slash in the path is treated as a single separator when the path is
                // resolved.
                File logoDir = new File("/sdcard//LiveApp/ComoLogos");
                File logoFile = new File(logoDir, f_url[1] + ".jpg");
                // The file must resolve to a direct child of the logo folder; an id such as ../x
                // resolves outside it and is refused, which lands in the catch below and skips
                // that logo.
                if (!logoFile.getCanonicalPath().startsWith(logoDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid logo name: " + f_url[1]);
                }
                // The first connection is only used to read the content length; the bytes are read
                // from a second stream opened by openStream.
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // These fields are written from the background thread and are overwritten by
                // whichever task runs last.
                firm_ids = f_url[1];
                fname = f_url[2];
                ftype = f_url[3];

                // Output stream to write file
                output = new FileOutputStream(logoFile);
                // Data is copied 1 KB at a time on top of the 8 KB input buffer.
                byte data[] = new byte[1024];

                long total = 0;

                // Each chunk's percentage is total*100 divided by the content length, so 512 bytes
                // of a 2048-byte logo give 25.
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

                // The result is always null; onPostExecute does not use it.
                return null;

            } catch (Exception e) {
                // Any failure, such as a refused name, a bad URL or a network error, is only
                // logged; the task still completes normally.
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        /**
         * The published percentages are not shown anywhere.
         */
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs once per logo task, after both success and failure, so a sync of n firms shows
            // n OK messages.
            Toast.makeText(AllFirmsNewActivity.this,"OK",Toast.LENGTH_SHORT).show();

        }

    }

}
