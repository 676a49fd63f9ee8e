/*
 * Runs the login screen and serves as the entry point for files handed in by other apps.
 * handleIntent turns VIEW, SEND and SEND_MULTIPLE URIs into Document objects and queues them in
 * CopyPasteManager, where HomeActivity later checks for them. With stored credentials and
 * autologin on, it logs in silently and opens the home screen. The login and registration
 * fragments report back through the listener methods, which record WAS_LOGGED and move on to
 * HomeActivity.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.fragments.CreateAccountFragment;
import core.primadesk.com.fragments.LoginFragment;
import core.primadesk.com.localfiles.SDFileService;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.user.UserMgr;
import core.primadesk.com.utils.CopyPasteManager;
import core.primadesk.com.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LoginActivity extends BaseActivity implements LoginFragment.LoginResultListner, LoginFragment.RegisterRequerListener, CreateAccountFragment.RegisterResultListner  {

	
	/**
	 * Key in the "ValtarenCore" preferences: set true after a successful login here, set false on
	 * logout in HomeActivity.
	 */
	public static final String WAS_LOGGED = "WAS_LOGGED";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Shared files are queued before any login runs, whichever login path follows.
		handleIntent(getIntent());
		
		SharedPreferences settings = PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", MODE_PRIVATE);
		// AUTOLOGIN is treated as true when never stored; on success the home screen opens, but
		// unlike loginDoneWithSuccess this activity is not finished.
		if(UserMgr.getInstance().isLogged() && settings.getBoolean("AUTOLOGIN", true)){
			ValtarenNetworkManager.getInstanceSharedManager().loginWithEmailPassword(UserMgr.getInstance().getCredentials().getUserName(), UserMgr.getInstance()
					.getCredentials().getPassword(), false, new ResponseListener(this) {

				@Override
				public void onResponse(NetworkManager.NetworkResult networkResult) {
					if (networkResult.isSucces()) {
						LoginActivity.this.startActivity(HomeActivity.getHomeActivity(LoginActivity.this, HomeActivity.HOME));
					}
				}
			});
		}

		// Added only on first creation; after recreation the fragment manager restores it.
		if (savedInstanceState == null) {
			LoginFragment loginFragment = new LoginFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, loginFragment).commit();
		}
		
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// A recreated CreateAccountFragment comes back without the listener set in doRegister, so
		// it is attached again here.
		if(currentFragment instanceof CreateAccountFragment){
			((CreateAccountFragment) currentFragment).setRegisterResultListner(this);
		}
	}

	@Override
	public void loginDoneWithSuccess(boolean success, String errorMessage) {
		// Success records WAS_LOGGED, opens home and finishes so back does not return to login.
		if (success) {
			Toast.makeText(this, R.string.login_success, Toast.LENGTH_LONG).show();		
			SharedPreferences prefs = PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(WAS_LOGGED, true);
			editor.apply();
			startActivity(HomeActivity.getHomeActivity(this, HomeActivity.HOME));
			finish();
		} else {
			Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void samlLogin(String succesUrl, String errorUrl, String samlUrl) {
		startActivity(SamlWebActivity.getWebIntent(this, succesUrl, errorUrl, samlUrl));
	}

	@Override
	public void doRegister() {
		CreateAccountFragment registerFragment = new CreateAccountFragment();
		registerFragment.setRegisterResultListner(this);
		// Added on top of the login fragment and put on the back stack, so back returns to login.
		getSupportFragmentManager().beginTransaction().add(R.id.container, registerFragment).addToBackStack(null).commit();
	}

	@Override
	public void registerDone() {
		Toast.makeText(this, R.string.registration_success, Toast.LENGTH_SHORT).show();
		// Opens home without finishing this activity.
		startActivity(HomeActivity.getHomeActivity(this, HomeActivity.HOME));
	}

	/**
	 * Collects documents from the incoming intent; the copied documents are replaced only when at
	 * least one file was resolved, so a share with no usable file keeps earlier ones.
	 */
	public void handleIntent(Intent intent) {
		ArrayList<Document> filesToCopy = new ArrayList<Document>();
		
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri fileUploadUri = intent.getData();

			File fileToUpload = null;
			
			String scheme = fileUploadUri.getScheme();

			// Content URIs are copied into a temp file; file URIs are used in place unless they
			// point into the app's own data folder.
			if("content".equals(scheme)){
				fileToUpload = createFileFromContent(fileUploadUri);
				if(fileToUpload == null){
					
					// content could not be copied, offer other apps to open it
					intent.setComponent(null);
					intent.setExtrasClassLoader(null);
					List<Intent> targetedOpenIntents = new ArrayList<Intent>();
					
					List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
					for (ResolveInfo resolveInfo : resInfo) {
						String packageName = resolveInfo.activityInfo.packageName;
						if(!packageName.equals(getApplicationContext().getPackageName())){
							Intent targetedIntent = new Intent(intent);
							targetedIntent.setPackage(packageName);
							targetedOpenIntents.add(targetedIntent);
						}
					}
					if(targetedOpenIntents.size() > 0){
						// The first other app becomes the chooser's target and the rest are
						// offered as initial intents; with no other app nothing is shown, and the
						// activity finishes in both cases.
						Intent chooserIntent = Intent.createChooser(targetedOpenIntents.remove(0), getResources().getString(R.string.select_application));
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedOpenIntents.toArray(new Parcelable[]{}));
						startActivity(chooserIntent);
					}
					finish();
				}
			}
			else if("file".equals(scheme) && !isPrivateFile(new File(fileUploadUri.getPath()))){ 
				fileToUpload = new File(fileUploadUri.getPath());
			}
			
			if(fileToUpload != null){
				filesToCopy.add(SDFileService.createDocFromFile(fileToUpload));
			}
		}
		
		
		if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))) {

			ArrayList<Uri> uris = new ArrayList<Uri>();
			
			if (intent.getAction().equals(Intent.ACTION_SEND)) {
				Uri tmp = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);

				if (tmp != null) {
					uris.add(tmp);
				}

			} else {
				// Entries that are not Uri objects are skipped.
				ArrayList<Parcelable> tmp = this.getIntent().getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
				if ( tmp != null && tmp.size() > 0) {
					for (Object uriObj : tmp) {
						if (uriObj instanceof Uri) {
							uris.add((Uri) uriObj);
						}
					}
				}
			}
			
			for (Uri uri : uris) {

				File tmp = null;
				
				// Each stream follows the same content/file rules as the VIEW case.
				if("content".equals(uri.getScheme())){
					tmp = createFileFromContent(uri);
				}
				
				if("file".equals(uri.getScheme()) && !isPrivateFile(new File(uri.getPath()))){
					tmp = new File(uri.getPath());
				}
				
				if(tmp != null){
					filesToCopy.add(SDFileService.createDocFromFile(tmp));
				}
			}
		}
		
		if(filesToCopy.size() > 0){
			CopyPasteManager.getInstanceSharedManager().setCopiedDocuments(filesToCopy);	
		}
		
	}

	/**
	 * Copies the content into the temp folder on external storage, named after the content's
	 * display name reduced to its last path part; an empty name, "." or ".." falls back to
	 * "<current millis>.tmp". A file of the same name is overwritten, and any failure returns
	 * null, which callers treat as uncopyable.
	 */
	public File createFileFromContent(Uri uri) {
		File tmp = null;
		if (uri != null) {

			String attchmName = getContentName(getContentResolver(), uri);
			if (attchmName != null) {
				attchmName = new File(attchmName).getName();
				if (attchmName.length() == 0 || attchmName.equals(".") || attchmName.equals("..")) {
					attchmName = null;
				}
			}
			if (attchmName == null) {
				Calendar c = Calendar.getInstance();
				long timeInMillis = c.getTimeInMillis();
				attchmName =String.valueOf(timeInMillis) + ".tmp";
			}
			File sdCard = Environment.getExternalStorageDirectory();
			File tmpDir = new File(sdCard.getAbsolutePath() + ValtarenNetworkManager.TEMP_DOCUMENT_FOLDER);
			tmp = new File(tmpDir, attchmName);

			try {
				InputStream inputStream = getContentResolver().openInputStream(uri);
				tmpDir.mkdirs();
				tmp.createNewFile();
				FileOutputStream outputStream = new FileOutputStream(tmp);
				Utils.copyLarge(inputStream, outputStream);
				outputStream.close();
				inputStream.close();
			} catch (Exception e) {
				tmp = null;
				e.printStackTrace();
			}
		}
		return tmp;
	}

	/**
	 * Asks for DISPLAY_NAME first; only when that query yields no cursor does it fall back to the
	 * MediaStore DATA path and return the part after its last "/", for example
	 * "/storage/docs/report.pdf" gives "report.pdf". Exceptions are printed and give null.
	 */
	public static String getContentName(ContentResolver resolver, Uri uri) {
		String name = null;
		try {
			Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex >= 0) {
					name = cursor.getString(nameIndex);
				}
				cursor.close();
			} else {
				Cursor myCursor = resolver.query(uri, new String[] { MediaStore.Files.FileColumns.DATA }, null, null, null);
				int columnIndex = myCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				if (columnIndex >= 0 && myCursor.moveToFirst()) {
					String filename_path = myCursor.getString(columnIndex);

					if (null != filename_path && filename_path.length() > 0) {
						int startIndex = filename_path.lastIndexOf("/");
						if (startIndex != -1) {
							myCursor.close();
							return filename_path.substring(startIndex + 1, filename_path.length());
						}
					}
				}

				myCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Whether the file lies in this app's private data folder, whose files no other app hands in.
	 */
	private boolean isPrivateFile(File file) {
		try {
			// Canonical paths resolve ".." and links before the prefix check; the trailing
			// separator stops a sibling folder whose name starts with the data folder's name from
			// matching. An IOException counts as private, so the file is skipped.
			return file.getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

}
