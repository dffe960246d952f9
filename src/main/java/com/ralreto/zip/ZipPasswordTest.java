/*
 * Builds a password-set ZIP archive from a folder tree and extracts one into a folder, using this
 * package's ZipOutputStream, ZipEntry and ZipFile with the shared password field. createZipFile
 * normalizes both paths, then addFilesToZip walks the tree recursively. It writes an entry ending
 * in '/' for each folder and hands each file to writeZipEntry, which copies it in 2048-byte
 * chunks. unzip resolves each entry under the target folder, rejects any entry that would land
 * outside it, and creates the folders and files.
 */
package com.ralreto.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Password 걸린 ZIP 만들기 테스트 클래스
 *
 */
public class ZipPasswordTest {
    String password = "\u007f";

    /**
     * Zips one folder and then extracts the same archive into another folder, both using the
     * shared password.
     */
    public static void main(String args[]) throws Exception {
        ZipPasswordTest zipTest = new ZipPasswordTest();
        zipTest.createZipFile("C:/stest", "c:/PWed한글.zip");
        zipTest.unzip("c:/ziptest", "c:/PWed한글.zip");
    }

    /**
     * Writes two text entries through a PrintWriter in euc-kr layered over the zip stream; the
     * second entry's name puts it in a sub-folder inside the archive.
     */
    public void test() throws Exception {
        ZipOutputStream out = null;
        PrintWriter fw = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(new File("c:/PWed한글.zip")));
            fw = new PrintWriter(new OutputStreamWriter(out, "euc-kr"));
            out.setPassword(password.getBytes());
            out.putNextEntry(new ZipEntry("한글1.txt"));
            fw.println("안녕하세요? 반갑습니다.");
            fw.println("이 파일은 비밀번호가 들어간 ZIP 파일 만들기 테스트용입니다.");
            // The writer buffers text, so it is flushed before closeEntry to keep each line in the
            // entry it belongs to.
            fw.flush();

            out.closeEntry();
            out.putNextEntry(new ZipEntry("한글폴더/한글2.txt"));
            fw.println("안녕하세요? 반갑습니다.");
            fw.println("이 파일은 비밀번호가 들어간 ZIP 파일 만들기 테스트용입니다.");
            fw.println("Zip 파일 내 하위 디렉토리에 생기는 파일입니다.");
            fw.flush();
            out.closeEntry();

            out.close();
            fw.close();

            System.out.println("비밀번호가 걸린 Zip 파일 생성 완료!");

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Errors are caught and printed rather than thrown, and the elapsed whole seconds are printed
     * in every case.
     */
    public void createZipFile(String sourcePath, String destination) {
        long start = System.currentTimeMillis();
        sourcePath = normalizePath(sourcePath);
        destination = normalizePath(destination);
        try {
            ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));
            outputStream.setPassword(password.getBytes());
            if (sourcePath == null) {
                throw new NullPointerException();
            }

            File sourceFile = new File(sourcePath);
            // A source that is not a folder is only reported; it is still added below as a single
            // file entry.
            if (!sourceFile.isDirectory()) {
                System.out.println("file path is not directory");
            }

            // Entry names are cut from absolute paths after this index, so they begin with the
            // source folder's own name. For example, "C:/stest" gives 2, and a file under it is
            // named "stest/...".
            int baseIndex = sourcePath.lastIndexOf("/");
            addFilesToZip(outputStream, new File[]{sourceFile}, baseIndex);

