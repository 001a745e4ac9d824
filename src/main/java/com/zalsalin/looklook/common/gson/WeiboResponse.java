/*
 * Gson holders for the three networks' comment lists, each shaped after its network's own JSON
 * nesting: a comments array, a response array, or data.info.
 */
package com.zalsalin.looklook.common.gson;

/**
 * Comment lists of Sina, Renren and Tencent posts, as the app server's relay answers them.
 */
public class WeiboResponse {

	public static class SinaComments {
		public sinComment[] comments;
	}

	public static class sinComment {
		public long id;
		public String text;
		public String created_at;
		public sinUser user;
	}

	public static class sinUser {
		public String name;
		public String profile_image_url;
	}

	public static class RWCommentsInfo {
		public RWComment[] response;
	}

	public static class RWComment {
		public long id;
		/**
		 * RenrenCmmLoader collects these ids to look up each author's name and avatar, since a
		 * Renren comment carries neither.
		 */
		public long authorId;
		public String content;
		public String time;
	}

	public static class TencentComments {
		public TencentData data;
	}

	public static class TencentData {
		public TencentCommentInfo[] info;
	}

	public static class TencentCommentInfo {
		public String id;
		public String head;
		public String nick;
		public String text;
		public String timestamp;
	}
}
