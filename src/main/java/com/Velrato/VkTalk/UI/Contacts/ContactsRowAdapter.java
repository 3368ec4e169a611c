package com.Velrato.VkTalk.UI.Contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Velrato.VkTalk.Helper.ImageDownloader;
import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.VkApi.DataStructures.UserContactProfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one section of phone contacts: contact name, phone, and the VK avatar and online
 * mark of a contact found on VK, or else the phone's own contact photo.
 */
public class ContactsRowAdapter extends BaseAdapter {
    /**
     * Row types must stay below getViewTypeCount. FriendsListAdapter shifts them up by one, past
     * its header type.
     */
    private final static int TYPE_ON_VK = 0;
    private final static int TYPE_NOT_ON_VK = 1;
    private final Context context;
    private final int rowLayoutResId;
    private final List<UserContactProfile> contacts;
    private final ImageDownloader imageDownloader;

    public ContactsRowAdapter(Context _context, int _rowLayoutResId, List<UserContactProfile> _contacts) {
        context = _context;
        rowLayoutResId = _rowLayoutResId;
        // A null list shows no rows.
        contacts = _contacts == null ? new ArrayList<UserContactProfile>() : _contacts;
        // Each section has its own downloader, so avatars are cached per section.
        imageDownloader = new ImageDownloader(context);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
    }

    /**
     * The photo of the contact that owns the phone data row id, or null when it has none.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
        // The id is a data row id, so its contact id is looked up before the photo can be opened.
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID},
                ContactsContract.Data._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (cursor == null) return null;
        long contactId = -1;
        if (cursor.moveToFirst()) contactId = cursor.getLong(0);
        // Closed before the photo is read. A contactId of -1 here means no such data row.
        cursor.close();
        if (contactId == -1) return null;
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        // Null when the contact has no photo.
        if (input == null) return null;
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                // A failed close is ignored; the decoded bitmap, or null, is returned anyway.
                input.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Rows of contacts on VK and of the others get separate views, so a pending avatar download
     * never lands on a row that shows a phone photo.
     */
    @Override
    public int getItemViewType(int position) {
        return contacts.get(position).profile != null ? TYPE_ON_VK : TYPE_NOT_ON_VK;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        UserContactProfile contact = contacts.get(position);
        ViewHolder holder;

        // A recycled row keeps its holder in the row view's tag. The avatar's own tag belongs to
        // ImageDownloader.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(rowLayoutResId, viewGroup, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.friend_name);
            holder.phone = (TextView) view.findViewById(R.id.friend_subname);
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.online = view.findViewById(R.id.online);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(contact.contactsName);
        holder.phone.setText(contact.phone);
        // INVISIBLE keeps the mark's space so names line up; only online == 1 shows it.
        holder.online.setVisibility(contact.profile != null && contact.profile.online == 1 ? View.VISIBLE : View.INVISIBLE);
        if (contact.profile != null) {
            imageDownloader.download(contact.profile.photo, holder.avatar);
        } else {
            // The invite row has no phone data row, so it shows the placeholder.
            Bitmap photo = contact.phoneUid == null ? null : loadContactPhoto(context.getContentResolver(), Long.parseLong(contact.phoneUid));
            if (photo != null)
                holder.avatar.setImageBitmap(photo);
            else
                holder.avatar.setImageResource(R.drawable.contact_nophoto);
        }
        return view;
    }

    class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView phone;
        View online;
    }
}
