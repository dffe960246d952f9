/*
 * Runs one report export on its own thread and opens the result on the local machine. The
 * delimited key=value parameters are parsed into a Hashtable and export settings are added. The
 * table then goes by reflection to previewRunToServer on oz.api.OZReportAPI, whose Method object
 * is cached in the static OZServer.reflectedMethod shared by all instances. The returned Hashtable
 * maps output paths to byte arrays; the main entry is written under exportDir, with HTML for MSIE
 * repackaged as an MHT archive with its images, and the file is then handed to cmd.exe to open.
 * Any failure is logged and shown in a Swing window kept in OZServer.frame, and the thread removes
 * itself from OZServer.threadRegistry when it finishes.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;
import com.ralreto.util.OZStringTokenizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

class ReportPreviewThread extends Thread {

    /**
     * Raw parameter string, split on delimiter into tokens of the form key=value.
     */
    final String parameters;
    final String delimiter;
    /**
     * Format name, matched case-insensitively against the supported list in run; any other name
     * ends in the error window.
     */
    final String exportFormat;
    /**
     * Selects MHT packaging for HTML output and fills the client_browser parameter with MSIE or an
     * empty string.
     */
    final boolean isMsie;
    /**
     * Directory the exported file is written into; it is joined to the file name with a forward
     * slash.
     */
    final String exportDir;

    ReportPreviewThread(String parameters, String delimiter, String exportFormat, boolean isMsie, String exportDir) {
        this.parameters = parameters;
        this.delimiter = delimiter;
        this.exportFormat = exportFormat;
        this.isMsie = isMsie;
        this.exportDir = exportDir;
    }

    @Override
    public void run() {
        // Logger name is the framework log version followed by .OZBareServerPreview; the same
        // object is passed to the report API and later queried for recorded errors.
        OZLog logger = OZLogManager.getFileLogger(
            OZSERVERFRAMEWORKVER.getLogVer()
            +
            ".OZBareServerPreview"
        );
        logger.debug ("Server Preview Start.");
        //server preview 출력 결과를 담을 변수 
        //이걸 이용해서 지정된 디렉토리에 file로 저장한다. 
        FileOutputStream fos = null;
        try {
            
            //try to check JRE version is over 1.5 
            String jreVer = System.getProperty("java.version");
            // Plain string comparison, so for example 1.4.2 is below 1.5 because the character 4
            // sorts before 5, and the export is refused with an exception that reaches the error
            // window.
            if ( jreVer.compareTo("1.5") < 0 ) {
                StringBuffer sbuff = new StringBuffer ();
                sbuff.append ("Server Export Binding is available in more than JRE 1.5.");
                sbuff.append (" your JRE version is ").append (jreVer);
                sbuff.append (".");
                throw new Exception (sbuff.toString());
            }
            
            //실제 export 파라미터 집합을 담을 hastbale 변수 
            Hashtable param = new Hashtable();
            OZStringTokenizer tokens = new OZStringTokenizer (
                parameters,
                delimiter);//tokens of parameters           
            // Each token is split at its first equals sign, so with delimiter & the string
            // a=1&b=x=y gives a to 1 and b to x=y; tokens with no equals sign are skipped, and a
            // repeated key keeps its last value.
            while (tokens.hasMoreTokens ()) {
                String param_ = tokens.nextToken();//each parameter
                int idx = param_.indexOf ("=");
                if ( idx < 0 ) {
                    continue;
                }
                String key = param_.substring(0, idx);
                String val = param_.substring(idx+1);
                param.put (key, val);
            }

            String fileName = "";
            // The base name is the current time in milliseconds, such as 12345, which becomes
            // 12345.pdf for PDF once the extension is appended below.
            fileName = System.currentTimeMillis ()+"";
            
            String fileExtention = null;
            // Maps the format to a lower-case extension; the match ignores case, so pdf and PDF
            // both give pdf, and an unknown format throws before any report work starts.
            if (exportFormat.equalsIgnoreCase("HTML")) {
                fileExtention = "html";//1
            } else if (exportFormat.equalsIgnoreCase("MHT")) {
                fileExtention = "mht";//2
            } else if (exportFormat.equalsIgnoreCase("PDF")) {
                fileExtention = "pdf"; //3                
            } else if ( exportFormat.equalsIgnoreCase("DOC")) {
                fileExtention = "doc";//4
            } else if ( exportFormat.equalsIgnoreCase("PPT") ) {
                fileExtention = "ppt";//5
            } else if ( exportFormat.equalsIgnoreCase("XLS") ) {
                fileExtention = "xls";//6
            } else if ( exportFormat.equalsIgnoreCase("HWP") ) {
                fileExtention = "hwp";//7
            } else if ( exportFormat.equalsIgnoreCase("TIF") ) {
                fileExtention = "tif";//8
            } else if ( exportFormat.equalsIgnoreCase("CSV") ) {
                fileExtention = "csv";//9
            } else if ( exportFormat.equalsIgnoreCase("TXT") ) {
                fileExtention = "txt";//10
            } else if ( exportFormat.equalsIgnoreCase("SVG") ) {
                fileExtention = "svg";//11            
            } else if ( exportFormat.equalsIgnoreCase("xlsx") ) {
                fileExtention = "xlsx";
            } else {
                //그 외에는 안됨
                StringBuffer sbuff = new StringBuffer ();
                sbuff.append (exportFormat).append (" format is not suppored");
                throw new Exception (sbuff.toString());
            }
            //최종 확장자가 붙은 파일명이 완성
            fileName = fileName + "." + fileExtention;
            // Key under which the main file is read back from the API result: the export.path
            // value joined to the file name with a backslash, for example C:\12345.pdf; a missing
            // entry is raised as an exception below.
            final String exportKey = "C:\\" + fileName ;//OZ Report Server Exporting Key for File Name
                                 
            // The API sees the browser only through client_browser; ie_old_version is always
            // passed as false.
            param.put ("client_browser", ((isMsie)? "MSIE" : ""));
            param.put ("ie_old_version", String.valueOf (false));
            
            //필요항목을 셋팅
            
            //export 타입 셋팅            
            param.put ("export.format", fileExtention);
            
            //export.path와 export.filename으로 결과 Hashtable의 key가 정해진다.
            param.put ("export.path", "C:" + "/");
            param.put ("export.filename", fileName);
                        
            //tif는 모든 페이지를 하나의 파일로 붙여서 저장한다.
            param.put ("tiff.savemultipage", "true");
            // Together with the multipage flags, these request single-file output, matching the
            // code below that reads only the exportKey entry for non-HTML formats.
            param.put ("export.saveonefile", "true");
            param.put ("information.debug", "debug");
            
            //svg를 output format으로 할때
            //tiff와 동일하게 모든페이지를 붙어서 출력되도록 한다. 
            param.put ("svg.savemultipage", "true");
            
            //OZ Report Server 실제 Preview 실행
            Object serverObj = Class.forName ("oz.api.OZReportAPI").
                newInstance ();
            
            // The Method is looked up once and kept in a static field shared by all preview
            // threads; a missing class or method raises ClassNotFoundException or
            // NoSuchMethodException, which the catch block titles specially.
            if ( OZServer.reflectedMethod == null )  {
                OZServer.reflectedMethod 
                = 
                serverObj.getClass ().
                getMethod (
                    "previewRunToServer", 
                    new Class[] {Hashtable.class, Object.class}
                );
            }
            
            // The result is cast to a Hashtable from output path to byte array; if the API returns
            // anything else, the ClassCastException also ends in the error window.
            Hashtable exportedStream = (Hashtable)OZServer.reflectedMethod.invoke (
                serverObj, 
                new Object[]{param, logger}
            );
                  
            //OZ Report Server가 Export한 결과값을 file로 생성한다.
            String fullFilePath = exportDir + "/" + fileName;
            // fileExtention is already lower case, so this ignore-case test matches only the html
            // extension; the MHT format takes the general branch below.
            if (fileExtention.equalsIgnoreCase("HTML")) {
                // Non-MSIE browsers get the main HTML only, prefixed with an HTML 4.01 doctype
                // line; image entries in the result are not written.
                if (!isMsie) {
                    byte[] htmlStream = (byte[])exportedStream.get (exportKey);
                    if (htmlStream == null) {
                        throw new Exception ("export file key is not exist -> " + exportKey);
                    }                           
                    fos = new FileOutputStream (fullFilePath);
                    fos.write (
                        (
                            "<!DOCTYPE HTML PUBLIC  \"-//W3C//DTD HTML 4.01//EN\">\n" +
                            new String (htmlStream, "UTF-8")
                        ).getBytes ("UTF-8")
                    );
                    fos.flush ();
                } else {
                //main html은 byte array로 전환
                    StringBuffer headerBuffer = new StringBuffer ();
                    // If the main entry is missing, the String constructor gets null and throws
                    // NullPointerException, which is caught below and shown in the error window.
                    String toStr = new String ((byte[])exportedStream.get(exportKey), "UTF-8");
                    // Everything before the title tag is replaced by a fixed html, head and UTF-8
                    // meta prefix, and each equals sign becomes =3D as quoted-printable encoding
                    // requires; a document without a title tag makes indexOf return -1, and
                    // substring then throws.
                    String htmlText = 
                        StringUtil2.replaceAllLiteral (
                            "<html>\n" + 
                            "<head>\n" +
                            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                            toStr.substring (toStr.indexOf ("<title>")),
                            "=",
                            "=3D"
                        );
                    
                    
                    //main str data 생성
                    //uf8기준 encoded
                    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
                    // The archive header declares a multipart/related body whose parts are
                    // separated by the boundary_ozozozoz marker; the first part is the HTML,
                    // located at exportKey.
                    headerBuffer.append ("From: <Saved by OZ Report Viewer>");headerBuffer.append ("\n");
                    headerBuffer.append ("Subject: OZ Report Viewer");headerBuffer.append ("\n");
                    headerBuffer.append ("MIME-Version: 1.0");headerBuffer.append ("\n");
                    headerBuffer.append ("Content-Type: multipart/related; type=\"text/html\"; charset=\"utf-8\"; boundary=\"boundary_ozozozoz\"");
                    headerBuffer.append ("\n").append ("\n");
                    
                    headerBuffer.append ("--boundary_ozozozoz");headerBuffer.append ("\n");
                    headerBuffer.append ("Content-Type: text/html;charset=utf-8");headerBuffer.append ("\n");
                    headerBuffer.append ("Content-Transfer-Encoding: quoted-printable");headerBuffer.append ("\n");
                    headerBuffer.append ("Content-Location: ");
                    headerBuffer.append (exportKey);
                    headerBuffer.append ("\n");headerBuffer.append ("\n");
                        
                    // Header text is encoded with the platform default charset, while the HTML
                    // part is encoded as UTF-8 to match its declared charset.
                    baos.write (headerBuffer.toString ().getBytes ());
                    headerBuffer.setLength (0);
                    headerBuffer.append ("<!DOCTYPE HTML PUBLIC  \"-//W3C//DTD HTML 4.01//EN\">");
                    headerBuffer.append ("\n");
                    headerBuffer.append (htmlText); 
                    headerBuffer.append ("\n").append ("\n");
                    baos.write (headerBuffer.toString ().getBytes ("UTF-8"));                
                    headerBuffer.setLength(0);//초기화
                
                    //이제 나머지 이미지 파일을 추가한다.
                    Iterator keyIts = exportedStream.keySet ().iterator ();
                    String drivePath = "C:" + File.separator;
                    while (keyIts.hasNext ()) {
                        String imgFileName = (String)keyIts.next ();
                        String imgFileNameAbs = imgFileName;
                            
                        //이미지 파일
                        if (imgFileName.toUpperCase ().startsWith (drivePath)) {
                            imgFileNameAbs = "./" + imgFileName.substring (drivePath.length ());
                        }
                        //main html을 제외한 나머지를 base64로 첨부한다.
                        if (!imgFileName.equals (exportKey)) {
                            headerBuffer.append ("--boundary_ozozozoz").append ("\n");
                            headerBuffer.append ("Content-Type: image/jpg").append ("\n");
                            headerBuffer.append ("Content-Transfer-Encoding: base64").append ("\n");
                            headerBuffer.append ("Content-Location: http://").
                            append (imgFileNameAbs).append ("\n").append ("\n");
                                
                            headerBuffer.append (
                                    new String (Base64.encode ((byte[])exportedStream.get (imgFileName)))
                                ).
                                append ("\n").append ("\n");
                        }
                    }
                    // The closing boundary with its trailing dashes ends the multipart body.
                    headerBuffer.append ("--boundary_ozozozoz--");
                    baos.write (headerBuffer.toString ().getBytes ());
                    // The archive is saved with .mht in place of .html, so 12345.html under
                    // exportDir becomes 12345.mht.
                    fullFilePath = StringUtil2.replaceAll (
                        fullFilePath, ".html", ".mht"
                    );
                    fos = new FileOutputStream (fullFilePath);
                    fos.write (baos.toByteArray (), 0, baos.size ());
                    fos.flush ();
                }
            } else {
                //html 이외의 포멧에 대한 처리
                byte[] exportStream = (byte[])exportedStream.get (exportKey);
                if (exportStream == null) {
                    throw new Exception ("export file key is not exist -> " + exportKey);
                }                     
                fos = new FileOutputStream (fullFilePath);
                fos.write (exportStream, 0, exportStream.length);
            }    
            // Closing here ensures the file is complete before it is opened below, and clearing
            // fos lets the finally block skip a second close.
            if (fos != null) {
                fos.close ();
                fos = null;
            }
            //생성된 파일을 실행시킨다.       
            
            //기본 어플리케이션으로 실행한다.
            String cmdCall = 
                "cmd.exe /C \"" +
                fullFilePath
                +
                "\"";
            // cmd.exe /C with the quoted path has Windows open the file with the application
            // associated with its extension; the quotes keep a path containing spaces as one
            // argument, and exec returns without waiting for that program.
            Runtime.getRuntime ().exec (
                cmdCall
            );
                
            logger.debug ("Server Preview finish.");
                                        
            //현재 서버가 내장로깅이냐 아니냐에 따라서 로깅객체가 다르다.
            //그래서 로깅 종류따라서 에러메세지를 가져오는 방법이 달라야 한다.
            String logErrorMessage = null;
            OZLogManager.getInstance();
            if (OZLogManager.isBuiltinLogging ()) {
                //내장로깅 객체에서 마지막 에러메세지를 가져온다.
                if (logger instanceof com.ralreto.log4oz.BuiltinLogger) {
                    logErrorMessage = ((com.ralreto.log4oz.BuiltinLogger)logger).getLastErrorMessage();                                          
                }                                                    
            } else {
                //non 내장모드일때는 OZLog구현객체의 getErrorMessage를 reflection으로 호출해야 한다.
                java.lang.reflect.Method method = null;
                // Any failure in the lookup or the call, including a logger without
                // getErrorMessage, leaves the message null, so no error is raised from it.
                try {
                    method = 
                    logger.getClass ().getMethod (
                        "getErrorMessage", 
                        (Class[]) null
                    );
                    if (method != null) {
                        logErrorMessage = (String)method.invoke (logger);
                    }
                } catch (Throwable cnfe) {
                    //reflection 과정에서의 예외는 여기서 무시한다.
                }                
            }                    
            // This check comes after the file has been opened, so an error logged during export
            // shows the error window while the file opens; an empty message counts as no error.
            if (logErrorMessage != null && !"".equalsIgnoreCase (logErrorMessage)) { 
                //로깅 중 기록된 에러가 있으면 예외로 처리한다.
                throw new Exception (logErrorMessage);                
            }                  
        } catch (Throwable e) {
            // Every failure, from the version check to the logged-error check, ends here, and the
            // stack trace becomes the window text.
            logger.error(e.getMessage(), e);
            String errorTitle = "";
            // Reflection failures get an extra first line so the window says the class or method
            // could not be found.
            if (e instanceof ClassNotFoundException || e instanceof NoSuchMethodException) {
                StringBuffer sbuff = new StringBuffer ();
                sbuff.append ("Error : Could not find Class or Method.").append ("\n");
                errorTitle = sbuff.toString ();
            }
            StringBuffer buff = new StringBuffer ();
            buff.append (errorTitle).append (StringUtil2.stackTraceToString (e));
            String errorMessage = buff.toString ();
            try {
                // A failure to set the Windows look and feel, as on a JRE without it, is ignored
                // and the default is kept.
                UIManager.setLookAndFeel ("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception ee) {
            }
            // Any previous window held in the shared OZServer.frame is hidden and replaced, so
            // only the latest error stays reachable through it.
            if (OZServer.frame != null) {
                OZServer.frame.setVisible (false);
                OZServer.frame = null;
            }
            OZServer.frame = new JFrame ("Error Message");
            OZServer.frame.setResizable (false);
            
            JTextArea area = new JTextArea ();
            area.setEditable (false);
            area.setText (errorMessage);
            
            JScrollPane scroll = new JScrollPane(area);
            scroll.getVerticalScrollBar ().setValue (100);
            scroll.setPreferredSize (new Dimension (300, 50));
            
            JPanel registerPanel = new JPanel(new BorderLayout());
            registerPanel.setBorder(BorderFactory.createTitledBorder(""));            
            registerPanel.add (scroll, "Center");
            
            OZServer.frame.getContentPane().add (registerPanel);
            OZServer.frame.setSize (400, 400);
            
            ImageIcon icon = new ImageIcon(OZServer.class.getResource("viewer.gif"));
            OZServer.frame.setIconImage(icon.getImage());
            
            Box layoutBox = Box.createHorizontalBox();
            // A 305-pixel strut pushes the Close button towards the right edge of the 400-pixel
            // window.
            layoutBox.add(Box.createHorizontalStrut(305));
            
            JButton closeBtn = new JButton("Close");
            layoutBox.add(closeBtn);
            
            JPanel downPanel = new JPanel(new BorderLayout());
            downPanel.add(Box.createVerticalStrut(5), "North");
            downPanel.add(layoutBox, "Center");
            downPanel.add(Box.createVerticalStrut(5), "South");

            // The listener only hides OZServer.frame; the window object stays in that field until
            // the next error replaces it.
            closeBtn.addActionListener (
                new CloseButtonListener (this)
            );
            
            registerPanel.add (downPanel, "South");
            OZServer.frame.getContentPane().add (registerPanel);
            OZServer.frame.setSize (new Dimension (400, 400));
            java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
            java.awt.Dimension screenSize = toolkit.getScreenSize();
            // Centres the window: on a 1920 by 1080 screen, the 400 by 400 frame is placed at 760,
            // 340.
            OZServer.frame.setLocation(screenSize.width/2 - OZServer.frame.getWidth()/2, screenSize.height/2 - OZServer.frame.getHeight()/2);                              
            OZServer.frame.setVisible (true);                
        } finally {
            // fos is still open here only when a failure happened after the stream was opened;
            // close errors are ignored.
            if (fos != null) {
                try {
                    fos.close ();
                } catch (Exception e) {                    
                }
            }
            //실행 중인 thread 목록에서 제거한다.
            OZServer.threadRegistry.remove (this.getName ()); 
            // Prints how many entries are left in the shared registry after this thread's name was
            // removed.
            System.out.println ("Delete threadID = " + this.getName () + " thread concurrent count is " + OZServer.threadRegistry.size ());
        }            
    }
}
