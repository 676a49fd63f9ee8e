/*
 * Offers per-document context menus and drives the view, edit, download, rename and upload flows
 * for documents listed by subclasses of this activity. showFileContextMenu picks one of three
 * menus: local files, read-only remote files, or editable remote files. Remote files are fetched
 * through the shared network manager into a temp or save folder and handed to an external app
 * through a chooser, with request code 1 for viewing and 2 for editing. When an edit returns,
 * onActivityResult compares the file with a size and time snapshot taken before the launch. A
 * confirm dialog then lets the user upload the changed file. The flows share currentFile,
 * currentDocument, the snapshot fields and isLocal, so isLocal must be set by showFileContextMenu
 * before a menu is used.
 */
package core.primadesk.com.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import core.primadesk.com.R;
import core.primadesk.com.dialogs.ConfirgmDialog;
import core.primadesk.com.fragments.BaseFragment;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.utils.CopyPasteManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the default data source for fragments and as the listener for the upload
 * confirmation dialog. The getters below return null unless a subclass overrides them.
 */
public class DocumentBaseActivity extends BaseActivity implements BaseFragment.GetDataFromActivity, ConfirgmDialog.ConfigDialogListener {
    /**
     * File most recently handed to an external app. onActivityResult deletes it after viewing, or
     * checks it for changes after editing, and the confirm dialog uploads it.
     */
    private File currentFile;
    /**
     * Server document that an edited file is uploaded back to. It is null after a local edit,
     * which stops the change prompt in onActivityResult.
     */
    private Document currentDocument;

    /**
     * Optional callback told to refresh after a successful upload or rename. It may be null, and
     * every caller checks it first.
     */
    private ShoudUpdateFragment mShoudUpdateFragment;

    public void setmShoudUpdateFragment(ShoudUpdateFragment mShoudUpdateFragment) {
        this.mShoudUpdateFragment = mShoudUpdateFragment;
    }

    /**
     * The user confirmed saving, so the edited currentFile is sent to the server as the new
     * content of currentDocument.
     */
    @Override
    public void configDialogYes(DialogInterface dialog) {
        uploadFileToServer(currentFile, currentDocument);
        dialog.dismiss();
    }

    @Override
    public void configDialogNo(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Implemented by whoever shows the document list, so it can reload after the server content
     * changes.
     */
    public interface ShoudUpdateFragment {
        public void shouldUpdate();
    }

    /**
     * Size and modification time of the file, recorded just before an edit app is launched.
     * onActivityResult compares them with the returned file to see whether anything was saved.
     */
    private long documentOldSize;
    private long documentOldDate;


    /**
     * Chooses the menu in order: local documents first, then read-only remote ones, with
     * everything else getting the full editable menu. A read-only document whose provider id is
     * 167 falls through to the editable menu. mCrumb becomes the subfolder for downloads.
     */
    public void showFileContextMenu(Document document, String mCrumb, final Activity activity) {

        // Recorded here because later callbacks (view cleanup and upload success) use it to decide
        // whether a file may be deleted.
        isLocal = document.isLocal();
        if (document.isLocal()) {

            showChoosenMenuForLocalFiles(document, activity);
        } else if (document.isReadOnly() && document.getUniqueProviderId() != 167) {

            showChoosenMenuReadOnlyFiles(document, mCrumb, activity);
        } else{
            showChoosenMenuForUploadFiles(document,mCrumb,activity);
        }
    }

    /**
     * True when the last menu was opened for a local document. Local files are the user's own, so
     * they are never deleted after viewing or uploading.
     */
    private boolean isLocal=false;

    /**
     * Copies the bytes behind a content URI into file in 1 KB chunks until read returns no more
     * data. It returns the same File on success, or null if opening, creating, reading or writing
     * throws.
     */
    public File writeUriToFile(Uri contentUri, File file) {
        int bufferLength = 0;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getContentResolver().openInputStream(contentUri);


            file.mkdirs();
            file.createNewFile();

            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            /*read bytes from in to buffer*/
            while ((bufferLength = in.read(buffer)) > 0) {
                /*write bytes from buffer to out*/
                out.write(buffer, 0, bufferLength);
            }
            // Streams are closed here on the success path; the catch block closes whatever was
            // opened when a step failed.
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy gives no file, so nothing partial is offered for upload.
            file = null;
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
        }


        return file;
    }

