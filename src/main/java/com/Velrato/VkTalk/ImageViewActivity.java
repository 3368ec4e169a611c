/*
 * Full-screen WebView that loads the image URL passed in the photo_source extra, with zoom
 * controls, keeping followed links inside the view and closing on Back.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ImageViewActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view_activity);

		final WebView imageView = (WebView) findViewById(R.id.webViewBig);
		imageView.setWebViewClient(new HelloWebViewClient());
		
		try
		{
			// Failures while enabling zoom are ignored so the image still loads.
			imageView.getSettings().setBuiltInZoomControls(true);
		} catch (Exception e)
		{
		}		
		
		imageView.loadUrl(getIntent().getStringExtra("photo_source"));
	}

	private class HelloWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps followed links in this WebView instead
			// of handing them to another app.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

}
