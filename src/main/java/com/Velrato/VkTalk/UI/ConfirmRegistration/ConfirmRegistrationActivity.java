/*
 * Confirms a phone sign-up. It takes the session id, phone and names from the launching Intent,
 * checks the typed password, and sends the code together with the password to confirm the account.
 * It can also ask for the code again, by SMS or by call. The password watcher keeps isPassword in
 * step with the field, and the confirm button reads only that flag, so no other password check
 * happens when the user submits. Each resend stores the session id it gets back in sid, and the
 * next resend passes that id on.
 */
package com.Velrato.VkTalk.UI.ConfirmRegistration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Velrato.VkTalk.Constants;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.VkApi.Method.AuthConfirm;
import com.Velrato.VkTalk.VkApi.Method.AuthSignUp;

import java.util.Vector;

public class ConfirmRegistrationActivity extends Activity {

    /**
     * Set only by the password watcher: true once the password has at least six characters. The
     * confirm handler reads this flag instead of checking the text again.
     */
    private boolean isPassword = false;
    private EditText codeEditText;
    private EditText passwordEditText;
    private ImageView passwordImage;
    private ImageView codeImage;
    private Button confirmButton;
    private TextView requestButton;
    private TextView callButton;
    /**
     * Session id from the sign-up step. Each successful resend replaces it, so a later resend
     * always sends the newest one.
     */
    private String sid;
    private String phone;
    private String firstName;
    private String lastName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_registration_layout);

        Intent intent=getIntent();
        // The extras are read once here. Any that is absent comes back as null and is passed on as
        // is to the API calls.
        sid=intent.getStringExtra("sid");
        phone=intent.getStringExtra("phone");
        firstName=intent.getStringExtra("firstName");
        lastName=intent.getStringExtra("lastName");

        TextWatcher codeWatcher=new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
            }
        };

        TextWatcher watcher=new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                // An empty field hides the icon, 1 to 5 characters show the error icon, and 6 or
                // more show the ok icon. For example, "abc12" (5 characters) leaves isPassword
                // false, and "abc123" (6) sets it true.
                if (s.toString().length()<1) {
                    passwordImage.setVisibility(View.INVISIBLE);
                    isPassword=false;
                } else {
                    passwordImage.setVisibility(View.VISIBLE);
                    if (s.toString().length()>=6) {
                        passwordImage.setImageResource(R.drawable.auth_ok);
                        isPassword=true;
                    } else {
                        passwordImage.setImageResource(R.drawable.auth_error);
                        isPassword=false;
                    }
                }
            }

        };

        ImageView backToAuthorizationActivityButton = (ImageView) findViewById(R.id.backToAuthorizationActivityImageView);
        backToAuthorizationActivityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes this screen and returns to whatever started it.
                finish();
            }
        });

        codeEditText=(EditText)findViewById(R.id.codeEditText);
        codeEditText.addTextChangedListener(codeWatcher);
        passwordEditText=(EditText)findViewById(R.id.passwordEditText);
        passwordEditText.addTextChangedListener(watcher);
        passwordImage=(ImageView) findViewById(R.id.passwordIcon);
        codeImage=(ImageView) findViewById(R.id.codeIcon);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String code=codeEditText.getText().toString();
                String pass=passwordEditText.getText().toString();
                // A valid password and a non-empty code are both needed. With a valid password but
                // an empty code, the tap does nothing.
                if (isPassword && (code.length()>0)) {
                new AuthConfirm(phone,code,pass,Constants.clientID,Constants.clientSecret)
                        .setCallback(new AuthConfirm.Callback() {
                    public void success(Vector<String> data) {
                        // The screen closes only when the first element of the reply equals "1";
                        // any other value leaves it open.
                        String success=data.firstElement();
                        if (success.equals("1")) finish();
                    }
                    public void fail(int errorCode, String errorMessage) {
                    }
                }).execAsync();
                } else {
                    // Reached when the code is empty or the password is too short. Only the
                    // password case gets feedback: the error icon is forced on, even if the field
                    // was empty and the icon was hidden.
                    if (!isPassword) {
                        passwordImage.setVisibility(View.VISIBLE);
                        passwordImage.setImageResource(R.drawable.auth_error);
                    }
                }
            }
        });
        requestButton = (TextView) findViewById(R.id.requestButton);
        requestButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // false asks for the non-call variant; the call button passes true.
                requestCode(false);
            }
        });
        callButton = (TextView) findViewById(R.id.callButton);
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestCode(true);
            }
        });
    }

    /**
     * Repeats the sign-up request with the stored phone and names to get a new code. The callback
     * replaces sid with the id it returns.
     */
    private void requestCode(boolean call) {
        new AuthSignUp(phone,firstName,lastName,call,sid,Constants.clientID,Constants.clientSecret)
                .setCallback(new AuthSignUp.Callback() {
            public void success(String newSid) {
                sid=newSid;
            }
            public void fail(int errorCode, String errorMessage) {
            }
        }).execAsync();
    }
}
