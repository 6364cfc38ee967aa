/*
 * Pages through per-user XMPP message log files. getLog builds the user's log directory from the
 * server log path and keeps the files whose name-embedded date falls in the requested day range.
 * It sorts them with a LogFileComparator and reads them line by line. Each tab-separated line is
 * counted when it has a parseable date, a non-empty type, a timestamp inside the range and, if a
 * filter is given, matching content. Only the matches from the start offset up to one page are
 * collected, HTML-escaped, and returned in a Hashtable with the paging state and a HasNext flag.
 */
package dorvetix.xmpp.web;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.LogFile;
import dorvetix.web.LogFileComparator;
import dorvetix.web.ServerConf;

/**
 * get the log file list,log item,according condition.
 */

public class XMPPLogView{

    /**
     * The empty domain makes getLog return null at its first check, so this run reads no files.
     */
    public static void main(String argv[])
    {
        getLog("system","","","912","0","50","");
    }

    /**
     * Separators are added only after xmpp_message and after the domain, so any separator before
     * xmpp_message must come from ServerConf.getLogPath.
     */
    public static String getLogPath(String username, String domain)
    {
        String logPath = ServerConf.getLogPath();
        logPath = logPath+"xmpp_message"+SysConts.FILE_SEPARATOR+domain+SysConts.FILE_SEPARATOR+username;

        return logPath;
    }

    /**
     * sStartDate and sEndDate must be non-null because they are trimmed before parsing; a date
     * that parses to null leaves that side of the range open in betweenDate.
     */
    public static Hashtable getLog( String username, String domain, String sStartDate, String sEndDate,
                                    String sStartPos,
                                    String sPerPage, String sContent)
    {
        if (( username == null ) || ( domain == null ))
        return null;
        else if (( username.equals("") || domain.equals("") ))
        return null;
        String sLogType="";
        String logPath = "";
        logPath = getLogPath(username,domain);
        Date startDate = Util.getDateFromString(sStartDate.trim());
        Date endDate   = Util.getDateFromString(sEndDate.trim());

        if (sContent == null)
        sContent = "";
        else
        sContent = sContent.trim();

        File fLogPath = new File(logPath);
        // listFiles returns null when the path is not a listable directory, and the query then
        // returns null.
        File []fLogs = fLogPath.listFiles();
        File tempFile = null;
        if (fLogs == null)
        {
            return null;
        }

        //1.scan suite file to a arraylist
        ArrayList alFile = new ArrayList();
        String useraccount = username+"@"+domain;

        int i=0;
        for (i=0; i<fLogs.length; i++)
        {
            tempFile=fLogs[i];
            // judgeSuiteFile adds a LogFile to alFile only for a file whose name date falls in the
            // day range.
            judgeSuiteFile(useraccount,startDate, endDate, tempFile, alFile);
        }

        //2.read all suite log file ,record suite log item and current position to a vector
        RandomAccessFile fis = null;
        byte []bsLine = null;
        String sLine="";
        StringTokenizer stLine = null;
        String sTempDate=null;
        String sTempType=null;
        String sSessionId=null;
        String sTempContent=null;

        int iStartPos=0,iPrvStartPos=0;
        // An unparseable offset falls back to 0 and an unparseable page size to 50; iPrvStartPos
        // keeps the requested offset for the caller.
        try{ iStartPos = Integer.parseInt(sStartPos); }catch(Exception e){}
        iPrvStartPos = iStartPos;
        int iPerPage=50;
        try{ iPerPage = Integer.parseInt(sPerPage); }catch(Exception e){}
        int iCurPos=0;
        Vector vLogRecord=new Vector();
        Date tempDate=null;
        boolean bHasNext=false;
        boolean bfitContent=false;

        LongObj lo = new LongObj();

        int iFileNum=alFile.size();
        if(iFileNum>1)
        {
            LogFileComparator comp = new LogFileComparator(false);
            Collections.sort(alFile, comp);
        }


        LogFile lfTemp=null;
        ByteBuffer bb=new ByteBuffer();
        byte []temp_bs= new byte[ 1024];

        for (int k=0; k<iFileNum; k++)
        {

            lfTemp=(LogFile)alFile.get(k);
            tempFile=lfTemp.m_LogFile;
            if (tempFile==null)
            continue;
            try
            {

                fis = new RandomAccessFile(tempFile,"r");
                bb.clear();
                bsLine = ReadLineInput.ReadLine(fis,false,lo,bb, temp_bs);
                while (bsLine != null)
                {
                    // Tokens come from the raw decoded line, but the HTML-escaped copy is what
                    // gets stored, so filtering sees the original text.
                    sLine= new String(bsLine, SysConts.New_InCharSet);
                    stLine = new StringTokenizer(sLine,"\t");
                    sLine = Util.htmlspecialchars(sLine, true, true);

                    // Lines with fewer than three tab-separated fields are skipped. Only the
                    // fourth field is searched for sContent, and it counts as empty when absent.
                    if(stLine.countTokens()>2)
                    {
                        sTempDate=stLine.nextToken();
                        sSessionId=stLine.nextToken();
                        sTempType=stLine.nextToken();
                        sTempContent=stLine.hasMoreTokens() ? stLine.nextToken() : "";

                        tempDate = Util.getDateFromString(sTempDate);
                        // These skip paths read the next line themselves, because continue
                        // bypasses the read at the bottom of the loop.
                        if(tempDate==null||sTempType.equals(""))
                        {
                            bb.clear();
                            bsLine=ReadLineInput.ReadLine(fis, false,lo,bb, temp_bs);
                            continue;
                        }
                        sTempType = StringUtil.supertrim(sTempType,"[]");
                        if(betweenDate(tempDate, startDate, endDate)==false)
                        {
                            bb.clear();
                            bsLine=ReadLineInput.ReadLine(fis, false,lo,bb, temp_bs);
                            continue;
                        }

                        bfitContent=true;
                        // The content filter is a case-sensitive substring test, and an empty
                        // filter matches every line.
                        if(sContent.equals("")==false&&sTempContent.indexOf(sContent)==-1)
                        bfitContent=false;
                        if(sLogType.equals("")==false)
                        {
                            if(sTempType.equals(sLogType)&&bfitContent)
                            {
                                if(iCurPos>=(iStartPos+iPerPage))
                                {
                                    bHasNext=true;
                                    break;
                                }
                                if(iCurPos>=iStartPos)
                                vLogRecord.add(sLine);

                                iCurPos++;

                            }
                        }
                        else
                        {
                            if(bfitContent)
                            {
                                // Example with offset 20 and page size 10: matches 0 to 19 are
                                // only counted, 20 to 29 are stored, and match 30 sets HasNext and
                                // leaves this file's loop. The outer loop still opens later files,
                                // and each of them stops at its first match because iCurPos no
                                // longer grows.
                                if(iCurPos>=(iStartPos+iPerPage))
                                {
                                    bHasNext=true;
                                    break;
                                }
                                if(iCurPos>=iStartPos)
                                vLogRecord.add(sLine);

                                iCurPos++;
                            }
                        }

                    }

                    bb.clear();
                    bsLine=ReadLineInput.ReadLine(fis, false,lo,bb, temp_bs);
                }
                if(fis != null ) fis.close();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closing here as well means an exception in one file only skips the rest of that
                // file, and fis is reset before the next file.
                try{ if(fis != null ) fis.close(); }catch(Exception e){}
                fis = null;
            }

        }
        //3.arrange return hashtable
        Hashtable hsReturn=new Hashtable();
        hsReturn.put("LogType",sLogType);
        hsReturn.put("StartDate",sStartDate);
        hsReturn.put("EndDate",sEndDate);
        hsReturn.put("Content",sContent);
        // StartPos reports the number of matches passed, which is the next page's offset when
        // HasNext is 1 (30 in the example above).
        hsReturn.put("StartPos",String.valueOf(iCurPos));
        hsReturn.put("PrvStartPos",String.valueOf(iPrvStartPos));
        hsReturn.put("NumPerPage",sPerPage);
        hsReturn.put("LogFile",alFile );
        hsReturn.put("LogRecord",vLogRecord);
        if(bHasNext)
        hsReturn.put("HasNext","1");
        else
        hsReturn.put("HasNext","0");


        return hsReturn;

    }



