/*
 * Mirrors AdapterView.OnItemSelectedListener, adding an isDesc flag that tells whether the chosen
 * sort runs descending.
 */
package core.primadesk.com.fragments.customClasses;

import android.view.View;
import android.widget.AdapterView;

/**
 * A sort choice with its direction.
 */
public interface OnItemSelectedChangeListener {
    void onItemSelected(AdapterView<?> parent, View view, int position, long id, boolean isDesc);

    void onNothingSelected(AdapterView<?> parent);
}
