/*
 * Hosts SamlWebFragment for a SAML sign-in, passing it the SAML, success and error URLs taken from
 * the launching intent's extras.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.fragments.SamlWebFragment;

public class SamlWebActivity extends BaseActivity {

	private static final String SAML_TAG = "SAML_TAG";

	public static final String SAML_ACTIVITY_PARAMS_ERROR_URL = "SAML_ACTIVITY_PARAMS_ERROR_URL";

	public static final String SAML_ACTIVITY_PARAMS_SAML_URL = "SAML_ACTIVITY_PARAMS_SAML_URL";

	public static final String SAML_ACTIVITY_PARAMS_SUCCES_URL = "SAML_ACTIVITY_PARAMS_SUCCES_URL";

	/**
	 * Used by LoginActivity.samlLogin; the three extras are read back in onCreate.
	 */
	public static Intent getWebIntent(Context context, String succesUrl, String errorUrl, String samlUrlString) {
		Intent i = new Intent(context, SamlWebActivity.class);
		i.putExtra(SAML_ACTIVITY_PARAMS_SAML_URL, samlUrlString);
		i.putExtra(SAML_ACTIVITY_PARAMS_ERROR_URL, errorUrl);
		i.putExtra(SAML_ACTIVITY_PARAMS_SUCCES_URL, succesUrl);
		return i;
	}
	
	private String samlUrl = "";
	private String succesUrl = "";
	private String errorUrl = "";
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_web);
	
	if (getIntent() != null) {
		// A missing extra yields null here; the "" defaults remain only when there is no intent.
		samlUrl = getIntent().getStringExtra(SAML_ACTIVITY_PARAMS_SAML_URL);
		succesUrl = getIntent().getStringExtra(SAML_ACTIVITY_PARAMS_SUCCES_URL);
		errorUrl  = getIntent().getStringExtra(SAML_ACTIVITY_PARAMS_ERROR_URL);
		
	}
	
	// A fragment restored under the tag is reused as is, so the URLs are set only on a newly
	// created one.
	Fragment curFragment = getSupportFragmentManager().findFragmentByTag(SAML_TAG);
	if (curFragment == null) {
	    SamlWebFragment samlWebFragment = new SamlWebFragment();
	    samlWebFragment.setErrorUrl(errorUrl);
	    samlWebFragment.setSamlUrl(samlUrl);
	    samlWebFragment.setSuccesUrl(succesUrl);
	    getSupportFragmentManager().beginTransaction().replace(R.id.container_webactivity, samlWebFragment, SAML_TAG).commit();
	}
    }

}
