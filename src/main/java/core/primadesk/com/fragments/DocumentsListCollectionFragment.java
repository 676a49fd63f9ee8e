/*
 * Adds per-row action buttons to the shared list display. A long press toggles a row's action
 * strip, and each button passes that row's document alone, in a new list, to the swipe listener.
 * Share also reports whether the documents are local by asking the IsLocalDelegate at click time.
 * Both setters may be called at any point, because the listeners are read only when a button is
 * pressed.
 */
package core.primadesk.com.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import core.primadesk.com.R;
import core.primadesk.com.fragments.customClasses.SwipeDocumentsListListner;
import core.primadesk.com.models.Document;

import java.util.ArrayList;

/**
 * The documents in a list. A swipe (here a long press) on a row shows its actions: copy, delete,
 * share and favorite, handed to the swipe listener.
 */
public class DocumentsListCollectionFragment extends DocumentsCollectionFragment {

    private SwipeDocumentsListListner mSwipeDocumentsListListner;
    private IsLocalDelegate mIsLocalDelegate;

    public void setSwipeDocumentsListListner(SwipeDocumentsListListner listener) {
        this.mSwipeDocumentsListListner = listener;
    }

    public void setIsLocalDelegate(IsLocalDelegate isLocalDelegate) {
        this.mIsLocalDelegate = isLocalDelegate;
    }

    @Override
    protected AbsListView createCollectionView(LayoutInflater inflater) {
        ListView list = new ListView(inflater.getContext());
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the pressed row's strip toggles. bindView hides it again whenever the row
                // is rebound, so an open strip closes when its view is recycled or the list is
                // refreshed.
                View actions = view.findViewById(R.id.itemActions);
                actions.setVisibility(actions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // Returning true consumes the press, so it does not also count as a click.
                return true;
            }
        });
        return list;
    }

    @Override
    protected void bindView(View view, final Document document, int position) {
        super.bindView(view, document, position);
        view.findViewById(R.id.itemActions).setVisibility(View.GONE);
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSwipeDocumentsListListner == null) {
                    return;
                }
                ArrayList<Document> documents = new ArrayList<Document>();
                documents.add(document);
                if (v.getId() == R.id.actionCopy) {
                    mSwipeDocumentsListListner.copyDocuments(documents);
                } else if (v.getId() == R.id.actionDelete) {
                    mSwipeDocumentsListListner.deleteDocuments(documents);
                } else if (v.getId() == R.id.actionShare) {
                    // Without a delegate the documents are reported as not local.
                    mSwipeDocumentsListListner.shareDocuments(documents, mIsLocalDelegate != null && mIsLocalDelegate.isLocalDelegateGetter());
                } else {
                    // Only actionFavorite reaches this branch, since just the four ids below get
                    // this listener.
                    mSwipeDocumentsListListner.addToFavorites(documents);
                }
            }
        };
        // One listener serves all four buttons and tells them apart by view id.
        for (int id : new int[]{R.id.actionCopy, R.id.actionDelete, R.id.actionShare, R.id.actionFavorite}) {
            view.findViewById(id).setOnClickListener(action);
        }
    }
}
