/*
 * Runs a search from an ACTION_SEARCH intent and shows the results in a SearchFragment. onCreate
 * reads the query, type, recent flag and row count from the intent and passes them to
 * setCurrentFragment. It then registers the activity as the base class's update hook, so
 * shouldUpdate refreshes that same fragment. The fragment reports taps and bulk actions back
 * through the listener methods: sharing opens ShareActivity, and favorites go to the network
 * manager behind a progress dialog.
 */
package com.valtaren.primadeskenterprise.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.activities.DocumentBaseActivity;
import core.primadesk.com.fragments.SearchFragment;
import core.primadesk.com.fragments.customClasses.SwipeDocumentsListListner;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.network.ResponseListener;

import java.util.ArrayList;

public class SearchActivity extends DocumentBaseActivity implements DocumentBaseActivity.ShoudUpdateFragment, SwipeDocumentsListListner {

    public static final String SEARCH_TAG = "SEARCH_TAG";
    public static final String SEARCH_TYPE = "SEARCH_TYPE";
    public static final String SEARCH_MODE = "SEARCH_MODE";
    public static final String ROWS_NUMBER = "ROWS_NUMBER";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Defaults used when the intent is not a search action: an empty query, type 4, non-recent
        // mode and 0 rows.
        String query="";
        int type=4;
        boolean recent=false;
        int rows=0;

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // The fallback values passed to the extras match the defaults above, so a search
            // intent that lacks an extra behaves like a plain launch.
            type=intent.getIntExtra(SearchActivity.SEARCH_TYPE,4);
            recent=intent.getBooleanExtra(SEARCH_MODE,false);
            rows=intent.getIntExtra(ROWS_NUMBER,0);
        }
        // The fragment is set up before the update hook is registered, so shouldUpdate never fires
        // before a SearchFragment exists in the container.
        setCurrentFragment(query,type,recent,rows);
        setmShoudUpdateFragment(this);
    }

    @Override
    public void onDocumentItemClick(Document document) {
        showFileContextMenu(document, "", this);
    }

    @Override
    public void shouldUpdate() {
        // The cast relies on setCurrentFragment having placed a SearchFragment in R.id.container.
        SearchFragment currFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        currFragment.update();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;


        }
        // Runs for every menu item, not only Up, before the base class handles the item.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    private void setCurrentFragment(String query,int type,boolean recent,int rows) {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager may already hold the fragment under SEARCH_TAG. It
        // is reused and given the new parameters, and replace keeps the same tag so the next
        // lookup finds it again.
        SearchFragment searchFragment = (SearchFragment) fm.findFragmentByTag(SEARCH_TAG);
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
        }
        FragmentTransaction transaction = fm.beginTransaction();
        searchFragment.setSearchString(query);
        searchFragment.setSearchType(type);
        searchFragment.setRecent(recent);
        searchFragment.setRowsNumber(rows);
        // Without this the fragment has no activity to send document clicks and bulk actions to.
        searchFragment.setSwipeDocumentsListListner(this);
        transaction.replace(R.id.container, searchFragment, SEARCH_TAG);
        transaction.commit();

    }

    @Override
    public void deleteDocuments(ArrayList<Document> documents) {
        return;
    }

    @Override
    public void copyDocuments(ArrayList<Document> documents) {
        return;
    }

    @Override
    public void shareDocuments(ArrayList<Document> documents,boolean IsLocal) {
        Intent intent=new Intent(this, ShareActivity.class);
        // The key is the one ShareActivity reads in onCreate; an empty or missing list makes it
        // show a toast and close.
        intent.putParcelableArrayListExtra(ShareActivity.DOCUMENTS_ARRAY,documents);
        startActivity(intent);
    }

    @Override
    public void addToFavorites(ArrayList<Document> documents) {
        showProgressDialog(null);
        // The dialog opened above is dismissed in the callback on both the success and the failure
        // path, so it cannot stay on screen after a reply arrives.
        ValtarenNetworkManager.getInstanceSharedManager().addDocumentsTofavorites(documents, "", new ResponseListener(this) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                SearchActivity.this.dismissProgressDialog();
                if(response.isSucces()){
                    Toast.makeText(SearchActivity.this, R.string.favorites_add_succes,
                            Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(SearchActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
