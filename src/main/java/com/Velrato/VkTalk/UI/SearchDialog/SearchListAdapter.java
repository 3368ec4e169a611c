/*
 * Joins several row adapters into one list, each preceded by a header row drawn from an
 * ArrayAdapter of section names. Sections live in an insertion-ordered map keyed by name, and the
 * position methods walk them in that order, subtracting each section's item count plus one for its
 * header until the position falls inside one. Header rows report view type 0 and are disabled;
 * item types are offset past earlier sections' types so they never clash with headers or with each
 * other.
 */
package com.Velrato.VkTalk.UI.SearchDialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.UI.Contacts.FriendsRowAdapter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

class SearchListAdapter extends BaseAdapter {

    private final static int TYPE_SECTION_HEADER = 0;
    private final Context context;
    private final ArrayAdapter<String> headers;
    /**
     * Section names key the map, so headers and sections stay in step only while each name is
     * distinct.
     */
    private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

    public SearchListAdapter(Context _context)
    {
        this.context = _context;
        headers = new ArrayAdapter<String>(context, R.layout.list_header);
    }

    public void addSection(String section, FriendsRowAdapter adapter)
    {
        headers.add(section);
        sections.put(section, adapter);
    }

    /**
     * Takes an adapter position, not counting the ListView's own header view: the first position
     * of a section returns its name string, later ones the inner item, and a position past the end
     * gives null.
     */
    public Object getItem(int position)
    {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return (section);
            if (position < size) return (adapter.getItem(position - 1));
            position -= size;
        }
        return (null);
    }

    /**
     * Takes a ListView position, which counts the one header view SearchActivity adds, and handles
     * two sections. Example with 3 requests and 2 suggestions: position 4 gives 4-2 = 2 < 3, so
     * request 2 in section 0; position 6 fails that test, then 6-3-3 = 0 < 2 gives suggestion 0 in
     * section 1. headerPos keeps the first section's size to skip its rows.
     */
    public Vector<Object> getItemWithSectionNum(int position) {
        try {
            Vector<Object> data;
            int i = 0;
            int headerPos = -1;
            for (Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount();

                if (headerPos == -1) {
                    headerPos = size;
                }
                data = new Vector<Object>();
                if (position - 2  < size && i == 0) {
                    data.add(adapter.getItem(position - 2));
                    data.add(0);
                    return (data);
                }
                if (headerPos != -1 && position - 3 - headerPos < size && i == 1) {
                    data.add(adapter.getItem(position - 3 - headerPos));
                    data.add(1);
                    return (data);
                }
                i++;
            }
        } catch (Exception e) {
        }
        // Reached when the position lies past both sections or an inner adapter throws, for
        // example on a negative index.
        return (null);
    }

    public int getCount()
    {
        int total = 0;
        for (Adapter adapter : this.sections.values()) {
            if (adapter != null) {
                try {
                    total += adapter.getCount() + 1;
                } catch (Exception e) {
                }
            }
        }
        // Items plus headers: with 3 requests and 2 suggestions that gives 7.
        return (total);
    }

    public int getViewTypeCount() {
        // One type shared by all headers, plus each inner adapter's own count.
        int total = 1;
        // assume that headers count as one stubbed views
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return (total);
    }

    public int getItemViewType(int position)
    {
        // Starts at 1 because 0 is reserved for headers, and grows by each passed section's type
        // count.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return (TYPE_SECTION_HEADER);
            if (position < size)
                return (type + adapter.getItemViewType(position - 1));

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return (-1);
    }

    public boolean isEnabled(int position)
    {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        int j = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return (headers.getView(j, convertView, parent));
            if (position < size)
                return (adapter.getView(position - 1, convertView, parent));

            position -= size;
            j++;
        }
        return (null);
    }

    public long getItemId(int position) {

        return (position);
    }

}
