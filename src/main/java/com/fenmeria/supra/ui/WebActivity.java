package com.fenmeria.supra.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fenmeria.ciceroutilslib.ConnectivityChecker;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;

/**
 * Shows one web page, given by the "url" extra, with an optional "title" extra.
 */
public class WebActivity extends ActionBarActivity
{
	private String url;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // With no usable url, no web view is created and the layout stays empty.
        url = "";
        
        //prepare data from intent
		Bundle extras = this.getIntent().getExtras();
        
        setContentView(R.layout.activity_test_details);
        
        //always show back arrow for web activity
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(extras != null) 
        {
        	url = extras.getString("url");
        	if ( url != null && !url.isEmpty())
        		createWebView();
        	
        	String title = extras.getString("title");
        	// If extras are null, neither branch runs and the activity keeps its default title.
        	if ( title != null && !title.isEmpty())
            	setTitle(title);
        	else //use just supra name
        		setTitle(getString(R.string.app_name));
        }
    }
	
	void createWebView()
	{
		ConnectivityChecker connCheck = new ConnectivityChecker(this, "data/data/com.fenmeria.supra/files/");
		// When offline, no web view is built. The error dialog finishes the activity when it is
		// dismissed.
		if ( connCheck.internetAvailable())
		{
			WebView webview = new WebView(this); 
			webview.getSettings().setLoadWithOverviewMode(false);
			webview.getSettings().setUseWideViewPort(false);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setBuiltInZoomControls(true);
			webview.setWebViewClient(new MyWebViewClient());
			webview.getSettings().setBuiltInZoomControls(true);
			// Used only for pages that declare no charset.
			webview.getSettings().setDefaultTextEncodingName("ISO-8859-1");
			webview.loadUrl(url);
			
			RelativeLayout.LayoutParams webViewRLLP = new RelativeLayout.LayoutParams(
			    ViewGroup.LayoutParams.MATCH_PARENT,
			    ViewGroup.LayoutParams.MATCH_PARENT);

			ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
			rootView.addView(webview, webViewRLLP);
		}
		else
		{
			showErrDialog();
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpTo(this, new Intent(this, AdvancedSettingsActivityNew.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@SuppressWarnings("deprecation")
	private void showErrDialog()
	{
    	InfoMessageObserver observer = new InfoMessageObserver()
    	{
    		@Override
    		public void OnDaClick(DialogInterface dialog, final int which) 
    		{
    			// Cancelling leads to OnDaDismiss, which closes the activity.
    			dialog.cancel();
    		}

    		@Override
    		public void OnDaDismiss(DialogInterface dialog) 
    		{
    			//there are two ways of getting here:  one is hitting the OK button and the other is touching outside dialog to cancel
    			dialog.cancel();
    			finish(); 
    		}
    	};

    	InfoMessage infoMessage = new InfoMessage(this, observer, R.string.app_name, R.string.notification_reg_no_network);
    	infoMessage.Show();
	}
	
private class MyWebViewClient extends WebViewClient 
{
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url) 
	  {
		  // Every link opens in this same WebView. Returning true keeps it out of an external
		  // browser.
		  view.loadUrl(url);
	      return true;
	  }
	}

}
