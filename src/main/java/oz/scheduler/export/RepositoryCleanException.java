/*
 * Checked exception that carries only a message. The repository cleaning methods declare it.
 */
package oz.scheduler.export;

public class RepositoryCleanException extends Exception {
	public RepositoryCleanException(String s) {
		super(s) ;
	}
}
