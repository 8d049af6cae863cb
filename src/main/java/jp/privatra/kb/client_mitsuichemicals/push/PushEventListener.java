/*
 * Callback that receives each PushEvent from its publisher.
 */
package jp.privatra.kb.client_mitsuichemicals.push;

import java.util.EventListener;

public interface PushEventListener extends EventListener {
	public void onPushEvent(PushEvent event);
}
