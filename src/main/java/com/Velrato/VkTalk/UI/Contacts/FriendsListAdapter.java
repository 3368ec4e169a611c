package com.Velrato.VkTalk.UI.Contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.Velrato.VkTalk.R;

import java.util.ArrayList;

/**
 * One list made of sections of friends, in insertion order; a row's item is its
 * UserProfileParcelable. A titled section starts with a disabled header row; a section titled ""
 * has none.
 */
public class FriendsListAdapter extends BaseAdapter {

    private final static int TYPE_SECTION_HEADER = 0;
    /**
     * Entry i of headers belongs to entry i of sections; add keeps them in step.
     */
    private final ArrayAdapter<String> headers;
    private final ArrayList<BaseAdapter> sections = new ArrayList<BaseAdapter>();

    public FriendsListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context, R.layout.list_header);
    }

    public void addSection(String header, FriendsRowAdapter rows) {
        add(header, rows);
    }

    protected void add(String header, BaseAdapter rows) {
        headers.add(header);
        sections.add(rows);
    }

    private int headerRows(int section) {
        return headers.getItem(section).length() == 0 ? 0 : 1;
    }

    /**
     * Returns the section of a position and the row in it, -1 for the section's header.
     */
    private int[] locate(int position) {
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getCount() + headerRows(i);
            // For example, "Important" with 2 rows then "A" with 3: position 0 gives {0, -1}, 2
            // gives {0, 1}, 3 gives {1, -1} and 4 gives {1, 0}.
            if (position < size) return new int[]{i, position - headerRows(i)};
            position -= size;
        }
        // Null past the end. The callers index the result at once, so positions must be below
        // getCount.
        return null;
    }

    public int getCount() {
        int total = 0;
        for (int i = 0; i < sections.size(); i++)
            total += sections.get(i).getCount() + headerRows(i);
        return total;
    }

    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? headers.getItem(at[0]) : sections.get(at[0]).getItem(at[1]);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        // The header type, then the row types of the sections.
        int types = 1;
        for (BaseAdapter rows : sections)
            types = Math.max(types, 1 + rows.getViewTypeCount());
        return types;
    }

    public int getItemViewType(int position) {
        int[] at = locate(position);
        // Row types are shifted by one so none equals the header type 0.
        return at[1] < 0 ? TYPE_SECTION_HEADER : 1 + sections.get(at[0]).getItemViewType(at[1]);
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        // Headers cannot be clicked.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] < 0)
            return headers.getView(at[0], convertView, parent);
        return sections.get(at[0]).getView(at[1], convertView, parent);
    }
}
