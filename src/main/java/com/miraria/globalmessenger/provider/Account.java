/*
 * Account model backed by the accounts content provider, with static helpers that turn Account
 * objects into rows and rows back into objects. insertAccount and updateAccount write the same
 * seven columns and pass the password through AES.encrypt; fromCursor reverses this with
 * AES.decrypt and fills the fields that have no setters (id, active). The active column holds 1
 * for active and 2 for inactive. queryActiveAccounts selects only rows holding 1, so an account
 * needs setActive before it is saved if that query is to find it. The query helpers return raw
 * cursors, which the caller reads with fromCursor and then closes.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.encryptutils.aes.AES;

public class Account {
	public static final Uri accountsUri = Uri.parse("content://com.miraria.bravotalk.accounts/accounts");
	public static final Uri serversUri = Uri.parse("content://com.miraria.bravotalk.accounts/servers");
	private int sid;
	private String userName;
	private String password;
	private String displayName;
	private boolean selected;
	private String userKey;
	/**
	 * Holds 1 after setActive and 2 after setInactive or construction; the value goes to and comes
	 * from the aActive column unchanged.
	 */
	private int active;
	private String sipNumber;
	private String sipPassword;
	/**
	 * Row id from the aID column; only fromCursor sets it, so an Account built with the
	 * constructor reports 0.
	 */
	private long id;

	/**
	 * Every new account starts inactive (2) with an empty SIP number and SIP password, so
	 * insertAccount writes empty strings rather than nulls for those columns.
	 */
	public Account(String userName, String password, String userKey, int sid) {
		this.sid = sid;
		this.userName = userName;
		this.password = password;
		sipNumber = "";
		sipPassword = "";
		this.userKey = userKey;
		active = 2;
	}

	public long getId() {
		return id;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setInactive() {
		active = 2;
	}

	public String getUserName() {
		return userName;
	}

	public int getSid() {
		return sid;
	}

	public String getSipPassword() {
		return sipPassword;
	}

	public void setSipNumber(String sipNumber) {
		this.sipNumber = sipNumber;
	}

	public void setActive() {
		active = 1;
	}

	public String getSipNumber() {
		return sipNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
	}

	public int getActive() {
		return active;
	}

	/**
	 * Builds the target URI by appending the user name to accountsUri, and also limits the update
	 * to rows whose aSID equals this account's sid. The password is encrypted again on each call,
	 * so the object must hold the plain text, which is what fromCursor leaves in it.
	 */
	public static void updateAccount(Context context, Account account) {
		Uri uri = Uri.withAppendedPath(accountsUri, account.getUserName());
		ContentValues values = new ContentValues();
		values.put("aSID", account.getSid());
		values.put("aUserName", account.getUserName());
		values.put("aPassword", AES.encrypt(account.getPassword()));
		values.put("aUserKey", account.getUserKey());
		values.put("aActive", account.getActive());
		values.put("aSipNumber", account.getSipNumber());
		values.put("aSipPassword", account.getSipPassword());
		context.getContentResolver().update(uri, values, "aSID= ?", new String[] {account.getSid() + ""});
	}

	public static Account fromCursor(Cursor cursor) {
		int serverId = cursor.getInt(cursor.getColumnIndex("aSID"));
		String userName = cursor.getString(cursor.getColumnIndex("aUserName"));
		String password = AES.decrypt(cursor.getString(cursor.getColumnIndex("aPassword")));

		// Fall back to the stored value when it cannot be decrypted
		if (TextUtils.isEmpty(password))
			password = cursor.getString(cursor.getColumnIndex("aPassword"));

		String userKey = cursor.getString(cursor.getColumnIndex("aUserKey"));
		int active = cursor.getInt(cursor.getColumnIndex("aActive"));
		long columnId = cursor.getLong(cursor.getColumnIndex("aID"));
		String sipNunber = cursor.getString(cursor.getColumnIndex("aSipNumber"));
		String sipPassword = cursor.getString(cursor.getColumnIndex("aSipPassword"));
		// The constructor resets active to 2 and the SIP fields to empty, so the stored values are
		// assigned after it; assigning them before it would lose them.
		Account account = new Account(userName, password, userKey, serverId);
		account.sipNumber = sipNunber;
		account.sipPassword = sipPassword;
		account.active = active;
		account.id = columnId;
		return account;
	}

	public static Cursor queryActiveAccounts(Context context, int sid) {
		// Selection arguments are strings, so sid 3 becomes "3" and the active column is matched
		// against "1".
		return context.getContentResolver().query(accountsUri, null, "aSID= ? AND aActive= ?", new String[] {sid + "", "1"}, null);
	}

	public static Cursor queryAccountByName(Context context, int sid, String userName) {
		return context.getContentResolver().query(accountsUri, null, "aSID= ? AND aUserName= ?", new String[] {sid + "", userName}, null);
	}

	/**
	 * Returns the URI of the new row from the resolver. The id field of the passed account is not
	 * updated, so reading the row back through fromCursor is the way to learn its aID.
	 */
	public static Uri insertAccount(Context context, Account account) {
		ContentValues values = new ContentValues();
		values.put("aSID", account.getSid());
		values.put("aUserName", account.getUserName());
		values.put("aPassword", AES.encrypt(account.getPassword()));
		values.put("aUserKey", account.getUserKey());
		values.put("aActive", account.getActive());
		values.put("aSipNumber", account.getSipNumber());
		values.put("aSipPassword", account.getSipPassword());
		return context.getContentResolver().insert(accountsUri, values);
	}

	public static Cursor queryServersByHost(Context context, String hostName) {
		return context.getContentResolver().query(serversUri, null, "sHostName= ?", new String[] {hostName}, null);
	}
}
