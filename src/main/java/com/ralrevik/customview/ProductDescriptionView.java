/*
 * Fills a product description bar in the activity from a ProductData. The description is rendered
 * from HTML, and the genre and ESRB rows are shown only when those values exist. The views are
 * looked up once in the constructor, so the activity's content must already contain the bar.
 */
package com.ralrevik.customview;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.data.ProductData;
import com.ralrevik.playe.R;

public class ProductDescriptionView {
    private LinearLayout bar;
    private LinearLayout genreLayout;
    private TextView genreText;
    private LinearLayout esrbLayout;
    private TextView esrbText;

    private TextView description;

    public ProductDescriptionView(Activity activity){
        bar = (LinearLayout) activity.findViewById(R.id.llProductDescriptionBar);

        genreLayout = (LinearLayout) bar.findViewById(R.id.llGenre);
        genreText = (TextView) bar.findViewById(R.id.tvGenre);
        description = (TextView) bar.findViewById(R.id.describe);

        esrbLayout = (LinearLayout) bar.findViewById(R.id.llESRB);
        esrbText = (TextView) bar.findViewById(R.id.tvESRB);
    }

    public void bind(ProductData product){

        description.setText(Html.fromHtml(product.getDescription()));

        String genre = product.getGenre();
        // A null genre hides the whole row with GONE so it takes no space. An empty string still
        // shows the row.
        if (genre != null){
            genreLayout.setVisibility(View.VISIBLE);
            genreText.setText(genre);
        }else {
            genreLayout.setVisibility(View.GONE);
        }

        String esrb = product.getESRB();

        if (esrb != null){
            esrbLayout.setVisibility(View.VISIBLE);
            esrbText.setText(esrb);
        }else {
            esrbLayout.setVisibility(View.GONE);
        }
    }

}
