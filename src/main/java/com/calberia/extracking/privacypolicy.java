/*
 * Shows the hosted privacy policy page in privacyfragment's WebView; the outer activity's onCreate
 * only calls super, and the fragment is static so it can be created on its own.
 */
package com.calberia.extracking;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class privacypolicy extends Activity{

	
	private WebView webView;
	
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    }
	
	
	public static class privacyfragment extends Fragment
	{
	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.fragment_privacypolicy, container, false);
			WebView webView = (WebView)rootView.findViewById(R.id.webView1);
			WebSettings webSettings = webView.getSettings(); 
			// A WebView starts with JavaScript off, so without this the page's scripts would not
			// run.
			webSettings.setJavaScriptEnabled(true);
			webView.loadUrl("https://portal.parcel-service.example/PrivacyPolicy.aspx");
			
			return rootView;
		 }
	}
}
