/*
 * Lists chat messages from a local SQLite database in a RecyclerView and reloads them when a push
 * notification broadcast arrives. onCreate opens the database and builds the receiver.
 * onActivityCreated sets up the RecyclerView. show_chat_msg_list reads notify_message_table into
 * four parallel lists, hands them to a new adapter and then sets m_red_flg to '1'.
 */
package com.ralvator.master.grandhouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class ChatFragment extends Fragment {

    /**
     * One receiver handles both actions. It is registered in onResume and unregistered in onPause,
     * so broadcast-driven refreshes happen only while the fragment is resumed.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    Context context;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager recylerViewLayoutManager;
    RecyclerView.Adapter recyclerViewAdapter;
    SQLiteDatabase db;
    /**
     * The four lists are parallel: index i in each holds one column of the same table row, and the
     * adapter reads them together.
     */
    ArrayList<String> file_flg;
    ArrayList<Integer> dowld_flg;
    ArrayList<String> file_loca;
    ArrayList<String> msgs;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The handle stays open until onDestroy, and each call to show_chat_msg_list reuses it.
        db = getActivity().openOrCreateDatabase("ContactSaveDB", Context.MODE_PRIVATE, null);


        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // registration done: subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");


                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    show_chat_msg_list();



                }
            }
        };



        file_flg = new ArrayList<String>();
        dowld_flg=new ArrayList<Integer>();
        file_loca=new ArrayList<String>();
        msgs=new ArrayList<String>();


        Cursor c=db.rawQuery("SELECT * FROM message_table",null);

        if(c.getCount()==0)
        {
            Log.d("empty", "Sorry");

        }

        while (c.moveToNext())
        {
            // Column 0 goes to file_flg, 1 to msgs, 2 to dowld_flg as an int and 3 to file_loca,
            // so the table needs at least four columns in that order.
            file_flg.add(c.getString(0));
            dowld_flg.add(c.getInt(2));
            file_loca.add(c.getString(3));
            msgs.add(c.getString(1));
        }
        c.close();




    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // show_chat_msg_list builds its adapter with context and sets it on recyclerView, so both
        // must be assigned before that method runs.
        context = getActivity();
        // getView is non-null here because onCreateView has already inflated fragment_chat.
        recyclerView = getView().findViewById(R.id.recyclerview1);
        recylerViewLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(recylerViewLayoutManager

    );




}

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered twice, once per filter, so it gets both actions; the
        // single unregisterReceiver call in onPause removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        db.close();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_chat, container, false);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_chat_fragment, menu);
        // Loading the list here needs context and recyclerView, which onActivityCreated assigns.
        show_chat_msg_list();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void show_chat_msg_list()
    {


        file_flg = new ArrayList<String>();
        dowld_flg=new ArrayList<Integer>();
        file_loca=new ArrayList<String>();
        msgs=new ArrayList<String>();

        Cursor c= db.rawQuery("SELECT * FROM notify_message_table", null);

        if(c.getCount()==0)
        {
            Log.d("empty", "Sorry");

        }

        // Uses the same column mapping as onCreate. An empty table leaves all four lists empty, so
        // the adapter shows no rows.
        while (c.moveToNext())
        {
            file_flg.add(c.getString(0));
            dowld_flg.add(c.getInt(2));
            file_loca.add(c.getString(3));
            msgs.add(c.getString(1));
        }
        c.close();



        recyclerViewAdapter = new RecyclerViewAdapter(context, file_flg, dowld_flg, file_loca, msgs);

        recyclerView.setAdapter(recyclerViewAdapter);
        // The update runs after the cursor was read, so the adapter just built holds the values
        // from before it. With no WHERE clause, every row in notify_message_table is set.
        db.execSQL("UPDATE notify_message_table SET m_red_flg="+"'1'" + " ");
    }


}
