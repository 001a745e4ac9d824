/*
 * Caches one AccountInfo per user id for the life of the process and creates it on first request.
 * On each getInstance call for the signed-in user's id, the head image, nickname, sex and friends
 * from the current login answer are copied over the cached object. For any other id those fields
 * stay as set elsewhere.
 */
package com.zalsalin.looklook.info.profile;

import com.zalsalin.looklook.AppState;
import com.zalsalin.looklook.common.gson.GsonResponse3;
import com.zalsalin.looklook.common.gson.GsonResponse3.ContactUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A user's profile, friends and recent contacts; the signed-in user's come from the login answer.
 */
public class AccountInfo {
	/**
	 * Entries are never removed; getInstance is synchronized, so two threads asking for a new uid
	 * get the same object.
	 */
	private static HashMap<String, AccountInfo> accounts = new HashMap<String, AccountInfo>();

	public String headimageurl;
	public String nickname;
	public String sex;
	public RecentContactManager recentContactManager = new RecentContactManager();
	public FriendsListName friendsListName = new FriendsListName();

	public static synchronized AccountInfo getInstance(String uid) {
		AccountInfo info = accounts.get(uid);
		if (info == null) {
			info = new AccountInfo();
			accounts.put(uid, info);
		}
		GsonResponse3.loginResponse login = AppState.getLoginResponse();
		if (login != null && login.userid != null && login.userid.equals(uid)) {
			info.headimageurl = login.headimageurl;
			info.nickname = login.nickname;
			info.sex = login.sex;
			info.friendsListName.friends = login.friends;
		}
		return info;
	}

	public static class RecentContactManager {
		private List<ContactUser> contacts = new ArrayList<ContactUser>();

		/** Puts the user first; null is ignored. */
		public void addRecentContact(ContactUser user) {
			if (user == null) {
				return;
			}
			// Scans backwards so that removing index i doesn't shift entries not yet checked.
			// Example: adding A to [B, A, C] removes index 1, leaving [B, C], then inserts A to
			// give [A, B, C].
			for (int i = contacts.size() - 1; i >= 0; i--) {
				if (contacts.get(i).userid.equals(user.userid)) {
					contacts.remove(i);
				}
			}
			contacts.add(0, user);
		}

		public List<ContactUser> getRecentContacts() {
			return contacts;
		}
	}

	public static class FriendsListName {
		private ContactUser[] friends;

		public ContactUser findUserByUserid(String userid) {
			for (int i = 0; friends != null && i < friends.length; i++) {
				if (friends[i].userid.equals(userid)) {
					return friends[i];
				}
			}
			return null;
		}
	}
}
