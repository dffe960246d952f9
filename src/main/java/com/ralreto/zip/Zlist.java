package com.ralreto.zip;

/**
 * One record in a singly linked list of entries, joined through next; its fields follow the ZIP
 * central directory header.
 */
class Zlist {
    int versionMadeBy;                      //압축 담당 프로그램의 버전
    int versionNeeded;                      //실행에 필요한 버전
    /**
     * Bit 0 marks an encrypted entry.
     */
    int flags;                              //암호화 사용여부 등의 부가적인 기능
    int method;                             //압축알고리즘
    int modTime;                            //압축한 시간
    int modDate;                            //압축한 날짜
    int crc;                                //데이타 체크섬
    long compressedSize;                    //압축한 파일의 크기
    int uncompressedSize;                   //압축하지 않은 원래의 파일크기
    int nameLength;                         //파일명의 길이
    int extraLength;                        //부가적인 구현자의 정의
    int commentLength;                      //파일 코멘트의 길이
    int diskStart;                          //이 파일이 있는 저장매체의 번호
    int internalAttributes;                 //내부 파일의 속성 0-바이너리, 1-텍스트
    int externalAttributes;                 //외부 파일의 속성
    /**
     * This is an int while dataOffset is a long, so archives larger than 2 GB cannot express this
     * offset.
     */
    int localHeaderOffset;                  //로컬헤더의 byte offset
    long dataOffset;
    byte[] nameBytes;                       //이름의 2진수 값
    byte[] extraBytes;                      //extra 정보의 2진수 값
    byte[] commentBytes;                    //코멘트의 2진수 값
    byte[] compressedData;
    byte[] uncompressedData;
    byte[] checksumBytes;
    int startIndex;                         //시작 인덱스
    int endIndex;                           //끝 인덱스
    int entryIndex;                         //인덱스 번호
    Zlist next;                             //다음 항목
}
