/*
 * Tests the share screen against the test server and a stub contacts provider. setUp uploads
 * offer.pdf to My Documents and fetches that account's listing as the documents to share. It also
 * registers a provider that answers every contacts query with one e-mail. The main test fills
 * every field, shares, and compares the e-mails and the share record the server stored. The other
 * test covers the toasts for bad input, for an empty selection and for an account whose documents
 * can't be shared.
 */
package com.valtaren.primadeskenterprise.activities;

import static core.primadesk.com.TestSupport.accounts;
import static core.primadesk.com.TestSupport.addAccount;
import static com.valtaren.primadeskenterprise.activities.DocumentsActivityTest.check;
import static com.valtaren.primadeskenterprise.activities.DocumentsActivityTest.open;
import static core.primadesk.com.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.TestSupport.Answer;
import core.primadesk.com.models.Document;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.user.UserMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private ArrayList<Document> documents;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
        DocumentAccount myDocuments = accounts().get(2);
        // Only the name offer.pdf is asserted later; the content is a short text.
        upload(myDocuments.getFullPath() + "/", "offer.pdf", "%PDF");
        Answer<ArrayList<Document>> listing = new Answer<ArrayList<Document>>();
        // Fetched straight from the network manager and waited on, so the test holds the server's
        // own Document objects to pass to ShareActivity.
        ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(myDocuments, listing);
        documents = listing.take().getResultObj();
        // the contacts provider's part: one contact with an e-mail
        ShadowContentResolver.registerProviderInternal("com.android.contacts", TestSupport.answering("friend@example.com"));
    }

    @Test
    public void sharesWithItsFieldsSendsBothEmailsAndCloses() throws Exception {
        List<Map<String, String>> emails = TestSupport.server().emails;
        // The server's e-mail list is shared by every test on the one server, so only entries
        // after this count belong to this test.
        int sent = emails.size();
        ShareActivity activity = share(documents);
        AutoCompleteTextView recipient = (AutoCompleteTextView) activity.findViewById(R.id.recipientName);
        // The recipient field's suggestions come from the stub contacts provider registered in
        // setUp.
        assertEquals("friend@example.com", recipient.getAdapter().getItem(0));
        recipient.setText("friend@example.com");
        activity.findViewById(R.id.duration).performClick();
        // Duration is picked in a list dialog; item index 2 reads 7 days and is sent to the server
        // as expirationDays 7.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("7 days", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        ((TextView) activity.findViewById(R.id.password)).setText("pw");
        ((TextView) activity.findViewById(R.id.comments)).setText("Our offer");
        ((CheckBox) activity.findViewById(R.id.notifyCheckbox)).setChecked(true);
        // readOnly is toggled by a click rather than setChecked; the share record below must show
        // it true.
        activity.findViewById(R.id.readOnly).performClick();
        activity.findViewById(R.id.shareButton).performClick();

        TestSupport.toastShows("Documents shared");
        assertTrue(activity.isFinishing());
        // Two new e-mails: first the one to the recipient, then one to the signed-in user, in that
        // order.
        assertEquals(sent + 2, emails.size());
        Map<String, String> toRecipient = emails.get(sent);
        assertEquals("friend@example.com", toRecipient.get("to"));
        assertEquals("offer.pdf", toRecipient.get("documents"));
        assertEquals("Our offer", toRecipient.get("comments"));
        assertEquals(UserMgr.getInstance().getUserInfo().getEmail(), emails.get(sent + 1).get("to"));
        assertEquals("true", emails.get(sent + 1).get("notify"));
        // The share is found by the shareId that the recipient's e-mail carries.
        Map<String, List<String>> share = TestSupport.server().shares.get(toRecipient.get("shareId"));
        // Share fields are stored as lists, which is why each one prints in brackets; one string
        // compares all six fields at once.
        assertEquals("[friend@example.com] [7] [pw] [true] [true] [Our offer]", share.get("recipient") + " " + share.get("expirationDays") + " "
                + share.get("password") + " " + share.get("readOnly") + " " + share.get("notify") + " " + share.get("comments"));
    }

    @Test
    public void refusesBadRecipientsAnEmptySelectionAndAccountsThatCantShare() throws Exception {
        ShareActivity activity = share(documents);
        // An empty recipient is refused first; the e-mail format is checked only once some text is
        // present.
        activity.findViewById(R.id.shareButton).performClick();
        TestSupport.toastShows("Please enter a recipient");
        ((TextView) activity.findViewById(R.id.recipientName)).setText("friend");
        activity.findViewById(R.id.shareButton).performClick();
        TestSupport.toastShows("Please enter a valid e-mail");

        // An empty selection makes the activity finish during setup and show a toast.
        assertTrue(share(new ArrayList<Document>()).isFinishing());
        TestSupport.toastShows("No documents selected");

        // An account added through provider id 167; the test expects the browse screen's share
        // button to refuse its documents.
        DocumentAccount sharedWithMe = addAccount(167);
        upload(sharedWithMe.getFullPath() + "/", "theirs.txt", "t");
        DocumentsActivity browse = open(sharedWithMe);
        check(browse, "theirs.txt");
        browse.findViewById(R.id.shareImage).performClick();
        TestSupport.toastShows("Documents of this account can't be shared");
    }

    private static ShareActivity share(ArrayList<Document> documents) {
        // The documents travel as a parcelable list extra under DOCUMENTS_ARRAY.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putParcelableArrayListExtra(ShareActivity.DOCUMENTS_ARRAY, documents);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }
}
