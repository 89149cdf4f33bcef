/*
 * Supplies the shared application base with this app's identifiers, ad and API URL settings and
 * analytics flag, all read from Define's static fields, plus the registration and main activity
 * classes.
 */
package com.quarodex.mytreat;

import org.ixvetec.common.AbstractApplication;

public final class Application extends AbstractApplication {

    @Override
    public String getAppID() {
        return Define.APP_ID;
    }

    @Override
    public String getBundleID() {
        return Define.BUNDLE_ID;
    }

    @Override
    public String getAdURL() {
        return Define.ADURL;
    }

    @Override
    public String getURLPrefix() {
        return Define.URLPREFIX;
    }

    @Override
    public Class getRegisterActivityClass() {
        return RegisterActivity.class;
    }

    @Override
    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public boolean isEnableGA() {
        return Define.ENABLE_GA;
    }

}
