/*
 * Shows user maps in a search list and filters them by typed text. originalData keeps the full
 * list and filteredData the visible subset; both start as the same list, and ItemFilter replaces
 * filteredData with sorted matches, so getCount, getItem and getView show only those.
 */
package de.dallavo.buggyfit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class UserAdapter extends ArrayAdapter<HashMap<String, String>> implements Filterable {

    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, String>> originalData = null;
    private ArrayList<HashMap<String, String>> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    Context context;

    public UserAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, 0, data);
        this.filteredData = data;
        this.originalData = data;
        this.context = context;
    }

    /**
     * Counts come from filteredData, so the list shows the current filter result rather than the
     * full data.
     */
    public int getCount() {
        return filteredData.size();
    }

    public HashMap<String, String> getItem(int position) {
        return filteredData.get(position);
    }

    /**
     * Ids are positions in the filtered list, so they change after each filter run.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, String> user = getItem(position);
        // Recycled rows are reused; only a missing view is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_user_item, parent, false);
        }

        final TextView name = (TextView) convertView.findViewById(R.id.name);
        final TextView email = (TextView) convertView.findViewById(R.id.email);

        try {
            // A missing name field shows as the text "null", since string concatenation does not
            // throw on null.
            String fullName = user.get("firstname") + " " + user.get("lastname");
            name.setText(fullName);
            email.setText(user.get("email"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        TextView text;
    }

    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint would throw here. Example: " MUE " becomes "mue" and is searched
            // in both name orders and in the email.
            String filterString = constraint.toString().toLowerCase().trim();
            FilterResults results = new FilterResults();
            final ArrayList<HashMap<String, String>> list = originalData;
            int count = list.size();
            final ArrayList<HashMap<String, String>> matches = new ArrayList<>(count);
            String lastFirst;
            String firstLast;
            String email;
            for (int i=0; i<count; i++) {
                // Both name orders are tested so a search for the last name followed by the first
                // name also matches.
                firstLast = list.get(i).get("firstname") + " " + list.get(i).get("lastname") ;
                lastFirst = list.get(i).get("lastname") + " " + list.get(i).get("firstname") ;
                email = list.get(i).get("email") ;
                // A user without an email is matched by name only.
                if (firstLast.toLowerCase().trim().contains(filterString) || lastFirst.toLowerCase().trim().contains(filterString) || (email != null && email.toLowerCase().trim().contains(filterString))) {
                    matches.add(list.get(i));
                }
            }
            // Matches are ordered by first name only.
            Collections.sort(matches, new UserComparator());
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the visible list is replaced; originalData stays whole, so the next search
            // starts again from all users.
            filteredData = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }
}
