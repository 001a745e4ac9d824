package com.zalsalin.looklook.info.profile;

/**
 * One file transfer: whose, for which diary and comment, the local file and the server path.
 */
public class NetworkTaskInfo {
	public String userid;
	public String diaryid;
	public String commentid;
	public String localpath;
	public String remotepath;
	public String tasktype;
	public String mediatype;

	/**
	 * A plain holder. UploadNetworkTask posts the file at localpath to the app host followed by
	 * remotepath.
	 */
	public NetworkTaskInfo(String userid, String diaryid, String commentid, String localpath, String remotepath,
			String tasktype, String mediatype) {
		this.userid = userid;
		this.diaryid = diaryid;
		this.commentid = commentid;
		this.localpath = localpath;
		this.remotepath = remotepath;
		this.tasktype = tasktype;
		this.mediatype = mediatype;
	}
}
