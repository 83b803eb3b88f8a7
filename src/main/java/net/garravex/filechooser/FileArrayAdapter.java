/*
 * Shows a list of Option entries as rows, writing each entry's name and data into two text views
 * of a row layout and reusing a recycled row when the list view offers one. The list given to the
 * constructor is kept and read directly, so getItem and getView both work on that same list.
 */
package net.garravex.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FileArrayAdapter extends ArrayAdapter<Option> {

    private final Context context;
    private final int resourceId;
    private final List<Option> items;

    public FileArrayAdapter(Context context, int resource, List<Option> objects) {
        super(context, resource, objects);

        this.context = context;
        this.resourceId = resource;
        this.items = objects;
    }

    @Override
    public Option getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null parent means the layout parameters on the resource's root view are not
            // applied.
            v = vi.inflate(resourceId, null);
        }

        final Option option = items.get(position);

        if (option != null) {

            TextView nameTextView = v.findViewById(R.id.TextView01);
            TextView dataTextView = v.findViewById(R.id.TextView02);

            // Each text view is null-checked, so a row layout lacking either id still renders.
            if (nameTextView != null) {
                nameTextView.setText(option.getName());
            }

            if (dataTextView != null) {
                dataTextView.setText(option.getData());
            }

        }

        return v;
    }

}
