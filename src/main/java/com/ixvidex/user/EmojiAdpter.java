/*
 * Shows a grid of fixed emoji images and turns emoji in text into inline images or bracketed
 * words. Three parallel arrays hold each supported emoji's drawable name, its bracketed word and
 * its four UTF-8 bytes packed into an int, and one index picks the matching entry in all three.
 * getView decodes a drawable on a cache miss and keeps it in the application's bitmap cache. The
 * ReplaceEmoji overloads scan a string's bytes for packed values, then either set ImageSpans on a
 * TextView or an Editable, or write the bracketed word into a StringBuilder, and callers may pass
 * an OnEmojiBitmp to cache the decoded bitmaps themselves.
 */
package com.ixvidex.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ixvidex.costom.CustomTextview;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.LinkMovementClickMethod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EmojiAdpter extends BaseAdapter
{
	
	/**
	 * Lets the caller own the bitmap cache used for spans: when getBitmap returns null, the span
	 * code decodes the resource and hands the result back through setBitmap.
	 */
	public interface OnEmojiBitmp{
		public void setBitmap(String key, Bitmap bitmap);
		public Bitmap getBitmap(String key);
        public void onClick(boolean bPostMsg, View widget, String url);
	}
	
	
	/**
	 * Drawable resource names, looked up by name through Common.getResourceId and used in cache
	 * keys as "emoji_" + name; getCount uses this array's length, so emojiTrans and emojiValue
	 * must keep the same length and order.
	 */
	final static public String 	emojiName[] = new String[]{
			"smile",
			"angry",
			"blushing",
			"confused",
			"cry",
			"drooling",
			"joking",
			"kiss",
			"laugh",
			"love",
			"money",
			"sad",
			"sleeping",
			"speechless",
			"surprised",
			"tired",
			"wink",
			"yawn",
	};
	
	
	
	 /**
	  * Text written in place of each emoji by the StringBuilder overload of ReplaceEmoji; each
	  * word starts with a space, so "hi" followed by the first emoji becomes "hi [Smile]".
	  */
	 final static public String 	emojiTrans[] = new String[]{
		" [Smile]",
		" [Angry]",
		" [Blushing]",
		" [Confused]",
		" [Cry]",
		" [Drooling]",
		" [Joking]",
		" [Kiss]",
		" [Laugh]",
		" [Love]",
		" [Money]",
		" [Sad]",
		" [Sleeping]",
		" [Speechless]",
		" [Surprised]",
		" [Tired]",
		" [Wink]",
		" [Yawn]",
  };
  
    // UTF-8 bytes of each emoji packed big-endian into an int
    final static public int emojiValue[] =  new int[]{
		 -257976182,	//	0
		 -257976159,	//	1
		 -257976180	,//	2
		 -257976144	,//	3
		 -257976147	,//	4
		 -257976164	,//	5
		 -257976163	,//	6
		 -257976168	,//	7
		 -257976189	,//	8
		 -257976179	,//	9 
		 -257977680	,//	10
		 -257976162	,//	11
		 -257977692	,//	12
		 -257976188	,//	13 
		 -257976172	,//	14
		 -257976141	,//	15
		 -257976155	,//	16
		 -257976142	,//	17 
    };
	
	
	
	
    
    private LayoutInflater			layoutInflater;
    private Context					context;
    
	public EmojiAdpter(Context context){
		super();
		layoutInflater = LayoutInflater.from(context);
		this.context = context ;
	}
	@Override
	public int getCount() {
		return emojiName.length;
	}
	@Override
	public Integer getItem(int position) {
		return emojiValue[position];
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Delegates to the cache held by PlayeApp.instance rather than one owned by this adapter.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	     PlayeApp.instance.cacheBitmap(key, bitmap);
	 }

	public Bitmap getBitmapFromMemCache(String key) {
		 return PlayeApp.instance.loadBitmap(key);
	 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		String key;
		Bitmap bitmap;
		
		
		
		// A recycled cell is reused as is; only its image changes per position.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.mechat_emoji_item, parent, false);
		}
		
		key="emoji_"+emojiName[position];
		bitmap=getBitmapFromMemCache(key);
		// The first request for an emoji decodes its drawable and caches it, so later scrolling
		// reuses the same Bitmap.
		if(bitmap==null)
		{
			int res = Common.getResourceId(context,"drawable", emojiName[position]);
			bitmap=BitmapFactory.decodeResource(context.getResources(), res);
			addBitmapToMemoryCache(key, bitmap);
		}
		
		ImageView imgv= (ImageView)convertView.findViewById(R.id.imgvFace);
		imgv.setImageBitmap(bitmap);
	
		
		return convertView;
	}

	
    /**
     * Maps a UTF-16 start offset in the source string to an emoji index; the TextView overload of
     * ReplaceEmoji clears and refills it on each call, and being static it is shared by every
     * call.
     */
    public static HashMap<Integer,Integer> hashMap=new HashMap<Integer,Integer>();
        
	/**
	 * Appends the emoji's text to the end of textView with an ImageSpan covering exactly that
	 * text, so the view shows the picture while its text keeps the characters.
	 */
	private static void replace(Context context,int index, TextView  textView, OnEmojiBitmp onEmojiBitmp){
	
	    Drawable drawable;
		String str=Common.byteToStr(Common.intToBytes2(emojiValue[index]));
	    if(onEmojiBitmp!=null)
		{
	    	Bitmap bitmap;
			String key;
		
			key="emoji_"+emojiName[index];
			bitmap=onEmojiBitmp.getBitmap(key);
			// On a miss in the caller's cache, the resource is decoded once and stored back
			// through setBitmap.
			if(bitmap==null)
			{
				int res = Common.getResourceId(context,"drawable", emojiName[index]);
				bitmap=BitmapFactory.decodeResource(context.getResources(), res);
				onEmojiBitmp.setBitmap(key, bitmap);
			}
	    	// Passing resources lets the drawable scale for screen density; without a context it
	    	// is built from the bitmap alone.
	    	if(context!=null)
	    		drawable=new BitmapDrawable(context.getResources(),bitmap);
			else
				drawable=new BitmapDrawable(bitmap);
		}
		else
		{
			int res = Common.getResourceId(context,"drawable", emojiName[index]);
			drawable=(Drawable)context.getResources().getDrawable(res);
		}
		
		// Bounds are set to the drawable's intrinsic size, which the span uses as the image's
		// width and height in the line.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
		ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	
		SpannableString spannableString = new SpannableString(str);
		spannableString.setSpan(imageSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.append(spannableString);
	}
	
	
	
	/**
	 * Sets textView's text to src with an ImageSpan over each known emoji. A first pass walks the
	 * UTF-8 bytes of src and records in hashMap where each emoji starts in UTF-16 units, and a
	 * second pass builds the spans from those offsets. A CustomTextview also gets links and a
	 * LinkMovementClickMethod. A null or empty src returns without touching the view.
	 */
	static public void ReplaceEmoji(Context context,String src,TextView   textView, OnEmojiBitmp onEmojiBitmp){

		byte[] b;
		int index=0;
	    int pos=0,len,value;
	    String str=src;
		
		if(str==null || str.length()==0)
			return;
	
		b=src.getBytes();
		len=b.length;
		hashMap.clear();
		// walk the UTF-8 bytes, tracking the UTF-16 position of each known emoji
		scan:
		while(index+3 < len)
		{
			// A packed value is built only when the bytes open with 0xF0 0x9F; any other lead byte
			// skips the table lookup.
			if(b[index]==(byte)0xf0 && b[index+1]==(byte)0x9f)
			{
				value=(b[index]&0x0ff)<<24;
				value|=((b[index+1]&0x0ff)<<16);
				value|=((b[index+2]&0x0ff)<<8);
				value|=((b[index+3]&0x0ff));
				
				for(int i=0;i<emojiValue.length;i++)
				{
					if(value==emojiValue[i])
					{
						// Example: for "a" followed by a known emoji, the 'a' moves pos to 1, so
						// the emoji is recorded at offset 1 and pos becomes 3, because a four-byte
						// character takes two UTF-16 units.
						hashMap.put(pos, i);
						pos+=2;
						index+=4; 
						continue scan;
					}
				}
			}
			// Every other byte sequence is decoded only to advance pos by the number of UTF-16
			// units that character takes.
			int codePoint;
	        int tmp = b[index];
	        // tmp is the sign-extended byte, so the masks below test only its low bits; an ASCII
	        // byte counts as one unit.
	        if ((0x80 & tmp) == 0x00)
	        {
	            pos+=1;
	            index++;
	            continue;
	        }
	        int nRemaining;
	        // The lead byte sets how many continuation bytes follow; a byte matching no pattern,
	        // such as a stray continuation byte, counts as one unit and the scan moves on by one
	        // byte.
	        if ((tmp & 0xE0) == 0xC0)
	            nRemaining = 1;
	        else if ((tmp & 0xF0) == 0xE0)
	            nRemaining = 2;
	        else if ((tmp & 0xF8) == 0xF0)
	            nRemaining = 3;
	        else if ((tmp & 0xFC) == 0xF8)
	            nRemaining = 4;
	        else if ((tmp & 0xFE) == 0xFC)
	            nRemaining = 5;
	        else
	        {
	            pos+=1;
	            index++;
	            continue;
	        }
	        
	        // A sequence cut off by the end of the bytes counts its lead byte as one unit.
	        if( (index + 1 + nRemaining) > len)
	        {
	            pos+=1;
	            index++;
	            continue;
	        	
	        }    
	        
	        // Keeps the payload bits of the lead byte: for the three-byte lead 0xE4, nRemaining is
	        // 2, the mask is 0x0F, and 4 remains.
	        codePoint = (int)(tmp & (0x1F >> (nRemaining - 1)));
	        for (int j = 0; j < nRemaining; j++)
	        {
	            tmp = b[++index];
	            // On a byte that is not a continuation, pos gains one and the scan restarts at
	            // that byte, which index already points to, so it is read again as a possible lead
	            // byte.
	            if ((tmp & 0xC0) != 0x80)
	            {
		            pos+=1;
	                continue scan;
	            }    
	            codePoint = (codePoint << 6) | (tmp & 0x3F);
	        }
	        index++;
	        // A decoded value in the surrogate range counts as one unit on either path.
	        if(nRemaining!=2 && (codePoint >= 0xD800 && codePoint <= 0xDFFF))
	        {
	            pos+=1;
	            continue;
	        }
	        
	        if(codePoint>(0x10ffff))
	        {   //非法字符
	            pos+=1;
	            continue;
	        }   
	        // Java stores characters above 0xFFFF as a surrogate pair, hence two units, the same
	        // two units counted for a matched emoji.
	        if (codePoint < 0x10000)
	        {
	            pos+=1;
	        }
	        else 
	        {
	            //android处理emoji时，会多一个字符，故这里得+2
	        	pos+=2;
	        }

		}

		// Offsets come from the first pass, so the HashMap's iteration order does not matter; each
		// span covers only its own range.
		Iterator<Map.Entry<Integer,Integer>> it=hashMap.entrySet().iterator();
		SpannableStringBuilder   styled   =   new   SpannableStringBuilder(str); 
        int key,val;
		while(it.hasNext())
		{
			Map.Entry<Integer,Integer> entry = it.next();
			val=entry.getValue().intValue();
			key=entry.getKey().intValue();
			
			
			 Drawable drawable ;
			 // The span's length is the length of this text, which gives the emoji's width in
			 // UTF-16 units.
			 String emojiText=Common.byteToStr(Common.intToBytes2(emojiValue[val]));
				if(onEmojiBitmp!=null)
				{
					Bitmap bitmap;
					String bitmapKey;
				
					bitmapKey="emoji_"+emojiName[val];
					bitmap=onEmojiBitmp.getBitmap(bitmapKey);
					if(bitmap==null)
					{
						int res = Common.getResourceId(context,"drawable", emojiName[val]);
						bitmap=BitmapFactory.decodeResource(context.getResources(), res);
						onEmojiBitmp.setBitmap(bitmapKey, bitmap);
					}
			    	if(context!=null)
			    		drawable=new BitmapDrawable(context.getResources(),bitmap);
					else
						drawable=new BitmapDrawable(bitmap);
				}
				else
				{
					int res = Common.getResourceId(context,"drawable", emojiName[val]);
					drawable=(Drawable)context.getResources().getDrawable(res);
				}
			
				
			 drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
			 ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			 styled.setSpan(span, key, key+emojiText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	       
		}
		
		// Linkify runs on the same builder after the emoji spans are set, so link spans and image
		// spans sit side by side; only a CustomTextview gets clickable links.
		if(textView instanceof CustomTextview)
		{
	        Linkify.addLinks(styled,Linkify.ALL );
	        textView.setMovementMethod(LinkMovementClickMethod.getInstance());
		}
		textView.setText(styled);
		
		
	}
	
	 
	/**
	 * Sets an ImageSpan over two UTF-16 units starting at start in editable; the emoji's text must
	 * already be at that position.
	 */
	private static void replace(Context context,int index, int start, Editable editable, OnEmojiBitmp onEmojiBitmp){
		
		  Drawable drawable;
		String str=Common.byteToStr(Common.intToBytes2(emojiValue[index]));
		
		if(onEmojiBitmp!=null)
		{
			Bitmap bitmap;
			String key;
		
			key="emoji_"+emojiName[index];
			bitmap=onEmojiBitmp.getBitmap(key);
			if(bitmap==null)
			{
				int res = Common.getResourceId(context,"drawable", emojiName[index]);
				bitmap=BitmapFactory.decodeResource(context.getResources(), res);
				onEmojiBitmp.setBitmap(key, bitmap);
			}
			if(context!=null)
				drawable=new BitmapDrawable(context.getResources(),bitmap);
			else
				drawable=new BitmapDrawable(bitmap);
		}
		else
		{
			int res=Common.getResourceId(context,"drawable", emojiName[index]);
			drawable=(Drawable)context.getResources().getDrawable(res);
		}
		
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        editable.setSpan(span, start, start+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	
	
	/**
	 * Adds image spans for each known emoji in src to editable, which must already hold src
	 * starting at offset. Unlike the TextView overload it changes no text and sets each span as
	 * soon as its emoji is found, without using hashMap. src must not be null.
	 */
	static public void ReplaceEmoji(Context context,String src, Editable editable, int offset, OnEmojiBitmp onEmojiBitmp){

		byte[] b;
		int index=0;
	    int pos=0,len,value;
		
		b=src.getBytes();
		len=b.length;
		scan:
		while(index+3 < len)
		{
			if(b[index]==(byte)0xf0 && b[index+1]==(byte)0x9f)
			{
				value=(b[index]&0x0ff)<<24;
				value|=((b[index+1]&0x0ff)<<16);
				value|=((b[index+2]&0x0ff)<<8);
				value|=((b[index+3]&0x0ff));
				
				for(int i=0;i<emojiValue.length;i++)
				{
					if(value==emojiValue[i])
					{
						// offset shifts positions from src into editable: if src sits at 10 in the
						// editable and has an emoji at offset 3, the span covers 13 to 15.
						replace(context,i,pos+offset,editable,onEmojiBitmp);
						pos+=2;
						index+=4; 
						continue scan;
					}
				}
			}
			
			int codePoint;
	        int tmp = b[index];
	        if ((0x80 & tmp) == 0x00)
	        {
	            pos+=1;
	            index++;
	            continue;
	        }
			
			
	        int nRemaining;
	        if ((tmp & 0xE0) == 0xC0)
	            nRemaining = 1;
	        else if ((tmp & 0xF0) == 0xE0)
	            nRemaining = 2;
	        else if ((tmp & 0xF8) == 0xF0)
	            nRemaining = 3;
	        else if ((tmp & 0xFC) == 0xF8)
	            nRemaining = 4;
	        else if ((tmp & 0xFE) == 0xFC)
	            nRemaining = 5;
	        else
	        {
	            pos+=1;
	            index++;
	            continue;
	        }
	        
	        if( (index + 1 + nRemaining) > len)
	        {
	            pos+=1;
	            index++;
	            continue;
	        	
	        }    
	        
	        codePoint = (int)(tmp & (0x1F >> (nRemaining - 1)));
	        for (int j = 0; j < nRemaining; j++)
	        {
	            tmp = b[++index];
	            if ((tmp & 0xC0) != 0x80)
	            {
		            pos+=1;
	                continue scan;
	            }    
	            codePoint = (codePoint << 6) | (tmp & 0x3F);
	        }
	        index++;
	        if(nRemaining!=2 && (codePoint >= 0xD800 && codePoint <= 0xDFFF))
	        {
	            pos+=1;
	            continue;
	        }
	        
	        if(codePoint>(0x10ffff))
	        {   //非法字符
	            pos+=1;
	            continue;
	        }   
	        if (codePoint < 0x10000)
	        {
	            pos+=1;
	        }
	        else 
	        {
	            //android处理emoji时，会多一个字符，故这里得+2
	        	pos+=2;
	        }

		}
		
		
	}
	
	
	
	/**
	 * Appends only the bracketed word; context is not read.
	 */
	private static void replace(Context context,int index, StringBuilder stringBuilder){
	       stringBuilder.append(emojiTrans[index]);
	  }
	
	
	
	/**
	 * Appends src to stringBuilder with each known emoji replaced by its emojiTrans word. prev
	 * marks the first byte not yet copied, and the bytes between matches are copied in one piece
	 * as decoded text.
	 */
	static public void ReplaceEmoji(Context context,String src,StringBuilder stringBuilder){

		byte[] b;
		int index=0,prev=0;
	    int len,value;
		b=src.getBytes();
		len=b.length;
		while(index+3 < len)
		{
			if( b[index]==(byte)0xf0&&b[index+1]==(byte)0x9f)
			{
				value =(b[index]&0x0ff)<<24;
				value|=((b[index + 1]&0x0ff)<<16);
				value|=((b[index + 2] & 0x0ff) << 8);
				value|=((b[index + 3] & 0x0ff));
				
				for (int i = 0; i < emojiValue.length; i++) {
					if (value == emojiValue[i]) {
						// Flushes the text between the previous match and this one before the word
						// is written.
						if(index!=prev)
							stringBuilder.append(new String(b,prev,index-prev));
						replace(context,i,stringBuilder);
						prev=index+4;
						break;
					}
				}
				// Four bytes are skipped after any 0xF0 0x9F pair, matched or not; unmatched bytes
				// stay in the pending range and are copied later with the text around them.
				index+=4;
				continue;
			}
			index++;
		}
		
		// Copies whatever follows the last match, or all of src when nothing matched.
		if(len!=prev)
			stringBuilder.append(new String(b,prev,len-prev));
	}
	

}
