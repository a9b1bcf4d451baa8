/*
 * Holds a user's branch and manager department settings along with their own department list.
 */
package com.miraria.globalmessenger.client.talk;

import android.text.TextUtils;

import java.util.Vector;

public final class BranchDeptConfig {
	private String branchDept;
	private String managerDept;
	private Vector<String> myDeptList;

	public BranchDeptConfig(String branchDept, String managerDept, Vector<String> myDeptList) {
    	this.branchDept = branchDept;
    	this.managerDept = managerDept;
    	this.myDeptList = myDeptList;
    }
	
	public String getBranchDept() {
		return branchDept;
	}

	public String getManagerDept() {
		return managerDept;
	}

	public Vector<String> getMyDeptList() {
		return myDeptList;
	}
	
	/**
	 * Returns true only when branchDept is non-empty and equals an entry in myDeptList; for
	 * example, "D1" with the list [D2, D1] gives true.
	 */
	public boolean hasBranchDeptShowOnly() {
		if (branchDept == null || TextUtils.isEmpty(branchDept) || myDeptList == null) {
			return false;
		} else {
			for (String dept : myDeptList) {
				if (dept.equals(branchDept)) return true;
			}
		}
		return false; 
	}
}
