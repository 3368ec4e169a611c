/*
 * Shows one conversation, either with a single user or a group chat, and lets the user send text,
 * photos, a location and forwarded messages, and delete, restore or forward selected ones. Message
 * rows live in DialogPaginationListAdapter and its static list. The long-poll receivers registered
 * in onCreate feed new messages, deletions, read flags, typing and presence changes into that
 * adapter or into the header. Sending runs on a worker thread that uploads each queued photo
 * synchronously, then posts MessagesSend. The button handlers and attach helpers go through the
 * static dialogActivity reference, which is set in onCreate and cleared in onDestroy, and the
 * static attaches list is shared by every instance.
 */
package com.Velrato.VkTalk.UI.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Attach;
import com.Velrato.VkTalk.CreateChatActivity;
import com.Velrato.VkTalk.Helper.GoogleMapsHelper;
import com.Velrato.VkTalk.Helper.ImageDownloader;
import com.Velrato.VkTalk.Helper.ReceiverHelper;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.Services.LongPollBroadcasts;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.ChooseFriend.ChooseFriendActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UIBase.DynamicalListView;
import com.Velrato.VkTalk.UploaderService;
import com.Velrato.VkTalk.UserActivity;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;
import com.Velrato.VkTalk.VkApi.Method.MessagesDelete;
import com.Velrato.VkTalk.VkApi.Method.MessagesRestore;
import com.Velrato.VkTalk.VkApi.Method.MessagesSend;
import com.Velrato.VkTalk.VkApi.Method.PhotosGetMessagesUploadServer;
import com.Velrato.VkTalk.VkApi.Method.PhotosSaveMessagesPhoto;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class DialogActivity extends Activity {
    private UserProfileParcelable userProfile;
    /**
     * Points at the live instance from onCreate until onDestroy. The do* click handlers and the
     * attach helpers reach their fields through it, so they need onCreate to have finished with
     * profiles present.
     */
    public static DialogActivity dialogActivity = null;

    public UserProfileParcelable forwardedUserProfile;
    /**
     * Photos queued for the next message. The list is static, so the queue outlives one activity
     * instance. addAttach and removeAttach lock on it, and the send thread reads and clears it.
     */
    public static ArrayList<Attach> attaches = new ArrayList<Attach>();
    public ArrayList<Parcelable> userProfiles;
    public View attachBox;
    public View attachPopupBox;
    public View deleteResendLinearBox;
    /**
     * Location to send, as whole numbers from PickLocationActivity's result. 0 means none, and the
     * send path includes the location only when both values are non-zero.
     */
    public int messageLatitude;
    public int messageLongitude;
    public LinearLayout attachLinearLayout;
    public Button dialogAttachButton;
    /**
     * Messages the user has ticked in the list. doDelete and doForward build their id strings from
     * it, and doCancel and a successful delete empty it.
     */
    public final ArrayList<Message> checkedMessages = new ArrayList<Message>();
    /**
     * Copy of the adapter's list, taken just before a delete is applied, so doRecover can put the
     * removed rows back and restore them on the server.
     */
    public List<Message> oldListMessages = new ArrayList<Message>();
    /**
     * Gives each camera output file a random suffix, so every capture gets a new name.
     */
    public Random random = new Random();

    public DynamicalListView messagesList;
    private DialogPaginationListAdapter dialogPaginationListAdapter;
    /**
     * Absolute path the camera was asked to write to. The capture result carries no path, so
     * onActivityResult builds the Attach from this field.
     */
    public String fileName;

    /**
     * Comma-separated ids of messages to forward with the next send, read from the launching
     * intent. It is emptied once they go out.
     */
    public String mids;

    public ImageDownloader mImageDownloader;

    /**
     * Adds a message to the list only when the broadcast's uid is this dialog's uid and an adapter
     * exists. A missing uid extra reads as 0.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String messageId = intent.getStringExtra("messageId");
            int uid = intent.getIntExtra("uid", 0);
            if (userProfile.uid == uid && dialogPaginationListAdapter != null) {
                dialogPaginationListAdapter.addMessage(messageId);
            }
        }
    };

    /**
     * Removes the broadcast message id from the adapter on the UI thread, because the adapter
     * backs the list view.
     */
    private final BroadcastReceiver delete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String messageId = intent.getStringExtra("messageId");
            runOnUiThread(new Runnable() {
                public void run() {
                    if (dialogPaginationListAdapter != null) {
                        dialogPaginationListAdapter.deleteMessage(messageId);
                    }
                }
            });
        }
    };

    /**
     * Passes read-state changes to the adapter on the UI thread. A missing readState extra counts
     * as true.
     */
    private final BroadcastReceiver flagChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String messageId = intent.getStringExtra("messageId");
                    boolean readState = intent.getBooleanExtra("readState", true);
                    if (dialogPaginationListAdapter != null) {
                        dialogPaginationListAdapter.flagChanged(messageId, readState);
                    }
                }
            });
        }
    };

    private TextView dialogFooterTextView;
    private ProgressBar dialogFooterProgressBar;
    /**
     * Set when a typing broadcast arrives and reset once its UI step has run. The delayed clear in
     * dialogTypingReceiver does nothing if it finds this true.
     */
    private boolean typed = false;

    /**
     * Shows "name typing" in the list footer. In a one-to-one dialog the event must carry this
     * dialog's uid and isChat false. In a chat with more than one profile it must have isChat
     * true, and the name comes from the member whose uid matches. The uid arrives as a string
     * extra and is parsed with Integer.decode.
     */
    private final BroadcastReceiver dialogTypingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            typed = true;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean typingNotificationSet = true;
                    int uid = Integer.decode(intent.getStringExtra("uid"));
                    boolean isChat = intent.getBooleanExtra("isChat", false);
                    if (uid == userProfile.uid && userProfiles.size() == 1 && !isChat) {
                        dialogFooterTextView.setText(userProfile.firstName + " " + userProfile.lastName + " " + getString(R.string.dialog_typing));
                        dialogFooterProgressBar.setVisibility(View.VISIBLE);
                        typingNotificationSet = true;
                    } else if (userProfiles.size() > 1 && isChat) {
                        for (Parcelable parc : userProfiles) {
                            UserProfileParcelable userProfile = (UserProfileParcelable) parc;
                            if (userProfile.uid == uid) {
                                dialogFooterTextView.setText(userProfile.firstName + " " + userProfile.lastName + " " + getString(R.string.dialog_typing));
                                dialogFooterProgressBar.setVisibility(View.VISIBLE);
                                typingNotificationSet = true;
                                break;
                            }
                        }
                    }
                    if (typingNotificationSet) {
                        // The Handler is created on the UI thread here, so the check runs there
                        // 5000 ms later. It clears the footer only if typed is still false at that
                        // moment.
                        Handler handler = new Handler();
                        typed = false;
                        Runnable runnable;
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!typed)
                                    clearTypingNotification();
                            }
                        };
                        handler.postDelayed(runnable, 5000);
                    }
                }
            });
        }
    };

    private final BroadcastReceiver chatTypingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    };

    /**
     * Empties the footer text and hides its spinner. It posts to the UI thread, so the delayed
     * check can call it.
     */
    private void clearTypingNotification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogFooterTextView.setText("");
                dialogFooterProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Both presence receivers parse the uid string extra and pass 0 for offline or 1 for online to
     * setUserOnline, which ignores other users.
     */
    private final BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUserOnline(Integer.parseInt(intent.getStringExtra("uid")), 0);
                }
            });
        }
    };

    private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUserOnline(Integer.parseInt(intent.getStringExtra("uid")), 1);
                }
            });
        }
    };

    /**
     * True while this screen has launched one of its own follow-up screens, such as chat edit, a
     * profile, forward or a picker. In that case the next onPause keeps the adapter and the image
     * downloader. onPause resets the flag after each use.
     */
    private boolean dontDestroyOnExit = false;

    @Override
    public void onDestroy() {
        dialogActivity = null;
        // Each unregister has its own try block. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, as when onCreate
        // finished early without profiles, and one failure must not skip the rest.
        try {
            unregisterReceiver(offlineReceiver);
        } catch (Exception ignored) {
        }

        try {
            unregisterReceiver(onlineReceiver);
        } catch (Exception ignored) {
        }

        try {
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }

        try {
            unregisterReceiver(dialogTypingReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(chatTypingReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(delete);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(flagChanged);
        } catch (Exception ignored) {
        }
        if (dialogPaginationListAdapter != null)
            dialogPaginationListAdapter.unregisterAudioReceivers();

        // Tells any audio playback from this dialog to end. setPackage keeps the broadcast inside
        // this app.
        Intent intent = new Intent();
        intent.setAction(DialogPaginationListAdapter.AUDIO_END_BROADCAST_ACTION);
        intent.setPackage(getPackageName());
        ApplicationData.getInstance().getContext().sendBroadcast(intent);

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        mids = "";
        attachBox = findViewById(R.id.attachBox);
        attachPopupBox = findViewById(R.id.attachPopupBox);
        attachLinearLayout = (LinearLayout) findViewById(R.id.attachesLinearLayout);
        deleteResendLinearBox = findViewById(R.id.deleteResendLinearBox);
        messageLatitude = 0;
        messageLongitude = 0;

        // The profiles list is required: without it the screen closes before any view or receiver
        // is set up. Entry 0 is the dialog itself, a user or a chat, and any further entries are
        // chat members.
        userProfiles = getIntent().getParcelableArrayListExtra("userProfile");
        if (userProfiles == null) {
            finish();
        } else {
            userProfile = (UserProfileParcelable) userProfiles.get(0);
            // Buttons are wired before dialogActivity is published and the views are built.
            // initViews builds the adapter from userProfile, so userProfile must be assigned
            // first.
            initButtons();
            dialogActivity = this;
            initViews();
            IntentFilter intentFilter;
            intentFilter = new IntentFilter();
            intentFilter.addAction(LongPollBroadcasts.FRIEND_OFFLINE);
            ReceiverHelper.registerNotExported(this, offlineReceiver, intentFilter);
            intentFilter = new IntentFilter();
            intentFilter.addAction(LongPollBroadcasts.FRIEND_ONLINE);
            ReceiverHelper.registerNotExported(this, onlineReceiver, intentFilter);
            intentFilter = new IntentFilter();
            intentFilter.addAction(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST);
            ReceiverHelper.registerNotExported(this, receiver, intentFilter);
            intentFilter = new IntentFilter();
            intentFilter.addAction(LongPollBroadcasts.DELETE_MESSAGE);
            ReceiverHelper.registerNotExported(this, delete, intentFilter);
            intentFilter = new IntentFilter();
            intentFilter.addAction(LongPollBroadcasts.FLAG_CHANGED);
            ReceiverHelper.registerNotExported(this, flagChanged, intentFilter);
            intentFilter = new IntentFilter();
            intentFilter.addAction(LongPollBroadcasts.DIALOG_TYPING);
            ReceiverHelper.registerNotExported(this, dialogTypingReceiver, intentFilter);
            intentFilter = new IntentFilter();
            intentFilter.addAction(LongPollBroadcasts.CHAT_TYPING);
            ReceiverHelper.registerNotExported(this, chatTypingReceiver, intentFilter);

            // mids becomes null when the extra is absent. The send path checks for null before it
            // compares it with an empty string.
            try {
                mids = getIntent().getStringExtra("mids");
            } catch (Exception ignored) {

            }
            SettingsService.setDialogsListUpdatePending(true);
        }
    }

    private void initButtons() {
        ImageView backButton = (ImageView) findViewById(R.id.backToDialogListImageView);
        final EditText newMessageEditText = (EditText) findViewById(R.id.newMessageEditText);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialogAttachButton = (Button) findViewById(R.id.dialogAttachButton);

        // Sending runs off the UI thread because the photo uploads use execSync and a blocking
        // HTTP post. Every view change inside goes back through runOnUiThread.
        Button sendButton = (Button) findViewById(R.id.dialogNewMessageButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        final HashMap<String, String> params = new HashMap<String, String>();
                        final ArrayList<String> pids = new ArrayList<String>();
                        // Each photo gets its own upload server url, and the photos are uploaded
                        // one after another. Only non-empty photo ids are kept, so a failed upload
                        // leaves pids shorter than attaches.
                        for (final Attach attach : attaches) {
                            new PhotosGetMessagesUploadServer().setCallback(new PhotosGetMessagesUploadServer.Callback() {
                                @Override
                                public void success(String url) {
                                    String pid = executeMultipartPost(url, attach, false);
                                    if (pid.length() != 0)
                                        pids.add(pid);
                                }

                                @Override
                                public void fail(int errorCode, String errorMessage) {

                                }
                            }).execSync();
                        }
                        // A photo that could not be uploaded or saved stops the send; the text and
                        // the attachments stay for another try.
                        if (pids.size() != attaches.size()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DialogActivity.this, getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        // Builds the attachment value as photo<own uid>_<pid>, joined by commas.
                        // With own uid 42 and pids 10 and 11 it becomes photo42_10,photo42_11.
                        String attachments = "";
                        for (String pid : pids) {
                            if (attachments.length() > 0)
                                attachments += ",";
                            attachments += "photo" + ApplicationData.getInstance().getMyUserInfo().uid + "_" + pid;
                        }
                        if (attachments.length() != 0)
                            params.put("attachment", attachments);

                        if (messageLatitude != 0 && messageLongitude != 0) {
                            params.put("lat", String.valueOf(messageLatitude));
                            params.put("long", String.valueOf(messageLongitude));
                        }

                        // A profile with an empty last name is treated as a chat, so its uid goes
                        // out as chat_id instead of uid. initViews uses the same test to choose
                        // the chat layout.
                        if (userProfile.lastName.length() != 0) {
                            params.put("uid", String.valueOf(userProfile.uid));
                        } else
                            params.put("chat_id", String.valueOf(userProfile.uid));
                        String messageText = newMessageEditText.getText().toString();
                        // A message goes out if it has any content: text, a photo, a location or
                        // forwarded ids. Empty text with nothing else sends nothing.
                        if (messageText.length() != 0 || params.containsKey("attachment") || params.containsKey("lat")
                                || (mids != null && !mids.equals(""))) {
                            params.put("message", messageText);
                            try {
                                if (!mids.equals("")) {
                                    params.put("forward_messages", mids);
                                    mids = "";
                                }
                            } catch (Exception ex) {

                            }
                            // The queue and the location are cleared as soon as the request is
                            // built, and the views are refreshed on the UI thread, so the next tap
                            // starts from an empty form.
                            attaches.clear();
                            messageLatitude = messageLongitude = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAttaches();
                                }
                            });
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    newMessageEditText.setText("");
                                }
                            });

                            // A local copy of the outgoing message is listed at once: marked
                            // outgoing and read, dated now in Unix seconds, and sent from the own
                            // uid. Only the text is set on it, not the photos or the location.
                            final Message structure = new Message();
                            structure.setOut("1");
                            structure.setReadState("1");
                            structure.setDate(String.valueOf(new Date().getTime() / 1000));
                            structure.setUserId(String.valueOf(ApplicationData.getInstance().getMyUserInfo().uid));
                            structure.setBody(messageText);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialogPaginationListAdapter != null) {
                                        dialogPaginationListAdapter.addSentMessage(structure);
                                    }
                                }
                            });

                            // The request runs with execAsync. On success no further change is
                            // made, because the local copy is already in the list.
                            new MessagesSend(DialogActivity.this, params).setCallback(new MessagesSend.Callback() {
                                @Override
                                public void success(String list) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }

                                // A message that the server refuses is taken back from the list; one
                                // that found no network waits in the queue and goes out later.
                                @Override
                                public void fail(final int errorCode, String errorMessage) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (errorCode != VKRequest.ERROR_NOINTERNET && DialogPaginationListAdapter.list != null
                                                    && DialogPaginationListAdapter.list.remove(structure) && dialogPaginationListAdapter != null)
                                                dialogPaginationListAdapter.notifyDataSetChanged();
                                            Toast.makeText(DialogActivity.this, getString(errorCode == VKRequest.ERROR_NOINTERNET
                                                    ? R.string.login_failed_nointernet : R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                            }).execAsync();
                        }
                    }
                };
                thread.start();
            }
        });
    }

    // Uploads the attached photo and returns the saved photo id, or "" on failure
    public String executeMultipartPost(String url, Attach attach, boolean isProfile) {
        String result = "";
        try {
            // The preview file is decoded by UploaderService.decodeFile and re-encoded as JPEG at
            // quality 75. The bytes go into a part named photo under the attach file name, in a
            // BROWSER_COMPATIBLE multipart body.
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            Bitmap bitmap;
            bitmap = UploaderService.decodeFile(new File(attach.preview));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            byte[] data = bos.toByteArray();
            ByteArrayBody bab = new ByteArrayBody(data, attach.getFileName());
            reqEntity.addPart("photo", bab);

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(url);
            postRequest.setEntity(reqEntity);

            // The upload server's reply is read line by line, joined without line breaks, and
            // handed unchanged to PhotosSaveMessagesPhoto.
            HttpResponse response = httpClient.execute(postRequest);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String sResponse;
            while ((sResponse = in.readLine()) != null) {
                builder = builder.append(sResponse);
            }
            // execSync finishes before the next line, so the callback has filled res by then. If
            // the save failed, res stays empty, get(0) throws, and the catch block falls through
            // to the empty result.
            final ArrayList<String> res = new ArrayList<String>(1);
            new PhotosSaveMessagesPhoto(builder.toString()).setCallback(new PhotosSaveMessagesPhoto.Callback() {
                @Override
                public void success(String pid) {
                    res.add(pid);
                }

                @Override
                public void fail(int errorCode, String errorMessage) {

                }
            }).execSync();
            return res.get(0);
        } catch (Exception ex) {

        }
        return result;
    }


    @Override
    protected void onResume() {
        // Marks the app active and makes a fresh image downloader, since onPause may drop it. The
        // adapter is rebuilt only when onPause discarded it, and only if onCreate found a profile.
        SettingsService.setAppActive(true);
        mImageDownloader = new ImageDownloader(this);
        mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        if (dialogPaginationListAdapter == null && userProfile != null) {
            dialogPaginationListAdapter = new DialogPaginationListAdapter(this, userProfile);
            messagesList.setAdapter(dialogPaginationListAdapter);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        SettingsService.setAppActive(false);
        // Unless a follow-up screen of this dialog was launched, pending requests are cancelled,
        // audio receivers are dropped, and the shared static message list is set to null. The next
        // onResume then starts a new adapter.
        if (!dontDestroyOnExit) {
            mImageDownloader = null;
            if (dialogPaginationListAdapter != null) {
                dialogPaginationListAdapter.cancelRequests();
                dialogPaginationListAdapter.unregisterAudioReceivers();
            }
            dialogPaginationListAdapter = null;
            if (DialogPaginationListAdapter.list != null)
                DialogPaginationListAdapter.list = null;
        }
        // The flag covers a single pause, so it must be set again before each launch.
        dontDestroyOnExit = false;
        super.onPause();
    }

    private void setOnlineIndicator() {
        ImageView dialog_online = (ImageView) findViewById(R.id.dialog_online);
        // Online is stored as 1 or 0, and any value other than 1 hides the indicator.
        dialog_online.setVisibility(userProfile.online == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Presence events for other users are ignored. A match updates the stored profile and the
     * indicator.
     */
    private void setUserOnline(Integer uid, int online) {
        if (userProfile.uid == uid) {
            userProfile.online = online;
            setOnlineIndicator();
        }
    }

    private void initViews() {
        SettingsService.init(DialogActivity.this);
        if (mImageDownloader == null) {
            mImageDownloader = new ImageDownloader(this);
        }

        //init dialog messages list
        LayoutInflater inflater = getLayoutInflater();
        // The footer holds the typing text and the spinner used by dialogTypingReceiver and
        // clearTypingNotification.
        View footerView = inflater.inflate(R.layout.dialog_footer, null);
        dialogFooterTextView = (TextView) footerView.findViewById(R.id.dialogFooterTextView);
        dialogFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.dialogFooterProgressBar);
        messagesList = (DynamicalListView) findViewById(R.id.dialogMessagesListView);
        messagesList.setItemsCanFocus(false);
        messagesList.setClickable(false);
        messagesList.setFocusable(false);
        messagesList.setFocusableInTouchMode(false);
        messagesList.setScrollUp(true);
        messagesList.addDynamicFooterOrHeader(footerView);
        View loadingView = inflater.inflate(R.layout.loading_view, null);
        messagesList.setLoadingView(loadingView);
        // initViews creates the first adapter. onResume makes another one only after onPause has
        // dropped it.
        dialogPaginationListAdapter = new DialogPaginationListAdapter(this, userProfile);
        messagesList.setAdapter(dialogPaginationListAdapter);

        TextView backToDialogListTextView = (TextView) findViewById(R.id.backToDialogListTextView);
        backToDialogListTextView.setText(userProfile.firstName + " " + userProfile.lastName);

        dialogPaginationListAdapter.notifyMayHaveMorePages();

        ImageView avatarRight = (ImageView) findViewById(R.id.avatarRight);

        final Button chatEditButton = (Button) findViewById(R.id.chatEditButton);
        chatEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chat editor with every profile except entry 0, which is the chat
                // itself, and passes the chat's uid as chatId. With profiles [chat, A, B], users
                // is [A, B] and the button label shows 2.
                dontDestroyOnExit = true;
                Intent intentStart = new Intent(DialogActivity.this, CreateChatActivity.class);
                intentStart.putExtra("type", CreateChatActivity.EDIT_CHAT);
                ArrayList<UserProfileParcelable> users = new ArrayList<UserProfileParcelable>();
                boolean isFirst = true;
                for (Parcelable u : userProfiles) {
                    if (!isFirst)
                        users.add((UserProfileParcelable) u);
                    isFirst = false;
                }
                intentStart.putExtra("userProfiles", users);
                intentStart.putExtra("chatId", userProfile.uid);
                startActivity(intentStart);
            }
        });

        // A non-empty last name means a one-to-one dialog. The member count button is hidden, and
        // when a photo url is known the avatar is shown and opens the user's profile.
        if (userProfile.lastName.length() != 0) {
            chatEditButton.setVisibility(View.GONE);
            if (userProfile.photo != null) {
                mImageDownloader.download(userProfile.photo, avatarRight);
                avatarRight.setVisibility(View.VISIBLE);
                avatarRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dontDestroyOnExit = true;
                        Intent intentStart;
                        intentStart = new Intent(DialogActivity.this, UserActivity.class);
                        intentStart.putExtra("userProfile", userProfile);
                        intentStart.putExtra("type", UserActivity.FROM_DIALOG_TYPE);
                        startActivity(intentStart);
                    }
                });
            }
        } else {
            // For a chat the button shows the member count, which is the number of profiles minus
            // entry 0.
            chatEditButton.setVisibility(View.VISIBLE);
            avatarRight.setVisibility(View.GONE);
            chatEditButton.setText(String.valueOf(userProfiles.size() - 1));
        }

        setOnlineIndicator();
    }

    /**
     * Toggles the delete/forward bar with a fade: it is shown when it was GONE and hidden
     * otherwise. Because it is a toggle, callers must call it exactly when the bar should change
     * state.
     */
    public void checkedMessagesUpdateTop() {
        if (deleteResendLinearBox.getVisibility() == View.GONE) {
            showView(deleteResendLinearBox);
            deleteResendLinearBox.setVisibility(View.VISIBLE);
        } else {
            hideView(deleteResendLinearBox);
            deleteResendLinearBox.setVisibility(View.GONE);

        }
    }

    public void doRecover(View v) {
        // The messages that the last delete removed are restored on the server, one id a call.
        for (Message structure : dialogActivity.oldListMessages) {
            // Messages still in the list were not part of the delete and are skipped. Each missing
            // one is sent in its own MessagesRestore call.
            if (DialogPaginationListAdapter.list.contains(structure))
                continue;
            HashMap<String, String> params = new HashMap();
            params.put("mid", structure.getMessageId());
            new MessagesRestore(params).setCallback(new MessagesRestore.Callback() {
                @Override
                public void success(String response) {
                }

                @Override
                public void fail(int errorCode, String errorMessage) {
                }
            }).execAsync();
        }
        // The list is then replaced by the snapshot, the view is refreshed, and the snapshot is
        // emptied, so a second undo has nothing to bring back.
        DialogPaginationListAdapter.list = new ArrayList<Message>(dialogActivity.oldListMessages);
        Collections.copy(DialogPaginationListAdapter.list, dialogActivity.oldListMessages);
        dialogActivity.dialogPaginationListAdapter.notifyDataSetChanged();
        dialogActivity.oldListMessages.clear();

    }

    public void doDelete(View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The prompt shows the number of ticked messages in brackets, for example (3).
        alertDialogBuilder.setMessage(getString(R.string.dialog_delete_question) + "(" + dialogActivity.checkedMessages.size() + ")").setCancelable(true)
                .setPositiveButton(getString(R.string.settings_alert_dialog_positive_answer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Ids are joined with a comma after each one, then the last character is
                        // cut. For ids 5 and 7 this gives 5,7, and then 5,7.
                        String mids = "";
                        for (Message structure : dialogActivity.checkedMessages) {
                            mids += structure.getMessageId();
                            mids += ",";
                        }
                        mids = mids.substring(0, mids.length() - 1);
                        HashMap<String, String> params = new HashMap();
                        params.put("mids", mids);
                        new MessagesDelete(params).setCallback(new MessagesDelete.Callback() {
                            @Override
                            public void success(String response) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The snapshot for doRecover is taken and the rows are
                                        // removed only after the server accepts the delete. Then
                                        // the selection in this activity and in the adapter is
                                        // cleared, and the bar is toggled.
                                        dialogActivity.oldListMessages = new ArrayList<Message>(DialogPaginationListAdapter.list);
                                        Collections.copy(dialogActivity.oldListMessages, DialogPaginationListAdapter.list);
                                        for (Message structure : dialogActivity.checkedMessages) {
                                            DialogPaginationListAdapter.list.remove(structure);
                                            dialogActivity.dialogPaginationListAdapter.notifyDataSetChanged();
                                        }
                                        dialogActivity.checkedMessages.clear();
                                        dialogActivity.dialogPaginationListAdapter.checkedItems.clear();
                                        dialogActivity.dialogPaginationListAdapter.checkedLayouts.clear();
                                        checkedMessagesUpdateTop();
                                    }
                                });
                            }

                            @Override
                            public void fail(int errorCode, String errorMessage) {
                            }
                        }).execAsync();
                    }
                })
                .setNegativeButton(getString(R.string.settings_alert_dialog_negative_answer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    public void doForward(View v) {
        // Builds the same comma-joined id list as doDelete and hands it to ChooseFriendActivity in
        // SEND_FORWARD mode. dontDestroyOnExit keeps this dialog's list across the pause.
        String mids = "";
        for (Message m : dialogActivity.checkedMessages) {
            mids += m.getMessageId();
            mids += ",";
        }
        mids = mids.substring(0, mids.length() - 1);
        dontDestroyOnExit = true;
        Intent chooseFriend = new Intent(this, ChooseFriendActivity.class);
        chooseFriend.putExtra("mids", mids);
        chooseFriend.putExtra("type", ChooseFriendActivity.SEND_FORWARD);
        startActivity(chooseFriend);

    }

    public void doCancel(View v) {
        // Clears the ticks here and in the adapter and toggles the delete/forward bar.
        dialogActivity.checkedMessages.clear();
        dialogActivity.checkedMessagesUpdateTop();
        dialogActivity.dialogPaginationListAdapter.uncheckedAllMessages();
    }


    public void doAddAttach(View v) {
        // With photos queued, the button toggles the attachments strip. Otherwise it fades the
        // attach menu in or out, switching between VISIBLE and INVISIBLE.
        if (dialogActivity.attaches.size() != 0) {
            if (dialogActivity.attachBox.getVisibility() == View.GONE)
                dialogActivity.attachBox.setVisibility(View.VISIBLE);
            else dialogActivity.attachBox.setVisibility(View.GONE);
            return;
        }
        if (dialogActivity.attachPopupBox.getVisibility() == View.INVISIBLE) {
            showView(dialogActivity.attachPopupBox);
            dialogActivity.attachPopupBox.setVisibility(View.VISIBLE);
        } else {
            hideView(dialogActivity.attachPopupBox);
            dialogActivity.attachPopupBox.setVisibility(View.INVISIBLE);
        }
    }

    public void doAttachLocation(View v) {
        // The picked location comes back in onActivityResult under request code 102.
        dontDestroyOnExit = true;
        hideViewPermanent(attachPopupBox);
        Intent intentPickLocation = new Intent().setClass(this, PickLocationActivity.class);
        startActivityForResult(intentPickLocation, 102);

    }

    public void doAttachPhoto(View v) {
        try {
            dontDestroyOnExit = true;
            Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to this file in external storage, and request code 100 picks it up
            // in onActivityResult.
            File file = new File(Environment.getExternalStorageDirectory(), "attach_"+random.nextInt()+".png");
            dialogActivity.fileName = file.getAbsolutePath();
            imageIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
            startActivityForResult(imageIntent,100);
            hideViewPermanent(attachPopupBox);
        } catch (Exception e) {
            Log.e("VKChat", e.getMessage());
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    public void doAttachPhotoFromGallery(View v) {
        try {
            dontDestroyOnExit = true;
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            // Uses request code 101. The chooser lets the user pick any app that returns an image.
            dialogActivity.startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.dialog_choose_photo)), 101);
            hideView(dialogActivity.attachPopupBox);
            dialogActivity.attachPopupBox.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Log.e("VKChat", e.getMessage());
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    void showView(View activeLayoutBox) {
        // Attaches a 300 ms fade-in that slows toward its end. Callers change the visibility right
        // after this call.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(300);
        anim.setFillEnabled(false);
        activeLayoutBox.setAnimation(anim);
    }

    void hideView(View layoutBox) {
        // The matching 300 ms fade-out speeds up as it goes. Callers set INVISIBLE or GONE right
        // after.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(300);
        anim.setFillEnabled(false);
        layoutBox.setAnimation(anim);
    }

    /**
     * The Permanent helpers do nothing for null views and animate only when the visibility
     * actually changes, so repeated calls don't replay the fade. goneViewPermanent ends at GONE
     * and hideViewPermanent at INVISIBLE.
     */
    void showViewPermanent(View v) {
        if (v == null)
            return;
        if (v.getVisibility() != View.VISIBLE) {
            showView(v);
            v.setVisibility(View.VISIBLE);
        }
    }

    void goneViewPermanent(View v) {
        if (v == null)
            return;
        if (v.getVisibility() == View.VISIBLE) {
            hideView(v);
            v.setVisibility(View.GONE);
        }
    }

    void hideViewPermanent(View v) {
        if (v == null)
            return;
        if (v.getVisibility() == View.VISIBLE) {
            hideView(v);
            v.setVisibility(View.INVISIBLE);
        }
    }

    public String getRealPathFromURI(Uri contentUri) {
        // Reads the MediaStore DATA path column for the content uri. It returns null when the
        // query gives no cursor, no such column, or no rows.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0 || !cursor.moveToFirst())
            return null;
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.getString(column_index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Request codes are 100 for camera capture, 101 for a gallery pick and 102 for a location.
        // A cancelled result adds nothing, but the strip is still rebuilt below.
        if (resultCode == RESULT_OK)
            switch (requestCode){
                case 100:
                    dialogActivity.addAttach(new Attach(dialogActivity.fileName));
                    break;
                case 101:
                    // A picture without a file path (e.g. from a documents or cloud provider) is not
                    // attached, and the user is told so.
                    String path = getRealPathFromURI(imageReturnedIntent.getData());
                    if (path != null)
                        dialogActivity.addAttach(new Attach(path));
                    else
                        Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    // Coordinates come back as int extras. A missing one reads as 0, which means
                    // no location.
                    dialogActivity.messageLatitude = imageReturnedIntent.getIntExtra("location_lat", 0);
                    dialogActivity.messageLongitude = imageReturnedIntent.getIntExtra("location_lon", 0);
                    break;
            }
        dialogActivity.updateAttaches();
        // && binds before ||, so the box stays open when photos are queued or when both
        // coordinates are non-zero.
        if(dialogActivity.attachesCount() > 0 || messageLatitude != 0 && messageLongitude != 0){
            dialogActivity.attachBox.setVisibility(View.VISIBLE);
        }else{
            dialogActivity.attachBox.setVisibility(View.GONE);
        }

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Rebuilds the strip and opens the box when photos are queued.
     */
    private void initAttaches() {
        dialogActivity.updateAttaches();
        if(dialogActivity.attachesCount() > 0){
            dialogActivity.attachBox.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adds the photo under the list's lock, rebuilds the strip and opens the box.
     */
    private void addAttach(Attach attach){
        synchronized (dialogActivity.attaches){
            dialogActivity.attaches.add(attach);
            dialogActivity.updateAttaches();
            if(dialogActivity.attachesCount() > 0){
                dialogActivity.attachBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes the photo and rebuilds the strip. The box stays open while any photo remains and
     * closes when none do.
     */
    private void removeAttach(Attach attach){
        synchronized (dialogActivity.attaches){
            dialogActivity.attaches.remove(attach);
            dialogActivity.updateAttaches();
            if(dialogActivity.attachesCount() > 0){
                dialogActivity.attachBox.setVisibility(View.VISIBLE);
            }else{
                dialogActivity.attachBox.setVisibility(View.GONE);
            }
        }
    }

    private void updateAttaches(){
        // With no photo and no full location, the strip is reset to just the add-location tile and
        // the box is closed. Otherwise it is rebuilt in this order: a map tile for the location,
        // one tile per photo, the add-photo and add-from-gallery tiles, and the add-location tile
        // only when no location is set.
        if(dialogActivity.attachesCount() <= 0 && (messageLatitude == 0 || messageLongitude == 0)){
            dialogActivity.attachBox.setVisibility(View.GONE);
            dialogActivity.attachLinearLayout.removeAllViews();
            dialogActivity.getLayoutInflater().inflate(R.layout.attach_item_add_location,dialogActivity.attachLinearLayout);
        }else{
            // A set location swaps the attach button to the location icon. The check at the end
            // puts the plain icon back when both coordinates are zero.
            if(dialogActivity.messageLatitude != 0 && dialogActivity.messageLongitude != 0)
                dialogActivity.dialogAttachButton.setBackgroundResource(R.drawable.attach_location_big);
            dialogActivity.attachLinearLayout.removeAllViews();
            if(dialogActivity.messageLatitude != 0 && dialogActivity.messageLongitude != 0){
                View itemView = getLayoutInflater().inflate(R.layout.attach_item, null);
                ImageView imageView = (ImageView)itemView.findViewById(R.id.image);
                // The map preview is fetched for the coordinates at 100 dp square, the same size
                // as every tile.
                mImageDownloader.download(GoogleMapsHelper.buildUrl(messageLatitude,messageLongitude,getIntPadding(100.0),getIntPadding(100.0)),imageView);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(getIntPadding(100.0),getIntPadding(100.0)));
                dialogActivity.attachLinearLayout.addView(itemView);
                dialogActivity.attachBox.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.removeAttach).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The remove control on the location tile clears both coordinates and
                        // rebuilds the strip.
                        dialogActivity.messageLatitude = 0;
                        dialogActivity.messageLongitude = 0;
                        dialogActivity.updateAttaches();
                        if(dialogActivity.attachesCount() > 0){
                            dialogActivity.attachBox.setVisibility(View.VISIBLE);
                        }
                        dialogActivity.attachBox.setVisibility(View.GONE);
                    }
                });
            }
            for (final Attach attach : dialogActivity.attaches) {
                View itemView = getLayoutInflater().inflate(R.layout.attach_item, null);
                ImageView imageView = (ImageView)itemView.findViewById(R.id.image);
                imageView.setBackgroundResource(R.drawable.contact_nophoto);
                File imgFile = new File(attach.getFileName());
                if (imgFile.exists()) {
                    // First only the bounds are read, then the image is decoded downsampled to
                    // about the 100 dp tile size. A 3000×2000 photo at density 2 targets 200 px,
                    // which gives min(15, 10) = 10 as inSampleSize. An image smaller than the tile
                    // gives 0, which the decoder treats as 1.
                    int targetW = getIntPadding(100.0);
                    int targetH = getIntPadding(100.0);
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmOptions);
                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;
                    int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;
                    Bitmap scaledBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmOptions);
                    attach.setPreviewImage(scaledBitmap);
                    imageView.setImageBitmap(attach.getPreviewImage());
                }
                itemView.findViewById(R.id.removeAttach).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAttach(attach);
                    }
                });
                itemView.setLayoutParams(new LinearLayout.LayoutParams(getIntPadding(100.0),getIntPadding(100.0)));
                dialogActivity.attachLinearLayout.addView(itemView);
                dialogActivity.attachBox.setVisibility(View.VISIBLE);
            }
            dialogActivity.getLayoutInflater().inflate(R.layout.attach_item_add_photo,dialogActivity.attachLinearLayout);
            dialogActivity.getLayoutInflater().inflate(R.layout.attach_item_add_from_gallery,dialogActivity.attachLinearLayout);
            if(dialogActivity.messageLatitude == 0 && dialogActivity.messageLongitude == 0)
                dialogActivity.getLayoutInflater().inflate(R.layout.attach_item_add_location,dialogActivity.attachLinearLayout);
        }
        // Runs after either branch. With both coordinates zero, the attach button shows its normal
        // icon.
        if(messageLatitude == 0 && messageLongitude == 0){
            dialogActivity.dialogAttachButton.setBackgroundResource(R.drawable.dialog_attach_button);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 100 dp at density 1.5 gives 150.5,
     * which the cast turns into 150.
     */
    private int getIntPadding(double padding){
        final float scale = dialogActivity.getResources().getDisplayMetrics().density;
        return (int) (padding*scale + 0.5f);
    }

    /**
     * Counts queued photos only; the location is held separately in the coordinate fields.
     */
    private int attachesCount(){
        return dialogActivity.attaches.size();
    }
}
