/*
 * Shows the main screen: a content area that swaps between a home fragment and an add-provider
 * fragment, with a sliding side menu behind it. setCurrentFragment is the only place that changes
 * the content, and it also recomputes menuChecked. The side menu, the action-bar add button, the
 * back key and onResume all route through setCurrentFragment, while the add button's colour
 * follows menuChecked. Results from the add-provider and settings screens return through
 * onActivityResult, which can delete a provider, reload documents or mark that a provider was
 * added.
 */
package com.valtaren.primadeskenterprise.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.fragments.AddProviderFragment;
import core.primadesk.com.fragments.HomeFragment;
import core.primadesk.com.fragments.ValtarenBaseFragment;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.user.UserMgr;
import core.primadesk.com.utils.CopyPasteManager;

public class HomeActivity extends SlidingFragmentActivity implements AdapterView.OnItemClickListener, HomeFragment.OnSectionClick, AddProviderFragment.OnAddProviderCLick {

	/**
	 * Intent extra key read once in onCreate, on a fresh start only, to choose the first fragment.
	 */
	private static final String CONTENT_TYPE = "content_type";

	/**
	 * HOME and ADD are the values of the content-type extra; onCreate maps HOME to the home
	 * fragment and ADD to the add-provider fragment.
	 */
	public static final int HOME = 0;

	public static final int ADD = 1;

	/**
	 * Builds the intent other screens use to open this one; LoginActivity passes HOME after a
	 * successful login.
	 */
	public static Intent getHomeActivity(Context context, int contentType) {
		Intent i = new Intent(context, HomeActivity.class);
		i.putExtra(CONTENT_TYPE, contentType);
		return i;
	}

	/**
	 * Constant names double as fragment tags: setCurrentFragment tags with toString() and onCreate
	 * maps a restored fragment's tag back with valueOf, so renaming a constant breaks restoring
	 * saved state.
	 */
	private enum FRAGMENTS {
		AddProviderFragment, HomeFragment
	};
	
	/**
	 * Set after the add-provider screen returns RESULT_OK; onActivityResult runs before onResume,
	 * so the home fragment is shown right on return, and again on each later resume while it stays
	 * true.
	 */
	private boolean isAdded;
	
