// Plain stand-in for the Kiip SDK's me.kiip.sdk.Kiip (contacts no server, never rewards).
package me.kiip.sdk;

public class Kiip {

	public interface Callback {
		void onFinished(Kiip kiip, Poptart poptart);

		void onFailed(Kiip kiip, Exception exception);
	}

	private static final Kiip instance = new Kiip();

	public static Kiip getInstance() {
		return instance;
	}

	/** Finishes at once with no reward (a null Poptart), as Kiip does when a moment earns none. */
	public void saveMoment(String momentId, Callback callback) {
		callback.onFinished(this, null);
	}
}
