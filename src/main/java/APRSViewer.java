/*
 * APRSViewer: the applet's host. It shows APRSTextBox in a window of its own,
 * takes the applet's parameters as name=value arguments and keeps a status line,
 * as an applet viewer does. With no arguments it lists the applet's parameters.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class APRSViewer extends java.awt.Frame implements AppletStub, AppletContext {
    APRSTextBox applet=new APRSTextBox();
    Label status=new Label("");
    Hashtable params=new Hashtable();
    URL base;

    APRSViewer(String[] args) throws Exception {
        super("APRSTextBox");
        for(int l=0; l<args.length; l++) {
            int i=args[l].indexOf('=');
            // Splits at the first '=', so a value may itself hold '='. An argument with no '='
            // makes substring(0, -1) throw, and no window is built. A repeated name keeps its last
            // value.
            params.put(args[l].substring(0, i), args[l].substring(i+1));
        }
        // Both bases are the working directory as a file URL.
        base=new File("").getAbsoluteFile().toURI().toURL();
        // This makes processWindowEvent run without any listener being registered.
        enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
        // The stub must be set before init(), because getParameter() answers through it.
        applet.setStub(this);
        this.add("Center", applet);
        this.add("South", status);
        applet.init();
        setSize(640, 400);
        setVisible(true);
        // start() comes only after init() and after the window is shown, in the order an applet
        // viewer uses.
        applet.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length>0) {
            new APRSViewer(args);
            return;
        }
        // This applet is never initialised or shown; it only supplies its table of name, type and
        // description rows.
        String[][] info=new APRSTextBox().getParameterInfo();
        for(int l=0; l<info.length; l++)
            System.out.println(info[l][0]+"\t"+info[l][1]+"\t"+info[l][2]);
    }

    // Not handleEvent(): the TextArea's input method listens to this window, and then no 1.0 events reach it
    protected void processWindowEvent(WindowEvent evt) {
        if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
            applet.stop();
            applet.destroy();
            dispose();
        }
        // Passing the event on still delivers it to any window listeners, closing or not.
        super.processWindowEvent(evt);
    }

    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return (String)params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}
    public void showStatus(String msg) { status.setText(msg); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() { return null; }
    public void showDocument(URL url) {}
    public void showDocument(URL url, String target) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return null; }
}
