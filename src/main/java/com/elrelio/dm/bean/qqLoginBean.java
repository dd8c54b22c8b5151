/*
 * Only access_token is mapped; any other response fields are left unread.
 */
package com.elrelio.dm.bean;

/**
 * The QQ login response, as Gson reads it.
 */
public class qqLoginBean {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
