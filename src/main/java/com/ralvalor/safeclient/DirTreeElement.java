/*
 * Holds one node of a tree as plain data: an id, a title, the id of its parent, its depth level,
 * flags for whether it has a parent or children, and whether it is expanded. Nodes refer to their
 * parent by id string, not by reference.
 */
package com.ralvalor.safeclient;

public class DirTreeElement {
    private   String mId;
    private   String mTitle;
    private   boolean mHasParent;
    private   boolean mHasChild;
    /**
     * Holds the parent's id string, not a node object, so finding the parent means matching it
     * against another element's mId.
     */
    private   String  mParent;
    private   int     mLevel;
    /**
     * Neither constructor sets this, so every new element starts collapsed (false) until
     * setExpanded is called.
     */
    private   boolean expanded;
    
    /**
     * Leaves both strings null, both flags false and the level 0 until the setters fill them in.
     */
    public DirTreeElement(){
    }
    public DirTreeElement(String mId,String mTitle, boolean mHasParent,
            boolean mHasChild, String mParent,int mLevel) {
        super();
        this.mId = mId;
        this.mTitle = mTitle;
        this.mHasParent = mHasParent;
        this.mHasChild = mHasChild;
        this.mParent = mParent;
        this.mLevel=mLevel;
    }
    
    public String getmId() {
        return mId;
    }
    public void setmId(String mId) {
        this.mId = mId;
    }
    public String getmTitle() {
        return mTitle;
    }
    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }
    public boolean ismHasParent() {
        return mHasParent;
    }
    public void setmHasParent(boolean mHasParent) {
        this.mHasParent = mHasParent;
    }
    public boolean ismHasChild() {
        return mHasChild;
    }
    public void setmHasChild(boolean mHasChild) {
        this.mHasChild = mHasChild;
    }
    public String getmParent() {
        return mParent;
    }
    public void setmParent(String mParent) {
        this.mParent = mParent;
    }
    public int getmLevel() {
        return mLevel;
    }
    public void setmLevel(int mLevel) {
        this.mLevel = mLevel;
    }
    
    public boolean isExpanded() {
        return expanded;
    }
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
 
}