    /**
     * The file's date is the name text after the xmpp_message prefix and before a four-character
     * suffix. Names too short for that substring, or whose date does not parse, are left out.
     * Range bounds are cut to the start of their day, so bounds that carry a time of day are
     * compared as whole days.
     */
    private static void judgeSuiteFile(String useraccount, Date StartDate, Date EndDate, File f, ArrayList alRet)
    {
        if(alRet==null)
        return;
        String sFileName=f.getName();
        String sFileDate="";
        try
        {
            sFileDate= sFileName.substring("xmpp_message".length(),sFileName.length()-4);
        }
        catch(Exception e){  return; }
        Date fileDate=Util.getDateFromString(sFileDate);

        if(fileDate==null)
        return;
        Date tempStartDate=null;
        Date tempEndDate=null;
        if(StartDate!=null)
        tempStartDate=new Date(StartDate.getYear(),StartDate.getMonth(),StartDate.getDate());

        if(EndDate!=null)
        tempEndDate=new Date(EndDate.getYear(),EndDate.getMonth(),EndDate.getDate());


        boolean bTest = betweenDate(fileDate,tempStartDate,tempEndDate);
        if(bTest)
        {
            LogFile lf = new LogFile();
            lf.m_Date = fileDate;
            lf.m_LogFile = f;
            lf.m_lSize = f.length();
            lf.m_Useraccount = useraccount;
            alRet.add(lf);
        }
    }

    /**
     * Both bounds are inclusive and a null bound is open. For example, a date equal to EndDate
     * passes because compareTo returns 0, and with both bounds null every date passes.
     */
    private static boolean betweenDate( Date date, Date StartDate, Date EndDate )
    {
        if ((StartDate == null ) && ( EndDate == null ))
        {
            return true;
        }
        else if ( ( StartDate == null ) && ( EndDate != null ) )
        {
            if( date.compareTo(EndDate) <= 0 )
            return true;
        }
        else if ( ( StartDate != null ) && ( EndDate == null ) )
        {
            if( date.compareTo(StartDate) >= 0 )
            return true;
        }
        else
        {
            if( date.compareTo(StartDate) >= 0 && date.compareTo(EndDate) <= 0 )
            return true;
        }
        return false;
    }
}
