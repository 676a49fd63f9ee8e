/*
 * Builds a plain ListView in code, fills it asynchronously with the providers returned by the
 * server, and passes the tapped provider to the host activity. The host must implement
 * OnAddProviderCLick. The list stays empty until the response arrives, shown behind the host's
 * progress dialog.
 */
package core.primadesk.com.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;

import java.util.ArrayList;

/**
 * The providers that can be added; choosing one hands it to the activity.
 */
public class AddProviderFragment extends ValtarenBaseFragment {

    public interface OnAddProviderCLick {
        void startAddActivity(DocumentAccount parentAccount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each row shows the ArrayAdapter's default text, which is the toString of its
        // DocumentAccount.
        final ArrayAdapter<DocumentAccount> adapter = new ArrayAdapter<DocumentAccount>(getActivity(), android.R.layout.simple_list_item_1);
        ListView providers = new ListView(getActivity());
        providers.setAdapter(adapter);
        providers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((OnAddProviderCLick) getActivity()).startAddActivity(adapter.getItem(position));
            }
        });
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().getProviders(new ResponseListener<ArrayList<DocumentAccount>>(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> response) {
                dismissProgressDialog();
                if (response.isSucces()) {
                    // addAll on the ArrayAdapter notifies the list, so rows appear without further
                    // calls.
                    adapter.addAll(response.getResultObj());
                } else if (isAdded()) {
                    // The failure toast needs an attached activity, so it is skipped once the
                    // fragment is detached.
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return providers;
    }
}
