/*
 * Wraps a log4j Category chosen by name, where 'root' means the root category. Log calls pass
 * straight through, except that calls carrying a throwable that implements NoLoggable are dropped
 * entirely. Appenders are attached by unwrapping an OZAppender into its log4j appender, and level
 * names are converted through Priority.toPriority.
 */
package com.ralreto.log4oz;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;

public class OZCategory implements ICategory {
	private Category category = null;

	public OZCategory( String _category ) {

		// equalsIgnoreCase makes 'ROOT' and 'Root' select the root too, and a null name throws
		// NullPointerException.
		if( _category.equalsIgnoreCase( "root" ) ) {
			category = Category.getRoot();
		} else {
			category = Category.getInstance( _category );
		}
	}

	public Category getCategory() {
		return category;
	}

	public void fatal( Object message ) {
		category.fatal( message );
	}

	public void fatal( Object message, Throwable t ) {
		// Here and in the other two-argument log calls, the whole event, message included, is
		// skipped when the throwable implements NoLoggable. A null throwable passes the check and
		// is logged.
		if( !( t instanceof NoLoggable ) ) {
			category.fatal( message, t );
		}
	}

	public void error( Object message ) {
		category.error( message );
	}

	public void error( Object message, Throwable t ) {
		if( !( t instanceof NoLoggable ) ) {
			category.error( message, t );
		}
	}

	public void warn( Object message ) {
		category.warn( message );
	}

	public void warn( Object message, Throwable t ) {
		if( !( t instanceof NoLoggable ) ) {
			category.warn( message, t );
		}
	}

	public void info( Object message ) {
		category.info( message );
	}

	public void info( Object message, Throwable t ) {
		if( !( t instanceof NoLoggable ) ) {
			category.info( message, t );
		}
	}

	public void debug( Object message ) {
		category.debug( message );
	}

	public void debug( Object message, Throwable t ) {
		if( !( t instanceof NoLoggable ) ) {
			category.debug( message, t );
		}
	}

	public boolean isDebugEnabled() {
		return category.isDebugEnabled();
	}

	public void setPriority( String _priority ) {
		// Priority.toPriority falls back to DEBUG for a name it does not know.
		category.setPriority( Priority.toPriority( _priority ) );
	}

	public void addAppender( OZAppenderSuper appender ) {
		category.addAppender( ( ( OZAppender )appender ).createAppender() );
	}

	public void setAdditivity( boolean boo ) {
		category.setAdditivity( boo );
	}

	/**
	 * Collects at most one file name, because the loop stops at the first daily-rolling or
	 * size-rolling file appender. A category with neither yields an empty enumeration.
	 */
	public Enumeration getAllAppenders() {

		Vector filename = new Vector();
		for( Enumeration e = category.getAllAppenders(); e.hasMoreElements(); ) {

			Appender o = ( Appender )e.nextElement();
			if( o instanceof DailyRollingFileAppender ) {
				filename.add( ( ( DailyRollingFileAppender )o ).getFile() );
				break;
			} else if( o instanceof RollingFileAppender ) {
				filename.add( ( ( RollingFileAppender )o ).getFile() );
				break;
			}
		}
		return filename.elements();
	}

	public void removeAllAppenders() {
		category.removeAllAppenders();
	}

	public void release() {
	}

	public double getVersion() {

		return 1.2;
	}
}
