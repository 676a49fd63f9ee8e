package core.primadesk.com.provider;

/**
 * A storage provider, as handed between screens by BaseFragment.GetDataFromActivity.
 */
public class Provider {
}
