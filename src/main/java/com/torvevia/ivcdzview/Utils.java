/*
 * Gathers helpers shared by the viewer's servlet pages: UTF-8 URL encoding with a length cap,
 * configuration loading from classpath properties, localized text from a resource bundle chosen by
 * the session language, generated HTML error and session-timeout pages with embedded JavaScript,
 * and query-string editing. loadViewerConfig fills objConfig, the far-east language list and the
 * static layout sizes, so it must run before isDownloadingXSLT or isFELanguage give meaningful
 * answers. replaceQueryString stores a new parameter set as request attributes and marks the old
 * names with the text "null". getQueryParameter and getQueryString then read the request through
 * that overlay. The calendar methods cache quoted name lists per instance, and split, join and
 * replace underlie much of the string handling.
 */
package com.torvevia.ivcdzview;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class Utils {
    private java.util.Hashtable objRes = null;
    /**
     * Defaults to 1000 and is only read and written through getBatchSize and setBatchSize in this
     * class.
     */
    private int iBatchSize = 1000;
    /**
     * Stays empty until loadViewerConfig finds FAR_EAST_LANGUAGES, so isFELanguage returns false
     * for every language before then.
     */
    private String[] arrFELanguages = new String[0];
    /**
     * Per-instance cache of quoted month-name lists keyed by locale key plus an optional _SHORT
     * suffix; getCalendarMonths creates it lazily and finalize drops it.
     */
    private java.util.Hashtable objCalendarMonthRes = null;
    /**
     * Per-instance cache of quoted day-name lists, keyed and managed the same way by
     * getCalendarDays.
     */
    private java.util.Hashtable objCalendarDayRes = null;

    /**
     * These four defaults are replaced by loadViewerConfig when webiviewer.properties has keys of
     * the same names.
     */
    private String LOCAL_FOLDER = "language";
    private String LOCAL_FILE = "resource.msg";
    private String DEFAULT_CONTEXT = "cdz";
    private String VIEWER_CONTEXT = "viewers/cdz";

    /**
     * Layout sizes kept as strings. They are static, so loadViewerConfig on any instance
     * overwrites them for every instance loaded by the same class loader.
     */
    public static String RMB_VISIBLE_WIDTH = "150";
    public static String RMB_HIDDEN_WIDTH = "30";
    public static String CPB_VISIBLE_WIDTH = "200";
    public static String CPB_HIDDEN_WIDTH = "30";
    public static String TOOLBAR_HEIGHT = "28";
    public static String REPORTTABS_HEIGHT = "28";
    public static String DRILLBAR_HEIGHT = "40";

    public String strContextPath = null;

    /**
     * Null until loadViewerConfig runs; isDownloadingXSLT reads CLIENT_XSLT from it, so
     * loadViewerConfig must be called first.
     */
    public java.util.Properties objConfig = null;

    /**
     * Set of byte values URLEncodeUTF8 copies through unescaped: ASCII letters, digits, space and
     * - _ . *. Every byte of 128 or more is left clear and is therefore always percent-escaped.
     */
    static java.util.BitSet dontNeedEncoding;
    /**
     * Distance between lower- and upper-case ASCII letters (32), used to turn the lowercase hex
     * digits from Character.forDigit into uppercase.
     */
    final static int caseDiff = ('a' - 'A');
    /**
     * Default cap, in encoded characters, used by the one-argument truncateURLEncodeUTF8.
     */
    final static int MAX_UTF8_LENGTH = 100;

    static {
        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' '); // Encoding a space to a + is done in the encode method.
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }

    /**
     * Percent-encodes the UTF-8 bytes of the input in the form-encoding style. Listed safe
     * characters pass through, space becomes +, and every other byte becomes %XY with uppercase
     * hex. Example: "a b/é" gives "a+b%2F%C3%A9". A null input throws NullPointerException at
     * getBytes.
     */
    public String URLEncodeUTF8(String strInput) {
        String strEncoded = null;
        try {
            byte[] arBytes = strInput.getBytes("UTF-8");
            // A capacity of three characters per byte covers the worst case, where every byte is
            // escaped.
            StringBuffer out = new StringBuffer(arBytes.length * 3);

            int j = 0;

            for (j = 0; j < arBytes.length; j++) {
                // Bytes are signed in Java; adding 256 maps 0xC3 (-61) to 195, so the BitSet
                // lookup always uses 0 to 255.
                int nValue = arBytes[j];
                if (nValue < 0) {
                    nValue += 256;
                }
                if (dontNeedEncoding.get(nValue)) {
                    if (nValue == ' ') {
                        nValue = '+';
                    }
                    out.append((char) nValue);
                } else {
                    out.append('%');
                    // High nibble first: for 0xC3, (b >> 4) & 0xF is 12, forDigit gives 'c', and
                    // subtracting caseDiff yields 'C'. The mask removes the sign bits that the
                    // shift carries in.
                    char ch = Character.forDigit((arBytes[j] >> 4) & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        // Hex is the same, but outputs upper case!
                        ch -= caseDiff;
                    }
                    out.append(ch);
                    // Low nibble: for 0xC3, b & 0xF is 3, a digit, so no case change happens.
                    ch = Character.forDigit(arBytes[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        // Hex is the same, but outputs upper case!
                        ch -= caseDiff;
                    }
                    out.append(ch);
                }
            }
            strEncoded = out.toString();
        } catch (java.io.UnsupportedEncodingException e) {
            System.out.println("UnsupportedEncodingException on " + strInput);
            // The fallback uses the one-argument URLEncoder.encode, which encodes with the
            // platform default charset, so its output can differ from the UTF-8 path.
            strEncoded = java.net.URLEncoder.encode(strInput);
        }
        return strEncoded;
    }

    /**
     * Caps the encoded form at MAX_UTF8_LENGTH (100) characters.
     */
    public String truncateURLEncodeUTF8(String strInput) {
        return truncateURLEncodeUTF8(strInput, MAX_UTF8_LENGTH);
    }

    /**
     * Cuts the input to iMaxLength characters and encodes it, then drops one trailing character at
     * a time until the encoded text fits. Example with iMaxLength 6 and "aé b": "a%C3%A9+b" has 9
     * characters, "aé " gives 8, "aé" gives 7 and "a" gives 1, so the result is "a". The loop
     * stops once one character is left, so a first character whose encoding is longer than
     * iMaxLength is still returned.
     */
    public String truncateURLEncodeUTF8(String strInput, int iMaxLength) {
        if (strInput.length() >= iMaxLength) {
            strInput = strInput.substring(0, iMaxLength);
        }
        String strNewOutput = URLEncodeUTF8(strInput);

        // i is the length of the next prefix to try, starting one shorter than the cut input.
        int i = strInput.length() - 1;
        while (i > 0 && strNewOutput.length() > iMaxLength) {
            strNewOutput = URLEncodeUTF8(strInput.substring(0, i));
            i--;
        }
        return strNewOutput;
    }

    /**
     * Decides whether the client gets XSLT to apply itself. That happens only when CLIENT_XSLT is
     * "Y", the session's BrowserName is "MSIE" and the session's BrowserVersion is at least
     * dblVersion. It needs loadViewerConfig to have filled objConfig and BrowserName to be present
     * in the session.
     */
    public boolean isDownloadingXSLT(String strUserAgent, double dblVersion, javax.servlet.http.HttpSession objSession) {
        boolean blnDownloadXSLT = false;

        if (objConfig.getProperty("CLIENT_XSLT", "N").equals("Y")
                && ((String) objSession.getAttribute("BrowserName")).equals("MSIE")) {

            // The version is parsed from the user agent once per session and cached as
            // BrowserVersion. Example: "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)" splits
            // on ";" into three parts. The part " MSIE 6.0" contains MSIE, the text after it is "
            // 6.0", and "6.0" is stored after trimming.
            if (objSession.getAttribute("BrowserVersion") == null) {
                String[] arrTemp = split(strUserAgent, ";");
                int i = 0;
                int iPos = -1;
                String strSearch = "MSIE";
                for (i = 0; i < arrTemp.length; i++) {
                    iPos = arrTemp[i].indexOf(strSearch);
                    if (iPos >= 0) {
                        arrTemp[i] = arrTemp[i].substring(iPos + strSearch.length());
                        objSession.setAttribute("BrowserVersion", arrTemp[i].trim());
                        break;
                    }
                }
            }
            // The cached text is parsed as a double. For example, 6.0 against a dblVersion of 5.5
            // compares as 1, so XSLT is downloaded.
            if (compare(Double.parseDouble((String) objSession.getAttribute("BrowserVersion")), dblVersion) >= 0) {
                blnDownloadXSLT = true;
            }
        }
        return blnDownloadXSLT;
    }

    /**
     * Gives a total order like Double.compare. Plain < and > settle ordinary values, and comparing
     * bit patterns settles the rest: -0.0 sorts below 0.0, NaN sorts above every other value, and
     * NaN equals NaN because doubleToLongBits uses one NaN pattern.
     */
    public int compare(double d1, double d2) {
        if (d1 < d2) {
            return -1;
        }
        if (d1 > d2) {
            return (1);
        }

        long i1 = Double.doubleToLongBits(d1);
        long i2 = Double.doubleToLongBits(d2);
        return (i1 == i2 ? 0 : (i1 < i2 ? -1 : 1));
    }

    /**
     * Writes a timestamp line to standard output, then the message on its own line. When a request
     * is given, its URI and query string are added to the timestamp line. A null or empty message
     * returns false and writes nothing. Synchronization keeps the two lines of one trace from
     * being split by another traceScript call on this instance.
     */
    public synchronized boolean traceScript(String strMessage, javax.servlet.http.HttpServletRequest objReq) {
        boolean blnOK = false;
        if (null == strMessage || strMessage.equals(""))
            return blnOK;

        String strFullMsg = "";
        // The pattern gives month/day/year, a comma, then 24-hour
        // hours:minutes:seconds:milliseconds; the quoted slashes and comma are literal text.
        SimpleDateFormat objFormat = new SimpleDateFormat("MM'/'dd'/'yyyy', 'HH:mm:ss:SSS");
        Date objTime = new Date();
        strFullMsg = objFormat.format(objTime);

        if (objReq != null) {
            String strQueryString = objReq.getRequestURI();
            if (objReq.getQueryString() != null) {
                strQueryString += '?' + objReq.getQueryString();
            }
            strFullMsg += ", URL: " + strQueryString;
        }

        System.out.println(strFullMsg);
        System.out.println(strMessage);
        blnOK = true;
        return blnOK;
    }

    public synchronized boolean traceScript(String strMessage) {
        return traceScript(strMessage, null);
    }

    /**
     * Fills objConfig from the classpath resources /webiviewer.properties and /charset.properties,
     * then derives layout sizes, far-east languages and a platform name. Any exception, such as a
     * missing resource, is caught and printed; steps finished before it stay in effect and later
     * ones are skipped. A repeat call loads into the same Properties object, so keys from earlier
     * loads remain unless they are overwritten.
     */
    public void loadViewerConfig() {
        try {
            if (null == objConfig) {
                objConfig = new java.util.Properties();
            }
            // The resource is looked up with a leading slash, so the file must sit at the
            // classpath root.
            InputStream inStream1 = getClass().getResource("/webiviewer.properties").openStream();
            try {
                objConfig.load(inStream1);
            } finally {
                inStream1.close();
            }

            // Each getProperty falls back to the field's current value, so a missing key keeps the
            // built-in default.
            LOCAL_FOLDER = objConfig.getProperty("LOCAL_FOLDER", LOCAL_FOLDER);
            LOCAL_FILE = objConfig.getProperty("LOCAL_FILE", LOCAL_FILE);
            DEFAULT_CONTEXT = objConfig.getProperty("DEFAULT_CONTEXT", DEFAULT_CONTEXT);
            VIEWER_CONTEXT = objConfig.getProperty("VIEWER_CONTEXT", VIEWER_CONTEXT);

            String strValue = objConfig.getProperty("FAR_EAST_LANGUAGES");
            if (null != strValue) {
                // The list is split on commas without trimming. "ja, ko" yields "ja" and " ko",
                // and isFELanguage then matches only the exact text, including the space.
                arrFELanguages = split(strValue, ",");
            }

            // These writes go to static fields, so they affect every Utils instance.
            RMB_VISIBLE_WIDTH = objConfig.getProperty("RMB_VISIBLE_WIDTH", RMB_VISIBLE_WIDTH);
            RMB_HIDDEN_WIDTH = objConfig.getProperty("RMB_HIDDEN_WIDTH", RMB_HIDDEN_WIDTH);
            CPB_VISIBLE_WIDTH = objConfig.getProperty("CPB_VISIBLE_WIDTH", CPB_VISIBLE_WIDTH);
            CPB_HIDDEN_WIDTH = objConfig.getProperty("CPB_HIDDEN_WIDTH", CPB_HIDDEN_WIDTH);
            TOOLBAR_HEIGHT = objConfig.getProperty("TOOLBAR_HEIGHT", TOOLBAR_HEIGHT);
            REPORTTABS_HEIGHT = objConfig.getProperty("REPORTTABS_HEIGHT", REPORTTABS_HEIGHT);
            DRILLBAR_HEIGHT = objConfig.getProperty("DRILLBAR_HEIGHT", DRILLBAR_HEIGHT);

            InputStream inStream = getClass().getResource("/charset.properties").openStream();
            java.util.Properties objProperties = new java.util.Properties();
            try {
                objProperties.load(inStream);
            } finally {
                inStream.close();
            }
            // Copies every charset entry into objConfig, overwriting any key of the same name from
            // webiviewer.properties.
            Enumeration objEnum = objProperties.propertyNames();
            String strKey = null;
            while (objEnum.hasMoreElements()) {
                strKey = (String) objEnum.nextElement();
                objConfig.setProperty(strKey, objProperties.getProperty(strKey, ""));
            }

            // Here start the computation of default CDZ platform name
            String strOS = System.getProperty("os.name", "windows").trim();
            // IF the name of OS has some spaces get only the first word over several words
            int iPos = strOS.indexOf(" ");
            if (iPos >= 0) {
                strOS = strOS.substring(0, iPos);
            }
            // Here insert the platform in lower case
            strOS = strOS.toLowerCase();

            // Stored last, so it overrides any os.name key from either file. Example: "Mac OS X"
            // becomes "mac", and a JVM without os.name gives "windows".
            objConfig.setProperty("os.name", strOS);

            objProperties = null;
            inStream1 = null;
            inStream = null;
            // Here End the computation of default CDZ platform name
            objEnum = null;
        } catch (Exception e) {
            System.out.println("Cannot load properties: " + e.getMessage());
        }
    }

    /**
     * Looks up strKey in the ViewerResources bundle for the language stored in the session as
     * CDZ.Language. With no language set, the key itself is returned, so callers then show key
     * names. A value longer than three characters is read as language, one separator character,
     * then country: "fr_FR" gives Locale("fr", "FR") and "de" gives Locale("de", ""). A missing
     * bundle or key makes ResourceBundle throw MissingResourceException.
     */
    public synchronized String getLocalString(String strKey, javax.servlet.http.HttpServletRequest objReq) {
        String strLang = null;

        // getSession() with no argument creates a session when none exists yet.
        javax.servlet.http.HttpSession objSession = objReq.getSession();
        if (null != objSession)
            strLang = (String) objSession.getAttribute("CDZ.Language");

        if (strLang == null) {
            return strKey;
        }

        Locale objLocale = null;
        if (strLang.length() > 3) {
            objLocale = new Locale(strLang.substring(0, 2), strLang.substring(3));
        } else {
            objLocale = new Locale(strLang, "");
        }

        ResourceBundle objMsg = ResourceBundle.getBundle("com.torvevia.ivcdzview.ViewerResources", objLocale);
        return objMsg.getString(strKey);
    }

    public synchronized String getLocalString(String strKey, javax.servlet.http.HttpServletRequest objReq,
            javax.servlet.ServletContext objContext) throws Exception {
        // Wrapper that ignores the servlet context
        return getLocalString(strKey, objReq);
    }

    /**
     * Renders an HTML page for an exception. The message prefix picks the icon and style class, an
     * optional Back button calls history.back(), and a hidden BENCH_ERROR field carries the
     * message for traces. Page text is HTML-escaped before insertion. If building the page fails,
     * for example because the bundle lookup throws, the method returns a minimal page with the
     * escaped failure text and a hidden BENCH_ERROR of CDZ_CATCH_ERROR, so callers get HTML either
     * way.
     */
    public String errorManager(Exception e, boolean blnBackButton, javax.servlet.http.HttpServletRequest objReq) {
        String strOutput = "";
        try {
            String strKindMessage = "ERR";
            // Never set in this method, so every formatted message ends in "(Error: INF )".
            String strErrorNumer = "";
            String strSkinType = "";
            String strSkin = "skin_default";

            // Skin and skin type from the session choose the stylesheet: skin_default with an
            // empty type gives style/skin_default/Layout.css.
            javax.servlet.http.HttpSession objSession = objReq.getSession();
            if (null != objSession) {
                if (null != objSession.getAttribute("CDZ_Skin"))
                    strSkin = (String) objSession.getAttribute("CDZ_Skin");
                if (null != objSession.getAttribute("CDZ_Skin_Type"))
                    strSkinType = (String) objSession.getAttribute("CDZ_Skin_Type");

            }

            String strMessage = e.getMessage();
            if (null == strMessage)
                strMessage = "";
            // A "WARN;" or "INFO;" prefix selects the kind and is removed by its length plus the
            // semicolon, so "WARN;Disk full" becomes WARN with "Disk full". Any other message,
            // including an empty or null one, stays ERR.
            if (strMessage.startsWith("WARN;")) {
                strKindMessage = "WARN";
                strMessage = strMessage.substring(strKindMessage.length() + 1);
            } else if (strMessage.startsWith("INFO;")) {
                strKindMessage = "INFO";
                strMessage = strMessage.substring(strKindMessage.length() + 1);
            }

            // Order matters. The trace field gets the message before formatting, the log gets the
            // formatted text unescaped, and only then is it escaped for the page. Example: "a<b"
            // logs "a<b (Error: INF )" and shows "a&lt;b (Error: INF )".
            String strHTML4Bench = getHTMLElement4Trace(strMessage, strErrorNumer);
            strMessage = getFormattedErrorMsg(strMessage, strErrorNumer);
            traceScript(strMessage, objReq);
            strMessage = encodeHTML(strMessage);

            StringBuffer strBuffer = new StringBuffer("<html>\n");

            strBuffer.append("<head>\n");
            strBuffer.append("<title>" + getLocalString("IDS_CDZ_ERROR_TITLE", objReq) + "</title>\n");
            strBuffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
            strBuffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style/" + strSkin + "/Layout"
                    + strSkinType + ".css\">\n");

            // activeBar runs on load. It clears the parent frame's active bar when the parent
            // defines setActiveBar, and it calls disableWiatMsg when the wait-message form of
            // errorManager has added that function.
            strBuffer.append("<script language=\"javascript\">\n");
            strBuffer.append("   function activeBar(blnStatus) {\n");
            strBuffer.append("      if (\"undefined\" != typeof(parent.setActiveBar)) {\n");
            strBuffer.append("         parent.setActiveBar(blnStatus);\n");
            strBuffer.append("      }\n");
            strBuffer.append("      if (\"undefined\" != typeof(disableWiatMsg)) {\n");
            strBuffer.append("            disableWiatMsg();\n");
            strBuffer.append("      }\n");
            strBuffer.append("   }\n");
            strBuffer.append("</script>\n");

            strBuffer.append("</head>\n");
            strBuffer.append("<body topmargin=\"0\"onload=\"activeBar(false)\">\n");
            strBuffer.append("    <table align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n");
            strBuffer.append("      <tr>\n");
            // Exactly one branch matches, because strKindMessage only ever holds ERR, WARN or
            // INFO.
            if (strKindMessage.equals("ERR")) {
                strBuffer.append("          <td><img src=\"images/critical_icon.gif\"></td>\n");
                strBuffer.append("          <td class=\"Error_Message\">" + strMessage + "</td>\n");
            } else if (strKindMessage.equals("WARN")) {
                strBuffer.append("          <td><img src=\"images/warning_icon.gif\"></td>\n");
                strBuffer.append("          <td class=\"Warning_Message\">" + strMessage + "</td>\n");
            } else if (strKindMessage.equals("INFO")) {
                strBuffer.append("          <td><img src=\"images/information_icon.gif\"></td>\n");
                strBuffer.append("          <td class=\"Info_Message\">" + strMessage + "</td>\n");
            }
            strBuffer.append("      </tr>\n");
            if (blnBackButton) {
                strBuffer.append("      <tr>\n");
                strBuffer.append("        <td colspan=\"2\" align=\"center\">\n");
                // The button label is localized; with no session language it shows the key name.
                strBuffer.append("           <input type=\"button\" name=\"Back\" value=\""
                        + getLocalString("IDS_CDZ_ERROR_BUTTON_BACK_TITLE", objReq)
                        + "\" onClick=\"history.back()\" class=\"Back_Button\">\n");
                strBuffer.append("        </td>\n");
                strBuffer.append("      </tr>\n");

            }
            strBuffer.append("    </table>\n");
            // The hidden trace field goes after the table, already escaped by
            // getHTMLElement4Trace.
            strBuffer.append("   " + strHTML4Bench + "\n");
            strBuffer.append("</body>\n");
            strBuffer.append("</html>\n");
            strOutput = strBuffer.toString();

        } catch (Exception objExc) {
            // The fallback traces without a request, so no URL is logged.
            traceScript("An error occured in errorManager: " + objExc.getMessage());
            String strError = "<html><body>" + "Err INF " + encodeHTML(objExc.getMessage());
            strError += "<input type=\"hidden\" name=\"BENCH_ERROR\" value=\"CDZ_CATCH_ERROR\">\n";
            strError += "</body></html>";
            strOutput = strError;
        }

        return strOutput;
    }

    /**
     * Fills the fixed template "%DESCRIPTION% (Error: INF %NUMBER%)", replacing the first
     * occurrence of each token in turn. Example: ("Timeout", "12") gives "Timeout (Error: INF
     * 12)".
     */
    public String getFormattedErrorMsg(String strMessage, String strErrorNumber) {
        String strFormatted = "%DESCRIPTION% (Error: INF %NUMBER%)";
        String strToken = "%DESCRIPTION%";
        int iPos = strFormatted.indexOf(strToken);
        if (iPos >= 0) {
            String strBegin = strFormatted.substring(0, iPos);
            String strEnd = strFormatted.substring(iPos + strToken.length());
            strFormatted = strBegin + strMessage + strEnd;
        }
        strToken = "%NUMBER%";
        iPos = strFormatted.indexOf(strToken);
        if (iPos >= 0) {
            String strBegin = strFormatted.substring(0, iPos);
            String strEnd = strFormatted.substring(iPos + strToken.length());
            strFormatted = strBegin + strErrorNumber + strEnd;
        }

        return strFormatted;
    }

    /**
     * Example: a message of a"b with an empty number gives the value "Error Number :  - Error
     * Description : a&quot;b", so the quote cannot end the value attribute.
     */
    public String getHTMLElement4Trace(String strMessage, String strErrorNumber) {
        // Hidden field carrying the error number and description for traces.
        String strInfo = "Error Number : " + strErrorNumber + " - Error Description : " + strMessage;
        String strHTML = "<input type=\"hidden\" name=\"BENCH_ERROR\" value=\"" + encodeHTML(strInfo) + "\">";
        return strHTML;
    }

    /**
     * Escapes the five HTML-special characters, with the single quote as &#39;, so the result fits
     * in element text and in either kind of quoted attribute. Null becomes an empty string.
     */
    private String encodeHTML(String strInput) {
        if (null == strInput)
            return "";
        StringBuffer objBuffer = new StringBuffer(strInput.length());
        for (int iCtr = 0; iCtr < strInput.length(); iCtr++) {
            char chVal = strInput.charAt(iCtr);
            switch (chVal) {
                case '"':
                    objBuffer.append("&quot;");
                    break;
                case '\'':
                    objBuffer.append("&#39;");
                    break;
                case '<':
                    objBuffer.append("&lt;");
                    break;
                case '>':
                    objBuffer.append("&gt;");
                    break;
                case '&':
                    objBuffer.append("&amp;");
                    break;
                default:
                    objBuffer.append(chVal);
            }
        }
        return objBuffer.toString();
    }

    /**
     * Adds a refresh() script to the page from errorManager, inserted just before the first
     * "</head>" so it exists before the body loads. refresh() strips the query and the last path
     * segment from the current URL and loads viewDocument.jsp with sRefresh=yes there:
     * ".../cdz/open.jsp?id=3" goes to ".../cdz/viewDocument.jsp?sRefresh=yes". The script also
     * defines publish, save, send and edit as empty functions, so calling them on this page does
     * nothing.
     */
    public String errorManager(Exception e, boolean blnBackButton, boolean blnRefreshButton,
            javax.servlet.http.HttpServletRequest objReq) {
        String strResponse = errorManager(e, blnBackButton, objReq);
        if (blnRefreshButton) {
            int iPos = strResponse.indexOf("</head>");
            if (iPos >= 0) {
                // Insert the refresh script before the end of the head.
                StringBuffer strBuffer = new StringBuffer("<script language=\"javascript\">\n");

                strBuffer.append("\tblnStatus = false;\n");
                strBuffer.append("\tfunction refresh() {\n");

                strBuffer.append("\t\tvar strLocation = self.location.href;\n");
                strBuffer.append("\t\tvar iPos = strLocation.indexOf('?');\n");
                strBuffer.append("\t\tif (iPos>=0) {\n");
                strBuffer.append("\t\t\tstrLocation = strLocation.substring(0, iPos);\n");
                strBuffer.append("\t\t}\n");
                strBuffer.append("\t\tstrLocation = strLocation.substring(0, strLocation.lastIndexOf('/'));\n");
                strBuffer.append("\t\tstrLocation += \"/viewDocument.jsp?sRefresh=yes\";\n");
                strBuffer.append("\t\tself.location = strLocation;\n");
                strBuffer.append("\t}\n");
                strBuffer.append("\tfunction publish() {\n");
                strBuffer.append("\t}\n");
                strBuffer.append("\tfunction save() {\n");
                strBuffer.append("\t}\n");
                strBuffer.append("\tfunction send() {\n");
                strBuffer.append("\t}\n");
                strBuffer.append("\tfunction edit() {\n");
                strBuffer.append("\t}\n");
                strBuffer.append("</script>\n");

                String strToInsert = strBuffer.toString();
                strResponse = strResponse.substring(0, iPos) + strToInsert + strResponse.substring(iPos);
            }
        }

        return strResponse;
    }

    /**
     * Builds on the refresh form, so with both flags the refresh script comes first and this one
     * follows it, both before "</head>". Once disableWiatMsg exists, the base page's onload
     * activeBar calls it. It picks the parent or grandparent frame that has blnReportPageLoaded,
     * marks that frame loaded and open for user actions, and does nothing if neither frame has the
     * flag. It then polls every 100 ms until the frame's ReportToolbar has setDocName, calls it,
     * clears the status bar and stops polling.
     */
    public String errorManager(Exception e, boolean blnBackButton, boolean blnRefreshButton, boolean blnWaitMSG,
            javax.servlet.http.HttpServletRequest objReq) {
        String strResponse = errorManager(e, blnBackButton, blnRefreshButton, objReq);
        if (blnWaitMSG) {
            int iPos = strResponse.indexOf("</head>");
            if (iPos >= 0) {
                // Insert the wait message script before the end of the head.
                StringBuffer strBuffer = new StringBuffer("<script language=\"javascript\">\n");

                strBuffer.append("\tvar objParent = null;\n");
                strBuffer.append("\tfunction disableWiatMsg() {\n");
                strBuffer.append("\t\tif (typeof(parent.blnReportPageLoaded) != \"undefined\") {\n");
                strBuffer.append("\t\t\tobjParent = parent;\n");
                strBuffer.append("\t\t}\n");
                strBuffer.append("\t\telse if (typeof(parent.parent.blnReportPageLoaded) != \"undefined\") {\n");
                strBuffer.append("\t\t\tobjParent = parent.parent;\n");
                strBuffer.append("\t\t}\n");
                strBuffer.append("\t\tif (objParent != null) {\n");
                strBuffer.append("\t\t\tobjParent.blnAllowUserActions = true;\n");
                strBuffer.append("\t\t\tobjParent.blnReportPageLoaded = true;\n");
                strBuffer.append("\t\t\twindow._errWaitMsg = setInterval(\"timedDisableWiatMsg()\", 100);\n");
                strBuffer.append("\t\t}\n");
                strBuffer.append("\t}\n");
                strBuffer.append("\tfunction timedDisableWiatMsg() {\n");
                strBuffer.append("\t\tvar objRep = objParent.ReportToolbar;\n");
                strBuffer.append("\t\tif (typeof(objRep.setDocName) != \"undefined\") {\n");
                strBuffer.append("\t\t\tobjRep.setDocName();\n");
                strBuffer.append("\t\t\twindow.status = '';\n");
                strBuffer.append("\t\t\tclearInterval(window._errWaitMsg);\n");
                strBuffer.append("\t\t}\n");
                strBuffer.append("\t}\n");

                strBuffer.append("</script>\n");

                String strToInsert = strBuffer.toString();
                strResponse = strResponse.substring(0, iPos) + strToInsert + strResponse.substring(iPos);
            }
        }

        return strResponse;
    }

    /**
     * Renders the session-timeout page with the escaped message, an OK button and the hidden
     * BENCH_ERROR field. objSession must be non-null. The OK handler calls goInvalidSession on the
     * parent frame if the parent has it. Otherwise it calls the grandparent's goInvalidSession
     * when that exists, and history.back() runs only when parent.parent is undefined. Unlike
     * errorManager, the title is the fixed text Error and nothing is traced.
     */
    public String sendInvalidSession(String strMessage, javax.servlet.http.HttpSession objSession) {
        String strHTML4Bench = getHTMLElement4Trace(strMessage, "");

        String strSkin = (String) objSession.getAttribute("CDZ_Skin");
        if (strSkin == null) {
            strSkin = "skin_default";
        }
        String strSkinType = (String) objSession.getAttribute("CDZ_Skin_Type");
        if (strSkinType == null) {
            strSkinType = "";
        }

        StringBuffer strBuffer = new StringBuffer("<html>\n");

        strBuffer.append("<head>\n");
        strBuffer.append("<title>Error</title>\n");
        strBuffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
        strBuffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style/" + strSkin + "/Layout" + strSkinType
                + ".css\">\n");

        strBuffer.append("<script language=\"javascript\">\n");
        strBuffer.append("   function activeBar(blnStatus) {\n");
        strBuffer.append("      if (\"undefined\" != typeof(parent.setActiveBar)) {\n");
        strBuffer.append("         parent.setActiveBar(blnStatus);\n");
        strBuffer.append("      }\n");
        strBuffer.append("   }\n");
        strBuffer.append("   function invalidSession() {\n");
        strBuffer.append("      if (\"undefined\" != typeof(parent.goInvalidSession)) {\n");
        strBuffer.append("         parent.goInvalidSession();\n");
        strBuffer.append("      }\n");
        strBuffer.append("      else if (\"undefined\" != typeof(parent.parent)) {\n");
        strBuffer.append("         if (\"undefined\" != typeof(parent.parent.goInvalidSession)) {\n");
        strBuffer.append("            parent.parent.goInvalidSession();\n");
        strBuffer.append("         }\n");
        strBuffer.append("      }\n");
        strBuffer.append("      else {\n");
        strBuffer.append("         history.back();\n");
        strBuffer.append("      }\n");
        strBuffer.append("   }\n");
        strBuffer.append("</script>\n");

        strBuffer.append("</head>\n");
        strBuffer.append("<body topmargin=\"0\" onload=\"activeBar(false)\">\n");
        strBuffer.append("    <table align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n");
        strBuffer.append("      <tr>\n");
        strBuffer.append("        <td><img src=\"images/critical_icon.gif\"></td>\n");
        strBuffer.append("        <td class=\"Error_Message\">" + encodeHTML(strMessage) + "</td>\n");
        strBuffer.append("      </tr>\n");
        strBuffer.append("      <tr>\n");
        strBuffer.append("        <td>&nbsp;</td>\n");
        strBuffer.append("        <td align=\"center\">\n");
        strBuffer.append(
                "           <input type=\"button\" name=\"OK\" value=\"OK\" onClick=\"invalidSession()\" class=\"Back_Button\">\n");
        strBuffer.append("        </td>\n");
        strBuffer.append("      </tr>\n");
        strBuffer.append("    </table>\n");
        strBuffer.append("   " + strHTML4Bench + "\n");
        strBuffer.append("</body>\n");
        strBuffer.append("</html>\n");
        return strBuffer.toString();
    }

    /**
     * Uses a fixed English timeout message.
     */
    public String sendInvalidSession(javax.servlet.http.HttpSession objSession) {
        return sendInvalidSession("User session has timed out.", objSession);
    }

    /**
     * Splits on each occurrence of strDelim, keeping empty fields in the middle but dropping an
     * empty last field. With ",": "a,,b" gives ["a", "", "b"], ",a" gives ["", "a"] and "a," gives
     * ["a"]. Null or empty input gives an empty array. The first pass counts fields to size the
     * array, and the second fills it with the same steps.
     */
    public String[] split(String strToSplit, String strDelim) {
        int count = 0;
        int iPos = 0;
        String strTemp = "";
        String[] arrReturn = new String[0];

        if (strToSplit != null) {
            strTemp = strToSplit;
        }
        if (strTemp.length() > 0) {
            // Counting the number of elements
            while (iPos >= 0) {
                iPos = strTemp.indexOf(strDelim);
                if (iPos >= 0) {
                    strTemp = strTemp.substring(iPos + 1);
                    count++;
                } else if (strTemp.length() > 0) {
                    count++;
                }
            }
            // Dimension of the array to be returned
            arrReturn = new String[count];
            // Filling the array
            strTemp = strToSplit;
            iPos = 0;
            count = 0;
            while (iPos >= 0) {
                iPos = strTemp.indexOf(strDelim);
                if (iPos >= 0) {
                    arrReturn[count] = strTemp.substring(0, iPos);
                    strTemp = strTemp.substring(iPos + 1);
                    count++;
                } else if (strTemp.length() > 0) {
                    arrReturn[count] = strTemp;
                    count++;
                }
            }
        }

        return arrReturn;
    }

    /**
     * Joins with strDelim between elements and none at the ends; a null or empty array gives "".
     * Example: ["a", "", "b"] with "," gives "a,,b".
     */
    public String join(String[] strArray, String strDelim) {

        String strTemp = "";

        if (null != strArray) {
            for (int i = 0; i < strArray.length; i++) {
                if (i == 0) {
                    strTemp = strArray[i];
                } else {
                    strTemp = strTemp + strDelim + strArray[i];
                }
            }
        }
        return strTemp;
    }

    /**
     * Example: " x , y,z " becomes "x,y,z". A null input is returned as null.
     */
    public String trimPrompt(String strAnswers) {
        // Remove the spaces next to the comma
        if (null != strAnswers) {
            String[] strAnswersList = split(strAnswers, ",");
            for (int i = 0; i < strAnswersList.length; i++) {
                strAnswersList[i] = strAnswersList[i].trim();
            }
            strAnswers = join(strAnswersList, ",");
        }
        return strAnswers;
    }

    /**
     * Only the first pair whose text starts with "name=" changes, and the trailing "=" keeps "b"
     * from matching "bb=2". If no pair matches, the input is returned untouched and no pair is
     * added. Example: ("a=1&b=2", "b", "5") gives "a=1&b=5".
     */
    public String updateQueryParameter(String strParameters, String strParamName, String strParameterValue) {
        // Define a function to modify any parameter from the URL string
        if (null != strParameters) {
            String strName = strParamName + "=";
            String[] arrQuery = split(strParameters, "&");
            for (int i = 0; i < arrQuery.length; i++) {
                if (arrQuery[i].startsWith(strName)) {
                    arrQuery[i] = strName + strParameterValue;
                    strParameters = join(arrQuery, "&");
                    break;
                }
            }
        }
        return strParameters;
    }

    /**
     * Blanks the first matching pair, then rebuilds the string from every non-empty entry, which
     * also collapses empty fields such as "&&". Example: ("a=1&b=2&c=3", "b") gives "a=1&c=3", and
     * removing the only pair gives "".
     */
    public String removeQueryParameter(String strParameters, String strParamName) {
        // Define a function to remove any parameter from the URL string
        if (null != strParameters) {
            int i = 0;
            String strName = strParamName + "=";
            String[] arrQuery = split(strParameters, "&");
            for (i = 0; i < arrQuery.length; i++) {
                if (arrQuery[i].startsWith(strName)) {
                    arrQuery[i] = "";
                    break;
                }
            }
            String strBuffer = "";
            for (i = 0; i < arrQuery.length; i++) {
                if (!arrQuery[i].equals("")) {
                    if (strBuffer.equals("")) {
                        strBuffer = arrQuery[i];
                    } else {
                        strBuffer += "&" + arrQuery[i];
                    }
                }
            }
            strParameters = strBuffer;
        }
        return strParameters;
    }

    /**
     * Names are separated by ";": "b;c" removes the first b pair and the first c pair. A null name
     * list changes nothing.
     */
    public String removeQueryParameters(String strParameters, String strParamNames) {
        // Define a function to remove a set of parameters from the URL string
        if (null != strParameters) {
            String[] strNames = split(strParamNames, ";");
            for (int i = 0; i < strNames.length; i++) {
                strParameters = removeQueryParameter(strParameters, strNames[i]);
            }
        }
        return strParameters;
    }

    /**
     * Returns the request URI up to, but not including, its last "/": "/app/viewers/cdz/view.jsp"
     * gives "/app/viewers/cdz".
     */
    public String getURLRoot(javax.servlet.http.HttpServletRequest objReq) {
        String strURL = objReq.getRequestURI();
        int iPos = strURL.indexOf("?");
        if (iPos >= 0) {
            strURL = strURL.substring(0, iPos);
        }
        return strURL.substring(0, strURL.lastIndexOf("/"));
    }

    /**
     * Takes the last segment of the servlet path: "/viewers/cdz/view.jsp" gives "view.jsp", and a
     * path without "/" is returned whole.
     */
    public String getCurrentPageName(javax.servlet.http.HttpServletRequest objReq) {
        String strPage = objReq.getServletPath();
        int iPos = strPage.lastIndexOf('/');
        if (iPos >= 0) {
            strPage = strPage.substring(iPos + 1);
        }
        return strPage;
    }

    /**
     * Unlike encodeHTML, this turns each space into &nbsp;, so runs of spaces keep their width. It
     * leaves single quotes as they are and returns null for null.
     */
    public String convStr(String strInput) {
        if (null == strInput)
            return strInput;
        int i = strInput.length();
        StringBuffer objBuffer = new StringBuffer("");
        for (int iCtr = 0; iCtr < i; iCtr++) {
            char chVal = strInput.charAt(iCtr);
            switch (chVal) {
                case '"':
                    objBuffer.append("&quot;");
                    break;
                case '<':
                    objBuffer.append("&lt;");
                    break;
                case '>':
                    objBuffer.append("&gt;");
                    break;
                case '&':
                    objBuffer.append("&amp;");
                    break;
                case ' ':
                    objBuffer.append("&nbsp;");
                    break;
                default:
                    objBuffer.append(chVal);
            }
        }
        return objBuffer.toString();
    }

    /**
     * String.replace(char, char) swaps every '+' at once, so the loop body runs at most once:
     * "a+b+c" becomes "a_b_c". A null input throws NullPointerException.
     */
    public String convertCharacter(String strInput) {
        while (strInput.indexOf('+') != -1)
            strInput = strInput.replace('+', '_');
        return strInput;
    }

    /**
     * Escapes only double quotes, as a double-quoted HTML attribute needs: say "hi" becomes say
     * &quot;hi&quot;. Null gives "".
     */
    public String convQuotes(String strInput) {
        if (null == strInput)
            return "";
        int i = strInput.length();
        StringBuffer objBuffer = new StringBuffer("");
        for (int iCtr = 0; iCtr < i; iCtr++) {
            char chVal = strInput.charAt(iCtr);
            switch (chVal) {
                case '"':
                    objBuffer.append("&quot;");
                    break;
                default:
                    objBuffer.append(chVal);
            }
        }
        return objBuffer.toString();
    }

    /**
     * Puts a backslash before each double or single quote, so the text can sit inside a quoted
     * JavaScript string: it's becomes it\'s. Both quote cases fall through to default, which then
     * appends the quote itself. Null gives "".
     */
    public String escapeQuotes(String strInput) {
        if (null == strInput)
            return "";
        int i = strInput.length();
        StringBuffer objBuffer = new StringBuffer("");
        for (int iCtr = 0; iCtr < i; iCtr++) {
            char chVal = strInput.charAt(iCtr);
            switch (chVal) {
                case '"':
                case '\'':
                    objBuffer.append("\\");
                default:
                    objBuffer.append(chVal);
            }
        }
        return objBuffer.toString();
    }

    /**
     * Doubles each double quote: the case appends one quote, then falls through to default, which
     * appends the original, so a"b becomes a""b. Null gives "".
     */
    public String doubleQuotes(String strInput) {
        if (null == strInput)
            return "";
        int i = strInput.length();
        StringBuffer objBuffer = new StringBuffer("");
        for (int iCtr = 0; iCtr < i; iCtr++) {
            char chVal = strInput.charAt(iCtr);
            switch (chVal) {
                case '"':
                    objBuffer.append('"');
                default:
                    objBuffer.append(chVal);
            }
        }
        return objBuffer.toString();
    }

    /**
     * CDZ.TokenSessionStore is a Properties object in the session that maps a syntax parameter to
     * the name of another session attribute, and the token is stored under that name. Without the
     * store, or without an entry for strSyntaxParameter, nothing is stored. Example: with the
     * entry tok = CDZ.Tok1, the call ("abc", "tok") sets the session attribute CDZ.Tok1 to "abc".
     */
    public synchronized void setSessionStorageToken(String strToken, String strSyntaxParameter,
            javax.servlet.http.HttpSession objSession) {

        if (null != objSession.getAttribute("CDZ.TokenSessionStore")) {
            String strAttribute = (String) ((java.util.Properties) objSession.getAttribute("CDZ.TokenSessionStore"))
                    .get(strSyntaxParameter);
            if (null != strAttribute) {
                objSession.setAttribute(strAttribute, strToken);
            }
        }
    }

    /**
     * Reads back through the same mapping as setSessionStorageToken: it returns the session
     * attribute named by the store's entry for strSyntaxParameter. It returns null when the store,
     * the entry or that attribute is missing.
     */
    public synchronized String getCurrentStorageToken(String strSyntaxParameter,
            javax.servlet.http.HttpSession objSession) {
        String strToken = null;

        if (null != objSession.getAttribute("CDZ.TokenSessionStore")) {
            String strAttribute = (String) ((java.util.Properties) objSession.getAttribute("CDZ.TokenSessionStore"))
                    .get(strSyntaxParameter);

            if (null != strAttribute) {
                strToken = (String) objSession.getAttribute(strAttribute);
            }
        }
        return strToken;
    }

    /**
     * Scans the store's keys "1", "2" and so on, up to its size, for a value equal to strToken and
     * returns the first such key. Keys outside that numeric run are never examined. Example:
     * {"1"="t1", "2"="t2"} with "t2" returns "2". A null, empty or unmatched token gives null.
     */
    public synchronized String getOldViewerID(String strToken, javax.servlet.http.HttpSession objSession) {
        String strID = null;
        if (null != strToken && !strToken.equals("")) {
            if (null != objSession.getAttribute("CDZ.TokenSessionStore")) {
                java.util.Properties objStorage = (java.util.Properties) objSession
                        .getAttribute("CDZ.TokenSessionStore");
                int iLength = objStorage.size();
                for (int i = 1; i <= iLength; i++) {
                    String strKey = Integer.toString(i);
                    String strSomeToken = objStorage.getProperty(strKey, "");
                    if (strToken.equals(strSomeToken)) {
                        return strKey;
                    }
                }
            }
        }
        return strID;
    }

    /**
     * Reads the semicolon-separated entry for strID from the session's CDZ.docProperties. A
     * missing or empty entry gives five fields, four empty and the last "0". Example:
     * "Sales;x;y;z;2" gives five fields. Because split drops an empty last field, a value ending
     * in ";" yields fewer elements.
     */
    public synchronized String[] getDocProperties(String strID, javax.servlet.http.HttpSession objSession) {
        String strTmp = ((java.util.Properties) objSession.getAttribute("CDZ.docProperties")).getProperty(strID, "");
        String[] arrValues = null;
        if (!strTmp.equals("")) {
            arrValues = split(strTmp, ";");
        } else {
            arrValues = new String[5];
            arrValues[0] = "";
            arrValues[1] = "";
            arrValues[2] = "";
            arrValues[3] = "";
            arrValues[4] = "0";
        }
        return arrValues;
    }

    /**
     * A request attribute, as set by replaceQueryString, wins over the query parameter of the same
     * name. The attribute text "null" marks a cleared parameter, which then counts as absent with
     * no fallback to getParameter. If the parameter is mandatory and absent or empty, an Exception
     * naming it is thrown. If it is optional and absent or empty, a non-null strDefaultValue is
     * used; otherwise the null or "" that was found is returned.
     */
    public synchronized String getQueryParameter(String strParamName, boolean blnMandatory, String strDefaultValue,
            javax.servlet.http.HttpServletRequest objReq) throws Exception {
        String strErrorMsg = "";
        try {
            String strParamValue = null;
            Object objAttr = objReq.getAttribute(strParamName);
            if (null == objAttr) {
                strParamValue = objReq.getParameter(strParamName);
            } else {
                strParamValue = (String) objAttr;
                // The value "null" marks an attribute cleared by replaceQueryString
                if (strParamValue.equals("null"))
                    strParamValue = null;
            }
            // Validation of the parameter
            if (blnMandatory) {
                if (null == strParamValue || strParamValue.equals("")) {
                    // Example: a missing "id" gives the message "Internal Error: Missing id
                    // parameter".
                    strErrorMsg = replace("Internal Error: Missing %PARAMETER% parameter", "%PARAMETER%", strParamName,
                            false);
                    throw new Exception(strErrorMsg);
                }
            } else {
                if (null == strParamValue || strParamValue.equals("")) {
                    if (null != strDefaultValue)
                        strParamValue = strDefaultValue;
                }
            }
            return strParamValue;

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Passes a null default, so an optional absent parameter returns null and an empty one returns
     * "".
     */
    public String getQueryParameter(String strParamName, boolean blnMandatory,
            javax.servlet.http.HttpServletRequest objReq) throws Exception {
        try {
            return getQueryParameter(strParamName, blnMandatory, null, objReq);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Optional lookup with no default, like the three-argument form called with false.
     */
    public String getQueryParameter(String strParamName, javax.servlet.http.HttpServletRequest objReq) throws Exception {
        try {
            return getQueryParameter(strParamName, false, null, objReq);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Rebuilds the query string from the raw one overlaid with request attributes, the state left
     * by replaceQueryString. With no request attributes at all, the raw string, possibly null, is
     * returned. Otherwise it keeps raw pairs containing "=" and sets or appends a pair for each
     * String attribute without a dot in its name. It then moves pairs named in
     * cdz.ListOfParameters to the front in that order and drops pairs whose value is "null".
     * Exceptions are printed, and strQuery is returned as it stands.
     */
    public synchronized String getQueryString(javax.servlet.http.HttpServletRequest objReq) {
        String strQuery = objReq.getQueryString();
        try {
            Enumeration objEnum = objReq.getAttributeNames();
            if (objEnum.hasMoreElements()) {
                // There are request attributes
                Vector objValues = new Vector();

                String strAttrName = "";
                String strAttrValue = "";
                int iParamCount = 0;
                if (null != strQuery) {
                    String[] arrQuery = split(strQuery, "&");
                    int iLen = arrQuery.length;
                    for (int i = 0; i < iLen; i++) {
                        String strPair = arrQuery[i];
                        if (strPair.indexOf('=') >= 0) {
                            // Keep the name=value pairs of the original query
                            objValues.addElement(strPair);
                        }
                    }
                }

                // Read the attributes from last query.
                while (objEnum.hasMoreElements()) {
                    // Attributes arrive in the container's enumeration order; each one replaces
                    // the first pair with the same name or is appended.
                    strAttrName = (String) objEnum.nextElement();
                    if (isViewerParameter(strAttrName, objReq.getAttribute(strAttrName).getClass().getName())) {

                        strAttrValue = (String) objReq.getAttribute(strAttrName);
                        if (null != strAttrValue) {
                            // Update an existing value or add a missing value in the new list of parameters
                            boolean blnFound = false;
                            for (int j = 0; j < objValues.size() && !blnFound; j++) {
                                String strPair = (String) objValues.elementAt(j);
                                int iPos = strPair.indexOf('=');
                                if (iPos >= 0) {
                                    String strTmp = strPair.substring(0, iPos);
                                    if (strAttrName.equals(strTmp)) {
                                        objValues.setElementAt(strAttrName + "=" + strAttrValue, j);
                                        blnFound = true;
                                    }
                                }
                            }
                            if (!blnFound) {
                                objValues.addElement(strAttrName + "=" + strAttrValue);
                            }
                        }
                    }
                }
                iParamCount = objValues.size();
                // Reorder the parameters to follow cdz.ListOfParameters.
                String[] arrParams = (String[]) objReq.getAttribute("cdz.ListOfParameters");
                // Reordering runs only when the list is no longer than the pair count; for list
                // name i, the matching pair is swapped into slot i. Example:
                // replaceQueryString("b=5&c=7") on "a=1&b=2" leaves pairs [a=null, b=5, c=7]. The
                // list [b, c] reorders them to [b=5, c=7, a=null], and the output is "b=5&c=7".
                // Null list slots never match.
                if (null != arrParams) {
                    if (arrParams.length <= iParamCount) {
                        for (int i = 0; i < arrParams.length; i++) {
                            for (int j = 0; j < iParamCount; j++) {
                                String strPair = (String) objValues.elementAt(j);
                                int iPos = strPair.indexOf('=');
                                if (iPos >= 0)
                                    strPair = strPair.substring(0, iPos);
                                if (strPair.equals(arrParams[i])) {
                                    // Swapping values
                                    strPair = (String) objValues.elementAt(i);
                                    objValues.setElementAt(objValues.elementAt(j), i);
                                    objValues.setElementAt(strPair, j);
                                    break;
                                }
                            }
                        }
                    }
                    arrParams = null;
                }
                // Here generate the query string
                strQuery = "";
                for (int i = 0; i < iParamCount; i++) {
                    String strPair = (String) objValues.elementAt(i);
                    int iPos = strPair.indexOf('=');
                    if (iPos >= 0) {
                        // Skips pairs whose value is "null", the marker that replaceQueryString
                        // writes for cleared parameters.
                        if (!strPair.substring(iPos + 1).equals("null")) {
                            if (strQuery.length() > 0) {
                                strQuery += "&";
                            }
                            strQuery += strPair;
                        }
                    }
                }
                objValues = null;
            }
            objEnum = null;
        } catch (Exception e) {
            System.out.println("Call to getQueryString function");
            e.printStackTrace();
        }

        return strQuery;
    }

    /**
     * Returns the value of the first cookie named strCookieName, comparing names case-sensitively.
     * It returns "" when the name is null, there are no cookies, none matches or the matching
     * value is null.
     */
    public synchronized String getCookieValue(String strCookieName, javax.servlet.http.HttpServletRequest objReq) {
        String strCookieValue = "";
        if (null != strCookieName && null != objReq.getCookies()) {
            Cookie objCookie = null;
            Cookie[] arrCookies = objReq.getCookies();
            for (int i = 0; i < arrCookies.length; i++) {
                objCookie = arrCookies[i];
                if (null == objCookie)
                    continue;
                if (objCookie.getName().equals(strCookieName)) {
                    if (null != objCookie.getValue()) {
                        strCookieValue = objCookie.getValue();
                    }
                    break;
                }
            }
            objCookie = null;
        }

        return strCookieValue;
    }

    /**
     * Only String attributes whose names contain no dot count as viewer parameters. This keeps
     * cdz.ListOfParameters, a String[] with a dotted name, and other dotted attribute names out of
     * the rebuilt query string.
     */
    private boolean isViewerParameter(String strName, String strAttrType) {
        boolean blnIsParam = false;

        // Take care of request attributes that are not parameters
        if (null != strName && null != strAttrType && strName.indexOf('.') < 0
                && strAttrType.equals("java.lang.String")) {
            blnIsParam = true;
        }
        return blnIsParam;
    }

    /**
     * Overlays strQuery on the request without changing its real query string. Each name in the
     * current query string gets the attribute "null", then each name=value pair of strQuery sets
     * an attribute, and the new names are stored in order as cdz.ListOfParameters. Pairs without
     * "=" set nothing and leave a null slot in that list. A null strQuery returns the request
     * untouched; failures are printed and rethrown.
     */
    public synchronized HttpServletRequest replaceQueryString(String strQuery,
            javax.servlet.http.HttpServletRequest objReq) throws Exception {

        try {
            if (null == strQuery)
                // No modification for query string
                return objReq;
            String strAttrName = "";
            String strParameters = objReq.getQueryString();
            if (null != strParameters) {
                // Reset all attributes of the request
                String[] arrParameters = split(strParameters, "&");
                for (int i = 0; i < arrParameters.length; i++) {
                    // Clean up Request from previous parameters
                    strAttrName = arrParameters[i];
                    int iPos = arrParameters[i].indexOf('=');
                    if (iPos >= 0) {
                        strAttrName = arrParameters[i].substring(0, iPos);
                    }
                    // The text "null" rather than a null value, so getAttribute still finds it and
                    // getQueryParameter can tell a cleared parameter from one never set.
                    objReq.setAttribute(strAttrName, "null");
                }
            }

            // Here we apply new set of attributes.
            String[] arrParameters = split(strQuery, "&");
            String[] arrParams = new String[arrParameters.length];
            for (int i = 0; i < arrParameters.length; i++) {
                int iPos = arrParameters[i].indexOf('=');
                if (iPos >= 0) {
                    strAttrName = arrParameters[i].substring(0, iPos);
                    objReq.setAttribute(strAttrName, arrParameters[i].substring(iPos + 1));
                    arrParams[i] = strAttrName;
                }
            }
            objReq.setAttribute("cdz.ListOfParameters", arrParams);
            arrParameters = null;
            arrParams = null;
            return objReq;
        } catch (Exception e) {
            System.out.println("Call to updateQueryString function");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Exact, case-sensitive match against the FAR_EAST_LANGUAGES list from loadViewerConfig; false
     * for null or before that list is loaded.
     */
    public boolean isFELanguage(String strLanguage) {
        boolean blnFEL = false;

        if (null != strLanguage) {
            for (int i = 0; i < arrFELanguages.length; i++) {
                if (arrFELanguages[i].equals(strLanguage)) {
                    blnFEL = true;
                    break;
                }
            }
        }
        return blnFEL;
    }

    /**
     * Returns the twelve localized month names, January to December, each single-quoted,
     * backslash-escaped and comma-separated, as text for a JavaScript array. "Short" selects the
     * _SHORT resource keys, and any other value selects full names. Results are cached per
     * instance by strLocaleKey plus suffix, and the first caller's session language decides what
     * is cached, so strLocaleKey must vary with the language. With no session language the key
     * names themselves get cached. A null key or length gives "".
     */
    public synchronized String getCalendarMonths(String strLocaleKey, String strLabelLength,
            javax.servlet.http.HttpServletRequest objReq) {

        String strOutput = "";
        // strLabelLength to manage Full or Short labels ("": Full, "_SHORT" : Short)
        if (null != strLocaleKey && null != strLabelLength) {
            String strSuffix = "";
            if (strLabelLength.equals("Short")) {
                strSuffix = "_SHORT";
            }

            // Load locale key if not already in cache
            if (null == objCalendarMonthRes) {
                objCalendarMonthRes = new java.util.Hashtable();
            }
            // Example: ("fr_FR", "Short") caches under "fr_FR_SHORT" and reads keys such as
            // IDS_CDZ_CALENDAR_MONTH_SHORT_JANUARY.
            String strKey = strLocaleKey + strSuffix;

            if (objCalendarMonthRes.containsKey(strKey)) {
                strOutput = (String) objCalendarMonthRes.get(strKey);
            } else {
                // Build the quoted list of month names
                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_JANUARY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_FEBRUARY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_MARCH", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_APRIL", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_MAY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_JUNE", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_JULY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_AUGUST", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_SEPTEMBER", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_OCTOBER", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_NOVEMBER", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(getLocalString("IDS_CDZ_CALENDAR_MONTH" + strSuffix + "_DECEMBER", objReq));
                strOutput += "'";
                objCalendarMonthRes.put(strKey, strOutput);
            }
        }
        return strOutput;
    }

    /**
     * Works like getCalendarMonths for the seven day names, Monday first through Sunday, with a
     * cache of its own. Here only a null strLocaleKey gives "", and strLabelLength is compared
     * directly.
     */
    public synchronized String getCalendarDays(String strLocaleKey, String strLabelLength,
            javax.servlet.http.HttpServletRequest objReq) {

        String strOutput = "";
        // strLabelLength to manage Full or Short labels ("": Full, "_SHORT" : Short)
        if (null != strLocaleKey) {
            String strSuffix = "";
            if (strLabelLength.equals("Short")) {
                strSuffix = "_SHORT";
            }
            // Load locale key if not already in cache
            if (null == objCalendarDayRes) {
                objCalendarDayRes = new java.util.Hashtable();
            }
            String strKey = strLocaleKey + strSuffix;

            if (objCalendarDayRes.containsKey(strKey)) {
                strOutput = (String) objCalendarDayRes.get(strKey);
            } else {
                // Build the quoted list of day names
                strOutput += "'";
                strOutput += escapeQuotes(
                        getLocalString("IDS_CDZ_CALENDAR_DAY" + strSuffix + "_MONDAY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(
                        getLocalString("IDS_CDZ_CALENDAR_DAY" + strSuffix + "_TUESDAY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(
                        getLocalString("IDS_CDZ_CALENDAR_DAY" + strSuffix + "_WEDNESDAY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(
                        getLocalString("IDS_CDZ_CALENDAR_DAY" + strSuffix + "_THURSDAY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(
                        getLocalString("IDS_CDZ_CALENDAR_DAY" + strSuffix + "_FRIDAY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(
                        getLocalString("IDS_CDZ_CALENDAR_DAY" + strSuffix + "_SATURDAY", objReq));
                strOutput += "',";

                strOutput += "'";
                strOutput += escapeQuotes(
                        getLocalString("IDS_CDZ_CALENDAR_DAY" + strSuffix + "_SUNDAY", objReq));
                strOutput += "'";
                objCalendarDayRes.put(strKey, strOutput);
            }
        }
        return strOutput;
    }

    /**
     * Replaces the first occurrence, or every occurrence when blnReplaceAll is set. Each search
     * starts after the text last put in. Example: replace("a-b-c", "-", "+", false)
     * gives "a+b-c". A null input returns null.
     */
    public String replace(String strInput, String strTarget, String strReplace, boolean blnReplaceAll) {
        String strOutPut = strInput;
        if (null != strInput) {
            int i = 0;
            String strPart1 = null;
            String strPart2 = null;
            int iTargetLength = strTarget.length();
            while (i >= 0) {
                i = strOutPut.indexOf(strTarget, i);
                if (i >= 0) {
                    strPart1 = strOutPut.substring(0, i);
                    strPart2 = strOutPut.substring(i + iTargetLength);
                    strOutPut = strPart1 + strReplace + strPart2;
                    i += strReplace.length();
                    if (!blnReplaceAll) {
                        break;
                    }
                }
            }
        }
        return strOutPut;
    }

    /**
     * No range check is made; any int, including zero or a negative one, is stored.
     */
    public void setBatchSize(int iBatchSize) {
        this.iBatchSize = iBatchSize;
    }

    public int getBatchSize() {
        return this.iBatchSize;
    }

    /**
     * Clears the cache references when the object is finalized; a direct call only empties the
     * calendar caches, which the next lookup rebuilds lazily.
     */
    public void finalize() {
        objRes = null;
        objCalendarMonthRes = null;
        objCalendarDayRes = null;
    }
}
