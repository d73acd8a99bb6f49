/*
 * Opens a downloaded media message from the LiveApp folders on external storage. The type extra
 * picks the folder and the extension, and the name extra completes the path. Images and videos
 * show in this screen's own views, and each view is made visible only for its own type. A pdf is
 * handed to whichever app answers ACTION_VIEW for application/pdf.
 */
package com.ralvator.master.grandhouse;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

/**
 * Shows a downloaded media message: extras "title" (image, video or pdf) and "message" (the file's
 * name without folder and extension).
 */
public class AllItemVirewActivity extends AppCompatActivity {

    ImageView item_img;
    VideoView item_video;
    String title, message, root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_item_virew);
        item_img = findViewById(R.id.item_img);
        item_video = findViewById(R.id.item_video);
        title = getIntent().getStringExtra("title");
        message = getIntent().getStringExtra("message");
        root = Environment.getExternalStorageDirectory().toString();

        // A type other than these three matches no case, and the screen stays as inflated.
        switch (title) {
            case "image":
                item_img.setVisibility(View.VISIBLE);
                item_img.setImageBitmap(BitmapFactory.decodeFile(root + "//LiveApp/Images/" + message + ".jpg"));
                break;
            case "video":
                item_video.setVisibility(View.VISIBLE);
                item_video.setVideoPath(root + "//LiveApp/Videos/" + message + ".mp4");
                // Playback starts at once; no MediaController is attached here.
                item_video.start();
                break;
            case "pdf":
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Uri.fromFile gives a file address, so the receiving app is pointed at the raw
                // path on external storage.
                intent.setDataAndType(Uri.fromFile(new File(root + "/LiveApp/PdfFiles/" + message + ".pdf")), "application/pdf");
                startActivity(intent);
                break;
        }
    }
}
