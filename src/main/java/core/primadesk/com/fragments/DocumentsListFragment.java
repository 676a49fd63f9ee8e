/*
 * Shows the contents of a document folder or account in a list or grid child fragment, loading
 * items from device storage or over the network, with a filter box, a sort spinner and a bottom
 * action bar. updateDocumentsList fills myDocuments through setSDCard or setAndCheckFolder, which
 * hand the list to the current child and re-sort it with the spinner's comparator and direction.
 * Copy puts the selection into the shared CopyPasteManager. Paste takes it back out and, depending
 * on whether the source and this list are local, uploads, copies on storage, downloads or copies
 * between remote locations. The host activity must implement the three interfaces cast in
 * onAttach. onCreateView must run before any load, because it creates myDocuments, the spinner and
 * the children.
 */
package core.primadesk.com.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter.FilterListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import core.primadesk.com.R;
import core.primadesk.com.fragments.BaseFragment.GetDataFromActivity;
import core.primadesk.com.fragments.DocumentsCollectionFragment.IsLocalDelegate;
import core.primadesk.com.fragments.customClasses.ConfirmDialog;
import core.primadesk.com.fragments.customClasses.ConfirmDialog.ConfirmationDialogListner;
import core.primadesk.com.fragments.customClasses.OnItemSelectedChangeListener;
import core.primadesk.com.fragments.customClasses.SortSpinner;
import core.primadesk.com.fragments.customClasses.SortSpinner.SpinnerSortAdapter;
import core.primadesk.com.fragments.customClasses.SwipeDocumentsListListner;
import core.primadesk.com.localfiles.SDFileService;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager.NetworkResult;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.utils.CopyPasteManager;
import core.primadesk.com.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsListFragment extends ValtarenBaseFragment
        implements OnCheckedChangeListener, SwipeDocumentsListListner, IsLocalDelegate {

    /**
     * Receives the renewal URL when the user accepts the expired-token dialog that
     * setAndCheckFolder shows.
     */
    public static interface StartActivityListener {
        public void shouldStartActivityListener(String Url);
    }

    /**
     * Consulted only in onCreateView to pick the first child; later switches go through
     * setGridView.
     */
    public static interface ViewModeDelegate {
        boolean isGridView();
    }

    private ViewModeDelegate mViewModeDelegate;

    public void setViewModeDelegate(ViewModeDelegate viewModeDelegate) {
        this.mViewModeDelegate = viewModeDelegate;
    }

    /**
     * Bundle key under which isLocal is saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String IS_LOCAL_KEY = "IS_LOCAL_KEY";
    /**
     * Kept in a field so the dialog's OK listener reads the URL built in setAndCheckFolder at the
     * moment of the click.
     */
    private String redirectOAuthUrl = "";
    /**
     * True when the listed items come from device storage. It picks the loader in
     * updateDocumentsList, the comparator for sort position 0, and the branches in createFolder,
     * doDeleteFunction, paste and addToFavorites.
     */
    private boolean isLocal = false;

    private SwipeDocumentsListListner mSwipeDocumentsListListner;
    /**
     * The child that is currently shown. Every filter, sort, selection and checked-count call goes
     * to it, so it must be assigned in onCreateView before any of those run.
     */
    private DocumentsCollectionFragment currentDocumentsCollectionFragment;
    /**
     * Both children are recreated in each onCreateView, with this fragment as their checked-change
     * listener.
     */
    private DocumentsListCollectionFragment documentsListCollectionFragment;
    private DocumentsGridCollectionFragment documentsGridCollectionFragment;
    private GetDataFromActivity mGetDataFromActivity;
    private SortSpinner mSortSpinner;

    /**
     * Only one of these two inflated bars is attached to mBotomActionBar at a time;
     * updateActionBar swaps them by checked count.
     */
    private View mActionBarForUnSelected;
    private View mActionBarForSelected;
    private FrameLayout mBotomActionBar;
    private StartActivityListener mStartActivityListner;
    private EditText filterText;

    /**
     * Taken from the activity in onAttach and passed to both children in onCreateView. The setter
     * below only changes this field, so children that already exist keep the listener they were
     * given.
     */
    private OnItemClickListener documentClickListner;

    public void setGetDataFromActivity(GetDataFromActivity mGetDataFromActivity) {
        this.mGetDataFromActivity = mGetDataFromActivity;
    }

    /**
     * The full, unfiltered set from the last load. It is created empty in onCreateView, cleared
     * and refilled by setAndCheckFolder, replaced by setSDCard, and given to the children through
     * setObjects.
     */
    private ArrayList<Document> myDocuments;

    private DocumentAccount curentAccount;

    /**
     * Read from the activity in onCreateView. deleteDocuments and pasteDocuments test it for
     * emptiness or for the value "/" to refuse operations for some providers.
     */
    private String crumb;
    /**
     * When non-null, loads, folder creation and pastes target this folder; otherwise they target
     * the root of curentAccount.
     */
    private Document curentFolder;

    public void setStartActivityListner(StartActivityListener mStartActivityListner) {
        this.mStartActivityListner = mStartActivityListner;
    }

    @Override
    public void onAttach(Activity activity) {
        // Each cast throws ClassCastException unless the activity implements that interface.
        // Assigning here also overwrites anything passed to the setters before attach.
        super.onAttach(activity);
        mGetDataFromActivity = (GetDataFromActivity) activity;
        mSwipeDocumentsListListner = (SwipeDocumentsListListner) activity;
        documentClickListner = (OnItemClickListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment comes back to the foreground, so changes made elsewhere
        // show up.
        updateDocumentsList();
    }

    @Override
    public void onDetach() {
        // The instance is retained (setRetainInstance in onCreateView) and can outlive its
        // activity, so the activity references are dropped here.
        mGetDataFromActivity = null;
        mSwipeDocumentsListListner = null;
        documentClickListner = null;
        super.onDetach();
    }

    /**
     * Clears the old child's selection first, so no checked state carries over and the bar falls
     * back to the unselected layout. It then picks the new child and gives it myDocuments. It
     * re-applies the current filter text and, once filtering completes, the spinner's sort, and
     * finally swaps the child into R.id.documentsCollection.
     */
    public void setGridView(boolean isGridView) {
        if (currentDocumentsCollectionFragment != null) {
            currentDocumentsCollectionFragment.selectAllItems(false);
            updateActionBar();
        }
        if (isGridView) {
            currentDocumentsCollectionFragment = documentsGridCollectionFragment;
        } else {
            currentDocumentsCollectionFragment = documentsListCollectionFragment;
        }
        if (currentDocumentsCollectionFragment != null) {
            if (myDocuments != null) {
                currentDocumentsCollectionFragment.setObjects(myDocuments);
                // Filtering needs the views created in onCreateView; before that the child only
                // receives the objects.
                if (filterText != null && mSortSpinner != null) {
                    // Shown here and dismissed in onFilterComplete, so the dialog covers the
                    // asynchronous filter and the sort that follows it.
                    showProgressDialog(null);
                    currentDocumentsCollectionFragment.filterDocuments(filterText.getText().toString(), new FilterListener() {

                        @Override
                        public void onFilterComplete(int count) {
                            currentDocumentsCollectionFragment.sortData(getSortComparator(mSortSpinner.getSelectedItemPosition()), ((SpinnerSortAdapter) mSortSpinner.getAdapter()).getSortDirection(mSortSpinner.getSelectedItemPosition()));
                            dismissProgressDialog();

                        }
                    });
                }

            }
            // Not added to the back stack, so pressing back does not switch the view mode back.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.documentsCollection, currentDocumentsCollectionFragment).disallowAddToBackStack().commit();

        }
    }

    public void setDocumentClickListner(OnItemClickListener documentClickListner) {
        this.documentClickListner = documentClickListner;
    }

    public void setCurentFolder(Document item) {
        this.curentFolder = item;

    }

    public void setCurentAccount(DocumentAccount item) {
        this.curentAccount = item;
    }

    /**
     * Builds both children, reads the account, folder and crumb from the activity, chooses the
     * child from the delegate, and wires the filter, the spinner and every action-bar button. The
     * bar starts in its unselected layout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The retained instance keeps its fields across configuration changes; the Bundle restore
        // below covers recreation from saved state.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            isLocal = savedInstanceState.getBoolean(IS_LOCAL_KEY, false);

        }
        View v = inflater.inflate(R.layout.documents_collection_fragment,
                container, false);

        documentsGridCollectionFragment = new DocumentsGridCollectionFragment();
        documentsGridCollectionFragment.setOnCheckedChangeListener(this);
        documentsGridCollectionFragment.setDocumentClickListner(documentClickListner);

        documentsListCollectionFragment = new DocumentsListCollectionFragment();
        documentsListCollectionFragment.setOnCheckedChangeListener(this);
        documentsListCollectionFragment.setDocumentClickListner(documentClickListner);
        documentsListCollectionFragment.setSwipeDocumentsListListner(this);
        documentsListCollectionFragment.setIsLocalDelegate(this);

        // When the activity is present, its values replace any set through setCurentAccount or
        // setCurentFolder before the view was created.
        if (mGetDataFromActivity != null) {
            curentAccount = mGetDataFromActivity.getDocumentAccount();
            curentFolder = mGetDataFromActivity.getFolder();
            crumb = mGetDataFromActivity.getCrumb();
        }
        boolean isGridView = false;
        if (mViewModeDelegate != null) {
            isGridView = mViewModeDelegate.isGridView();
        }

        if (isGridView) {
            currentDocumentsCollectionFragment = documentsGridCollectionFragment;
        } else {
            currentDocumentsCollectionFragment = documentsListCollectionFragment;

        }

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.documentsCollection, currentDocumentsCollectionFragment).disallowAddToBackStack().commit();

        // A fresh empty list on each view creation; the onResume reload fills it.
        myDocuments = new ArrayList<Document>();
        mSortSpinner = (SortSpinner) v.findViewById(R.id.sortSpinner);
        filterText = (EditText) v.findViewById(R.id.filterText);

        filterText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters the current child; sorting after the filter completes keeps
                // the spinner's order on the new result.
                currentDocumentsCollectionFragment.filterDocuments(s.toString(), new FilterListener() {

                    @Override
                    public void onFilterComplete(int count) {
                        currentDocumentsCollectionFragment.sortData(getSortComparator(mSortSpinner.getSelectedItemPosition()), ((SpinnerSortAdapter) mSortSpinner.getAdapter()).getSortDirection(mSortSpinner.getSelectedItemPosition()));

                    }
                });

            }
        });
        mSortSpinner.setAdapter(new SpinnerSortAdapter(getActivity(), R.layout.documents_sort_spinner_item,
                getResources().getStringArray(R.array.sort_spinner_values)));

        mSortSpinner.SetOnItemSelectedChangeListener(new OnItemSelectedChangeListener() {

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id, boolean isDesc) {
                // The spinner reports the position and its own direction flag; for example,
                // position 1 sorts with nameComparator in the direction the flag gives.
                currentDocumentsCollectionFragment.sortData(getSortComparator(position), isDesc);
            }
        });

        mBotomActionBar = (FrameLayout) v.findViewById(R.id.bottomActionBar);
        mActionBarForUnSelected = inflater.inflate(R.layout.documents_actionbar, mBotomActionBar, false);
        mActionBarForSelected = inflater.inflate(R.layout.documents_actionbar_selected_docs, mBotomActionBar, false);


        View selectionImage = mActionBarForUnSelected.findViewById(R.id.selectionImage);

        selectionImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Select-all lives on the unselected bar; once items are checked, updateActionBar
                // moves to the selected bar, which holds the unselect button.
                currentDocumentsCollectionFragment.selectAllItems(true);
                updateActionBar();
            }
        });

        View unselectionImage = mActionBarForSelected.findViewById(R.id.unselectionImage);

        unselectionImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                currentDocumentsCollectionFragment.selectAllItems(false);
                updateActionBar();
            }
        });

        View copyImage = mActionBarForSelected.findViewById(R.id.copyImage);

        copyImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                copyDocuments(currentDocumentsCollectionFragment.getSelectedItems());
            }
        });

        View createFolderImage = mActionBarForUnSelected.findViewById(R.id.createFolderImage);

        createFolderImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                createFolder();
            }
        });

        View deleteImage = mActionBarForSelected.findViewById(R.id.deleteImage);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteDocuments(currentDocumentsCollectionFragment.getSelectedItems());
            }
        });

        View updateImage = mActionBarForUnSelected.findViewById(R.id.updateImage);
        updateImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refreshing the bar afterwards also re-checks whether the paste icon should be
                // active.
                updateDocumentsList();
                updateActionBar();
            }
        });

        ImageView pasteImage = (ImageView) mActionBarForUnSelected.findViewById(R.id.pasteImage);
        pasteImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The shared store is emptied before pasting, so each copy is pasted once.
                // updateActionBar runs before pasteDocuments so the paste icon turns inactive at
                // once.
                ArrayList<Document> docs = CopyPasteManager.getInstanceSharedManager().getCopiedDocuments();
                CopyPasteManager.getInstanceSharedManager().deleteCopiedDocuments();
                updateActionBar();
                pasteDocuments(docs);
            }
        });

        ImageView favoriteImage = (ImageView) mActionBarForSelected.findViewById(R.id.favoriteImage);
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToFavorites(currentDocumentsCollectionFragment.getSelectedItems());

            }
        });

        ImageView shareImage = (ImageView) mActionBarForSelected.findViewById(R.id.shareImage);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDocuments(currentDocumentsCollectionFragment.getSelectedItems(), isLocal);

            }
        });


        // Starts with the unselected bar, since nothing is checked yet.
        mBotomActionBar.addView(mActionBarForUnSelected);

        return v;
    }

    /**
     * Maps a spinner position to a comparator. Position 0 uses SD_DateComparator for local lists
     * and fullDateComparator otherwise; 1 uses name and 2 uses size. Any other position keeps
     * Document.dateComparator. For example, position 2 gives sizeComparator whatever isLocal is.
     */
    public Comparator<?extends Document> getSortComparator (int selectedPosition) {
        Comparator<? extends Document> comparator = Document.dateComparator;
        switch (selectedPosition) {
            case 0:
                if (isLocal) {
                    comparator = Document.SD_DateComparator;
                }else{
                    comparator = Document.fullDateComparator;
                }
                break;
            case 1:
                comparator = Document.nameComparator;
                break;
            case 2:
                comparator = Document.sizeComparator;
                break;

            default:
                break;
        }
        return comparator;
    }
    public void setSwipeDocumentsListListner(
            SwipeDocumentsListListner mSwipeDocumentsListListner) {
        this.mSwipeDocumentsListListner = mSwipeDocumentsListListner;
    }

    /**
     * The folder takes precedence over the account. Local reads are synchronous through setSDCard.
     * Remote loads are asynchronous, and their result goes to setAndCheckFolder, which dismisses
     * the progress dialog. With neither a folder nor an account, only the dialog is dismissed and
     * the list stays as it was.
     */
    public void updateDocumentsList() {
        showProgressDialog(null);
        if (curentFolder != null) {
            if (isLocal) {
                setSDCard(curentFolder.getFullPath());
            } else {
                ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInFolder(curentFolder, new ResponseListener(getActivity()) {

                    @Override
                    public void onResponse(NetworkResult response) {
                        // The response may arrive after the fragment has been detached, when there
                        // is no activity to update.
                        if (isAdded()) {
                            setAndCheckFolder(response);
                        }
                    }
                });
            }
        } else if (curentAccount != null) {
            // An account whose display name is exactly "SDCard" (a case-sensitive match) is read
            // from storage, even when isLocal is false.
            if (curentAccount.getDisplayName().equals("SDCard")) {
                setSDCard(curentAccount.getFullPath());
            } else {
                ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(curentAccount, new ResponseListener<ArrayList<Document>>(getActivity()) {

                    @Override
                    public void onResponse(NetworkResult response) {

                        if (isAdded()) {
                            setAndCheckFolder(response);
                        }
                    }
                });
            }
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * The row's checkbox tag must be a String holding a decimal index. A non-String tag throws
     * ClassCastException, and a non-numeric one throws NumberFormatException. The bar is then
     * swapped to match the new checked count.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String position = (String) buttonView.getTag();
        int pos = Integer.parseInt(position);
        currentDocumentsCollectionFragment.setItemChecked(pos, isChecked);
        updateActionBar();

    }

    public void createFolder() {
        // curentAccount is dereferenced here, so it must be set before this runs. Provider id 150
        // refuses folder creation only at the account root; ids 165, 166 and 167 refuse it
        // everywhere.
        if (curentFolder == null && curentAccount.getUniqueProviderId() == 150) {
            Toast.makeText(getActivity(), R.string.sharepoint_creation_error_folder_message, Toast.LENGTH_SHORT).show();
            return;
        }
        if ((curentAccount.getUniqueProviderId() == 166) || (curentAccount.getUniqueProviderId() == 167) || (curentAccount.getUniqueProviderId() == 165)) {
            Toast.makeText(getActivity(), R.string.create_folder_error, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.create_folder_dialog_title);
        alert.setMessage(R.string.create_folder_dialog_message);

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        alert.setView(input);

        alert.setPositiveButton(R.string.create_folder_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                // A non-empty name creates the folder on storage or over the network, under the
                // current folder or else the account root. A remote success reloads the list, and
                // a failure dismisses the dialog and shows the server's message.
                if (value.length() > 0) {
                    if (isLocal) {
                        if (curentFolder != null) {
                            Utils.createFolderOnSDcard(curentFolder.getFullPath(), value);
                        } else {
                            // With no current folder, the local folder is created with a null
                            // parent path.
                            Utils.createFolderOnSDcard(null, value);
                        }
                    } else {
                        if (curentFolder != null) {
                            showProgressDialog(null);
                            ValtarenNetworkManager.getInstanceSharedManager().createFolder(value,
                                    curentFolder,
                                    new ResponseListener(getActivity()) {

                                        @Override
                                        public void onResponse(NetworkResult response) {
                                            if (response.isSucces()) {
                                                Toast.makeText(getActivity(), R.string.create_folder_dialog_success, Toast.LENGTH_LONG).show();
                                                updateDocumentsList();
                                            } else {
                                                dismissProgressDialog();
                                                Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                        } else if (curentAccount != null) {
                            showProgressDialog(null);
                            ValtarenNetworkManager.getInstanceSharedManager().createFolder(value,
                                    curentAccount,
                                    new ResponseListener(getActivity()) {

                                        @Override
                                        public void onResponse(NetworkResult response) {
                                            if (response.isSucces()) {
                                                Toast.makeText(getActivity(), R.string.create_folder_dialog_success, Toast.LENGTH_LONG).show();
                                                updateDocumentsList();
                                            } else {
                                                dismissProgressDialog();
                                                Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    });
                        } else {
                            Toast.makeText(getActivity(), R.string.create_folder_dialog_parent_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.create_folder_dialog_name_error, Toast.LENGTH_LONG).show();
                }
                // Runs after every OK press, including the empty-name case. For remote creation
                // this reload starts before the network answer, and a successful answer reloads
                // again.
                updateDocumentsList();
                dialog.dismiss();
            }
        });

        alert.setNegativeButton(R.string.create_folder_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
                dialog.dismiss();
            }
        });

        alert.show();

    }

    /**
     * Provider 165 below the root, with the first selected document read-only, is refused; only
     * the first document is checked. Otherwise the user confirms, and "yes" passes the same list
     * to doDeleteFunction.
     */
    @Override
    public void deleteDocuments(final ArrayList<Document> documents) {
        if (curentAccount.getUniqueProviderId() == 165 && !TextUtils.isEmpty(crumb) && documents != null && !documents.isEmpty() && documents.get(0).isReadOnly()) {
            Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_SHORT).show();
            return;
        }

        final ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setMessage(getResources().getString(R.string.do_you_want_to_delete));
        confirmDialog.setRightButton(getResources().getString(R.string.yes));
        confirmDialog.setLeftButton(getResources().getString(R.string.no));
        confirmDialog.setmConfirmationDialogListner(new ConfirmationDialogListner() {

            public void onOkButtonClickListner() {
                doDeleteFunction(documents);
            }

            public void onCancelButtonClickListner() {
            }
        });
        confirmDialog.show(getChildFragmentManager(), null);

    }

    /**
     * A checked count of 3 shows the selected bar, and 0 shows the unselected one. removeAllViews
     * comes first so the two bars never share the container and the bar being added has no parent
     * when it is attached.
     */
    public void updateActionBar() {
        if (currentDocumentsCollectionFragment.getCheckedItemCount() > 0) {
            mBotomActionBar.removeAllViews();
            mBotomActionBar.addView(mActionBarForSelected);
        } else {
            mBotomActionBar.removeAllViews();
            mBotomActionBar.addView(mActionBarForUnSelected);
        }

        // Greys out the paste icon and makes it unclickable while the shared copy store is empty.
        ImageView pasteImage = (ImageView) mActionBarForUnSelected.findViewById(R.id.pasteImage);
        if (CopyPasteManager.getInstanceSharedManager().isEmpty()) {
            pasteImage.setClickable(false);
            pasteImage.setImageResource(R.drawable.paste_inactive_action);
        } else {
            pasteImage.setClickable(true);
            pasteImage.setImageResource(R.drawable.paste_active_action);
        }
    }

    @Override
    public void copyDocuments(ArrayList<Document> documents) {
        // An empty selection only shows an error toast. Otherwise the documents are stored for a
        // later paste and the selection is cleared, which returns the bar to its unselected layout
        // with paste active.
        if (documents.size() > 0) {
            if (isLocal) {
                Toast.makeText(getActivity(), R.string.Files_copied, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.Files_copied, Toast.LENGTH_SHORT).show();
            }
            CopyPasteManager.getInstanceSharedManager().setCopiedDocuments(documents);
            currentDocumentsCollectionFragment.selectAllItems(false);
            updateActionBar();
        } else {
            Toast.makeText(getActivity(), R.string.delete_documents_empty_list_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in this order. First, providers 165 and 167 at an empty crumb, or a crumb of "/",
     * refuse the paste. Second, for provider 166 the documents are not copied but are added to
     * favorites, unless any of them is local or already from 166. Third, a read-only current
     * folder refuses the paste. Otherwise paste runs. Each refusal dismisses the progress dialog
     * shown at the start.
     */
    public void pasteDocuments(ArrayList<Document> documents) {
        showProgressDialog(null);
        if (((curentAccount.getUniqueProviderId() == 165 || curentAccount.getUniqueProviderId() == 167) && TextUtils.isEmpty(crumb)) || ("/".equals(crumb))) {
            Toast.makeText(getActivity(), R.string.paste_to_shared, Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
            return;
        }
        if (curentAccount.getUniqueProviderId() == 166) {
            boolean canPaste = true;
            for (Document document : documents) {
                if (document.isLocal() || document.getUniqueProviderId() == 166) {
                    canPaste = false;
                    break;
                }
            }
            if (canPaste) {
                if (mSwipeDocumentsListListner != null) {
                    mSwipeDocumentsListListner.addToFavorites(documents);
                }
                updateDocumentsList();
            } else {
                Toast.makeText(getActivity(), R.string.paste_to_shared, Toast.LENGTH_SHORT).show();
            }
            dismissProgressDialog();
            return;
        }
        if (curentFolder != null) {
            if (curentFolder.isReadOnly()) {
                dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.paste_to_shared, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        paste(documents);
    }

    @Override
    public void shareDocuments(ArrayList<Document> documents, boolean isLoc) {
        // Providers 167 and 165 refuse sharing; other providers forward to the activity together
        // with this list's isLocal field.
        if (curentAccount.getUniqueProviderId() == 167 || curentAccount.getUniqueProviderId() == 165) {
            Toast.makeText(getActivity(), R.string.share_error, Toast.LENGTH_SHORT).show();
        } else {
            if (mSwipeDocumentsListListner != null) {
                mSwipeDocumentsListListner.shareDocuments(documents, isLocal);
            }
        }
    }

    @Override
    public void addToFavorites(ArrayList<Document> documents) {
        // Only remote items are forwarded, and a provider 166 account refuses; local lists show
        // the not-implemented toast.
        if (!isLocal) {
            if (curentAccount.getUniqueProviderId() != 166) {
                if (mSwipeDocumentsListListner != null) {
                    mSwipeDocumentsListListner.addToFavorites(documents);
                }
            } else {
                Toast.makeText(getActivity(), R.string.error_add_to_fav_in_fav, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.not_implement_yet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDocumentItemClick(Document document) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView when the fragment is recreated from saved state.
        outState.putBoolean(IS_LOCAL_KEY, isLocal);
        super.onSaveInstanceState(outState);
    }

    /**
     * The progress dialog is dismissed first, so it closes whatever the outcome. A failed response
     * with a JSON body is treated as an expired OAuth token, and the user is offered the renewal URL.
     */
    public void setAndCheckFolder(NetworkResult<ArrayList<Document>> response) {
        dismissProgressDialog();
        if (isAdded()) {
            if (response.isSucces()) {
                // Cleared first, so a reload replaces the list instead of appending to it. An
                // empty result still reaches the child, so stale rows disappear, and a toast is
                // shown.
                myDocuments.clear();
                ArrayList<Document> documents = response.getResultObj();
                if (documents.size() > 0) {
                    myDocuments.addAll(documents);
                    currentDocumentsCollectionFragment.setObjects(myDocuments);
                    // The child receives the unsorted server order, so the spinner's comparator
                    // and direction are applied again.
                    currentDocumentsCollectionFragment.sortData(getSortComparator(mSortSpinner.getSelectedItemPosition()), ((SpinnerSortAdapter) mSortSpinner.getAdapter()).getSortDirection(mSortSpinner.getSelectedItemPosition()));
                } else {
                    currentDocumentsCollectionFragment.setObjects(myDocuments);
                    Toast.makeText(getActivity(), R.string.error_message_no_files_found, Toast.LENGTH_LONG).show();
                }
                updateActionBar();
            } else {

                try {
                    // The "?mobile=true" suffix is appended only when the body parses as JSON. A
                    // body that is not JSON, such as a network error's, holds no renewal URL, and
                    // the error is shown instead.
                    redirectOAuthUrl = new JSONObject(response.getResponseString()).optString("renewalUrl");
                    redirectOAuthUrl += "?mobile=true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The OK button passes the renewal URL to the StartActivityListener, if one is
                // set; cancel does nothing.
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.setMessage(getResources().getString(R.string.http_error_invalid_oauth_token));
                confirmDialog.setRightButton(getResources().getString(R.string.yes));
                confirmDialog.setLeftButton(getResources().getString(R.string.no));
                confirmDialog.setmConfirmationDialogListner(new ConfirmationDialogListner() {

                    public void onOkButtonClickListner() {
                        if (mStartActivityListner != null) {
                            mStartActivityListner.shouldStartActivityListener(redirectOAuthUrl);
                        }
                    }

                    @Override
                    public void onCancelButtonClickListner() {
                    }
                });
                if (getChildFragmentManager() != null) {
                    confirmDialog.show(getChildFragmentManager(), "");
                }
            }
        }
    }

    /**
     * Reads the folder synchronously through SDFileService and dismisses the progress dialog that
     * updateDocumentsList showed. It marks every item as local and then sorts with the spinner's
     * state.
     */
    public void setSDCard(String folderPath) {
        dismissProgressDialog();
        myDocuments.clear();
        myDocuments.addAll(SDFileService.getInstance().getFolder(folderPath));
        // The list returned by setFilesToLocal replaces myDocuments, and that list is what the
        // child receives.
        myDocuments = Document.setFilesToLocal(myDocuments, true);
        currentDocumentsCollectionFragment.setObjects(myDocuments);
        currentDocumentsCollectionFragment.sortData(getSortComparator(mSortSpinner.getSelectedItemPosition()), ((SpinnerSortAdapter) mSortSpinner.getAdapter()).getSortDirection(mSortSpinner.getSelectedItemPosition()));
        updateActionBar();
    }

    /**
     * Must be called before the first load, since updateDocumentsList and getSortComparator read
     * it. A value saved in the Bundle overrides it in onCreateView.
     */
    public void setLocal(boolean value) {
        this.isLocal = value;
    }

    /**
     * If a listed item has the uploaded document's name, that item's full path is the target, and
     * the last match in the list wins. Otherwise the target is the folder's path (its Ndocurl for
     * provider 166), with "/" added when it is a folder. For example, uploading "a.txt" next to a
     * listed "a.txt" targets that item's path with no slash. A success reloads the list and names
     * the file in a toast.
     */
    public void uploadFileIntoFolderToServer(Document currentdoc, Document targetFolder) {
        String path = null;
        if (currentdoc != null) {
            for (Document document : myDocuments) {
                if (document.getName().equals(currentdoc.getName())) {
                    path = document.getFullPath();
                }
            }
        }
        if (path == null) {
            if (targetFolder.getUniqueProviderId() == 166) {
                path = targetFolder.getNdocurl();
            } else {
                path = targetFolder.getFullPath();

            }
            if (targetFolder.isFolder()) {
                path += "/";
            }
        }
        ValtarenNetworkManager.getInstanceSharedManager().uploadDocument(currentdoc, path, new ResponseListener(getActivity()) {

            @Override
            public void onResponse(NetworkResult response) {
                if (isAdded()) {
                    if (response.isSucces()) {
                        updateDocumentsList();
                        if (currentdoc != null) {
                            String message = String.format(getString(R.string.message_upload_to_server), currentdoc.getName());
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Uploads one document to the account root over the network, then on success reloads the list
     * and names the file in a toast.
     */
    public void uploadFileToServer(Document currentDocument, DocumentAccount currentAccount) {

        String path = null;
        if (currentDocument != null) {
            for (Document document : myDocuments) {
                if (document.getName().equals(currentDocument.getName())) {
                    path = document.getFullPath();

                }
            }
        }
        // As in uploadFileIntoFolderToServer, a same-named listed item's path is replaced, and
        // the "/" is appended only to the account's path.
        if (path == null) {
            path = currentAccount.getFullPath();
            path += "/";
        }
        ValtarenNetworkManager.getInstanceSharedManager().uploadDocument(currentDocument, path, new ResponseListener(getActivity()) {

            @Override
            public void onResponse(NetworkResult response) {
                if (isAdded()) {
                    if (response.isSucces()) {
                        updateDocumentsList();
                        if (currentDocument != null) {
                            String message = String.format(getString(R.string.message_upload_to_server), currentDocument.getName());
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void copyDocumentsToDocumentAccount(ArrayList<Document> documents) {

        // Must run before the request so that same-named documents carry the listed item's path as
        // their upload path.
        checkDocsInFolder(documents);

        ValtarenNetworkManager.getInstanceSharedManager().copyDocumentsToDocumentAccount(documents, curentAccount, new ResponseListener(getActivity()) {

            @Override
            public void onResponse(NetworkResult response) {
                // Dismisses the progress dialog that pasteDocuments showed, whatever the outcome.
                dismissProgressDialog();
                if (isAdded()) {
                    if (response.isSucces()) {
                        Toast.makeText(getActivity(), R.string.copy_documents_success, Toast.LENGTH_SHORT).show();
                        updateDocumentsList();
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void copyDocumentsToFolder(ArrayList<Document> documents) {

        checkDocsInFolder(documents);

        // Same flow as copyDocumentsToDocumentAccount, with the current folder as the destination.
        ValtarenNetworkManager.getInstanceSharedManager().copyDocumentsToFolder(documents, curentFolder, new ResponseListener(getActivity()) {

            @Override
            public void onResponse(NetworkResult response) {
                dismissProgressDialog();
                if (isAdded()) {
                    if (response.isSucces()) {
                        Toast.makeText(getActivity(), R.string.copy_documents_success, Toast.LENGTH_SHORT).show();
                        updateDocumentsList();
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * A null or empty list only shows an error toast. Local deletion is synchronous through Utils
     * and reloads on success. Remote deletion shows progress and reloads when the server reports
     * success.
     */
    public void doDeleteFunction(final ArrayList<Document> documents) {
        if ((documents != null) && (documents.size() > 0)) {
            if (isLocal) {
                if (Utils.deleteLocalFile(documents)) {
                    Toast.makeText(getActivity(), R.string.delete_documents_success, Toast.LENGTH_SHORT).show();
                    updateDocumentsList();
                } else {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                }
            } else {
                showProgressDialog(null);
                ValtarenNetworkManager.getInstanceSharedManager().deleteDocuments(documents, new ResponseListener<ArrayList<Document>>(getActivity()) {

                    @Override
                    public void onResponse(NetworkResult<ArrayList<Document>> response) {
                        dismissProgressDialog();
                        if (isAdded()) {
                            if (response.isSucces()) {
                                Toast.makeText(getActivity(), R.string.delete_documents_success, Toast.LENGTH_SHORT).show();
                                updateDocumentsList();
                            } else {
                                Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        } else {
            Toast.makeText(getActivity(), R.string.delete_documents_empty_list_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first document's isLocal flag decides the route for the whole list. Local to remote
     * uploads file by file, local to local copies on storage, and remote to local downloads.
     * Remote to remote copies into the folder or the account. Both routes that move data between
     * storage and the server refuse any folder in the list.
     */
    private void paste(ArrayList<Document> documents) {
        if (documents.size() > 0) {
            if (documents.get(0).isLocal()) {
                if (!isLocal) {
                    for (Document doc : documents) {
                        if (doc.isFolder()) {
                            dismissProgressDialog();
                            Toast.makeText(getActivity(), R.string.folder_upload_download_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                    // Each file starts its own upload request; the reload below runs before they
                    // answer, and each successful upload reloads again.
                    for (Document doc : documents) {
                        showProgressDialog(null);
                        if (curentFolder != null) {
                            uploadFileIntoFolderToServer(doc, curentFolder);
                        } else if (curentAccount != null) {
                            uploadFileToServer(doc, curentAccount);
                        }

                    }

                    updateActionBar();
                    updateDocumentsList();
                } else {
                    dismissProgressDialog();
                    // The local-to-local target comes from the activity's current folder, not from
                    // curentFolder; at the account's root there is none, and the root is the target.
                    Document folder = mGetDataFromActivity.getFolder();
                    // The local-to-local target comes from the activity's current folder, and
                    // falls back to the account root when there is none.
                    String path = folder != null ? folder.getFullPath() : curentAccount.getFullPath();
                    if (Utils.CopySDFilesToSD(path, documents)) {
                        Toast.makeText(getActivity(), R.string.copy_documents_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_on_copy_files, Toast.LENGTH_SHORT).show();
                    }
                    updateDocumentsList();
                    updateActionBar();
                }

            } else if (isLocal) {
                for (Document doc : documents) {
                    if (doc.isFolder()) {
                        dismissProgressDialog();
                        Toast.makeText(getActivity(), R.string.folder_upload_download_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
                String path = null;
                if (curentFolder == null) {
                    path = curentAccount.getFullPath();
                } else {
                    path = curentFolder.getFullPath();
                }

                // The destination is the current folder's path, or the account root's path when
                // there is no current folder.
                ValtarenNetworkManager.getInstanceSharedManager().downloadDocumentsToSDcard(documents, path, new ResponseListener(getActivity()) {

                    @Override
                    public void onResponse(NetworkResult response) {
                        dismissProgressDialog();
                        if (isAdded()) {
                            if (response.isSucces()) {
                                Toast.makeText(getActivity(), R.string.copy_documents_success, Toast.LENGTH_SHORT).show();
                                updateDocumentsList();
                                updateActionBar();
                            } else {
                                Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

            } else {
                for (Document document : documents) {
                    // Provider 166 paths longer than three characters lose their last three
                    // characters; a six-character path keeps its first three. The Document objects
                    // passed in are changed in place.
                    if (document.getUniqueProviderId() == 166 && document.getFullPath().length() > 3) {
                        document.setFullPath(document.getFullPath().substring(0, document.getFullPath().length() - 3));
                    }
                }
                // The folder takes precedence over the account. With neither set, nothing is
                // copied.
                if (curentFolder != null) {
                    copyDocumentsToFolder(documents);
                    updateActionBar();
                } else if (curentAccount != null) {
                    copyDocumentsToDocumentAccount(documents);
                    updateActionBar();
                }
            }
        }
    }

    /**
     * For every pair where a copied document's name equals a listed document's name, the listed
     * full path becomes the copied document's upload path. The comparison is exact. Copied
     * documents with no match keep whatever upload path they already had.
     */
    private void checkDocsInFolder(ArrayList<Document> documents) {
        for (Document document : myDocuments) {
            for (Document copiedDocument : documents) {
                if (document.getName().equals(copiedDocument.getName())) {
                    copiedDocument.setPathToUpload(document.getFullPath());
                }
            }
        }
    }

    /**
     * Lets the list child, which receives this fragment through setIsLocalDelegate, read the
     * current isLocal value.
     */
    public boolean isLocalDelegateGetter() {
        return isLocal;
    }
}
