package za.co.brireria.vac.module.checklist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.theme.Theme;

/**
 * Shows search result rows in the current theme's text colour.
 */
class SearchResultAdapter extends ArrayAdapter<String> {
    final SearchResultListener listener;

    SearchResultAdapter(SearchResultListener listener, Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        this.listener = listener;
    }

    @Override
    @NonNull public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView tv = view.findViewById(R.id.label);
        // The row layout might not contain a label view, so colouring is skipped then.
        if (tv != null) {
            Theme h = Config.THEME;
            h.setTextColour(listener.activity, tv, h.getDefault());
        }

        return view;
    }
}
