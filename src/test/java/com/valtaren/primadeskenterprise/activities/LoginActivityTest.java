/*
 * Checks LoginActivity under Robolectric. It covers signing in by password and by SAML, the checks
 * on empty fields, server URL and password, a saved login, the register form, and the prompt for
 * an untrusted certificate. It also covers files other apps hand in through VIEW, SEND and
 * SEND_MULTIPLE intents. setUp starts a fresh process, turns off accepting all certificates, signs
 * a user up and logs them out, so each test begins at the login screen with a known account that
 * signs in with "secret". signIn fills the two fields and taps the login button; handIn builds the
 * activity from an intent and returns the names on the CopyPasteManager clipboard.
 */
package com.valtaren.primadeskenterprise.activities;

import static com.valtaren.primadeskenterprise.activities.WelcomeActivityTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.TrustManagerManipulator;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.user.UserMgr;
import core.primadesk.com.utils.CopyPasteManager;

import java.io.File;
import java.io.FileNotFoundException;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import storserver.StorServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Address of the user signed up in setUp.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // The certificate test turns acceptance on for a while; this resets it for every test.
        TrustManagerManipulator.disallowSSL();
        email = TestSupport.signUp();
        // Logging out matters because a saved login makes LoginActivity move straight to Home, as
        // savedLoginSignsInAgainByItself shows.
        UserMgr.getInstance().logoutUser();
    }

    @Test
    public void signInOpensHomeAndRecordsIt() throws Exception {
        LoginActivity activity = signIn(email, "secret");

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
        // A successful sign-in also records WAS_LOGGED in the app's shared preferences.
        assertTrue(activity.getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE).getBoolean(LoginActivity.WAS_LOGGED, false));
    }

    @Test
    public void refusesEmptyFieldsAMalformedUrlAndAWrongPassword() throws Exception {
        // One activity is reused and each fix uncovers the next check in turn: e-mail, password,
        // server URL, then the credentials themselves.
        LoginActivity activity = signIn("", "");
        TestSupport.toastShows("Please enter your e-mail");
        signIn(activity, email, "");
        TestSupport.toastShows("Please enter your password");
        fill(activity, R.id.loginServerChange, "http://stor");
        signIn(activity, email, "secret");
        TestSupport.toastShows("Please enter a valid server URL");
        fill(activity, R.id.loginServerChange, TestSupport.server().url());
        signIn(activity, email, "wrong");
        TestSupport.toastShows("Sign-in failed: check your e-mail and password");
        // None of the refused attempts started another activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedLoginSignsInAgainByItself() throws Exception {
        // After a sign-up and a new process, simply building LoginActivity leads to Home with no
        // typing.
        TestSupport.signUp();
        TestSupport.newProcess();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
    }

    @Test
    public void registerButtonOpensTheFormThatSignsUp() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.registerButton).performClick();
        // Idling lets the register form appear before its fields are filled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fill(activity, R.id.registerFirstName, "Bob");
        fill(activity, R.id.registerLastName, "Jones");
        // The "bob." prefix gives an address that differs from the one already signed up.
        fill(activity, R.id.registerEmail, "bob." + email);
        fill(activity, R.id.registerPassword, "pw");
        activity.findViewById(R.id.createAccountButton).performClick();

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
    }

    @Test
    public void untrustedCertificateAsksAndYesSignsIn() throws Exception {
        // Port 0 lets the server take any free port; its url() gives the address to use.
        StorServer https = StorServer.start(0, Files.createTempDirectory("stor-https").toFile(), true);
        try {
            // Certificates are accepted only while the user is signed up on the HTTPS server, then
            // refused again so the login meets the untrusted certificate.
            TrustManagerManipulator.allowAllSSL();
            ValtarenNetworkManager.setUrl(https.url());
            String httpsUser = TestSupport.signUp();
            UserMgr.getInstance().logoutUser();
            TrustManagerManipulator.disallowSSL();
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            signIn(activity, httpsUser, "secret");
            // "No" closes the alert and starts nothing; the second attempt with "Yes" signs in and
            // stores ALLOW_SSL as true.
            TestSupport.shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());

            signIn(activity, httpsUser, "secret");
            TestSupport.shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
            assertTrue(activity.getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE).getBoolean("ALLOW_SSL", false));
        } finally {
            // Stops the server and refuses certificates again even if an assertion failed.
            https.stop();
            TrustManagerManipulator.disallowSSL();
        }
    }

    @Test
    public void samlButtonOpensTheSignInPage() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.samlLoginButton).performClick();

        assertEquals(SamlWebActivity.class.getName(), TestSupport.nextStarted(activity));
    }

    @Test
    public void signInOfASamlUserIsAnsweredWith307AndOpensTheSignInPage() throws Exception {
        String samlUser = "saml." + email;
        // Opens the server's saml/idp page for this address first; after that a password sign-in
        // for the address is expected to lead to SamlWebActivity.
        new java.net.URL(TestSupport.server().url() + "saml/idp?email=" + samlUser).openStream().close();
        LoginActivity activity = signIn(samlUser, "any");

        assertEquals(SamlWebActivity.class.getName(), TestSupport.nextStarted(activity));
    }

    @Test
    public void existingSignInCookieSignsInThroughSaml() throws Exception {
        // With a sign-in cookie already in CookieManager, building the activity signs in through
        // SAML with no typing.
        CookieManager.getInstance().setCookie("http://sso.vendor.example", "idp_user=" + email);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
        assertTrue(UserMgr.getInstance().getCredentials().isSaml());
    }

    @Test
    public void filesHandedInGoOnTheClipboardAndArePastedIntoAFolder() throws Exception {
        File a = TestSupport.writeFile(new File(Environment.getExternalStorageDirectory(), "in/a.txt"), "a");
        File b = TestSupport.writeFile(new File(Environment.getExternalStorageDirectory(), "in/b.txt"), "b");
        // Registers ScanProvider under the same authority as this content URI, so reading it
        // reaches the provider's openFile.
        Uri scan = Uri.parse("content://com.example.files/7");
        Robolectric.setupContentProvider(ScanProvider.class, "com.example.files");

        // Each hand-in replaces the clipboard: a file URI by VIEW, a content URI by VIEW, one
        // stream by SEND, and a list of streams by SEND_MULTIPLE.
        assertEquals(Arrays.asList("a.txt"), handIn(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a))));
        assertEquals(Arrays.asList("scan.pdf"), handIn(new Intent(Intent.ACTION_VIEW, scan)));
        assertEquals(Arrays.asList("b.txt"), handIn(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(b))));
        assertEquals(Arrays.asList("a.txt", "b.txt"), handIn(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b))))));
        // A file in the app's own files folder is handed in by VIEW and SEND. The clipboard still
        // holds a.txt and b.txt from the SEND_MULTIPLE hand-in, so that file is not taken.
        File secret = TestSupport.writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt"), "s");
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            assertEquals(Arrays.asList("a.txt", "b.txt"), handIn(new Intent(action, Uri.fromFile(secret)).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret))));
        }

        // Signs up, then pastes into the account at index 2, where both handed-in files must show
        // up.
        TestSupport.signUp();
        DocumentsActivity documents = DocumentsActivityTest.open(TestSupport.accounts().get(2));
        documents.findViewById(R.id.pasteImage).performClick();
        TestSupport.idleUntil(() -> DocumentsActivityTest.names(documents).containsAll(Arrays.asList("a.txt", "b.txt")));
    }

    @Test
    public void contentThatCantBeCopiedOffersTheOtherApps() throws Exception {
        // No provider answers this authority, so the content can't be copied, and only a viewer is
        // registered for it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.gone/1"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, view).setup().get();

        // The activity passes the intent on through a chooser that resolves to the viewer, and
        // then finishes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.example.viewer", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertTrue(activity.isFinishing());
    }

    /** Another app's provider, serving its file as Android apps do, through a ParcelFileDescriptor. */
    public static class ScanProvider extends TestSupport.Answering {
        public ScanProvider() {
            super("scan.pdf");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File scan = TestSupport.writeFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.pdf"), "%PDF");
                return ParcelFileDescriptor.open(scan, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new FileNotFoundException(e.toString());
            }
        }
    }

    private static List<String> handIn(Intent intent) {
        // setup runs the activity up to resumed; the clipboard is shared, so its contents can be
        // read after the activity is left behind.
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        List<String> names = new ArrayList<String>();
        for (Document document : CopyPasteManager.getInstanceSharedManager().getCopiedDocuments()) {
            names.add(document.getName());
        }
        return names;
    }

    private LoginActivity signIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(activity, email, password);
        return activity;
    }

    /**
     * The field is filled even when the value is empty, so that the empty-field checks can be
     * reached.
     */
    private static void signIn(LoginActivity activity, String email, String password) {
        fill(activity, R.id.loginUserEmail, email);
        fill(activity, R.id.loginUserPassword, password);
        activity.findViewById(R.id.loginButton).performClick();
    }
}
