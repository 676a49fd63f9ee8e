/*
 * Runs two network calls in sequence behind one progress dialog. addProvider sends the chosen
 * provider's unique id and the trimmed name field to create an account. Only on success does
 * openAccount ask for that account's documents. The dialog stays up between the calls and is
 * dismissed by whichever response ends the chain. The outcome reaches the caller only through
 * setResult before finish, while a failed add keeps the screen open with a toast.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;

import java.util.ArrayList;

/**
 * Adds an account of the provider in extra SELECTED_PROVIDER under the name given, then opens it
 * once: RESULT_OK when both work; when the new account can't be opened, the result carries its
 * PROVIDER_ID so that the caller deletes it.
 */
public class AddProviderActivity extends BaseActivity {

    /**
     * Set once from the launching intent: its display name seeds the title and the name field, and
     * its unique provider id goes to the add request.
     */
    private DocumentAccount provider;
    private EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_provider);
        // The intent must carry this extra, because the next line dereferences it without a check.
        provider = getIntent().getParcelableExtra("SELECTED_PROVIDER");
        setTitle(provider.getDisplayName());
        name = (EditText) findViewById(R.id.providerName);
        // The field is prefilled with the provider's name, so an untouched field submits that
        // name.
        name.setText(provider.getDisplayName());
        findViewById(R.id.addProviderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addProvider();
            }
        });
    }

    private void addProvider() {
        hideKeyboard();
        showProgressDialog(null);
        // Surrounding spaces are trimmed, so "  Drive " is sent as "Drive", and an all-space entry
        // becomes empty.
        ValtarenNetworkManager.getInstanceSharedManager().addProvider(provider.getUniqueProviderId(), name.getText().toString().trim(),
                new ResponseListener<DocumentAccount>(this) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult<DocumentAccount> response) {
                        if (response.isSucces()) {
                            // The progress dialog is left showing here; the response in
                            // openAccount dismisses it.
                            openAccount(response.getResultObj());
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(AddProviderActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void openAccount(final DocumentAccount account) {
        // Listing the new account's documents is the check that it can be opened; the returned
        // list itself is not used.
        ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(account, new ResponseListener<ArrayList<Document>>(this) {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> response) {
                dismissProgressDialog();
                if (response.isSucces()) {
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED, new Intent().putExtra("PROVIDER_ID", account.getId()));
                }
                // Both branches finish the activity, so a failure to open ends the screen rather
                // than allowing a retry here.
                finish();
            }
        });
    }
}
