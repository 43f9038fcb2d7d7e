/*
 * Runs one order's delivery workflow screen. When attached, it loads the order's recorded step
 * times, BOL number and original pieces and weight from the server. Recorded steps become locked
 * dark-gray buttons stamped with their time, and only the earliest pending step is left clickable.
 * Each step button goes through one shared click listener, which sets orderStatus, statusLabel and
 * pressedbutton and then runs sendtimestask. That task posts the step (BOL and confirmed pieces
 * and weight for pickup, the BOL picture and POD name for delivery) and, on success, stamps the
 * button with the device time and unlocks the next step. Order, user, driver and pkid values come
 * from shared preferences in onCreateView, before either task runs.
 */
package com.calberia.extracking;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Fragment whose fields are the shared state between the listeners, the activity-result callbacks
 * and the two async tasks, so a field set by a click is what the background send reads.
 */
public class taborderupdates extends Fragment{

    Button confirmbutton;
    Button atoriginbutton;
    Button pickedupbutton;
    Button atdestbutton;
    Button deliveredbutton;
    Button back;
    /**
     * Step button last touched or clicked; the touch listener, the click listener and
     * sendtimestask all read it to pick which server call to make and which step to unlock
     * afterwards.
     */
    Button pressedbutton;
    Button bolImage;
    Button btnChooseBOL;
    /**
     * Status value posted for the current step, such as "PickedUp", set by the click listener just
     * before sendtimestask starts.
     */
    String orderStatus;
    /**
     * Prefix shown on a step button before its time; it must match the labels gettimestask passes
     * so loaded and sent steps look alike.
     */
    String statusLabel;
    EditText PODText;
    EditText BOLText;
    TextView podview;
    TextView confirmLabel;
    TextView cPiecesLabel;
    TextView cWeightLabel;
    EditText originalWeightText;
    EditText originalPiecesText;
    EditText confirmWeightText;
    EditText confirmPiecesText;
    String orderid;
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    private static final String APP_SHARED_PREFS = "extracking_preferences";
    JSONObject jObject;
    JSONObject confirmed;
    String userid;
    String driverID;
    /**
     * Starts as "0" but is always overwritten in onCreateView from shared preferences.
     */
    String pkid = "0";
    ImageView setBolImage;
    /**
     * Filled by gettimestask from the server response and sent back unchanged with a pickup; stays
     * null until that load succeeds.
     */
    Integer originalPieces;
    Integer originalWeight;
    /**
     * Written by both processbuttion methods and read right after; in processbuttion a parse
     * failure leaves the previous value in place.
     */
    String formattedTime;
    /**
     * Last picture taken or picked, compressed and uploaded by the Delivered send from API 23;
     * whenever it is set, setBolImage's tag turns to "picked", and the Delivered check reads that
     * tag rather than this field.
     */
    Bitmap bolBitmap;
    /**
     * Request code that onActivityResult matches to recognise a camera capture.
     */
    final int CAMERA_PIC_REQUEST = 22;
    TextView uploadLabel;
    /**
     * Activity-result codes and permission-request codes arrive in separate callbacks, so sharing
     * the value 1 with MY_PERMISSIONS_REQUEST_READ_STORAGE causes no clash.
     */
    public static final int GET_FROM_GALLERY = 1;
    public static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
    /**
     * Absolute path of the last file created by createImageFile.
     */
    String mCurrentPhotoPath;
    /**
     * Failure flag shared by both tasks and the click listener; any exception in a background call
     * sets it, and each send resets it when it starts.
     */
    boolean mConnectionFailed = false;

    /**
     * Returns a new bitmap turned by degree; createBitmap sizes the result to the rotated bounds,
     * so a 90 or 270 turn swaps width and height, and the final true asks for filtering while
     * resampling.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {

        // create new matrix object
        Matrix matrix = new Matrix();

        // Assign angle value to the matrix for rotation
        matrix.postRotate(degree);

        // newly created bitmap after setting matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Content URI the camera writes into; set by dispatchTakePictureIntent and read back in
     * onActivityResult, so it has to outlive the camera activity.
     */
    Uri photoURI;
    /**
     * Set in onActivityCreated; dispatchTakePictureIntent hands it to FileProvider.
     */
    Context context;

