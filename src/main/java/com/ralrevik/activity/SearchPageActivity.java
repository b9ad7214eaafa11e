/*
 * Runs the product search screen: while the field is empty it shows stored search history and a
 * popular keyword list, and once text is entered it switches to a pull-to-refresh result list.
 * Typing is debounced through messageHandler into searchFromInput, while Enter or a keyword tap
 * goes through performSearch and searchOnServer; all requests go to playeService, which may still
 * be null, so each step re-posts itself on a timer until it is set. Replies come back through
 * msgCallback, which merges search results into PlayeApp.instance.searchResultEnhanced, the list
 * that resultAdapter and the row click handler both index. currentSearch holds the last request
 * sent and is compared with each reply so that stale results are dropped.
 */
package com.ralrevik.activity;

import CalleLin.PopularSearchAdapter;
import CalleLin.SearchResultAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevik.content.PlayeStorage;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.PopularData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.SearchParamEnchanced;
import com.ralrevik.data.SearchResultEnhancedData;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.ProductLoader;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SearchPageActivity extends BaseFrameActivity implements View.OnClickListener {

    /**
     * Each step that can be delayed or retried has its own message code, so removeMessages can
     * cancel one kind of pending step without touching the others.
     */
    private static final int MSG_SERVICE_BINDING = 0;
    private static final int MSG_CACHE_MEDIA = 2;
    private static final int MSG_LOAD_MORE_COMPLETE = 3;
    private static final int MSG_RESET_ADAPTER_SELECTION = 4;
    private static final int MSG_SEARCH_DELAY    = 5;
    private static final int MSG_DELAYED_SEARCH  = 6;

    private TextView resultTitleText;
    private TextView titleSmallText;

    private LinearLayout historyLayout;
    private LinearLayout popularLayout;
    private LinearLayout suggestedLayout;
    private LinearLayout resultLayout;

    private PopularSearchAdapter popularAdapter;
    private PopularSearchAdapter historyAdapter;
    private PopularSearchAdapter suggestedAdapter;
    private SearchResultAdapter resultAdapter;

    private Drawable clearIcon;
    private EditText searchEdit;

    private PullToRefreshListView resultListView;
    private ListView popularListView;
    private ListView historyListView;
    private ListView suggestedListView;

    private ArrayList<String> popularKeywords = null;
    private ArrayList<String> historyKeywords = null;
    private ArrayList<String> suggestedKeywords = null;

    private SearchParamEnchanced currentSearch; // Temporarily stores search request from the user for Checking the response

    /**
     * The Handler is built during field initialisation with no explicit Looper, so it runs
     * callbacks on the thread that creates the activity; returning true marks a message as
     * handled.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVICE_BINDING:
                    bindServiceThenLoad();
                    return true;
                case MSG_CACHE_MEDIA:
                    if (playeService != null) {
                        playeService.cacheProductMedia((MediaData) msg.obj);
                    } else {
                        // Message.obtain(msg) copies the message, because the one being dispatched
                        // is recycled after handleMessage returns and cannot be sent again; the
                        // copy is retried every 200 ms until the service is bound.
                        messageHandler.sendMessageDelayed(Message.obtain(msg), 200);
                    }
                    return true;
                case MSG_LOAD_MORE_COMPLETE:
                    if (resultListView != null && resultListView.isRefreshing()) {
                        resultListView.onRefreshComplete();
                    }
                    return true;
                case MSG_RESET_ADAPTER_SELECTION:
                    return true;
                case MSG_SEARCH_DELAY:
                    searchFromInput();
                    return true;
                case MSG_DELAYED_SEARCH:
                    searchOnServer();
                    return true;
            }
            return false;
        }
    });

    private TextWatcher searchTextWatcher = new TextWatcher() {

        CharSequence changedText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changedText = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // changedText is captured in onTextChanged. Non-empty text switches to result mode and
            // schedules a search; empty text returns to the keyword lists and clears results.
            if (changedText != null && changedText.length() > 0) {
                searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
                setSearchMode(false);
                scheduleSearchDelay();
            } else {
                searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                setSearchMode(true);
                clearSearchResults();
            }

            // This runs on every edit, including the setText done by keyword taps, so those taps
            // must set their highlight after setText or it would be cleared straight away.
            clearSearchSelections();
        }
    };

    private View.OnTouchListener searchTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Touch on the clear icon at the right edge
                    if ((int) event.getX() > v.getWidth() - 48.0F * getResources().getDisplayMetrics().density) {
                        if (searchEdit.getText().length() <= 0) {
                            // With no text there is no icon to tap, so the touch is left to the
                            // EditText.
                            return false;
                        }

                        clearSearchText();
                        result = true;

                        // Trick to keep cursor from moving
                        int inType = searchEdit.getInputType();
                        searchEdit.setInputType(0);
                        searchEdit.onTouchEvent(event);
                        searchEdit.setInputType(inType);
                    }

                    break;
            }

            return result;
        }
    };

    private AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String text = historyKeywords.get(position);
            searchEdit.setText(text);
            performSearch(text);
            // performSearch can move the tapped keyword to the front of historyKeywords through
            // saveSearchHistory, so the highlight uses indexOf to find where it now sits rather
            // than the old position.
            historyAdapter.setSelectedPosition(historyKeywords.indexOf(text));
        }
    };

    private AdapterView.OnItemClickListener popularClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String text = popularKeywords.get(position);
            searchEdit.setText(text);
            // The selection is set after setText, whose watcher resets all selections, so this
            // highlight stays.
            popularAdapter.setSelectedPosition(position);
            performSearch(text);
        }
    };

    private AdapterView.OnItemClickListener suggestedClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String text = suggestedKeywords.get(position);
            searchEdit.setText(text);
            suggestedAdapter.setSelectedPosition(position);
            performSearch(text);
        }
    };

    private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProductParam product = new ProductParam();
            // The row id, not the position, is used as the index into the shared product list that
            // resultAdapter was given.
            product.product_id = (int) PlayeApp.instance.searchResultEnhanced.products.get((int) id).productId;

            // Loading is shown only when trackProductView accepts the request; the 501 reply in
            // msgCallback hides it and opens ProductPageActivity.
            if (playeService != null && playeService.trackProductView(product)) {
                PlayeApp.instance.showLoading(SearchPageActivity.this);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops pending binding, search and retry messages so none of them runs against this
        // activity after it is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDrawers(R.layout.playe_search);

        historyLayout = (LinearLayout) findViewById(R.id.lLHistory);
        popularLayout = (LinearLayout) findViewById(R.id.lLPopular);
        resultLayout = (LinearLayout) findViewById(R.id.lLSearchResult);
        suggestedLayout = (LinearLayout) findViewById(R.id.lLSuggested);

        // The four layouts must be looked up before this call, since setSearchMode changes their
        // visibility.
        setSearchMode(true);
        suggestedLayout.setVisibility(View.GONE);

        resultTitleText = (TextView) findViewById(R.id.txSearchTop);
        titleSmallText = (TextView) findViewById(R.id.txSearchTopSmall);
        ((ImageView) findViewById(R.id.title_bar_menu_btn)).setOnClickListener(this);

        clearIcon = getResources().getDrawable(R.drawable.btn_canceltext);
        searchEdit = (EditText) findViewById(R.id.edtSearch);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                boolean result = false;
                // Both the IME search action and a hardware Enter key start a search; the event is
                // consumed even when the field is empty and only a toast is shown.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String keyword = tv.getText().toString();
                    if (keyword == null || keyword.length() == 0) {
                        PlayeApp.instance.showToast(R.string.STR_SEARCH_EMPTY);
                    } else {
                        performSearch(keyword);
                    }
                    result = true;
                }
                return result;
            }
        });
        searchEdit.addTextChangedListener(searchTextWatcher);
        searchEdit.setOnTouchListener(searchTouchListener);

        // The lists and adapters are created before loadHistory, because its onPostExecute writes
        // to historyKeywords and historyAdapter.
        initHistoryList();
        initPopularList();
        initSuggestedList();
        initResultList();
        loadHistory();

        // Polls every 100 ms until playeService is set, then asks for the popular list, which
        // arrives in msgCallback under service 601.
        bindServiceThenLoad();
    }

    @Override
    protected void onResume() {
        setPageType(13);
        if (popularAdapter != null) {
            popularAdapter.notifyDataSetChanged();
        }

        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        clearCache();
    }

    /**
     * True while the result list is shown; setSearchMode stores the inverse of its argument here.
     */
    private boolean inResultMode = false;

    @Override
    public void onBackPressed() {
        // In result mode, back returns to the keyword lists instead of leaving the screen.
        if (inResultMode) {
            clearSearchText();
            setSearchMode(true);
        } else {
            super.onBackPressed();
        }
    }

    private void clearSearchText() {
        searchEdit.setText("");
        searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        setSearchMode(true);
        clearSearchResults();
    }

    /**
     * Refills the same list object that historyAdapter was built with; a null result leaves the
     * current history unchanged.
     */
    private void setHistoryKeywords(List<String> keywords) {
        if (keywords != null) {
            historyKeywords.clear();

            for (int i = 0; i < keywords.size(); i++) {
                historyKeywords.add(keywords.get(i));
            }

            if (historyKeywords.size() > 0) {
            }
        }
    }

    /**
     * Keeps only the value string of each PopularData, in the order received.
     */
    private void setPopularKeywords(ArrayList<PopularData> keywords) {
        if (keywords != null) {
            popularKeywords.clear();

            for (int i = 0; i < keywords.size(); i++) {
                popularKeywords.add(keywords.get(i).value);
            }
        }
    }

    private void initHistoryList() {
        historyKeywords = new ArrayList<String>();
        historyListView = (ListView) findViewById(R.id.lvHistory);
        historyAdapter = new PopularSearchAdapter(this, historyKeywords);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(historyClickListener);
    }

    private void initPopularList() {
        popularKeywords = new ArrayList<String>();
        popularListView = (ListView) findViewById(R.id.lvPopular);
        popularAdapter = new PopularSearchAdapter(this, popularKeywords);
        popularListView.setAdapter(popularAdapter);
        popularListView.setOnItemClickListener(popularClickListener);
    }

    private void initSuggestedList() {
        suggestedKeywords = new ArrayList<String>();
        suggestedListView = (ListView) findViewById(R.id.lvSuggested);
        suggestedAdapter = new PopularSearchAdapter(this, suggestedKeywords);
        suggestedListView.setAdapter(suggestedAdapter);
        suggestedListView.setOnItemClickListener(suggestedClickListener);
        suggestedLayout.setVisibility(View.GONE);
    }

    private void initResultList() {
        resultListView = (PullToRefreshListView) findViewById(R.id.lvSearchResult);
        resultListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        resultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void a(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void b(PullToRefreshBase<ListView> refreshView) {
                messageHandler.sendEmptyMessage(MSG_LOAD_MORE_COMPLETE);
            }

        });

        ListView listView = resultListView.getRefreshableView();
        // Any touch on the results hides the keyboard; returning false lets scrolling and row
        // clicks go on as usual.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PlayeUtils.logError("Result lIst onTouched");
                hideKeyboard();
                return false;
            }
        });

        // Starts with no products; the 604 reply in msgCallback passes the shared list in later.
        resultAdapter = new SearchResultAdapter(this, null);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(resultClickListener);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * true shows history and popular keywords and hides results; false does the reverse.
     */
    private void setSearchMode(boolean enable) {
        historyLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        popularLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        resultLayout.setVisibility(!enable ? View.VISIBLE : View.GONE);
        inResultMode = !enable;
    }

    private void clearSearchResults() {
        // Nothing is cleared until a first result exists. Setting products to an empty list makes
        // the next reply in msgCallback replace the list rather than append to it.
        if (PlayeApp.instance.searchResultEnhanced != null) {
            PlayeApp.instance.searchResultEnhanced.searchParam = null;
            PlayeApp.instance.searchResultEnhanced.products = new ArrayList<>();
            resultAdapter.setProducts(new ArrayList<>());
            resultAdapter.notifyDataSetChanged();
            resultTitleText.setText("");
            titleSmallText.setText("");
        }
    }

    private void clearSearchSelections() {
        if (popularAdapter != null && popularAdapter.getSelectedPosition() >= 0) {
            popularAdapter.setSelectedPosition(-1);
        }

        if (historyAdapter != null && historyAdapter.getSelectedPosition() >= 0) {
            historyAdapter.setSelectedPosition(-1);
        }

        if (suggestedAdapter != null && suggestedAdapter.getSelectedPosition() >= 0) {
            suggestedAdapter.setSelectedPosition(-1);
        }
    }

    private void loadHistory() {
        // Stored keywords are read off the main thread; onPostExecute then runs on the main
        // thread, where the adapter is updated.
        new AsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground(Void... params) {
                return PlayeStorage.getSearchKeywords();
            }

            @Override
            protected void onPostExecute(List<String> result) {
                setHistoryKeywords(result);
                historyAdapter.setItems(historyKeywords);
            };

        }.execute();
    }

    private void bindServiceThenLoad() {
        if (playeService == null) {
            messageHandler.sendEmptyMessageDelayed(MSG_SERVICE_BINDING, 100);
        } else {
            PlayeApp.instance.showLoading(this);
            ProductLoader.getInstance().requestPopularList();
        }
    }

    private void performSearch(String queryKeyword) {
        hideKeyboard();

        // Compares the new keyword with the last request, but only once a result with a keyword
        // has been stored.
        if (currentSearch != null &&
                PlayeApp.instance.searchResultEnhanced != null &&
                PlayeApp.instance.searchResultEnhanced.searchParam != null &&
                PlayeApp.instance.searchResultEnhanced.searchParam.keyword != null) {

            // Repeating the last keyword sends no new request: loading is shown only if its
            // results have not arrived and no pull refresh is running, and the keyword is still
            // moved to the top of the history.
            if (currentSearch.keyword.equals(queryKeyword)) {
                if (PlayeApp.instance.searchResultEnhanced.searchParam.keyword.equals(queryKeyword)) {
                } else if (resultListView == null || !resultListView.isRefreshing()) {
                    PlayeApp.instance.showLoading(SearchPageActivity.this);
                }
                saveSearchHistory(queryKeyword);
                return;
            }

            // A refinement keeps the shown results, for example "shoe" to "shoes"; an unrelated
            // keyword such as "bag" clears them first.
            if (!queryKeyword.contains(currentSearch.keyword)) {
                clearSearchResults();
            }
        }

        // Puts the cursor at the end of the text, which keyword taps have just replaced.
        searchEdit.setSelection(searchEdit.getText().length());

        // Each new keyword starts a fresh request for the first 10 items.
        currentSearch = new SearchParamEnchanced();
        currentSearch.keyword = queryKeyword;
        currentSearch.limit = 10;
        currentSearch.offset = 0;
        searchOnServer();
    }

    private void searchOnServer() {
        if (playeService == null) {
            // Retries every 200 ms until the service is bound; currentSearch is read only when the
            // retry runs, so a newer keyword set meanwhile is the one sent.
            messageHandler.sendEmptyMessageDelayed(MSG_DELAYED_SEARCH, 200);
        } else {
            // A running pull refresh already shows progress, so the loading overlay is skipped
            // then.
            if (resultListView == null || !resultListView.isRefreshing()) {
                PlayeApp.instance.showLoading(SearchPageActivity.this);
            }
            playeService.searchProducts(currentSearch);
            saveSearchHistory(currentSearch.keyword);
            // "Searching" is shown only when the title is empty, so a result count already on
            // screen stays while a refinement loads.
            if (TextUtils.isEmpty(resultTitleText.getText().toString())) {
                resultTitleText.setText("" + getResources().getString(R.string.STR_SEARCHING));
            }
            AnalyticsTracker.trackSearch(currentSearch.keyword);
        }
    }

    private void saveSearchHistory(String keyword) {
        // The keyword is written to storage on a background task while the in-memory list is
        // updated at once on this thread.
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                PlayeStorage.saveSearchKeyword(params[0]);
                return null;
            }
        }.execute(keyword);

        // Remove earlier occurrences of the keyword
        int numKeywords = historyKeywords.size();

        // After a removal, numKeywords and i are both decreased so the element that shifted into
        // slot i is checked too and the loop stays in range.
        for (int i = 0; i < numKeywords; i++) {
            if (historyKeywords.get(i).equals(keyword)) {
                historyKeywords.remove(i);
                numKeywords--;
                i--;
            }
        }

        // Remove the oldest history if there is too much keywords
        while (historyKeywords.size() > 7) {
            historyKeywords.remove(7);
        }

        // Trimming to 7 before inserting keeps at most 8 entries, newest first: with 8 stored and
        // a new keyword, the eighth is dropped and the new one goes to index 0.
        historyKeywords.add(0, currentSearch.keyword);
        historyAdapter.notifyDataSetChanged();
    }

    private void scheduleSearchDelay() {
        // Debounce: each keystroke cancels the pending search and restarts the 800 ms wait, so
        // keys typed at 0, 300 and 500 ms lead to a single search at 1300 ms.
        messageHandler.removeMessages(MSG_SEARCH_DELAY);
        messageHandler.sendEmptyMessageDelayed(MSG_SEARCH_DELAY, 800);

        String newString = searchEdit.getText().toString();
        // Clear search results when the text no longer contains the previous keyword
        if (!TextUtils.isEmpty(newString) &&
                PlayeApp.instance.searchResultEnhanced != null &&
                PlayeApp.instance.searchResultEnhanced.searchParam != null &&
                PlayeApp.instance.searchResultEnhanced.searchParam.keyword != null) {

            // Shown results stay only while the text still contains their keyword, for example
            // "red" to "red shoe".
            if (!newString.contains(PlayeApp.instance.searchResultEnhanced.searchParam.keyword)) {
                clearSearchResults();
            }

        } else {
            // Empty text, or no stored result keyword, always clears the results.
            clearSearchResults();
        }
    }

    private void searchFromInput() {
        // Typed searches need at least 3 characters; shorter text only waits for more typing.
        if (searchEdit != null && searchEdit.getText().length() >= 3) {
            if (currentSearch != null) {
                // A keyword tap calls setText before performSearch, so this debounce then finds
                // the same keyword and sends nothing more.
                if (currentSearch.keyword.equals(searchEdit.getText().toString())) {
                    return;
                }
            }

            if (playeService == null) {
                // Re-posts the debounce message itself, so a later keystroke can still cancel this
                // retry.
                messageHandler.sendEmptyMessageDelayed(MSG_SEARCH_DELAY, 200);
                return;
            }

            currentSearch = new SearchParamEnchanced();
            currentSearch.keyword = searchEdit.getText().toString();
            currentSearch.limit = 10;
            currentSearch.offset = 0;

            if (TextUtils.isEmpty(resultTitleText.getText().toString())) {
                resultTitleText.setText("" + getResources().getString(R.string.STR_SEARCHING));
            }
            // Unlike searchOnServer, this path shows no loading overlay and saves no history, so
            // only explicit searches enter the history list.
            playeService.searchProducts(currentSearch);
        }
    }

    @Override
    public boolean msgCallback(int serviceId, int callId, Object data) {
        // The base class handles the callback first; true is returned for the service ids handled
        // here.
        super.msgCallback(serviceId, callId, data);

        boolean result = false;

        switch (serviceId) {
            // A callId of 1 carries the popular keyword list, which is copied into popularKeywords
            // before the adapter is refreshed.
            case 601:
                result = true;
                PlayeApp.instance.hideLoading();
                if (callId == 1) {
                    @SuppressWarnings("unchecked")
                    ArrayList<PopularData> popularArray = (ArrayList<PopularData>) data;
                    setPopularKeywords(popularArray);
                    popularAdapter.setItems(popularKeywords);
                } else {
                }
                break;
            // A callId of 1 opens the product page; loading is hidden in either case.
            case 501:
                result = true;
                PlayeApp.instance.hideLoading();
                if (callId == 1) {
                    Intent intent = new Intent(SearchPageActivity.this, ProductPageActivity.class);
                    startActivity(intent);
                } else {

                }
                break;
            case 604:
                result = true;
                PlayeApp.instance.hideLoading();
                // Makes the list visible again in case the NullPointerException path below hid it
                // on an earlier failure.
                resultListView.setVisibility(View.VISIBLE);
                if (callId == 1) {
                    boolean isFirstSearch = false;
                    // With currentSearch "red shoe", a reply for "red" is kept because it is
                    // contained in the current keyword, while a late reply for "blue" is dropped;
                    // nothing is dropped while no result is stored.
                    SearchResultEnhancedData searchResult = (SearchResultEnhancedData) data;

                    // Check the keyword from current search response is the same with
                    // current search for discarding all old irrelevant responses
                    if (!currentSearch.keyword.contains(searchResult.searchParam.keyword) && PlayeApp.instance.searchResultEnhanced != null) {
                        PlayeUtils.logError("[Debug] Discard old irrelevant search response (" + searchResult.searchParam.keyword + ")");
                        return result;
                    }

                    // A reply flagged newSearch, or one arriving when no products are held,
                    // replaces the shared result and will scroll to the top; otherwise its
                    // products are appended and its searchParam becomes current.
                    if (searchResult.searchParam.newSearch
                            || PlayeApp.instance.searchResultEnhanced == null
                            || PlayeApp.instance.searchResultEnhanced.products == null
                            || PlayeApp.instance.searchResultEnhanced.products.size() <= 0) {
                        isFirstSearch = true;
                        PlayeUtils.logError("[Debug] New search result");
                        PlayeApp.instance.searchResultEnhanced = searchResult;
                        PlayeUtils.logError("[Debug] New list with " + (searchResult.products == null ? 0 : searchResult.products.size()) + " products");
                    } else {
                        PlayeUtils.logError("[Debug] Append search result");
                        if (searchResult.products != null) {
                            PlayeApp.instance.searchResultEnhanced.products.addAll(searchResult.products);
                        }
                        PlayeApp.instance.searchResultEnhanced.searchParam = searchResult.searchParam;
                        PlayeUtils.logError("[Debug] Updated list with " + (searchResult.products == null ? 0 : searchResult.products.size()) + " products. Total: " + PlayeApp.instance.searchResultEnhanced.products.size());
                    }

                    // Three outcomes: no product list means failure, an empty list means no
                    // results plus timing, and anything else is shown with maxRecordCount in the
                    // title.
                    if (PlayeApp.instance.searchResultEnhanced == null || PlayeApp.instance.searchResultEnhanced.products == null) {
                        setSearchMode(false);
                        resultAdapter.setProducts(new ArrayList<>());
                        resultTitleText.setText(getResources().getString(R.string.STR_SEARCH_FAILURE));
                        return result;
                    } else if (PlayeApp.instance.searchResultEnhanced.products.size() == 0) {
                        setSearchMode(false);
                        resultAdapter.setProducts(new ArrayList<>());
                        resultTitleText.setText(getResources().getString(R.string.STR_SEARCH_NO_RESULT));

                        try {
                            // processingTime is parsed as a double and shown to three decimals,
                            // for example "0.12345" becomes "(0.123 seconds)"; a null or
                            // non-numeric value throws and hides the timing line.
                            Double time = Double.parseDouble(PlayeApp.instance.searchResultEnhanced.processingTime);
                            String formattedTime = String.format("%.3f", time);
                            titleSmallText.setText("(" + formattedTime + " seconds)");
                            titleSmallText.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            titleSmallText.setVisibility(View.GONE);
                        }
                        return result;
                    } else {
                        setSearchMode(false);
                        resultAdapter.setProducts(PlayeApp.instance.searchResultEnhanced.products);
                        if (isFirstSearch) {
                            // Only a replaced result scrolls back to the top; appended pages keep
                            // the scroll position.
                            resultListView.getRefreshableView().smoothScrollToPosition(0);
                        }
                        resultTitleText.setText((PlayeApp.instance.searchResultEnhanced.maxRecordCount) + " " + getResources().getString(R.string.STR_SEARCH_RESULT_TOP));

                        try {
                            Double time = Double.parseDouble(PlayeApp.instance.searchResultEnhanced.processingTime);
                            String formattedTime = String.format("%.3f", time);
                            titleSmallText.setText("(" + formattedTime + " seconds)");
                            titleSmallText.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            titleSmallText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // On failure the data is the request that failed, not a result.
                    SearchParamEnchanced param = (SearchParamEnchanced) data;

                    if (PlayeApp.instance.searchResultEnhanced == null || PlayeApp.instance.searchResultEnhanced.products == null || PlayeApp.instance.searchResultEnhanced.products.size() <= 0) {
                        resultTitleText.setText(getResources().getString(R.string.STR_SEARCH_FAILURE));
                    } else {
                        try {
                            // A failure unrelated to the shown keyword replaces the title; a
                            // failed refinement of the shown results only shows a toast, so the
                            // list and title stay.
                            if (param.keyword == null
                                    || PlayeApp.instance.searchResultEnhanced.searchParam == null
                                    || PlayeApp.instance.searchResultEnhanced.searchParam.keyword == null
                                    || !param.keyword.contains(PlayeApp.instance.searchResultEnhanced.searchParam.keyword)) {
                                resultTitleText.setText(getResources().getString(R.string.STR_SEARCH_FAILURE));
                            } else {
                                PlayeApp.instance.showToast(R.string.STR_SEARCH_FAILURE);
                            }
                        } catch (NullPointerException e) {
                            // Any null met above hides the timing and the list and leaves only the
                            // failure title.
                            titleSmallText.setVisibility(View.GONE);
                            resultListView.setVisibility(View.GONE);
                            resultTitleText.setText(getResources().getString(R.string.STR_SEARCH_FAILURE));
                        }
                    }
                }

                //stop load more
                if (resultListView != null && resultListView.isRefreshing()) {
                    // Ends the pull indicator after a reply; the early returns above leave this
                    // step out.
                    resultListView.onRefreshComplete();
                }
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                // The title-bar button acts like back, and calls the superclass version directly
                // because the result-mode case is already handled here.
                if (inResultMode) {
                    clearSearchText();
                    setSearchMode(true);
                } else {
                    super.onBackPressed();
                }
                break;
        }
    }
}
