/*
 * Runs the dispatch chat. onCreateView wires a RecyclerView adapter to two lists the fragment
 * owns, and loadMessages refills those lists in place from the SQLite store before notifying the
 * adapter. onResume and onPause bracket the live period: the receiver is registered and the
 * viewing flag is set only between them. Sending posts through Apicall, saves a local copy and
 * reloads. An incoming broadcast queues an empty AsyncTask whose completion reloads the list, and
 * tapping or long-pressing an image row opens it in a dialog.
 */
package com.calberia.extracking.mybids.current;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calberia.extracking.MyMessagesRecyclerViewAdapter;
import com.calberia.extracking.R;
import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;
import com.calberia.extracking.sqlite.AppDatabase;
import com.calberia.extracking.sqlite.entity.Messages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holder of the chat screen with dispatch, opened from the bid transactions screen.
 */
public class TabTransactionsMyMessages {

    /**
     * Lists the saved chat messages (oldest first, scrolled to the newest) and sends new ones.
     * While it is shown, the "viewingMyMessages" preference is true, so the messaging service
     * skips the notification when the app is in the foreground, and each "newMessage" broadcast
     * reloads the list.
     */
    public static class MyMessagesFragment extends Fragment implements MyMessagesRecyclerViewAdapter.ItemClickListener {

        private static final String TAG = "MyMessagesFragment";

        RecyclerView recyclerView;
        EditText messageText;
        Button btnSend;
        MyMessagesRecyclerViewAdapter adapter;
        /**
         * Both lists are final, so loadMessages clears and refills these same objects, the ones
         * given to the adapter's constructor, and then calls notifyDataSetChanged.
         */
        final List<Messages> messagesList = new ArrayList<Messages>();
        /**
         * Positions in messagesList where a new day starts, rebuilt from getDateIndices on every
         * load.
         */
        final List<Integer> listDateIndices = new ArrayList<Integer>();
        /**
         * Built in onCreateView and first used in onResume, which runs after it.
         */
        IntentFilter intentFilter;

