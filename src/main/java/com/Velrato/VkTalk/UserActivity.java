/*
 * Shows one person's profile screen, with buttons that depend on the "type" extra of the launching
 * intent. A phone contact with no account gets invite and call buttons and a photo from the local
 * contacts provider. Every other type reads a UserProfileParcelable extra and wires the remove,
 * add, reject, message and call buttons to network requests or dial intents. Dialog and contacts
 * types first fetch friend status and phone numbers through UsersGetExecute. initView is the
 * shared last step: it loads the avatar, hides the progress frame and picks the final buttons.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.Velrato.VkTalk.Helper.ImageDownloader;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Contacts.ContactsRowAdapter;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogPaginationListAdapter;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.DataStructures.UserViewProfile;
import com.Velrato.VkTalk.VkApi.Method.FriendsAdd;
import com.Velrato.VkTalk.VkApi.Method.FriendsDelete;
import com.Velrato.VkTalk.VkApi.Method.UsersGet;
import com.Velrato.VkTalk.VkApi.Method.UsersGetExecute;

import java.util.ArrayList;

public class UserActivity extends Activity {
    /**
     * Launchers pass one of these as the "type" extra; onCreate and initView call equals on that
     * value, so the extra must be present.
     */
    public static final String FROM_DIALOG_TYPE = "fromDialog";
    public static final String FROM_CONTACTS_TYPE = "fromContacts";
    public static final String FROM_CONTACTS_NO_VK_TYPE = "fromContactsNoVk";
    public static final String FROM_SUGGESTIONS_TYPE = "fromSuggestions";
    public static final String FROM_SEARCH_TYPE = "fromSearch";
    public static final String FROM_REQUEST_TYPE = "fromRequest";
    /**
     * Read once in onCreate and read again by initView to choose the avatar source and the
     * buttons.
     */
    private String activityType;

    private UserProfileParcelable userProfile;
    private Button writeMessageButton;
    private TextView removeButton;
    private Button addButton;
    private FrameLayout progressBar;
    private Button callHomeButton;
    private Button callMobileButton;
    private Button callButton;
    private ImageDownloader mImageDownloader;
    /**
     * Set only by the UsersGetExecute callback, before it calls initView; initView reads it only
     * for the dialog and contacts types.
     */
    private boolean isFriends;
    /**
     * Stays null until the profile fetch; the call buttons that use it become visible only after
     * it is filled.
     */
    private String homeNumber;
    private String mobileNumber;
    /**
     * Filled for the no-account and contacts types; for the other types it stays null, which
     * initView checks.
     */
    private String phone;
    /**
     * Used only by the no-account branch, to find the contact's photo.
     */
    private long phoneUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity);
        mImageDownloader = new ImageDownloader(this);

        ImageView closeUserActivity = (ImageView) findViewById(R.id.closeUserActivity);
        closeUserActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserActivity.this.finish();
            }
        });

        final Intent intent = this.getIntent();
        activityType = intent.getStringExtra("type");

        // Shared by the no-account branch and the friend branch of initView. If no app handles
        // ACTION_CALL, the exception is swallowed and the tap does nothing.
        callButton = (Button) findViewById(R.id.callButton);
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        progressBar = (FrameLayout) findViewById(R.id.avatar_progress);
        // The frame stays visible until initView runs. If a fetch fails or returns no rows,
        // initView is never called and the spinner remains.
        progressBar.setVisibility(View.VISIBLE);

        if (activityType.equals(UserActivity.FROM_CONTACTS_NO_VK_TYPE)) {
            String contactName = intent.getStringExtra("contactName");
            // Long.decode accepts decimal, "0x" hex or leading-zero octal text, so "42" gives 42.
            // A null or non-numeric extra throws here.
            phoneUid = Long.decode(intent.getStringExtra("phoneUid"));
            phone = intent.getStringExtra("phone");


            TextView textView = (TextView) findViewById(R.id.backToDialogListTextView);
            textView.setText(contactName);

            final Button inviteButton = (Button) findViewById(R.id.inviteButton);
            inviteButton.setVisibility(View.VISIBLE);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        // Opens the messaging app with the invite text and the Play Store link
                        // prefilled, addressed to this contact's phone.
                        sendIntent.putExtra("sms_body", getString(R.string.invite) + " https://play.google.com/store/apps/details?id=com.Velrato.VkTalk");
                        sendIntent.setType("vnd.android-dir/mms-sms");
                        sendIntent.putExtra("address", phone);
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });

            callButton.setVisibility(View.VISIBLE);
            // Appends the number to whatever label the layout gives the button.
            callButton.setText(callButton.getText() + phone);

            TextView inviteMessage = (TextView) findViewById(R.id.inviteMessage);
            inviteMessage.setVisibility(View.VISIBLE);

            // An empty profile is enough, because initView takes this type's photo from phoneUid
            // rather than from the profile.
            initView(new UserProfileParcelable());
        } else {
            // Required for every type except no-account; its uid drives all friend requests and
            // its names fill the header.
            userProfile = intent.getParcelableExtra("userProfile");

            if (activityType.equals(UserActivity.FROM_CONTACTS_TYPE)) {
                phone = intent.getStringExtra("phone");
            }

            TextView textView = (TextView) findViewById(R.id.backToDialogListTextView);
            textView.setText(userProfile.firstName + " " + userProfile.lastName);

            removeButton = (TextView) findViewById(R.id.removeButton);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On success the screen closes. On failure nothing happens and the screen
                    // stays. Unlike reject, remove does not set the friends-updated flag.
                    FriendsDelete friendsDelete = (FriendsDelete) new FriendsDelete(userProfile.uid).setCallback(new FriendsDelete.Callback() {
                        @Override
                        public void success(String result) {
                            UserActivity.this.finish();
                        }

                        @Override
                        public void fail(int status, String message) {
                        }
                    });
                    friendsDelete.execAsync();
                }
            });

            addButton = (Button) findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FriendsAdd friendsAdd = (FriendsAdd) new FriendsAdd(userProfile.uid).setCallback(new FriendsAdd.Callback() {
                        @Override
                        public void success(String result) {
                            // The flag is set before finish, so it is already recorded by the time
                            // the screen closes.
                            SettingsService.setFriendsUpdated(true);
                            UserActivity.this.finish();
                        }

                        @Override
                        public void fail(int status, String message) {
                        }
                    });
                    friendsAdd.execAsync();
                }
            });

            writeMessageButton = (Button) findViewById(R.id.writeMessageButton);
            writeMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the shared static list held by DialogPaginationListAdapter before
                    // DialogActivity starts.
                    DialogPaginationListAdapter.list = null;

                    Intent intent = new Intent(UserActivity.this, DialogActivity.class);
                    ArrayList<UserProfileParcelable> data = new ArrayList<UserProfileParcelable>();
                    data.add(userProfile);
                    // The single profile goes in as a one-element list under the same
                    // "userProfile" key.
                    intent.putExtra("userProfile", data);
                    UserActivity.this.startActivity(intent);

                    // Finishing here means back from the conversation skips this screen.
                    UserActivity.this.finish();
                }
            });
            // Declared final so the click handler and the fetch callback below can both capture
            // it.
            final TextView rejectButton = (TextView) findViewById(R.id.rejectButton);

            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FriendsDelete friendsDelete = (FriendsDelete) new FriendsDelete(userProfile.uid).setCallback(new FriendsDelete.Callback() {
                        @Override
                        public void success(String result) {
                            SettingsService.setFriendsUpdated(true);
                            UserActivity.this.finish();
                        }

                        @Override
                        public void fail(int status, String message) {
                        }
                    });
                    friendsDelete.execAsync();
                }
            });

            callHomeButton = (Button) findViewById(R.id.callHomeButton);
            callHomeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + homeNumber));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });

            callMobileButton = (Button) findViewById(R.id.callMobileButton);
            callMobileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + mobileNumber));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });

            // These are the starting buttons for types that skip the live fetch. Suggestion and
            // search show add and message; request shows add and reject. Dialog and contacts wait
            // for the fetch.
            if (activityType.equals(UserActivity.FROM_SUGGESTIONS_TYPE) || activityType.equals(UserActivity.FROM_SEARCH_TYPE)) {
                addButton.setVisibility(View.VISIBLE);
                writeMessageButton.setVisibility(View.VISIBLE);
            } else if (activityType.equals(UserActivity.FROM_REQUEST_TYPE)) {
                addButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.VISIBLE);
            } else if (activityType.equals(UserActivity.FROM_DIALOG_TYPE)) {
            }
            // Dialog and contacts entries fetch the live profile with execAsync. The callback must
            // set isFriends, homeNumber and mobileNumber before calling initView, because initView
            // reads them to choose between the remove and call buttons or the add button.
            if (activityType.equals(UserActivity.FROM_DIALOG_TYPE) || activityType.equals(UserActivity.FROM_CONTACTS_TYPE)) {
                (new UsersGetExecute(this, userProfile.uid)).setCallback(new UsersGetExecute.Callback() {

                    @Override
                    public void success(final ArrayList<UserViewProfile> data) {
                        // The callback may arrive off the main thread, so all view changes are
                        // posted to the UI thread.
                        UserActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty result draws nothing and leaves the spinner showing.
                                if (data.size() != 0) {
                                    isFriends = data.get(0).isFriend;

                                    // Friends lose add and reject. Others get add. Reject is
                                    // hidden in both cases.
                                    if (isFriends) {
                                        addButton.setVisibility(View.GONE);
                                        rejectButton.setVisibility(View.GONE);
                                    } else {
                                        rejectButton.setVisibility(View.GONE);
                                        addButton.setVisibility(View.VISIBLE);
                                    }

                                    homeNumber = data.get(0).homePhone;
                                    // Strips parentheses, dashes and spaces, so "+1 (555)
                                    // 010-2000" becomes "+15550102000". homePhone must be
                                    // non-null, or replace throws.
                                    homeNumber = homeNumber.replace("(", "");
                                    homeNumber = homeNumber.replace("-", "");
                                    homeNumber = homeNumber.replace(")", "");
                                    homeNumber = homeNumber.replace(" ", "");

                                    mobileNumber = data.get(0).mobilePhone;
                                    // Cleaned the same way as the home number. mobilePhone must
                                    // also be non-null.
                                    mobileNumber = mobileNumber.replace("(", "");
                                    mobileNumber = mobileNumber.replace("-", "");
                                    mobileNumber = mobileNumber.replace(")", "");
                                    mobileNumber = mobileNumber.replace(" ", "");

                                    initView(data.get(0).profile);
                                }
                            }
                        });
                    }

                    @Override
                    public void fail(int status, String message) {
                    }

                }).execAsync();
            } else {
                // Denser screens draw the profile passed in. Density 1 or lower refetches it
                // through UsersGet and draws the first result.
                if (ApplicationData.getDisplayDensity() > 1) {
                    initView(userProfile);
                } else {
                    (new UsersGet(this, userProfile.uid)).setCallback(new UsersGet.Callback() {

                        @Override
                        public void success(final ArrayList<UserProfileParcelable> users) {
                            UserActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty list leaves the spinner visible and the avatar
                                    // hidden.
                                    if (users.size() > 0) {
                                        initView(users.get(0));
                                    }
                                }
                            });
                        }

                        @Override
                        public void fail(int errorCode, String errorMsg) {
                        }

                    }).execAsync();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPause, so the active flag is true only while this screen is in the
        // foreground.
        SettingsService.setAppActive(true);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the flag is already false when pausing continues.
        SettingsService.setAppActive(false);

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and consumes the key. Every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called once per screen, on the UI thread, after the fields it reads have been filled. It may
     * be called with an empty profile for the no-account type.
     */
    private void initView(UserProfileParcelable userProfileParcelable) {
        ImageView avatar = (ImageView) findViewById(R.id.avatar);

        if (activityType.equals(UserActivity.FROM_CONTACTS_NO_VK_TYPE)) {
            // Loads the contact's own photo by phoneUid. A null result falls back to the bundled
            // no-photo drawable.
            Bitmap bitmap = ContactsRowAdapter.loadContactPhoto(this.getContentResolver(), phoneUid);

            if (bitmap != null) {
                avatar.setImageBitmap(bitmap);
            } else {
                avatar.setImageResource(R.drawable.contact_nophoto);
            }

            avatar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            // The download runs on its own, so the spinner is hidden right away rather than when
            // the image arrives.
            mImageDownloader.download(userProfileParcelable.photo, avatar);
            avatar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // Only these two types depend on the fetched friend state. Other types keep the buttons
        // set in onCreate.
        if (activityType.equals(UserActivity.FROM_DIALOG_TYPE) || activityType.equals(FROM_CONTACTS_TYPE)) {
            writeMessageButton.setVisibility(View.VISIBLE);

            if (isFriends) {
                removeButton.setVisibility(View.VISIBLE);

                // Only numbers in international form are offered: "+15550102000" shows the button,
                // while "5550102000" or an empty string does not.
                if (!homeNumber.equals("") && homeNumber.startsWith("+")) {
                    callHomeButton.setVisibility(View.VISIBLE);
                    callHomeButton.setText(callHomeButton.getText() + homeNumber);
                }

                // Uses the same rule as the home number, applied to the cleaned mobile number.
                if (!mobileNumber.equals("") && mobileNumber.startsWith("+")) {
                    callMobileButton.setVisibility(View.VISIBLE);
                    callMobileButton.setText(callMobileButton.getText() + mobileNumber);
                }

                // phone is only passed in when opened from contacts
                if (phone != null && !phone.equals("") && phone.startsWith("+")) {
                    callButton.setVisibility(View.VISIBLE);
                    callButton.setText(callButton.getText() + phone);
                }
            } else {
                // Non-friends from a dialog or contacts can only be added, so remove and the call
                // buttons stay hidden.
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
