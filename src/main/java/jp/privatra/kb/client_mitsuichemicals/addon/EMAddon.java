/*
 * Base type for add-ons: keeps the owning manager and requires an init step.
 */
package jp.privatra.kb.client_mitsuichemicals.addon;

public abstract class EMAddon {
	protected EMAddonManager manager = null;

	protected EMAddon(EMAddonManager manager) {
		this.manager = manager;
	}

	protected abstract void init();
}
