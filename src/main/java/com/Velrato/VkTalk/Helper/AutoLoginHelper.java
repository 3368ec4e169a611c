/*
 * Restores a session from a saved access token and user id by fetching the user's profile, and
 * reports the outcome to subscribed observers. Observers get AUTH_BEGIN, then AUTH_COMPLETED on
 * success. On failure they get AUTH_FAILED_AUTO and the token is cleared, but only when no profile
 * was already loaded.
 */
package com.Velrato.VkTalk.Helper;

import android.content.Context;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Patterns.BaseSubject;
import com.Velrato.VkTalk.Patterns.IObserver;
import com.Velrato.VkTalk.Patterns.Messages;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Method.UsersGet;

import java.util.ArrayList;

public class AutoLoginHelper {
    /**
     * Passed to UsersGet, so it must be set before tryAutoLogin.
     */
    public Context context;
    public final BaseSubject subject = new BaseSubject();

    public AutoLoginHelper subscribe(IObserver observer) {
        subject.addObserver(observer);
        return this;
    }

    public void tryAutoLogin(){
        String token=SettingsService.getAccessToken();
        String uids=SettingsService.getUserId();
        // If either value is empty, no request is made and observers receive nothing.
        if (token.length()!=0 && uids.length()!=0) {
            //если данные есть отображаем иконку с анимацией и попробуем получить данные пользователя
            subject.notifyObservers(Messages.AUTH_BEGIN);

            new UsersGet(context, uids, "userId, first_name, last_name, nickname, sex, bdate, photo, photo_medium, photo_big, online")
                    .setCallback(new UsersGet.Callback() {
                        @Override
                        public void success(ArrayList<UserProfileParcelable> result) {

                            // Observers are notified before the profile is stored in
                            // ApplicationData.
                            subject.notifyObservers(Messages.AUTH_COMPLETED);
                            ApplicationData.getInstance().setMyUserInfo(result.get(0));
                        }

                        @Override
                        public void fail(int errorCode, String errorMessage) {
                            // When a profile is already loaded, a failed request is ignored and
                            // the token is kept.
                            if (ApplicationData.getInstance().getMyUserInfo() == null)
                            {
                                subject.notifyObservers(Messages.AUTH_FAILED_AUTO);

                                SettingsService.setAccessToken("");
                                ApplicationData.getInstance().setMyUserInfo(null);
                            }
                        }
                    }).execAsync();
        }
    }
}
