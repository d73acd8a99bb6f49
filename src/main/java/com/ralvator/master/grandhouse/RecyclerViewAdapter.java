/*
 * Shows a chat list in which each row is drawn by its message kind (image, video, pdf, zip, text),
 * read from four parallel lists by adapter position, and lets the user like or unlike a message.
 * onCreateViewHolder inflates a row and ViewHolder caches its child views. onBindViewHolder resets
 * those views, then sets them from file_flg, dowld_flg and file_loca, loading saved media from
 * external storage. Tapping a media row opens AllItemVirewActivity, and the like buttons post a
 * status for the matching msgs entry through send_status. All four lists must be as long as
 * file_flg, because getItemCount counts only that list.
 */
package com.ralvator.master.grandhouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    String msgget="";
    SharedPreferences pref;
    /**
     * Kind of each row; it picks the switch case in onBindViewHolder.
     */
    ArrayList<String> file_flg;
    /**
     * 0 means the file is not downloaded yet and a progress overlay is shown; any other value
     * means the saved file is loaded.
     */
    ArrayList<Integer> dowld_flg;
    /**
     * Base file name for media rows, or the message body for text rows.
     */
    ArrayList<String> file_loca;
    /**
     * Value sent to the server as the message when that row is liked or unliked.
     */
    ArrayList<String> msgs;
    RegisterAPI api;
      TextView textView;
    Context context;
    View view1;

    ViewHolder viewHolder1;

    /**
     * The lists are stored as given, not copied, so a caller's later changes show up after the
     * adapter is notified.
     */
    public RecyclerViewAdapter(Context context, ArrayList<String> file_flg,
                               ArrayList<Integer> dowld_flg, ArrayList<String> file_loca,
                               ArrayList<String> msg) {



        this.file_flg = file_flg;
        this.dowld_flg = dowld_flg;
        this.file_loca = file_loca;
        this.msgs=msg;

        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        view1 = LayoutInflater.from(context).inflate(R.layout.chatlist_view, parent, false);

        viewHolder1 = new ViewHolder(view1);

        return viewHolder1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // a recycled row still shows its last type's views: start again from the layout's defaults
        holder.txtname.setVisibility(View.VISIBLE);
        // Clearing the bitmap stops a recycled row from showing an earlier thumbnail in pdf, zip
        // or text rows.
        holder.img_thumb.setImageDrawable(null);
        holder.prog_bar.setVisibility(View.GONE);
        holder.play_but.setVisibility(View.GONE);
        holder.likebox.setVisibility(View.VISIBLE);
        // A kind that matches no case keeps the reset defaults and the previous text. A null kind
        // would throw from the string switch.
        switch(file_flg.get(position)){
            case "image":{
                if(dowld_flg.get(position)==0)
                {
                    holder.img_thumb.setVisibility(View.VISIBLE);
                    holder.txtname.setVisibility(View.GONE);
                    holder.prog_bar.setVisibility(View.VISIBLE);
                }

                else {

                    holder.img_thumb.setVisibility(View.VISIBLE);
                    holder.txtname.setVisibility(View.GONE);
                    // For the name "a1" the path ends in /LiveApp/Images/a1.jpg; decodeFile
                    // returns null for a missing file, which leaves the image empty.
                    Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "//LiveApp/Images/"+file_loca.get(position)+".jpg");
                    holder.img_thumb.setImageBitmap(bitmap);
                    holder.txtname.setText(file_loca.get(position));

                }
                break;
            }
            case "video":{

                if(dowld_flg.get(position)==0)
                {
                    holder.img_thumb.setVisibility(View.VISIBLE);
                    holder.txtname.setVisibility(View.GONE);
                    holder.play_but.setVisibility(View.GONE);
                    holder.prog_bar.setVisibility(View.VISIBLE);
                }

                else {

                    holder.prog_bar.setVisibility(View.GONE);
                    holder.play_but.setVisibility(View.VISIBLE);

                    // For the name "v7" the path ends in /LiveApp/Videos/v7.mp4.
                    String videoPath = Environment.getExternalStorageDirectory().toString() + "//LiveApp/Videos/"+file_loca.get(position)+".mp4";
                    holder.img_thumb.setVisibility(View.VISIBLE);
                    holder.txtname.setVisibility(View.GONE);
                    holder.play_but.setVisibility(View.VISIBLE);

                    Bitmap bmThumbnail;
                    // FULL_SCREEN_KIND asks for a large frame; the call returns null if no frame
                    // can be read, and the thumbnail then stays empty.
                    bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    holder.img_thumb.setImageBitmap(bmThumbnail);
                    holder.txtname.setText(file_loca.get(position));
                }
                break;
            }

            case "pdf":
            {
                if(dowld_flg.get(position)==0)
                {
                    holder.img_thumb.setVisibility(View.VISIBLE);
                    holder.txtname.setVisibility(View.GONE);
                    holder.prog_bar.setVisibility(View.VISIBLE);
                }
                else{
                    holder.prog_bar.setVisibility(View.GONE);
                    holder.img_thumb.setVisibility(View.VISIBLE);
                    holder.txtname.setVisibility(View.GONE);
                    // PDFs show a fixed logo rather than a rendered page.
                    holder.img_thumb.setImageResource(R.drawable.pdf_logo);
                    holder.txtname.setText(file_loca.get(position));

                }



                break;
            }


            case "zip":
            {
                // Zip rows show only a sentence, whatever dowld_flg holds; for "docs" it reads
                // "Received the  docs  File".
                holder.txtname.setText("Received the  "+file_loca.get(position)+"  File");

                break;
            }
            case "text":
            {


                // Hiding the like box means text rows cannot be liked or unliked.
                holder.likebox.setVisibility(View.GONE);
                holder.txtname.setText(file_loca.get(position));
                break;
            }
        }

            // Setting the listener on every bind replaces the one left by the row's previous item;
            // position is captured at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only image, video and pdf rows open the viewer; text and zip taps are only
                // logged.
                if(!file_flg.get(position).equals("text") && !file_flg.get(position).equals("zip") ) {
                    Intent inm = new Intent(context, AllItemVirewActivity.class);
                    inm.putExtra("title", file_flg.get(position));
                    inm.putExtra("message", file_loca.get(position));
                    context.startActivity(inm);

                }
                else{
                   Log.d("empty","sorry");
                }

            }
        });

        holder.like.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // "1" is the status sent for like and "0" for unlike.
                send_status("1",msgs.get(position));

            }


        });
        holder.unlike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                send_status("0",msgs.get(position));

            }


        });

    }

    /**
     * Reads the user id, builds a Retrofit client and calls s_status asynchronously. On success it
     * toasts the first line of the reply; on failure it only logs.
     */
    private void send_status(String status, String message) {


        pref=context.getSharedPreferences("ah_firebase",Context.MODE_PRIVATE);
        // Null if no user id was ever stored; it is passed on as is.
        final String my_no= pref.getString("user_id", null);



        RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://www.api-host.example/domino_new/php/message_status_new.php").build();

        api = adapter.create(RegisterAPI.class);
        api.s_status(my_no,status,message, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                String output = "";
                try {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));

                    // Only the first line of the reply is kept; output stays "" if reading throws.
                    output = reader.readLine();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Retrofit 1 runs callbacks on the main thread on Android, so a Toast can be shown
                // here.
                Toast.makeText(context, output, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {

                Log.d("Error", "R");
            }
        });

    }


    @Override
    public int getItemCount() {

        return file_flg.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtname;
        public ImageView img_thumb;
        public RelativeLayout prog_bar;
        public RelativeLayout play_but;
        public RelativeLayout likebox;
        public Button like,unlike;

        public ViewHolder(View v) {

            super(v);

            txtname = v.findViewById(R.id.txt);
            img_thumb = v.findViewById(R.id.img);
            prog_bar = v.findViewById(R.id.pro_id);
            play_but = v.findViewById(R.id.video_log_id);
            likebox = v.findViewById(R.id.lik_box);
            like = v.findViewById(R.id.like_but);
            unlike = v.findViewById(R.id.unlike_but);

        }

    }
}
