/*
 * Client calls that send the scheduler file and directory requests typed with the PROGRAM
 * constants: list a directory, create or remove a directory, and read, write or delete files. Each
 * call opens a fresh TCP socket through the held SCHDTCPChannel, fills one request with a type
 * constant, the ServerInfo and its arguments, sends it, waits for one reply and closes the socket
 * in a finally block. No connection carries over between calls, so they can be made in any order.
 * Connection failures, I/O failures and error replies from the server reach the caller as
 * SchedulerException.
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

/**
 * 외부접속이 가능한 기능을 제공
 * 
 */
public class ExternalAPI {

    private SCHDTCPChannel channel;

    /**
     * Constructor
     * @param host
     * @param port
     */
    public ExternalAPI(String host, int port) {
        // A new SchedulerInfo is made here, so the load figures the channel records after replies
        // go into an object the caller never sees.
        this.channel = new SCHDTCPChannel(new SchedulerInfo(host, port, ""));
    }

    /**
     * Constructor
     * @param schedulerInfo
     */
    public ExternalAPI(SchedulerInfo schedulerInfo) {
        // Held by reference: replies of version 6552 or later update this object's load, weight
        // and lastUpdate in place, where the caller can read them.
        this.channel = new SCHDTCPChannel(schedulerInfo);
    }


    /**
     * 프로그램저장영역의 파일 정보 조회
     * @param serverInfo 서버정보
     * @param directory  조회할 디렉토리 위치
     * @return FileInfo array
     * @throws SchedulerException
     */
    public FileInfo[] getProgramFileList(ServerInfo serverInfo, String directory) throws SchedulerException {
        // Connecting sits outside the try, so a failed connect throws straight out and there is no
        // socket for the finally block to release.
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestFileInfo request = new OZSCHDRequestFileInfo();
            request.setType(IMessageConst.GET_PROGRAM_FILELIST);
            request.setServerInfo(serverInfo);
            request.setDirectory(directory);
            this.channel.sendMessage(schdSock, request);

            // receiveMessage has already thrown for an error reply, so only non-error replies
            // reach this cast; a different response class here throws ClassCastException rather
            // than SchedulerException.
            OZSCHDResponseFileInfo response = (OZSCHDResponseFileInfo) this.channel.receiveMessage(schdSock);
            return response.getFileInfo();

        } catch (SchedulerException e) {
            throw e;
        } finally {
            // receiveMessage normally closes the socket itself once it has opened the input
            // stream; this call also covers a failure while building or sending the request.
            this.channel.releaseSocket(schdSock);
        }
    }


    /**
     * 프로그램저장영역의 하부 디렉토리 삭제
     * @param serverInfo 서버정보
     * @param directory
     * @param forceRemove
     * @throws SchedulerException
     */
    public void removeProgramDirectory(ServerInfo serverInfo, String directory, boolean forceRemove)
            throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestRemove request = new OZSCHDRequestRemove();

            request.setType(IMessageConst.REMOVE_PROGRAM_DIRECTORY);
            request.setServerInfo(serverInfo);
            request.setDirectory(directory);
            request.setForceRemove(forceRemove);

            this.channel.sendMessage(schdSock, request);

            // Waiting for the reply is what turns a refused removal into a SchedulerException;
            // returning right after sending would hide it.
            OZSCHDResponseRemove response = (OZSCHDResponseRemove) this.channel.receiveMessage(schdSock);

        } catch (SchedulerException e) {
            throw e;
        } finally {
            this.channel.releaseSocket(schdSock);
        }
    }


    /**
     * 프로그램 저장영역에 하부 디렉토리를 생성
     * @param serverInfo 서버정보
     * @param directory
     * @throws SchedulerException
     */
    public void createProgramDirectory(ServerInfo serverInfo, String directory) throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestCreate request = new OZSCHDRequestCreate();

            request.setType(IMessageConst.CREAT_PROGRAM_DIRECTORY);
            request.setServerInfo(serverInfo);
            request.setDirectory(directory);

            this.channel.sendMessage(schdSock, request);

            // connect() set no read timeout, so this blocks until the server answers or the
            // connection drops.
            OZSCHDResponseCreate response = (OZSCHDResponseCreate) this.channel.receiveMessage(schdSock);

        } catch (SchedulerException e) {
            throw e;
        } finally {
            this.channel.releaseSocket(schdSock);
        }
    }


    /**
     * 프로그램저장 영역의 파일 가져오기
     * @param serverInfo 서버정보
     * @param fileName
     * @return byte array
     * @throws SchedulerException
     */
    public byte[] getProgramFile(ServerInfo serverInfo, String fileName) throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestFile request = new OZSCHDRequestFile();

            request.setType(IMessageConst.GET_PROGRAM_FILE);
            request.setServerInfo(serverInfo);
            request.setFileName(fileName);

            this.channel.sendMessage(schdSock, request);

            OZSCHDResponseFile response = (OZSCHDResponseFile) this.channel.receiveMessage(schdSock);

            return response.getBytes();

        } catch (SchedulerException e) {
            throw e;
        } finally {
            this.channel.releaseSocket(schdSock);
        }
    }


    /**
     * 프로그램저장 영역의 디렉토리 내 파일 삭제
     * @param serverInfo 서버정보
     * @param directory
     * @param files
     * @throws SchedulerException
     */
    public void removeProgramFiles(ServerInfo serverInfo, String directory, String[] files)
            throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestRemove request = new OZSCHDRequestRemove();

            request.setType(IMessageConst.REMOVE_PROGRAM_FILE);
            request.setServerInfo(serverInfo);
            request.setDirectory(directory);
            // The directory and every name in files go in one request, so a single reply answers
            // for the whole batch.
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
     * 프로그램 저장영역에 파일 업데이트
     * @param serverInfo 서버정보
     * @param fileName
     * @param bytes      업데이트할 파일의 binary
     * @throws SchedulerException
     */
    public void putProgramFile(ServerInfo serverInfo, String fileName, byte[] bytes) throws SchedulerException {
        Socket schdSock = this.channel.connect();

        try {
            OZSCHDRequestFile request = new OZSCHDRequestFile();

            request.setType(IMessageConst.PUT_PROGRAM_FILE);
            request.setServerInfo(serverInfo);
            request.setFileName(fileName);
            // The full content travels in this one request, under PUT_PROGRAM_FILE, in the same
            // OZSCHDRequestFile class that getProgramFile uses for reads.
            request.setBytes(bytes);

            this.channel.sendMessage(schdSock, request);

            // The write's reply is decoded as OZSCHDResponseFile, like a read reply; waiting for
            // it lets a rejected write surface as SchedulerException before returning.
            OZSCHDResponseFile response = (OZSCHDResponseFile) this.channel.receiveMessage(schdSock);

        } catch (SchedulerException e) {
            throw e;
        } finally {
            this.channel.releaseSocket(schdSock);
        }
    }

}
