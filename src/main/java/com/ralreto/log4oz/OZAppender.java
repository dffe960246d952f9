/*
 * Abstract base whose subclasses build a log4j Appender through createAppender.
 */
package com.ralreto.log4oz;

import org.apache.log4j.Appender;

abstract public class OZAppender extends OZAppenderSuper {

    abstract public Appender createAppender();
}
