/*
 * Device entry as listed inside a group response; Serializable so an AylaGroup holding these in
 * devices can be Java-serialized.
 */
package com.mitenia.aaml;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AylaGroupDevice implements Serializable {

    @Expose
    public Integer key;
    @Expose
    public String oem_model;
    @Expose
    public String product_name;
    @Expose
    public String product_class;
    @Expose
    public String dsn;
    @Expose
    public String connection_status;


}