    /**
     * Turns a camera or gallery result into bolBitmap, shows it in setBolImage and tags that view
     * "picked" so the Delivered check passes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera capture needs an OK result; a cancelled capture leaves an empty file and
        // skips this.
        if (requestCode == CAMERA_PIC_REQUEST && resultCode == Activity.RESULT_OK) {
            try {

                // Decodes the full-size image the camera wrote to photoURI rather than a thumbnail
                // from the result intent.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        getActivity().getContentResolver(), photoURI);

                // Reading EXIF from an InputStream needs API 24, so on older devices the picture
                // is kept as decoded, without rotation.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    InputStream inputstream = getActivity().getContentResolver().openInputStream(photoURI);
                    ExifInterface ei = new ExifInterface(inputstream);
                    // Cameras often store pixels unturned and record the turn in this tag;
                    // ROTATE_90 makes the bitmap turn 90 degrees here so it shows upright, while
                    // other values such as flips or undefined leave it as is.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    inputstream.close();
                    switch(orientation)
                    {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateImage(bitmap,90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap,180);

                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap,270);
                            break;

                    }

                }

                this.bolBitmap = bitmap;

                setBolImage.setImageBitmap(bolBitmap);
                setBolImage.setTag("picked");
                // Deletes the captured file through its provider once decoded, since the send only
                // needs the bitmap held in memory.
                getActivity().getContentResolver().delete(photoURI, null, null);

            }catch (Exception e) {
                e.printStackTrace();
            }


        }


        // The picked image's URI comes in data; no EXIF rotation is applied on this path.
        if (requestCode == GET_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(
                        getActivity().getContentResolver(), selectedImage);

                this.bolBitmap = bitmap;
                setBolImage.setImageBitmap(bolBitmap);
                setBolImage.setTag("picked");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resumes the action that needed a permission, gallery pick for read storage or camera capture
     * for camera, and checks only the first result, matching the single permission the camera
     * request asks for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("NOTICE", "taborderupdates.onRequestPermissionsResult: Checking if this is ever called!");

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GET_FROM_GALLERY);
                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                }
                return;
            }

        }
    }


    /**
     * Inflates the layout, binds the widgets, reads the ids from preferences and wires the
     * listeners; the order data itself is loaded later by gettimestask from onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View customview = inflater.inflate(R.layout.fragment_taborderupdates, container, false);

        sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Activity.MODE_PRIVATE);

        confirmbutton = (Button) customview.findViewById(R.id.btnconfirm);
        atoriginbutton = (Button) customview.findViewById(R.id.btnatorigin);
        pickedupbutton = (Button) customview.findViewById(R.id.btnpickedup);
        atdestbutton = (Button) customview.findViewById(R.id.btnatdest);
        deliveredbutton = (Button) customview.findViewById(R.id.btndelivered);
        back = (Button) customview.findViewById(R.id.btnback);
        PODText = (EditText) customview.findViewById(R.id.txtpod);
        BOLText = (EditText) customview.findViewById(R.id.boltext);
        originalPiecesText = (EditText) customview.findViewById(R.id.piecestext);
        originalWeightText = (EditText) customview.findViewById(R.id.weighttext);
        confirmPiecesText = (EditText) customview.findViewById(R.id.confirmpiecestext);
        confirmWeightText = (EditText) customview.findViewById(R.id.confirmweighttext);
        confirmLabel = (TextView)customview.findViewById(R.id.confirmLabel);
        cPiecesLabel = (TextView)customview.findViewById(R.id.cPiecesLabel);
        cWeightLabel = (TextView)customview.findViewById(R.id.cWeightLabel);
        uploadLabel = (TextView)customview.findViewById(R.id.uploadLabel);
        bolImage = (Button)customview.findViewById(R.id.bolImage);
        btnChooseBOL = (Button)customview.findViewById(R.id.btnChooseBOL);

        // BOL capture stays off until the Delivered step becomes the open one, either after an At
        // Destination send or after a load that leaves Delivered clickable.
        bolImage.setEnabled(false);
        btnChooseBOL.setEnabled(false);
        setBolImage = (ImageView)customview.findViewById(R.id.setbolimage);
        // A "default" tag means no BOL picture yet; onActivityResult changes it to "picked".
        setBolImage.setTag("default");



        // Confirm pieces and weight inputs stay hidden until the pickup step opens.
        cPiecesLabel.setVisibility(View.INVISIBLE);
        cWeightLabel.setVisibility(View.INVISIBLE);
        confirmWeightText.setVisibility(View.INVISIBLE);
        confirmPiecesText.setVisibility(View.INVISIBLE);
        confirmLabel.setVisibility(View.INVISIBLE);

        
        // Each fallback equals its key name, so a missing key makes the server calls carry that
        // literal text.
        orderid = sharedPrefs.getString("selected_order", "selected_order");
        userid = sharedPrefs.getString("ex_id", "ex_id");
        driverID = sharedPrefs.getString("DriverID", "0000");
        pkid = sharedPrefs.getString("selected_pkid", "selected_pkid");

        // Below API 23 the whole BOL picture section is hidden, and the Delivered path skips both
        // the picture check and the picture upload.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bolImage.setVisibility(View.GONE);
            btnChooseBOL.setVisibility(View.GONE);
            setBolImage.setVisibility(View.GONE);
            uploadLabel.setVisibility(View.GONE);
        }
        // Relaxes StrictMode on the main thread so disk and network calls made there are not
        // flagged.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Camera button: if the camera permission is missing it requests it, and
        // onRequestPermissionsResult starts the capture once it is granted; below API 23 the tap
        // does nothing and the button is hidden anyway.
        bolImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                        return;
                    }else{
                        dispatchTakePictureIntent();
                    }

                }
            }
        });

        // Opens the picker directly; the chosen image comes back to onActivityResult under
        // GET_FROM_GALLERY.
        btnChooseBOL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GET_FROM_GALLERY);
            }
        });

        // One listener serves all five step buttons and the back button.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connectionFailed flag of a fresh Apicall is checked before anything is sent;
                // if it is set, the step is not attempted and mConnectionFailed is raised.
                Apicall apicall = new Apicall();
                final sendtimestask sendtimestask = new sendtimestask();

                try {
                    if (apicall.connectionFailed == true) {
                        Log.d("TEST", " mConnection Failed: ");
                        mConnectionFailed = true;
                        Toast.makeText(getActivity(), "Connection Unavailable, Update Failed",
                                Toast.LENGTH_SHORT).show();

                        return;
                    }
                }catch (Exception e) {
                    Log.d("ERROR", "taborderupdates.onClick: " + e.getMessage());
                    return;
                }

                // Each case sets orderStatus, statusLabel and pressedbutton before execute,
                // because the task reads those fields when it runs and when it finishes.
                switch(view.getId()) {
                    case R.id.btnconfirm:
                        orderStatus = "Confirmed";
                        statusLabel = "Confirmed: ";
                        pressedbutton = confirmbutton;



                        sendtimestask.execute();

                        break;


                    case R.id.btnatorigin:
                        orderStatus = "AtOrigin";
                        statusLabel = "At Origin: ";
                        pressedbutton = atoriginbutton;
                        sendtimestask.execute();

                        break;

                    case R.id.btnpickedup:
                        orderStatus = "PickedUp";
                        statusLabel = "Picked Up: ";
                        pressedbutton = pickedupbutton;

                        // Pickup needs BOL text and both confirm fields filled; only then does the
                        // send start and the pickup inputs get locked, hidden and the keyboard
                        // closed.
                        if (BOLText.length() == 0 ) {
                            Toast.makeText(getActivity(), "BOL Required.", Toast.LENGTH_SHORT).show();
                        }
                        else if(confirmWeightText.length() != 0 && confirmPiecesText.length() != 0){

                            sendtimestask.execute();
                            BOLText.setEnabled(false);
                            confirmPiecesText.setEnabled(false);
                            confirmWeightText.setEnabled(false);
                            confirmWeightText.setVisibility(View.INVISIBLE);
                            confirmPiecesText.setVisibility(View.INVISIBLE);
                            confirmLabel.setVisibility(View.INVISIBLE);
                            cPiecesLabel.setVisibility(View.INVISIBLE);
                            cWeightLabel.setVisibility(View.INVISIBLE);

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(BOLText.getWindowToken(), 0);
                        }
                        else{
                            Toast.makeText(getActivity(), "Confirm Pieces & Weight Required.", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.btnatdest:
                        orderStatus = "AtDestination";
                        statusLabel = "At Destination: ";
                        pressedbutton = atdestbutton;
                        sendtimestask.execute();
                        break;

                    case R.id.btndelivered:
                        orderStatus = "Delivered";
                        statusLabel = "Delivered: ";
                        pressedbutton = deliveredbutton;

                        if (PODText.length() == 0) {
                            Toast.makeText(getActivity(), "POD Required.", Toast.LENGTH_SHORT).show();
                        } else if (!PODText.getText().toString().matches("[a-zA-Z ]+")) {
                            Toast.makeText(getActivity(), "POD can only contain letters", Toast.LENGTH_SHORT).show();

                        }
                        else if (setBolImage.getTag().equals("default") && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Toast.makeText(getActivity(), "BOL Required." , Toast.LENGTH_SHORT).show();

                        }
                        else {
                            // Only hides the keyboard before the send starts.
                            processpod();

                            sendtimestask.execute();
                        }

                        break;
                    case R.id.btnback:
                        backtoorders();
                        break;

                }
            }
        };
        // Gives press feedback and records pressedbutton; returning false lets the same touch
        // still reach the click listener.
        View.OnTouchListener ontouchlistener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(view.getId()){
                    case R.id.btnconfirm:
                        pressedbutton = confirmbutton;

                        break;

                    case R.id.btnatorigin:
                        pressedbutton = atoriginbutton;
                        break;

                    case R.id.btnpickedup:
                        pressedbutton = pickedupbutton;
                        break;

                    case R.id.btnatdest:
                        pressedbutton = atdestbutton;
                        break;

                    case R.id.btndelivered:
                        pressedbutton = deliveredbutton;
                        break;


                }
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A clickable step turns yellow on press and blue while the finger moves;
                        // a locked step shows a toast instead.
                        if(pressedbutton.isClickable()) {
                            view.setBackgroundColor(Color.YELLOW);
                        }
                        else {
                            Toast.makeText(getActivity(), "Disabled...", Toast.LENGTH_SHORT).show();

                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(pressedbutton.isClickable())
                            view.setBackgroundColor(Color.BLUE);
                        break;
                }
                return false;

            }
        };


        confirmbutton.setOnClickListener(listener);
        atoriginbutton.setOnClickListener(listener);
        pickedupbutton.setOnClickListener(listener);
        atdestbutton.setOnClickListener(listener);
        deliveredbutton.setOnClickListener(listener);
        back.setOnClickListener(listener);

        confirmbutton.setOnTouchListener(ontouchlistener);
        atoriginbutton.setOnTouchListener(ontouchlistener);
        pickedupbutton.setOnTouchListener(ontouchlistener);
        atdestbutton.setOnTouchListener(ontouchlistener);
        deliveredbutton.setOnTouchListener(ontouchlistener);



        return customview;
    }
    /**
     * Loading starts here, after onCreateView has bound the widgets that gettimestask fills, and
     * context is set first for the camera's FileProvider call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated( savedInstanceState);
        context = getActivity();
        new gettimestask().execute();

    }



    /**
     * Returns to the order list by swapping a new ordertabs into R.id.container; used by the back
     * button and after a successful Delivered send.
     */
    public void backtoorders()
    {
        ordertabs ofragment = new ordertabs();
        getFragmentManager().beginTransaction().replace(R.id.container, ofragment).commit();
    }

