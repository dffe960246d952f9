/*
 * Client calls that send the scheduler file and directory requests typed with the constants
 * lacking the PROGRAM part: GET_FILELIST, REMOVE_DIRECTORY, CREAT_DIRECTORY, GET_FILE and
 * REMOVE_FILE. The five methods follow ExternalAPI's pattern one for one, but there is no
 * file-write call here. Each call connects through the held SCHDTCPChannel, sends one request,
 * waits for one reply and closes the socket in finally, so nothing carries over between calls. A
 * main method runs a single file fetch as a manual check.
 */
package oz.scheduler.cp.client;

import java.net.Socket;

import oz.framework.scheduler.SchedulerInfo;
import oz.scheduler.FileInfo;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.cp.message.OZSCHDRequestCreate;
import oz.scheduler.cp.message.OZSCHDRequestFile;
import oz.scheduler.cp.message.OZSCHDRequestFileInfo;
import oz.scheduler.cp.message.OZSCHDRequestRemove;
import oz.scheduler.cp.message.OZSCHDResponseCreate;
import oz.scheduler.cp.message.OZSCHDResponseFile;
import oz.scheduler.cp.message.OZSCHDResponseFileInfo;
import oz.scheduler.cp.message.OZSCHDResponseRemove;

public class PublishAPI {

    private SCHDTCPChannel channel;

    public PublishAPI(String host, int port) {
        this.channel = new SCHDTCPChannel(new SchedulerInfo(host, port, ""));
    }


    /**
     * Kept by reference, so the channel's load updates after each reply of version 6552 or later
     * show up in this caller-owned object.
     */
    public PublishAPI(SchedulerInfo schedulerInfo) {
        this.channel = new SCHDTCPChannel(schedulerInfo);
    }

    /**
     * 문서영역의 파일 정보를 조회
     * @param serverInfo 서버정보
     * @param directory 조회할 디렉토리 위치
     * @return FileInfo Array
     * @throws SchedulerException
     */
    public FileInfo[] getFileList(ServerInfo serverInfo, String directory) throws SchedulerException {
        // If connecting fails the exception leaves before the try, so the finally block only runs
        // once a socket exists.
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestFileInfo request = new OZSCHDRequestFileInfo();
            request.setType(IMessageConst.GET_FILELIST);
            request.setServerInfo(serverInfo);
            request.setDirectory(directory);
            this.channel.sendMessage(schdSock, request);

            // Error replies were already thrown as SchedulerException inside receiveMessage, so
            // only non-error replies get to this cast.
            OZSCHDResponseFileInfo response = (OZSCHDResponseFileInfo) this.channel.receiveMessage(schdSock);
            return response.getFileInfo();

        } catch (SchedulerException e) {
            throw e;
        } finally {
            // Also covers a failure while sending; on a normal reply receiveMessage has closed the
            // socket already.
            this.channel.releaseSocket(schdSock);
        }
    }

    /**
     * 문서저장 영역의 하부 디렉토리 삭제
     * @param serverInfo 서버정보
     * @param directory
     * @param forceRemove
     * @throws SchedulerException
     */
    public void removeDirectory(ServerInfo serverInfo, String directory, boolean forceRemove) throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestRemove request = new OZSCHDRequestRemove();

            request.setType(IMessageConst.REMOVE_DIRECTORY);
            request.setServerInfo(serverInfo);
            request.setDirectory(directory);
            request.setForceRemove(forceRemove);

            this.channel.sendMessage(schdSock, request);

            // No read timeout was set on this socket, so the call waits until the server answers
            // or the connection fails.
            OZSCHDResponseRemove response = (OZSCHDResponseRemove) this.channel.receiveMessage(schdSock);

        } catch (SchedulerException e) {
            throw e;
        } finally {
            this.channel.releaseSocket(schdSock);
        }
    }

    /**
     * 문서저장 영역에 하부 디렉토리를 생성
     * @param serverInfo 서버정보
     * @param directory
     * @throws SchedulerException
     */
    public void createDirectory(ServerInfo serverInfo, String directory) throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestCreate request = new OZSCHDRequestCreate();

            request.setType(IMessageConst.CREAT_DIRECTORY);
            request.setServerInfo(serverInfo);
            request.setDirectory(directory);

            this.channel.sendMessage(schdSock, request);

            // The reply is awaited so that a failed create reaches the caller as
            // SchedulerException instead of being lost.
            OZSCHDResponseCreate response = (OZSCHDResponseCreate) this.channel.receiveMessage(schdSock);

        } catch (SchedulerException e) {
            throw e;
        } finally {
            this.channel.releaseSocket(schdSock);
        }
    }

    /**
     * 문서저장 영역의 파일 가져오기
     * @param serverInfo 서버정보
     * @param fileName
     * @return byte array
     * @throws SchedulerException
     */
    public byte[] getFile(ServerInfo serverInfo, String fileName) throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestFile request = new OZSCHDRequestFile();

            request.setType(IMessageConst.GET_FILE);
            request.setServerInfo(serverInfo);
            request.setFileName(fileName);

            this.channel.sendMessage(schdSock, request);

            OZSCHDResponseFile response = (OZSCHDResponseFile) this.channel.receiveMessage(schdSock);

            // The whole file is returned as one array from a single reply, so it must fit in
            // memory.
            return response.getBytes();

        } catch (SchedulerException e) {
            throw e;
        } finally {
            this.channel.releaseSocket(schdSock);
        }
    }

    /**
     * 문서저장 영역의 디렉토리 내 파일 삭제
     * @param serverInfo 서버정보
     * @param directory
     * @param files
     * @throws SchedulerException
     */
    public void removeFiles(ServerInfo serverInfo, String directory, String[] files) throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestRemove request = new OZSCHDRequestRemove();

            request.setType(IMessageConst.REMOVE_FILE);
            request.setServerInfo(serverInfo);
            request.setDirectory(directory);
            // Every name in files travels in this one request, answered by a single reply for the
            // batch.
            request.setFiles(files);

            this.channel.sendMessage(schdSock, request);

            OZSCHDResponseRemove response = (OZSCHDResponseRemove) this.channel.receiveMessage(schdSock);

        } catch (SchedulerException e) {
            throw e;
        } finally {
            this.channel.releaseSocket(schdSock);
        }
    }


    /**
     * Manual check: fetches one file through fixed host and port literals and discards the bytes;
     * only a failure prints anything.
     */
    public static void main(String[] args) {
        PublishAPI test = new PublishAPI("127.0.0.1", 9521);
        // ServerInfo is a second endpoint with its own credentials and port, carried inside the
        // request; the scheduler's address went to the constructor.
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setID("admin");
        serverInfo.setPWD("admin");
        serverInfo.setIP("127.0.0.1");
        serverInfo.setPortNo(8004);
        serverInfo.setIsDaemon(true);
        try {
            test.getFile(serverInfo, "/pdf/test.pdf");
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }
}
