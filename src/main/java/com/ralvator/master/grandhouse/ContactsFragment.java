/*
 * Shows the offers image from a fixed file on external storage. show_offers decodes it into
 * offers_img when the view is built and again from setUserVisibleHint.
 */
package com.ralvator.master.grandhouse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The Offers tab: the best-offers image that CallsFragment saves.
 */
public class ContactsFragment extends Fragment {

    ImageView offers_img;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        offers_img = view.findViewById(R.id.offers_img);
        show_offers();
        return view;
    }

    // the image may be downloaded after this page was built, so it is read again when the tab is shown
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, while offers_img is still null, so such a call
        // only records the visibility.
        if (isVisibleToUser && offers_img != null) {
            show_offers();
        }
    }

    private void show_offers() {
        Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                .toString() + "/LiveApp/BestOffers/grand_house_best_offers.jpeg");
        // A missing file decodes to null and clears the image rather than throwing.
        offers_img.setImageBitmap(bitmap);
    }
}
