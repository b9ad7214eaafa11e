/*
 * Lists digital code strings, one per row, in a single text view; setCodes swaps the whole list
 * and refreshes, and a null list shows no rows.
 */
package CalleLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrevik.playe.R;

import java.util.ArrayList;

public class DigitalCodeAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> codes;

    public DigitalCodeAdapter(Context context, ArrayList<String> codes) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.codes = codes;
    }


    @Override
    public int getCount() {
        return codes == null ? 0 : codes.size();
    }

    @Override
    public Object getItem(int position) {
        return codes == null ? null : codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.playe_digital_code_item, parent, false);
        }

        TextView tvDigitalCode = (TextView) v.findViewById(R.id.tvDigitalCode);

        // Needs a non-null codes list; with null, getCount returns zero, so the list view asks for
        // no rows.
        tvDigitalCode.setText(codes.get(position));

        return v;
    }

    public void setCodes(ArrayList<String> codes){
        // Keeps the given list itself, so later changes to it appear after the next refresh.
        this.codes = codes;
        notifyDataSetChanged();
    }
}