	@Override
	protected void onResume() {
		super.onResume();
		if(isAdded){
			setCurrentFragment(FRAGMENTS.HomeFragment);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSlidingActionBarEnabled(true);
		setContentView(R.layout.activity_home);
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayShowCustomEnabled(true);
		}
		
		// On recreation the fragment manager restores the content fragment; selecting it again by
		// its tag finds the existing instance, so no new transaction runs, but menuChecked, which
		// is not saved, gets recomputed.
		if (savedInstanceState != null) {
			ValtarenBaseFragment currentFragment = (ValtarenBaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
			if(currentFragment != null){
				FRAGMENTS currentFragmentType = FRAGMENTS.valueOf(currentFragment.getTag());
				setCurrentFragment(currentFragmentType);				
			}
		} else {
			if (getIntent() != null) {
				// The default 2 matches neither case, so a missing extra leaves the content area
				// empty.
				switch (getIntent().getIntExtra(CONTENT_TYPE, 2)) {
				case HOME:
					setCurrentFragment(FRAGMENTS.HomeFragment);
					break;
				case ADD:
					setCurrentFragment(FRAGMENTS.AddProviderFragment);
					break;
				}
			}
		}
		
		View rootView = View.inflate(this, R.layout.sliding_menu, null);
		TextView appVersion = (TextView) rootView.findViewById(R.id.appVersion);
		
		// If reading the package info fails, the error is only printed and the version label keeps
		// its layout text.
		try {
		    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		    appVersion.setText(info.versionName);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		setBehindContentView(rootView);
		SlidingMenu sm = getSlidingMenu();
		
		sm.setMode(SlidingMenu.LEFT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setBehindOffset(100);
		// Menu positions follow the order of the string array: 0 home, 1 add provider, 2 settings
		// (its result comes back to onActivityResult), 3 and 4 web pages, 5 logout, anything else
		// a toast.
		final String[] mMenuTitles = getResources().getStringArray(R.array.menu_items);
		final ListView mMenuList = (ListView) sm.getMenu().findViewById(R.id.menu_list);
		mMenuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mMenuTitles));
		mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					// Home is the only other content, so position 0 switches only while the
					// add-provider fragment is shown.
					if (menuChecked) {
						setCurrentFragment(FRAGMENTS.HomeFragment);
					}
					break;
				case 1:
					setCurrentFragment(FRAGMENTS.AddProviderFragment);
					break;
				case 2:
					Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
					startActivityForResult(intent, SettingsActivity.SETTING_ACTIVITY);
					break;
				case 3:
					startActivity(WebActivity.getWebIntent(HomeActivity.this, "https://support.unifyle.co"));
					break;
				case 4:
					startActivity(WebActivity.getWebIntent(HomeActivity.this, "https://www.valtaren.com/"));
					break;
				case 5:
					
					// Logout clears the user session, the local file table and all cookies, marks
					// the user as not logged in, opens the login screen, resets the SSL and
					// autosync flags and finishes this activity so back cannot return to it.
					UserMgr.getInstance().logoutUser();
					PDFileDao.getInstance().deleteTable();
					UserMgr.getInstance().getCredentials().getCookieManager().getCookieStore().removeAll();
					
					SharedPreferences prefs = PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", MODE_PRIVATE);
					prefs.edit().putBoolean(LoginActivity.WAS_LOGGED, false).apply();
					
					Intent loginIntent = new Intent(HomeActivity.this, LoginActivity.class);
					startActivity(loginIntent);
					
					SharedPreferences settings = PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", MODE_PRIVATE);
					settings.edit().putBoolean("ALLOW_SSL", false).apply(); //Restore default SSL value to false
					settings.edit().putBoolean("AUTOSYNC", false).apply(); //Restore default AUTOSYNC value to false
					finish();
					break;
				default:
					Toast.makeText(HomeActivity.this, R.string.not_implement_yet, Toast.LENGTH_SHORT).show();
					break;
				}
				// Runs for every position, logout included, closing the side menu.
				showContent();
			}
		});

		// A non-zero count means files shared into the app were queued by
		// LoginActivity.handleIntent; the dialog only informs and dismisses itself.
		if (CopyPasteManager.getInstanceSharedManager().getCopiedDocumentsCount() > 0) {
			new AlertDialog.Builder(this).setTitle(R.string.upload).setMessage(R.string.documents_copy).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}

	/**
	 * True exactly while the add-provider fragment is current; only setCurrentFragment writes it.
	 */
	private boolean menuChecked = false;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		hideKeyboard();
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
		case android.R.id.title:
			toggle();
			break;
		// The add button toggles: from add-provider back to home, otherwise to add-provider.
		case R.id.addButton:
			if(menuChecked){
				setCurrentFragment(FRAGMENTS.HomeFragment);
			}else{
				setCurrentFragment(FRAGMENTS.AddProviderFragment);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		// Reruns onPrepareOptionsMenu so the add button colour matches the new menuChecked.
		invalidateOptionsMenu();
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.home_activity_menu, menu);
		final MenuItem addItem = menu.findItem(R.id.addButton);
		// A custom action view receives the clicks itself, so they are forwarded to the menu
		// item's own id, which ends up in onOptionsItemSelected.
		View v = addItem.getActionView();
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.performIdentifierAction(addItem.getItemId(), 0);
				}
			});
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem item = menu.findItem(R.id.addButton);
		if(item != null){
			// Selected colour while add-provider is shown, unselected otherwise.
			if(menuChecked){
				item.getActionView().setBackgroundColor(getResources().getColor(R.color.home_add_provider_selected));
			}else{
				item.getActionView().setBackgroundColor(getResources().getColor(R.color.home_add_provider_unselected));
			}
		}
		
		MenuItem searchViewMenuItem = menu.findItem(R.id.searchButton);
		final SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();
		
		// The platform search button is looked up by its resource name so its icon can be
		// replaced.
		int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
		ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
		v.setImageResource(R.drawable.search_icon); 
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Linking the view to this activity's searchable configuration lets a submitted query
		// start a search intent; returning false from the listener keeps that default handling,
		// and clearFocus drops the keyboard first.
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				mSearchView.clearFocus();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each item is a DocumentAccount; a provider id of 42 goes to sectionClicked(0) instead of
		// opening the account's documents.
		DocumentAccount parentAccount = (DocumentAccount) parent.getAdapter().getItem(position);
		if (parentAccount.getUniqueProviderId() == 42) {
			sectionClicked(0);
		} else {
			Intent intent = new Intent(this, DocumentsActivity.class);
			intent.putExtra("PARENT_OBJECT", parentAccount);
			startActivity(intent);
		}
	}

	@Override
	public void startAddActivity(DocumentAccount parentAccount) {
		Intent intent = new Intent(this, AddProviderActivity.class);
		intent.putExtra("SELECTED_PROVIDER", parentAccount);
		// Request code 100 is matched in onActivityResult.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK a toast shows and isAdded is set; otherwise a positive PROVIDER_ID in the
		// result deletes that provider on the server behind a progress dialog. For example, no
		// extra gives -1 and nothing happens.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.provider_add_succes, Toast.LENGTH_SHORT).show();
				isAdded = true;
			} else {
				if (data != null) {
					int providerId = data.getIntExtra("PROVIDER_ID", -1);
					if (providerId > 0) {
						showProgressDialog(null);
						ValtarenNetworkManager.getInstanceSharedManager().deleteProviderById(providerId, new ResponseListener(this) {

							@Override
							public void onResponse(NetworkManager.NetworkResult networkResult) {
								HomeActivity.this.dismissProgressDialog();
							}
						});
					}
				}
			}
		} else if (requestCode == SettingsActivity.SETTING_ACTIVITY) {
			// Only a SHOULD_UPDATE result reloads documents, and only when the home fragment is
			// current.
			if (resultCode == SettingsActivity.SHOULD_UPDATE) {
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
				if (currentFragment instanceof HomeFragment) {
					((HomeFragment) currentFragment).getUserDocuments(this);
				}
			}
		}
	}

	/**
	 * 0 opens the search screen in search mode with fixed extras (50 rows, type 4); 1 opens the
	 * favourite account from the home fragment's header when there is one; other values do
	 * nothing.
	 */
	@Override
	public void sectionClicked(int clickedPosition) {
		switch (clickedPosition) {
		case 0:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			searchIntent.setAction(Intent.ACTION_SEARCH);
			searchIntent.putExtra("ROWS_NUMBER", 50);
			searchIntent.putExtra("SEARCH_MODE", true);
			searchIntent.putExtra("SEARCH_TYPE", 4);
			startActivity(searchIntent);
			break;
		case 1:
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
			if(currentFragment instanceof HomeFragment){
				DocumentAccount docAc = ((HomeFragment) currentFragment).headerGridViewAdapter.getFavoriteAccount();
				if(docAc != null){
					Intent intent = new Intent(this, DocumentsActivity.class);
					intent.putExtra("PARENT_OBJECT", docAc);
					startActivity(intent);					
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Back from add-provider returns to home instead of leaving the activity.
		if (menuChecked) {
			setCurrentFragment(FRAGMENTS.HomeFragment);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Reuses a fragment already registered under the tag and creates and replaces only when none
	 * exists; commitAllowingStateLoss avoids an exception when called after state was saved, at
	 * the cost of losing the change.
	 */
	private void setCurrentFragment(FRAGMENTS typeOfFragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		String tag = typeOfFragment.toString();
		ValtarenBaseFragment detailedFragment = (ValtarenBaseFragment) fragmentManager.findFragmentByTag(tag);
		if (detailedFragment == null) {
			switch (typeOfFragment) {
			case AddProviderFragment:
				detailedFragment = new AddProviderFragment();
				break;
			case HomeFragment:
				detailedFragment = new HomeFragment();
				break;
			}

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content, detailedFragment, tag);
			fragmentTransaction.commitAllowingStateLoss();
		}
		
		// Recomputed even when no transaction ran, so the flag always matches the requested type.
		menuChecked = tag.equals(FRAGMENTS.AddProviderFragment.toString());
		invalidateOptionsMenu();
	}
}
