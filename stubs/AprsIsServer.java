/*
 * AprsIsServer: a small stand-in for an APRS-IS server, to try APRSTextBox on this machine.
 * Run without a build: java stubs/AprsIsServer.java PORT
 * It listens on 127.0.0.1:PORT, greets each client with a '#' line, prints each line a
 * client sends with the client's address, answers the first one (the login) with a
 * logresp line, and sends each line of its standard input to every client. At the end
 * of its input it closes the connections and exits.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class AprsIsServer extends Thread {
    private static Vector<Socket> clients=new Vector<Socket>();
    private Socket sock;

    AprsIsServer(Socket sock) {
        this.sock=sock;
    }

    static void send(Socket sock, String line) {
        try {
            synchronized (sock) {
                sock.getOutputStream().write((line+"\r\n").getBytes("ISO-8859-1"));
            }
        } catch(IOException e) {
            clients.removeElement(sock);
        }
    }

    public void run() {
        String who=sock.getRemoteSocketAddress().toString(), line;
        try {
            BufferedReader in=new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
            for(int l=0; (line=in.readLine())!=null; l++) {
                System.out.println(who+" "+line);
                if (l==0) {
                    String[] words=line.split(" ");
                    // Whatever passcode the login carries, this answers "unverified", unlike
                    // APRS-IS, which checks the passcode.
                    send(sock, "# logresp "+(words.length>1 ? words[1] : "")+" unverified, server AprsIsServer");
                }
            }
        } catch(IOException e) {
        }
        System.out.println(who+" closed");
        clients.removeElement(sock);
    }

    public static void main(String[] args) throws Exception {
        final ServerSocket server=new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor=new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket sock=server.accept();
                        send(sock, "# AprsIsServer, a stand-in APRS-IS server");
                        clients.addElement(sock);
                        new AprsIsServer(sock).start();
                    }
                } catch(IOException e) {
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        BufferedReader in=new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
        String line;
        while ((line=in.readLine())!=null)
            synchronized (clients) {
                for(int l=clients.size()-1; l>=0; l--)
                    send(clients.elementAt(l), line);
            }
        synchronized (clients) {
            for(int l=clients.size()-1; l>=0; l--)
                clients.elementAt(l).close();
        }
        System.exit(0);
    }
}
