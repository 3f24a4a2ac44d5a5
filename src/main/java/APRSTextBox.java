/*
 * An applet shows a bounded, scrolling list of lines received from a data feed. init builds the
 * login bytes, lays out the text area and pause button, reads the page parameters and creates the
 * receiver, which start runs and stop replaces. Each line goes through addLine, which drops
 * comment lines and lines that match no filter. addLine also sleeps out any pause and keeps at
 * most maxLines lines in linelist, mirrored in the text area.
 */
import java.awt.Event;
import java.awt.TextArea;
import java.net.InetAddress;
import java.util.Vector;

public class APRSTextBox extends java.applet.Applet {
    TextArea textbox;
    java.awt.Button pauseBtn;
    /**
     * linelist holds the shown lines, oldest first; filterList holds the filter substrings, and
     * any one of them lets a line through.
     */
    Vector linelist, filterList=new Vector();
    APRSRcv theReceiver;
    int maxLines;
    /**
     * A System.currentTimeMillis time; addLine sleeps until it has passed.
     */
    long pauseEnd;
    /**
     * Counts list trims between explicit garbage collections.
     */
    int gclines;
    byte[] loginString;
    String versionString="APRSTextBox 1.6b01";
    boolean hideComments=false;

    private final String labelParam="label";
    private final String backgroundParam="background";
    private final String foregroundParam="foreground";
    private final String fileParam="dataFile";
    private final String maxlinesParam="maxLines";
    private final String loginParam="login";
    private final String hideCommentsParam="hideComments";
    private final String filterN="filter";
    private final String defaultBackground="C0C0C0";
    private final String defaultForeground="000000";
    private final int defaultMaxLines=100;
    private final String serverCmd="serverCmd";

    public void stop() {
        theReceiver.stopReceive();
        // A finished thread can't be restarted, so the next start() needs this fresh receiver.
        theReceiver = new APRSRcv(this, getParameter(fileParam)); // A thread runs once: start() starts a new one
    }

    public String[][] getParameterInfo() {
        String[][] info = {
          {backgroundParam,      "String",  "Background color, format \"rrggbb\""},
          {foregroundParam,      "String",  "Foreground color, format \"rrggbb\""},
          {fileParam,            "String",  "Data Feed, format \"port:address\""},
          {filterN,              "String",  "Display Filter String, N=1-x or'ed together"},
          {loginParam,           "boolean", "Login if true, default is true"},
          {serverCmd,            "String",  "Command to append to the login string"},
          {maxlinesParam,        "int",     "Maximum # of Lines to hold, default=100"},
          {hideCommentsParam,    "boolean", "Hide comment lines, default is false"},
        };
        return info;
    }

    void initForm() {
        textbox = new java.awt.TextArea();
        textbox.setEditable(false);
        textbox.setText("");
        this.setBackground(java.awt.Color.lightGray);
        this.setForeground(java.awt.Color.black);
        this.setLayout(new java.awt.BorderLayout());
        this.add("Center", textbox);
        pauseBtn = new java.awt.Button("Pause (10 seconds)");
        this.add("South", pauseBtn);
    }

    void addLine(String line) {
        int i,l,s;
        if (hideComments && line.startsWith("#")) return;
        i=filterList.size();
        s=1;
        for(l=0; l<i; l++) {
            // s starts at 1, so an empty filter list passes every line; otherwise the first filter
            // found in the line keeps it, and a line matching none is dropped.
            s=line.indexOf((String)filterList.elementAt(l))<0?0:1;
            if (s==1) break;
        }
        if (s==0) return;

        // This sleep runs on the receiver thread, so no lines are read while the pause lasts.
        if (pauseEnd> System.currentTimeMillis()) {
            long pausems=pauseEnd-System.currentTimeMillis();
            if (pausems>0)
                try {
                   Thread.sleep(pausems);
                } catch(InterruptedException e1) {
                }
        }
        linelist.addElement(line);
        // With maxLines 3, a fourth line makes the size 4 and the oldest is removed. The text is
        // then rebuilt from the first two remaining lines, each with a newline, and the third is
        // appended below.
        if (linelist.size()>maxLines) {
            linelist.removeElementAt(0);
            line="";
            // The first line starts the text, the last one gets added below
            i=linelist.size()-1;
            for(l=0; l<i; l++)
                line=line+linelist.elementAt(l)+"\n";
            textbox.setText(line);
            // After 10001 trims System.gc is called and the count restarts.
            if (++gclines>10000) { System.gc(); gclines=0; }
        } else
            textbox.append("\n");
        // Add the last line
        textbox.append((String)linelist.lastElement());
    }

