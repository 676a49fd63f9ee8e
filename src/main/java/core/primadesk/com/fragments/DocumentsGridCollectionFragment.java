/*
 * Lays the documents out in as many columns as fit, each a third of the screen width, so a
 * 1080-pixel-wide display gets 360-pixel columns, about three across.
 */
package core.primadesk.com.fragments;

import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * The documents in a grid.
 */
public class DocumentsGridCollectionFragment extends DocumentsCollectionFragment {

    @Override
    protected AbsListView createCollectionView(LayoutInflater inflater) {
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(inflater.getContext().getResources().getDisplayMetrics().widthPixels / 3);
        return grid;
    }
}
