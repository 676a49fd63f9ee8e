/*
 * Builds an AlertDialog from a title, message, icon and listener that newInstance stores on the
 * fragment. The yes and no buttons are routed to the listener's two methods.
 */
package core.primadesk.com.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import core.primadesk.com.R;

/**
 * A yes or no question with a title and an icon.
 */
public class ConfirgmDialog extends DialogFragment {

    public interface ConfigDialogListener {
        void configDialogYes(DialogInterface dialog);

        void configDialogNo(DialogInterface dialog);
    }

    private String title;
    private String message;
    private Drawable icon;
    private ConfigDialogListener listener;

    /**
     * Use this factory, since the fields are set only here. The listener must be non-null because
     * both buttons call it directly.
     */
    public static ConfirgmDialog newInstance(String title, String message, Drawable icon, ConfigDialogListener listener) {
        ConfirgmDialog dialog = new ConfirgmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.icon = icon;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(icon)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives the dialog itself, and AlertDialog dismisses it
                        // after either button click anyway.
                        listener.configDialogYes(dialog);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.configDialogNo(dialog);
                    }
                }).create();
    }
}
