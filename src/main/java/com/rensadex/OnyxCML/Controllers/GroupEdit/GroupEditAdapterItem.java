/*
 * One device row in the group edit list: its name, dsn, key and a checked flag that can be
 * toggled.
 */
package com.rensadex.OnyxCML.Controllers.GroupEdit;

public class GroupEditAdapterItem {

    String name;
    String dsn;
    Number key;
    boolean isSelected;

    public GroupEditAdapterItem(String n, String d, Number k, boolean s) {
        name = n;
        dsn = d;
        key = k;
        isSelected = s;
    }

}
