/*
 * Previews an image file whose path arrives in the launching intent, and uploads it as the profile
 * photo. createIntent stores the path, onCreate reads it into the path field, and onResume decodes
 * a screen-sized preview from it. doUpload starts a chain of callbacks: a profile upload-server
 * request yields a URL, executeMultipartPost re-encodes the image as JPEG and posts it there, and
 * the server's reply goes to saveProfilePhoto. startUpload runs the same chain through the
 * messages upload server and ends in savePhotos.
 */
package com.Velrato.VkTalk.UI.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.Velrato.VkTalk.Attach;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.UploaderService;
import com.Velrato.VkTalk.VkApi.Method.PhotosGetMessagesUploadServer;
import com.Velrato.VkTalk.VkApi.Method.PhotosGetProfileUploadServer;
import com.Velrato.VkTalk.VkApi.Method.PhotosSaveMessagesPhoto;
import com.Velrato.VkTalk.VkApi.Method.PhotosSaveProfilePhoto;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChangePhotoActivity extends Activity
{
	public ImageView avatarPreview;
	/**
	 * Image path from the launching intent, set in onCreate and read by onResume and doUpload.
	 */
	public String path;
	/**
	 * Views whose heights onResume subtracts from the screen height before sizing the preview.
	 */
	public View frameBottomChangePhotoLayout,backToSettingsBox;
	
	public static Intent createIntent(Context ctx,String path) 
	{
		Intent intent = new Intent();
		intent.setClass(ctx,ChangePhotoActivity.class);
		
		// The key must match the one onCreate reads back.
		intent.putExtra("path", path);
		
		return intent;
	}
	
	/**
	 * The View parameter lets this serve as a layout onClick handler; finish runs as soon as
	 * uploadAvatar returns, and the rest of the upload goes on in the request callbacks.
	 */
	public void doUpload(View view)
	{
		runOnUiThread(new Runnable() 
		{
		      public void run() 
		      {
		    	  uploadAvatar(path);
		    	  finish();
		      }
		    });
		
	}
	public void uploadAvatar(String path) 
	{
		// The Attach supplies the file that is re-encoded (its preview field) and the file name
		// sent with it.
		Attach attach = new Attach(path);
		startUploadAvatar(attach);		
				
	}
	public void startUpload(final Attach attach)
	{	
		new PhotosGetMessagesUploadServer().setCallback(new PhotosGetMessagesUploadServer.Callback() {
			@Override
			public void success(String url) {				
				// false sends the server reply to savePhotos; startUploadAvatar passes true to
				// reach saveProfilePhoto instead.
				executeMultipartPost(url,attach,false);				
			}

			@Override
			public void fail(int errorCode, String errorMessage) {
			}
		}).execAsync();
	}
	public void startUploadAvatar(final Attach attach)
	{
		new PhotosGetProfileUploadServer().setCallback(new PhotosGetProfileUploadServer.Callback() {

			@Override
			public void success(String url) 
			{
				executeMultipartPost(url,attach,true);				
			}

			@Override
			public void fail(int errorCode, String errorMessage){}
		}).execAsync();
	}
	
	public void executeMultipartPost(String url,Attach attach,boolean isProfile) 
	 {
	        try 
	        {
	     
	            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	            
	            // Decoding and recompressing at JPEG quality 75 makes the upload a JPEG whatever
	            // the source format.
	            Bitmap bitmap = UploaderService.decodeFile(new File(attach.preview));
	            
	            
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();	            
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);	            
	            byte[] data = bos.toByteArray();
	            
	            ByteArrayBody bab = new ByteArrayBody(data,attach.getFileName());	 
	            // The image travels as the multipart part named photo.
	            entity.addPart("photo", bab);

	            HttpClient httpClient = new DefaultHttpClient();
	            HttpPost postRequest = new HttpPost(url);
	            postRequest.setEntity(entity);
	            HttpResponse response = httpClient.execute(postRequest);
	            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	            String sResponse;
	            StringBuilder s = new StringBuilder();

	            // readLine drops line breaks, so the reply is joined into one string before it is
	            // passed to the save request.
	            while ((sResponse = reader.readLine()) != null) 
	            {
	                s = s.append(sResponse);
	            }
	            if (isProfile)
	            	saveProfilePhoto(s.toString());
	            else
	            	savePhotos(s.toString());
	        } catch (Exception e) 
	        {
	        }
	}
	
	public void savePhotos(String jsonString)
	{
		
		new PhotosSaveMessagesPhoto(jsonString).setCallback(new PhotosSaveMessagesPhoto.Callback() {
			@Override
			public void success(String pid) {				
				
			}

			@Override
			public void fail(int errorCode, String errorMessage) {			
			}
		}).execAsync();
	}
	public void saveProfilePhoto(String jsonString)
	{		
		new PhotosSaveProfilePhoto(jsonString).setCallback(new PhotosSaveProfilePhoto.Callback() {
			@Override
			public void success(String pid) {				
				
			}

			@Override
			public void fail(int errorCode, String errorMessage) {			
			}
		}).execAsync();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_photo_activity);
		avatarPreview = (ImageView) findViewById(R.id.avatarPreview);
		
		path = getIntent().getStringExtra("path");
		frameBottomChangePhotoLayout = findViewById(R.id.frameBottomChangePhotoLayout);
		backToSettingsBox = findViewById(R.id.backToSettingsBox);
	}
	
		@Override
		protected void onResume()
		{
			// The preview area is the screen width by the screen height less both bars' heights.
			int targetW = getWindowManager().getDefaultDisplay().getWidth();
			int targetH = getWindowManager().getDefaultDisplay().getHeight()-frameBottomChangePhotoLayout.getHeight()-backToSettingsBox.getHeight();

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// This first pass reads only the image's size and allocates no pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;
			// Integer ratios, taking the smaller, keep the decoded image at least as large as the
			// area in one direction; e.g. 3264x2448 on 720x1100 gives 3264/720=4 and 2448/1100=2,
			// so factor 2. A photo smaller than the area gives 0, which the decoder treats as 1.
			int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
			
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			// Lets the system drop the bitmap's pixels under memory pressure and decode them again
			// when needed.
			bmOptions.inPurgeable = true;
			
			Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
			avatarPreview.setImageBitmap(bitmap);
			super.onResume();
		}
}