    /**
     * Handles the external app's return. Only the request code is checked, not resultCode, so a
     * cancelled edit is judged purely by whether the file changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After viewing, the downloaded temp copy is removed; a local document's own file is
            // kept.
            case (1): {
                if (currentFile != null && !isLocal) {
                    currentFile.delete();
                }
                break;
            }
            // Edit return. It needs both a file and a target document, and a local edit leaves
            // currentDocument null, so it ends here.
            case (2): {
                if (currentFile != null && currentDocument != null) {
                    File newFile = currentFile;
                    // Some editors report where they saved. A content URI is copied over
                    // currentFile, and a file URI is used in place; otherwise the original file is
                    // checked.
                    if (data != null) {
                        Uri link = data.getData();
                        if (link != null) {
                            if ("content".equals(link.getScheme())) {
                                newFile = writeUriToFile(link, currentFile);
                            } else if ("file".equals(link.getScheme())) {
                                newFile = new File(link.getPath());
                            }
                        }
                    }

                    // Either a size or a time change counts as an edit. For example, a 2048-byte
                    // snapshot against a returned length of 2100 prompts, as does the same length
                    // with a newer modification time. A failed copy yields null, so there is no
                    // prompt.
                    if (newFile != null && ((documentOldSize != newFile.length()) || documentOldDate != newFile.lastModified())) {
                        currentFile = newFile;
                        String title = getResources().getString(R.string.document) + " " + currentDocument.getName() +
                                " " + getResources().getString(R.string.document_changed);
                        String message = getResources().getString(R.string.document_save);

                        // This activity is the listener, so Yes reaches configDialogYes, which
                        // uploads currentFile.
                        ConfirgmDialog.newInstance(title, message, null, this).show(getSupportFragmentManager(), "");
                    }
                }
                break;
            }
        }
    }

    /**
     * Menu for remote documents the user may change. Item indices match the switch cases below, so
     * the order in which items are added must stay in step with those cases.
     */
    public void showChoosenMenuForUploadFiles(final Document document, final String mCrumb, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> listItems = new ArrayList<String>();

        listItems.add(getResources().getString(R.string.open));
        listItems.add(getResources().getString(R.string.download));
        listItems.add(getResources().getString(R.string.edit));
        listItems.add(getResources().getString(R.string.rename));
        // The fifth item exists only when the Citrix Receiver package is present, so case 4 is
        // reachable only then.
        if (isCitrixReciverInstalled()) {
            listItems.add(getResources().getString(R.string.edit_with_xenapp));
        }

        CharSequence[] actions = listItems.toArray(new CharSequence[listItems.size()]);

        builder.setTitle(document.getName());
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case (0): {
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        myIntent.setType(document.getMimeType());
                        // Checks that some app can view this MIME type before downloading, so
                        // nothing is fetched that could not be opened.
                        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
                                myIntent, 0);

                        if (resInfo.size() > 0) {

                            showProgressDialog(null);

                            // Downloads into the temp folder under the crumb path; the resulting
                            // File arrives as the response's result object.
                            ValtarenNetworkManager.getInstanceSharedManager().downloadDocument(document,
                                    ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER + "/" + mCrumb,
                                    new ResponseListener(activity) {

                                        @Override
                                        public void onResponse(NetworkManager.NetworkResult response) {
                                            dismissProgressDialog();
                                            if (response.isSucces()) {
                                                Intent intent = new Intent(
                                                        android.content.Intent.ACTION_VIEW);

                                                // Stored so the request-code-1 result can delete
                                                // this temp copy after viewing.
                                                currentFile = (File) response.getResultObj();
                                                Uri uri = Uri.fromFile(currentFile);
                                                intent.setDataAndType(uri, document.getMimeType());
                                                Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.choose_an_application_to_open_with));
                                                startActivityForResult(chooserIntent, 1);
                                            } else {
                                                Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT)
                                                        .show();
                                            }

                                        }

                                    });
                        } else {
                            String message = getString(R.string.no_application_is_available_to_view) + document.getName();
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                                    .show();
                        }

                        break;
                    }
                    // Download-only: the file goes to the save folder under the crumb path and is
                    // not opened.
                    case (1): {
                        showProgressDialog(null);

                        ValtarenNetworkManager.getInstanceSharedManager()
                                .downloadDocument(document,
                                        ValtarenNetworkManager.SAVE_DOCUMENT_FOLDER + "/" + mCrumb,
                                        new ResponseListener(activity) {

                                            @Override
                                            public void onResponse(
                                                    NetworkManager.NetworkResult response) {
                                                dismissProgressDialog();
                                                if (response.isSucces()) {
                                                    String message = String.format(getString(R.string.message_saved_sdcard), document.getName());
                                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(
                                                            activity,
                                                            response.getErrorMessage(),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                        break;
                    }
                    case (2): {
                        Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        final String mimeType;
                        // A missing MIME type falls back to any type, so the app lookup and the
                        // chooser still find candidates.
                        if (document.getMimeType() == null) {
                            mimeType = "*/*";
                        } else {
                            mimeType = document.getMimeType();
                        }

                        mIntent.setType(mimeType);
                        List<ResolveInfo> rInfo = activity.getPackageManager().queryIntentActivities(
                                mIntent, 0);

                        if (rInfo.size() > 0) {
                            showProgressDialog(null);
                            // Set before the download starts, so the edit result knows which
                            // document to upload to.
                            currentDocument = document;
                            ValtarenNetworkManager.getInstanceSharedManager().downloadDocument(document,
                                    ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER + "/" + mCrumb,
                                    new ResponseListener(activity) {

                                        @Override
                                        public void onResponse(NetworkManager.NetworkResult response) {
                                            dismissProgressDialog();
                                            if (response.isSucces()) {
                                                Intent intent = new Intent(
                                                        android.content.Intent.ACTION_VIEW);
                                                currentFile = (File) response.getResultObj();
                                                // Snapshot taken after the download finishes and
                                                // before the editor opens, so only changes made in
                                                // the editor count.
                                                documentOldSize = currentFile.length();
                                                documentOldDate = currentFile.lastModified();

                                                Uri uri = Uri.fromFile(currentFile);


                                                intent.setDataAndType(uri, mimeType);
                                                Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.choose_an_application_to_edit_with));
                                                startActivityForResult(chooserIntent, 2);
                                            } else {
                                                Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT)
                                                        .show();
                                            }

                                        }

                                    });
                        } else {
                            String message = getString(R.string.no_application_is_available_to_edit) + document.getName();
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                                    .show();
                        }


                        break;
                    }
                    case (3): {
                        // Renaming goes through a text dialog and then the server; see
                        // showRenameDialog.
                        showRenameDialog(document);
                        break;
                    }
                    case (4): {
                        String temp = document.getXenAppURI();
                        // Builds path, name and session cookie joined by "$". The whole string is
                        // URL-encoded and appended to the document's XenApp URI.
                        String s = ValtarenNetworkManager.getInstanceSharedManager().getFullUserFullPathToFile(document) + "$" +
                                document.getName() + "$JSESSIONID%3D" + Credentials.getCurrentCookie(DocumentBaseActivity.this);

                        try {
                            // If encoding fails, a toast is shown and the bare XenApp URI is still
                            // opened without the suffix.
                            s = URLEncoder.encode(s, "UTF-8");
                            temp = temp + s;
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(activity, R.string.problems_encoding, Toast.LENGTH_LONG)
                                    .show();
                        }


                        Intent XenAppIntent = new Intent(android.content.Intent.ACTION_VIEW);

                        XenAppIntent.setData(Uri.parse(temp));
                        // Limits the view intent to the Citrix Receiver package rather than any
                        // app that accepts the URI.
                        XenAppIntent.setPackage("com.citrix.Receiver");


                        startActivity(XenAppIntent);

                        break;
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * way this returns false.
     */
    private boolean isCitrixReciverInstalled() {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo("com.citrix.Receiver", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }

        return app_installed;
    }


    /**
     * Menu for files already on the device: open, edit and upload. Nothing is downloaded; the
     * document's full path is used directly.
     */
    public void showChoosenMenuForLocalFiles(final Document document, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> listItems = new ArrayList<String>();

        listItems.add(getResources().getString(R.string.open));
        listItems.add(getResources().getString(R.string.edit));
        listItems.add(getResources().getString(R.string.upload));


        CharSequence[] actions = listItems.toArray(new CharSequence[listItems.size()]);

        builder.setTitle(document.getName());
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case (0): {
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        myIntent.setType(document.getMimeType());
                        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(
                                myIntent, 0);

                        if (resInfo.size() > 0) {


                            Intent intent = new Intent(
                                    android.content.Intent.ACTION_VIEW);

                            currentFile = new File(document.getFullPath());
                            Uri uri = Uri.fromFile(currentFile);
                            intent.setDataAndType(uri, document.getMimeType());
                            Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.choose_an_application_to_open_with));
                            // Started on the passed activity, so the result reaches that
                            // activity's onActivityResult, not necessarily this one's.
                            activity.startActivityForResult(chooserIntent, 1);

                        } else {
                            String message = getString(R.string.no_application_is_available_to_view) + document.getName();
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    }

                    case (1): {
                        Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        mIntent.setType(document.getMimeType());

                        List<ResolveInfo> rInfo = activity.getPackageManager().queryIntentActivities(
                                mIntent, 0);

                        if (rInfo.size() > 0) {

                            Intent intent = new Intent(
                                    android.content.Intent.ACTION_VIEW);
                            currentFile = new File(document.getFullPath());
                            // The local file is saved in place; no server document is to take its changes.
                            currentDocument = null;
                            // The snapshot is still recorded, but with currentDocument null,
                            // onActivityResult never prompts for this edit.
                            documentOldSize = currentFile.length();
                            documentOldDate = currentFile.lastModified();

                            Uri uri = Uri.fromFile(currentFile);


                            intent.setDataAndType(uri, document.getMimeType());
                            Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.choose_an_application_to_edit_with));
                            startActivityForResult(chooserIntent, 2);
                        } else {
                            String message = getResources().getString(R.string.no_application_is_available_to_edit) + document.getName();
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                                    .show();
                        }

                        break;
                    }
                    case (2): {
                        // Upload does not send immediately. The document is placed in the
                        // copy-paste manager's list as the only entry, and the bottom bar is
                        // refreshed so a subclass can offer the paste target.
                        currentDocument = document;

                        ArrayList<Document> docs = new ArrayList<Document>();
                        docs.add(document);
                        CopyPasteManager.getInstanceSharedManager().setCopiedDocuments(docs);
                        updateBottomActionBar();

                        break;
                    }

                }
            }
        });
        builder.show();
    }

    /**
     * The parameters shadow the fields, so the response handler uses the file and document
     * captured at call time even if the fields change meanwhile.
     */
    public void uploadFileToServer(final File currentFile, final Document currentDocument) {


        showProgressDialog(null);

        ValtarenNetworkManager.getInstanceSharedManager().uploadDocument(currentFile, currentDocument, new ResponseListener(DocumentBaseActivity.this) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {

                dismissProgressDialog();
                if (response.isSucces()) {
                    // isLocal is read when the response arrives, so it reflects the most recent
                    // showFileContextMenu call. A remote temp copy is deleted once it is on the
                    // server.
                    if (!isLocal)
                    {
                        currentFile.delete();
                    }


                    // Lets the list reload so the new size or date shows.
                    if (mShoudUpdateFragment != null) {
                        mShoudUpdateFragment.shouldUpdate();
                    }

                    Toast.makeText(DocumentBaseActivity.this, "Document " + currentDocument.getName() + " uploaded to server", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DocumentBaseActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Menu for remote read-only documents: only open and download. Both work like the first two
     * items of the editable menu.
     */
    public void showChoosenMenuReadOnlyFiles(final Document document, final String mCrumb, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> listItems = new ArrayList<String>();

        listItems.add(getResources().getString(R.string.open));
        listItems.add(getResources().getString(R.string.download));


        CharSequence[] actions = listItems.toArray(new CharSequence[listItems.size()]);

        builder.setTitle(document.getName());
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case (0): {
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        myIntent.setType(document.getMimeType());
                        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(
                                myIntent, 0);

                        if (resInfo.size() > 0) {
                            // The app check comes first; the download follows only if some viewer
                            // exists.
                            showProgressDialog(null);
                            ValtarenNetworkManager.getInstanceSharedManager().downloadDocument(document,
                                    ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER + "/" + mCrumb,
                                    new ResponseListener(activity) {

                                        @Override
                                        public void onResponse(NetworkManager.NetworkResult response) {
                                            dismissProgressDialog();
                                            if (response.isSucces()) {
                                                Intent intent = new Intent(
                                                        android.content.Intent.ACTION_VIEW);

                                                currentFile = (File) response.getResultObj();
                                                Uri uri = Uri.fromFile(currentFile);
                                                intent.setDataAndType(uri, document.getMimeType());
                                                Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.choose_an_application_to_open_with));
                                                // As in the local menu, the view result goes to the
                                                // passed activity's onActivityResult.
                                                activity.startActivityForResult(chooserIntent, 1);
                                            } else {
                                                Toast.makeText(activity, response.getErrorMessage(), Toast.LENGTH_SHORT)
                                                        .show();
                                            }

                                        }

                                    });
                        } else {
                            Toast.makeText(activity, getString(R.string.no_application_is_available_to_view) + document.getName(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    }

                    case (1): {
                        // Saves a permanent copy under the save folder; there is no app launch and
                        // no change tracking.
                        showProgressDialog(null);

                        ValtarenNetworkManager.getInstanceSharedManager()
                                .downloadDocument(document,
                                        ValtarenNetworkManager.SAVE_DOCUMENT_FOLDER + "/" + mCrumb,
                                        new ResponseListener(activity) {

                                            @Override
                                            public void onResponse(
                                                    NetworkManager.NetworkResult response) {
                                                dismissProgressDialog();
                                                if (response.isSucces()) {
                                                    String message = String.format(getString(R.string.message_saved_sdcard), document.getName());
                                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(
                                                            activity,
                                                            response.getErrorMessage(),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                        break;
                    }

                }
            }
        });
        builder.show();
    }


       /**
        * Empty hook called after a local file is queued for upload; subclasses override it to
        * refresh their action bar.
        */
       protected void updateBottomActionBar() {
    }

    /**
     * Shares a local file through ACTION_SEND. A null document shows a toast, while a missing MIME
     * type or a missing file silently does nothing.
     */
    protected void doLocalShare(final Document document) {

        if (document != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            final String mimeType = document.getMimeType();
            if (mimeType != null) {
                share.setType(mimeType);
                File tmp = new File(document.getFullPath());
                if (tmp.exists()) {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp));
                    startActivity(Intent.createChooser(share, getResources().getString(R.string.documents_share)));
                }
            }
        } else {
            Toast.makeText(DocumentBaseActivity.this, R.string.please_select_one_file, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Default answers for fragment data requests; this base has no provider, list, URL, account,
     * folder or crumb of its own.
     */
    @Override
    public Provider getProvider() {
        return null;
    }

    @Override
    public ArrayList<Document> getDocs() {
        return null;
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


    /**
     * Asks for a new name and sends it to the server, then refreshes the list on success or shows
     * the server's error.
     */
    private void showRenameDialog(final Document document) {


        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String title = String.format(getString(R.string.rename_file_dialog_title),
                document.isFolder() ? getString(R.string.folder) : getString(R.string.file));
        alert.setTitle(title);
        alert.setMessage(R.string.create_folder_dialog_message);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        String nameOfDocument = document.getName();
        // Strips only the last extension for editing, and only if the dot is not the first
        // character. "report.final.pdf" becomes "report.final", while ".profile" and "notes" stay
        // unchanged.
        int end = nameOfDocument.lastIndexOf(".");
        if (end > 0) {
            nameOfDocument = nameOfDocument.substring(0, end);
        }
        input.setText(nameOfDocument);
        alert.setView(input);

        alert.setPositiveButton(R.string.create_folder_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // An empty entry is refused with a toast and nothing is sent. The text is sent
                // exactly as typed, so no extension is added back here.
                if (value.length() > 0) {
                    ValtarenNetworkManager.getInstanceSharedManager().renameFile(input.getText().toString(),
                            document, new ResponseListener(DocumentBaseActivity.this) {

                                @Override
                                public void onResponse(NetworkManager.NetworkResult response) {

                                    if (response.isSucces()) {
                                        if (mShoudUpdateFragment != null) {
                                            mShoudUpdateFragment.shouldUpdate();
                                        }
                                    } else {
                                        Toast.makeText(DocumentBaseActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else {
                    Toast.makeText(DocumentBaseActivity.this, R.string.create_folder_dialog_name_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancel only closes the dialog; no request is made.
        alert.setNegativeButton(R.string.create_folder_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        alert.show();
    }


}
