/*
 * Keeps a paged list of dialogs for a list view. reset loads the first 20 with an asynchronous
 * request and swaps in the static list on the UI thread. onNextPageRequested fetches each later
 * page of 20 in an AsyncTask with a synchronous request and appends it. After each load the base
 * class is told whether more pages may follow, judged by whether the page came back full.
 * newMessage, flagChanged, deleteMessage and setUserOnline edit that same list in place and
 * refresh, and getAmazingView draws every row from it; being static, the list is shared by all
 * instances.
 */
package com.Velrato.VkTalk.UI.DialogList;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Helper.ImageDownloader;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.LongPollAttachmentParcelable;
import com.Velrato.VkTalk.UIBase.DynamicalListViewAdapter;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.LongPollAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.VkApi.DataStructures.LongPollForwardMessages;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetDialogsByIdExecute;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetDialogsByOffsetAndCountExecute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DialogListPaginationComposerAdapter extends DynamicalListViewAdapter {
    private final Context context;
    private final ImageDownloader imageDownloader;
    /**
     * The next-page task most recently started; reset and each new page request cancel it without
     * interrupting its thread, so a slow request may still finish in the background.
     */
    private AsyncTask<Integer, Void, Pair<Boolean, List<Dialog>>> backgroundTask;
    /**
     * Null until the first page succeeds. getCount and getItem treat null as empty, and the
     * long-poll updates leave a null list alone; getAmazingView indexes it directly.
     */
    public static List<Dialog> list = null;
    /**
     * Carries a page out of the synchronous callback inside doInBackground: cleared to null, set
     * only on success, then read once execSync returns, so it is still null after a failed
     * request.
     */
    public List<Dialog> resList;

    public DialogListPaginationComposerAdapter(Context _context) {
        super();
        context = _context;
        imageDownloader = new ImageDownloader(context);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
    }

    /**
     * Cancels any pending next-page task and reloads from offset 0; the boolean argument is true
     * on screens denser than 1.0. The fail callback is empty, so a failed reload leaves the old
     * list and paging state as they were.
     */
    public void reset() {
        if (backgroundTask != null) {
            backgroundTask.cancel(false);
        }

        new MessagesGetDialogsByOffsetAndCountExecute(context, 20, 0, ApplicationData.getDisplayDensity() > 1.0f)
                .setCallback(new MessagesGetDialogsByOffsetAndCountExecute.Callback() {
                    @Override
                    public void success(ArrayList<Dialog> dialogs) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The whole list is replaced, so pages appended earlier are
                                // dropped and paging starts again from this first page.
                                list = dialogs;
                                notifyDataSetChanged();

                                // For example, 12 dialogs ends paging at once, while exactly 20
                                // lets the base class ask for page 2.
                                if (getCount() < 20) {
                                    notifyNoMorePages();
                                } else {
                                    notifyMayHaveMorePages();
                                }
                            }
                        });
                    }

                    @Override
                    public void fail(int errorCode, String errorMessage) {
                    }
                })
                .execAsync();
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    @Override
    public Object getItem(int i) {
        if (list == null || i >= list.size()) {
            return null;
        } else {
            return list.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Only one page fetch runs at a time, since the previous task is cancelled before the new one
     * starts.
     */
    @Override
    protected void onNextPageRequested(int page, int totalItemsCount) {
        if (backgroundTask != null) {
            backgroundTask.cancel(false);
        }

        backgroundTask = new AsyncTask<Integer, Void, Pair<Boolean, List<Dialog>>>() {
            @Override
            protected Pair<Boolean, List<Dialog>> doInBackground(Integer... params) {
                int page = params[0];
                resList = null;
                // Pages are counted from 1, so page 1 maps to offset 0, page 2 to 20 and page 3 to
                // 40.
                int offset = (page - 1) * 20;
                // execSync blocks this worker thread until the callback has run, which is why
                // resList can be read right after it.
                new MessagesGetDialogsByOffsetAndCountExecute(context, 20, offset, ApplicationData.getDisplayDensity() > 1.0f)
                        .setCallback(new MessagesGetDialogsByOffsetAndCountExecute.Callback() {
                            @Override
                            public void success(ArrayList<Dialog> dialogs) {
                                resList = dialogs;
                            }

                            @Override
                            public void fail(int errorCode, String errorMessage) {
                            }
                        })
                        .execSync();

                // The flag is true exactly when a page arrived; onPostExecute only looks at the
                // list half.
                return new Pair<>(resList != null, resList);
            }

            @Override
            protected void onPostExecute(Pair<Boolean, List<Dialog>> result) {
                if (!isCancelled()) {
                    // A failed fetch is treated like the end of the data, so paging stops until
                    // reset is called.
                    if (result.second == null) {
                        notifyNoMorePages();
                    } else {
                        // The page goes after the dialogs already shown, then the base class page
                        // counter is advanced before the view refreshes.
                        list.addAll(result.second);
                        nextPage();
                        notifyDataSetChanged();

                        // A page shorter than the page size means no further pages exist.
                        if (result.second.size() >= 20) {
                            notifyMayHaveMorePages();
                        } else {
                            notifyNoMorePages();
                        }
                    }
                }
            }
        };

        backgroundTask.execute(page);
    }

    @Override
    protected void bindSectionHeader(View view, int i, boolean b) {

    }

    /**
     * Rows are recycled through the ViewHolder stored as the view's tag. Because of that, each
     * state-dependent property is set again on every call, so a reused row does not keep the
     * previous dialog's look.
     */
    @Override
    public View getAmazingView(int i, View view, ViewGroup viewGroup) {
        Dialog message = list.get(i);
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.dialog_list_row, null);
            holder = new ViewHolder();
            holder.parentRowLayout = (LinearLayout) view.findViewById(R.id.parentRowLayout);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.online = (ImageView) view.findViewById(R.id.online);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.body = (TextView) view.findViewById(R.id.body);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Only unread incoming dialogs get the unread row background; everything else uses the
        // normal one.
        view.setBackgroundResource(getMessageResource(message));
        ImageView bodyImageView = (ImageView) view.findViewById(R.id.bodyImageView);
        // The body is 42 dp tall in pixels; its margins and the right-of rule are added per branch
        // below.
        RelativeLayout.LayoutParams lpForBodyTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getIntPadding(42));
        holder.body.setBackgroundResource(getBodyBackgroundResource(message));
        // Outgoing dialogs show the user's own avatar before a single-line body; a failed avatar
        // download is swallowed so the row still draws.
        if (message.isOut) {
            try {
                imageDownloader.download(ApplicationData.getInstance().getMyUserInfo().photo, bodyImageView);
            } catch (Exception e) {
            }
            bodyImageView.setVisibility(View.VISIBLE);
            lpForBodyTextView.setMargins(getIntPadding(5), getIntPadding(1.5), getIntPadding(6), getIntPadding(8));
            lpForBodyTextView.addRule(RelativeLayout.RIGHT_OF, R.id.bodyImageView);
            if (!message.readState) {
                holder.body.setBackgroundResource(R.drawable.dialog_list_unread_from_me);
            } else {
                holder.body.setBackgroundResource(R.drawable.dialog_list_normal);
            }
            holder.body.setGravity(Gravity.CENTER_VERTICAL);
            holder.body.setLayoutParams(lpForBodyTextView);
            holder.body.setPadding(getIntPadding(4), 0, 0, 0);
            holder.body.setSingleLine(true);
            holder.body.setLines(1);
            bodyImageView.setPadding(0, 0, 0, getIntPadding(2));
        } else {
            lpForBodyTextView.setMargins(0, 0, getIntPadding(6), getIntPadding(2));
            holder.body.setBackgroundResource(R.drawable.dialog_list_normal);
            holder.body.setPadding(0, 0, 0, getIntPadding(4));
            holder.body.setGravity(Gravity.TOP);
            holder.body.setSingleLine(false);
            holder.body.setLines(2);
            bodyImageView.setVisibility(View.INVISIBLE);
        }
        // The layout params are applied here as well, so the incoming branch also gets its new
        // margins.
        holder.body.setLayoutParams(lpForBodyTextView);
        holder.date.setText(message.getReadableDate());
        holder.body.setText(message.getPlainTextBody());
        // Any exception while filling the title, avatar or online flag is ignored, which leaves
        // the date and body already set.
        try {
            holder.title.setText(message.getTitle());
            if (message.isChat) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_multi_chat, 0, 0, 0);
                holder.title.setCompoundDrawablePadding(getIntPadding(2));
                String photo = message.getPhoto();     // avatar urls separated by "|"
                // The bar is escaped because split takes a regex; "a|b|c" yields three URLs, all
                // passed to the downloader for the one avatar view.
                String[] avatars = photo.split("\\|");
                imageDownloader.download(avatars, holder.avatar);
            } else {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                String photo = message.getPhoto();
                imageDownloader.download(photo, holder.avatar);
            }
            // Only an online value of exactly 1 shows the indicator.
            holder.online.setVisibility(message.getOnline() == 1 ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception ignored) {
        }

        return view;
    }

    @Override
    public void configurePinnedHeader(View view, int i, int i2) {

    }

    /**
     * No sections are used: every position maps to section 0 and there is no section array.
     */
    @Override
    public int getPositionForSection(int i) {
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

    static class ViewHolder {
        LinearLayout parentRowLayout;
        ImageView avatar;
        ImageView online;
        TextView title;
        TextView date;
        TextView body;
    }

    /**
     * An outgoing message the other side has not read yet is highlighted in the body.
     */
    private int getBodyBackgroundResource(Dialog message) {
        return message.isOut && !message.readState ? R.drawable.dialog_list_unread_from_me : R.drawable.dialog_list_normal;
    }

    /**
     * An incoming message not yet read highlights the whole row.
     */
    private int getMessageResource(Dialog message) {
        return !message.readState && !message.isOut ? R.drawable.dialog_list_unread : R.drawable.dialog_list_normal;
    }

    /**
     * Counts dialogs with the same unread-incoming test as getMessageResource; a null list gives
     * 0.
     */
    private int getUnreadCount() {
        int res = 0;
        if (list != null)
            for (Dialog structure : list)
                if (!structure.readState && !structure.isOut)
                    ++res;
        return res;
    }

    /**
     * Converts dp to pixels, rounding half up: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    private int getIntPadding(double dp) {
        double scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Looks up the dialog by uid. A known dialog is updated in place and moved to the top; an
     * unknown one is fetched by uid and inserted at the top when it arrives.
     */
    public void newMessage(ArrayList<LongPollAttachmentParcelable> LPAttachments, boolean isChat, boolean isOut, String message, String messageId, boolean readState, int time, int uid, String title, ArrayList<LongPollForwardMessages> forwardMessages) {
        // Before the first page has come there is no list to update; that page brings the dialog.
        if (list == null) {
            return;
        }
        Dialog dialog = null;
        for (Dialog d : list) {
            if (d.getUid() == uid) {
                dialog = d;
                break;
            }
        }
        if (dialog != null) {
            // The dialog is removed first and re-added at index 0, so the newest conversation is
            // listed first.
            list.remove(dialog);
            dialog.isChat = isChat;
            dialog.isOut = isOut;
            dialog.message = message;
            // Integer.decode also reads hex and octal forms and throws NumberFormatException on
            // non-numeric text, which would abort the update after the dialog was removed.
            dialog.messageId = Integer.decode(messageId);
            dialog.readState = readState;
            dialog.time = time;
            // Attachments become a list of type names: each attachment adds its type and, if it
            // has a location, "geo", and any forwarded messages add a single "fwd_messages".
            ArrayList<String> attachmentsTypes = new ArrayList<>();
            for (LongPollAttachment attachment : LPAttachments) {
                if (attachment.type != null) {
                    attachmentsTypes.add(attachment.type);
                }
                if (attachment.geo != null) {
                    attachmentsTypes.add("geo");
                }
            }
            if (forwardMessages.size() > 0) {
                attachmentsTypes.add("fwd_messages");
            }
            dialog.attachments = attachmentsTypes;
            list.add(0, dialog);
            notifyDataSetChanged();
        } else {
            new MessagesGetDialogsByIdExecute(context, uid, isChat, ApplicationData.getDisplayDensity() > 1.0f)
                    .setCallback(new MessagesGetDialogsByIdExecute.Callback() {
                        @Override
                        public void success(ArrayList<Dialog> dialogs) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty result adds nothing but still refreshes the view.
                                    if (dialogs.size() > 0) {
                                        list.add(0, dialogs.get(0));
                                    }
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void fail(int errorCode, String errorMessage) {
                        }
                    })
                    .execAsync();
        }
    }

    /**
     * Matches on the id of each dialog's last message, decoding messageId once per dialog checked,
     * and updates only the first match.
     */
    public void flagChanged(String messageId, boolean readState) {
        if (list != null) {
            for (Dialog d : list) {
                if (d.messageId == Integer.decode(messageId)) {
                    d.readState = readState;
                    notifyDataSetChanged();;
                    break;
                }
            }
        }
    }

    /**
     * A deleted last message removes its whole dialog from the list rather than showing an earlier
     * message.
     */
    public void deleteMessage(String messageId) {
        if (list == null) {
            return;
        }
        Dialog dialog = null;
        for (Dialog d : list) {
            if (d.messageId == Integer.decode(messageId)) {
                dialog = d;
                break;
            }
        }
        if (dialog != null) {
            list.remove(dialog);
            notifyDataSetChanged();
        }
    }

    /**
     * Every dialog with this uid is updated, but the view is refreshed only once and only if
     * something changed.
     */
    public void setUserOnline(Integer uid, int online) {
        if (list == null) {
            return;
        }
        boolean updated = false;
        for (Dialog d : list) {
            if (d.getUid() == uid) {
                d.setOnline(online);
                updated = true;
            }
        }
        if (updated) {
            notifyDataSetChanged();
        }
    }
}
