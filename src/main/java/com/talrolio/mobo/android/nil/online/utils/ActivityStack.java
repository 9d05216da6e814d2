/*
 * Keeps a separate stack of activity entries for each tab, and sends every push, peek and pop to
 * the tab that baseTab selects. Each entry is a map whose "activity" key holds the Activity.
 */
package com.talrolio.mobo.android.nil.online.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityStack {


    private int totalTabCount = 0;
    /**
     * One list per tab, all created in the constructor; the last element of a list is its top.
     */
    private List<List<HashMap<String, Object>>> totalList;

    private int baseTab;

    public ActivityStack(int tabCount) {
        this.totalTabCount = tabCount;
        totalList = new ArrayList<List<HashMap<String, Object>>>();
        for (int i = 0; i < totalTabCount; i++) {
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            totalList.add(list);
        }
        baseTab = 0;

    }


    public Activity getCurrentActivity() {
        HashMap<String, Object> top = getTopActivityAt(baseTab);
        return top == null ? null : (Activity) top.get("activity");
    }

    public int getBaseTab() {
        return baseTab;
    }

    /**
     * There is no range check here: a tab outside 0 to tabCount - 1 makes the next list lookup
     * throw IndexOutOfBoundsException.
     */
    public void setBaseTab(int baseTab) {
        this.baseTab = baseTab;
    }

    public HashMap<String, Object> getBackActivity() {
        List<HashMap<String, Object>> list = totalList.get(baseTab);
        int depth = list.size();
        HashMap<String, Object> top = null;
        // With one or no entries nothing is removed and null is returned, so a tab's root entry is
        // never popped; with three entries the third is dropped and the second returned.
        if (depth > 1) {
            list.remove(depth - 1);
            top = list.get(list.size() - 1);
        }

        return top;
    }

    public HashMap<String, Object> getTopActivityAt(int index) {
        List<HashMap<String, Object>> list = totalList.get(baseTab);
        int depth = list.size();
        if (depth == 0) {
            return null;
        }
        return list.get(depth - 1);
    }

    public void addActivity(HashMap<String, Object> activity) {

        List<HashMap<String, Object>> list = totalList.get(baseTab);
        list.add(activity);


    }


}
