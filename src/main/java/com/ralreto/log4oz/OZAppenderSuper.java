/*
 * Abstract configuration calls shared by the appender wrappers that categories accept.
 */
package com.ralreto.log4oz;

public abstract class OZAppenderSuper {

    public abstract void setName(String name);

    public abstract void setLayout(String layoutPattern);

    public abstract void activateOptions();

	public abstract void setThreshold(String threshold);
}
