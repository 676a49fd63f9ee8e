/*
 * A Spinner that reports each selection along with a sort direction, and flips the direction when
 * the current item is picked again. Platform selection events and repeat picks caught in
 * setSelection both go through notifyListener. notifyListener reads the direction from the
 * SpinnerSortAdapter, which keeps one flag per item and draws an arrow after each name.
 */
package core.primadesk.com.fragments.customClasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The sort choice: choosing the item that is selected already flips its direction.
 */
public class SortSpinner extends Spinner {

    private OnItemSelectedChangeListener listener;

    public SortSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetOnItemSelectedChangeListener(OnItemSelectedChangeListener listener) {
        this.listener = listener;
        // The platform listener is installed only here, so events reach the given listener only
        // after this method is called.
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                notifyListener(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                SortSpinner.this.listener.onNothingSelected(parent);
            }
        });
    }

    @Override
    public void setSelection(int position) {
        // Worked out before super.setSelection, since afterwards the selected position already
        // equals the new one; a repeat pick raises no platform onItemSelected, so this path
        // reports it.
        boolean again = position == getSelectedItemPosition() && getAdapter() instanceof SpinnerSortAdapter;
        super.setSelection(position);
        if (again) {
            ((SpinnerSortAdapter) getAdapter()).flipSortDirection(position);
            notifyListener(position);
        }
    }

    private void notifyListener(int position) {
        if (listener != null) {
            // The cast requires the adapter to be a SpinnerSortAdapter.
            listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position),
                    ((SpinnerSortAdapter) getAdapter()).getSortDirection(position));
        }
    }

    /**
     * The sort names with each one's direction (ascending at first), shown as an arrow.
     */
    public static class SpinnerSortAdapter extends ArrayAdapter<String> {

        private final boolean[] descending;

        public SpinnerSortAdapter(Context context, int layout, String[] values) {
            super(context, layout, values);
            // All flags start false, so every item begins ascending.
            descending = new boolean[values.length];
        }

        /**
         * @return whether the item sorts descending
         */
        public boolean getSortDirection(int position) {
            // The bounds check makes a position such as -1 (no selection) read as ascending
            // instead of throwing.
            return position >= 0 && position < descending.length && descending[position];
        }

        void flipSortDirection(int position) {
            descending[position] = !descending[position];
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // This covers the closed spinner's view; getDropDownView isn't overridden, so the
            // drop-down rows show plain names.
            view.setText(getItem(position) + (descending[position] ? " \u2193" : " \u2191"));
            return view;
        }
    }
}
