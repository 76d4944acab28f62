package app.dialogs;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A short notice with a text and its details; the close callback gets the dialog.
 */
public abstract class InfoDialog {
    protected String text;
    protected String details;
    protected Function1<InfoDialog, Unit> onClose;

    public void setText(String value) {
        text = value;
    }

    public void setDetails(String value) {
        details = value;
    }

    public void setOnClose(Function1<InfoDialog, Unit> callback) {
        onClose = callback;
    }

    public abstract void show();
}
