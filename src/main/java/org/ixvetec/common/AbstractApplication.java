/*
 * Declares the per-app settings that shared code reads from the Application object, such as the
 * URL prefix that network requests are built on.
 */
package org.ixvetec.common;

import android.app.Application;

public abstract class AbstractApplication extends Application {
	abstract public String getURLPrefix();
	abstract public String getAdURL();
	abstract public String getAppID();
	abstract public String getBundleID();
	abstract public Class getMainActivityClass();
	abstract public Class getRegisterActivityClass();
	abstract public boolean isEnableGA();
}
