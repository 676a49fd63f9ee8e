/*
 * Shows one welcome page whose title, subtitle and logo are resource ids that the setters store in
 * the fragment's argument bundle. onCreateView reads them back into the layout. Keeping them in
 * arguments rather than fields lets the values survive when the system recreates the fragment.
 */
package core.primadesk.com.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import core.primadesk.com.R;

/**
 * An info page of the welcome pager: a logo, a title and a subtitle.
 */
public class WelcomeFragment extends BaseFragment {

    private static final String TITLE = "TITLE", SUBTITLE = "SUBTITLE", LOGO = "LOGO";

    public void setTitleText(int title) {
        arguments().putInt(TITLE, title);
    }

    public void setSubtitleText(int subtitle) {
        arguments().putInt(SUBTITLE, subtitle);
    }

    public void setLogoImage(int logo) {
        arguments().putInt(LOGO, logo);
    }

    /**
     * Creates the bundle on first use, so the setters can be called in any order before the
     * fragment is added.
     */
    private Bundle arguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getInt returns 0 for a key never set; setText(0) throws Resources.NotFoundException, so
        // the title and subtitle must be set, while a logo of 0 just shows no image.
        View v = inflater.inflate(R.layout.welcome_fragment, container, false);
        ((TextView) v.findViewById(R.id.welcomeTitle)).setText(arguments().getInt(TITLE));
        ((TextView) v.findViewById(R.id.welcomeSubtitle)).setText(arguments().getInt(SUBTITLE));
        ((ImageView) v.findViewById(R.id.welcomeLogo)).setImageResource(arguments().getInt(LOGO));
        return v;
    }
}
