/*
 * Checks two product panels inside real layouts: ProductDescriptionView fills and hides the
 * description rows of playe_product_detail from a ProductData, and MediaGalleryView builds image
 * and video rows and reports bound thumbnails and clicks to its listener. Both views are created
 * on an activity whose content is the matching layout, and the test reads the results back through
 * the activity's own findViewById, so the views write into that content rather than into
 * themselves.
 */
package com.ralrevik.customview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrevik.data.MapData;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.playe.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductPanelsTest {

    /**
     * Wraps one MapData with the given name in a mutable list, the shape the genre and rating
     * fields hold.
     */
    private static ArrayList<MapData> names(String name) {
        MapData m = new MapData();
        m.name = name;
        return new ArrayList<>(Arrays.asList(m));
    }

    @Test
    public void descriptionShowsOnlyTheRowsTheProductHas() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The panel looks its rows up in this layout, so setContentView must come before the view
        // is created and bound.
        a.setContentView(R.layout.playe_product_detail);
        ProductDescriptionView view = new ProductDescriptionView(a);

        ProductData p = new ProductData();
        // An empty description, not null, is enough to make the short description show instead.
        p.description = "";
        p.short_description = "<b>Fast</b> racing";
        p.genre_old = names("Racing");
        view.bind(p);
        // an empty description falls back to the short one, rendered from its markup
        assertEquals("Fast racing", ((TextView) a.findViewById(R.id.describe)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llGenre).getVisibility());
        assertEquals("Racing", ((TextView) a.findViewById(R.id.tvGenre)).getText().toString());
        // A null esrb_rating_old hides its row.
        assertEquals(View.GONE, a.findViewById(R.id.llESRB).getVisibility());

        // Binding the same object again after changing two fields shows that each bind sets the
        // rows' visibility afresh instead of keeping the earlier state.
        p.genre_old = null;
        p.esrb_rating_old = names("Teen");
        view.bind(p);
        assertEquals(View.GONE, a.findViewById(R.id.llGenre).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llESRB).getVisibility());
        assertEquals("Teen", ((TextView) a.findViewById(R.id.tvESRB)).getText().toString());
    }

    @Test
    public void galleryMarksVideosAndReportsBoundAndSelectedThumbnails() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setContentView(R.layout.playe_productpage_game);
        final List<Object> bound = new ArrayList<>();
        // One-element array so the anonymous listener can record the last position it was given.
        final int[] selected = {-1};
        MediaGalleryView gallery = new MediaGalleryView(a, null, new MediaGalleryView.MediaGalleryListener() {
            @Override
            public void onItemSelected(View selectedView, int position) {
                selected[0] = position;
            }

            @Override
            public void onImageBound(recycleCbImageView imageView) {
                bound.add(imageView.getTag());
            }
        });
        MediaData image = new MediaData();
        image.isVideo = false;
        MediaData video = new MediaData();
        video.isVideo = true;
        // Image first, video second, so positions 0 and 1 give one row of each type.
        gallery.setItems(new ArrayList<Object>(Arrays.asList(image, video)));

        FrameLayout parent = new FrameLayout(a);
        // Each getView call also reports its thumbnail to onImageBound with the item as the view's
        // tag, which fills bound in row order.
        View imageRow = gallery.adapter.getView(0, null, parent);
        View videoRow = gallery.adapter.getView(1, null, parent);
        // Type 0 is an image row and type 1 a video row; only the video row shows the play button.
        assertEquals(0, gallery.adapter.getItemViewType(0));
        assertEquals(1, gallery.adapter.getItemViewType(1));
        assertEquals(View.GONE, imageRow.findViewById(R.id.play_btn).getVisibility());
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.play_btn).getVisibility());
        assertEquals(Arrays.asList(image, video), bound);

        // A row with the icon view is reported with its position.
        gallery.onItemClick(null, videoRow, 1, 1);
        assertEquals(1, selected[0]);
        // a row without the icon view is not reported
        gallery.onItemClick(null, new View(a), 0, 0);
        assertEquals(1, selected[0]);
    }
}
