package pe;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Client {
    // Milli seconds to sleep
    private static final int SLEEPTIME = 10;
    private String     serverAddress = "127.0.0.1";
    private int        serverPort = 1234;
    private String     proxyServerAddress = null;
    private int        proxyServerPort = 8080;
    private String     currentUserId = "";
    private String     currentPassword = "";
    private int        securityMode = 0;
    private boolean    onLine = true;
    private Services   services = null;
    private boolean    synchronize = true;
    private String     truststore = "";
    private String     truststorePassword = "";
    private String     domain = "";
    private String     proxyServerUserId = "";
    private String     proxyServerPassword = "";
    private String     proxyServerUrl = null;
	private boolean    logServerCommands = false;

	// Array with characters for base 64 encoding
    private             char[] alphabet =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
        .toCharArray();

    private static SimpleDateFormat simpleDateTime = 
    	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final String SYNCLOG_FILE = "logs/synclog.txt";


    /**
     * Get path and filename for truststore.
     * @return                       Path and filename for truststore
     */
    public String getTruststore() {
        return truststore;
    }

    /**
     * Set path and filename for truststore.
     * @param truststore           Path and filename for truststore
     */
    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    /**
     * Get password for truststore.
     * @return                       Password for truststore
     */
    public String getTruststorePassword() {
        return truststorePassword;
    }

    /**
     * Set password for truststore.
     * @param truststorePassword     Password for truststore
     */
    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    /**
     * Constructor.
     */
    public Client() {
		createOfflineService();
    }

    public Client(boolean createOfflineService) {
		if (createOfflineService) {
			createOfflineService();
		}
    }
    
    /**
     * Creates an offline Services object
     */
    public void createOfflineService() {
		services = new Services();
		services.initParameters(logServerCommands, 
					2000,
					"English",
					false,
					null,
					"",
					1234,
					null,
					"",
					false,
					false,
					false,
					0);
		if (!services.initServices()) {
		    flowLog("Failed to initialize services");
		}
    }

    
    //----------------------------------------------------------------------
    // SERVER & PROXY SERVER
    //----------------------------------------------------------------------
    
    /**
     * Set server address.
     * @param serverAddress            Server host
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Get server address.
     * @return                         Server host
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Set server port.
     * @param serverPort               Server port
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Get server port.
     * @return                         Server port
     */
    public int getServerPort() {
        return serverPort;
    }

    
    /**
     * Set security mode.
     * @param securityMode              Security mode 1 = SSL, 0 = no SSL
     */
    public void setSecurityMode(int securityMode) {
        this.securityMode = securityMode;
    }


    /**
     * Get security mode
     * @return                          Security mode
     */
    public int getSecurityMode() {
        return securityMode;
    }

    
    /**
     * Set proxy server address. 
     * Null means no proxy server.
     * @param proxyServerAddress        Proxy server address
     */
    public void setProxyServerAddress(String proxyServerAddress) {
        this.proxyServerAddress = proxyServerAddress;
    }


    /**
     * Get proxy server address. 
     * Null means no proxy server.
     * @return                         Proxy server address
     */
    public String getProxyServerAddress() {
        return proxyServerAddress;
    }


    /**
     * Set proxy server port.
     * @param serverPort               Proxy server port
     */
    public void setProxyServerPort(int serverPort) {
        proxyServerPort = serverPort;
    }


    /**
     * Get proxy server port.
     * @return                         Proxy server port
     */
    public int getProxyServerPort() {
        return proxyServerPort;
    }


    //----------------------------------------------------------------------
    // ONLINE/OFFLINE
    //----------------------------------------------------------------------
    
    /**
     * Set on-line status.
     * @param onLine                  true indicates on-line status, false
     *                                indicates off-line status
     * @return                        Set on-line status
     */
    public boolean setOnLine(boolean onLine) {
        this.onLine = onLine;
        return onLine;
    }

	/**
	 * Updates the Services object with XML-file from server.
	 * @return		true is the files were successfully updated
	 */
	public boolean updateFromServer() {
		if (!fetchXMLFiles()) return false;
		services.loadXMLFiles(false);
		return true;
	}

    /**
     * On-line status.
     * @return       True if on-line, false if off-line
     */
    public boolean isOnLine() {
        return onLine;
    }


    /**
     * Set password.
     * @param userId                      User:s Id
     * @param password                    User:s password
     */
    public void setPassword(String userId, String password) {
        currentUserId = userId;        
        currentPassword = password;  
    }
      
    /**
     * Get current stored user password.
     * @return                            User password
     */
    public String getPassword() {
        return currentPassword;
    }


    /**
     * Get stored user id.
     * @return                            User:s Id
     */
    public String getUserId() {
        return currentUserId;
    }


    //----------------------------------------------------------------------
    // CALL SERVICE
    //----------------------------------------------------------------------


    /**
     * Call service with up to nine parameters.
     * @param parameter1           Parameter 1
     * @param parameter2           Parameter 2
     * @param parameter3           Parameter 3
     * @param parameter4           Parameter 4
     * @param parameter5           Parameter 5
     * @param parameter6           Parameter 6
     * @param parameter7           Parameter 7
     * @param parameter8           Parameter 8
     * @param parameter9           Parameter 9
     * @return                     Server response in xml
     */
    public String callService(
                    String service,
                    String parameter1,
                    String parameter2,
                    String parameter3,
                    String parameter4,
                    String parameter5,
                    String parameter6,
                    String parameter7,
                    String parameter8,
                    String parameter9) {


        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);
        request.addParameter("param2", parameter2);
        request.addParameter("param3", parameter3);
        request.addParameter("param4", parameter4);
        request.addParameter("param5", parameter5);
        request.addParameter("param6", parameter6);
        request.addParameter("param7", parameter7);
        request.addParameter("param8", parameter8);
        request.addParameter("param9", parameter9);

        return callOnOffLineService(request);
    }


    /**
     * Call service with up to eight parameters.
     * @param parameter1           Parameter 1
     * @param parameter2           Parameter 2
     * @param parameter3           Parameter 3
     * @param parameter4           Parameter 4
     * @param parameter5           Parameter 5
     * @param parameter6           Parameter 6
     * @param parameter7           Parameter 7
     * @param parameter8           Parameter 8
     * @return                     Server response in xml
     */
    public String callService(
                    String service,
                    String parameter1,
                    String parameter2,
                    String parameter3,
                    String parameter4,
                    String parameter5,
                    String parameter6,
                    String parameter7,
                    String parameter8) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);
        request.addParameter("param2", parameter2);
        request.addParameter("param3", parameter3);
        request.addParameter("param4", parameter4);
        request.addParameter("param5", parameter5);
        request.addParameter("param6", parameter6);
        request.addParameter("param7", parameter7);
        request.addParameter("param8", parameter8);

        return callOnOffLineService(request);
    }


    /**
     * Call service with up to seven parameters.
     * @param parameter1           Parameter 1
     * @param parameter2           Parameter 2
     * @param parameter3           Parameter 3
     * @param parameter4           Parameter 4
     * @param parameter5           Parameter 5
     * @param parameter6           Parameter 6
     * @param parameter7           Parameter 7
     * @return                     Server response in xml
     */
    public String callService(String service,
                              String parameter1,
                              String parameter2,
                              String parameter3,
                              String parameter4,
                              String parameter5,
                              String parameter6,
                              String parameter7) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);
        request.addParameter("param2", parameter2);
        request.addParameter("param3", parameter3);
        request.addParameter("param4", parameter4);
        request.addParameter("param5", parameter5);
        request.addParameter("param6", parameter6);
        request.addParameter("param7", parameter7);

        return callOnOffLineService(request);
    }

    
    /**
     * Call service with up to six parameters.
     * @param parameter1           Parameter 1
     * @param parameter2           Parameter 2
     * @param parameter3           Parameter 3
     * @param parameter4           Parameter 4
     * @param parameter5           Parameter 5
     * @param parameter6           Parameter 6
     * @return                     Server response in xml
     */
    public String callService(String service,
                              String parameter1,
                              String parameter2,
                              String parameter3,
                              String parameter4,
                              String parameter5,
                              String parameter6) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);
        request.addParameter("param2", parameter2);
        request.addParameter("param3", parameter3);
        request.addParameter("param4", parameter4);
        request.addParameter("param5", parameter5);
        request.addParameter("param6", parameter6);

        return callOnOffLineService(request);
    }

    
    /**
     * Call service with up to five parameters.
     * @param parameter1           Parameter 1
     * @param parameter2           Parameter 2
     * @param parameter3           Parameter 3
     * @param parameter4           Parameter 4
     * @param parameter5           Parameter 5
     * @return                     Server response in xml
     */
    public String callService(String service,
                              String parameter1,
                              String parameter2,
                              String parameter3,
                              String parameter4,
                              String parameter5) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);
        request.addParameter("param2", parameter2);
        request.addParameter("param3", parameter3);
        request.addParameter("param4", parameter4);
        request.addParameter("param5", parameter5);

        return callOnOffLineService(request);
    }


    /**
     * Call service with up to four parameters.
     * @param parameter1           Parameter 1
     * @param parameter2           Parameter 2
     * @param parameter3           Parameter 3
     * @param parameter4           Parameter 4
     * @return                     Server response in xml
     */
    public String callService(String service,
                              String parameter1,
                              String parameter2,
                              String parameter3,
                              String parameter4) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);
        request.addParameter("param2", parameter2);
        request.addParameter("param3", parameter3);
        request.addParameter("param4", parameter4);

        return callOnOffLineService(request);
    }


    /**
     * Call service with up to three parameters.
     * @param parameter1           Parameter 1
     * @param parameter2           Parameter 2
     * @param parameter3           Parameter 3
     * @return                     Server response in xml
     */
    public String callService(String service,
                              String parameter1,
                              String parameter2,
                              String parameter3) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);
        request.addParameter("param2", parameter2);
        request.addParameter("param3", parameter3);

        return callOnOffLineService(request);
    }


    /**
     * Call service with up to two parameters.
     * @param parameter1           Parameter 1
     * @param parameter2           Parameter 2
     * @return                     Server response in xml
     */
    public String callService(String service, String parameter1,
                              String parameter2) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);
        request.addParameter("param2", parameter2);

        return callOnOffLineService(request);
    }


    /**
     * Call service with one parameter.
     * @param parameter1           Parameter 1
     * @return                     Server response in xml
     */
    public String callService(String service, String parameter1) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);
        request.addParameter("param1", parameter1);

        return callOnOffLineService(request);
    }


    /**
     * Call service with no parameters.
     * @return                     Server response in xml
     */
    public String callService(String service) {

        HTTPRequest request = new HTTPRequest();
        request.setCommand(service);

        return callOnOffLineService(request);
    }


    /**
     * Call service in mode On- or Off-line.
     * @param request              HTTP Request of the service with parameters
     *                             user id and password
     * @return                     Server response in xml
     */
    public String callOnOffLineService(HTTPRequest request) {
        try {

            request.addParameter("user_id", currentUserId);
            request.addParameter("password", currentPassword);
            request.addParameter("guid", PEUtil.createGUID());

            String command = request.getCommandString();

            if (isOnLine()) {

                return callServerService(command);

            }
            else {

                return offLineCallService(command);

            }

        } catch (Throwable e) {

            return "-2";
        }

    }


    /**
     * Call a service on the server.
     * @param command              Service command
     * @return                     Server response in xml
     */
    public String callServerService(String command) {


        // Create and connect socket
        Socket            socket = null;
        String            file;
        BufferedOutputStream bufferedOutStream = null;
        BufferedReader inStream = null;
        PrintStream       outStream = null;
        InputStreamReader inputStreamReader = null;
        OutputStreamWriter outputStreamWriter = null;
		URLConnection connection = null;

        if (domain != null && !"".equals(domain)) {

            StringBuffer fileBuffer = new StringBuffer();
            fileBuffer.append("/");
            fileBuffer.append(domain);
                       
            if (!command.startsWith("/")) {

                fileBuffer.append("/");

            }

            fileBuffer.append(command);
            file = fileBuffer.toString();
            
        }
        else
        if (!command.startsWith("/")) {
        	
            StringBuffer fileBuffer = new StringBuffer();
            fileBuffer.append("/");
            fileBuffer.append(command);
            file = fileBuffer.toString();
        	
        }
        else {
        	
            file = command;
        	
        }

        String retStr="";

        try {

            if (securityMode != 1) {
            	
				if (this.proxyServerAddress != null && 
				        !"".equals(this.proxyServerAddress)) {
            	
					System.getProperties().put("proxySet", "true");
					System.getProperties().put("proxyHost", 
							                   this.proxyServerAddress);
					System.getProperties().put("proxyPort", 
							                   PEUtil.int2String(this.proxyServerPort));
				}

				Vector pathAndQuery = PEUtil.splitString(file, "?");

				String path = (String)pathAndQuery.elementAt(0);


				URL url = new URL("http", this.serverAddress, 
							this.serverPort, path);

				// Use a proxy script
				if (connection == null && 
					proxyServerUrl != null && 
					!"".equals(proxyServerUrl)) {

					connection = connectProxyScript(url, this.proxyServerUrl);

				}

				if (connection == null) {

					try {

						connection = url.openConnection();

					} catch (IOException ioe) {

						connection = null;

					}

				}

				if (connection == null) {

					flowLog("Failed to connect to server");
					return "-1";

				}

                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection httpConnection = 
                    		(HttpURLConnection)connection;
                    
                    httpConnection.setRequestMethod("POST");       	
                }

                if (this.proxyServerUserId != null && 
                    !"".equals(proxyServerUserId) &&
                    this.proxyServerPassword != null) {
                	
                	String password = proxyServerUserId + ":" + proxyServerPassword;
                	String encodedPassword = "Basic " + new String(base64Encode(password.getBytes()));
                	
                	connection.setRequestProperty("Proxy-Authorization", encodedPassword);

                }

    			connection.setRequestProperty(
  			              "User-Agent",
  				          "Mozilla/4.0 (compatible; MSIE 6.0; "+
  				          "Windows NT 5.1; SV1; .NET CLR 1.1.4322)");

				if (pathAndQuery.size() == 2) {
					
					String query = (String)pathAndQuery.elementAt(1);
					
					connection.setDoOutput(true);
					
					 outputStreamWriter 
					    	= new OutputStreamWriter(connection.getOutputStream());
					outputStreamWriter.write(query);
					outputStreamWriter.flush();
				}

				InputStream inputStream = connection.getInputStream();
				
				// Convert to a reader using UTF-8 character encoding
				inStream = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));
            	
            }
            else {


            	System.setProperty("javax.net.ssl.trustStore", 
                    this.getTruststore());
                System.setProperty("javax.net.ssl.trustStorePassword", 
                    this.getTruststorePassword());

            	// PROXY
				if (this.proxyServerAddress == null || 
				    "".equals(this.proxyServerAddress)) {

					Vector pathAndQuery = PEUtil.splitString(file, "?");

					String path = (String)pathAndQuery.elementAt(0);

					URL url = new URL("https", this.serverAddress, 
									  this.serverPort, path);

					// Use a proxy script
					if (connection == null && 
						proxyServerUrl != null && 
						!"".equals(proxyServerUrl)) {

						connection = connectProxyScript(url, this.proxyServerUrl);

					}

					if (connection == null) {

						try {

							connection = url.openConnection();

						} catch (IOException ioe) {

							connection = null;

						}

					}

					if (connection == null) {

						flowLog("Failed to connect to server");
						return "-1";

					}

					
	                if (connection instanceof HttpsURLConnection) {
	                    HttpsURLConnection httpsConnection 
	                          = (HttpsURLConnection)connection;
	                    
	                	httpsConnection.setRequestMethod("POST");
	                }

					if (this.proxyServerUserId != null && 
					    !"".equals(proxyServerUserId) &&
						this.proxyServerPassword != null) {
							
						String password = proxyServerUserId + ":" + proxyServerPassword;
						String encodedPassword = "Basic " + new String(base64Encode(password.getBytes()));

						connection.setRequestProperty("Proxy-Authorization", encodedPassword);

					}

				    connection.setRequestProperty(
				                 "User-Agent",
					             "Mozilla/4.0 (compatible; MSIE 6.0; "+
				                 "Windows NT 5.1; SV1; .NET CLR 1.1.4322)");


					if (pathAndQuery.size() == 2) {

						String query = (String)pathAndQuery.elementAt(1);

						connection.setDoOutput(true);

						outputStreamWriter 
							= new OutputStreamWriter(connection.getOutputStream());
						outputStreamWriter.write(query);
						outputStreamWriter.flush();
					}

					InputStream inputStream = connection.getInputStream();
					
					// Convert to a reader using UTF-8 character encoding
					inStream = new BufferedReader(
							new InputStreamReader(inputStream, "UTF-8"));
				}
				else {
					// Tunnel through the proxy with CONNECT and run SSL over the tunnel
					SSLSocketFactory sslFactory = 
							(SSLSocketFactory)SSLSocketFactory.getDefault();
					
					Socket tunnel = new Socket(this.proxyServerAddress, this.proxyServerPort);
					socket = tunnel;
							
					doTunnelHandshake(tunnel, this.serverAddress, this.serverPort);
					
					SSLSocket sslSocket = (SSLSocket)
							sslFactory.createSocket(tunnel, this.serverAddress, 
								                    this.serverPort, true);
					socket = sslSocket;
					
					HandshakeCompletedListener listener =
					new HandshakeCompletedListener() {
						public void handshakeCompleted(HandshakeCompletedEvent event) {
						}
					};
					
					sslSocket.addHandshakeCompletedListener(listener);
					SSLParameters sslParameters = sslSocket.getSSLParameters();
					sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(sslParameters);
					sslSocket.startHandshake();

					bufferedOutStream = new BufferedOutputStream(socket.getOutputStream());
					outStream = new PrintStream(bufferedOutStream, true, "UTF-8");

					String requestString = HTTPRequest.createRequest(file);
					
					if (requestString == null) {
					    flowLog("Failed to call service");
					    return "-1";
					}
					
					outStream.println(requestString);

					inStream = new BufferedReader(new InputStreamReader(
						                socket.getInputStream(), "UTF-8"));
				}
            }


        }
        catch (Exception e) {


                try {
                    if (socket != null) socket.close();
                } catch (IOException ce) {}
                socket    = null;
                outStream = null;
                inStream  = null;

				// Unauthorized
				String message = e.getMessage();
				
				if (message != null && 
				    message.startsWith("Server returned HTTP response code: 401")) {
				    
					return "-5";
				}

				flowLog("Connection problem: "+e.toString());
				return "-1";
        }

				try {
	                String response = HTTPResponse.getResponse(inStream);
	                if (response == null) {
	                   flowLog("Failed to call service, null response");
	                   return "-35";
	                }
	                return response;
                } catch (Exception e) {
                    flowLog("Failed to call service: "+e.toString());
                    return "-1";
                } finally {
                	
                	// A failure to close any stream or the socket gives "-1"
             		try {
             			
	               		if (outStream != null) {
	               			
	               			outStream.close();
	               		}
	               		
             		} finally {

                    	try {
                    		
                        	if (inStream != null) inStream.close();
                        	
                    	} catch (Exception e) {
                    		
                        	flowLog("Failed to close inStream: "+e.toString());
                        	return "-1";
                    		
                    	} finally {

	                    	try {
	                    		
	                        	if (bufferedOutStream != null) 
	                        				bufferedOutStream.close();
	                        	
	                    	} catch (Exception e) {
	                    		
	                        	flowLog("Failed to close bufferedOutStream: "+
	                        			e.toString());
	                        	return "-1";
	                    		
	                    	} finally {

	                        	try {
	                        		
	                            	if (outputStreamWriter != null) 
	                            		outputStreamWriter.close();
	                            	
	                        	} catch (Exception e) {
	                        		
	                            	flowLog("Failed to close outputStreamWriter: "+
	                            			e.toString());
	                            	return "-1";
	                        		
	                        	} finally {
                        
			                		try {
			                		if (socket != null) socket.close();
			                		} catch (Exception e) {
			                    		flowLog("Failed to close socket: "+
			                    				e.toString());
			                    		return "-1"; 
			                    	}

			                	} 


	                    	}

                    	}
             		}

                } 

    }


    /**
     * Call a service locally, without connection to the server.
     * @param command               Service command
     *
     * @return                      Server response
     */ 
    public String offLineCallService(String command) {

        HTTPRequest request = new HTTPRequest();
        request.readRequest(command);
        String service = request.getCommand();
        
        if (Services.isSyncService(service) && synchronize) {
            syncLog(command);        
        }

        String response = services.serviceCommand(request);        
        if (response == null) {
        	
            flowLog("Failed to call service: "+service);
            return "-1";
            
        }

        return response;

    }
    

    /**
     * Handshake with proxy server.
     * @param tunnel				Socket from client to proxy server
     * @param host					Server host
     * @param port					Server host port
     */
    private void doTunnelHandshake(Socket tunnel, String host, int port)
    								throws IOException {
    	
    	OutputStream out = tunnel.getOutputStream();
    	String msg = "CONNECT "+host+":"+port+" HTTP/1.1\n"
    						 +"User-Agent: "
    						 +System.getProperty("http.agent", "Java/" + System.getProperty("java.version"))+"\r\n\r\n";
    	byte b[];
    	
    	try {
    		
    		// BEWARE: According to spec should be US-ASCII
    		b = msg.getBytes("ASCII7");
    		
    	} catch (UnsupportedEncodingException ignored) {
    		
    		b = msg.getBytes();
    	}
    	
    	out.write(b);
    	out.flush();

    	// Read reply
    	byte          reply[] = new byte[200];
        int           replyLen = 0;
    	int           newlinesSeen = 0;
    	boolean       headerDone = false; 
    	InputStream   in = tunnel.getInputStream();
    	boolean       error = false;

        // Read until an empty line ends the reply header, keep the first line
        while (newlinesSeen < 2) {
        	
            int i = in.read();
            
            if (i < 0) {
            	
                throw new IOException("Unexpected EOF from proxy");
            }
            
            if (i == '\n') {
            	
                headerDone = true;
                ++newlinesSeen;
                
            } else 

            if (i != '\r') {
            	
                newlinesSeen = 0;
                
                if (!headerDone && replyLen < reply.length) {
                
                	reply[replyLen++] = (byte) i;
                	
                }
            }
        }


        String replyStr;
        
        try {
        	
            replyStr = new String(reply, 0, replyLen, "ASCII7");
            
        } catch (UnsupportedEncodingException ignored) {
        	
            replyStr = new String(reply, 0, replyLen);
        }

        if (!replyStr.startsWith("HTTP/1.1 200") && 
            !replyStr.startsWith("HTTP/1.0 200")) {

            throw new IOException("Unable to tunnel through Proxy returns \"" 
            					  + replyStr + "\"");        	
        }
    }
    
	/**
	 * Append a command to the synchronization log file.
	 * @param command                 Command to log
	 */
	public void syncLog(String command) {
    	try {
    		String commandLine = command+"\r\n";
	 	    FileOutputStream o = new FileOutputStream(
	 	    		PEUtil.getDataRootPath()+SYNCLOG_FILE, true);
	 	    o.write(commandLine.getBytes());
	 	    o.close();    		
    	} catch (Exception e) {	
    	}    	
	}
	
	/**
	 * Synchronize the off-line service with the services
	 * on the server. 
	 * The method loads a list of command from the disk and
	 * perform commands one by one. If a command fail then
	 * this message is appended to the result error string
	 * returned when the method is done.
	 * 
	 * @return                    Synchronize status
	 */
	public String syncServices() {
		
		String ret = loadScript(PEUtil.getDataRootPath()+SYNCLOG_FILE, true, false);
		if (!"Connection was lost, sync aborted".equals(ret) &&
		    !ret.startsWith("Failed to read ")) {
			clearScript(SYNCLOG_FILE);
		}
		return ret;
	}
	
	/**
	 * Calls the services of the commands in the script file.
	 * Used to sync. offline and online services.
	 * @param filename			Filename to file with script
	 * @param onlineCall		true if online, false if offline
	 * 
	 */
	public String loadScript(String filename, 
			                  boolean onlineCall, 
			                  boolean addUserId) {
		
		String errorMessages = "";

		FileInputStream in = null;
		
		try {
	 	    in = new FileInputStream(filename);
    		if (in == null) return "Failed to open "+filename;
    		// Uses the platform default character encoding
    		InputStreamReader inReader = new InputStreamReader(in);
			BufferedReader bufReader = new BufferedReader(inReader);
			int row = 1;
			while (true) {
				String nextCommand = bufReader.readLine();
				if (nextCommand == null) break;
				// Add user and password to each line.
				if (addUserId && nextCommand.indexOf("&user_id=") == -1) {
					
					nextCommand += "&user_id="+PEUtil.encode(currentUserId);
					nextCommand += "&password="+PEUtil.encode(currentPassword);
					
				}
				if (onlineCall) {
					String response = callServerService(nextCommand);
					
					if ("-1".equals(response)) {
						
						// This command and the ones after it stay for the next sync
						StringBuffer unsent = new StringBuffer(nextCommand+"\r\n");
						String line;
						while ((line = bufReader.readLine()) != null) {
							unsent.append(line+"\r\n");
						}
						in.close();
						FileOutputStream o = new FileOutputStream(filename, false);
						o.write(unsent.toString().getBytes());
						o.close();
						return "Connection was lost, sync aborted";
						
					} else
					if (!PEUtil.responseOk(response)) {
						errorMessages += 
							row+". "
							+services.translate("id_err_"+response)+
							" ("+response+")"+"<br><br>";
					}
				}
				else {
					String response = offLineCallService(nextCommand);					
					
					if (!PEUtil.responseOk(response)) {
						errorMessages += 
							row+". "
							+services.translate("id_err_"+response)+
							" ("+response+")"+"<br><br>";
					}
				}
				row++;
			}
			in.close();
		} catch (Exception e) {	
			if (in != null) {
				try {in.close(); } catch (IOException e1) {}
				return "Failed to read "+filename;
			}
    	}
		return errorMessages;
	}
	
	/**
	 * Clear the synchronizing log.
	 */
	public void clearSyncLog() {
		clearScript(SYNCLOG_FILE);
	}

	/**
	 * Clear a script.
	 * @param filename				Filename to file with script
	 * 
	 */
	public void clearScript(String filename) {
		
	 	try {
	 	    FileOutputStream o = new FileOutputStream(
	 	    		PEUtil.getDataRootPath()+filename, false);
	 	    o.close();    		
    	} catch (Exception e) {	
    	}    	
	
	}

    
	/**
	 * Fetches xml-files from the server.
	 * @return                    Xml-files successfully fetched
	 */
	public boolean fetchXMLFiles() {
		
		String response = callService("getTaskTreeAll");
		
		if (PEUtil.responseOk(response)) {
		    services.saveXMLFile(
			    PEUtil.getDataRootPath()+"xml/task_tree.xml", response);
		}
		if ("-1".equals(response)) return false;

		response = callService("getUsers");
		if (PEUtil.responseOk(response)) {		
		   	services.saveXMLFile(
			    PEUtil.getDataRootPath()+"xml/users.xml", response);
		}
		if ("-1".equals(response)) return false;
		
		response = callService("getPriorities");
		if (PEUtil.responseOk(response)) {		
		   	services.saveXMLFile(
			    PEUtil.getDataRootPath()+"xml/priorities.xml", response);
		}
		if ("-1".equals(response)) return false;

		response = callService("getReports");
		if (PEUtil.responseOk(response)) {		
		   	services.saveXMLFile(
			    PEUtil.getDataRootPath()+"xml/reports.xml", response);
		}
		if ("-1".equals(response)) return false;
		
		response = callService("getAllMessages");

		if (PEUtil.responseOk(response)) {		
		   	services.saveXMLFile(
			    PEUtil.getDataRootPath()+"xml/messages.xml", response);
		}
		if ("-1".equals(response)) return false;
		
		return true;		
	}

	/**
	 * All done, exit client.
	 */
	public void exitClient() {
	    saveXMLFiles();
	}

	/**
	 * Send hello to server to check if server give server OK.
	 * @return                    true if OK
	 */
	public boolean hasContactWithServer() {
		
		String response = callServerService("hello");
		
		if ("0".equals(response)) return true;
		
		return false;
	}
    
    /**
     * Save all XML-files.
     */
    public void saveXMLFiles() {
        services.saveXMLFiles();
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean b) {
        synchronize = b;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentPassword(String string) {
        currentPassword = string;
    }

    public void setCurrentUserId(String string) {
        currentUserId = string;
    }

    public Services getServices() {
        return services;
    }

    public void setServices(Services services) {
        this.services = services;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getProxyServerPassword() {
        return proxyServerPassword;
    }

    public void setProxyServerPassword(String proxyServerPassword) {
        this.proxyServerPassword = proxyServerPassword;
    }

    public String getProxyServerUrl() {
        return proxyServerUrl;
    }

    public void setProxyServerUrl(String proxyServerUrl) {
        this.proxyServerUrl = proxyServerUrl;
    }

    public String getProxyServerUserId() {
        return proxyServerUserId;
    }

    public void setProxyServerUserId(String proxyServerUserId) {
        this.proxyServerUserId = proxyServerUserId;
    }

//----------------------------------------------------------------------
// BASE64
//----------------------------------------------------------------------
    
    /** 
     * Base64 code an ASCII string.
     * @param in                      ASCII message to code
     * @return                        Coded message
     */ 
    public char[] base64Encode(byte in[]) {

        int  byteDataOffset  = 0;
        int  base64Offset = 0;
        char charOut[] = new char[((in.length + 2) / 3) * 4];

        while (byteDataOffset < in.length) {

        	boolean hasSecondByte = false;
        	boolean hasThirdByte = false;
        	
        	int bits = 0;
        	
        	// Collect 1, 2 or 3 bytes
        	bits = in[byteDataOffset] & 0xFF;
        	// Shift to left
        	bits = (bits << 8);
            if (byteDataOffset + 1 < in.length) {
               bits = bits | (in[byteDataOffset + 1] & 0xFF);
               hasSecondByte = true;               
            }
        	// Shift to left
            bits = (bits << 8);
            if (byteDataOffset + 2 < in.length) {
               bits = bits | (in[byteDataOffset + 2] & 0xFF);
               hasThirdByte = true;
            }
 
            charOut[base64Offset+3] = alphabet[hasThirdByte ? (bits & 0x3f) : 64];
            bits = bits >> 6;
            charOut[base64Offset+2] = alphabet[hasSecondByte ? (bits & 0x3f) : 64];
            bits = bits >> 6;
            charOut[base64Offset+1] = alphabet[bits & 0x3f];
            bits = bits >> 6;
            charOut[base64Offset]  = alphabet[bits & 0x3f];
            byteDataOffset += 3;
            base64Offset += 4;
            
        }
        
        return charOut;
    }

	public void flowLog(String message) {
		
    	// Change file every day
    	Calendar c = Calendar.getInstance();
    	
    	int weekday = c.get(Calendar.DAY_OF_WEEK);

    	String logFileName = PEUtil.getDataRootPath()+"logs/flowlog"+weekday+
                                 ".txt";
	    int nextWeekday = weekday+1;
	    if (nextWeekday > 7) nextWeekday = 1;
    	
    	String nextLogFileName = PEUtil.getDataRootPath()+"logs/flowlog"+
    							 nextWeekday+".txt";
    	
        // Clear next weekday's log
        File file = new File(nextLogFileName);

        if (file != null && file.length() > 0) {

            try {
    	 	    FileOutputStream o = new FileOutputStream(nextLogFileName, false);
    	 	    o.write("".getBytes());
    	 	    o.close();    		
            } catch (Exception e) {	
            }    	

        }
        
		String currentDateString = simpleDateTime.format(new Date());
		String logMessage = currentDateString+" "+message+"\r\n";
		try {
		    FileOutputStream o = new FileOutputStream(logFileName, true);
		    o.write(logMessage.getBytes());
		    o.close();
		} catch (Exception e) {
		}
	}
	
	// Loads a proxy script and tries to connect through the proxies listed in it.
	private URLConnection connectProxyScript(URL request, String proxyServerUrl) {


		try {

			String script = loadFileFromUrl(new URL(proxyServerUrl));

			if (script == null) {
			    flowLog("Failed to load proxy script: "+proxyServerUrl);
			    return null;
			}

			// Now we got the proxy script, parse the script of 
			// all MID cases if any.
			// Get MID cases
			Vector mids = PEUtil.getMidAll(script, "\"PROXY", "\"", false);
			Vector proxies = new Vector();

			for (int i = 0; i < mids.size(); i++) {

				String mid = (String)mids.elementAt(i);
				Vector unTrimProxies = PEUtil.splitString(mid, ';');

				for (int j = 0; j < unTrimProxies.size(); j++) {

					String unTrimProxy = (String)unTrimProxies.elementAt(j);
					String trimProxy = unTrimProxy.trim();

					if (trimProxy.startsWith("PROXY")) {

						trimProxy = trimProxy.substring(5).trim();

					}

					if (!trimProxy.equalsIgnoreCase("DIRECT") && 
						PEUtil.isInVector(proxies, trimProxy) == false) {

						proxies.add(trimProxy);
						
					}

				}

			}

			return tryToConnect(request, proxies);


		} catch (MalformedURLException e) {}

		return null;
	}

	private String loadFileFromUrl(URL url) {
		
		InputStream inputStream 
				= null;
		InputStreamReader inputStreamReader 
				= null;
		URLConnection connection 
				= null;
		BufferedReader inStream 
				= null;
		
		 try {
	            connection = url.openConnection();
	            
	            if (this.proxyServerUserId != null && 
						!"".equals(proxyServerUserId) &&
						this.proxyServerPassword != null) {
							
							String password = proxyServerUserId + ":" 
								+ proxyServerPassword;
							String encodedPassword 
									= "Basic " + new String(base64Encode(password.getBytes()));
							connection.setRequestProperty("Proxy-Authorization", encodedPassword);

						}
	            
	            inputStream = connection.getInputStream();
	            // Convert to a reader using UTF-8 character encoding
	            inputStreamReader 
	            			= new InputStreamReader(inputStream, "UTF-8");
	            inStream = new BufferedReader(inputStreamReader);
	            
		        String response = HTTPResponse.getResponse(inStream);
		        if (response != null) return response;
		 } catch (IOException e) {
		 } finally {
			 try {
				 if (inStream != null) inStream.close();
				 else if (inputStream != null) inputStream.close();
			 } catch (IOException e) {
			 }
		 }
		 
		 return null;
	}

	public boolean isLogServerCommands() {
		return logServerCommands;
	}

	public void setLogServerCommands(boolean logServerCommands) {
		this.logServerCommands = logServerCommands;
	}

	private URLConnection tryToConnect(URL request, Vector proxies) {
		
		Object oldProxySet = System.getProperties().get("proxySet");
		Object oldProxyHost = System.getProperties().get("proxyHost");
		Object oldProxyPort = System.getProperties().get("proxyPort");

		// Load the request through each found proxy and select
		// the first one that answers within a second
		for (int i = 0; i < proxies.size(); i++) {

			String proxy = (String)proxies.elementAt(i);
			Vector addressAndPort = PEUtil.splitString(proxy, ':');

			if (addressAndPort.size() == 2) {

				String address = (String)addressAndPort.elementAt(0);
				String port = (String)addressAndPort.elementAt(1);

				try {

					// Try to connect to this proxy
					// select proxy by measured time to load request
					System.getProperties().put("proxySet", "true");
					System.getProperties().put("proxyHost", address);
					System.getProperties().put("proxyPort", port);

					long currentTime = System.currentTimeMillis();

					String response = loadFileFromUrl(request);

					if (response == null) {

						continue;

					}

					long deltaTime = System.currentTimeMillis() - currentTime;

					if (deltaTime > 0 && deltaTime < 1000) {

						// Speed is OK, select this proxy
						this.proxyServerUrl = "";
						this.proxyServerAddress = address;
						this.proxyServerPort = PEUtil.string2Int(port);
						return request.openConnection();

					}

				} catch (IOException e) {}

			}

		}

		this.proxyServerUrl = "";
		restoreProperty("proxySet", oldProxySet);
		restoreProperty("proxyHost", oldProxyHost);
		restoreProperty("proxyPort", oldProxyPort);
		return null;
	}

	private void restoreProperty(String key, Object value) {
		if (value == null) {
			System.getProperties().remove(key);
		} else {
			System.getProperties().put(key, value);
		}
	}

}
