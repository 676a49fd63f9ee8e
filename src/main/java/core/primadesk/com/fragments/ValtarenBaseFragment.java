package core.primadesk.com.fragments;

/**
 * Base of the fragments that HomeActivity and DocumentsActivity show as their content.
 */
public class ValtarenBaseFragment extends BaseFragment {
}
