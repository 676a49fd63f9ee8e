/*
 * Builds an AlertDialog from the message and button labels set beforehand, and reports which
 * button was pressed to the optional listener. The right label becomes the positive button, which
 * calls onOkButtonClickListner. The left label becomes the negative button, which calls
 * onCancelButtonClickListner.
 */
package core.primadesk.com.fragments.customClasses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A question with two buttons: the right one confirms, the left one cancels.
 */
public class ConfirmDialog extends DialogFragment {

    public interface ConfirmationDialogListner {
        void onOkButtonClickListner();

        void onCancelButtonClickListner();
    }

    private String message;
    private String rightButton;
    private String leftButton;
    /**
     * Kept only as a field, not in arguments, so it exists only on this instance.
     */
    private ConfirmationDialogListner mConfirmationDialogListner;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRightButton(String rightButton) {
        this.rightButton = rightButton;
    }

    public void setLeftButton(String leftButton) {
        this.leftButton = leftButton;
    }

    public void setmConfirmationDialogListner(ConfirmationDialogListner listener) {
        this.mConfirmationDialogListner = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are read when the dialog is created, so the setters must run before show(); a
        // null label leaves out that button. Dismissing with back or an outside touch calls
        // neither listener method.
        return new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(rightButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mConfirmationDialogListner != null) {
                            mConfirmationDialogListner.onOkButtonClickListner();
                        }
                    }
                })
                .setNegativeButton(leftButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mConfirmationDialogListner != null) {
                            mConfirmationDialogListner.onCancelButtonClickListner();
                        }
                    }
                }).create();
    }
}
