/*
 * Shows search results in a child list fragment and fills it from the shared network manager's
 * search call. The call uses the query, type, recent flag and row count, which the setters must
 * set before the view is created. Row taps are turned into Document objects and passed to the
 * swipe listener, which also gets row actions through the child. update can be called again later
 * to rerun the search with the current field values and replace the list.
 */
package core.primadesk.com.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import core.primadesk.com.R;
import core.primadesk.com.fragments.customClasses.SwipeDocumentsListListner;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.network.ValtarenNetworkManager;

import java.util.ArrayList;

/**
 * The documents matching a search, or (recent) the user's latest ones, in a list whose taps and
 * row actions go to the swipe listener.
 */
public class SearchFragment extends BaseFragment {

    /**
     * Starts empty rather than null, so a search made without setSearchString sends an empty
     * string.
     */
    private String searchString = "";
    private int searchType;
    private boolean recent;
    private int rowsNumber;
    /**
     * Must be set before the view is built: it is passed to the child there and dereferenced on
     * every row tap.
     */
    private SwipeDocumentsListListner mSwipeDocumentsListListner;
    private DocumentsListCollectionFragment results;

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    public void setRowsNumber(int rowsNumber) {
        this.rowsNumber = rowsNumber;
    }

    public void setSwipeDocumentsListListner(SwipeDocumentsListListner listener) {
        this.mSwipeDocumentsListListner = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_fragment, container, false);
        results = new DocumentsListCollectionFragment();
        results.setSwipeDocumentsListListner(mSwipeDocumentsListListner);
        results.setDocumentClickListner(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the child adapter's item, which is cast to Document
                // here.
                mSwipeDocumentsListListner.onDocumentItemClick((Document) parent.getItemAtPosition(position));
            }
        });
        // replace rather than add, so a recreated view doesn't stack a second result list in the
        // same container.
        getChildFragmentManager().beginTransaction().replace(R.id.searchResults, results).commit();
        // The request starts as soon as the view exists, and its reply goes to the results
        // instance created above.
        update();
        return v;
    }

    public void update() {
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().search(searchString, searchType, recent, rowsNumber,
                new ResponseListener<ArrayList<Document>>(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> response) {
                        dismissProgressDialog();
                        // Replies that arrive after the fragment is detached are dropped, so
                        // getActivity() below is never null.
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSucces()) {
                            results.setObjects(response.getResultObj());
                            // An empty but successful result still replaces the list, clearing
                            // earlier results, before the toast says nothing was found.
                            if (response.getResultObj().isEmpty()) {
                                Toast.makeText(getActivity(), R.string.error_message_no_files_found, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
