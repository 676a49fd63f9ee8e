package core.primadesk.com.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.primadesk.com.TestSupport;
import core.primadesk.com.TestSupport.Answer;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserMgr;

import java.net.HttpCookie;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValtarenNetworkManagerTest {

    private ValtarenNetworkManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        manager = ValtarenNetworkManager.getInstanceSharedManager();
        TestSupport.signUp();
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

    private ArrayList<DocumentAccount> accounts() throws Exception {
        Answer<ArrayList<DocumentAccount>> accounts = new Answer<ArrayList<DocumentAccount>>();
        manager.getUserDocumentAccounts(false, accounts);
        NetworkManager.NetworkResult<ArrayList<DocumentAccount>> result = accounts.take();
        assertTrue(result.getErrorMessage(), result.isSucces());
        return result.getResultObj();
    }
}
