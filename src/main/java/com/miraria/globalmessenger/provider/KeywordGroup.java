/*
 * Models one group in a tree of groups and roster users, filled either from a database Cursor row
 * or through setters and written back with toContentValues. The children Vector holds nested
 * KeywordGroup and RosterUser objects. The search and collect methods walk it depth first. The
 * collect methods enter a subgroup only when its itemCount is above zero, while containsKeyword
 * visits every subgroup. User keys are kept unique by checking the output list before adding, and
 * the display name is chosen among alias, short name and full name by the group's language.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import com.miraria.core.widget.treeview.TreeNode;

public class KeywordGroup extends TreeNode {
	private String primaryKey = "";
	private String key = "";
	/**
	 * Unlike the other text fields, alias starts as null, so the name and search code test it for
	 * null or emptiness before use.
	 */
	private String alias;
	private String shortName = "";
	private String fullName = "";
	private String header = "";
	private int type = 0;
	private String language = "";
	private int level;
	private int itemCount;
	
	private boolean favourite;
	
	/**
	 * Must be set through setChildren before any search or collect method runs, since they call
	 * children.size() directly. Any element that is not a KeywordGroup is cast to RosterUser.
	 */
	private Vector children;
	private KeywordGroup parent;

	/**
	 * Reads each listed column by name. Favourite, level, item count, parent and children are not
	 * read here and keep their defaults until set.
	 */
	public KeywordGroup(Cursor cr) {
		long id = cr.getLong(cr.getColumnIndex("gID"));
		primaryKey = cr.getString(cr.getColumnIndex("gPKey"));
		key = cr.getString(cr.getColumnIndex("gKey"));
		alias = cr.getString(cr.getColumnIndex("gAlias"));
		shortName = cr.getString(cr.getColumnIndex("gShortName"));
		fullName = cr.getString(cr.getColumnIndex("gFullName"));
		header = cr.getString(cr.getColumnIndex("gHeader"));
		type = cr.getInt(cr.getColumnIndex("gType"));
		language = cr.getString(cr.getColumnIndex("gLanguage"));
	}
	
	public KeywordGroup() {
		
	}
	
	/**
	 * Writes favourite as the gFav column. Level, item count and tree links are not written.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("gPKey", primaryKey);
		cv.put("gKey", key);
		cv.put("gAlias", alias);
		cv.put("gShortName", shortName);
		cv.put("gFullName", fullName);
		cv.put("gHeader", header);
		cv.put("gType", type);
		cv.put("gFav", favourite);
		cv.put("gLanguage", language);
		return cv;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public int getLevel() {
		return level;
	}

	public int getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}
	
	public void setPrimaryKey(String key) {
		this.primaryKey = key;
	}

	public void setShortName(String sname) {
		this.shortName = sname;
	}

	/**
	 * Also true when key is null, so a group built with setKey(null) counts as the favourite
	 * group.
	 */
	public boolean isFavouriteGroup() {
		return (key == null || key.equals("favourite_group_key"));
	}
	public void setParent(KeywordGroup parent) {
		this.parent = parent;
	}

	public KeywordGroup getParent() {
		return parent;
	}
	public int getItemCount() {
		return itemCount;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public Vector getChildren() {
		return children;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setFavourite(boolean isFavourite) {
		this.favourite = isFavourite;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	@Override
	public boolean isFolder() {
		return true;
	}
	public String getDisplayName() {
		return getLocalizedName();
	}
	/**
	 * Returns true as soon as a subgroup's alias contains the keyword ignoring case, or a
	 * non-hidden user matches it. Nested groups are searched to any depth.
	 */
	public boolean containsKeyword(Context ctx, String keyword) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof KeywordGroup) {
				KeywordGroup g = (KeywordGroup) children.get(i);
				if (g.alias != null && g.alias.toLowerCase().contains(keyword.toLowerCase())) {
					return true;
				}
				if (g.containsKeyword(ctx, keyword)) {
					return true;
				}
			} else {
				RosterUser u = (RosterUser) children.get(i);
				if (!u.isHidden() && u.matchesSearch(keyword)) {
					return true;
				}
			}
		}
		return false;
	}
	public void collectMatchingNames(Context ctx, ArrayList<String> outIds, ArrayList<String> outNames, String keyword) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof RosterUser) {
				RosterUser u = (RosterUser) children.get(i);
				// An empty or null keyword accepts every user except the current one. outIds and
				// outNames grow together, so index i in one list pairs with index i in the other.
				if (!u.isCurrentUser(ctx) && (TextUtils.isEmpty(keyword) || (!TextUtils.isEmpty(keyword) && u.matchesSearch(keyword)))) {
					if (!outIds.contains(u.getUserKey())) {
						outIds.add(u.getUserKey());
						outNames.add(u.getDisplayName(ctx));
					}
				}
			} else {
				KeywordGroup g = (KeywordGroup) children.get(i);
				// A subgroup whose itemCount was never set stays at 0 and is skipped along with
				// all its users.
				if (g.getItemCount() > 0) {
					g.collectMatchingNames(ctx, outIds, outNames, keyword);
				}
			}
		}
	}
	/**
	 * Same walk as collectMatchingNames, but keeps only users that are online.
	 */
	public void collectVisibleNames(Context ctx, ArrayList<String> outIds, ArrayList<String> outNames, String keyword) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof RosterUser) {
				RosterUser u = (RosterUser) children.get(i);
				if (!u.isCurrentUser(ctx) && u.isOnline() && (TextUtils.isEmpty(keyword) || (
						!TextUtils.isEmpty(keyword) && u.matchesSearch(keyword)))) {
					if (!outIds.contains(u.getUserKey())) {
						outIds.add(u.getUserKey());
						outNames.add(u.getDisplayName(ctx));
					}
				}
			} else {
				KeywordGroup g = (KeywordGroup) children.get(i);
				if (g.getItemCount() > 0) {
					g.collectVisibleNames(ctx, outIds, outNames, keyword);
				}
			}
		}
	}
	/**
	 * Gathers every user key under this group, with no current-user or keyword filter.
	 */
	public void collectIds(ArrayList<String> ids) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof RosterUser) {
				RosterUser u = (RosterUser) children.get(i);
				if (!ids.contains(u.getUserKey())) {
					ids.add(u.getUserKey());
				}
			} else {
				KeywordGroup g = (KeywordGroup) children.get(i);
				if (g.getItemCount() > 0) {
					g.collectIds(ids);
				}
			}
		}
	}
	/**
	 * Adds only keys, no names, and follows the same empty-keyword and itemCount rules as the
	 * other collectors.
	 */
	public void collectFavouriteIds(Context ctx, ArrayList<String> outIds, String keyword, boolean visibleOnly) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof RosterUser) {
				RosterUser u = (RosterUser) children.get(i);
				// Keeps only users marked favourite; when visibleOnly is
				// true they must also be online.
				if (!u.isCurrentUser(ctx) && u.isFavorite() && (!visibleOnly || (visibleOnly && u.isOnline())) && (TextUtils.isEmpty(keyword) || (
						!TextUtils.isEmpty(keyword) && u.matchesSearch(keyword)))) {
					if (!outIds.contains(u.getUserKey())) {
						outIds.add(u.getUserKey());
					}
				}
			} else {
				KeywordGroup g = (KeywordGroup) children.get(i);
				if (g.getItemCount() > 0) {
					g.collectFavouriteIds(ctx, outIds, keyword, visibleOnly);
				}
			}
		}
	}
	/**
	 * Joins primary key, key and favourite flag with underscores, with a null primary key becoming
	 * empty. For example, primary key "p", key "k" and favourite false give "p_k_false_". A null
	 * key appears as "null".
	 */
	public String getUniqueKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(primaryKey == null ? "" : primaryKey).append("_").append(key)
			.append("_").append(favourite).append("_");
		return sb.toString();
	}
	/**
	 * When the language is empty or equals the device locale's language, the alias comes first,
	 * then short name, then full name. For example, language "de" on a German device returns the
	 * alias when it is set.
	 */
	public String getLocalizedName() {
		if (TextUtils.isEmpty(language) || language.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
			return !TextUtils.isEmpty(alias) ? alias : (!TextUtils.isEmpty(shortName) ? shortName : fullName);
		}
		// For any other language the short name comes first, then alias, then full name.
		return !TextUtils.isEmpty(shortName) ? shortName : (!TextUtils.isEmpty(alias) ? alias : fullName);
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public void setChildren(Vector children) {
		this.children = children;
	}
	public void setType(int i) {
		this.type = i;
	}
}