            outputStream.close();

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            long end = System.currentTimeMillis();
            System.out.println("end - start = " + (end - start) / 1000 + "sec");
        }
    }

    private void addFilesToZip(ZipOutputStream zipOut, File[] sourceFiles, int baseIndex) throws FileNotFoundException, IOException {
        int fileCount = 0;
        for (int fileIndex = 0; fileIndex < sourceFiles.length; fileIndex++) {
            if (sourceFiles[fileIndex].isDirectory()) {
                String dirName = sourceFiles[fileIndex].getAbsolutePath().substring(baseIndex + 1);
                // The name ends in '/' as ZIP folder entries do, and the entry is closed at once
                // since it carries no data.
                ZipEntry zipEntry = new ZipEntry(dirName + "/");
                zipOut.putNextEntry(zipEntry);
                zipOut.closeEntry();

                // The recursion keeps the same baseIndex, so nested names hold the full path below
                // the source's parent.
                addFilesToZip(zipOut, sourceFiles[fileIndex].listFiles(), baseIndex);
            } else {

                String fileName = sourceFiles[fileIndex].getAbsolutePath().substring(baseIndex + 1);

                writeZipEntry(fileName, new FileInputStream(sourceFiles[fileIndex]), zipOut);

                fileCount++;
            }
        }
    }

    /**
     * Copies the stream into a new entry and closes the input afterwards; the loop ends on a read
     * result of 0 or -1.
     */
    private void writeZipEntry(String fileName, FileInputStream input, ZipOutputStream zipOut) throws FileNotFoundException, IOException {
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);

        int numBytes = 0;
        byte[] buf = new byte[2048];
        while ((numBytes = input.read(buf)) > 0) {
            zipOut.write(buf, 0, numBytes);
        }

        zipOut.closeEntry();

        input.close();
    }

    /**
     * Keeps the first character as it is, then rebuilds the rest from the pieces between '/' or
     * '\' separators. Joining with '/' collapses repeated separators and drops the trailing one.
     * For example, "c:\\ziptest\\" becomes "c:/ziptest", and a lone "/" becomes empty. An empty
     * path throws StringIndexOutOfBoundsException.
     */
    private String normalizePath(String path) {
        StringBuffer path2 = new StringBuffer(path.substring(0, 1));
        StringTokenizer token = new StringTokenizer(path.substring(1, path.length()), "/\\");
        while (token.hasMoreTokens()) {
            path2.append(token.nextToken() + "/");
        }
        if (path2.charAt(path2.length() - 1) == '/') {
            int j = path2.length();
            path2.replace(j - 1, j, "");
        }

        return path2.toString();
    }

    public void unzip(String foldername, String filename) throws IOException {
        String new_filename;
        String new_foldername;

        new_filename = normalizePath(filename);
        new_foldername = normalizePath(foldername);
        long start = System.currentTimeMillis();

        byte[] buf = new byte[2048];
        String newPath = null;

        String basePath = new File(new_foldername).getCanonicalPath();
        // The prefix ends with the separator, so a sibling such as "ziptest2" does not pass the
        // startsWith check meant for "ziptest".
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        ZipFile zipFile = new ZipFile(new File(new_filename));
        zipFile.setPassword(password.getBytes());
        Iterator iterator = zipFile.getEntriesIterator();
        while (iterator.hasNext()) {
            ZipEntry curEnum = (ZipEntry) iterator.next();

            String name = curEnum.getName();
            newPath = new_foldername + "/" + name;
            newPath = normalizePath(newPath);
            File newFile = new File(newPath);
            String canonicalPath = newFile.getCanonicalPath();
            // An entry whose canonical path leaves the target folder, for example through ".."
            // parts, closes the archive and stops the whole extraction.
            if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePrefix)) {
                zipFile.close();
                throw new IOException("Entry is outside of the target dir: " + name);
            }
            if (curEnum.isDirectory()) {
                // Parent folders of file entries are created below, so a file entry may come before
                // its directory entry or have none at all.
                newFile.mkdirs();
            } else { // zip entry가 파일인 경우 압축을 푼 파일을 생성한다.

                // Parent folders are made here because an entry's folder entry may come later or
                // not exist.
                if (newFile.getParentFile() != null) newFile.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(curEnum);
                FileOutputStream out = new FileOutputStream(newFile);

                int leng;
                while ((leng = in.read(buf)) != -1) {
                    out.write(buf, 0, leng);
                }
                out.flush();

                if (out != null)
                    out.close();
            }
        }
        zipFile.close();

        long elapsed = System.currentTimeMillis() - start;
        System.out.println("Unzipe Time Check :: >> " + elapsed / 1000 + "." + elapsed % 1000 + " sec. elapsed...");

    }
}
