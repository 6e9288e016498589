// Stand-in for the publisher's cloud-save library (not served by any registry): its error.
package jp.syronor.cloudsave;

public class CloudSaveError {
	public int error;
	public String info;

	public CloudSaveError(int error, String info) {
		this.error = error;
		this.info = info;
	}
}
