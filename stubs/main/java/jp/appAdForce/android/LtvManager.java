// Stand-in for the ad SDK's LTV conversion sender (jp.appAdForce.android.LtvManager), a service
// outside this project that is not rebuilt. It only records each call through AdManager.CALLS.
package jp.appAdForce.android;

public class LtvManager {

	public LtvManager(AdManager adManager) {
	}

	public void sendLtvConversion(int cvpid) {
		AdManager.record("sendLtvConversion " + cvpid);
	}
}
