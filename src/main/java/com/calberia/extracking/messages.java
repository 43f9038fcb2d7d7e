/*
 * Lists the device's text messages whose address contains either of two email-style domains, and
 * sends a new message to such an address by SMS through a carrier short code. onCreateView loads
 * the list from the SMS content provider and wires the send button. A click calls sendSMS, which
 * builds a three-line text from the address, the stored name and driver id, and the typed body,
 * sends it, and calls saveInSent to copy it into the Sent box. The click then clears the box and
 * calls newSMS, which queries the provider again and installs a fresh adapter. messageAddress is
 * set by sendSMS and read by saveInSent, so saveInSent relies on running after it.
 */
package com.calberia.extracking;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calberia.extracking.api.ProjectEnvironment;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class messages extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    public static class messagesfragment extends Fragment {

        private final static String APP_SHARED_PREFS = "extracking_preferences";
        static Boolean timeOut = true;
        EditText textbox = null;
        private Button codeButton;
        private boolean isUserLoggedIn;
        private String messageText;

        SharedPreferences sharedPrefs;
        SharedPreferences.Editor editor;


        ArrayAdapter columnadapter;
        CustomListAdapter adapter;
        ListView list;
        ListItemDetails item_details;
        ListView columnlist;
        String messagesent = null;
        String DriverId;
        String Name;
        private String messageAddress;
        String operatorName;

        public messagesfragment() {

        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            View RootView = inflater.inflate(R.layout.fragment_messages, container, false);

            // Settings for the application
            sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

            // Missing keys give empty strings, so the second line of a sent message is then just "
            // | ".
            DriverId = sharedPrefs.getString("DriverID","");
            Name = sharedPrefs.getString("Name","");

            list = (ListView) RootView.findViewById(R.id.messagelist);

            // The first list comes straight from the provider when the view is built; it is
            // rebuilt only after a send gets past sendSMS.
            ArrayList<ListItemDetails> image_details = GetSearchResults();
            adapter = new CustomListAdapter(image_details, getActivity().getApplicationContext());
            list.setAdapter(new CustomListAdapter(image_details, getActivity().getApplicationContext()));


            ((Button) RootView.findViewById(R.id.codeButton)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Looked up on each click from the fragment's own view, because the send path
                    // needs the current typed text.
                    textbox = (EditText) getView().findViewById(R.id.messagetext);

                    try {
                        // A failure in sendSMS, such as a null operator name or a failed send,
                        // skips the rest and shows the "Error Sending!" toast.
                        sendSMS();
                        Toast.makeText(getActivity(), "Sending...", Toast.LENGTH_SHORT).show();
                        // The box is cleared only after sendSMS returns, because saveInSent reads
                        // the body from this same box; clearing it earlier would store an empty
                        // body in the Sent copy.
                        textbox.setText("");
                        InputMethodManager inputManager = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Hides the soft keyboard that was attached to the message box.
                        inputManager.hideSoftInputFromWindow(textbox.getWindowToken(), 0);

                        GetSearchResults();
                        // newSMS runs the provider query again and swaps in a new adapter, so the
                        // Sent copy just written can appear in the list.
                        newSMS();

                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Error Sending!", Toast.LENGTH_SHORT).show();
                    }


                }

            });

            // Return the Fragment View
            return RootView;
        }


        /**
         * Builds a new adapter over a fresh query and sets it on the list, replacing the old
         * adapter instead of changing its data.
         */
        public void newSMS() {
            ArrayList<ListItemDetails> image_details = GetSearchResults();

            adapter = new CustomListAdapter(image_details, getActivity().getApplicationContext());
            list.setAdapter(adapter);
        }

        public void sendSMS() {

            // A local view lookup, separate from the String field of the same name.
            EditText messageText = (EditText) getView().findViewById(R.id.messagetext);
            // Kept in the field so saveInSent writes the same address; the trailing space is kept
            // in both the sent text and the Sent copy.
            messageAddress = "messages@company.example ";
            SmsManager sm = SmsManager.getDefault();
            TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = tMgr.getNetworkOperatorName();
            tMgr.getLine1Number();

            // Gateway number depends on the carrier
            String carrierPhone = "6245";

            // The checks run in order on the uppercased operator name, so case does not matter and
            // the first match wins; a name that matches none, such as an empty one, keeps the
            // default short code.
            if (operatorName.toUpperCase().contains("AT&T")) {
                carrierPhone = "121";
            } else if (operatorName.toUpperCase().contains("T-MOBILE")) {
                carrierPhone = "500";
            } else if (operatorName.toUpperCase().contains("CRICKET")) {
                carrierPhone = "121";
            }else if (operatorName.toUpperCase().contains("METRO")) {
                carrierPhone = "500";
            }

            // For a stored name X, driver id 42 and body "late", the text is the address line,
            // then "X | 42", then "late".
            String text = messageAddress + "\n" + Name+ " | " + DriverId + "\n"+ messageText.getText().toString();

            // divideMessage splits the text into parts that fit the SMS size limit, and
            // sendMultipartTextMessage sends them as one message; the null intents mean no sent or
            // delivery callbacks.
            ArrayList<String> messageArray = sm.divideMessage(text);

            try {
                 //send message
                 sm.sendMultipartTextMessage(carrierPhone, null, messageArray, null, null);
                 // Runs only if sending did not throw; an exception from either call goes on to
                 // the caller, which shows "Error Sending!" and keeps the typed text.
                 saveInSent();

            } catch (Exception e) {
                throw e;
            }
        }


        /**
         * Writes a copy into the system Sent box, using type 2 (sent) and the address from
         * messageAddress, not the short code the message went to.
         */
        public void saveInSent(){
             // Reads the box through the activity's view tree; it still holds the typed text
             // because the click handler clears it only after sendSMS returns.
             EditText messageText = (EditText)getActivity().findViewById(R.id.messagetext);
             /** Save the sent sms in Sent. */
             ContentValues dummyValues = new ContentValues();
             dummyValues.put("address", messageAddress);
             // The time is the moment of the insert in milliseconds, stored as a string.
             dummyValues.put("date", System.currentTimeMillis() + "");
             // Only the typed body is stored, trimmed, without the address and name lines that
             // were sent before it.
             dummyValues.put("body", messageText.getText().toString().trim());
             dummyValues.put("type", Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT));

             getActivity().getContentResolver().insert(Uri.parse("content://sms/sent"), dummyValues);
        }


        private ArrayList<ListItemDetails> GetSearchResults() {

            ArrayList<ListItemDetails> results = new ArrayList<>();

            try {
                // Queries every message in the provider; the filtering below is done in Java, row
                // by row.
                Uri uriSMSURI = Uri.parse("content://sms?simple=true");
                // A null cursor throws inside the try and yields an empty list with an "Error"
                // toast.
                Cursor cur = getActivity().getApplicationContext().getContentResolver().query(uriSMSURI, null, null, null, null);

                // Rows come in the order the provider returns them, and each matching row becomes
                // one list item.
                while (cur.moveToNext()) {

                    String address = cur.getString(cur.getColumnIndex("address"));
                    String body = cur.getString(cur.getColumnIndex("body"));
                    String type = cur.getString(cur.getColumnIndex("type"));
                    String msgDate = cur.getString(cur.getColumnIndex("date"));

                    // Rows with no address are skipped; a match needs either domain anywhere in
                    // the address.
                    if(address != null && (address.contains("@company.example") || address.contains("@fleet.example"))) {

                        item_details = new ListItemDetails();

                        // In the Telephony.Sms constants type 1 is a received message and type 2 a
                        // sent one. Received items get gray with the mipmap icon, sent ones get
                        // blue with the drawable icon, and any other type, such as a draft, is
                        // left out.
                        if (type.contains("1")) {
                            item_details.setInBackgroundColor(Color.GRAY);
                            item_details.setName(body);
                            item_details.setImage(R.mipmap.ic_launcher_foreground);
                            item_details.setDate(msgDate);
                            results.add(item_details);
                        } else if (type.contains("2")) {
                            item_details.setInBackgroundColor(Color.BLUE);
                            item_details.setName(body);
                            item_details.setImage(R.drawable.ic_launcher_foreground);
                            item_details.setDate(msgDate);
                            results.add(item_details);
                        }

                    }

                }
                cur.close();

            } catch(Exception e) {
                // An exception partway through stops the reading, and the returned list holds the
                // items gathered before it.
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            }

            // Never null; the list is empty when nothing matches or when the query fails at the
            // start.
            return results;
        }
        }


    }