    /**
     * Closes the keyboard opened for the POD field; any error is reported as a toast.
     */
    public void processpod(){
        try {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(PODText.getWindowToken(), 0);

        }
        catch(Exception e){

            Toast.makeText(getActivity(), "Network Connection Unavailable", Toast.LENGTH_SHORT).show();

        }
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }



    /**
     * Creates an empty .jpg in the app's external pictures folder for the camera to fill;
     * createTempFile adds a random part after the timestamped prefix, so two captures in the same
     * second still get different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Points the camera at a FileProvider URI so it writes the full image there; if the file
     * cannot be created, no camera is started and the tap has no effect.
     */
    private void dispatchTakePictureIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            // Error occurred while creating the File
           String message =   e.getMessage();
        }
        if (photoFile != null) {
            photoURI = FileProvider.getUriForFile(context,
                    "com.example.android.fileprovider",
                    photoFile);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Broadcasts a media scan request for photoURI before the camera starts.
            galleryAddPic();
            // start camera activity
            startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
        }


    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        mediaScanIntent.setData(photoURI);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Posts one step to the server off the UI thread, choosing the call by pressedbutton;
     * onPostExecute then stamps the time and unlocks the next step. An AsyncTask runs only once,
     * so the listener builds a new one for each click.
     */
    private class sendtimestask extends AsyncTask <String, Integer, String>
    {
        ProgressDialog progress;
        String newstring;
        /**
         * Its connectionFailed flag is read in onPostExecute together with mConnectionFailed.
         */
        Apicall callapi = new Apicall();
        @Override
        protected void onPreExecute(){
            // Only this send's own failure counts, not an earlier load's or send's.
            mConnectionFailed = false;

            try {
                // The dialog is shown here on the UI thread and dismissed in onPostExecute.
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Sending Order Status...");
                progress.show();

            } catch(Exception e){}
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Pickup sends the BOL number, the original pieces and weight from the load, and
                // the confirmed pieces and weight as typed.
                if (pressedbutton == pickedupbutton)
                {

                    callapi.postOrderStatus(userid, orderid, orderStatus, null, BOLText.getText().toString(), originalPieces, originalWeight, confirmPiecesText.getText().toString(), confirmWeightText.getText().toString());

                }
                else if (pressedbutton == deliveredbutton){
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Below API 23 no picture is sent, only the Delivered status with the POD
                    // name.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        // Quality drops for larger pictures to keep the Base64 body small, and
                        // both dimensions must exceed the limits: 4000 high by 3000 wide gets 60,
                        // 3000 high by 1000 wide fails the width test and gets 80, and 1000 by 700
                        // gets 100.
                        if (bolBitmap.getHeight() > 2048 && bolBitmap.getWidth() > 1080) {
                            bolBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);

                        }
                        else if (bolBitmap.getHeight() > 1280 && bolBitmap.getWidth() > 720){
                            bolBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

                        }
                        else{
                            bolBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        }
                        byte[] imageBytes = baos.toByteArray();
                        // Base64.DEFAULT inserts line breaks in the output, and the string is
                        // posted exactly as encoded.
                        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                        // The picture goes first, then the status with the POD name; an exception
                        // in the picture post skips the status post.
                        callapi.postOrderStatusBol(pkid, orderid, driverID,encodedImage );
                    }
                    callapi.postOrderStatus(userid,orderid, orderStatus, PODText.getText().toString(), null, null, null, null, null );

                }
                else
                {
                    callapi.postOrderStatus(userid, orderid, orderStatus, null, null, null, null, null, null);
                }


            }
            catch(Exception e){
                // Any exception here marks the send as failed for onPostExecute.
                mConnectionFailed = true;

                Log.d("ERROR", "taborderupdates.doInBackground: " + e.getMessage());

            }

            return new String();
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try {

                // Either flag counts as failure; mConnectionFailed was reset when this send began.
                if (callapi.connectionFailed == true || mConnectionFailed == true) {
                    progress.dismiss();
                    Toast.makeText(getActivity(), "Connection Unavailable, Update Failed",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                    // Stamps the button with the device time of success in yyyy-MM-dd HH:mm:ss,
                    // which processbuttion parses again and shows as MM-dd-yyyy HH:mm.
                    Calendar c = Calendar.getInstance();
                    Date resultdate = c.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String newtime = sdf.format(resultdate);
                    processbuttion(statusLabel, newtime, pressedbutton);
                    Log.d("POST:", "taborderupdates.onPostExecute: " + callapi.errorStr);

                // The next step opens only once this one is sent.
                if (pressedbutton == confirmbutton) {
                    atoriginbutton.setClickable(true);
                    atoriginbutton.setBackgroundColor(Color.GREEN);
                }
                else if (pressedbutton == atoriginbutton) {
                    // Opening pickup also shows and enables the BOL and confirm inputs.
                    BOLText.setEnabled(true);
                    confirmWeightText.setVisibility(View.VISIBLE);
                    confirmPiecesText.setVisibility(View.VISIBLE);
                    confirmLabel.setVisibility(View.VISIBLE);
                    cPiecesLabel.setVisibility(View.VISIBLE);
                    cWeightLabel.setVisibility(View.VISIBLE);
                    confirmPiecesText.setEnabled(true);
                    confirmWeightText.setEnabled(true);
                    pickedupbutton.setClickable(true);
                    pickedupbutton.setBackgroundColor(Color.GREEN);
                }
                else if (pressedbutton == pickedupbutton) {
                    atdestbutton.setClickable(true);
                    atdestbutton.setBackgroundColor(Color.GREEN);
                }
                else if (pressedbutton == atdestbutton) {
                    // Opening Delivered also enables POD and, from API 23, the picture buttons.
                    deliveredbutton.setClickable(true);
                    deliveredbutton.setBackgroundColor(Color.GREEN);
                    PODText.setEnabled(true);
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        bolImage.setEnabled(true);
                        btnChooseBOL.setEnabled(true);
                    }
                }
                else if(pressedbutton == deliveredbutton)
                    backtoorders();
            }
            catch(Exception e)
            {
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                Log.d("ERROR:", "taborderupdates.onPostExecute: " + e.getMessage());
            }
            // Reached after success or after a caught exception; the early failure return
            // dismisses the dialog itself.
            progress.dismiss();

        }
    }
    /**
     * Runs once after the load. processbuttionpageload has left pending steps clickable and
     * recorded ones locked, and this walks the steps in order so each clickable step locks every
     * later one, leaving the earliest pending step open. Example: only Confirmed recorded, so
     * confirm is locked, At Origin turns green and the three later steps become unclickable, which
     * makes the remaining if blocks skip.
     */
    public void buttonclickable(){
        if(confirmbutton.isClickable()){
            confirmbutton.setBackgroundColor(Color.GREEN);
            atoriginbutton.setClickable(false);
            pickedupbutton.setClickable(false);
            atdestbutton.setClickable(false);
            deliveredbutton.setClickable(false);
        }
        if(atoriginbutton.isClickable()) {
            atoriginbutton.setBackgroundColor(Color.GREEN);
            pickedupbutton.setClickable(false);
            atdestbutton.setClickable(false);
            deliveredbutton.setClickable(false);
        }
        // An open pickup step needs the BOL and confirm inputs, so they are shown and enabled here
        // too.
        if(pickedupbutton.isClickable()){
            pickedupbutton.setBackgroundColor(Color.GREEN);
            BOLText.setEnabled(true);
            confirmLabel.setVisibility(View.VISIBLE);
            confirmPiecesText.setVisibility(View.VISIBLE);
            confirmPiecesText.setEnabled(true);
            confirmWeightText.setVisibility(View.VISIBLE);
            cPiecesLabel.setVisibility(View.VISIBLE);
            cWeightLabel.setVisibility(View.VISIBLE);
            confirmWeightText.setEnabled(true);
            atdestbutton.setClickable(false);
            deliveredbutton.setClickable(false);
        }
        if(atdestbutton.isClickable()) {
            atdestbutton.setBackgroundColor(Color.GREEN);

            deliveredbutton.setClickable(false);
        }
        // An open Delivered step is painted blue and enables POD and both picture buttons.
        if(deliveredbutton.isClickable()) {
            deliveredbutton.setBackgroundColor(Color.BLUE);
            PODText.setEnabled(true);
            bolImage.setEnabled(true);
            btnChooseBOL.setEnabled(true);
        }
    }



    /**
     * Fetches the order's step times, BOL and original pieces and weight in a single call and
     * fills the screen with them.
     */
    private class gettimestask extends AsyncTask <String, Integer, String>
    {
        ProgressDialog progress;
        String confirm;
        String atorigin;
        String pickedup;
        String atdest;
        String delivered;
        String bol;

        @Override
        protected void onPreExecute(){


            try {
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Getting Order Status...");
                progress.show();

            } catch(Exception e){
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                    Apicall getorder = new Apicall();
                    // The request path is built from userid and orderid read in onCreateView.
                    getorder.getOrders("https://api.tracking.example:225/OrderStatus/" + userid + "/" + orderid);
                    // getString on a JSON null returns the text "null", which
                    // processbuttionpageload treats as a step not yet recorded.
                    jObject = new JSONObject(getorder.ordersStr);
                    confirm = jObject.getString("Confirmed");
                    atorigin = jObject.getString("AtOrigin");
                    pickedup = jObject.getString("PickedUp");
                    atdest = jObject.getString("AtDestination");
                    delivered = jObject.getString("Delivered");
                    bol = jObject.getString("BOL");
                    // getInt throws if a value is missing or not numeric; the catch then marks the
                    // load failed, and fields read before the failure keep their values.
                    originalPieces = jObject.getInt("OriginalPieces");
                    originalWeight = jObject.getInt("OriginalWeight");

            }
            catch(Exception e){
                mConnectionFailed = true;
                Log.d("ERROR:", "taborderupdates.doInBackground: " + e.getMessage());
            }
            return new String();
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try {
                // After a failed load the rest still runs on whatever fields were set; the catch
                // below then skips its generic toast, because the connection toast was already
                // shown.
                if (mConnectionFailed == true) {
                    Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
                }
                // The labels must match statusLabel in the click listener so loaded and
                // freshly sent steps read the same.
                processbuttionpageload("Confirmed: ", confirm, confirmbutton);
                processbuttionpageload("At Origin: ", atorigin, atoriginbutton);
                processbuttionpageload("Picked Up: ", pickedup, pickedupbutton);
                processbuttionpageload("At Destination: ", atdest, atdestbutton);
                processbuttionpageload("Delivered: ", delivered, deliveredbutton);
                buttonclickable();
                BOLText.setText(bol);
                originalPiecesText.setText(originalPieces.toString());
                originalWeightText.setText(originalWeight.toString());

            }
            catch(Exception e)
            {
                if (mConnectionFailed == false){
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                }
                Log.d("ERROR", "taborderupdates.gettimetask.onPostExecute: " + e.getMessage());
            }
            progress.dismiss();
        }
    }




    /**
     * Shows one loaded step. The text "null" keeps the button clickable; any other value has its T
     * separator replaced by a space, is parsed as yyyy-MM-dd HH:mm:ss (parse ignores trailing text
     * such as fractional seconds) and is shown as MM-dd-yyyy HH:mm on a locked dark-gray button. A
     * parse failure leaves only the label.
     */
    public void processbuttionpageload(String DriverStatus, String time, Button process){
        if("null".equals(time)){
            process.setClickable(true);
        }
        else{

            try {
                time = time.replace("T", " ");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = formatter.parse(time);
                formattedTime = new SimpleDateFormat("MM-dd-yyyy HH:mm").format(date.getTime());
            }catch(Exception e){
                formattedTime = "";
                Log.d("ERROR", "taborderupdates.processbuttionpageload: " + e.getMessage());
            }

            process.setClickable(false);
            process.setText(DriverStatus + formattedTime);
            process.setBackgroundColor(Color.DKGRAY);
            process.setTextColor(Color.WHITE);

        }

    }
    /**
     * Stamps a step that was just sent; its only caller passes the formatted device time, so the
     * else branch runs. A parse failure shows the exception as a toast and reuses whatever
     * formattedTime already held.
     */
    public void processbuttion(String DriverStatus, String time, Button process){
        if(time == "null"){
            process.setClickable(true);
        }
        else{
            SimpleDateFormat formatter;
            Date date;
            try {
                time = time.replace("T", " ");
               formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = formatter.parse(time);
                formattedTime = new SimpleDateFormat("MM-dd-yyyy HH:mm").format(date.getTime());
            }catch(Exception e){
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();

            }

            process.setClickable(false);
            process.setText(DriverStatus + formattedTime);
            process.setBackgroundColor(Color.DKGRAY);
            process.setTextColor(Color.WHITE);

        }

    }

}
