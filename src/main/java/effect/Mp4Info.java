/*
 * Holds media file metadata fields and runs a native analysis in the constructor; a null path or
 * missing file skips the analysis, leaving every field at its Java default.
 */
package effect;

import java.io.File;

public class Mp4Info {
	static String TAG = "TAG_MP4INFO";
	public float width;
	public float height;

	public double latitude;
	public double longitude;

	public double totaltime;

	public String modificationtime;// Modification
	public String createtime; // Create
	public int angle;

	static {
		XEffectJniUtils.loadFileInfo();
	}

	public Mp4Info(String filepath) {
		Analyseing(filepath);
	}

	public void Analyseing(String filepath) {
		if (filepath != null) {
			File file = new File(filepath);
			if (file.exists())
				native_Aanalyseing(filepath);
		}
	}

	private native int native_Aanalyseing(String filepath);
};
