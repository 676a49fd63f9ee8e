package core.primadesk.com.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import core.primadesk.com.TestSupport;
import core.primadesk.com.TestSupport.Answer;
import core.primadesk.com.localfiles.SDFileService;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserMgr;

import java.io.File;
import java.net.HttpCookie;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValtarenNetworkManagerTest {

    private ValtarenNetworkManager manager;
    private String email;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        manager = ValtarenNetworkManager.getInstanceSharedManager();
        email = TestSupport.signUp();
    }

    @Test
    public void signInKeepsTheUserAndItsSession() throws Exception {
        UserMgr.getInstance().logoutUser();
        Answer<Object> login = new Answer<Object>();
        manager.loginWithEmailPassword(email, "secret", false, login);
        NetworkManager.NetworkResult<Object> result = login.take();

        assertTrue(result.isSucces());
        assertTrue(UserMgr.getInstance().isLogged());
        assertEquals("Ann", UserMgr.getInstance().getUserInfo().getFirstName());
        assertEquals(3, accounts().size());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        Answer<Object> login = new Answer<Object>();
        manager.loginWithEmailPassword(email, "wrong", false, login);
        NetworkManager.NetworkResult<Object> result = login.take();

        assertFalse(result.isSucces());
        assertEquals("Wrong e-mail or password", result.getErrorMessage());
    }

    @Test
    public void lostSessionSignsInAgain() throws Exception {
        UserMgr.getInstance().getCredentials().getCookieManager().getCookieStore().removeAll();
        UserMgr.getInstance().getCredentials().getCookieManager().getCookieStore().add(null, new HttpCookie("JSESSIONID", "expired"));

        assertEquals(3, accounts().size());
    }

    @Test
    public void lostSamlSessionIsNotSignedInAgain() throws Exception {
        UserMgr.getInstance().setCredentials(Credentials.makeSamlCredentials("JSESSIONID", "expired"));
        Answer<ArrayList<DocumentAccount>> accounts = new Answer<ArrayList<DocumentAccount>>();
        manager.getUserDocumentAccounts(false, accounts);
        NetworkManager.NetworkResult<ArrayList<DocumentAccount>> result = accounts.take();

        assertFalse(result.isSucces());
        assertEquals("Not signed in", result.getErrorMessage());
    }

    @Test
    public void uploadedFileDownloadsTheSame() throws Exception {
        DocumentAccount myDocuments = accounts().get(2);
        File local = TestSupport.writeFile(new File(Environment.getExternalStorageDirectory(), "report.txt"), "quarterly figures");
        Answer<Object> upload = new Answer<Object>();
        manager.uploadDocument(SDFileService.createDocFromFile(local), myDocuments.getFullPath() + "/", upload);
        assertTrue(upload.take().isSucces());

        Answer<ArrayList<Document>> listing = new Answer<ArrayList<Document>>();
        manager.getDocumentsInDocumentAccount(myDocuments, listing);
        Document uploaded = listing.take().getResultObj().get(0);
        assertEquals("report.txt", uploaded.getName());

        Answer<Object> download = new Answer<Object>();
        manager.downloadDocument(uploaded, ValtarenNetworkManager.SAVE_DOCUMENT_FOLDER, download);
        File downloaded = (File) download.take().getResultObj();
        assertEquals(new File(Environment.getExternalStorageDirectory() + ValtarenNetworkManager.SAVE_DOCUMENT_FOLDER, "report.txt"), downloaded);
        assertEquals("quarterly figures", new String(Files.readAllBytes(downloaded.toPath()), "UTF-8"));
    }

    private ArrayList<DocumentAccount> accounts() throws Exception {
        Answer<ArrayList<DocumentAccount>> accounts = new Answer<ArrayList<DocumentAccount>>();
        manager.getUserDocumentAccounts(false, accounts);
        NetworkManager.NetworkResult<ArrayList<DocumentAccount>> result = accounts.take();
        assertTrue(result.getErrorMessage(), result.isSucces());
        return result.getResultObj();
    }
}