        private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Log.d(TAG, "BroadcastReceiver:OnReceived Called");
                    // The messaging service saves the message on an AsyncTask started before it
                    // broadcasts (an image is fetched first), so reload once that is done.
                    new ReloadAfterSavesTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        public MyMessagesFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my_messages, container, false);

            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null)
                actionBar.setTitle("Messages");

            recyclerView = (RecyclerView) rootView.findViewById(R.id.messagesRecyclerView);
            messageText = (EditText) rootView.findViewById(R.id.messageText);
            btnSend = (Button) rootView.findViewById(R.id.btnSend);

            String extId = getPrefs().getString("ex_id", "");
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new MyMessagesRecyclerViewAdapter(getActivity(), messagesList, extId, this, listDateIndices);
            recyclerView.setAdapter(adapter);

            // Only the "newMessage" action passes this filter.
            intentFilter = new IntentFilter();
            intentFilter.addAction("newMessage");

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMessage();
                }
            });
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            getPrefs().edit().putBoolean("viewingMyMessages", true).apply();
            try {
                // If registering fails, the error is only printed and loadMessages still runs, so
                // the list is up to date on every resume even without broadcasts.
                getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Loading on each resume picks up messages saved while the screen was paused.
            loadMessages();
        }

        @Override
        public void onPause() {
            super.onPause();
            getPrefs().edit().putBoolean("viewingMyMessages", false).apply();
            try {
                // Android throws IllegalArgumentException when unregistering a receiver that is
                // not registered. The catch lets onPause finish when registration in onResume had
                // failed.
                getActivity().unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts the typed text to dispatch and saves it as one's own message. Empty text does
         * nothing.
         */
        void sendMessage() {
            String text = messageText.getText().toString();
            // Text that is only whitespace counts as empty, so "   " returns here and stays in the
            // field. Text that passes is sent untrimmed.
            if (text.trim().length() == 0)
                return;
            try {
                SharedPreferences sharedPrefs = getPrefs();
                String exId = sharedPrefs.getString("ex_id", "");
                String name = sharedPrefs.getString("Name", "");

                // Nothing here checks the outcome. The local copy below is saved whatever the
                // server does, unless this call itself throws.
                new Apicall(getActivity().getApplicationContext()).postMessage(text, name, exId, false, "");

                Messages m = new Messages();
                m.setToExtrackingID("Dispatch");
                m.setFromExTrackingID(exId);
                m.setImage("");
                m.setIsImage(false);
                m.setMessage(text);
                m.setMessageFrom(name);
                // Stored as Date.toString() text, the form that getDateIndices reads back with new
                // Date(String).
                m.setMessageDate(new Date().toString());
                // Runs on the main thread inside the click handler, in one transaction for this
                // single row.
                AppDatabase.getAppDatabase(getActivity()).MessagesDao().insertAll(m);

                // The field is cleared only after the save succeeds. If any step above throws, the
                // text stays in place for another try and a toast appears.
                messageText.setText("");
                loadMessages();
            } catch (Exception e) {
                Log.d(TAG, "sendMessage: " + e.getMessage());
                Toast.makeText(getActivity(), "Message Not Sent", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Reads all saved messages again, marks where each day starts and scrolls to the newest.
         */
        void loadMessages() {
            // Returns early if the fragment is detached or if onCreateView has not built the
            // adapter yet.
            if (getActivity() == null || adapter == null)
                return;
            List<Messages> saved = AppDatabase.getAppDatabase(getActivity()).MessagesDao().getAll();
            messagesList.clear();
            messagesList.addAll(saved);
            listDateIndices.clear();
            // The indices are rebuilt from the refilled list before notifyDataSetChanged, so the
            // adapter sees both lists updated together.
            listDateIndices.addAll(getDateIndices(messagesList));
            adapter.notifyDataSetChanged();
            // An empty list skips the scroll, which would otherwise target position -1.
            if (!messagesList.isEmpty())
                recyclerView.scrollToPosition(messagesList.size() - 1);
        }

        /**
         * Positions whose day (as the adapter's date heading shows it) differs from the message
         * before; the first message is always one.
         */
        static List<Integer> getDateIndices(List<Messages> messages) {
            List<Integer> indices = new ArrayList<Integer>();
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // this method is static. Locale.US fixes the digits.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            // prevDay starts as null, so index 0 never matches and is always added. An empty list
            // returns an empty result.
            String prevDay = null;
            for (int i = 0; i < messages.size(); i++) {
                String day;
                try {
                    // Text that new Date(String) cannot parse throws, and the day becomes "".
                    // Consecutive unparsable dates therefore share one heading. For example, days
                    // A, A, B, B, C give [0, 2, 4].
                    day = sdf.format(new Date(messages.get(i).getMessageDate()));
                } catch (Exception e) {
                    day = "";
                }
                if (!day.equals(prevDay))
                    indices.add(i);
                prevDay = day;
            }
            return indices;
        }

        // main, the chat's host, has set these up.
        private SharedPreferences getPrefs() {
            return ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
        }

        @Override
        public void onItemClick(View view, MyMessagesRecyclerViewAdapter.ViewHolder holder, Bitmap bitmap, int position) {
            // A tap and a long press do the same thing: both enlarge the row's image.
            showImage(bitmap);
        }

        @Override
        public void onItemLongPress(View view, MyMessagesRecyclerViewAdapter.ViewHolder holder, Bitmap bitmap, int position) {
            showImage(bitmap);
        }

        /**
         * Shows the image large in a plain dialog; touching it closes the dialog.
         */
        void showImage(Bitmap bitmap) {
            // Shows nothing when there is no bitmap or the fragment is detached.
            if (bitmap == null || getActivity() == null)
                return;
            final Dialog dialog = new Dialog(getActivity());
            // Must be requested before setContentView, or Android throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bitmap);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.show();
            // Called after show(), once the window exists, to stretch it to full width while its
            // height follows the image.
            if (dialog.getWindow() != null)
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Runs on AsyncTask's serial executor, so it finishes after the save the messaging service
         * queued before broadcasting; then the list is read again.
         */
        private class ReloadAfterSavesTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                // There is no work to do. The task exists only to be queued behind earlier tasks
                // on the serial executor.
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // isAdded guards against the fragment having been removed while the task waited in
                // the queue.
                if (isAdded())
                    loadMessages();
            }
        }
    }
}
