/*
 * Shows a people-search screen with two lists that trade places by query: while the search box is
 * empty, a sectioned list of friend requests then suggestions, fetched asynchronously and cached
 * in static fields; once text is typed, a flat list of user search results. Each text change
 * stores the query and calls setListAdapter, which picks the visible list and builds its adapter.
 * Fetch results arrive in a callback and are applied through runOnUiThread, which fills the cache,
 * drops the old section adapter and rebuilds it. Tapping a row opens UserActivity with the profile
 * and a type telling whether it came from requests, suggestions or the search.
 */
package com.Velrato.VkTalk.UI.SearchDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Contacts.FriendsRowAdapter;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.UIBase.VKActivity;
import com.Velrato.VkTalk.UserActivity;
import com.Velrato.VkTalk.VkApi.Method.FriendsGetRequestsSuggestionsExecute;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SearchActivity extends VKActivity {
    private ListView searchListView;
    private ListView typedSearchListView;
    private SearchListAdapter adapter;
    public ProgressBar searchCenterProgressBar;
    private String search = "";

    /**
     * Static, so the fetched lists outlive this activity and a later instance in the same process
     * shows them without a new fetch; the cache counts only when both are non-null.
     */
    private static ArrayList<UserProfileParcelable> friendRequests = null;
    private static ArrayList<UserProfileParcelable> friendSuggestions = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        searchCenterProgressBar = (ProgressBar) findViewById(R.id.searchCenterProgressbar);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke lands here; a non-empty query builds a fresh typed adapter, and
                // with it a fresh search request, each time.
                search = editable.toString();
                setListAdapter();
            }
        };

        EditText searchEditText = (EditText) findViewById(R.id.searchBar);
        searchEditText.addTextChangedListener(watcher);

        searchListView = (ListView) findViewById(R.id.searchListView);
        typedSearchListView = (ListView) findViewById(R.id.typedSearchListView);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position counts the hint header view, so the adapter maps it; the last
                // element is the section number, 0 for requests and 1 for suggestions, matching
                // the order makeAdapter adds sections.
                Vector<Object> result = adapter.getItemWithSectionNum(position);
                UserProfileParcelable user = (UserProfileParcelable) result.firstElement();
                int sectionNum = (Integer) result.lastElement();
                Intent intent = new Intent(SearchActivity.this, UserActivity.class);
                intent.putExtra("userProfile", user);
                if (sectionNum == 0) {
                    intent.putExtra("type", UserActivity.FROM_REQUEST_TYPE);
                } else {
                    intent.putExtra("type", UserActivity.FROM_SUGGESTIONS_TYPE);
                }
                startActivity(intent);

            }
        });

        typedSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The typed list has no header view, so the position indexes the results directly.
                UserProfileParcelable user = (UserProfileParcelable) parent.getItemAtPosition(position);
                Intent intent = new Intent(SearchActivity.this, UserActivity.class);
                intent.putExtra("userProfile", user);
                intent.putExtra("type", UserActivity.FROM_SEARCH_TYPE);
                startActivity(intent);
            }
        });
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.search_hint_layout, searchListView, false);
        // Not selectable, and added before any adapter is set, which older Android versions
        // require for header views; it shifts every row of searchListView down by one position.
        searchListView.addHeaderView(header, null, false);

        // search still holds its empty initial value here, so the requests and suggestions list is
        // what the screen opens with.
        if (search == null || search.length() == 0) {
            if (friendRequests == null || friendSuggestions == null) {
                // The layout shows the progress bar at start; it is hidden when the result arrives.
                new FriendsGetRequestsSuggestionsExecute(this).setCallback(new FriendsGetRequestsSuggestionsExecute.Callback() {
                    @Override
                    public void success(Vector<ArrayList<UserProfileParcelable>> result) {
                        final Vector<ArrayList<UserProfileParcelable>> friends = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchCenterProgressBar.setVisibility(ProgressBar.GONE);
                                // The result vector holds requests first and suggestions last.
                                friendRequests = friends.firstElement();
                                friendSuggestions = friends.lastElement();
                                // Rebuilt, as one built from no data while the query was typed
                                // and cleared would stay.
                                adapter = null;
                                setListAdapter();

                            }
                        });

                    }

                    // A failed fetch leaves the cache null and the progress bar showing.
                    @Override
                    public void fail(int code, String message) {
                    }
                }).execAsync();

            } else {
                // Cached from an earlier instance: shown at once.
                searchCenterProgressBar.setVisibility(ProgressBar.GONE);
                setListAdapter();
            }
        } else {
            typedSearchListView.setVisibility(ListView.VISIBLE);
            searchListView.setVisibility(ListView.GONE);
            setTypedAdapter();
        }
    }

    @Override
    public void onResume() {
        SettingsService.setAppActive(true);
        // A refetch runs only when the friends-updated flag is set and no query is typed; with a
        // query the typed list is left as it is.
        if (SettingsService.getFriendsUpdated()) {
            SettingsService.setFriendsUpdated(true);
            if (search == null || search.length() == 0) {
                // Shows the bar before the fetch; the callback hides it again.
                searchCenterProgressBar.setVisibility(ProgressBar.VISIBLE);
                new FriendsGetRequestsSuggestionsExecute(this).setCallback(new FriendsGetRequestsSuggestionsExecute.Callback() {
                    @Override
                    public void success(Vector<ArrayList<UserProfileParcelable>> result) {
                        final Vector<ArrayList<UserProfileParcelable>> friends = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchCenterProgressBar.setVisibility(ProgressBar.GONE);
                                friendRequests = friends.firstElement();
                                friendSuggestions = friends.lastElement();
                                // The section adapter is rebuilt so the refreshed data reaches the list.
                                adapter = null;
                                setListAdapter();

                            }
                        });
                    }

                    @Override
                    public void fail(int code, String message) {
                    }
                }).execAsync();
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        SettingsService.setAppActive(false);
        super.onPause();
    }

    /**
     * Picks the list for the current query. The section adapter is built only when adapter is
     * null, so callers that want new data clear it first; the typed adapter, by contrast, is
     * rebuilt on every call with a non-empty query.
     */
    private void setListAdapter() {
        if (search == null || search.length() == 0) {
            typedSearchListView.setVisibility(ListView.GONE);
            searchListView.setVisibility(ListView.VISIBLE);
            if (adapter == null) {
                adapter = makeAdapter(friendRequests, friendSuggestions);
                searchListView.setAdapter(adapter);
            }
        } else {
            typedSearchListView.setVisibility(ListView.VISIBLE);
            searchListView.setVisibility(ListView.GONE);
            setTypedAdapter();
        }
    }

    public void updateCenterProgressBarState() {
        // Toggles the bar: VISIBLE becomes GONE, and any other state, INVISIBLE included, becomes
        // VISIBLE.
        searchCenterProgressBar.setVisibility(searchCenterProgressBar.getVisibility() == ProgressBar.VISIBLE ? ProgressBar.GONE : ProgressBar.VISIBLE);
    }

    private void setTypedAdapter() {
        TypedSearchListAdapter adpt = new TypedSearchListAdapter(this, search);
        typedSearchListView.setAdapter(adpt);
    }

    /**
     * Wraps each list in a FriendsRowAdapter with the friends row layout and adds the sections in
     * the order getSortedData returns, which fixes section 0 as requests and section 1 as
     * suggestions for the click handler.
     */
    private SearchListAdapter makeAdapter(ArrayList<UserProfileParcelable> requests, ArrayList<UserProfileParcelable> suggestions) {
        ArrayList<FriendsListSection> friendsListSections = getSortedData(requests, suggestions);
        SearchListAdapter adapter = new SearchListAdapter(this);

        for (FriendsListSection section : friendsListSections) {
            adapter.addSection(section.header, new FriendsRowAdapter(this, R.layout.contacts_friends_row, section.friends));
        }

        return adapter;
    }

    /**
     * Pairs each list with its header string, requests first; the lists themselves are passed
     * through in their given order, not sorted.
     */
    ArrayList<FriendsListSection> getSortedData(ArrayList<UserProfileParcelable> requests, List<UserProfileParcelable> suggestions) {
        ArrayList<FriendsListSection> data = new ArrayList<FriendsListSection>();
        data.add(new FriendsListSection(getString(R.string.contacts_search_request), requests));
        data.add(new FriendsListSection(getString(R.string.suggestions), suggestions));
        return data;
    }

    /**
     * Holds one header string and the profiles shown under it.
     */
    private class FriendsListSection {
        public final String header;
        public final List<UserProfileParcelable> friends;

        public FriendsListSection(String _header, List<UserProfileParcelable> _friends) {
            header = _header;
            friends = _friends;
        }
    }
}
