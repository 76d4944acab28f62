/*
 * Inspector item whose root is a text field that shows a texture name and takes the inspector's
 * multiply colour and alpha.
 */
package app.inspector;

import graphics.sprite.TextField;

import rs.lib.mp.pixi.DisplayObject;

public abstract class ColorizedView extends InspectorItem {
    @Override
    public DisplayObject getRoot() {
        return getView();
    }

    public abstract String getTextureName();

    protected abstract TextField getView();

    private final void applyColorTransform() {
        TextField view = getView();
        PhoneInspector inspector = getInspector();
        view.setMultColor(inspector.getMultColor());
        getView().setAlpha(getInspector().getAlpha());
    }

    @Override
    public void update() {
        // Sets the text before reapplying colour and alpha, while refresh skips the text and only
        // reapplies the colour transform.
        getView().setText(getTextureName());
        applyColorTransform();
    }

    @Override
    public void refresh() {
        applyColorTransform();
    }


    @Override
    public void createChildren() {
    }

    @Override
    public void destroyChildren() {
    }
}
