/*
 * Browses one document account by keeping a stack of opened folders and rebuilding the list
 * fragment whenever the stack changes. A folder click pushes, back pops, and showFolder puts a
 * fresh DocumentsListFragment into the container. getDocumentAccount, getFolder and getCrumb
 * report the account and the top of that stack. The activity also answers the fragment's
 * callbacks: file clicks open a context menu, row actions share or add to favorites, links open in
 * WebActivity, and the options menu switches between grid and list.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.activities.DocumentBaseActivity;
import core.primadesk.com.fragments.DocumentsListFragment;
import core.primadesk.com.fragments.customClasses.SwipeDocumentsListListner;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;

import java.util.ArrayList;

/**
 * An account's documents (extra PARENT_OBJECT): a folder opens in place of its parent, back goes
 * up again. The account "SDCard" is the device's local storage.
 */
public class DocumentsActivity extends DocumentBaseActivity implements SwipeDocumentsListListner, AdapterView.OnItemClickListener,
        DocumentBaseActivity.ShoudUpdateFragment, DocumentsListFragment.StartActivityListener, DocumentsListFragment.ViewModeDelegate {

    /**
     * Menu item id for the view-mode toggle; onOptionsItemSelected matches it alongside
     * android.R.id.home.
     */
    private static final int VIEW_MODE_ITEM = 1;

    private DocumentAccount account;
    /**
     * The open folders, the current one last.
     */
    private final ArrayList<Document> folders = new ArrayList<Document>();
    /**
     * False at start, so the menu first offers the grid view; it is flipped by the toggle and read
     * back through isGridView.
     */
    private boolean gridView;
    /**
     * Replaced by every showFolder call, so shouldUpdate, updateBottomActionBar and the view
     * toggle act on the newest fragment.
     */
    private DocumentsListFragment documentsListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        account = getIntent().getParcelableExtra("PARENT_OBJECT");
        setTitle(account.getDisplayName());
        setmShoudUpdateFragment(this);
        showFolder();
    }

    private void showFolder() {
        documentsListFragment = new DocumentsListFragment();
        // The name match is exact and case-sensitive, so an account named "sdcard" is not treated
        // as local.
        documentsListFragment.setLocal("SDCard".equals(account.getDisplayName()));
        documentsListFragment.setStartActivityListner(this);
        documentsListFragment.setViewModeDelegate(this);
        // Each call builds a new fragment instead of reusing one, and replace without
        // addToBackStack keeps no fragment history. Going up is handled only by onBackPressed
        // popping the folder stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, documentsListFragment).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Document document = (Document) parent.getItemAtPosition(position);
        if (document.isFolder()) {
            // Pushing before showFolder means getFolder and getCrumb already name this folder once
            // the new fragment is shown.
            folders.add(document);
            showFolder();
        } else {
            onDocumentItemClick(document);
        }
    }

    @Override
    public void onBackPressed() {
        // At the root, back closes the activity as usual. Inside a folder it pops one level, so
        // from Docs/Reports it goes to Docs, then to the root, then closes.
        if (folders.isEmpty()) {
            super.onBackPressed();
        } else {
            folders.remove(folders.size() - 1);
            showFolder();
        }
    }

    @Override
    public DocumentAccount getDocumentAccount() {
        return account;
    }

    @Override
    public Document getFolder() {
        // Null stands for the account's root.
        return folders.isEmpty() ? null : folders.get(folders.size() - 1);
    }

    /**
     * @return the open folders' names, as "Docs/Reports"; empty at the account's root
     */
    @Override
    public String getCrumb() {
        ArrayList<String> names = new ArrayList<String>();
        for (Document folder : folders) {
            names.add(folder.getName());
        }
        // The join adds no leading or trailing slash, so a single open folder gives just its name.
        return TextUtils.join("/", names);
    }

    @Override
    public void onDocumentItemClick(Document document) {
        // The crumb is the path of the folder holding the document and does not include the
        // document's own name.
        showFileContextMenu(document, getCrumb(), this);
    }

    @Override
    public void shouldUpdate() {
        documentsListFragment.updateDocumentsList();
    }

    @Override
    protected void updateBottomActionBar() {
        documentsListFragment.updateActionBar();
    }

    @Override
    public void shouldStartActivityListener(String url) {
        startActivity(WebActivity.getWebIntent(this, url));
    }

    @Override
    public boolean isGridView() {
        return gridView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title names the mode to switch to, so while the grid shows the item offers the list
        // view.
        menu.add(Menu.NONE, VIEW_MODE_ITEM, Menu.NONE, gridView ? R.string.list_view : R.string.grid_view)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the activity at once, whatever folders are open, unlike back, which
                // climbs one folder at a time.
                finish();
                return true;
            case VIEW_MODE_ITEM:
                gridView = !gridView;
                // The fragment is told the new mode directly, since it is not rebuilt here.
                documentsListFragment.setGridView(gridView);
                // Rebuilding the menu makes onCreateOptionsMenu relabel the toggle for the new
                // mode.
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void deleteDocuments(ArrayList<Document> documents) {
        // the list fragment deletes them itself
    }

    @Override
    public void copyDocuments(ArrayList<Document> documents) {
        // the list fragment copies them itself
    }

    @Override
    public void shareDocuments(ArrayList<Document> documents, boolean isLocal) {
        if (isLocal) {
            // Local sharing takes a single document: with exactly one selected it is passed on,
            // and with several or none doLocalShare gets null.
            doLocalShare(documents.size() == 1 ? documents.get(0) : null);
        } else {
            Intent intent = new Intent(this, ShareActivity.class);
            // Remote documents go to ShareActivity as a parcelable list under its DOCUMENTS_ARRAY
            // key.
            intent.putParcelableArrayListExtra(ShareActivity.DOCUMENTS_ARRAY, documents);
            startActivity(intent);
        }
    }

    @Override
    public void addToFavorites(ArrayList<Document> documents) {
        showProgressDialog(null);
        // The raw ResponseListener leaves the result untyped because only success or failure is
        // read. Each outcome dismisses the dialog before showing its one toast.
        ValtarenNetworkManager.getInstanceSharedManager().addDocumentsTofavorites(documents, "", new ResponseListener(this) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                dismissProgressDialog();
                if (response.isSucces()) {
                    Toast.makeText(DocumentsActivity.this, R.string.favorites_add_succes, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DocumentsActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
