/*
 * Downloads company logos listed in a JSON text on a background thread. Each entry's "logos" URL
 * is saved as a timestamped .jpg under /sdcard//LiveApp/ComoLogos/. doInBackground keeps the
 * current firm id and file name in fields, and onPostExecute copies them into the lists that
 * getFid and getLogo_path return.
 */
package com.ralvator.master.grandhouse;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background Async Task to download company logos
 * */
public class DownloadFileFromURLS extends AsyncTask<String, String, String> {

    File myDir;
    SQLiteDatabase db;

    Calendar c;
    SimpleDateFormat df;
    String formattedDate;
    OutputStream output;
    ArrayList<String> fid;
    ArrayList<String> logo_path;
     String  firm_id;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    /**
     * Downloading files in background thread
     * */
    @Override
    protected String doInBackground(String... f_url) {
        int count;
        // The lists are created here, so the two getters return null until doInBackground starts.
        fid=new ArrayList<String>();
        logo_path=new ArrayList<String>();

        try {
            // f_url[0] is JSON text, not a URL: an object whose "data" array holds entries with a
            // "firm" id and a "logos" URL.
            JSONObject jo=new JSONObject(f_url[0]);

            Log.e("Test", jo.toString());


            JSONArray ja=jo.getJSONArray("data");

            int co=ja.length();

            for(int i=0;i<co;i++)
            {

                JSONObject jobj=ja.getJSONObject(i);

                Log.e("f ids",jobj.getString("firm"));

                // A missing "firm" key throws a JSONException outside the inner try, which ends
                // the whole loop. Failures inside the inner try only skip the current entry.
                firm_id=jobj.getString("firm");


                try {


                    URL url = new URL(jobj.getString("logos"));
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // getting file length
                    int lengthOfFile = connection.getContentLength();

                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream to write file, named by the current timestamp and the item's index
                    c = Calendar.getInstance();
                    df = new SimpleDateFormat("yyyyMMddHHmmss");
                    // For example, the entry at index 2 is named with the fourteen-digit timestamp
                    // followed by "_2.jpg". The index keeps names distinct when several logos are
                    // saved within the same second.
                    formattedDate = df.format(c.getTime())+"_"+i+".jpg";

                     output = new FileOutputStream("/sdcard//LiveApp/ComoLogos/"+formattedDate);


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

                } catch (Exception e) {

                    Log.e("Error: ", e.getMessage());

                }
            }
        }
        catch (JSONException j)
        {
            j.printStackTrace();
        }



        return null;
    }

    protected void onProgressUpdate(String... progress) {





    }

    /**
     * After completing background task
     * store the last firm id and logo file name
     * **/
    @Override
    protected void onPostExecute(String file_url) {

        // Each loop pass overwrites both fields, so only the final entry's values arrive here. If
        // that entry failed after its name was built, the name is still recorded.
        fid.add(firm_id);
        logo_path.add(formattedDate);





    }

    public ArrayList<String> getFid(){


        return fid;
    }

    public ArrayList<String> getLogo_path(){


        return logo_path;
    }
}
