/*
 * Sign-up form with phone, first-name and last-name fields, each showing a status icon as the user
 * types. Name fields are checked locally against a pattern, while the phone is checked on the
 * server with AuthCheckPhone once it reaches eight characters. The three watchers set the validity
 * flags, which the Register button reads. With all three true, it calls AuthSignUp and on success
 * opens ConfirmRegistrationActivity with the returned sid and the entered values; otherwise it
 * marks each invalid field with the error icon.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.Velrato.VkTalk.UI.ConfirmRegistration.ConfirmRegistrationActivity;
import com.Velrato.VkTalk.VkApi.Method.AuthCheckPhone;
import com.Velrato.VkTalk.VkApi.Method.AuthSignUp;

import java.util.regex.Pattern;

public class RegistrationActivity extends Activity{
	
	/**
	 * Whole-string match of two or more word characters: Jo passes, J fails, and Jo Ann fails
	 * because of the space.
	 */
	private final Pattern namePattern = Pattern.compile("\\w\\w\\w*");
	/**
	 * Validity flags written by the text watchers and read by the Register button; all start
	 * false, so an untouched form cannot be submitted.
	 */
	private boolean isPhone = false;
	private boolean isFirstName = false;
	private boolean isLastName = false;
	
	/**
	 * Status icons are kept as fields because watchers and async callbacks update them after
	 * initUI returns.
	 */
	private ImageView phoneImage;
	private ImageView nameImage;
	private ImageView lastNameImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_layout);
		initLayout();
	}
	
	private void initLayout() {
		initUI();
	}
	
	private void initUI() {
		final EditText phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
		final EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
		final EditText surnameEditText = (EditText) findViewById(R.id.surnameEditText);
		phoneImage = (ImageView) findViewById(R.id.phoneIcon);
		nameImage = (ImageView) findViewById(R.id.firstNameIcon);
		lastNameImage = (ImageView) findViewById(R.id.lastNameIcon);
		final ImageView backToAuthorizationActivityButton = (ImageView) findViewById(R.id.backToAuthorizationActivityImageView);
		backToAuthorizationActivityButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{
				RegistrationActivity.this.finish();				
			}
		});
		final Button registerButton = (Button)findViewById(R.id.registerButton);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (isPhone && isFirstName && isLastName) {
					final String phone = phoneNumberEditText.getText().toString();
					final String firstName = nameEditText.getText().toString();
					final String lastName = surnameEditText.getText().toString();
					// The values are read once and captured as finals, so the intent carries
					// exactly what was sent even if the fields change before the reply.
					AuthSignUp authSignUp = new AuthSignUp(phone, firstName, lastName, false, "", Constants.clientID, Constants.clientSecret);
					authSignUp.setCallback(new AuthSignUp.Callback(){					
						public void success(String sid) {
							Intent intent = new Intent(RegistrationActivity.this, ConfirmRegistrationActivity.class);
							intent.putExtra("sid", sid);
							intent.putExtra("phone", phone);
							intent.putExtra("firstName", firstName);
							intent.putExtra("lastName", lastName);
							RegistrationActivity.this.startActivity(intent);
							// Finishing after starting the confirmation screen removes this form
							// from the back stack.
							RegistrationActivity.this.finish();
						}
					
						public void fail(int error_code, String error_msg) {
							
						}
					});
					authSignUp.execAsync();					
				} else {
					// Each failed field gets the error image separately; this changes only the
					// image, not the icon's visibility.
					if (!isPhone) {
						phoneImage.setImageResource(R.drawable.auth_error);
					}
					if (!isFirstName) {
						nameImage.setImageResource(R.drawable.auth_error);
					}
					if (!isLastName) {
						lastNameImage.setImageResource(R.drawable.auth_error);
					}
				}
			}
		});		
		final TextWatcher phoneWatcher = new TextWatcher() {
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void afterTextChanged(final Editable s) {
				// Below eight characters no check runs and the icon is hidden; for example,
				// 1234567 is ignored while 12345678 triggers a server request.
				if (s.toString().length() < 8) {
					phoneImage.setVisibility(View.INVISIBLE);
					isPhone = false;
				} else {
					phoneImage.setVisibility(View.VISIBLE);
					// The loader drawable is cast to AnimationDrawable, so that resource must be
					// an animation list.
					phoneImage.setImageResource(R.drawable.vk_loader_grey3);
					AnimationDrawable animation = (AnimationDrawable) phoneImage.getDrawable();
					animation.start();
					// The phone counts as invalid while the check is pending, so Register cannot
					// pass on an earlier result.
					isPhone = false;
					// Every edit of eight characters or more starts a new request; a reply counts
					// only while the field still holds the number it checked.
					final String checkedPhone = s.toString();
					AuthCheckPhone authCheckPhone = new AuthCheckPhone(checkedPhone); 
					
					authCheckPhone.setCallback(new AuthCheckPhone.Callback(){

						public void success(String phone) {
							// Callbacks may arrive off the UI thread, so icon and flag updates are
							// posted to it.
							RegistrationActivity.this.runOnUiThread(new Runnable() {
						            public void run() {
						            	if (!checkedPhone.equals(phoneNumberEditText.getText().toString()))
						            		return;
						            	phoneImage.setImageResource(R.drawable.auth_ok);
										isPhone = true;
						            }
						        });
						}

						public void fail(int error_code, String error_msg) {
							RegistrationActivity.this.runOnUiThread(new Runnable() {
					            public void run() {
					            	if (!checkedPhone.equals(phoneNumberEditText.getText().toString()))
					            		return;
					            	phoneImage.setImageResource(R.drawable.auth_error);
									isPhone = false;
					            }
					        });
						}
						
					});	
					
					authCheckPhone.execAsync();	
				};
			}
		};
		final TextWatcher firstNameWatcher = new TextWatcher() {
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			public void afterTextChanged(final Editable s) {
				// An empty field hides the icon instead of showing an error.
				if (s.toString().length() < 1) {
					nameImage.setVisibility(View.INVISIBLE);
					isFirstName = false;
				} else {
					nameImage.setVisibility(View.VISIBLE);
					if (namePattern.matcher(s.toString()).matches()) {
						nameImage.setImageResource(R.drawable.auth_ok);
						isFirstName = true;
					} else {
						nameImage.setImageResource(R.drawable.auth_error);
						isFirstName = false;
					}
				}
			}
		};
		final TextWatcher lastNameWatcher = new TextWatcher() {
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			public void afterTextChanged(final Editable s) {
				// Same rules as the first-name watcher, writing isLastName and its own icon.
				if (s.toString().length() < 1) {
					lastNameImage.setVisibility(View.INVISIBLE);
					isLastName = false;
				} else {
					lastNameImage.setVisibility(View.VISIBLE);
					if (namePattern.matcher(s.toString()).matches()) {
						lastNameImage.setImageResource(R.drawable.auth_ok);
						isLastName = true;
					} else {
						lastNameImage.setImageResource(R.drawable.auth_error);
						isLastName = false;
					}
				}
			}
		};
		// Watchers are attached last, after every icon field they touch has been found.
		phoneNumberEditText.addTextChangedListener(phoneWatcher);
		nameEditText.addTextChangedListener(firstNameWatcher);
		surnameEditText.addTextChangedListener(lastNameWatcher);
		
		
	}
	
	

}
