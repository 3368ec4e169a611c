/*
 * Supplies the rows of one conversation screen. It loads the message history in pages of 20
 * through MessagesGetHistory and keeps the messages in a static newest-first list. Rows are drawn
 * in reverse order, so the oldest loaded message is at the top. reset loads the first page,
 * onNextPageRequested appends older pages after a two-second delay, and addSentMessage,
 * addMessage, flagChanged and deleteMessage patch the list as events arrive. Each row puts
 * incoming messages on the left and outgoing ones on the right, with views for forwarded messages
 * and attachments, and audio rows steer the player service through broadcasts that feed the seek
 * bar pressed last.
 */
package com.Velrato.VkTalk.UI.Dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.AudioPlayer.AudioPlayerService;
import com.Velrato.VkTalk.Helper.GoogleMapsHelper;
import com.Velrato.VkTalk.Helper.ImageDownloader;
import com.Velrato.VkTalk.Helper.ReceiverHelper;
import com.Velrato.VkTalk.ImageViewActivity;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.AudioAttachmentParcelable;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UIBase.CheckableLinearLayout;
import com.Velrato.VkTalk.UIBase.DynamicalListViewAdapter;
import com.Velrato.VkTalk.VideoPlayer.VideoPlayerActivity;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.AudioAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.DocumentAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.PhotoAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.VideoAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetById;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetHistory;
import com.Velrato.VkTalk.VkApi.Method.UsersGet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static com.Velrato.VkTalk.UI.Dialog.DialogActivity.dialogActivity;

public class DialogPaginationListAdapter extends DynamicalListViewAdapter {
    /**
     * Action of the player's progress broadcasts, whose "max" and "current" extras are read by
     * receiver.
     */
    private static final String UPDATE_PROGRESS_BROADCAST_ACTION =
            "com.Velrato.VkTalk.AudioPlayer.UPDATE_PROGRESS";
    /**
     * Action of the player's buffering broadcasts, whose extras are "buffer" (a percentage) and
     * "max", read by bufferReceiver.
     */
    private static final String UPDATE_BUFFER_BROADCAST_ACTION =
            "com.Velrato.VkTalk.AudioPlayer.UPDATE_BUFFER";
    /**
     * Action sent by sendPositionChangedBroadcast with a "pos" extra once the user lets go of a
     * seek bar.
     */
    private static final String POSITION_CHANGED_BROADCAST_ACTION =
            "com.Velrato.VkTalk.AudioPlayer.POSITION_CHANGED";
    /**
     * Action of the end-of-track broadcast; endReceiver resets the current seek bar when it
     * arrives.
     */
    public static final String AUDIO_END_BROADCAST_ACTION =
            "com.Velrato.VkTalk.AudioPlayer.AUDIO_END";
    /**
     * Ids of checked messages. setItemChecked keeps them free of duplicates, and every bind reads
     * them to restore the check mark, because a recycled row view may have been checked for a
     * different message.
     */
    public final List<String> checkedItems = new ArrayList<String>();
    /**
     * Layouts the user checked, so uncheckedAllMessages can clear their marks. A layout stays here
     * even after it is recycled for another message.
     */
    public final ArrayList<CheckableLinearLayout> checkedLayouts = new ArrayList<CheckableLinearLayout>();
    /**
     * Static, so every adapter instance shares it and it outlives the screen. reset fetches only
     * while it is null, so a list left over from earlier is shown as it stands. Index 0 holds the
     * newest message.
     */
    public static List<Message> list;
    /**
     * The last page received by onNextPageRequested, held until its delayed runnable appends it.
     */
    private List<Message> resList;
    /**
     * The conversation partner. Its uid is the peer of every history request, and whether its
     * lastName is empty is passed to MessagesGetHistory as a flag.
     */
    private final UserProfileParcelable userProfile;
    /**
     * The attachment of the play button pressed last; it is wrapped into the intent sent to the
     * player service.
     */
    private AudioAttachment audio;
    /**
     * Cast to Activity for runOnUiThread and to DialogActivity for messagesList, so it must be
     * that activity.
     */
    private final Context context;
    private Thread backgroundTask;
    /**
     * The seek bar of the audio view whose play button was pressed last. All three receivers write
     * to it, and it is assigned in the same click that registers them.
     */
    private SeekBar seekBar;
    private Button playButton;
    /**
     * True while the user drags a seek bar. The progress and end receivers leave the bar alone
     * until then, so the thumb does not jump under the finger; the buffer receiver still updates
     * it.
     */
    private boolean isBusy;
    /** Whether the last press of a play button started the player (each press toggles it). */
    private boolean isPlaying;
    /**
     * Kept so cancelRequests can cancel a first-page load that is still running.
     */
    private VKRequest currentResetRequest = null;
    private VKRequest currentPageRequest = null;
    private boolean cancelNextPage = false;

    /**
     * Starts the first-page load right away. scrollUp is set before reset runs.
     */
    public DialogPaginationListAdapter(Context _context, final UserProfileParcelable _userProfile) {
        context = _context;
        userProfile = _userProfile;
        scrollUp = true;
        reset();
    }

