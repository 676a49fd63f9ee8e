/*
 * Shows a ShareFragment for a list of documents passed in the DOCUMENTS_ARRAY extra. The fragment
 * pulls the list back through getDocs, the only data getter here that returns a value. The list is
 * written to the saved state and read back on recreation, so it survives configuration changes. A
 * successful share closes the activity.
 */
package com.valtaren.primadeskenterprise.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.fragments.BaseFragment;
import core.primadesk.com.fragments.ShareFragment;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity implements ShareFragment.OnSharedSuccess,BaseFragment.GetDataFromActivity {

    /**
     * Filled from the intent on first creation and from the saved bundle afterwards; getDocs hands
     * this same list to the fragment.
     */
    private ArrayList<Document> documents;
    public static final String DOCUMENTS_ARRAY="DOCUMENTS_ARRAY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The fragment is only created on first launch; after recreation the fragment manager
        // restores it, and only the list needs reloading.
        if(savedInstanceState==null){
            documents=getIntent().getParcelableArrayListExtra(DOCUMENTS_ARRAY);
            // A null or empty list gives the fragment nothing to share, so the user sees a toast
            // and the activity ends at once.
            if(documents!=null && documents.size()>0) {
                ShareFragment shareFragment = new ShareFragment();
                shareFragment.setOnSharedSuccess(this);
                shareFragment.setGetDataFromActivity(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container,shareFragment).commit();
            }else{
                Toast.makeText(this,R.string.no_selected_documents,Toast.LENGTH_SHORT).show();
                finish();
            }
        }else{
            documents=savedInstanceState.getParcelableArrayList(DOCUMENTS_ARRAY);
        }

    }



    @Override
    public void onSharedListener() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the intent's key so the restore branch in onCreate can read it with the
        // same constant.
        outState.putParcelableArrayList(DOCUMENTS_ARRAY,documents);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Provider getProvider() {
        return null;
    }

    @Override
    public ArrayList<Document> getDocs() {
        return documents;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public DocumentAccount getDocumentAccount() {
        return null;
    }

    @Override
    public Document getFolder() {
        return null;
    }

    @Override
    public String getCrumb() {
        return null;
    }
}
