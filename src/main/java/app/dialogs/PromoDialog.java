package app.dialogs;

/**
 * An offer: a title, a message, a picture and one button.
 */
public abstract class PromoDialog {
    protected String title;
    protected CharSequence message;
    protected String buttonText;
    protected String imageName;
    protected Runnable onButtonClick;
    protected Runnable onClose;

    public void setTitle(String value) {
        title = value;
    }

    public void setMessage(CharSequence value) {
        message = value;
    }

    public void setButtonText(String value) {
        buttonText = value;
    }

    /**
     * The name of the picture shown above the message.
     */
    public void setImageName(String value) {
        imageName = value;
    }

    public void setOnButtonClick(Runnable callback) {
        onButtonClick = callback;
    }

    public void setOnClose(Runnable callback) {
        onClose = callback;
    }

    /**
     * True once the dialog has been on screen.
     */
    public abstract boolean wasShown();

    public abstract void show();

    public abstract void dismiss();
}
