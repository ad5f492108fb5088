/*
 * Holds an app access-control type plus the rule list itself, which getRuleList hands out for
 * callers to modify; aclType starts at 0, so a new list is a blacklist until setAclType changes
 * it.
 */
package com.ralvalor.sslvpn;

import java.util.ArrayList;

public class AppAclList {
	private int aclType;
	public int getAclType() {
		return aclType;
	}

	public void setAclType(int aclType) {
		this.aclType = aclType;
	}
	
	private ArrayList<AppAclRule> ruleList = new ArrayList<AppAclRule>();
	
	public ArrayList<AppAclRule> getRuleList() {
		return ruleList;
	}

	public AppAclList(){
	}
	
	public boolean isBlackList(){
		return aclType==0;
	}
}
