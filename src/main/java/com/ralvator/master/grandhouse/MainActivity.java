/*
 * Runs the app's four-tab main screen and turns incoming push messages into stored, downloadable
 * content. onCreate creates folders under external storage, opens the ContactSaveDB database with
 * its two message tables, and shows a QR code of the saved user_id. While the activity is resumed,
 * a local broadcast receiver takes "pushNotification" broadcasts and passes their title and
 * message to save_messages, which inserts a row. For media types, save_messages also starts a
 * DownloadFileFromURL task; that task's onPostExecute marks the row downloaded and moves the pager
 * back onto the Msg tab.
 */
package com.ralvator.master.grandhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    ContactsFragment contactsFragment;
    CallsFragment callsFragment;
    ChatFragment chatFragment;
    SecurityFragment securityFragment;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Labels for the custom tab views, indexed in parallel with unreadCount; setupTabIcons needs
     * the TabLayout to have one tab per entry, which the four fragments added in setupViewPager
     * provide.
     */
    String[] tabTitle = {"Wallet", "Msg", "Offers", "Security"};
    /**
     * All counts start at zero, so prepareTabView hides every badge; only a value above zero makes
     * the count visible.
     */
    int[] unreadCount = {0, 0, 0, 0};
    String root;
    File myDir;
    ArrayList<String> id_comp,logo_comp;
    DownloadFileFromURLS dffu;
    boolean doubleBackToExitPressedOnce = false;
    Calendar c;
    SimpleDateFormat df;
    /**
     * title and message hold the type and payload of the latest push; save_messages reads these
     * fields, so they must be set before it is called.
     */
    String formattedDate,title,message,example,pathName,content;
    ImageView qrviewImage;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    SQLiteDatabase db;
    boolean gintent;
    /**
     * Shared by every DownloadFileFromURL task, which assigns it in doInBackground before copying
     * bytes into it.
     */
    OutputStream output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // user_id is read from the "ah_firebase" preferences, while the editor writes to a
        // separate "gh_pref" file.
        pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        editor = getSharedPreferences("gh_pref", MODE_PRIVATE).edit();

        // Stores a fixed name and id; commit writes synchronously before the rest of onCreate
        // runs.
        editor.putString("name", "Jane");
        editor.putInt("idName", 12);
        editor.commit();
        // mkdirs returns false when a folder already exists and the result is ignored, so repeated
        // launches are harmless; myDir is reused for each path.
        root = Environment.getExternalStorageDirectory().getAbsolutePath();
        myDir = new File(root+"/LiveApp");
        myDir.mkdirs();
        myDir= new File(root+"/LiveApp/ComoLogos");
        myDir.mkdirs();
        myDir= new File(root+"/LiveApp/BestOffers");
        myDir.mkdirs();
        myDir= new File(root+"/LiveApp/Apps");
        myDir.mkdirs();
        myDir= new File(root+"/LiveApp/Text");
        myDir.mkdirs();

        qrviewImage=findViewById(R.id.searchView1);

        dffu=new DownloadFileFromURLS();
        id_comp = new ArrayList<String>();
        logo_comp = new ArrayList<String>();
        viewPager = findViewById(R.id.viewpager);
        // A limit of 3 keeps the current page plus three others alive, so all four fragments stay
        // created while swiping.
        viewPager.setOffscreenPageLimit(3);

        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt returns null for a missing tab, so a tab count below four would throw here; the
        // exception is only printed and the tabs keep their default titles.
        try {
            setupTabIcons();
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Re-selects the chosen page without smooth scrolling.
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // message_table rows hold the type (m_flg), the text or URL (m_message), a downloaded flag
        // (m_dow_flg) and a local path (m_location). notify_message_table adds m_red_flg; this
        // activity only updates it after a download.
        db = openOrCreateDatabase("ContactSaveDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS message_table(m_flg VARCHAR,m_message VARCHAR,m_dow_flg INTEGER, m_location VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS notify_message_table(m_flg VARCHAR,m_message VARCHAR,m_dow_flg INTEGER, m_location VARCHAR,m_red_flg INTEGER);");

        // "registrationComplete" is accepted but does nothing. For "pushNotification" the extras
        // are copied into the fields, stored, and the pager jumps to tab 0 and then to tab 1,
        // ending on the Msg tab.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {

                } else if (intent.getAction().equals("pushNotification")) {

                    // save_messages switches on title, so a broadcast must carry a "title" extra;
                    // a null title makes that switch throw NullPointerException.
                    message = intent.getStringExtra("message");
                    title=intent.getStringExtra("title");
                    save_messages();
                    viewPager.setCurrentItem(0);
                    viewPager.setCurrentItem(1);

                }
            }
        };

        processIntent(getIntent());

        // An unset user_id becomes an empty string. The QR side is the smaller screen dimension,
        // e.g. 1080 on a 1080×1920 display. On WriterException the ImageView stays without a
        // bitmap.
        String u_id = pref.getString("user_id","");
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(u_id,null,"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),smallerDimension);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            qrviewImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Download targets: doInBackground writes into Images, Videos, ZipFiles and PdfFiles under
        // the /sdcard/LiveApp path.
        root = Environment.getExternalStorageDirectory().getAbsolutePath();
        myDir = new File(root+"/LiveApp");
        myDir.mkdirs();
        myDir= new File(root+"/LiveApp/Images");
        myDir.mkdirs();
        myDir= new File(root+"/LiveApp/Videos");
        myDir.mkdirs();
        myDir= new File(root+"/LiveApp/ZipFiles");
        myDir.mkdirs();
        myDir= new File(root+"/LiveApp/PdfFiles");
       myDir.mkdirs();
    }
    @Override
    public void onBackPressed()
    {
        // Fragment back-stack entries are popped first. Only with an empty stack does the
        // two-press exit apply: the first press sets the flag and shows a toast, a Handler clears
        // it 2000 ms later, and a second press inside that window finishes through
        // super.onBackPressed.
        if(getSupportFragmentManager().getBackStackEntryCount()>0) {
            getSupportFragmentManager().popBackStack();
        }
        else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit.", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Called when an intent reaches the already-running activity. An empty or missing title
        // only logs. Any other title moves to the Msg tab without storing the message, unlike the
        // broadcast path.
        processIntent(intent);

            gintent=true;

            if (gintent) {
                title = intent.getStringExtra("title");
                message = intent.getStringExtra("message");
                if(title == null || title.equals("")){
                    Log.d("empty", "sorry");
                }else{
                    viewPager.setCurrentItem(0);
                    viewPager.setCurrentItem(1);
                }
            } else {
                Log.d("empty", "sorry");
            }
    }
    private void processIntent(Intent intent) {

    }

    /**
     * Media files are named with a 14-digit year-to-second timestamp plus an extension, so two
     * downloads of one type in the same second get the same name.
     */
    private void save_messages() {
        c = Calendar.getInstance();
        df = new SimpleDateFormat("yyyyMMddHHmmss");
        switch(title) {
            case "text":
                // Text needs no download: the row is written as downloaded ('1') and the message
                // itself is stored as its location. Bound arguments keep quotes in the message
                // from breaking the SQL.
                db.execSQL("INSERT INTO message_table (m_flg,m_message,m_dow_flg,m_location) VALUES(?,?,'1',?);", new Object[]{title, message, message});
                viewPager.setCurrentItem(0);
                viewPager.setCurrentItem(1);
                break;
            case "image":
                // Media rows start with m_dow_flg '0' and no location until onPostExecute fills
                // them in. The task gets the URL, the file name and the type, in that order.
                // Titles matching no case store nothing.
                db.execSQL("INSERT INTO message_table (m_flg,m_message,m_dow_flg) VALUES(?,?,'0');", new Object[]{title, message});
                formattedDate = df.format(c.getTime()) + ".jpg";
                new DownloadFileFromURL().execute(message, formattedDate, title);
                break;
            case "video":
                db.execSQL("INSERT INTO message_table (m_flg,m_message,m_dow_flg) VALUES(?,?,'0');", new Object[]{title, message});
                formattedDate = df.format(c.getTime()) + ".mp4";
                new DownloadFileFromURL().execute(message, formattedDate, title);
                break;

            case "pdf":
                db.execSQL("INSERT INTO message_table (m_flg,m_message,m_dow_flg) VALUES(?,?,'0');", new Object[]{title, message});
                formattedDate = df.format(c.getTime()) + ".pdf";
                new DownloadFileFromURL().execute(message, formattedDate, title);
                break;
            case "zip":
                db.execSQL("INSERT INTO message_table (m_flg,m_message,m_dow_flg) VALUES(?,?,'0');", new Object[]{title, message});
                formattedDate = df.format(c.getTime()) + ".zip";
                new DownloadFileFromURL().execute(message, formattedDate, title);
                break;
        }
    }

    /**
     * Takes its parameters as [0] URL, [1] file name and [2] type. doInBackground returns the URL
     * on success or null after any exception, and onPostExecute branches on that value.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        // this download's own file name and message: the activity's fields change with the next push
        String pathName, message;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... f_url) {
            int count;
            try {
                pathName=f_url[1];
                message=f_url[0];
                // The first connection is used only for the content length (−1 when the server
                // sends none); url.openStream opens a second request that supplies the bytes.
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream( url.openStream(), 8192);

                // Output stream to write file, chosen by message type
                    switch(f_url[2]) {
                        case "image":
                            output = new FileOutputStream("/sdcard//LiveApp/Images/" + f_url[1]);

                            break;
                        case "video":
                            output = new FileOutputStream("/sdcard//LiveApp/Videos/" + f_url[1]);
                            break;
                        case "zip":
                            output = new FileOutputStream("/sdcard//LiveApp/ZipFiles/" + f_url[1]);
                            break;
                        case "pdf":
                            output = new FileOutputStream("/sdcard//LiveApp/PdfFiles/" + f_url[1]);

                            break;
                        default:
                            Log.d("empty", "sorry");
                            break;
                    }

                // Progress is total*100/lengthOfFile in long arithmetic, e.g. 512000 of 1024000
                // bytes gives "50"; onProgressUpdate ignores it.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress(""+(int)((total*100)/lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                return f_url[0];
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            if (file_url == null) {
                return; // the download failed: the message stays not downloaded
            }
            // Rows are matched by m_message, the URL, so every row with that URL is updated.
            // message_table gets the full name, e.g. "…140509.jpg"; notify_message_table gets the
            // name cut at the last dot, "…140509".
            db.execSQL("UPDATE message_table SET m_location=?,m_dow_flg='1' WHERE m_message=?", new Object[]{pathName, message});
            // the Msg list reads notify_message_table and adds folder and extension itself
            db.execSQL("UPDATE notify_message_table SET m_location=?,m_dow_flg=1 WHERE m_message=?", new Object[]{pathName.substring(0, pathName.lastIndexOf('.')), message});

            // Moves to tab 0 and back to tab 1 so the pager ends on the Msg tab.
            viewPager.setCurrentItem(0);
            viewPager.setCurrentItem(1);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action; the single unregisterReceiver in
        // onPause removes both registrations, so broadcasts arrive only while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // Clears shown notifications each time the screen returns to the foreground.
        NotificationUtils.clearNotifications(getApplicationContext());

    }
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Page order fixes the indices used elsewhere: 0 CallsFragment, 1 ChatFragment (the Msg page
     * the code keeps jumping to), 2 ContactsFragment, 3 SecurityFragment. These adapter titles are
     * replaced visually by the custom tab views.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        callsFragment = new CallsFragment();
        chatFragment = new ChatFragment();
        contactsFragment = new ContactsFragment();
        securityFragment = new SecurityFragment();
        adapter.addFragment(callsFragment, "PROFILE");
        adapter.addFragment(chatFragment, "MSG");
        adapter.addFragment(contactsFragment, "OFFER");
        adapter.addFragment(securityFragment, "SECURITY");

        viewPager.setAdapter(adapter);
    }

    /**
     * Inflated with no parent because TabLayout attaches the view itself through setCustomView.
     */
    private View prepareTabView(int pos) {
        View view = getLayoutInflater().inflate(R.layout.custom_tab, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_count = view.findViewById(R.id.tv_count);
        tv_title.setText(tabTitle[pos]);
        if (unreadCount[pos] > 0) {
            tv_count.setVisibility(View.VISIBLE);
            tv_count.setText("" + unreadCount[pos]);
        } else
            tv_count.setVisibility(View.GONE);
        return view;
    }

    private void setupTabIcons() {
        for (int i = 0; i < tabTitle.length; i++) {
            tabLayout.getTabAt(i).setCustomView(prepareTabView(i));
        }
    }
}