    /**
     * A linear scan comparing ids with equals; a null mid never matches.
     */
    private boolean getItemChecked(String mid) {
        for (String id : checkedItems) {
            if (id.equals(mid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies playback progress to the current seek bar. The max is taken only while it is still
     * 0, which a fresh bind sets, so the first broadcast fixes the scale and later ones only move
     * the thumb.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isBusy) {
                int max = intent.getIntExtra("max", 0);
                if (seekBar.getMax() == 0) seekBar.setMax(max);
                seekBar.setProgress(intent.getIntExtra("current", 0));
            }
        }
    };

    /**
     * Clears both the played and the buffered bar when a track ends, unless the user is dragging.
     */
    private final BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isBusy) {
                seekBar.setSecondaryProgress(0);
                seekBar.setProgress(0);
            }
        }
    };

    /**
     * Converts the buffered percentage into seek bar units. For example, buffer 40 with max 200000
     * gives 0.4 × 200000 = 80000 as the secondary progress.
     */
    private final BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int buffer = intent.getIntExtra("buffer", 0);
            int max = intent.getIntExtra("max", 0);
            if (seekBar.getMax() == 0) seekBar.setMax(max);
            // The float division matters: with ints, buffer / 100 would be 0 for any value under
            // 100.
            float percent = (float) buffer / 100;
            int value = (int) (max * percent);
            seekBar.setSecondaryProgress(value);
        }
    };

    /**
     * Removes only the first matching id. The break right after remove also ends the for-each
     * before its iterator can throw ConcurrentModificationException.
     */
    private void setItemUnchecked(String mid) {
        for (String id : checkedItems) {
            if (id.equals(mid)) {
                checkedItems.remove(id);
                break;
            }
        }
    }

    /**
     * pos is the seek bar progress, in the same units as the "current" extra the player sends.
     * setPackage limits delivery to this application's package.
     */
    void sendPositionChangedBroadcast(int pos) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(POSITION_CHANGED_BROADCAST_ACTION);
        broadcastIntent.putExtra("pos", pos);
        broadcastIntent.setPackage(ApplicationData.getInstance().getContext().getPackageName());
        ApplicationData.getInstance().getContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Takes back the player's receivers that a play button registered on the application context,
     * before a press registers them again and when the screen drops this adapter.
     */
    void unregisterAudioReceivers() {
        // Each call is guarded on its own, so a receiver that was never registered (as on the
        // first press) throws IllegalArgumentException without stopping the other two from being
        // unregistered.
        try {
            ApplicationData.getInstance().getContext().unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        try {
            ApplicationData.getInstance().getContext().unregisterReceiver(endReceiver);
        } catch (Exception ignored) {
        }
        try {
            ApplicationData.getInstance().getContext().unregisterReceiver(bufferReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests that are null are skipped.
     */
    void cancelRequests(){
        if (currentResetRequest != null){
            currentResetRequest.cancel();
        }
        if (currentPageRequest != null){
            currentPageRequest.cancel();
        }
    }


    /**
     * Fetches the newest 20 messages, but only while list is null; otherwise it does nothing. A
     * failure is ignored, which leaves the list null and the screen empty.
     */
    public void reset() {
        if (list == null) {
            if (backgroundTask != null) {
                backgroundTask.stop();
                backgroundTask = null;
            }

            // Offset 0 and count 20 fetch the first page. Later pages reuse the same size in
            // onNextPageRequested.
            currentResetRequest = new MessagesGetHistory(context, 0, 20, userProfile.uid, userProfile.lastName.equals(""), true)
                    .setCallback(new MessagesGetHistory.Callback() {
                        @Override
                        public void fail(int errorCode, String errorMessage) {
                        }

                        @Override
                        public void success(ArrayList<Message> dialogs) {
                            // A final alias of the same list for the inner Runnable, not a copy.
                            final ArrayList<Message> dialogsCopy = dialogs;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is replaced and the adapter notified on the UI
                                    // thread, where the rows read it.
                                    list = dialogsCopy;
                                    notifyDataSetChanged();
                                    // A short first page, say 12 messages, means the whole history
                                    // is loaded, so no further page is requested. Exactly 20
                                    // leaves paging open.
                                    if (getCount() < 20) {
                                        notifyNoMorePages();
                                    } else {
                                        notifyMayHaveMorePages();
                                    }
                                    // Selecting position list.size() scrolls to the bottom, where
                                    // the newest message is drawn because rows are reversed.
                                    if (list != null)
                                        ((DialogActivity) context).messagesList.setSelection(list.size());

                                }
                            });

                        }


                    });
            currentResetRequest.execAsync();
        }

    }

    /**
     * 0 while the history has not loaded.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (list != null) {
            count = list.size();
        }
        return count;
    }

    /**
     * Indexes list in its stored newest-first order, while getAmazingView reverses the position.
     */
    @Override
    public Object getItem(int position) {
        return position < list.size() ? list.get(position) : null;
    }

    /**
     * The position itself is the id, so ids move whenever rows are inserted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Loads an older page. The offset is (page - 1) × 20; for example, page 2 gives offset 20, the
     * 21st to 40th newest messages.
     */
    @Override
    protected void onNextPageRequested(final int page, final int totalPages) {
        if (!cancelNextPage) {
            if (backgroundTask != null) {
                backgroundTask.stop();
                backgroundTask = null;
            }
            // Cleared so the delayed runnable sees only what this request returns.
            resList = null;
            int offset = (page - 1) * 20;
            new MessagesGetHistory(context, offset, 20, userProfile.uid, userProfile.lastName.equals(""), true)
                    .setCallback(new MessagesGetHistory.Callback() {
                        @Override
                        public void fail(int errorCode, String errorMessage) {

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The failure ends paging, so no further page is requested
                                    // after an error.
                                    notifyNoMorePages();
                                }
                            });

                        }

                        @Override
                        public void success(ArrayList<Message> dialogs) {
                            resList = dialogs;

                            ((DialogActivity) context).messagesList.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (resList == null) {
                                        notifyNoMorePages();
                                    } else {
                                        if (list == null) list = new ArrayList<Message>();
                                        // Older messages go to the end of the list, which
                                        // getAmazingView draws at the top.
                                        list.addAll(resList);
                                        nextPage();
                                        notifyDataSetChanged();

                                        int addCount = resList.size();

                                        // Fewer than 20 messages means the start of the history
                                        // was reached.
                                        if (resList == null || addCount != 20) {
                                            notifyNoMorePages();
                                        } else {
                                            notifyMayHaveMorePages();
                                        }


                                        ((DialogActivity) context).messagesList.setSelection(addCount);


                                    }
                                }
                            }, 2000);


                        }

                    })

                    .execAsync();
        }

    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

    }

    /**
     * The cached child views of one row, stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        RelativeLayout parentRowLayout;
        ImageView leftChatAvatar;
        TextView left;
        TextView date;
        TextView right;
        LinearLayout leftAttachmentContainer;
        LinearLayout rightAttachmentContainer;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

    }

    /**
     * The list has no sections: every position maps to section 0, getSections returns null, and
     * the header hooks do nothing.
     */
    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Converts dp to pixels with rounding. At density 1.5, 23 dp gives 34.5 + 0.5 = 35 px; at
     * density 2.0 it gives 46 px.
     */
    private int getIntPadding(double pad_dp) {
        final float scale = ApplicationData.getInstance().getDensity();
        return (int) (pad_dp * scale + 0.5f);
    }

    private int getMessageResource(Message message) {
        // A read state of "0" gets the unread background; any other value gets the normal one.
        // flagChanged stores "1" or "0".
        return message.getReadState().equals("0") ? R.drawable.dialog_list_unread : R.drawable.dialog_list_normal;
    }

    /**
     * Builds one row. Returns null while the list is null or the position is past its end.
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        if (list == null) return null;
        if (position + 1 > list.size()) return null;

        // Rows are reversed. With 30 messages, position 0 shows index 29 (the oldest loaded) and
        // position 29 shows index 0 (the newest).
        final Message message = list.get(list.size() - position - 1);

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_message_list_row, null);
            holder = new ViewHolder();
            holder.parentRowLayout = (RelativeLayout) convertView.findViewById(R.id.parentRowLayout);
            holder.leftChatAvatar = (ImageView) convertView.findViewById(R.id.leftChatAvatar);
            holder.left = (TextView) convertView.findViewById(R.id.leftTextView);
            holder.date = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.right = (TextView) convertView.findViewById(R.id.rightTextView);
            holder.leftAttachmentContainer = (LinearLayout) convertView.findViewById(R.id.leftAttachmentContainer);
            holder.rightAttachmentContainer = (LinearLayout) convertView.findViewById(R.id.rightAttachmentContainer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Layout rules for the date text: aligned to the parent's bottom, then placed beside
        // whichever bubble the branch below shows.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        String messageBody = message.getPlainTextBody();


        // для каждой строки очищаем контэйнеры от приаттаченых данных
        holder.leftAttachmentContainer.removeAllViews();
        holder.rightAttachmentContainer.removeAllViews();

        // фон строки
        convertView.setBackgroundResource(getMessageResource(message));

        //add google maps image
        if (message.geo != null)
            if (message.geo.coordinates != null)
                if (message.geo.coordinates.length() > 0) {

                    // Coordinates are expected as latitude and longitude separated by one space;
                    // anything that does not split into exactly two parts adds no map.
                    String[] coords = message.geo.coordinates.split(" ");
                    if (coords.length == 2) {

                        String lat = coords[0];
                        String lon = coords[1];
                        String url = GoogleMapsHelper.buildUrl(lat, lon);

                        // The map becomes a photo attachment with a random id, and the same image
                        // URL serves as both preview and full source.
                        PhotoAttachment attachment = new PhotoAttachment(
                                UUID.randomUUID().toString(),
                                message.getUserId(),
                                url,
                                url, "photo");


                        if (message.getAttachments() == null) {
                            message.attachments = new HashMap<String, ArrayList<Object>>();
                        }
                        ArrayList<Object> photoList = message.attachments.get("photos");
                        if (photoList == null) photoList = new ArrayList<Object>();

                        photoList.add(attachment);

                        message.attachments.put("photo", photoList);


                    }
                }


        // An out flag of "0" marks an incoming message, drawn on the left; anything else is drawn
        // as outgoing on the right.
        if (message.getOut().equals("0")) {


            // The avatar is hidden when the screen has no profile list or a single one. Otherwise
            // it is taken from the profile whose uid equals the sender id.
            if (dialogActivity.userProfiles == null || dialogActivity.userProfiles.size() == 1) {
                holder.leftChatAvatar.setVisibility(View.GONE);
            } else {
                holder.leftChatAvatar.setVisibility(View.VISIBLE);
                for (Parcelable p : dialogActivity.userProfiles) {
                    if (((UserProfileParcelable) p).uid == Integer.parseInt(message.getUserId())) {
                        if (dialogActivity.mImageDownloader != null) {
                            dialogActivity.mImageDownloader.download(((UserProfileParcelable) p).photo, holder.leftChatAvatar);
                        }
                        break;
                    }
                }
            }


            // Incoming rows put the date to the right of the bubble.
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.leftMessageLinear);
            lp.setMargins(getIntPadding(3), getIntPadding(3), getIntPadding(0), getIntPadding(3));

            holder.left.setVisibility(View.VISIBLE);
            // Incoming text has 23 dp on the left; outgoing text mirrors this with 23 dp on the
            // right.
            holder.left.setPadding(getIntPadding(23), getIntPadding(5), getIntPadding(7), getIntPadding(8));
            holder.right.setVisibility(View.INVISIBLE);
            holder.left.setText(messageBody);

            View rightMessageLinear = convertView.findViewById(R.id.rightMessageLinear);
            // The row view may be recycled from an outgoing message, so the other side's bubble is
            // hidden explicitly.
            rightMessageLinear.setVisibility(View.GONE);

            final CheckableLinearLayout leftMessageLinear = (CheckableLinearLayout) convertView.findViewById(R.id.leftMessageLinear);
            leftMessageLinear.setVisibility(View.VISIBLE);
            // The check mark comes from checkedItems by message id, not from the recycled layout's
            // old state.
            leftMessageLinear.setChecked(getItemChecked(message.getMessageId()));
            leftMessageLinear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CheckableLinearLayout) v).toggle();
                    // The state is read after toggle, so it is the new state. The same layout is
                    // added or removed in checkedLayouts.
                    if (((CheckableLinearLayout) v).isChecked()) {
                        checkedLayouts.add((CheckableLinearLayout) v);
                    } else {
                        checkedLayouts.remove(v);
                    }
                    boolean checkedState = ((CheckableLinearLayout) v).isChecked();
                    setItemChecked(message.getMessageId(), ((CheckableLinearLayout) v).isChecked());

                    boolean isWasEmpty = false;

                    // A snapshot taken before the change tells whether the selection was empty.
                    if (dialogActivity.checkedMessages.size() == 0)
                        isWasEmpty = true;

                    if (checkedState) {
                        dialogActivity.checkedMessages.add(message);
                    } else {
                        dialogActivity.checkedMessages.remove(message);
                    }

                    // checkedMessagesUpdateTop runs only when the selection changes between empty
                    // and non-empty. For example, the first check goes from 0 to 1 and triggers
                    // it; a second check goes from 1 to 2 and does not.
                    if (dialogActivity.checkedMessages.size() != 0 && isWasEmpty) {
                        dialogActivity.checkedMessagesUpdateTop();
                    } else if (dialogActivity.checkedMessages.size() == 0 && !isWasEmpty) {
                        dialogActivity.checkedMessagesUpdateTop();
                    }

                }
            });


            //add forwarded
            try {
                if (message.getForwardMessages() != null) {


                    // A separate UsersGet request goes out for each forwarded message on every
                    // bind, including rebinds of a recycled row.
                    for (final Message messageStructure : message.getForwardMessages()) {


                        // These views are made fresh on each bind and removed by removeAllViews on
                        // the next bind, so a late answer writes only to a view that has been
                        // dropped.
                        final View leftForwardView = dialogActivity.getLayoutInflater().inflate(R.layout.forwarded_sub_tree, null);

                        // The sender is fetched in the background and shown when the answer comes.
                        // Any failure in building forwarded views is swallowed, so those views are
                        // simply missing from the row.
                        final ImageView avatar = (ImageView) leftForwardView.findViewById(R.id.avatar);
                        final TextView nameTextView = (TextView) leftForwardView.findViewById(R.id.name);
                        TextView timeTextView = (TextView) leftForwardView.findViewById(R.id.time);
                        TextView messageTextView = (TextView) leftForwardView.findViewById(R.id.message);

                        new UsersGet(dialogActivity, Integer.parseInt(messageStructure.getUserId()))
                                .setCallback(new UsersGet.Callback() {
                                    @Override
                                    public void success(final ArrayList<UserProfileParcelable> users) {
                                        dialogActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Uses the first returned profile. Errors, such as
                                                    // an empty result or no image downloader, leave the
                                                    // avatar and name blank.
                                                    dialogActivity.mImageDownloader.download(users.get(0).photo, avatar);
                                                    nameTextView.setText(users.get(0).firstName + " " + users.get(0).lastName);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void fail(int errorCode, String errorMessage) {

                                    }
                                }).execAsync();

                        // Time and text are set right away; only the sender waits for the request.
                        timeTextView.setText(messageStructure.getReadableDateForDialog());
                        messageTextView.setText(messageStructure.getPlainTextBody());

                        leftForwardView.setPadding(getIntPadding(23), getIntPadding(1), getIntPadding(1), getIntPadding(1));
                        holder.leftAttachmentContainer.addView(leftForwardView);


                    }


                }
            } catch (Exception ignored) {

            }


            if (message.getAttachments() != null) {

                //check and prepare body message
                if (message.getPlainTextBody().equals("")) {
                    holder.left.setVisibility(View.GONE);
                } else {
                    holder.left.setVisibility(View.VISIBLE);
                }


                // прикрепление контента и настройка параметров отображения textview

                if (message.getAttachments().get("audio") != null) {


                    // j numbers the audio views from 1 and becomes each view's id. The play
                    // handler rebuilds the seek bar tag from that id, so the second audio in row 7
                    // has id 2 and tag "seekBar_2_7".
                    int j = 0;
                    for (final AudioAttachment audioAttachment : message.getAudioAttachments()) {


                        final View leftMusicView = dialogActivity.getLayoutInflater().inflate(R.layout.music_sub_tree, null);
                        j++;
                        leftMusicView.setId(j);
                        TextView authorTextView = (TextView) leftMusicView.findViewById(R.id.authorTextView);
                        TextView nameTextView = (TextView) leftMusicView.findViewById(R.id.nameTextView);


                        authorTextView.setText(audioAttachment.performer);
                        nameTextView.setText(audioAttachment.title);

                        SeekBar localSeekBar = (SeekBar) leftMusicView.findViewById(R.id.seekbar);
                        localSeekBar.setTag("seekBar_" + j + "_" + position);
                        // A max of 0 lets the first progress or buffer broadcast set the real
                        // scale, because the receivers set the max only while it is 0.
                        localSeekBar.setMax(0);
                        localSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                isBusy = true;
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // The thumb cannot pass the buffered part. For example, a drag to
                                // 80000 with 50000 buffered snaps back to 50000, and that is the
                                // position broadcast.
                                int secondaryPosition = seekBar.getSecondaryProgress();
                                int progress = seekBar.getProgress();
                                if (progress > secondaryPosition)
                                    seekBar.setProgress(secondaryPosition);
                                sendPositionChangedBroadcast(seekBar.getProgress());
                                isBusy = false;
                            }
                        });

                        Button localPlayButton = (Button) leftMusicView.findViewById(R.id.playButton);
                        localPlayButton.setTag("playButton_" + j + "_" + message.getMessageId());

                        localPlayButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The start position sent to the player is always 0.
                                int playPos = 0;
                                audio = audioAttachment;
                                // One flag for the whole adapter, so pressing another track's
                                // button flips the same state.
                                isPlaying = !isPlaying;
                                ((Button) v).setBackgroundResource(isPlaying ? R.drawable.audio_pause : R.drawable.audio_play);
                                // Unregistering first means each receiver holds one registration
                                // at a time, tied to the seek bar chosen below.
                                unregisterAudioReceivers();
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(UPDATE_PROGRESS_BROADCAST_ACTION);
                                ReceiverHelper.registerNotExported(ApplicationData.getInstance().getContext(), receiver, filter);
                                IntentFilter endFilter = new IntentFilter();
                                endFilter.addAction(AUDIO_END_BROADCAST_ACTION);
                                ReceiverHelper.registerNotExported(ApplicationData.getInstance().getContext(), endReceiver, endFilter);
                                IntentFilter bufferFilter = new IntentFilter();
                                bufferFilter.addAction(UPDATE_BUFFER_BROADCAST_ACTION);
                                ReceiverHelper.registerNotExported(ApplicationData.getInstance().getContext(), bufferReceiver, bufferFilter);

                                Intent localIntent = new Intent(ApplicationData.getInstance().getContext(), AudioPlayerService.class);
                                AudioAttachmentParcelable audioParcelable = new AudioAttachmentParcelable(audio);
                                localIntent.putExtra("file", audioParcelable);
                                localIntent.putExtra("position", playPos);
                                // The seek bar is found through the parent's id, which is j,
                                // together with this row's position, matching the tag set at bind
                                // time.
                                seekBar = (SeekBar) ((View) v.getParent()).findViewWithTag("seekBar_" + ((View) v.getParent()).getId() + "_" + position);
                                playButton = (Button) ((View) v.getParent()).findViewWithTag("playButton" + ((View) v.getParent()).getId() + "_" + position);
                                // The service gets an intent on every press, whether the icon now
                                // shows play or pause.
                                ApplicationData.getInstance().getContext().startService(localIntent);
                            }
                        });
                        leftMusicView.setPadding(getIntPadding(15), getIntPadding(1), getIntPadding(1), getIntPadding(1));
                        holder.leftAttachmentContainer.addView(leftMusicView);

                    }
                }

                if (message.getAttachments().get("video") != null) {


                    // Each video shows its thumbnail and duration. A tap opens the player with
                    // "uid_vid" as ownerId_videoId; for example, owner 5 and video 17 give "5_17".
                    for (final VideoAttachment videoAttachment : message.getVideoAttachments()) {


                        final View leftVideoView = dialogActivity.getLayoutInflater().inflate(R.layout.video_sub_tree, null);
                        ImageView imageView = (ImageView) leftVideoView.findViewById(R.id.image);
                        dialogActivity.mImageDownloader.download(videoAttachment.getImage(), imageView);
                        final TextView durationTextView = (TextView) leftVideoView.findViewById(R.id.duration);
                        durationTextView.setText(videoAttachment.getDuration());

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent localIntent = new Intent(ApplicationData.getInstance().getContext(), VideoPlayerActivity.class);
                                localIntent.putExtra("uid_vid", videoAttachment.getOwnerId() + "_" + videoAttachment.getVideoId());
                                dialogActivity.startActivity(localIntent);

                            }
                        });

                        leftVideoView.setPadding(getIntPadding(23), getIntPadding(1), getIntPadding(1), getIntPadding(1));
                        holder.leftAttachmentContainer.addView(leftVideoView);

                    }

                }

                if (message.getAttachments().get("photo") != null) {

                    // Only the first photo can be the map, and only while the message has
                    // coordinates. Every later photo opens the image viewer.
                    Boolean firstWithMap = true;
                    for (final PhotoAttachment photoAttachment : message.getPhotoAttachments()) {

                        Boolean setMap = false;

                        final View leftPhotoView = dialogActivity.getLayoutInflater().inflate(R.layout.photo_sub_tree, null);
                        TextView title = (TextView) leftPhotoView.findViewById(R.id.title);


                        // The same coordinate checks as above; this one titles the first photo as
                        // a map.
                        if (firstWithMap && message.geo != null)
                            if (message.geo.coordinates != null)
                                if (message.geo.coordinates.length() > 0) {
                                    title.setText(R.string.dialog_map);
                                    setMap = true;
                                }


                        ImageView imageView = (ImageView) leftPhotoView.findViewById(R.id.image);
                        firstWithMap = false;
                        dialogActivity.mImageDownloader.download(photoAttachment.getSource(), imageView);


                        // A final copy, so the click listener can capture the decision.
                        final Boolean isMap = setMap;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isMap) {
                                    // The space becomes a comma for the geo URI; for example,
                                    // "55.7 37.6" gives "geo:55.7,37.6", shown by whatever app
                                    // handles ACTION_VIEW.
                                    String geoUri = "geo:" + message.geo.coordinates.replace(" ", ",");
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(geoUri));

                                    context.startActivity(intent);

                                } else {
                                    Intent localIntent = new Intent(ApplicationData.getInstance().getContext(), ImageViewActivity.class);
                                    // The viewer gets the large source, while the row shows the
                                    // smaller one.
                                    localIntent.putExtra("photo_source", photoAttachment.getSourceBig());
                                    dialogActivity.startActivity(localIntent);
                                }
                            }
                        });

                        leftPhotoView.setPadding(getIntPadding(23), getIntPadding(1), getIntPadding(1), getIntPadding(1));
                        holder.leftAttachmentContainer.addView(leftPhotoView);

                    }

                }

                if (message.getAttachments().get("doc") != null) {

                    for (final DocumentAttachment documentAttachment : message.getDocumentAttachments()) {

                        final View leftDocumentView;
                        // The extension test ignores case, so "PNG" or "Jpeg" documents are drawn
                        // as images and open their own URL in the viewer. Other types get the
                        // plain document view with nothing filled in.
                        if (documentAttachment.getExtension().equalsIgnoreCase("jpg") ||
                                documentAttachment.getExtension().equalsIgnoreCase("jpeg") ||
                                documentAttachment.getExtension().equalsIgnoreCase("png") ||
                                documentAttachment.getExtension().equalsIgnoreCase("gif")
                                ) {
                            leftDocumentView = dialogActivity.getLayoutInflater().inflate(R.layout.photo_sub_tree, null);
                            ImageView imageView = (ImageView) leftDocumentView.findViewById(R.id.image);
                            dialogActivity.mImageDownloader.download(documentAttachment.getUrl(), imageView);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent localIntent = new Intent(ApplicationData.getInstance().getContext(), ImageViewActivity.class);
                                    localIntent.putExtra("photo_source", documentAttachment.getUrl());
                                    dialogActivity.startActivity(localIntent);
                                }
                            });
                        } else {
                            leftDocumentView = dialogActivity.getLayoutInflater().inflate(R.layout.document_sub_tree, null);
                        }

                        leftDocumentView.setPadding(getIntPadding(23), getIntPadding(1), getIntPadding(1), getIntPadding(1));
                        holder.leftAttachmentContainer.addView(leftDocumentView);
                    }

                }

            }
        } else {
            // Outgoing messages never show an avatar, and the date goes to the left of the
            // right-hand bubble.
            holder.leftChatAvatar.setVisibility(View.GONE);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.rightMessageLinear);
            lp.setMargins(getIntPadding(0), getIntPadding(3), getIntPadding(3), getIntPadding(3));
            holder.right.setVisibility(View.VISIBLE);
            holder.right.setPadding(getIntPadding(7), getIntPadding(5), getIntPadding(23), getIntPadding(8));
            holder.left.setVisibility(View.INVISIBLE);
            holder.right.setText(messageBody);

            View leftMessageLinear = convertView.findViewById(R.id.leftMessageLinear);
            // As in the incoming branch, the other side's bubble is hidden because the row view
            // may be recycled.
            leftMessageLinear.setVisibility(View.GONE);

            final CheckableLinearLayout rightMessageLinear = (CheckableLinearLayout) convertView.findViewById(R.id.rightMessageLinear);
            rightMessageLinear.setVisibility(View.VISIBLE);
            rightMessageLinear.setRight(true);
            // Check-mark restore and click bookkeeping mirror the incoming branch.
            rightMessageLinear.setChecked(getItemChecked(message.getMessageId()));
            rightMessageLinear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((CheckableLinearLayout) v).toggle();

                    if (((CheckableLinearLayout) v).isChecked()) {
                        checkedLayouts.add((CheckableLinearLayout) v);
                    } else {
                        checkedLayouts.remove(v);
                    }
                    boolean checkedState = ((CheckableLinearLayout) v).isChecked();
                    setItemChecked(message.getMessageId(), checkedState);
                    boolean isWasEmpty = false;

                    if (dialogActivity.checkedMessages.size() == 0)
                        isWasEmpty = true;

                    if (checkedState) {
                        dialogActivity.checkedMessages.add(message);
                    } else {
                        dialogActivity.checkedMessages.remove(message);
                    }

                    // As on the left side, the top bar is updated only when the selection changes
                    // between empty and non-empty.
                    if (dialogActivity.checkedMessages.size() != 0 && isWasEmpty) {
                        dialogActivity.checkedMessagesUpdateTop();
                    } else if (dialogActivity.checkedMessages.size() == 0 && !isWasEmpty) {
                        dialogActivity.checkedMessagesUpdateTop();
                    }

                }
            });

            RelativeLayout.LayoutParams lpForAttachments = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpForAttachments.setMargins(getIntPadding(3), getIntPadding(3), getIntPadding(20), getIntPadding(3));


            //add forwarded
            try {
                if (message.getForwardMessages() != null) {

                    // Forwarded messages are built as on the left, with the padding mirrored to
                    // the right side.
                    for (final Message messageStructure : message.getForwardMessages()) {


                        final View rightForwardView = dialogActivity.getLayoutInflater().inflate(R.layout.forwarded_sub_tree, null);

                        final ImageView avatar = (ImageView) rightForwardView.findViewById(R.id.avatar);
                        final TextView nameTextView = (TextView) rightForwardView.findViewById(R.id.name);
                        TextView timeTextView = (TextView) rightForwardView.findViewById(R.id.time);
                        TextView messageTextView = (TextView) rightForwardView.findViewById(R.id.message);

                        new UsersGet(dialogActivity, Integer.parseInt(messageStructure.getUserId()))
                                .setCallback(new UsersGet.Callback() {
                                    @Override
                                    public void success(final ArrayList<UserProfileParcelable> users) {
                                        dialogActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    dialogActivity.mImageDownloader.download(users.get(0).photo, avatar);
                                                    nameTextView.setText(users.get(0).firstName + " " + users.get(0).lastName);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void fail(int errorCode, String errorMessage) {

                                    }
                                }).execAsync();

                        timeTextView.setText(messageStructure.getReadableDateForDialog());
                        messageTextView.setText(messageStructure.getPlainTextBody());

                        rightForwardView.setPadding(getIntPadding(1), getIntPadding(1), getIntPadding(23), getIntPadding(1));
                        holder.rightAttachmentContainer.addView(rightForwardView);


                    }


                }
            } catch (Exception ignored) {

            }


            if (message.getAttachments() != null) {

                //if message contains only attachments
                if (message.getPlainTextBody().equals("")) {
                    // The text view is removed when the message holds only attachments.
                    holder.right.setVisibility(View.GONE);
                } else {
                    holder.right.setVisibility(View.VISIBLE);
                }

                if (message.getAttachments().get("audio") != null) {


                    int j = 0;
                    // Audio views follow the incoming branch: the id comes from j, tags combine j
                    // and the position, and the same toggle and receiver wiring applies.
                    for (final AudioAttachment audioAttachment : message.getAudioAttachments()) {


                        final View rightMusicView = dialogActivity.getLayoutInflater().inflate(R.layout.music_sub_tree, null);
                        j++;
                        rightMusicView.setId(j);
                        TextView authorTextView = (TextView) rightMusicView.findViewById(R.id.authorTextView);
                        TextView nameTextView = (TextView) rightMusicView.findViewById(R.id.nameTextView);


                        authorTextView.setText(audioAttachment.performer);
                        nameTextView.setText(audioAttachment.title);

                        SeekBar localSeekBar = (SeekBar) rightMusicView.findViewById(R.id.seekbar);
                        localSeekBar.setTag("seekBar_" + j + "_" + position);
                        localSeekBar.setMax(0);
                        localSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                isBusy = true;
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                int secondaryPosition = seekBar.getSecondaryProgress();
                                int progress = seekBar.getProgress();
                                if (progress > secondaryPosition)
                                    seekBar.setProgress(secondaryPosition);
                                sendPositionChangedBroadcast(seekBar.getProgress());
                                isBusy = false;
                            }
                        });

                        Button localPlayButton = (Button) rightMusicView.findViewById(R.id.playButton);
                        localPlayButton.setTag("playButton_" + j + "_" + message.getMessageId());

                        localPlayButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int playPos = 0;
                                audio = audioAttachment;
                                isPlaying = !isPlaying;
                                ((Button) v).setBackgroundResource(isPlaying ? R.drawable.audio_pause : R.drawable.audio_play);
                                unregisterAudioReceivers();
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(UPDATE_PROGRESS_BROADCAST_ACTION);
                                ReceiverHelper.registerNotExported(ApplicationData.getInstance().getContext(), receiver, filter);
                                IntentFilter endFilter = new IntentFilter();
                                endFilter.addAction(AUDIO_END_BROADCAST_ACTION);
                                ReceiverHelper.registerNotExported(ApplicationData.getInstance().getContext(), endReceiver, endFilter);
                                IntentFilter bufferFilter = new IntentFilter();
                                bufferFilter.addAction(UPDATE_BUFFER_BROADCAST_ACTION);
                                ReceiverHelper.registerNotExported(ApplicationData.getInstance().getContext(), bufferReceiver, bufferFilter);

                                Intent localIntent = new Intent(ApplicationData.getInstance().getContext(), AudioPlayerService.class);
                                AudioAttachmentParcelable audioParcelable = new AudioAttachmentParcelable(audio);
                                localIntent.putExtra("file", audioParcelable);
                                localIntent.putExtra("position", playPos);
                                seekBar = (SeekBar) ((View) v.getParent()).findViewWithTag("seekBar_" + ((View) v.getParent()).getId() + "_" + position);
                                playButton = (Button) ((View) v.getParent()).findViewWithTag("playButton" + ((View) v.getParent()).getId() + "_" + position);
                                ApplicationData.getInstance().getContext().startService(localIntent);
                            }
                        });
                        rightMusicView.setPadding(getIntPadding(1), getIntPadding(1), getIntPadding(23), getIntPadding(1));
                        holder.rightAttachmentContainer.addView(rightMusicView);

                    }
                }

                if (message.getAttachments().get("video") != null) {


                    // Video, photo and document views below repeat the incoming logic with
                    // mirrored padding.
                    for (final VideoAttachment videoAttachment : message.getVideoAttachments()) {


                        final View rightVideoView = dialogActivity.getLayoutInflater().inflate(R.layout.video_sub_tree, null);
                        ImageView imageView = (ImageView) rightVideoView.findViewById(R.id.image);
                        dialogActivity.mImageDownloader.download(videoAttachment.getImage(), imageView);
                        final TextView durationTextView = (TextView) rightVideoView.findViewById(R.id.duration);
                        durationTextView.setText(videoAttachment.getDuration());

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent localIntent = new Intent(ApplicationData.getInstance().getContext(), VideoPlayerActivity.class);
                                localIntent.putExtra("uid_vid", videoAttachment.getOwnerId() + "_" + videoAttachment.getVideoId());
                                dialogActivity.startActivity(localIntent);

                            }
                        });


                        rightVideoView.setPadding(getIntPadding(1), getIntPadding(1), getIntPadding(23), getIntPadding(1));
                        holder.rightAttachmentContainer.addView(rightVideoView);

                    }

                }

                if (message.getAttachments().get("photo") != null) {

                    Boolean firstWithMap = true;
                    for (final PhotoAttachment photoAttachment : message.getPhotoAttachments()) {

                        Boolean setMap = false;


                        final View rightPhotoView = dialogActivity.getLayoutInflater().inflate(R.layout.photo_sub_tree, null);
                        ImageView imageView = (ImageView) rightPhotoView.findViewById(R.id.image);
                        TextView title = (TextView) rightPhotoView.findViewById(R.id.title);


                        // As on the left, only the first photo of a message with coordinates is
                        // titled and opened as a map.
                        if (firstWithMap)
                            if (message.geo != null)
                                if (message.geo.coordinates != null)
                                    if (message.geo.coordinates.length() > 0) {
                                        title.setText(R.string.dialog_map);
                                        setMap = true;
                                    }

                        firstWithMap = false;
                        dialogActivity.mImageDownloader.download(photoAttachment.getSource(), imageView);

                        final Boolean isMap = setMap;

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (isMap) {

                                    String geoUri = "geo:" + message.geo.coordinates.replace(" ", ",");
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(geoUri));

                                    context.startActivity(intent);


                                } else {
                                    Intent localIntent = new Intent(ApplicationData.getInstance().getContext(), ImageViewActivity.class);
                                    localIntent.putExtra("photo_source", photoAttachment.getSourceBig());
                                    dialogActivity.startActivity(localIntent);
                                }


                            }
                        });

                        rightPhotoView.setPadding(getIntPadding(1), getIntPadding(1), getIntPadding(23), getIntPadding(1));
                        holder.rightAttachmentContainer.addView(rightPhotoView);

                    }

                }

                if (message.getAttachments().get("doc") != null) {

                    for (final DocumentAttachment documentAttachment : message.getDocumentAttachments()) {

                        final View rightDocumentView;
                        // The same case-insensitive image-extension test as the incoming branch.
                        if (documentAttachment.getExtension().equalsIgnoreCase("jpg") ||
                                documentAttachment.getExtension().equalsIgnoreCase("jpeg") ||
                                documentAttachment.getExtension().equalsIgnoreCase("png") ||
                                documentAttachment.getExtension().equalsIgnoreCase("gif")
                                ) {
                            rightDocumentView = dialogActivity.getLayoutInflater().inflate(R.layout.photo_sub_tree, null);
                            ImageView imageView = (ImageView) rightDocumentView.findViewById(R.id.image);
                            dialogActivity.mImageDownloader.download(documentAttachment.getUrl(), imageView);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent localIntent = new Intent(ApplicationData.getInstance().getContext(), ImageViewActivity.class);
                                    localIntent.putExtra("photo_source", documentAttachment.getUrl());
                                    dialogActivity.startActivity(localIntent);
                                }
                            });
                        } else {
                            rightDocumentView = dialogActivity.getLayoutInflater().inflate(R.layout.document_sub_tree, null);
                        }

                        rightDocumentView.setPadding(getIntPadding(1), getIntPadding(1), getIntPadding(23), getIntPadding(1));
                        holder.rightAttachmentContainer.addView(rightDocumentView);
                    }
                }
            }
        }
        // The date's layout rules are applied last, after the branch chose which side it sits
        // beside.
        holder.date.setLayoutParams(lp);
        holder.date.setText(message.getReadableDateForDialog());

        return convertView;
    }

    /**
     * Keeps checkedItems free of duplicates; nothing changes when the id is already in the
     * requested state.
     */
    private void setItemChecked(String messageId, boolean checked) {

        if (checked) {
            if (!getItemChecked(messageId)) {
                checkedItems.add(messageId);
            }
        } else {
            if (getItemChecked(messageId)) {
                setItemUnchecked(messageId);
            }
        }

    }


    /**
     * Puts a local copy of a just-sent message at index 0, the newest, which the reversed rows
     * draw at the bottom. Any failure is swallowed.
     */
    public void addSentMessage(Message message) {
        try {
            if (list == null) list = new ArrayList<Message>();

            list.add(0, message);

            try {
                // smoothScrollToPosition exists from API 8 (Froyo); older systems jump with
                // setSelection instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                    ((DialogActivity) context).messagesList.smoothScrollToPosition(list.size());
                } else {
                    ((DialogActivity) context).messagesList.setSelection(list.size());
                }
            } catch (Exception ignored) {

            }
            notifyDataSetChanged();
        } catch (Exception ignored) {

        }

    }

    /**
     * Fetches one message by id and inserts it into the newest-first list by date. The walk stops
     * early if a message with the same id is already present. An outgoing message with the same
     * text whose date differs by under 30 seconds is treated as the locally added copy from
     * addSentMessage, so only its date and id are taken and no duplicate row is added.
     */
    public void addMessage(final String messageId) {

        // The request is built with no context, and the first message of the answer is the one
        // added.
        new MessagesGetById(null, messageId)
                .setCallback(new MessagesGetById.Callback() {
                    @Override
                    public void success(ArrayList<Message> messages) {
                        final Message m = messages.get(0);

                        // The list is walked and changed on the UI thread, where the rows read it.
                        // While there is none (an empty history loads as null) the history is
                        // loaded, which now holds the message; an empty list takes it as its row.
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (list == null) {
                                    reset();
                                    return;
                                }
                                if (list.isEmpty()) {
                                    list.add(m);
                                    notifyDataSetChanged();
                                    return;
                                }
                                // Walks from newest to oldest and stops if the id is already
                                // there. For example, with dates [1000, 900] and a new message at
                                // 950, the 900 entry is the first older one, so the result is
                                // [1000, 950, 900]. A message older than every loaded one is not
                                // added.
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getMessageId() != null && list.get(i).getMessageId().equals(messageId))
                                        break;
                                    final Message l = list.get(i);
                                    if (Integer.decode(m.getDate()) > Integer.decode(l.getDate())) {
                                        // Matching requires the same text, both outgoing, and
                                        // dates under 30 seconds apart. For example, a local copy
                                        // at 1000 and a server message at 1004 differ by 4, so the
                                        // copy takes date 1004 and the server id.
                                        if (l.getPlainTextBody().equals(m.getPlainTextBody()) &&
                                                l.getOut().equals(m.getOut()) &&
                                                l.getOut().equals("1") &&
                                                Math.abs(Long.decode(l.getDate()) - Long.decode(m.getDate())) < 30) {
                                            l.setDate(m.getDate());
                                            l.setMessageId(m.getMessageId());

                                            // обновим по новой.
                                            notifyDataSetChanged();
                                        } else {
                                            // The row position on screen is derived from the reversed
                                            // index, so the selection is counted from the end of the list,
                                            // one past the size read before the row goes in.
                                            int addedPosition = list.size() - i + 2;
                                            list.add(i, m);
                                            notifyDataSetChanged();
                                            ((DialogActivity) context).messagesList.setSelection(addedPosition);
                                        }
                                        break;
                                    } else {
                                        // A newer or equal entry is still checked for the
                                        // local-copy match, so a copy whose date is ahead of the
                                        // server's is merged too.
                                        if (l.getPlainTextBody().equals(m.getPlainTextBody()) &&
                                                l.getOut().equals(m.getOut()) &&
                                                l.getOut().equals("1") &&
                                                Math.abs(Long.decode(l.getDate()) - Long.decode(m.getDate())) < 30) {
                                            l.setDate(m.getDate());
                                            l.setMessageId(m.getMessageId());
                                            notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void fail(int errorCode, String errorMessage) {

                    }
                }).execAsync();
    }


    /**
     * The first message with a matching id gets the new state, stored as "1" (read) or "0"
     * (unread) like the read state that the server gives. Messages without an id are skipped.
     */
    public void flagChanged(String messageId, boolean readState) {

        if (list != null) {
            for (Message l : list) {
                if (l.getMessageId() == null) {
                    continue;
                }
                if (l.getMessageId().equals(messageId)) {
                    l.setReadState(readState ? "1" : "0");
                    // The adapter is notified only when a match is found.
                    notifyDataSetChanged();
                    break;
                }
            }

        }
    }

    /**
     * Does nothing while the list is still loading. Messages without an id (the local copy of a
     * sent message) are skipped.
     */
    public void deleteMessage(String messageId) {
        Message toRemove = null;
        if (list == null) return;
        for (Message d : list) {
            // The argument is compared first, so entries whose id is null never match and do not
            // throw.
            if (messageId.equals(d.getMessageId())) {
                toRemove = d;
                break;
            }
        }

        if (toRemove != null) {
            list.remove(toRemove);
            notifyDataSetChanged();
        }
    }

    /**
     * Toggling each recorded layout that is still checked clears its check mark on screen; one
     * recycled for an unchecked row stays as it is. The ids in checkedItems are cleared as well,
     * so that recycled rows do not show a stale check.
     */
    public void uncheckedAllMessages() {
        // The activity's checkedMessages list is not touched here.
        checkedItems.clear();
        for (CheckableLinearLayout layout : checkedLayouts) {
            if (layout.isChecked())
                layout.toggle();
        }
        checkedLayouts.clear();
    }


}
