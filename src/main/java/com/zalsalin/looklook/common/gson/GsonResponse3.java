/*
 * Plain holders whose public field names match the server's JSON keys, so Gson fills them by
 * reflection when Requester3.fetch parses an answer. A key that is absent from the answer leaves
 * its field null. Every scalar is kept as a String, codes and millisecond times included, so
 * callers parse numbers themselves. Nested arrays let one share-info reply carry covers, praising
 * users and grouped comments together.
 */
package com.zalsalin.looklook.common.gson;

/**
 * The app server's requests and replies, read and written with Gson.
 */
public class GsonResponse3 {

	public static class MyDiaryList {
		public String diaryid;
		public String userid;
	}

	/**
	 * One diary in a reply; mainpath and mainurl name the same main picture, one locally and one
	 * on the server.
	 */
	public static class MyDiary {
		public String diaryid;
		public String diaryuuid;
		public String userid;
		public String nickname;
		public String headimageurl;
		public String publish_status;              // "3" open, "2" friends, "1" private
		public String join_safebox;
		public String mainpath;                    // local file of the main picture
		public String mainurl;

		public String getMainPath() {
			return mainpath;
		}

		/**
		 * Sets both fields together so the local path and the url keep describing one attachment.
		 */
		public void modifyMainAttach(String path, String url) {
			mainpath = path;
			mainurl = url;
		}
	}

	public static class DiaryIdr {
		public String diaryid;
		public String userid;
	}

	/**
	 * The answer of Requester3.getDiaryShareInfo; any of its arrays is null when the server leaves
	 * it out, so callers check before looping.
	 */
	public static class diaryShareInfoResponse {
		public String status;
		public String sharecontent;
		public DiaryIdr diaryidr;
		public MyDiary[] diaries;
		public EnjoyHead[] enjoyheadurl;
		public DiaryDetailCommentList[] commentlistr;
	}

	/**
	 * The comments of one share of the diary, which publishid identifies.
	 */
	public static class DiaryDetailCommentList {
		public String share_status;                // 100 public, 101 friends, 1 Sina, 2 Renren, 6 Tencent
		public String publishid;
		public String weiboid;
		public String share_time;                  // ms
		public String comment_count;
		public DiaryDetailComment[] comments;
	}

	public static class DiaryDetailComment {
		public String commentid;
		public String commentuuid;
		public String userid;
		public String nickname;
		public String nickmarkname;
		public String headimageurl;
		public String sex;
		public String createtime;                  // ms
		public String publishid;
		public String commentcontent;
		public String commentway;                  // 1 text, 2 voice, 3 both
		public String commenttype;                 // 1 diary, 2 reply
		public String replynickname;
		public String replymarkname;
		public String audiourl;
		public String playtime;                    // s
	}

	public static class EnjoyHead {
		public String userid;
		public String headimageurl;
	}

	/**
	 * The answer of Requester3.comment; commentid and commentuuid identify the new comment.
	 */
	public static class commentResponse {
		public String status;
		public String commentid;
		public String commentuuid;
		public String audiopath;
	}

	public static class deleteCommentResponse {
		public String status;
	}

	public static class diarySharePermissionsResponse {
		public String status;
	}

	public static class addCollectDiaryResponse {
		public String status;
	}

	public static class removeCollectDiaryResponse {
		public String status;
	}

	public static class enjoyResponse {
		public String status;
	}

	public static class deleteEnjoyResponse {
		public String status;
	}

	public static class registerResponse {
		public String status;
	}

	public static class uaResponse {
		public String status;
	}

	public static class loginResponse {
		public String status;
		public String userid;
		public String looklookid;
		public String nickname;
		public String headimageurl;
		public String sex;
		public ContactUser[] friends;
	}

	public static class ContactUser {
		public String userid;
		public String nickname;
		public String headimageurl;
	}
}
