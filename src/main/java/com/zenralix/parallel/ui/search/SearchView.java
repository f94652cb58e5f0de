package com.zenralix.parallel.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zenralix.parallel.utility.ConfigPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The search bar of the clone and incognito-install screen: a back button, the query field and a
 * clear button. Submitting (the keyboard's search key or setQuery with submit) goes to the
 * OnQueryTextListener; the search history is kept in the preferences under "search_history".
 */
public class SearchView extends FrameLayout implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String KEY_HISTORY = "search_history";

    private final ImageButton backButton;
    private final EditText queryView;
    private final ImageButton clearButton;
    private final View divider;
    private boolean searchOpen;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private SearchActionListener searchActionListener;
    private CloseSearchBehavior closeSearchBehavior;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageButton(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(this);
        bar.addView(backButton, size, size);
        queryView = new EditText(context);
        queryView.setSingleLine(true);
        queryView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryView.setBackgroundColor(Color.TRANSPARENT);
        queryView.setOnEditorActionListener(this);
        bar.addView(queryView, new LinearLayout.LayoutParams(0, size, 1));
        clearButton = new ImageButton(context);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setOnClickListener(this);
        bar.addView(clearButton, size, size);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, size));
        divider = new View(context);
        divider.setBackgroundColor(0x1f000000);
        divider.setVisibility(View.GONE);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
        setTheme(0);
    }

    /**
     * Style 0 is the flat bar; any other style lifts it as a card.
     */
    public void setStyle(int style) {
        setElevation(style == 0 ? 0 : 4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Theme 0 is dark text on white, any other light text on dark.
     */
    public void setTheme(int theme) {
        setBackgroundColor(theme == 0 ? Color.WHITE : 0xff303030);
        queryView.setTextColor(theme == 0 ? 0xde000000 : Color.WHITE);
        queryView.setHintTextColor(theme == 0 ? 0x61000000 : 0x80ffffff);
    }

    public void setDivider(boolean show) {
        divider.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        this.searchViewListener = listener;
    }

    public void setSearchActionListener(SearchActionListener listener) {
        this.searchActionListener = listener;
    }

    public void setCustomCloseSearchBehavior(CloseSearchBehavior behavior) {
        this.closeSearchBehavior = behavior;
    }

    public void removeCustomCloseSearchBehavior() {
        this.closeSearchBehavior = null;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void showSearch(boolean animate) {
        searchOpen = true;
        setVisibility(View.VISIBLE);
        queryView.requestFocus();
    }

    /**
     * Clears the query and tells the listener; a custom close behaviour then takes over hiding the
     * bar, otherwise it is hidden at once.
     */
    public void closeSearch(boolean animate) {
        if (!searchOpen) {
            return;
        }
        searchOpen = false;
        queryView.setText(null);
        queryView.clearFocus();
        hideKeyboard();
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
        if (closeSearchBehavior != null) {
            closeSearchBehavior.onCloseSearch();
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setQuery(CharSequence query, boolean submit) {
        queryView.setText(query);
        if (query != null) {
            queryView.setSelection(queryView.length());
        }
        if (submit) {
            submitQuery();
        }
    }

    public List<String> getSearchSuggestions() {
        String stored = ConfigPreferences.getInstance().getString(KEY_HISTORY, null);
        List<String> history = TextUtils.isEmpty(stored) ? null : JSON.parseArray(stored, String.class);
        return history == null ? new ArrayList<String>() : history;
    }

    public void saveSearchRecord(List<String> history) {
        ConfigPreferences.getInstance().putString(KEY_HISTORY, JSON.toJSONString(history));
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            if (searchActionListener != null) {
                searchActionListener.onSearchBackClick();
            }
            closeSearch(true);
        } else if (view == clearButton) {
            queryView.setText(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            submitQuery();
        }
        return true;
    }

    private void submitQuery() {
        CharSequence query = queryView.getText();
        if (queryTextListener != null && queryTextListener.onQueryTextSubmit(query == null ? null : query.toString())) {
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);
    }

    public interface SearchViewListener {
        void onSearchViewClosed();
    }

    public interface SearchActionListener {
        void onSearchBackClick();
    }

    public interface CloseSearchBehavior {
        void onCloseSearch();
    }
}
