/*
 * Reads lines from a TCP data feed on a background thread and passes each one to the owning
 * APRSTextBox through addLine. run parses the "port:host" setting and opens the socket with
 * GetStream, then keeps reading. A read error or end of stream drops the stream, and run waits up
 * to 30 seconds before it reconnects. stopReceive clears isstarted, wakes that wait and closes the
 * socket so that a blocked read ends.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

public class APRSRcv extends Thread {
    private APRSTextBox theApplet;
    private String addrPort;
    private BufferedReader theStream=null;
    private int portNum;
    /**
     * Keeps start() from being called twice, since a Thread can run only once; run polls it to
     * know when to exit.
     */
    private boolean isstarted=false;
    private Socket sock=null;

    APRSRcv(APRSTextBox theApplet, String addrPort) {
        super("Receive Thread");
        this.theApplet=theApplet;
        this.addrPort=addrPort;
    }

    public synchronized void startReceive() {
        if (!isstarted) {
            isstarted=true;
            start();
        }
    }

    public synchronized void stopReceive() {
        if (isstarted) {
            isstarted=false;
            // notify cuts short run's 30 second wait, and closing the socket makes a blocked
            // readLine throw, which run treats as a normal stop.
            notify();
            try { sock.close(); } catch(Exception e) {}
            sock=null;
            theStream=null;
        }
    }

    public void run() {
        String theLine=null;

        // The port comes before the colon and the host after it, so "5000:server" gives portNum
        // 5000 and addrPort "server"; with no colon the thread simply ends.
        if ((addrPort.indexOf(':')<0)) return;
        portNum=Integer.parseInt(addrPort.substring(0, addrPort.indexOf(':')));
        addrPort=addrPort.substring(addrPort.indexOf(':')+1);

        // GetStream throws only when the security checks fail; a failed connect leaves theStream
        // null, and the loop below retries it.
        try { GetStream(); } catch(Exception e) { return; }

        while (isstarted) {
            while (theStream==null) {
                synchronized (this) {
                    try { wait(30000); } catch(Exception e) {}
                    if (!isstarted) return;
                }
                try { GetStream(); } catch(Exception e) { return; }
            }
            theLine=null;
            try {
                theLine=theStream.readLine();
                // A null line means the server closed the stream, so it is handled like a read
                // error.
                if (theLine==null) throw new java.io.EOFException();
            } catch(Exception e) {
                if (!isstarted) return; // Don't default to 'lost', this OK
                theApplet.showStatus("Lost connection");
                System.out.println(e+"Error reading data stream: "+addrPort+":"+portNum);
                // Clearing theStream sends the loop back to the wait-and-reconnect step.
                theStream=null;
            }
            if (theLine!=null) theApplet.addLine(theLine);
            Thread.yield();
        }
    }

    private synchronized void GetStream() throws Exception {
        // When the connect check is denied, the code tries to enable the privilege through a class
        // looked up by name, then falls back to building a SocketPermission; only if that also
        // fails is the exception rethrown, which ends run.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            try {
                security.checkConnect(addrPort, portNum);
            } catch(Exception e) {
                // No default security so try to enable it
                try {
                    Class[] argClasses = { String.class };
                    Object[] argValues = { "UniversalConnect" };
                    Class theClass = Class.forName("netscape.security.PrivilegeManager");
                    Method m = theClass.getMethod("enablePrivilege", argClasses);
                    m.invoke(null, argValues);
                } catch(Exception e2) {
                    // Didn't work, try SocketPermission
                    try {
                        Class[] argClasses = { String.class, String.class };
                        Object[] argValues = { addrPort+":"+portNum, "connect" };
                        Class  theClass = Class.forName("java.net.SocketPermission");
                        Constructor m = theClass.getConstructor(argClasses);
                        m.newInstance(argValues);
                    } catch (Exception e3) {
                        System.out.println("Failed Security");
                        throw e3;
                    }
                }
            }
        }

        // With sock null, close throws inside the try and is ignored.
        try { sock.close(); } catch(Exception e) {}
        sock=null;
        try {
            // A failed connect is only reported, which leaves theStream null so that run retries
            // later.
            sock = new Socket(InetAddress.getByName(addrPort),portNum);
        } catch(Exception e) {
            theApplet.showStatus("Error connecting: "+addrPort+":"+portNum);
            System.out.println(e+"\r\nError connecting: "+addrPort+":"+portNum);
        }

        if (sock != null) {
            try {
                theStream = new BufferedReader(new InputStreamReader(sock.getInputStream()),512);
                // The login string is sent unless the login parameter holds something other than
                // "true" (case ignored); a missing or empty value still logs in.
                String param = theApplet.getParameter("login");
                if (param == null || param.length()==0 || param.toLowerCase().equals("true"))
                    sock.getOutputStream().write(theApplet.loginString);
            } catch(Exception e) {
                theApplet.showStatus("Error opening data stream: "+addrPort+":"+portNum);
                System.out.println(e+"\r\nError opening data stream: "+addrPort+":"+portNum);
                // Both reader and socket are cleared so that run treats this as a lost connection.
                try { theStream.close(); } catch(Exception e3) {}
                theStream=null;
                try { sock.close(); } catch(Exception e3) {}
                sock=null;
            }
        }
    }
}
