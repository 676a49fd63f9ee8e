/*
 * Collects a recipient address and sharing options for documents supplied by the host activity,
 * then runs three requests in a chain. shareDocuments creates the share. Its success leads to
 * sendMessageToSender, and that request's success leads to sendMessageToMe. Only after that last
 * request succeeds is the host told the share worked. A failure at any step shows a toast and
 * stops the chain. The progress dialog is shown when the share request starts and dismissed as
 * soon as its response arrives.
 */
package core.primadesk.com.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import core.primadesk.com.R;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.user.UserMgr;
import core.primadesk.com.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends BaseFragment {

    public interface OnSharedSuccess {
        public void onSharedListener();
    }

    /**
     * Replaces the data source that onAttach set from the host activity.
     */
    public void setGetDataFromActivity(GetDataFromActivity getDataFromActivity) {
        this.mGetDataFromActivity = getDataFromActivity;
    }

    /**
     * Taken from the host when the view is built; empty when there is no host to ask.
     */
    private ArrayList<Document> documentsToShare;
    private AutoCompleteTextView recipientName;
    private TextView durationText;
    /**
     * Index of the chosen share_expiry_options entry. It stays 0 until the user picks one, and
     * shareDocuments maps it to days.
     */
    private int selectedDuration = 0;
    private CheckBox notifyCheckbox, isReadOnly;
    private EditText commentsText, passwordText;
    private GetDataFromActivity mGetDataFromActivity;

    private OnSharedSuccess mOnSharedSuccess;

    public void setOnSharedSuccess(OnSharedSuccess onSharedSuccess){
        this.mOnSharedSuccess = onSharedSuccess;
    }

    public ShareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException.
        mGetDataFromActivity = (GetDataFromActivity) activity;
        mOnSharedSuccess = (OnSharedSuccess) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mGetDataFromActivity = null;
        mOnSharedSuccess = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.share_fragment, container, false);


        recipientName = (AutoCompleteTextView) v.findViewById(R.id.recipientName);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout
                .simple_dropdown_item_1line, getUserContactEmails());
        recipientName.setAdapter(adapter);
        durationText = (TextView) v.findViewById(R.id.duration);
        commentsText = (EditText) v.findViewById(R.id.comments);
        durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.select_duration));
                // The dialog lists share_expiry_options. The chosen index is kept for
                // shareDocuments, and its label is shown in the duration field.
                builder.setItems(R.array.share_expiry_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        selectedDuration = which;
                        String duration_array[] = getResources().getStringArray(R.array.share_expiry_options);
                        durationText.setText(duration_array[selectedDuration]);
                    }
                });
                builder.show();
            }
        });

        notifyCheckbox = (CheckBox) v.findViewById(R.id.notifyCheckbox);
        isReadOnly = (CheckBox) v.findViewById(R.id.readOnly);
        passwordText = (EditText) v.findViewById(R.id.password);
        Button shareButton = (Button) v.findViewById(R.id.shareButton);
        // Documents are read once, here. A view built without a host shares an empty list.
        if (mGetDataFromActivity != null) {
            documentsToShare = mGetDataFromActivity.getDocs();
        }else {
            documentsToShare = new ArrayList<>();
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The recipient must be non-empty and pass Utils.isValidEmail. Each failure shows
                // its own toast and sends nothing.
                if (TextUtils.isEmpty(recipientName.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.enter_recipient_message, Toast.LENGTH_LONG).show();

                } else {
                    if (!Utils.isValidEmail(recipientName.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.registration_dialog_email_invalid, Toast.LENGTH_SHORT).show();
                    } else {
                        shareDocuments();
                    }
                }
            }
        });
        return v;
    }

    /**
     * Index 0 maps to "forever", and indexes 1 to 4 map to "1", "7", "30" and "365". Any other
     * index keeps "forever". For example, the third option (index 2) sends "7".
     */
    private void shareDocuments() {
        String expirationDays = "forever";
        switch (selectedDuration) {
            case 0:
                expirationDays = "forever";
                break;
            case 1:
                expirationDays = "1";
                break;
            case 2:
                expirationDays = "7";
                break;
            case 3:
                expirationDays = "30";
                break;
            case 4:
                expirationDays = "365";
                break;

        }
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().shareDocuments(documentsToShare, recipientName.getText().toString(), expirationDays,
                passwordText.getText().toString(), notifyCheckbox.isChecked(), commentsText.getText().toString() ,isReadOnly.isChecked(), new ResponseListener(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        dismissProgressDialog();
                        if (isAdded()) {
                            // On success, the shareId is read from the JSON body and stays empty
                            // if parsing fails. Document names are joined with ", " and the final
                            // separator is cut, so "a.pdf" and "b.doc" become "a.pdf, b.doc".
                            if (response.isSucces()) {

                                String keyToShare = "";
                                try {
                                    keyToShare = new JSONObject(response.getResponseString()).getString("shareId");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String nameOfDocs = "";
                                for (Document doc : documentsToShare) {
                                    nameOfDocs += doc.getName() + ", ";
                                }
                                nameOfDocs = nameOfDocs.substring(0, nameOfDocs.length() - 2);
                                sendMessageToSender(nameOfDocs, keyToShare);

                            } else {
                                Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }

                    }
                });

    }



    /**
     * Gathers every non-empty email address in the device contacts to feed the recipient
     * autocomplete. Querying the contacts provider needs the READ_CONTACTS permission.
     */
    public String[] getUserContactEmails() {
        ArrayList<String> emailsList = new ArrayList<>();
        ContentResolver cr = getActivity().getContentResolver();
        String filter = ContactsContract.CommonDataKinds.Email.DATA1 + " NOT LIKE ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                filter, null, null);
        if (cur.moveToFirst()) {

            do {
                emailsList.add(cur.getString(0));
            } while (cur.moveToNext());
        }
        cur.close();
        // toArray fills the presized array and returns it.
        String[] mStringArray = new String[emailsList.size()];
        mStringArray = emailsList.toArray(mStringArray);
        return mStringArray;
    }

    /**
     * Second step of the chain. The recipient's address goes first, the user's own email second,
     * followed by the names, share id, comment, first name and password. Success moves on to
     * sendMessageToMe.
     */
    private void sendMessageToSender(final String nameOfDocs, final String keyToShare) {
        ValtarenNetworkManager.getInstanceSharedManager().sendEmailToSender(new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if (isAdded()) {
                    if (response.isSucces()) {
                        sendMessageToMe(nameOfDocs, keyToShare);
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(getActivity(), R.string.share_cancel_message, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }, recipientName.getText().toString(), UserMgr.getInstance().getUserInfo().getEmail(), nameOfDocs, keyToShare, commentsText.getText().toString(),
                UserMgr.getInstance().getUserInfo().getFirstName(), passwordText.getText().toString());
    }

    /**
     * Last step. It takes the same fields with the user's email first and the recipient second,
     * plus the notify flag. Success shows the OK toast and tells the host through OnSharedSuccess.
     */
    private void sendMessageToMe(final String nameOfDocs, final String keyToShare) {
        ValtarenNetworkManager.getInstanceSharedManager().sendEmailToMe(new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if (isAdded()) {
                    dismissProgressDialog();
                    if (response.isSucces()) {
                        Toast.makeText(getActivity(), R.string.share_ok_message, Toast.LENGTH_SHORT).show();
                        if (mOnSharedSuccess != null) {
                            mOnSharedSuccess.onSharedListener();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.share_cancel_message, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }, UserMgr.getInstance().getUserInfo().getEmail(), recipientName.getText().toString(), nameOfDocs, keyToShare, commentsText.getText().toString(),
                UserMgr.getInstance().getUserInfo().getFirstName(), notifyCheckbox.isChecked(),passwordText.getText().toString());
    }

}
