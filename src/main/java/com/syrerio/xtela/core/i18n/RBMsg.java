package com.syrerio.xtela.core.i18n;

/**
 * A message named by its key, the resource bundle that holds it and its
 * parameters; the receiver formats it.  It travels over SOAP as a bean.
 */
public class RBMsg {

    private String key;
    private String bundle;
    private Object[] params;

    public RBMsg() {
    }

    public RBMsg(String key, String bundle) {
        this(key, bundle, null);
    }

    public RBMsg(String key, String bundle, java.io.Serializable[] params) {
        this.key = key;
        this.bundle = bundle;
        this.params = params;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public String toString() {
        return bundle + "#" + key + (params == null ? "" : java.util.Arrays.asList(params).toString());
    }
}
