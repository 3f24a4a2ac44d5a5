import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;

public class APRSTextBoxTest {
    /**
     * First line the program must send after connecting, unless login=false; serverCmd text is
     * appended after one space.
     */
    static final String LOGIN="user j7f000001 pass -1 vers APRSTextBox 1.6b01";
    ServerSocket server;
    Socket client;
    APRSViewer viewer;

    void listen(int port) throws Exception {
        // Port 0 picks a free port; tests read it back with getLocalPort to build dataFile or to
        // listen again on that same port.
        server=new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        // Longer than the 30-second retry wait in lostConnectionWaitsThenReconnects, so accept()
        // there does not time out first.
        server.setSoTimeout(40000);
    }

    void accept() throws Exception {
        client=server.accept();
        // Makes readLine and the read() checks throw SocketTimeoutException instead of hanging
        // when nothing arrives.
        client.setSoTimeout(15000);
    }

    // Starts the program as main() does, against a server of this test's own, and accepts its connection
    void connect(String... args) throws Exception {
        listen(0);
        String[] all=new String[args.length+1];
        all[0]="dataFile="+server.getLocalPort()+":127.0.0.1";
        System.arraycopy(args, 0, all, 1, args.length);
        viewer=new APRSViewer(all);
        accept();
    }

    String readLine() throws Exception {
        InputStream in=client.getInputStream();
        String line="";
        int c;
        // Reads one byte at a time, so nothing past the line is consumed; the '\r' and '\n' stay
        // in the result, and at end of stream the partial line is returned.
        while ((c=in.read())>=0) {
            line=line+(char)c;
            if (c=='\n') break;
        }
        return line;
    }

    void send(String... lines) throws Exception {
        for(int l=0; l<lines.length; l++)
            client.getOutputStream().write((lines[l]+"\r\n").getBytes("ISO-8859-1"));
    }

    static String text(Component c) {
        // Text components are trimmed, so a trailing newline after the last line does not break a
        // comparison.
        return c instanceof Label ? ((Label)c).getText() : ((TextComponent)c).getText().trim();
    }

    // Waits until the component shows the expected text, then checks it
    static void waitFor(Component c, String expected, long ms) throws Exception {
        long end=System.currentTimeMillis()+ms;
        while (!expected.equals(text(c)) && System.currentTimeMillis()<end) Thread.sleep(50);
        assertEquals(expected, text(c));
    }

    void close() throws Exception {
        // Sends the event a user's close click would, so processWindowEvent stops and destroys the
        // applet; the null checks let this run when a test never connected.
        if (viewer!=null) viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
        if (client!=null) client.close();
        if (server!=null) server.close();
    }

    @After
    public void tearDown() throws Exception {
        close();
    }

    @Test
    public void logsInAndShowsTheFeed() throws Exception {
        connect();
        assertEquals(LOGIN+"\r\n", readLine());
        send("# server comment", "N0CALL>APRS:>one", "N1CALL>APRS:>two");
        waitFor(viewer.applet.textbox, "# server comment\nN0CALL>APRS:>one\nN1CALL>APRS:>two", 15000);
    }

    @Test
    public void loginTakesServerCmdOrIsLeftOut() throws Exception {
        connect("serverCmd=filter r/49/-72/100");
        assertEquals(LOGIN+" filter r/49/-72/100\r\n", readLine());
        close();

        connect("login=false");
        send("N0CALL>APRS:>one");
        waitFor(viewer.applet.textbox, "N0CALL>APRS:>one", 15000);
        // A timeout here proves no login line was sent; reading any byte fails the test.
        client.setSoTimeout(500);
        try {
            fail("sent "+client.getInputStream().read());
        } catch(SocketTimeoutException e) {
        }
    }

    @Test
    public void showsOnlyFilteredLinesWithoutComments() throws Exception {
        connect("filter1=N0CALL", "filter2=N1CALL", "hideComments=true");
        // The comment line contains N0CALL yet must still be hidden, and N2CALL matches neither
        // filter.
        send("# N0CALL comment", "N2CALL>APRS:>two", "N0CALL>APRS:>zero", "N1CALL>APRS:>one");
        waitFor(viewer.applet.textbox, "N0CALL>APRS:>zero\nN1CALL>APRS:>one", 15000);
    }

