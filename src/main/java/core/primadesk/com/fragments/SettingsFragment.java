/*
 * Builds the settings screen: three switches bound to boolean keys in the ValtarenCore
 * preferences, an add button, and a list of the user's document accounts. The add button is
 * forwarded to the OnClickAddNew callback, and the accounts come from the shared network manager.
 * Tapping an account opens a ConfirmDialog; confirming sends a delete by the account's id. On
 * success the code notifies the callback and reloads the list. Every use of the callback checks it
 * for null, so without it the screen still works but the add button does nothing.
 */
package core.primadesk.com.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.R;
import core.primadesk.com.fragments.customClasses.ConfirmDialog;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;

import java.util.ArrayList;

/**
 * Settings: the ValtarenCore switches (AUTOLOGIN, AUTOSYNC, ALLOW_SSL), adding an account, and the
 * user's accounts, one of which a tap deletes after confirming.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Called when the add button is pressed and after an account is deleted successfully.
     */
    public interface OnClickAddNew {
        void onClickAddnewListner();

        void onDeleteSuccess();
    }

    private OnClickAddNew mOnClickAddNew;
    /**
     * Filled only by loadAccounts; a tap's position in it picks the account to delete.
     */
    private ArrayAdapter<DocumentAccount> accounts;

    public void setOnClickAddNew(OnClickAddNew onClickAddNew) {
        this.mOnClickAddNew = onClickAddNew;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment, container, false);
        // The same preferences file into which the SAML sign-in writes WAS_LOGGED, so all these
        // flags share one store.
        final SharedPreferences settings = PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
        // The defaults differ: AUTOLOGIN counts as on when never set, while AUTOSYNC and ALLOW_SSL
        // count as off.
        bindSwitch((Switch) v.findViewById(R.id.autoLoginSwitch), settings, "AUTOLOGIN", true);
        bindSwitch((Switch) v.findViewById(R.id.autoSyncSwitch), settings, "AUTOSYNC", false);
        bindSwitch((Switch) v.findViewById(R.id.allowSslSwitch), settings, "ALLOW_SSL", false);
        v.findViewById(R.id.addNewButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickAddNew != null) {
                    mOnClickAddNew.onClickAddnewListner();
                }
            }
        });
        accounts = new ArrayAdapter<DocumentAccount>(getActivity(), android.R.layout.simple_list_item_1);
        ListView accountsList = (ListView) v.findViewById(R.id.accountsList);
        accountsList.setAdapter(accounts);
        accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(accounts.getItem(position));
            }
        });
        loadAccounts();
        return v;
    }

    /**
     * ALLOW_SSL takes effect at once; the others when the app next starts.
     */
    private void bindSwitch(Switch view, final SharedPreferences settings, final String key, boolean defaultValue) {
        // setChecked runs before the listener is attached, so showing the stored value neither
        // writes it back nor calls allowSSL or disallowSSL.
        view.setChecked(settings.getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes to disk asynchronously, but later reads from these preferences see
                // the new value at once.
                settings.edit().putBoolean(key, isChecked).apply();
                // Only this key has an immediate side effect: it keeps the network manager's SSL
                // mode in step with the switch.
                if (key.equals("ALLOW_SSL")) {
                    if (isChecked) {
                        ValtarenNetworkManager.getInstanceSharedManager().allowSSL();
                    } else {
                        ValtarenNetworkManager.getInstanceSharedManager().disallowSSL();
                    }
                }
            }
        });
    }

    private void loadAccounts() {
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, new ResponseListener<ArrayList<DocumentAccount>>(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> response) {
                dismissProgressDialog();
                if (response.isSucces()) {
                    // Clearing before adding makes each reload, including the one after a delete,
                    // replace the list instead of appending to it.
                    accounts.clear();
                    accounts.addAll(response.getResultObj());
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void confirmDelete(final DocumentAccount account) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        // getString formats the account's display name into the message resource.
        confirmDialog.setMessage(getString(R.string.settings_delete_account, account.getDisplayName()));
        confirmDialog.setRightButton(getString(R.string.yes));
        confirmDialog.setLeftButton(getString(R.string.no));
        confirmDialog.setmConfirmationDialogListner(new ConfirmDialog.ConfirmationDialogListner() {
            @Override
            public void onOkButtonClickListner() {
                // The progress dialog and request start only after confirming; cancelling sends
                // nothing.
                showProgressDialog(null);
                ValtarenNetworkManager.getInstanceSharedManager().deleteProviderById(account.getId(), new ResponseListener(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        dismissProgressDialog();
                        if (response.isSucces()) {
                            // The callback runs before the reload, so the host hears of the delete
                            // even if the reload then fails.
                            if (mOnClickAddNew != null) {
                                mOnClickAddNew.onDeleteSuccess();
                            }
                            loadAccounts();
                        } else if (isAdded()) {
                            Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onCancelButtonClickListner() {
            }
        });
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        confirmDialog.show(getChildFragmentManager(), null);
    }
}
