package oz.udl;

/**
 * What a user-defined logger is told of a file data source, after the file was read.
 */
public interface OZFileStoreLogTarget extends OZUserDefinedLogTarget {

	String getFilePath();

	long getFileAccessTime();

	String getFileAccessState();
}
