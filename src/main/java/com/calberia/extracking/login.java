/*
 * Runs the login screen for the tracking app. On creation it stores the app's private shared
 * preferences in ProjectEnvironment, makes sure the VolleyInstance singleton exists and asks for
 * location permission. It then either re-checks a saved login or stops the GPSTracker and
 * orderListener services. The nested loginFragment reads phone and driver id, saves them, calls
 * the ExTrackingAuthentication endpoint and, on a successful JSON reply, stores identity keys,
 * starts RefreshToken to subscribe to messaging topics and opens main. The activity, the fragment
 * and later launches share state only through preference keys such as "mobile_phone", "driver_id"
 * and "userLoggedInState".
 */
package com.calberia.extracking;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calberia.extracking.api.ProjectEnvironment;
import com.calberia.extracking.api.VolleyCallback;
import com.calberia.extracking.api.VolleyInstance;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class login extends Activity {


	/**
	 * Tag for the activity's own log lines, such as the logged-in state printed in onCreate.
	 */
	private static final String TAG = login.class.getSimpleName();

	// Shared preferences file name
	private static final String APP_SHARED_PREFS = "extracking_preferences";
	/**
	 * Assigned in onCreate from ProjectEnvironment, so verifyuser and the activity's newuser must
	 * not run before onCreate has set it.
	 */
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor editor;

	// JSON node keys
	private static final String TAG_DriverId = "DriverID";
	/**
	 * Only the activity's newuser reads the id through this constant; the fragment spells the same
	 * key out.
	 */
	private static final String TAG_ID = "ExTrackingId";
	/**
	 * verifyuser compares this value as the string "true", while both newuser methods read
	 * "Success" with getBoolean.
	 */
	private static final String TAG_Success = "Success";

	// GPS Service
	Intent gpsservice;

	// Activity and Context References.
	Context context = this;

	//EditText
	EditText mobilePhone;
	EditText driverIdEdit;

	// Variables
	String MobilePhone;
	/**
	 * Filled from preferences or from the server reply; the callbacks overwrite them in place.
	 */
	String DriverId;
	String Carrier;
	String operatorName;
	String Name;
	String classId;
	JSONObject jsonObj;
	JSONObject jObject;
	/**
	 * Request codes matched in onRequestPermissionsResult; only the location code is sent by
	 * checkLocationPermission.
	 */
	public static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 1;
	public static final int MY_PERMISSIONS_REQUEST_LOCATION = 2;
	/**
	 * Static so that the static loginFragment can set it; it only ever changes from false to true,
	 * when the location request is granted.
	 */
	static Boolean gpsPermissionRequestAccepted = false;
	ProgressDialog progress;

	/**
	 * Background task that first discards the Firebase instance id and then subscribes to "all"
	 * plus at most one role topic chosen by classId.
	 */
	public static class RefreshToken extends AsyncTask<Void, Void, Void> {

		Context mContext;
		String classId;

		RefreshToken(Context c, String classId){
			mContext = c;
			this.classId = classId;
		}

		/**
		 * With the empty classId, no role branch matches, so only the "all" subscription is
		 * requested.
		 */
		RefreshToken(Context c){
			mContext = c;
			this.classId = new String();
		}

		@Override
		protected Void doInBackground(Void... v){
			try {
				// deleteInstanceId blocks until it finishes, which is why this work runs in
				// doInBackground rather than on the UI thread.
				FirebaseInstanceId.getInstance().deleteInstanceId();
				// Subscription finishes asynchronously; the listener only logs the outcome, and a
				// failure is not retried.
				FirebaseMessaging.getInstance().subscribeToTopic("all")
						.addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								String msg = "Subsciption to Topic: \"all\", succeeded";
								if (!task.isSuccessful()) {
									msg = "Subsciption to Topic: all failed";
								}
								Log.d("RefreshToken", msg);

							}
						});
				// Maps classId "0" to "drivers", "999" to "agents" and "5" to "carriers"; any
				// other value, such as "3", gets only "all". A null classId throws here and lands
				// in the catch, after the "all" request was already made.
				if (classId.equals("0")){
					FirebaseMessaging.getInstance().subscribeToTopic("drivers")
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									String msg = "Subsciption to Topic: \"drivers\", succeeded";
									if (!task.isSuccessful()) {
										msg = "Subsciption to Topic: drivers failed";
									}
									Log.d("RefreshToken", msg);

								}
							});
				}
				else if (classId.equals("999")){
					FirebaseMessaging.getInstance().subscribeToTopic("agents")
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									String msg = "Subsciption to Topic: \"agents\", succeeded";
									if (!task.isSuccessful()) {
										msg = "Subsciption to Topic: agents failed";
									}
									Log.d("RefreshToken", msg);

								}
							});
				}
				else if (classId.equals("5")){
					FirebaseMessaging.getInstance().subscribeToTopic("carriers")
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									String msg = "Subsciption to Topic: \"carriers\", succeeded";
									if (!task.isSuccessful()) {
										msg = "Subsciption to Topic: carriers failed";
									}
									Log.d("RefreshToken", msg);

								}
							});
				}

			} catch (Exception e) {
				// Any failure is only printed; the task still returns null and onPostExecute does
				// nothing.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v){


		}

	}

	/**
	 * Read once in onCreate from "userLoggedInState", which the login callbacks set to true and
	 * verifyuser resets to false.
	 */
	private boolean isUserLoggedIn;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The fragment is added only on first creation; after recreation the FragmentManager
		// restores it, so adding again would stack a second form.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new loginFragment())
					.commit();
		}

		// Initiate an Instance of the Project Environment
		ProjectEnvironment.getProjectEnvironment().setSharedPreferences(getApplicationContext().getSharedPreferences(APP_SHARED_PREFS, MODE_PRIVATE));

		//Create a VolleyInstance
		if(VolleyInstance.getVolleyInstance() == null){
			// The one-argument call creates the singleton; the no-argument call returns it, or
			// null before creation.
			VolleyInstance.getVolleyInstance(context);
		}

		// Allow network calls on the main thread
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// The permission dialog is asynchronous, so the login check below goes ahead without
		// waiting for the user's answer.
		checkLocationPermission();

		sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

		// Returns default value of false if a value is not there
		isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
		Log.d(TAG, "onCreate: logged in:" + isUserLoggedIn);

		// This function changes to main activity and goes from there
		if (isUserLoggedIn){
			// Navigation to main happens later, inside the verifyuser callback, only if the server
			// confirms the saved credentials.
			verifyuser();
		} else {
			// Without a saved login, both background services are stopped so nothing keeps running
			// for a logged-out user.
			stopService(new Intent(this, GPSTracker.class));
			stopService(new Intent(this, orderListener.class));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//Create a VolleyInstance
		if(VolleyInstance.getVolleyInstance() == null){
			VolleyInstance.getVolleyInstance(getApplicationContext());
		}
	}

	public void checkLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The prompt appears only when both fine and coarse location are denied; having coarse
			// alone is enough to skip it.
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(login.this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION} , MY_PERMISSIONS_REQUEST_LOCATION);

				// After this point you wait for callback in onRequestPermissionsResult(int, String[], int[]) overriden method
			}
		}
	}

	public void verifyuser(){
		String url;
		try {
			// Get values from shared preferences
			MobilePhone = sharedPrefs.getString("mobile_phone", "mobile_phone");
			DriverId = sharedPrefs.getString("driver_id", "driver_id");
			sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
			DriverId = sharedPrefs.getString("driver_id", "");
			MobilePhone = sharedPrefs.getString("mobile_phone", "");

			// Example: base B, phone 5551234, driver 42 gives
			// B/ExTrackingAuthentication/5551234/42; empty values give
			// B/ExTrackingAuthentication//.
			url = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment() + "/ExTrackingAuthentication/" + MobilePhone + "/" + DriverId;
			Log.d("TEST", "getDriverAuthentication: URL: " + url);
			if(VolleyInstance.getVolleyInstance() == null){
				VolleyInstance.getVolleyInstance(context.getApplicationContext());
			}
			final VolleyCallback callback = new VolleyCallback() {
				@Override
				public void onGetSuccess(String result) {
					try {
						jsonObj = new JSONObject(result);
						// Sign in successful.. Moving to main screen
						if ("true".equals(jsonObj.getString(TAG_Success))) {
							Intent intent = new Intent(context, main.class);
							// Passes the launching intent's action on to main.
							intent.setAction(getIntent().getAction());
							startActivity(intent);
						} else {
							Toast.makeText(getApplicationContext(), "Error Logging In.", Toast.LENGTH_LONG).show();
							// Clearing the flag means the next launch shows the form instead of
							// re-verifying.
							editor = sharedPrefs.edit();
							editor.putBoolean("userLoggedInState", false);
							editor.commit();
						}
					} catch (Exception e){
						// JSON parse errors and missing keys also end here and are reported as a
						// network problem.
						Toast.makeText(context, "Network Connection Unavailable", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}

				@Override
				public void onPostSuccess(JSONObject jsonObject) {
				}
			};

			// The request is asynchronous; verifyuser returns at once and the result arrives in
			// onGetSuccess.
			VolleyInstance.getVolleyInstance().getString(callback, url);

		} catch (Exception e) {
			Toast.makeText(this,"Network Connection Unavailable", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * Relies on the MobilePhone and DriverId fields being set beforehand, since it saves them as
	 * they stand.
	 */
	public void newuser(){
		//Create a VolleyInstance
		if(VolleyInstance.getVolleyInstance() == null){
			VolleyInstance.getVolleyInstance(getApplicationContext());
		}
		try {
			// Save mobile phone number and driver id
			editor = sharedPrefs.edit();
			editor.putString("mobile_phone", MobilePhone);
			editor.putString("driver_id", DriverId);
			editor.commit();
			// Read the saved values back
			DriverId = sharedPrefs.getString("driver_id", "");
			MobilePhone = sharedPrefs.getString("mobile_phone", "");
			String url = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment() + "/ExTrackingAuthentication/" + MobilePhone + "/" + DriverId;

			final VolleyCallback callback = new VolleyCallback() {
				@Override
				public void onPostSuccess(JSONObject jsonObject) {
				}

				@Override
				public void onGetSuccess(String result) {
					try {
						jsonObj = new JSONObject(result);
						// Success, ExTrackingId and Name are required even on failure; if any is
						// missing, the catch shows "Connection Unavailable" instead of "Login
						// Failed".
						Boolean success = jsonObj.getBoolean("Success");
						String exTrackingId = jsonObj.getString(TAG_ID);
						Name = jsonObj.getString("Name");
						if (success) {
							DriverId = jsonObj.getString("DriverID");
							classId = jsonObj.getString("Class");

							editor = sharedPrefs.edit();
							editor.putString("class_id", classId);
							editor.putString("ex_id", exTrackingId);
							editor.putBoolean("userLoggedInState", true);
							editor.putString("DriverID", DriverId);
							editor.putString("Name", Name);
							// DriverID is stored a second time as the token id.
							editor.putString("driverToken_id", DriverId);
							editor.putBoolean("has", true);
							// ***** Storing DriverID as the driverToken_id *****
							editor.commit();
							//Subscribe to topics
							new RefreshToken(context, classId).execute();

							Intent intent = new Intent(context, main.class);
							startActivity(intent);

						} else {
							Toast.makeText(context, "Login Failed", Toast.LENGTH_LONG).show();

						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("ERROR", "login.newuser() " + e.getMessage());
						Toast.makeText(context, "Connection Unavailable", Toast.LENGTH_LONG).show();
					}
				}
			};
			//Execute the VolleyInstance call
			VolleyInstance.getVolleyInstance().getString(callback, url);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("ERROR", "login.newuser() " + e.getMessage());
			Toast.makeText(this, "Login Failed", Toast.LENGTH_LONG).show();
		}
	}



	/**
	 * Fragment holding the login form.
	 */
	public static class loginFragment extends Fragment {

		public loginFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.fragment_login, container, false);

			// Button onclick
			Button signinButton = (Button) rootView.findViewById(R.id.sign_in_button);
			// Acts on ACTION_UP and returns false, so the button still gets the touch events it
			// would normally handle.
			signinButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						// rootView is passed so that onClick's findViewById searches the whole
						// fragment layout, not just the button.
						onClick(rootView);
					}
					return false;
				}
			});
			return rootView;
		}

		public void onClick(View v) {
			Log.d(this.getClass().getSimpleName(), "onClick: called ");
			EditText mobilePhone = (EditText) v.findViewById(R.id.mobilephone);
			EditText driverIdEdit = (EditText) v.findViewById(R.id.driverid);

			// If either field is empty, nothing is saved or sent, and no message is shown.
			if (mobilePhone.length() > 0 && driverIdEdit.length() > 0) {
				String mobilePhoneNumber = mobilePhone.getText().toString();
				String DriverIdString = driverIdEdit.getText().toString();
				newuser(mobilePhoneNumber, DriverIdString);

			}
		}

		/**
		 * Works like the activity's newuser, but uses local variables only and also stores the
		 * AgentBid flag.
		 */
		public void newuser(String mobilePhoneNumber, String DriverIdString){
			//Create a VolleyInstance
			if(VolleyInstance.getVolleyInstance() == null){
				VolleyInstance.getVolleyInstance(getActivity().getApplicationContext());
			}
			try {
				// Save mobile phone number and driver id
				SharedPreferences sharedPrefs =  ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("mobile_phone", mobilePhoneNumber);
				editor.putString("driver_id", DriverIdString);
				// commit writes synchronously, so the reads that follow see the values just saved.
				editor.commit();
				// Read the saved values back
				String DriverId = sharedPrefs.getString("driver_id", "");
				String MobilePhone = sharedPrefs.getString("mobile_phone", "");

				String url = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment() + "/ExTrackingAuthentication/" + MobilePhone + "/" + DriverId;


				final VolleyCallback callback = new VolleyCallback() {
					@Override
					public void onPostSuccess(JSONObject jsonObject) {
					}

					@Override
					public void onGetSuccess(String result) {
						String classId = null;
						try {
							JSONObject jsonObj = new JSONObject(result);
							Boolean success = jsonObj.getBoolean("Success");
							String exTrackingId = jsonObj.getString("ExTrackingId");
							String Name = jsonObj.getString("Name");
							if (success) {
								String DriverId = jsonObj.getString("DriverID");
								classId = jsonObj.getString("Class");
								// AgentBid is required: a reply without it throws before anything
								// is stored, and the user sees "Connection Unavailable".
								Boolean AgentBid = jsonObj.getBoolean("AgentBid");

								SharedPreferences sharedPrefs =  ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
								SharedPreferences.Editor editor = sharedPrefs.edit();
								editor.putString("class_id", classId);
								editor.putString("ex_id", exTrackingId);
								editor.putBoolean("userLoggedInState", true);
								editor.putString("DriverID", DriverId);
								editor.putString("Name", Name);
								editor.putString("driverToken_id", DriverId);
								editor.putBoolean("has", true);
								// Stored under "BidSystem_AgentBid" for other screens to read.
								editor.putBoolean("BidSystem_AgentBid", AgentBid);
								// ***** Storing DriverID as the driverToken_id *****
								editor.commit();
								//Subscribe to topics
								new RefreshToken(getActivity().getApplicationContext(), classId).execute();


								// Built from the application context but started through the
								// fragment's own startActivity.
								Intent intent = new Intent(getActivity().getApplicationContext(), main.class);
								startActivity(intent);

							} else {
								// Toasts here use the context held by VolleyInstance rather than
								// the fragment's activity.
								Toast.makeText(VolleyInstance.mContext, "Login Failed", Toast.LENGTH_LONG).show();

							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("ERROR", "login.newuser() " + e.getMessage());
							Toast.makeText(VolleyInstance.mContext, "Connection Unavailable", Toast.LENGTH_LONG).show();
						}
					}
				};
				//Execute the VolleyInstance call
				VolleyInstance.getVolleyInstance().getString(callback, url);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("ERROR", "login.newuser() " + e.getMessage());
			}
		}


		/**
		 * Handles the responses to permission requests.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode,
											   String permissions[], int[] grantResults) {
			Log.d(this.getClass().getSimpleName(), "onRequestPermissionsResult:before switch-case Called");
			// Dispatches on the request code sent with requestPermissions; unknown codes fall
			// through and are ignored.
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_PHONE_STATE: {
					Log.d(this.getClass().getSimpleName(), "onRequestPermissionsResult: REUQEST_PHONE_STATE Called");
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Nothing to do once granted
					}
					return;
				}
				case MY_PERMISSIONS_REQUEST_LOCATION:{
					// An empty grantResults means the request was cancelled, and the flag stays
					// false.
					if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
						gpsPermissionRequestAccepted = true;
						Log.d(this.getClass().getSimpleName(), "onRequestPermissionsResult: " + gpsPermissionRequestAccepted.toString());
					}

				}
			}
		}


	}
}
