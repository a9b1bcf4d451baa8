/*
 * Holds what fromXML collects from one user-list reply: the create time, groups, contacts,
 * nickname and photo updates, and the department keys. The lists stay null until the USERLIST end
 * tag is parsed, and parseNetworkResponse checks the nickname and photo lists for that. The nested
 * models each pair a user key with either a nickname or a photo timestamp.
 */
package com.miraria.globalmessenger.client.talk;

import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Vector;

public class HTTPUserListResponse {

	/**
	 * 0 when CREATEDTIME is absent; compared with the stored list time to decide whether contacts
	 * are rewritten.
	 */
	private long createTime;
	private Vector<KeywordGroup> listGroup;
	private Vector<RosterUser> listContact;
	/**
	 * Set only when a DEPT section closes, so it stays null without one; the same holds for
	 * branchDept and myDeptList.
	 */
	private String managerDept;
	private String branchDept;
	private Vector<NickNameModel> listNickName;
	private Vector<PhotoModel> listPhoto;
	/**
	 * Keys of every MYDEPT inside DEPT, in document order.
	 */
	private Vector<String> myDeptList;

	
	public String getBranchDept() {
		return branchDept;
	}

	public long getCreateTime() {
		return createTime;
	}

	public Vector<RosterUser> getListContact() {
		return listContact;
	}

	public Vector<KeywordGroup> getListGroup() {
		return listGroup;
	}

	public Vector<NickNameModel> getListNickName() {
		return listNickName;
	}

	public Vector<PhotoModel> getListPhoto() {
		return listPhoto;
	}

	public String getManagerDept() {
		return managerDept;
	}

	public Vector<String> getMyDeptList() {
		return myDeptList;
	}

	public void setBranchDept(String branchDept) {
		this.branchDept = branchDept;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setListContact(Vector<RosterUser> listContact) {
		this.listContact = listContact;
	}

	public void setListGroup(Vector<KeywordGroup> listGroup) {
		this.listGroup = listGroup;
	}

	public void setListNickName(Vector<NickNameModel> listNickName) {
		this.listNickName = listNickName;
	}

	public void setListPhoto(Vector<PhotoModel> listPhoto) {
		this.listPhoto = listPhoto;
	}

	public void setManagerDept(String managerDept) {
		this.managerDept = managerDept;
	}

	public void setMyDeptList(Vector<String> myDeptList) {
		this.myDeptList = myDeptList;
	}

	public static class NickNameModel {
		private String userKey;
		private String nickName;
		public String getNickName() {
			return nickName;
		}
		public String getUserKey() {
			return userKey;
		}
		public void setNickName(String nickName) {
			this.nickName = nickName;
		}
		public void setUserKey(String userKey) {
			this.userKey = userKey;
		}
	}
	
	public static class PhotoModel {
		private String userKey;
		/**
		 * Written to the uPhotoTime column of the roster user with the same key.
		 */
		private long timeStamp;
		public long getTimeStamp() {
			return timeStamp;
		}
		public String getUserKey() {
			return userKey;
		}
		public void setTimeStamp(long timeStamp) {
			this.timeStamp = timeStamp;
		}
		public void setUserKey(String userKey) {
			this.userKey = userKey;
		}
	}
}
