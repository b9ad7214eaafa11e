/*
 * Lays out image thumbnails in a grid of at most three rows and three columns, inside a width
 * fixed from the screen width minus 120 dp. setImagesData is the entry point: it picks rows and
 * columns from the image count, adds or removes child image views to match, stores the list, and
 * then layoutChildrenView sets this view's height, places each child and starts each image load.
 * Placement happens there rather than in onLayout, which does nothing. Taps report the child index
 * to the registered NineClick listener.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.ixvidex.mechat.Common;

import java.util.List;

public class NinegridLayout extends ViewGroup {
	/**
	 * Pixel spacing between cells; a new value only takes effect at the next setImagesData.
	 */
	private int gap = 5;
	private List listData;
	private int rows;
	private int columns;
	/**
	 * Width available to the grid, fixed at construction from the screen width less 120 dp.
	 */
	private int totalWidth;
	private NineClick nineClick;
	public NinegridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public NinegridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NinegridLayout(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context){
		totalWidth = getResources().getDisplayMetrics().widthPixels - Common.dip2px(context, 120.0F);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	/**
	 * Sizes and places the children by hand, and with no data collapses this view to zero height;
	 * it needs layout params already set, rows already chosen by generateChildrenLayout, and a
	 * child for each entry.
	 */
	private void layoutChildrenView(){
		if(listData==null||listData.isEmpty()){
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = 0;
			setLayoutParams(params);
			return;
		}
		// Cells are three across by default, e.g. totalWidth 600 and gap 5 give 196; a single
		// image gets two thirds of the width, 393, and two or four images get halves, 297.
		int imgWidth = (totalWidth - 2 * gap)/3;
		int size = listData.size();
		if(size==1){
			imgWidth = (totalWidth - 2 * gap) * 2/3;
		}else if(size==2||size ==4){
			imgWidth = (totalWidth - gap)/2;
		}
		//the height
		ViewGroup.LayoutParams params = getLayoutParams();
		// Height stacks the cells of each row plus the gaps between rows, e.g. 2 rows of 196 with
		// gap 5 give 397.
		params.height = rows * imgWidth + (rows - 1) * gap ;
		setLayoutParams(params);
		for(int i =0;i< size ;i++){
			RecyclerImageView imageView = (RecyclerImageView) getChildAt(i);
			int[] cell = findPosition(i);
			int left = cell[1]*(gap + imgWidth);
			int top = cell[0]*(gap + imgWidth);
			imageView.layout(left, top, left + imgWidth, top + imgWidth);
			// The URL gets "?w/240" appended and the image is decoded at 250 by 250 pixels,
			// centre-cropped, whatever the cell size.
			Picasso.with(getContext()).load(listData.get(i).toString() + "?w/240").resize(250, 250).centerCrop().into(imageView);
			final int index = i;
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(nineClick!=null){
						nineClick.click(index);
					}
				}
			});
		}
	}
	/**
	 * Finds a child's row and column in row-major order, so index 4 with 3 columns gives row 1,
	 * column 1; an index with no cell gives row 0, column 0.
	 */
	private int[] findPosition(int childNum) {
	    int[] position = new int[2];
	    for (int i = 0; i < rows; i++) {
	        for (int j = 0; j < columns; j++) {
	            if ((i * columns + j) == childNum) {
	                position[0] = i;//行
	                position[1] = j;//列
	                break;
	            }
	        }
	    }
	    return position;
	}
	public int getGap() {
		return gap;
	}

	public void setGap(int gap) {
		this.gap = gap;
	}
	/**
	 * Matches the child count to the new list, reusing existing image views, then lays out again;
	 * a null or empty list removes all children and collapses the view.
	 */
	public void setImagesData(List<String> lists){
		if(lists==null||lists.isEmpty()){
			//清空所有的View
			removeAllViews();
			listData = null;
		}else{
			// Rows and columns must be set before layoutChildrenView reads them.
			generateChildrenLayout(lists.size());
			//判断是否一样
			if(listData==null){//刚开始那么添加
				for (int i = 0; i < lists.size(); i++) {
					addView(generateImageView(), generateDefaultLayoutParams());
				}
			}else{
				int oldCount = listData.size();
				int newCount = lists.size();
				if(oldCount>newCount){
					removeViews(newCount-1, oldCount - newCount);
				}else if(oldCount<newCount){
					for(int i =0; i<newCount - oldCount;i++){
						addView(generateImageView(), generateDefaultLayoutParams());
					}
				}
			}
			listData = lists;
		}
		layoutChildrenView();		
	}
	/**
	 * One row holds up to three images, four form two by two, five or six form two rows of three,
	 * and seven or more form three by three.
	 */
	private void generateChildrenLayout(int length){
		if (length <= 3) {
			rows = 1;
			columns = length;
		} else if (length <= 6) {
			rows = 2;
			columns = 3;
			if (length == 4) {
				columns = 2;
			}
		} else {
			rows = 3;
			columns = 3;
		}
	}
	/**
	 * New cells get a plain background colour and centre cropping until their image loads.
	 */
	private RecyclerImageView generateImageView(){
		RecyclerImageView imageView = new RecyclerImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundColor(Color.parseColor("#f5f5f5"));
		return imageView;
	}
	public void setNineClick(NineClick nineClick){
		this.nineClick = nineClick;
	}
	public interface NineClick{
		public void click(int position);
	}
}
