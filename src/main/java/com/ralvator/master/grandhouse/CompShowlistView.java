package com.ralvator.master.grandhouse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Card list of companies. comp_ids sets the row count, and comp_names, bonus and gifts are read at
 * the same position, so they must be at least as long.
 */
public class CompShowlistView extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> comp_ids,comp_names,bonus,gifts;

    public CompShowlistView(Activity context, ArrayList<String> comp_ids, ArrayList<String> comp_names, ArrayList<String> bonus, ArrayList<String> gifts) {
        super(context, R.layout.show_comp_cards, comp_ids);
        this.context = context;
        this.comp_ids = comp_ids;
        this.comp_names=comp_names;
        this.bonus=bonus;
        this.gifts=gifts;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call, and the recycled view passed in is not reused.
        View rowView= inflater.inflate(R.layout.show_comp_cards, null, true);

        TextView comp_bonus = rowView.findViewById(R.id.txt_comp_credit);
        TextView comp_gift = rowView.findViewById(R.id.txt_comp_bonus);
        ImageView test_img=rowView.findViewById(R.id.img);


        comp_bonus.setText(bonus.get(position));
        comp_gift.setText(gifts.get(position));

        // company logo is stored under its id on external storage
        Bitmap bitmap=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                .toString() + "//LiveApp/ComoLogos/"+comp_ids.get(position)+".jpg");

        // decodeFile returns null when the logo file is missing or unreadable, and the row then
        // shows no image.
        test_img.setImageBitmap(bitmap);

        return rowView;

    }
}
