/*
 * Builds the rows of the firm list. Each row inflates adapter_all_new_firms and gets three things:
 * a logo decoded from external storage, the firm id as text, and a check box set from the parallel
 * selection list. The adapter keeps the caller's two lists themselves, so the caller changes
 * selection in place and then asks the list to redraw.
 */
package com.ralvator.master.grandhouse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per firm: its logo, its id and a check mark of its selection. selection is read at the
 * same position as firm_ids.
 */
public class AdapterAllNewFirms extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> firm_ids;
    /**
     * Must hold at least as many entries as firm_ids, because getView reads index position from
     * both lists.
     */
    private final ArrayList<Boolean> selection;

    public AdapterAllNewFirms(Context context, ArrayList<String> firm_ids, ArrayList<Boolean> selection) {
        super(context, R.layout.adapter_all_new_firms, firm_ids);
        this.context = context;
        this.firm_ids = firm_ids;
        this.selection = selection;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is never reused, so each
        // call decodes the logo again.
        View rowView = LayoutInflater.from(context).inflate(R.layout.adapter_all_new_firms, parent, false);

        ImageView firm_logo = rowView.findViewById(R.id.firm_logo);
        TextView firm_id = rowView.findViewById(R.id.firm_id);
        CheckBox firm_check = rowView.findViewById(R.id.firm_check);

        // the firm's logo is saved under its id on external storage
        Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                .toString() + "//LiveApp/ComoLogos/" + firm_ids.get(position) + ".jpg");
        // decodeFile returns null when no logo file exists yet, which leaves the image empty
        // rather than failing.
        firm_logo.setImageBitmap(bitmap);
        firm_id.setText(firm_ids.get(position));
        firm_check.setChecked(selection.get(position));

        return rowView;
    }
}
