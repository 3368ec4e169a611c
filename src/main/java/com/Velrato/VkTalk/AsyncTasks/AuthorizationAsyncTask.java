/*
 * Signs a user in with login and password as a background task and tells subscribed observers how
 * it went. Observers get AUTH_BEGIN before the work starts. They then get AUTH_COMPLETED or
 * AUTH_FAILED, chosen from the result code of the background step: 0 for success, 1 for failure.
 * The background step asks for a token by password grant and saves the returned token fields and
 * the credentials through SettingsService. It then starts a profile request that stores the
 * signed-in user's profile in ApplicationData. Any exception clears the saved credentials and
 * records an error code for the UI.
 */
package com.Velrato.VkTalk.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Constants;
import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.Patterns.BaseSubject;
import com.Velrato.VkTalk.Patterns.IObserver;
import com.Velrato.VkTalk.Patterns.Messages;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Method.UsersGet;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AuthorizationAsyncTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Passed to UsersGet, so it must be set before execute.
     */
    public Context context;
    public final BaseSubject subject = new BaseSubject();

    /**
     * Returns the task so that subscribing and executing can be chained; add observers before
     * execute, since onPreExecute sends the first message.
     */
    public AuthorizationAsyncTask subscribe(IObserver observer) {
        subject.addObserver(observer);
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        subject.notifyObservers(Messages.AUTH_BEGIN);
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            // params[0] is the login and params[1] the password; with fewer than two params this
            // throws, is caught, and ends in failure.
            String login = params[0];
            // A leading plus is dropped, so "+123" is sent and saved as "123".
            if (login.startsWith("+")) {
                login = login.substring(1);
            }
            String password = URLEncoder.encode(params[1]);

            HttpClient httpclient = new DefaultHttpClient();
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            HttpGet request = new HttpGet();
            // The host comes from the system property when it is set, else the default shown; the
            // login and password are URL-encoded into the query.
            request.setURI(new URI(System.getProperty(Constants.serverProperty, "https://oauth.vk.com") + "/token" + "?grant_type=password" + "&client_id=" + Constants.clientID + "&client_secret=" + Constants.clientSecret + "&username=" + URLEncoder.encode(login) + "&password=" + password + "&scope=nohttps,friends,photos,audio,video,docs,notes,pages,wall,groups,messages,notifications,stats,ads,offline"));
            // BasicResponseHandler returns the body for 2xx statuses and throws
            // HttpResponseException for others, which lands in the catch.
            String response = httpclient.execute(request, responseHandler);

            JSONObject jsonObject = new JSONObject(response);
            // tryGetString gives "" for a missing key, so an answer without a token still reaches
            // return 0, with empty values saved.
            SettingsService.setAccessToken(JSONHelper.tryGetString(jsonObject, "access_token"));
            SettingsService.setSecret(JSONHelper.tryGetString(jsonObject, "secret"));
            SettingsService.setExpiresIn(JSONHelper.tryGetString(jsonObject, "expires_in"));
            SettingsService.setUserId(JSONHelper.tryGetString(jsonObject, "user_id"));
            SettingsService.setLastLogin(login);
            // The raw password is saved here, not the URL-encoded one.
            SettingsService.setLastPassword(params[1]);

            new UsersGet(context, SettingsService.getUserId(), "userId, first_name, last_name, nickname, sex, bdate, photo, photo_medium, photo_big, online")
                    .setCallback(new UsersGet.Callback() {
                        @Override
                        public void success(ArrayList<UserProfileParcelable> result) {
                            ApplicationData.getInstance().setMyUserInfo(result.get(0));
                        }

                        @Override
                        public void fail(int errorCode, String errorMessage) {
                            ApplicationData.getInstance().setMyUserInfo(null);
                        }
                    }).execAsync();

            return 0;
        } catch (Exception ex) {
            // A request that got no answer selects the no-internet toast; any answer, the login-failed one.
            ApplicationData.getInstance().currentError = ex instanceof IOException && !(ex instanceof HttpResponseException) ? VKRequest.ERROR_NOINTERNET : 0;
            SettingsService.setLastLogin("");
            SettingsService.setLastPassword("");

            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Only 1 maps to failure; 0 maps to completed.
        subject.notifyObservers(result == 1 ? Messages.AUTH_FAILED : Messages.AUTH_COMPLETED);
    }
}