    @Test
    public void keepsTheLastMaxLines() throws Exception {
        connect("maxLines=3");
        send("L1", "L2", "L3", "L4", "L5");
        waitFor(viewer.applet.textbox, "L3\nL4\nL5", 15000);
        close();

        // The edge case of a single kept line: L2 must replace L1.
        connect("maxLines=1");
        send("L1", "L2");
        waitFor(viewer.applet.textbox, "L2", 15000);
    }

    @Test
    public void pauseHoldsLinesForTenSeconds() throws Exception {
        connect();
        send("A");
        waitFor(viewer.applet.textbox, "A", 15000);
        java.awt.Button pause=viewer.applet.pauseBtn;
        pause.dispatchEvent(new ActionEvent(pause, ActionEvent.ACTION_PERFORMED, pause.getLabel()));
        long start=System.currentTimeMillis();
        send("B");
        // Two seconds after pausing, B must still be held back.
        Thread.sleep(2000);
        assertEquals("A", text(viewer.applet.textbox));
        waitFor(viewer.applet.textbox, "A\nB", 15000);
        // Allows a second of margin on the ten-second hold.
        assertTrue(System.currentTimeMillis()-start >= 9000);
    }

    @Test
    public void coloursNeedBothParams() throws Exception {
        // Colours are hex RGB: 102030 gives red 0x10, green 0x20, blue 0x30.
        viewer=new APRSViewer(new String[] {"dataFile=none", "background=102030", "foreground=A0B0C0"});
        assertEquals(new Color(0x10, 0x20, 0x30), viewer.applet.textbox.getBackground());
        assertEquals(new Color(0xA0, 0xB0, 0xC0), viewer.applet.textbox.getForeground());
        close();

        viewer=new APRSViewer(new String[] {"dataFile=none", "background=102030"});
        // With only background given, both colours keep their defaults: light grey C0C0C0 and
        // black.
        assertEquals(new Color(0xC0, 0xC0, 0xC0), viewer.applet.textbox.getBackground());
        assertEquals(Color.black, viewer.applet.textbox.getForeground());
    }

    @Test
    public void statusSaysErrorConnectingWithNoServer() throws Exception {
        listen(0);
        int port=server.getLocalPort();
        // The port is now closed, so the connection attempt is refused.
        server.close();
        viewer=new APRSViewer(new String[] {"dataFile="+port+":localhost"});
        waitFor(viewer.status, "Error connecting: localhost:"+port, 15000);
    }

    @Test
    public void lostConnectionWaitsThenReconnects() throws Exception {
        connect();
        readLine();
        int port=server.getLocalPort();
        client.close();
        server.close();
        waitFor(viewer.status, "Lost connection", 15000);
        Thread.sleep(200);
        // TIMED_WAITING shows the receiver thread is sleeping before a retry, not ended or blocked
        // on I/O.
        assertEquals(Thread.State.TIMED_WAITING, viewer.applet.theReceiver.getState());

        // The retry after 30 seconds finds no server, and says so
        waitFor(viewer.status, "Error connecting: 127.0.0.1:"+port, 40000);
        Thread.sleep(1000);
        // The error message must stay put rather than being replaced a second later.
        assertEquals("Error connecting: 127.0.0.1:"+port, viewer.status.getText());

        // Reopening the same port lets the next retry connect.
        listen(port);
        accept();
        assertEquals(LOGIN+"\r\n", readLine());
    }

    @Test
    public void stopAndClosingTheWindowCloseTheConnectionStartOpensItAgain() throws Exception {
        connect();
        readLine();
        viewer.applet.stop();
        // -1 means the program closed its end of the socket.
        assertEquals(-1, client.getInputStream().read());
        client.close();
        viewer.applet.start();
        accept();
        assertEquals(LOGIN+"\r\n", readLine());
        viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
        assertEquals(-1, client.getInputStream().read());
        assertFalse(viewer.isDisplayable());
    }

    @Test
    public void listsTheParametersWithNoArguments() throws Exception {
        PrintStream out=System.out;
        ByteArrayOutputStream printed=new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            APRSViewer.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String info=printed.toString();
        assertTrue(info, info.contains("dataFile\tString\tData Feed, format \"port:address\"\n"));
        // One line per parameter; split drops the trailing empty string, so eight lines mean eight
        // parameters.
        assertEquals(8, info.split("\n").length);
    }
}
