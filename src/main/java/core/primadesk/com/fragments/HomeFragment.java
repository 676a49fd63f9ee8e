/*
 * Builds the home screen from a layout with an accounts grid and two section rows, and hands every
 * click to the hosting activity. That activity must implement both AdapterView.OnItemClickListener
 * and OnSectionClick, or the casts throw ClassCastException. Each onResume asks the shared network
 * manager for the user's document accounts. A successful reply replaces the grid's contents, with
 * the local storage entry appended last. The public adapter field is the state other code reads,
 * for example through getFavoriteAccount.
 */
package core.primadesk.com.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import core.primadesk.com.R;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;

import java.util.ArrayList;

/**
 * Home: the sections (recent documents, favorites) and the user's accounts, with the device's
 * local storage as the account "SDCard". Account clicks go to the activity's onItemClick.
 */
public class HomeFragment extends ValtarenBaseFragment {

    public interface OnSectionClick {
        /**
         * @param clickedPosition 0 recent documents, 1 favorites
         */
        void sectionClicked(int clickedPosition);
    }

    public HeaderGridViewAdapter headerGridViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);
        headerGridViewAdapter = new HeaderGridViewAdapter(getActivity());
        GridView accountsGrid = (GridView) v.findViewById(R.id.accountsGrid);
        accountsGrid.setAdapter(headerGridViewAdapter);
        // The activity is cast here, when the view is built, so a host without OnItemClickListener
        // fails at once rather than on the first tap.
        accountsGrid.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());
        v.findViewById(R.id.recentSection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnSectionClick) getActivity()).sectionClicked(0);
            }
        });
        v.findViewById(R.id.favoritesSection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnSectionClick) getActivity()).sectionClicked(1);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from another screen shows the current
        // account list without a manual refresh.
        getUserDocuments(getActivity());
    }

    /**
     * Reloads the user's accounts.
     */
    public void getUserDocuments(Context context) {
        // The dialog is shown before the request and dismissed first thing in the callback,
        // whether or not the fragment is still attached.
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, new ResponseListener<ArrayList<DocumentAccount>>((Activity) context) {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> response) {
                dismissProgressDialog();
                // The reply can arrive after the fragment was detached; returning here keeps the
                // code below from calling getActivity(), which would then be null.
                if (!isAdded()) {
                    return;
                }
                if (response.isSucces()) {
                    // Clearing first keeps repeated resumes from piling duplicate accounts into
                    // the grid.
                    headerGridViewAdapter.clear();
                    headerGridViewAdapter.addAll(response.getResultObj());
                    // Added after the server accounts, so local storage always sits last; it uses
                    // id 0 and the external storage directory's absolute path.
                    headerGridViewAdapter.add(new DocumentAccount(0, "SDCard", Environment.getExternalStorageDirectory().getAbsolutePath()));
                } else {
                    // A failure leaves the previous grid contents as they were.
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment; simple_list_item_1 shows each account
     * through its toString().
     */
    public static class HeaderGridViewAdapter extends ArrayAdapter<DocumentAccount> {

        HeaderGridViewAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        /**
         * @return the favorites account (provider 166), or null
         */
        public DocumentAccount getFavoriteAccount() {
            // A linear scan that returns the first match, so with duplicates the earlier one wins;
            // an empty adapter gives null.
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).getUniqueProviderId() == 166) {
                    return getItem(i);
                }
            }
            return null;
        }
    }
}
