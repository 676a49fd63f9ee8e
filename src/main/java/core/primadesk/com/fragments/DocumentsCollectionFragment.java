/*
 * Keeps three collections behind one adapter: objects is the full set from setObjects, shown is
 * the filtered and sorted subset the adapter draws, and checked holds the selected documents.
 * Filtering always starts again from objects, so it drops any earlier sort, while sortData
 * reorders shown in place. Whenever shown gains or loses members, checked is trimmed to what is
 * still visible. Subclasses supply the list or grid view and may extend bindView. The click
 * listener must be set before onCreateView to be attached.
 */
package core.primadesk.com.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import core.primadesk.com.R;
import core.primadesk.com.models.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shows documents in a list or a grid: filtered by name, sorted, with a check box on each. The
 * check box carries its position as a String tag for the check listener.
 */
public abstract class DocumentsCollectionFragment extends BaseFragment {

    public interface IsLocalDelegate {
        boolean isLocalDelegateGetter();
    }

    private ArrayList<Document> objects = new ArrayList<Document>();
    private ArrayList<Document> shown = new ArrayList<Document>();
    /**
     * Selection is kept by document, not by position, so it survives sorting and filtering.
     */
    private final Set<Document> checked = new HashSet<Document>();
    private final DocumentsAdapter adapter = new DocumentsAdapter();
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private AdapterView.OnItemClickListener documentClickListner;

    /**
     * @return the list or grid view, without adapter
     */
    protected abstract AbsListView createCollectionView(LayoutInflater inflater);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AbsListView collection = createCollectionView(inflater);
        collection.setAdapter(adapter);
        collection.setOnItemClickListener(documentClickListner);
        return collection;
    }

    public void setObjects(ArrayList<Document> documents) {
        // Both lists are copies, so later changes to the caller's list do not reach the adapter.
        // Any filter text in use is not reapplied, and every document shows again.
        objects = new ArrayList<Document>(documents);
        shown = new ArrayList<Document>(documents);
        // Drops the selection of documents no longer present, while documents still present stay
        // checked.
        checked.retainAll(shown);
        adapter.notifyDataSetChanged();
    }

    public void filterDocuments(String text, Filter.FilterListener listener) {
        // Filter runs the matching off the main thread and publishes on it. The listener is called
        // after shown has been replaced.
        adapter.getFilter().filter(text, listener);
    }

    @SuppressWarnings("unchecked")
    public void sortData(Comparator<? extends Document> comparator, boolean desc) {
        // Only the visible subset is sorted. Descending order comes from reversing the ascending
        // sort, so equal elements also end up in reversed order.
        Collections.sort(shown, (Comparator<Document>) comparator);
        if (desc) {
            Collections.reverse(shown);
        }
        adapter.notifyDataSetChanged();
    }

    public void selectAllItems(boolean select) {
        checked.clear();
        if (select) {
            // Select-all covers only visible documents, so while a filter is active the hidden
            // ones stay unchecked.
            checked.addAll(shown);
        }
        adapter.notifyDataSetChanged();
    }

    public ArrayList<Document> getSelectedItems() {
        ArrayList<Document> selected = new ArrayList<Document>();
        // Walking shown rather than the set returns the selection in display order.
        for (Document document : shown) {
            if (checked.contains(document)) {
                selected.add(document);
            }
        }
        return selected;
    }

    /**
     * The position indexes shown, the same number bindView stores in the check box tag, so it
     * refers to the list as currently displayed.
     */
    public void setItemChecked(int position, boolean isChecked) {
        if (isChecked) {
            checked.add(shown.get(position));
        } else {
            checked.remove(shown.get(position));
        }
    }

    /**
     * Counts through getSelectedItems, so only visible checked documents are counted.
     */
    public int getCheckedItemCount() {
        return getSelectedItems().size();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    public void setDocumentClickListner(AdapterView.OnItemClickListener documentClickListner) {
        this.documentClickListner = documentClickListner;
    }

    /**
     * Fills in a document's row: name, date (or "folder") and check box.
     */
    protected void bindView(View view, final Document document, int position) {
        ((TextView) view.findViewById(R.id.itemName)).setText(document.getName());
        ((TextView) view.findViewById(R.id.itemDetails)).setText(document.isFolder() ? view.getContext().getString(R.string.folder)
                : document.getDateString());
        CheckBox check = (CheckBox) view.findViewById(R.id.itemCheck);
        // Clearing the listener first stops setChecked on a recycled view from reporting the
        // previous row's state to the listener.
        check.setOnCheckedChangeListener(null);
        check.setChecked(checked.contains(document));
        // The tag is refreshed on every bind because recycled views move between positions.
        check.setTag(String.valueOf(position));
        check.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private class DocumentsAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Document getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes whenever the list is filtered or sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.documents_item, parent, false);
            bindView(view, shown.get(position), position);
            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // This is a case-insensitive substring match in the default locale. A null or
                    // empty constraint keeps every document, and "rep" keeps both "Q3 Report" and
                    // "repo".
                    String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                    ArrayList<Document> found = new ArrayList<Document>();
                    for (Document document : objects) {
                        if (document.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                            found.add(document);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replacing shown here, on the main thread, keeps the adapter from reading a
                    // list that is still being built.
                    shown = (ArrayList<Document>) results.values;
                    checked.retainAll(shown);
                    notifyDataSetChanged();
                }
            };
        }
    }
}
