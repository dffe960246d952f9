package oz.dm.convert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import oz.dm.Logger;
import oz.dm.binded.BCDataModule;
import oz.dm.intermediate.IBasicDataModule;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * 3.0 이전 버전의 SDM파일을 3.0 버전의 SDM파일로 변환한다.
 */
public final class SDMConverter {

    /**
     * Creates a new <code>SDMConverter</code> instance.
     *
     */
    public SDMConverter() {
    }

    /**
     * DM객체의 내용을 파일로 써준다.
     *
     * @param dm 쓸 DataModule
     * @param fileName 출력 파일 이름
     */
    public static void Write(IDataModule dm, String fileName) {
        // If dm.Write throws, the stream is not closed; errors are logged and printed, then
        // rethrown unchecked so callers such as Convert can tell the write failed.
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            dm.Write(out);

            out.close();
        } catch (Exception e) {

            Logger.SetRow("Error", "sdm write error", 
            					e, "SDMConverter", "Write");
            e.printStackTrace(System.out);
            throw new RuntimeException(e);
        }
    }

    /**
     * SDM 파일의 내용을 읽어 ./SDMConvert.txt 에 print해준다.
     *
     * @param fileName 읽을 파일 이름
     */
    public static void Read(String fileName) {
        try {
            PrintStream os;
            // Output always goes to SDMConvert.txt in the working directory, replacing any
            // existing file.
            os = new PrintStream(new BufferedOutputStream(
            						new FileOutputStream("./SDMConvert.txt")));

            IBasicDataModule dm = new IBasicDataModule();
                       
            FileInputStream in = new FileInputStream(fileName);
            dm.Read(in);
            dm.PrintInfo(os);
            os.close();
            in.close();
        } catch (Exception e) {

            Logger.SetRow("Error", "sdm read error", 
            					e, "SDMConverter", "Read");
            e.printStackTrace(System.out);
        }
    }

    /**
     * 변환에 대한 사용법을 표시한다.
     *
     */
    public static void usage() {
        PrintStream os = new PrintStream(System.out);

        // print, not println, so "옵션:" follows on the same line.
        os.print("사용법: SDMConverter {c} [2.5 sdm] [3.0 sdm]");
        os.println("옵션:");
        os.println("\t -c 2.5 이하 버전의 sdm 파일을 " 
        					+ "3.0 버전의 sdm 파일로 변환한다"
        					);
    }

    /**
     * SDMConverter 실행 후 만들어질 파일명을 반환한다.
     *
     * @param file a <code>String</code> value
     * @return a <code>String</code> value
     */
    public static String CreateName(String file) {
        // Cuts at the last "sdm" and appends "3.0.sdm", for example "a.sdm" gives "a.3.0.sdm". A
        // name without "sdm" makes lastIndexOf return -1 and substring throws.
        return file.substring(0, file.lastIndexOf("sdm"))
							               .concat("3.0")
							               .concat(".sdm");
    }

    /**
     * 원본에 대한 새로운 파일이름을 생성하여 3.0 버전으로 변환함다.
     *
     * @param file 원본 파일 이름
     * @exception IOException 변환에 실패한 경우
     */
    public static void Convert(String file) 
    									throws IOException {
        try {
            if (file == null) {
                throw new IOException("input file is null");
            }

            // create output file name
            String output = CreateName(file);

            // check file
            if (!new File(file).exists()) {
                throw new IOException("there is not such a file: " 
                							+ file
                							);
            }
            // An existing output file is never overwritten.
            if (new File(output).exists()) {
                throw new IOException(output 
                						+ " already exists"
                						);
            }

            // make datamodules
            BCDataModule bcDataModule = new BCDataModule();
            bcDataModule.read(file);

            IDataModule iDataModule = IDataModuleFactory.GetInstance(1);
            new ConvertBC2I(bcDataModule, iDataModule).Transe();

            // write result
            Write(iDataModule, output);
        } catch (Exception e) {
            // The original exception is reduced to its message; its type and stack trace are lost.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 원본 파일을 3.0 버전으로 변환하여 지정한 파일에 쓴다.
     *
     * @param file 원본 파일 이름
     * @param output 출력 파일 이름
     * @exception IOException 변환에 실패한 경우
     */
    public static void Convert(String file, String output)
    											throws IOException {
        try {
            if ((file == null) || (output == null)) {
                throw new IOException("input file or output file is null");
            }

            // check file
            if (!new File(file).exists()) {
                throw new IOException("there is not such a file: " 
                							+ file
                							);
            }
            if (new File(output).exists()) {
                throw new IOException(output 
                						+ " already exists"
                						);
            }

            // make datamodules
            BCDataModule bcDataModule = new BCDataModule();
            bcDataModule.read(file);

            IDataModule iDataModule = IDataModuleFactory.GetInstance(1);
            new ConvertBC2I(bcDataModule, iDataModule).Transe();

            // write result
            Write(iDataModule, output);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 입력 stream의 내용을 3.0 버전으로 변환하여 출력 stream에 쓴다.
     *
     * @param input 입력 stream
     * @param output 출력 stream
     * @exception IOException 변환에 실패한 경우
     */
    public static void Convert(InputStream input, OutputStream output)
    																throws IOException {
        try {
            if ((input == null) || (output == null)) {
                throw new IOException("input file or output file is null");
            }

            // make datamodules
            BCDataModule bcDataModule = new BCDataModule();
            bcDataModule.read(new OZDataInputStream(input));

            IDataModule iDataModule = IDataModuleFactory.GetInstance(1);
            new ConvertBC2I(bcDataModule, iDataModule).Transe();

            // write result
            iDataModule.Write(new OZDataOutputStream(output));
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 명령행에서 변환을 실행한다.
     *
     */
    public static void main(String[] args) {
        try {
            if (args.length < 2) {
                usage();
                System.exit(1);
            }

            // args[0] is the option and is never checked; two arguments derive the output name,
            // three give it explicitly, and more than three only print usage.
            if (args.length == 2) {
                Convert(args[1]);
            } else if (args.length == 3) {
                Convert(args[1], args[2]);
            } else {
                usage();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

}
