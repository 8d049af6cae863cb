/*
 * Callback the background activity fires once, after its init finishes.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.device.editor;

public interface ImageEditBGListener {
    public void onStartImageEdit();
}
