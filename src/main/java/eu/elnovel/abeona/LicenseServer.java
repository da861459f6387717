package eu.elnovel.abeona;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * Abstract class, subclass must define method {@link #getProperties(java.lang.String, java.lang.String)}.
 * </p>
 */
public abstract class LicenseServer {
    /**
     * End of text line for HTTP protocol (CR+LF).
     */
    private static final String CRLF = "\r\n";
    
    /**
     * Server socket used to accept client sockets.
     */
    private ServerSocket serverSocket;
    
    /**
     * <code>true</code> if server is running.
     */
    private boolean isRunning;
    
    /**
     * Thread which runs server.
     */
    private Runner runner;

    /**
     * Tests for running status.
     * @return <code>true</code> when server is running.
     */
    public synchronized boolean isRunning() {
        return isRunning;
    }

    /**
     * Starts License Server, on given port.
     * @param port listening port.
     */
    public void start(int port) {
        System.out.println("Exemplar Abeona License Server");
        if (isRunning()) {
            throw new IllegalStateException("Server is already running.");
        }
        
        if (port <= 0) {
            throw new IllegalStateException("Invalid port value (" + port + ").");
        }
        
        serverSocket = null;
        try {
            serverSocket = new ServerSocket(port);
            System.out.println("Listening on port " + port);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Server could not listen on port " + port);
        }
        
        runner = new Runner();
        isRunning = true;
        runner.start();
    }

    /**
     * Stops License server. Only active server can be stopped.
     */
    public void stop() {
        if (!isRunning()) {
            throw new IllegalStateException("Server is not running.");
        }
        synchronized (this) {
            isRunning = false;
        }
        // unblock accept(), then wait for the runner to end: the port is free after that
        try {
            serverSocket.close();
            runner.join();
        } catch (IOException | InterruptedException e) {
        }
    }

    /**
     * Abstract method, called when a client needs license file for specified
     * application and user.
     *
     * @param application name of client application
     * @param user name of user
     * @return license file properties for given client
     */
    protected abstract Properties getProperties(String application, String user);

    /**
     * Runs server.
     */
    private class Runner
        extends Thread
    {
        /**
         * Called by Thread class.
         */
        @Override
        public void run() {
            while (isRunning()) {
                try {
                    final Socket clientSocket = serverSocket.accept();
                    final Processor processor = new Processor(clientSocket);
                    processor.start();
                } catch (Throwable e) {
                    if (isRunning()) {
                        System.out.println("LicenseServer.Runner exception thrown");
                        e.printStackTrace();
                    }
                }
            }
            
            // close server socket
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
    
    /**
     * Processes request.
     */
    private class Processor
        extends Thread
    {
        /**
         * Remote socket.
         */
        private Socket socket;
        
        /**
         * Creates new processor.
         */
        public Processor(Socket socket) {
            this.socket = socket;
        }
        
        @Override
        public void run() {
            try {
                process(socket);
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }
        
        /**
         * Reads request on given socket and processes it.
         * @param socket socket which stores request and will be used to send response.
         */
        private void process(Socket socket) {
            InputStream input = null;
            OutputStream output = null;
            try {
                input = socket.getInputStream();
                // request line, ignored
                String line = readLine(input);
                
                final Map<String, String> headerFields = new HashMap<>();
                while (true) {
                    line = readLine(input);
                    
                    if ((CRLF.equals(line)) || ("".equals(line))) {
                        break;
                    } else {
                        int colon = line.indexOf(':');
                        if (colon <= 0) {
                            continue;
                        }
                        final String key = line.substring(0, colon).trim();
                        final String value = line.substring(colon + 1).trim();
                        headerFields.put(key, value);
                    }
                }
                
                // skip the request body, none without Content-Length
                final int available = Integer.parseInt(headerFields.getOrDefault("Content-Length", "0"));
                for (int i = 0; i < available; ++i) {
                    int c = input.read();
                    if (c == -1) {
                        throw new RuntimeException("Error: Content-Length=" + available +
                                ", but real size=" + i);
                    }
                }
                
                final String application = headerFields.get("Abeona.Application");
                final String user = headerFields.get("Abeona.User");
                final Properties properties = getProperties(application, user);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                if ((properties == null) || (properties.isEmpty())) {
                    bos.write(' ');
                } else {
                    Writer writer = new OutputStreamWriter(bos, "utf-8");
                    for (Object obj : properties.keySet()) {
                        String key = (String) obj;
                        String value = properties.getProperty(key);
                        
                        writer.write(key);
                        writer.write("=");
                        writer.write(value);
                        writer.write(CRLF);
                    }
                    
                    writer.flush();
                }
                
                final int size = bos.size();
                socket.setSendBufferSize(size);
                
                output = socket.getOutputStream();
                
                {
                    // status line:
                    final String statusLine = "HTTP/1.0 200 OK" + CRLF;
                    output.write(statusLine.getBytes());

                    // server name
                    final String serverLine = "Server: Abeona HTTP License Server 1.0" + CRLF;
                    output.write(serverLine.getBytes());

                    // content type
                    final String contentTypeLine = "Content-type: application/abeona" + CRLF;
                    output.write(contentTypeLine.getBytes());

                    // content length
                    final String contentLengthLine = "Content-Length: " + Integer.toString(size) + CRLF;
                    output.write(contentLengthLine.getBytes());

                    // end of header
                    output.write(CRLF.getBytes());
                }
                
                // write bytes:
                final byte[] response = bos.toByteArray();
                for (int i = 0; i < size; i += 512) {
                    int len = size - i;
                    if (len <= 0) {
                        break;
                    }
                    if (len > 512) {
                        len = 512;
                    }
                    output.write(response, i, len);
                }
                bos = null;
                output.flush();
                
                output.close();
                socket.close();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            
        }
        
        /**
         * Reads line from given input.
         * @param input stream from which line is read
         * @return read line
         */
        private String readLine(InputStream input) {
            final StringBuilder sb = new StringBuilder();
            try {
                for (;;) {
                    int c = input.read();
                    if (c == -1) {
                        break;
                    }
                    if (c == '\r') {
                        continue;
                    }
                    if (c == '\n') {
                        break;
                    }
                    sb.append((char) c);
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            return sb.toString();
        }
    }
}
