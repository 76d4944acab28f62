package ui;

import dialog.HintButton;

/**
 * A message dialog that the platform shows over the window: a title, a message, a description and
 * up to three actions. A guide fills it and calls {@link #show()}; the platform reads the values
 * when it shows the dialog, runs the actions on the user's choice and the finish callback when
 * the dialog closes.
 */
public abstract class NativeDialog {
    protected String title;
    protected CharSequence message;
    protected String description;
    protected String primaryText;
    protected String buttonText;
    protected String tag;
    protected String featureId;
    protected Runnable primaryAction;
    protected Runnable secondaryAction;
    protected Runnable tertiaryAction;
    protected Runnable onFinishCallback;

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    public CharSequence getMessage() {
        return message;
    }

    public void setMessage(CharSequence value) {
        message = value;
    }

    public void setDescription(String value) {
        description = value;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public void setPrimaryText(String value) {
        primaryText = value;
    }

    public void setButtonText(String value) {
        buttonText = value;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String value) {
        tag = value;
    }

    /**
     * The feature whose "don't show again" box the dialog offers; see {@link #isChecked()}.
     */
    public void setFeatureId(String value) {
        featureId = value;
    }

    public void setPrimaryAction(Runnable action) {
        primaryAction = action;
    }

    public void setSecondaryAction(Runnable action) {
        secondaryAction = action;
    }

    public void setTertiaryAction(Runnable action) {
        tertiaryAction = action;
    }

    public void setOnFinishCallback(Runnable callback) {
        onFinishCallback = callback;
    }

    /**
     * True when the user ticked the dialog's box.
     */
    public abstract boolean isChecked();

    /**
     * True when the user closed the dialog with "later".
     */
    public abstract boolean isPostponed();

    /**
     * True when the user closed the dialog with its button.
     */
    public abstract boolean isConfirmed();

    public abstract void show();

    public abstract void dismiss();

    protected String subtitle;

    public void setSubtitle(String value) {
        subtitle = value;
    }

    protected String backgroundName;
    protected String imageUrl;
    protected String imageLanguage;

    public void setText(CharSequence value) {
        setMessage(value);
    }

    /**
     * The drawable behind the dialog's content
     */
    public void setBackgroundName(String value) {
        backgroundName = value;
    }

    /**
     * The picture the dialog shows, from the app's server; the language names the picture's
     * localized variant.
     */
    public void setImageUrl(String url, String language) {
        imageUrl = url;
        imageLanguage = language;
    }

    /**
     * Adds a button; the first one added is the primary one.
     */
    public void addButton(dialog.DialogButton button) {
        if (primaryText == null) {
            primaryText = button.getText();
        } else {
            buttonText = button.getText();
        }
    }

    /**
     * Runs when the dialog closes.
     */
    public void setOnClick(Runnable action) {
        primaryAction = action;
    }

    /**
     * The button becomes the dialog's main button.
     */
    public void addButton(HintButton button) {
        primaryText = button.getLabel();
        secondaryAction = () -> button.getAction().invoke();
    }

    protected String secondaryText;

    public void setSecondaryText(String value) {
        secondaryText = value;
    }
}
