/*
 * Declares one getter, getLineWedth, which returns an int line width.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

public interface ImageEditorActivityIF {
    public int getLineWedth();
}
