/*
 * Binds a list of CallTypeItem entries to a spinner, drawing each one as an icon and a name in the
 * spinner_row_calltype layout. The closed spinner (getView) and its open list (getDropDownView)
 * build rows in the same way. Both read from the list given to the constructor, which is the same
 * list handed to ArrayAdapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.CallTypeItem;
import solredor.SmartVoip.R;

import java.util.ArrayList;

public class CallTypeAdapter extends ArrayAdapter<CallTypeItem> {

    private ArrayList<CallTypeItem> items; 
    Context context;

    public CallTypeAdapter(Context context, int textViewResourceId, ArrayList<CallTypeItem> entries) {
        super(context, textViewResourceId, entries);
        this.items = entries;
        this.context = context;
    } 


    /**
     * Reuses the recycled row when one is given and inflates a new one only otherwise; a null
     * entry at the position leaves the row's previous icon and text in place.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
        View v = convertView; 
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.spinner_row_calltype, parent, false);
        }

        if (v != null) 
        {
            CallTypeItem i = items.get(position);
            if (i != null) 
            {
                ImageView iv = (ImageView) v.findViewById(R.id.calltype_action_image);
                TextView tv = (TextView) v.findViewById(R.id.calltype_action_name);

                iv.setImageDrawable(i.getIcon());

                // The tint is applied on every bind, so each icon is drawn in the DropdownlistIcon
                // color whatever its own colors are.
                iv.setColorFilter(ContextCompat.getColor(context, R.color.DropdownlistIcon));

                tv.setText(i.getName());
            }
        }
        return v;
    }

    /**
     * Builds the collapsed spinner view exactly as getDropDownView builds a list row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View v = convertView;
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.spinner_row_calltype, parent, false);
        }

        if (v != null) 
        {
            CallTypeItem i = items.get(position);
            if (i != null) 
            {
                ImageView iv = (ImageView) v.findViewById(R.id.calltype_action_image);
                TextView tv = (TextView) v.findViewById(R.id.calltype_action_name);

                iv.setImageDrawable(i.getIcon());

                iv.setColorFilter(ContextCompat.getColor(context, R.color.DropdownlistIcon));

                tv.setText(i.getName());
            }
        }

        return v;
    }

}
