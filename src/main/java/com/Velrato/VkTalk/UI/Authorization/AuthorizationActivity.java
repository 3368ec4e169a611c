/*
 * Shows a login form filled with the last saved login and password, and starts authorization in
 * one of two ways: automatically on each resume unless `cancelAutoLogin` is set, or when the login
 * button is clicked or Enter is pressed in the password field. Either way a helper is subscribed
 * to this activity and its subject is stored as `authorizationActor` before the attempt starts.
 * Progress then comes back through `update`, which opens a progress screen, shows a failure toast
 * or starts `MainActivity`. `onCreate` stores this activity as context, a new
 * `AppSharedPreferences` and the display density in the `ApplicationData` singleton before the UI
 * is built.
 */
package com.Velrato.VkTalk.UI.Authorization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Velrato.VkTalk.AppSharedPreferences;
import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.AsyncTasks.AuthorizationAsyncTask;
import com.Velrato.VkTalk.Helper.AutoLoginHelper;
import com.Velrato.VkTalk.Helper.DateHelper;
import com.Velrato.VkTalk.Helper.FontHelper;
import com.Velrato.VkTalk.Patterns.IObserver;
import com.Velrato.VkTalk.Patterns.Messages;
import com.Velrato.VkTalk.ProgressBarActivity;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.RegistrationActivity;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Main.MainActivity;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Login screen and observer of the authorization flow. It reacts only to the three event names
 * returned by getObserverTypes, and update compares against those same names, so both places
 * must change together.
 */
public class AuthorizationActivity extends Activity implements IObserver {

    /**
     * Bound in `initUI`. Their text is read on each login click, and whether each is empty decides
     * its icon in `updateImages`.
     */
    private EditText loginEditText;
    private EditText passwordEditText;
    private ImageView phoneImage, passImage;
    /**
     * Assigned only after the password key listener is set. That listener reads it just on a key
     * press, which comes after `initUI` has returned.
     */
    private Button loginButton;

    /**
     * Called when the activity is first created.
     * инициализация - внедрение в контекст класса приложения настроек сохранений,
     * подборки сведений и прочего, компоновка макета
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontHelper.Initialize(this);
        DateHelper.Initialize(this);

        setContentView(R.layout.authorization_layout);

        ApplicationData.getInstance().setContext(this);

        // A new preferences object is made on every `onCreate` and replaces the one held before.
        ApplicationData.getInstance().setAppSharedPreferences(new AppSharedPreferences(this));

        ApplicationData.getInstance().setDensity(getResources().getDisplayMetrics().density);

        initLayout();
    }

    private void initLayout() {
        initUI();
    }

    @Override
    protected void onResume() {
        // This screen reports the app as not active both when it resumes and when it pauses.
        SettingsService.setAppActive(false);

        // Each resume starts a new attempt, including a return from `MainActivity` or
        // registration, unless auto-login was cancelled.
        if (!ApplicationData.getInstance().cancelAutoLogin) {
            // The subscription and the actor assignment come before `tryAutoLogin`, so events
            // raised during the attempt reach `update`.
            AutoLoginHelper autoLoginHelper = new AutoLoginHelper().subscribe(this);
            autoLoginHelper.context = this;
            ApplicationData.getInstance().authorizationActor = autoLoginHelper.subject;
            autoLoginHelper.tryAutoLogin();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        SettingsService.setAppActive(false);

        super.onPause();
    }

    private void initUI() {
        phoneImage = (ImageView) findViewById(R.id.phoneBehindLogin);
        passImage = (ImageView) findViewById(R.id.passBehindPassword);

        loginEditText = (EditText) findViewById(R.id.loginEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        // One watcher serves both fields. Only `afterTextChanged` acts, refreshing both icons
        // whichever field changed.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateImages();
            }
        };

        loginEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        // The watchers are already attached here, so restoring saved text also updates the icons.
        // This relies on `phoneImage` and `passImage` having been found first.
        loginEditText.setText(SettingsService.getLastLogin());
        passwordEditText.setText(SettingsService.getLastPassword());

        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers a login and is consumed. Every other key is
                // left to the field's default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });

        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fields are read at click time and passed on unchanged, even when empty.
                String _login = loginEditText.getText().toString();
                String _password = passwordEditText.getText().toString();

                // The task is wired up the same way as auto-login: subscribed, given a context and
                // made the current actor before `execute`, so none of its events are missed.
                AuthorizationAsyncTask asyncTask = new AuthorizationAsyncTask().subscribe(AuthorizationActivity.this);
                asyncTask.context = AuthorizationActivity.this;
                ApplicationData.getInstance().authorizationActor = asyncTask.subject;
                asyncTask.execute(_login, _password);

            }
        });

        LinearLayout registrationLinearLayout = (LinearLayout) findViewById(R.id.registrationBox);
        registrationLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration opens on top of this screen without finishing it.
                startActivity(new Intent(AuthorizationActivity.this, RegistrationActivity.class));
            }
        });
    }

    /**
     * Example: login "a" with an empty password gives `phone_active` and `pass`.
     */
    private void updateImages(){

        if(loginEditText.getText().length() == 0){
            phoneImage.setImageResource(R.drawable.phone);
        }
        else{
            phoneImage.setImageResource(R.drawable.phone_active);
        }

        if(passwordEditText.getText().length() == 0){
            passImage.setImageResource(R.drawable.pass);
        }
        else{
            passImage.setImageResource(R.drawable.pass_active);
        }
    }

    @Override
    public void update(String s) {
        if (s.equals(Messages.AUTH_BEGIN)) {

            // Each `AUTH_BEGIN` starts another `ProgressBarActivity`, cross-faded in.
            startActivity(new Intent(this, ProgressBarActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (s.equals(Messages.AUTH_FAILED)) {
            // An error code of 9999 selects the no-internet message; any other code gets the
            // generic failure text, shown for the long duration.
            Toast.makeText(this,
                    getString(ApplicationData.getInstance().currentError == VKRequest.ERROR_NOINTERNET
                            ? R.string.login_failed_nointernet : R.string.login_failed), Toast.LENGTH_LONG).show();
        } else if (s.equals(Messages.AUTH_COMPLETED)) {
            // `MainActivity` starts with request code 1, and this activity stays beneath it.
            startActivityForResult(new Intent(AuthorizationActivity.this, MainActivity.class), 1);
        }
    }

    @Override
    public List<String> getObserverTypes() {
        return Arrays.asList(Messages.AUTH_BEGIN, Messages.AUTH_COMPLETED, Messages.AUTH_FAILED);
    }
}
