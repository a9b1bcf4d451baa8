/*
 * Models one roster contact as a leaf of a tree view. It is loaded from a cursor of u-prefixed
 * columns and written back through toContentValues. Display text depends on language: when the
 * contact's language is set and differs from the device locale, short name and short position are
 * preferred, and otherwise alias and full position are. The full name, and then the logged-in
 * account's user name, are the fallbacks for the name. Tree key, equality and hashing all follow
 * the user key.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.core.widget.treeview.TreeNode;
import com.miraria.globalmessenger.service.MessengerCenterService;

import java.util.Locale;

import app.messenger.AccountStore;

public class RosterUser extends TreeNode {

	private String userKey = "";
	private String email = "";
	private String localPhone = "";
	private String mobilePhone = "";
	private String alias = "";
	private String fullName = "";
	private String shortName = "";
	private String position = "";
	private String shortPosition = "";
	/**
	 * Has no initializer: the no-arg constructor sets it to "", but the cursor constructor never
	 * reads it, so it stays null there.
	 */
	private String note;
	private String sipPhone = "";
	private String nickName = "";
	private String language = "";
	private String chosunText = "";

	private long rowId;
	private long photoTime;
	private int sex;
	private int status;
	private int userOrder;
	private int loginType;
	private boolean hidden = false;
	private boolean favorite;
	private boolean hasNewPhoto = false;
	/**
	 * Built lazily from userKey by getUserKeyInfo and then cached, so a later setUserKey does not
	 * refresh it.
	 */
	private CodeFlags userKeyInfo;
	private KeywordGroup parent;
	public static final Uri rosterUri = Uri
			.parse("content://com.miraria.bravotalk.roster/rosters");

	public RosterUser() {
		super();
		note = "";
		// An in-memory user starts with photoTime -999 and hasNewPhoto true, unlike the field
		// default of false. The cursor constructor takes both from the row instead.
		photoTime = -999;
		hasNewPhoto = true;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setChosunText(String c) {
		chosunText = c;
	}

	public String getChosunText() {
		return chosunText;
	}

	public void setLocalPhone(final String phone) {
		this.localPhone = phone;
	}

	public String getLocalPhone() {
		return localPhone;
	}

	public void setMobilePhone(final String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setFullName(String name) {
		this.fullName = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPosition() {
		return position;
	}

	public void setShortPosition(String shortPosition) {
		this.shortPosition = shortPosition;
	}

	public String getShortPosition() {
		return shortPosition;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserOrder(int userOrder) {
		this.userOrder = userOrder;
	}

	public void setPhotoTime(long photoTime) {
		this.photoTime = photoTime;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public void setSipPhone(final String number) {
		this.sipPhone = number;
	}

	public String getSipPhone() {
		return sipPhone;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public String getKey() {
		// The tree identifies this node by user key, the same value that toString, equals and
		// hashCode use.
		return userKey;
	}

	public String getName(Context context) {
		return resolveDisplayName(context);
	}

	/**
	 * Chooses the position text by the same language rule as resolveDisplayName. For a contact
	 * whose language differs from the device's, it uses shortPosition and falls back to position;
	 * otherwise it uses position and falls back to shortPosition. For example, name "Kim" with
	 * position "Manager" in the same language gives "Kim (Manager)"; with both positions empty,
	 * the result is just "Kim".
	 */
	public String getDisplayName(Context context) {
		String s1;
		// The contact's language is compared case-insensitively with the default locale's language
		// code, and an empty language counts as the device's own.
		if (!TextUtils.isEmpty(language) && !language.equalsIgnoreCase(Locale
				.getDefault().getLanguage())) {
			if (TextUtils.isEmpty(getShortPosition())) {
				s1 = getPosition();
			} else {
				s1 = getShortPosition();
			}
		} else if (TextUtils.isEmpty(getPosition())) {
			s1 = getShortPosition();
		} else {
			s1 = getPosition();
		}

		if (TextUtils.isEmpty(s1)) {
			return resolveDisplayName(context);
		}

		return String.format(Locale.ENGLISH, "%s (%s)",
				resolveDisplayName(context), s1);
	}

	/** The name with the position, as {@link #getDisplayName(Context)}. */
	public String getDisplayLabel(Context context) {
		return getDisplayName(context);
	}

	public String getContactLabel(Context context) {
		return getDisplayName(context);
	}

	/** The name without the position, as {@link #getName(Context)}. */
	public String getPlainName(Context context) {
		return getName(context);
	}

	public boolean isSelf(Context context) {
		return isCurrentUser(context);
	}

	/** Special (system) users are left out of lists and searches. */
	public boolean isExcluded(Context context) {
		return isSpecialUser(context);
	}

	/**
	 * Uses the same test as isExcluded, so both methods always agree.
	 */
	public boolean isBlocked(Context context) {
		return isSpecialUser(context);
	}

	/** The server's NAME attribute: the full name. */
	public void setName(String name) {
		setFullName(name);
	}

	/** The initial-consonant text searched by {@link #matchesSearch(String)}. */
	public void setSearchIndex(String text) {
		setChosunText(text);
	}

	/**
	 * For a contact in another language, shortName is used, or alias if shortName is empty;
	 * otherwise alias is used, or shortName if alias is empty. Either result falls back to
	 * fullName. For example, a contact with language "en" on a "ko" device, shortName "" and alias
	 * "J." gets "J.". If every name field is empty and the key is not the active account's, the
	 * result is empty, or null when the cursor gave NULLs.
	 */
	public String resolveDisplayName(Context context) {
		String s1;

		if (!TextUtils.isEmpty(language) && !language.equalsIgnoreCase(Locale
				.getDefault().getLanguage())) {
			if (TextUtils.isEmpty(shortName)) {
				s1 = alias;
			} else {
				s1 = shortName;
			}
		} else if (TextUtils.isEmpty(alias)) {
			s1 = shortName;
		} else {
			s1 = alias;
		}

		if (TextUtils.isEmpty(s1)) {
			s1 = fullName;
		}

		// Fall back to the logged-in account's name when this entry is the current user
		if (TextUtils.isEmpty(s1)) {
			Account account = AccountStore.findActive(context);
			if (account != null && account.getUserKey().equals(userKey)) {
				s1 = account.getUserName();
			}
		}

		return s1;
	}

	private String userType;

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setPlaceholderText(String text) {
	}

	public void setPlaceholderValue(String text) {
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Lazily creates and reuses one CodeFlags for the current key.
	 */
	public CodeFlags getUserKeyInfo() {
		if (userKeyInfo == null) {
			userKeyInfo = new CodeFlags(userKey);
		}
		return userKeyInfo;
	}

	/**
	 * Any stored status whose PresenceStatus2 value is neither logout nor offline counts as
	 * online, so every other state is treated as present.
	 */
	public boolean isOnline() {
		return com.miraria.globalmessenger.util.PresenceStatus2.fromOrdinal(this
				.getStatus()) != com.miraria.globalmessenger.util.PresenceStatus2.logout
				&& com.miraria.globalmessenger.util.PresenceStatus2.fromOrdinal(this
						.getStatus()) != com.miraria.globalmessenger.util.PresenceStatus2.offline;
	}

	public boolean isCurrentUser(Context context) {
		return isLoggedInUser(context, this.userKey);
	}

	/**
	 * Returns false when no account is active. Otherwise userKey must not be null, since equals is
	 * called on it.
	 */
	public static boolean isLoggedInUser(Context context, String userKey) {
		Account account = AccountStore.findActive(context);
		if (account == null) {
			return false;
		}

		return userKey.equals(account.getUserKey());
	}

	public boolean isSpecialUser(Context context) {
		if (MessengerCenterService.isCustomServer(context)) {
			// On a custom server, the text of the key from index 3 onward is compared with
			// "99999", so "ABC99999" is special. The key must be at least 3 characters long here,
			// or substring throws.
			return "99999".equals(userKey.substring(3));
		}
		return CodeFlags.isSpecialKey(userKey);
	}

	public boolean isStandardLoginType() {
		return loginType == 1 || loginType == 2 || loginType == 3;
	}

	public boolean isLoginTypeFive() {
		return loginType == 5;
	}

	public boolean isFemale() {
		return sex == 2;
	}

	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public String toString() {
		return userKey;
	}

	@Override
	public boolean equals(Object object) {
		// Null or another type is never equal; hashCode below follows the user key.
		if (!(object instanceof RosterUser)) {
			return false;
		}
		RosterUser user = (RosterUser) object;
		// Only the keys are compared, so two entries with the same user key but different names
		// are equal and collide in sets and maps.
		return user.userKey.equals(userKey);
	}

	@Override
	public int hashCode() {
		return userKey == null ? 0 : userKey.hashCode();
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getPhotoTime() {
		return photoTime;
	}

	public boolean hasNewPhoto() {
		return hasNewPhoto;
	}

	public long getRowId() {
		return rowId;
	}

	public KeywordGroup getParent() {
		return parent;
	}

	public void setParent(KeywordGroup parent) {
		this.parent = parent;
	}

	public void setHasNewPhoto(boolean hasNewPhoto) {
		this.hasNewPhoto = hasNewPhoto;
	}

	/**
	 * Every listed column must be present in the cursor's projection. uFav and note are not read,
	 * so favorite stays false and note stays null for users built this way.
	 */
	public RosterUser(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex("u_id"));
		userKey = cursor
				.getString(cursor.getColumnIndex("uUserKey"));
		email = cursor.getString(cursor.getColumnIndex("uEmail"));
		localPhone = cursor.getString(cursor
				.getColumnIndex("uLocalPhone"));
		mobilePhone = cursor.getString(cursor
				.getColumnIndex("uMobilePhone"));
		alias = cursor.getString(cursor.getColumnIndex("uAlias"));
		fullName = cursor
				.getString(cursor.getColumnIndex("uFullName"));
		shortName = cursor.getString(cursor
				.getColumnIndex("uShortName"));
		nickName = cursor
				.getString(cursor.getColumnIndex("uNickName"));
		position = cursor.getString(cursor
				.getColumnIndex("uPosition"));
		shortPosition = cursor.getString(cursor
				.getColumnIndex("uShortPosition"));
		sex = cursor.getInt(cursor.getColumnIndex("uSex"));
		status = cursor.getInt(cursor.getColumnIndex("uStatus"));
		userOrder = cursor.getInt(cursor
				.getColumnIndex("uUserOrder"));
		photoTime = cursor.getLong(cursor
				.getColumnIndex("uPhotoTime"));
		// Only a stored value of exactly 1 counts as a new photo, whereas uHiddenUser below treats
		// any positive value as hidden.
		hasNewPhoto = (cursor
				.getInt(cursor.getColumnIndex("uHasNewPhoto")) == 1);
		loginType = cursor.getInt(cursor
				.getColumnIndex("uLoginType"));
		sipPhone = cursor
				.getString(cursor.getColumnIndex("uSIPPhone"));
		language = cursor.getString(cursor.getColumnIndex("uLanguage"));
		chosunText = cursor.getString(cursor.getColumnIndex("uChosunText"));
		// Any value above zero marks the user hidden, so 0, a negative value, or a NULL read as 0
		// leaves it visible.
		hidden = cursor.getInt(cursor.getColumnIndex("uHiddenUser")) > 0;
	}

	/**
	 * An empty or null keyword matches every user. Fields that are null, as read from the cursor,
	 * do not match.
	 */
	public boolean matchesSearch(String keyword) {

		// Matching is a case-insensitive substring test against alias, email, nickname, local and
		// mobile phone, and full name, and any single hit is enough. For example, keyword "KIM"
		// matches alias "Kimberly". Empty phone and name values are skipped.
		if (keyword != null && !keyword.equals("")) {
			boolean b1 = alias != null && alias.toLowerCase().contains(keyword.toLowerCase());
			boolean b2 = email != null && email.toLowerCase().contains(keyword.toLowerCase());
			boolean b3 = nickName != null && nickName.toLowerCase().contains(keyword.toLowerCase());
			boolean b4 = false;
			boolean b5 = false;
			boolean b6 = false;
			if (localPhone != null && !localPhone.equals("")) {
				b4 = localPhone.toLowerCase().contains(keyword.toLowerCase());
			}
			if (mobilePhone != null && !mobilePhone.equals("")) {
				b5 = mobilePhone.toLowerCase().contains(keyword.toLowerCase());
			}
			if (fullName != null && !fullName.equals("")) {
				b6 = fullName.toLowerCase().contains(keyword.toLowerCase());
			}

			if (b1 || b2 || b3 || b4 || b5 || b6) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Writes favorite as uFav and leaves out rowId, hasNewPhoto, hidden and note, so this map
	 * never sets those columns.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("uUserKey", userKey);
		values.put("uEmail", email);
		values.put("uChosunText", chosunText);
		values.put("uLocalPhone", localPhone);
		values.put("uMobilePhone", mobilePhone);
		values.put("uAlias", alias);
		values.put("uFullName", fullName);
		values.put("uShortName", shortName);
		values.put("uNickName", nickName);
		values.put("uPosition", position);
		values.put("uShortPosition", shortPosition);
		values.put("uSex", sex);
		values.put("uStatus", status);
		values.put("uUserOrder", userOrder);
		values.put("uPhotoTime", photoTime);
		values.put("uLoginType", loginType);
		values.put("uSIPPhone", sipPhone);
		values.put("uFav", favorite);
		values.put("uLanguage", language);
		return values;
	}

}
