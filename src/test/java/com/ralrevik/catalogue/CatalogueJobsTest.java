/*
 * Drives the catalogue pages end to end under Robolectric against a StandInServer started once for
 * the class: loading a category list, sorting it, opening a product, its video and pictures,
 * following the store links and searching. Requests go through the ProductLoader singleton and
 * their answers land on PlayeApp.instance, whose productList and productDetail fields the tests
 * poll. Each test starts a MainPageActivity first so there is a page for the answers to open
 * activities from, and the @Before step wires PlayeService binding before any page asks for it.
 * The await helper runs the main looper and waits in real time, because the answers come back from
 * other threads.
 */
package com.ralrevik.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrevik.activity.*;
import com.ralrevik.content.PlayeStorage;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.playe.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import server.StandInServer;

/** The catalogue jobs against the stand-in server: a list, a product, its video, a search. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CatalogueJobsTest {
    /**
     * Shared by every test in the class; started before the first test and stopped after the last,
     * so tests must not leave it stopped.
     */
    static StandInServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    /** The pages bind PlayeService; Robolectric hands them the running service's own binder. */
    @Before
    public void bindService() {
        PlayeService service = Robolectric.setupService(PlayeService.class);
        shadowOf(PlayeApp.instance).setComponentNameAndServiceForBindService(
                new ComponentName(PlayeApp.instance, PlayeService.class), service.onBind(new Intent()));
    }

    /**
     * Polls what until it yields non-null and returns that value, so a caller that waits for a
     * condition returns any non-null marker when it holds. Each of at most 200 rounds first
     * advances the main looper by 50 ms so posted callbacks run, then sleeps 50 ms of real time so
     * network threads can finish; that gives about 10 seconds before the test fails.
     */
    static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            T t = what.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        // fail always throws, so the return after it is never reached; it is only there because
        // the method must end with a value.
        fail("timed out");
        return null;
    }

    @Test
    public void categoryListFromMainPage() throws Exception {
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        ProductParam param = new ProductParam();
        param.category_id = 3;
        param.limit = 200;
        // The test expects the answer alone, with no other call, to make the main page start
        // SalesPageActivity.
        ProductLoader.getInstance().requestProductList(param);
        Intent sales = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(SalesPageActivity.class.getName(), sales.getComponent().getClassName());
        // Category 3 with a limit of 200 holds two products on the server, which the paging test
        // also relies on.
        assertEquals(2, PlayeApp.instance.productList.products.size());
        SalesPageActivity page = Robolectric.buildActivity(SalesPageActivity.class, sales).setup().get();
        // sorting: "price high to low" (4th option) asks the server again and the rows follow
        ListView sorts = page.findViewById(R.id.lvSorts);
        sorts.performItemClick(null, 3, 3);
        GridView grid = ((PullToRefreshGridView) page.findViewById(R.id.console_gridview)).getRefreshableView();
        // The empty string is only a non-null marker: await stops as soon as the first row's name
        // is the expected one.
        await(() -> "Home Console".equals(((WishlistAdapter.Item) grid.getAdapter().getItem(0)).getName()) ? "" : null);
        // a row opens its product
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // After the price sort, row 0 is product 102, whereas the unsorted order in the paging
        // test puts 101 first.
        assertEquals(102, await(() -> PlayeApp.instance.productDetail).productDetail.entity_id);
    }

    @Test
    public void storePageFromLeftMenu() throws Exception {
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        GridView menu = main.findViewById(R.id.gvMenu);
        LeftMenuAdapter items = (LeftMenuAdapter) menu.getAdapter();
        // Every entry whose menuId is 20 gets clicked, so the loop does not stop at the first
        // match.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getMenuItem(i).menuId == 20) {
                menu.performItemClick(null, i, i);
            }
        }
        Intent store = await(() -> shadowOf(main).getNextStartedActivity());
        PlayStationPageActivity page = Robolectric.buildActivity(PlayStationPageActivity.class, store).setup().get();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.playstation_gridview)).getRefreshableView();
        assertEquals(1 + 1, list.getAdapter().getCount()); // the featured category, then the other two in one row

        // the digital store's specials: its web page, whose links call the page's native interface
        Intent digital = new Intent(main, DigitalListPageActivity.class).putExtra("type", 1);
        DigitalListPageActivity web = Robolectric.buildActivity(DigitalListPageActivity.class, digital).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals(TextLinker.specialsUrl, shadowOf(view).getLastLoadedUrl());
        // The object registered with the WebView under that name; goToCategory is called by
        // reflection with setAccessible because the test only holds it as Object and the method
        // may not be public.
        Object js = shadowOf(view).getJavascriptInterface("PlayeNativeInterface");
        java.lang.reflect.Method go = js.getClass().getDeclaredMethod("goToCategory", int.class);
        go.setAccessible(true);
        go.invoke(js, 3);
        // a late main-page answer may start another page first; the category link must open the sales page
        await(() -> { Intent i = shadowOf(web).getNextStartedActivity();
            return i != null && SalesPageActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null; });
    }

    @Test
    public void pagingAppendsOnlyAContinuingPage() throws Exception {
        Robolectric.buildActivity(MainPageActivity.class).setup();
        ProductParam first = new ProductParam();
        first.category_id = 3; // the category filter: only the consoles
        // A limit of 1 makes the two-product category span two pages, 101 on the first and 102 on
        // the second.
        first.limit = 1;
        ProductLoader.getInstance().requestProductList(first);
        ProductListData page1 = await(() -> PlayeApp.instance.productList);
        assertEquals(101, page1.products.get(0).entity_id);

        ProductParam next = new ProductParam();
        next.category_id = 3;
        next.limit = 1;
        // pullType 2 with userObject set to the current list makes the answer merge into that list
        // instead of replacing it.
        next.pullType = 2;
        next.userObject = page1;
        next.offset = 0; // not where the list ends: nothing appended
        // Cleared so the await below waits for the new answer rather than returning the value left
        // by the previous request.
        PlayeApp.instance.productList = null;
        ProductLoader.getInstance().requestProductList(next);
        // assertSame checks that the loader hands back the very list it was given, and the size of
        // 1 checks that nothing was added when offset 0 did not match the list's size of 1.
        assertSame(page1, await(() -> PlayeApp.instance.productList));
        assertEquals(1, page1.products.size());
        // Offset 1 now equals the number of products held, so this page continues the list and its
        // one product is appended.
        next.offset = 1;
        PlayeApp.instance.productList = null;
        ProductLoader.getInstance().requestProductList(next);
        await(() -> PlayeApp.instance.productList);
        assertEquals(102, page1.products.get(1).entity_id);
        assertEquals(2, page1.products.size());
    }

    @Test
    public void productPageFromMainPage() throws Exception {
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // The product id is passed as a string, while entity_id is read back as a number.
        ProductLoader.getInstance().requestProductDetail("101");
        Intent detail = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ProductPageActivity.class.getName(), detail.getComponent().getClassName());
        ProductPageActivity page = Robolectric.buildActivity(ProductPageActivity.class, detail).setup().get();
        assertFalse(page.isFinishing());
        // wishlist without a signed-in user opens the login; buy puts the product in the cart
        page.findViewById(R.id.wishlist).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.buy_it).performClick();
        // Index 0 of getProductDetails is where the product put in the cart by the buy button
        // shows up.
        assertEquals(101, PlayeApp.instance.getProductDetails().get(0).productDetail.entity_id);

        // the gallery's first item is the product's video, played through the YouTube player
        AdapterView<?> gallery = page.findViewById(R.id.hlsVideoAndPics);
        View video = gallery.getAdapter().getView(0, null, gallery);
        gallery.getOnItemClickListener().onItemClick(gallery, video, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // no player installed
        // The same vnd.youtube URI the video item is expected to open; registering a ResolveInfo
        // for it makes the package manager report an installed player, so the second click starts
        // it instead of showing the dialog. The package and class names are arbitrary.
        Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:hc101trailer"));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "player";
        player.activityInfo.name = "Player";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(play, player);
        gallery.getOnItemClickListener().onItemClick(gallery, video, 0, 0);
        // The player is started for a result, so the intent is read from
        // getNextStartedActivityForResult.
        assertEquals(play.getData(), shadowOf(page).getNextStartedActivityForResult().intent.getData());

        // the gallery's picture opens the media page on that picture
        gallery.getOnItemClickListener().onItemClick(gallery, gallery.getAdapter().getView(1, null, gallery), 1, 1);
        Intent media = shadowOf(page).getNextStartedActivity();
        // Gallery position 1 holds the first picture; the test expects the extra to be 0 there, so
        // the index counts pictures only and not the video ahead of them.
        assertEquals(0, media.getIntExtra("item", -1));
        ProductDetailPageActivity pictures = Robolectric.buildActivity(ProductDetailPageActivity.class, media).setup().get();
        assertEquals(1, ((ViewGroup) pictures.findViewById(R.id.viewGroup)).getChildCount()); // one dot a picture
        TextView title = pictures.findViewById(R.id.title_bar_name); // the product's name heads the page
        // The title is the cart's product name upper-cased, read from the same entry as the buy
        // check above.
        assertEquals(PlayeApp.instance.getProductDetails().get(0).productDetail.name.toUpperCase(), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void videoPage() {
        Intent intent = new Intent(PlayeApp.instance, VideoActivity.class).putExtra(VideoActivity.extraKey, "hc101trailer");
        assertFalse(Robolectric.buildActivity(VideoActivity.class, intent).setup().get().isFinishing());
        // The same intent is reused with an empty id; only create runs, and the test expects the
        // page to be finishing already by then.
        intent.putExtra(VideoActivity.extraKey, "");
        assertTrue(Robolectric.buildActivity(VideoActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void searchFromTitleBar() throws Exception {
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        main.findViewById(R.id.title_bar_menu_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchPageActivity page = Robolectric.buildActivity(SearchPageActivity.class, intent).setup().get();
        ListView popular = page.findViewById(R.id.lvPopular);
        // Waits until the popular list holds three terms, then expects "console" first.
        assertEquals("console", await(() -> popular.getAdapter().getCount() == 3 ? popular.getAdapter().getItem(0) : null));

        EditText edit = page.findViewById(R.id.edtSearch);
        shadowOf(page).setCurrentFocus(edit); // the typed-in field (Robolectric keeps its own focus for the activity)
        TextView title = page.findViewById(R.id.txSearchTop);
        edit.setText("console");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The result title starts with the number of hits; "console" matches both products, so it
        // reads "2 ...", and the term then heads the history list.
        await(() -> title.getText().toString().startsWith("2 ") ? "ok" : null);
        ListView history = page.findViewById(R.id.lvHistory);
        assertEquals("console", history.getAdapter().getItem(0));

        edit.setText("no such thing");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String none = page.getString(R.string.STR_SEARCH_NO_RESULT);
        // A query with no hits replaces the title with the no-result string instead of a count.
        await(() -> title.getText().toString().equals(none) ? "ok" : null);

        // an empty query is not sent: the code's own note
        edit.setText("");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The empty query is only reported by a toast, which the test reads without waiting.
        assertEquals(page.getString(R.string.STR_SEARCH_EMPTY), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchHistoryNewestFirstAtMostEight() {
        for (int i = 1; i <= 10; i++) {
            PlayeStorage.saveSearchKeyword("k" + i);
        }
        // Ten saves leave the eight newest, newest first, so k2 and k1 are gone.
        assertEquals(java.util.Arrays.asList("k10", "k9", "k8", "k7", "k6", "k5", "k4", "k3"), PlayeStorage.getSearchKeywords());
        PlayeStorage.saveSearchKeyword(""); // not stored, but the trim to 7 runs first
        PlayeStorage.saveSearchKeyword("k5"); // a repeat moves to the front
        // After the empty save the list holds seven, k10 down to k4; saving k5 again takes it out
        // of its old place and puts it in front, so the list is still seven long and k3 stays
        // gone.
        assertEquals(java.util.Arrays.asList("k5", "k10", "k9", "k8", "k7", "k6", "k4"), PlayeStorage.getSearchKeywords());
    }
}
