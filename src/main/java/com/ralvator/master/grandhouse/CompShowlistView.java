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
 * Card list of companies. comp_names sets the row count, and c_paths, bonus and credit are read at
 * the same position, so they must be at least as long.
 */
public class CompShowlistView extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> comp_names,c_paths,bonus,credit;

    public CompShowlistView(Activity context, ArrayList<String> comp_names, ArrayList<String> c_paths, ArrayList<String> bonus, ArrayList<String> credit) {
        super(context, R.layout.show_comp_cards, comp_names);
        this.context = context;
        this.comp_names = comp_names;
        this.c_paths=c_paths;
        this.bonus=bonus;
        this.credit=credit;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call, and the recycled view passed in is not reused.
        View rowView= inflater.inflate(R.layout.show_comp_cards, null, true);

        TextView comp_bonus = rowView.findViewById(R.id.txt_comp_credit);
        TextView comp_crdit = rowView.findViewById(R.id.txt_comp_bonus);
        ImageView test_img=rowView.findViewById(R.id.img);


        comp_bonus.setText(bonus.get(position));
        comp_crdit.setText(credit.get(position));

        // company logo is stored under its name on external storage
        Bitmap bitmap=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                .toString() + "//LiveApp/ComoLogos/"+comp_names.get(position)+".jpg");

        // decodeFile returns null when the logo file is missing or unreadable, and the row then
        // shows no image.
        test_img.setImageBitmap(bitmap);

        return rowView;

    }
}
