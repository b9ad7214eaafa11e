package com.elvalia.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.playe.R;
import com.ixvidex.costom.CustomTextview;
import com.elvalia.mechat.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EmojiAdapter extends BaseAdapter {
    public static final String[] EMOJI_NAMES = {"smile","angry","blushing","confused","cry","drooling","joking","kiss","laugh","love","money","sad","sleeping","speechless","surprised","tired","wink","yawn"};
    public static final String[] EMOJI_LABELS = {" [Smile]", " [Angry]", " [Blushing]", " [Confused]", "", " [Drooling]", " [Joking]", " [Kiss]", " [Laugh]", " [Love]", " [Money]","", " [Sleeping]", " [Speechless]", " [Surprised]", " [Tired]", " [Wink]",""};
    public static final int[] EMOJI_CODE_POINTS = com.ixvidex.user.EmojiAdpter.emojiValue;

    private LayoutInflater inflater;
    private Context context;
    public static HashMap<Integer, Integer> spanPositions = new HashMap<Integer, Integer>();
    private LruCache<String, Bitmap> bitmapCache;

    public EmojiAdapter(Context context, LruCache<String, Bitmap> chatEmojis) {
        super();
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.bitmapCache = chatEmojis;
    }
    @Override
    public int getCount() {
        return EMOJI_NAMES.length;
    }

    @Override
    public Object getItem(int position) { return getCodePoint(position);}

    public Integer getCodePoint(int position) { return EMOJI_CODE_POINTS[position];}

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Cache bitmaps since decoding can be expensive **/
    public void cacheBitmap(String key, Bitmap value) {
        if (getCachedBitmap(key) == null) {
            bitmapCache.put(key, value);
        }
    }

    public Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.mechat_emoji_item, parent, false);
        }
        String key = "" + EMOJI_NAMES[position];
        Bitmap bitmap = getCachedBitmap(key);
        if (bitmap == null) {
            int resId = CommonUtils.getResourceId(context, "drawable", EMOJI_NAMES[position]);
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            cacheBitmap(key, bitmap);
        }
        ((ImageView) view.findViewById(R.id.imgvFace)).setImageBitmap(bitmap);

        return view;
    }

    public static void setEmojiText(Context context, String msg, TextView textView,
                                    EmojiCallback callback) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        // First parse out the codepoints
        final byte[] bytes = msg.getBytes();
        final int byteCount = bytes.length;
        spanPositions.clear();

        int realPos = 0;
        int i = 0;
        outer:
        while (i + 3 < byteCount) {
            int next = i + 1;
            byte b = bytes[i];

            // Check to see if this is a 4-byte character, range: [f0][9f]
            if (b == -16 && bytes[next] == -97) {
                final int codePoint = (b & 0x0ff) << 24 |
                        (bytes[next] & 0x0ff) << 16 |
                        (bytes[next + 1] & 0x0ff) << 8 |
                        (bytes[next + 2] & 0x0ff);
                // Look for a match in our constants list
                for (int codePointPos = 0; codePointPos < EMOJI_CODE_POINTS.length; codePointPos++) {
                    if (codePoint == EMOJI_CODE_POINTS[codePointPos]) {
                        // Save the actual start position and the position in our emoji array
                        spanPositions.put(realPos, codePointPos);
                        realPos += 2;
                        i = next + 3;
                        continue outer;
                    }
                }
                // No emoji match: decode it like any other multi-byte character
            }

            if ((b & 0x80) == 0) { // one byte character
                realPos++;
            } else if ((b & 0xE0) != 0xC0 && (b & 0xF0) != 0xE0 &&
                    (b & 0xF8) != 0xF0 && (b & 0xFC) != 0xF8 &&
                    (b & 0xFE) != 0xFC) { // not a lead byte
                realPos++;
            } else { // multi-byte situation

                // Determine the number of continuation bytes
                int seq;
                if ((b & 0xF0) == 0xE0) seq = 2;
                else if ((b & 0xF8) == 0xF0) seq = 3;
                else if ((b & 0xFC) == 0xF8) seq = 4;
                else if ((b & 0xFE) == 0xFC) seq = 5;
                else seq = 1;

                // If we're past end of data, count it as a single character
                if (next + seq > byteCount) {
                    realPos++;
                    i = next;
                    continue;
                }

                int codePoint = b & (0x1F >> (seq - 1));

                // Walk through the sub-byte sequences, and build the codepoint
                for (int eaterbytes = 0; eaterbytes < seq; eaterbytes++) {
                    byte cont = bytes[next++];
                    // Check to see if sane character
                    if ((cont & 0xC0) != 0x80) {
                        realPos++;
                        i = next - 1; // Resume at the offending byte
                        continue outer;
                    }

                    // Combine the bits into a single codepoint
                    codePoint = codePoint << 6 | (cont & 0x3F);
                }

                if (seq != 2 && codePoint >= 0xD800 && codePoint <= 0xDFFF) {
                    realPos++;
                    i = next;
                    continue;
                }
                // Beyond the last Unicode plane
                if (codePoint > 0x10FFFF) {
                    realPos++;
                    i = next;
                    continue;
                }
                // BMP (Basic Multilingual Plane)
                if (codePoint < 0x10000) {
                    realPos++;
                }
                // Non-BMP codepoints take up two code units
                else {
                    realPos += 2;
                }
            }
            i = next;
        }

        Iterator<Map.Entry<Integer, Integer>> it = spanPositions.entrySet().iterator();

        // Add all our spans over a SpannableStringBuilder instance of the original text.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(msg);
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> pairs = it.next();
            int codePointPos = pairs.getValue().intValue();
            int begin = pairs.getKey().intValue();
            int len = CommonUtils.bytesToString(CommonUtils.intToBytes(EMOJI_CODE_POINTS[codePointPos])).length();
            int resId = CommonUtils.getResourceId(context, "drawable", EMOJI_NAMES[codePointPos]);

            // Get the drawable and set dimensions for the target view
            Drawable drawable = context.getResources().getDrawable(resId);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            stringBuilder.setSpan(new ImageSpan(drawable, 0), begin, begin + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Make web addresses, e-mails, phone numbers and map addresses clickable
        if (textView instanceof CustomTextview){
            Linkify.addLinks(stringBuilder, Linkify.ALL);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Only need to for a one setText call into the textView
        textView.setText(stringBuilder);
    }

    private static void insertEmojiSpan(Context context, int codePointPos, int begin, Editable target, EmojiCallback mECallback) {
        CommonUtils.bytesToString(CommonUtils.intToBytes(EMOJI_CODE_POINTS[codePointPos]));
        int resId = CommonUtils.getResourceId(context, "drawable", EMOJI_NAMES[codePointPos]);

        // Get the drawable and set dimensions for the target view
        Drawable drawable = context.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        target.setSpan(new ImageSpan(drawable, 0), begin, begin + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Applies emoji image spans to an editable for the emoji code points found in a text string.
     * @param context Context used to load the emoji drawables
     * @param inputString Text string to look for emoji code points
     * @param target Editable that receives the image spans
     */
    public static void applyEmojiSpans(Context context, String inputString, Editable target, int startPosition, EmojiCallback mECallback) {
        // First parse out the codepoints
        final byte[] bytes = inputString.getBytes();
        final int byteCount = bytes.length;

        int realPos = 0;
        int i = 0;
        outer:
        while (i + 3 < byteCount) {
            int next = i + 1;
            byte b = bytes[i];

            // Check to see if this is a 4-byte character, range: [f0][9f]
            if (b == -16 && bytes[next] == -97) {
                final int codePoint = (b & 0x0ff) << 24 |
                        (bytes[next] & 0x0ff) << 16 |
                        (bytes[next + 1] & 0x0ff) << 8 |
                        (bytes[next + 2] & 0x0ff);
                // Look for a match in our constants list
                for (int codePointPos = 0; codePointPos < EMOJI_CODE_POINTS.length; codePointPos++) {
                    if (codePoint == EMOJI_CODE_POINTS[codePointPos]) {
                        insertEmojiSpan(context, codePointPos, realPos + startPosition, target, mECallback);
                        realPos += 2;
                        i = next + 3;
                        continue outer;
                    }
                }
                // No emoji match: decode it like any other multi-byte character
            }

            if ((b & 0x80) == 0) { // one byte character
                realPos++;
            } else if ((b & 0xE0) != 0xC0 && (b & 0xF0) != 0xE0 &&
                    (b & 0xF8) != 0xF0 && (b & 0xFC) != 0xF8 &&
                    (b & 0xFE) != 0xFC) { // not a lead byte
                realPos++;
            } else { // multi-byte situation

                // Determine the number of continuation bytes
                int seq;
                if ((b & 0xF0) == 0xE0) seq = 2;
                else if ((b & 0xF8) == 0xF0) seq = 3;
                else if ((b & 0xFC) == 0xF8) seq = 4;
                else if ((b & 0xFE) == 0xFC) seq = 5;
                else seq = 1;

                // If we're past end of data, count it as a single character
                if (next + seq > byteCount) {
                    realPos++;
                    i = next;
                    continue;
                }

                int codePoint = b & (0x1F >> (seq - 1));

                // Walk through the sub-byte sequences, and build the codepoint
                for (int eaterbytes = 0; eaterbytes < seq; eaterbytes++) {
                    byte cont = bytes[next++];
                    // Check to see if sane character
                    if ((cont & 0xC0) != 0x80) {
                        realPos++;
                        i = next - 1; // Resume at the offending byte
                        continue outer;
                    }

                    // Combine the bits into a single codepoint
                    codePoint = codePoint << 6 | (cont & 0x3F);
                }

                if (seq != 2 && codePoint >= 0xD800 && codePoint <= 0xDFFF) {
                    realPos++;
                    i = next;
                    continue;
                }
                // Beyond the last Unicode plane
                if (codePoint > 0x10FFFF) {
                    realPos++;
                    i = next;
                    continue;
                }
                // BMP (Basic Multilingual Plane)
                if (codePoint < 0x10000) {
                    realPos++;
                }
                // Non-BMP codepoints take up two code units
                else {
                    realPos += 2;
                }
            }
            i = next;
        }
    }

    public interface EmojiCallback {
    }
}
