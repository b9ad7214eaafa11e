/*
 * Shows search-result products as rows with a box-art picture, a title and a price. For each row,
 * getView shows a loading indicator and asks Picasso to load the box art into the image view; on
 * success it swaps the indicator for the image. The title and price are filled at once, and
 * setProducts replaces the list and redraws.
 */
package CalleLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.PriceBarView;
import com.ralrevik.data.SearchResultProductData;
import com.ralrevik.playe.R;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
    private LayoutInflater inflater;    
    private List<SearchResultProductData> products;
	
	public SearchResultAdapter(Context context, List<SearchResultProductData> products)
	{
		this.inflater = LayoutInflater.from(context);
		this.products = products;
	}

	@Override
	public int getCount() {
		
		return (null != products) ? products.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		
		return (null != products) ? products.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Guards against a null list, although getCount reports 0 rows in that case.
		if (null == products) return null;
		
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.search_result_item_small, parent, false);    
		}
		
		// set grid view icon.
		final ImageView imgView = (ImageView)convertView.findViewById(R.id.imgItemIcon);     
		final LoadingImage loadingImg = (LoadingImage)convertView.findViewById(R.id.imgLoadingIcon);
		// Reset on every bind, because a recycled row may still show the previous product's
		// picture; the image stays hidden until the new load succeeds.
		loadingImg.setLoading(true);
		imgView.setVisibility(View.INVISIBLE);            
		loadingImg.setVisibility(View.VISIBLE);
		
		// The picture is resized to 60 by 80 pixels and scaled to fit inside those bounds.
		Picasso.with(convertView.getContext()).load(products.get(position).boxArtUrl).centerInside()
    					.resize(60, 80)   //60*80                   
						.into(imgView,
	                            new Callback() {
	                                @Override
	                                public void onSuccess() {
                                        imgView.setVisibility(View.VISIBLE);
                                        loadingImg.setLoading(false);
    									loadingImg.setVisibility(View.INVISIBLE);
	                                }
	                                
	                                // On failure the loading indicator stays visible and the image
	                                // stays hidden.
	                                @Override
	                                public void onError() {
	                                    
	                                }
	                            }
	                        );
		
		// set grid view name.
		TextView txtView = (TextView)convertView.findViewById(R.id.txSearchName);
		txtView.setText(products.get(position).title);
		// 加上這行來保證 View 的選取狀態是 true
		txtView.setSelected(true);
		
		// A new PriceBarView is built around the row's view on every bind.
		PriceBarView price = new PriceBarView(convertView);
		// srp must parse as a double; if it fails with NumberFormatException, both price strings
		// are passed as null.
		try {
			price.showPriceStrings(String.format("", Double.parseDouble(products.get(position).srp)), null);
		} catch (NumberFormatException e) {
			price.showPriceStrings((String)null, (String)null);
		}
		
        return convertView;
	}
	
	public void setProducts(List<SearchResultProductData> products) {
		this.products = products;
		
		notifyDataSetChanged();
	}

}