    private void usePageParams() {
        String bg, fg, sl;

        // Setup background and foreground colors
        bg=getParameter(backgroundParam);
        fg=getParameter(foregroundParam);
        // If either color is missing, both defaults are used.
        if (bg == null || fg == null) {
            bg=defaultBackground;
            fg=defaultForeground;
        }
        textbox.setBackground(stringToColor(bg));
        textbox.setForeground(stringToColor(fg));
        setBackground(stringToColor(bg));
        setForeground(stringToColor(fg));

        // Setup line holding queue size
        sl=getParameter(maxlinesParam);
        if (sl == null) maxLines=defaultMaxLines;
        else maxLines=Integer.parseInt(sl);
        linelist = new Vector(maxLines);

        // Get filter strings
        bg=getParameter(filterN+1);
        int i=2;
        while (bg!=null) {
            filterList.addElement(bg);
            bg=getParameter(filterN+i);
            i++;
        }
        sl=getParameter(hideCommentsParam);
        // Comment lines are hidden only when the value equals "true", case ignored.
        hideComments=(sl!=null && sl.length()>0 && sl.toLowerCase().equals("true"));
    }

    protected String getHexString(byte[] theBytes) {
        String theStr="";
        for(int l=0; l<theBytes.length; l++) {
            // toHexString sign-extends negative bytes, so only the last two digits are kept and a
            // single digit gets a leading zero: -1 gives "ffffffff" then "ff", and 10 gives "a"
            // then "0a".
            String hex=Integer.toHexString(theBytes[l]);
            if (hex.length()==1)
                hex="0"+hex;
            else if (hex.length()>2)
                hex=hex.substring(hex.length()-2);
            theStr=theStr+hex;
        }
        return (theStr);
    }

    public void start() {
        theReceiver.startReceive();
    }

    public boolean action(Event evt, Object what) {
        if (evt.target == pauseBtn) {
           // A press only sets a new end when no pause is running, so repeated presses don't
           // stretch a pause past 10 seconds.
           if (pauseEnd<System.currentTimeMillis()) pauseEnd=System.currentTimeMillis()+(10000L);
           return true;
        } else
           return false;
    }

    public void init() {
        String loginName;

        try {
            // The user name uses the document host's address in hex, falling back to the code base
            // host, and then to a fixed name if both lookups fail.
            loginName = "user j"+getHexString(InetAddress.getByName(this.getDocumentBase().getHost()).getAddress())+" pass -1 vers "+versionString;
        } catch(Exception e) {
            try {
                loginName = "user j"+getHexString(InetAddress.getByName(this.getCodeBase().getHost()).getAddress())+" pass -1 vers "+versionString;
            } catch(Exception e2) {
                loginName = "user javAPRS pass -1 vers "+versionString;
            }
        }
        // A non-empty serverCmd follows the version, and the line always ends with CR LF.
        if (getParameter(serverCmd)!=null && getParameter(serverCmd).length()>0)
            loginName=loginName+" "+getParameter(serverCmd)+"\r\n";
        else
            loginName=loginName+"\r\n";
        loginString=new byte[loginName.length()];
        // This getBytes form keeps the low eight bits of each char, one byte per character.
        loginName.getBytes(0, loginString.length, loginString, 0);

        initForm();
        usePageParams();
        System.out.println("Copyright \251 2009 - Jordan Example N0CALL - "+versionString);
        theReceiver = new APRSRcv(this, getParameter(fileParam));
    }

    private java.awt.Color stringToColor(String theColor) {
        // The color needs at least six hex digits, two each for red, green and blue; a shorter or
        // non-hex value throws.
        int r=Integer.decode("0x"+theColor.substring(0,2)).intValue();
        int g=Integer.decode("0x"+theColor.substring(2,4)).intValue();
        int b=Integer.decode("0x"+theColor.substring(4,6)).intValue();
        return new java.awt.Color(r,g,b);
    }
}
