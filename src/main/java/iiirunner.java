/*
 * Bootstraps a client program: unless the updater runs a newer version first, it reads key=value
 * arguments and asks the server's /INITAPP endpoint over a raw socket for init settings. Those
 * settings give the main class and where its jars are. With local=true the matching class files on
 * the class path are packed into a temp jar. Otherwise jar URLs are built from appletdir and
 * jarname, rewritten into the server's target=path form, and each is checked for a connection.
 * Loader then loads the class in a new URLClassLoader and calls its public static main.
 */
import com.iii.bootstrap.BootstrapUpdater;
import com.iii.bootstrap.LoggingConfigurer;
import com.iii.bootstrap.SiteCodeRewriter;
import com.iii.bootstrap.SystemProperty;
import com.iii.bootstrap.tunnel.AutoTunneler;
import com.iii.inhouse.launch.LaunchRunner;
import com.iii.versioncheck.VersionCheck;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class iiirunner
{
	/**
	 * Keys and defaults seeded by parseArgs, so the init request always has a host and port:
	 * "ping" and "2000" unless ip= or port= arguments override them.
	 */
	private static final String		IP_NAME							= "ip";
	
    private static final String		IP_VALUE						= "ping";
    
    private static final String		PORT_NAME						= "port";
    
    private static final String		PORT_VALUE						= "2000";
    
    private static final String		APPLETDIR_STR					= "appletdir";																			//MAIN APPLET JAR DIR

    private static final String		APPLET_STR						= "applet";																				//PKG+MAIN CLASS

    private static final String		JARNAME_STR						= "jarname";																			//MAIN APPLET JAR NAME

    /**
     * Init-response keys; when both have non-empty values, parseInit copies them into sMildataPort
     * and sMildataContext, which then change how appletdir and every jar URL are rewritten.
     */
    private static final String		MILDATA_PORT					= "mildata_port";

    private static final String		MILDATA_CONTEXT					= "mildata_context";

    /**
     * True only when the local argument is exactly "true"; it selects the temp-jar branch in run.
     */
    private boolean					m_bLocal						= false;

    private Loader m_Loader;
    
    private Hashtable				m_hArgs;

    /**
     * Init settings from the server; createTempJarFile reads the applet name from here, so
     * parseInit must run before a local jar is built.
     */
    private Hashtable m_hInit;
    
    private final BootstrapUpdater updater;

    private String[] args;
    
    /**
     * Stays null unless the init response supplies it; parseInit and reformatPath use the mildata
     * values only when both are non-null.
     */
    private String					sMildataPort;
    
    private String					sMildataContext;
    
    /**
     * Any failure is printed to standard output, then main waits three seconds before returning;
     * an interrupt during that wait is ignored.
     */
    public static void main(String[] args)
    {
        try
        {
            new iiirunner(args).run();
        }

        catch (Throwable t)
        {
            t.printStackTrace(System.out);

            try
            {
                Thread.sleep(3000);
            }
            catch (InterruptedException nop)
            {
            }
        }
    }
    
    iiirunner(String[] args)
    {
    	this.args = args;
        updater = BootstrapUpdater.newInstance(args);
    }
    
    void run() throws Throwable
    {
    	// When the updater reports it ran a newer version, this launch ends here before logging is
    	// configured or the server is contacted.
    	boolean ranNewVersion = updater.onMain();
    	if (ranNewVersion) {
    		return;
    	}
    	LoggingConfigurer.configureLog4j();
    	SystemProperty.save(args);
        LaunchRunner.runIfRequested(args);
        printVersion();
        
        // The rewrite happens before parsing, so both the argument table and the arguments handed
        // to the launched main use the rewritten form.
        args = SiteCodeRewriter.newInstance().rewrite(args);
        m_hArgs = parseArgs(args);
        m_bLocal = parseLocal(m_hArgs);

        m_Loader = new Loader();
        m_hInit = parseInit();
        if (m_hInit == null) throw new IllegalStateException("no response from server");
        // The launched main gets the applet class name at index 0, then every argument;
        // Loader.start also reads index 0 to pick the class. Example: {"ip=h"} with applet a.B
        // becomes {"a.B","ip=h"}.
        String[] newArgs = new String[args.length + 1];
        newArgs[0] = (String) m_hInit.get(APPLET_STR);
        
        System.arraycopy(args, 0, newArgs, 1, args.length);
        URL[] url = null;
        
		if (m_bLocal) // build a temp jar from the local class path
		{
			File jarfile = createTempJarFile();
			url = getLocalUrls(jarfile);
        }
        else
        {											// get jar urls from server
	        String sAppletDir              		= (String)m_hInit.get(APPLETDIR_STR);
    		String sJarName              		= (String)m_hInit.get(JARNAME_STR);
        	// The index is taken before new URL runs, so a malformed name leaves its slot null and
        	// later jars keep their positions.
        	url = new URL[new StringTokenizer(sJarName, ",").countTokens()];
    		int i = 0;
    		StringTokenizer st = new StringTokenizer(sJarName, ",");
    		while(st.hasMoreTokens()) {
    			String sFilename = sAppletDir + "/" + st.nextToken();
    	        sFilename                   	= reformatPath("path", sFilename);
    	        try 
    	        {
    		        url[i++] = new URL(sFilename);
    	        } 
    	        catch (MalformedURLException e) 
    	        {
    		        System.out.println(e);
    		        e.printStackTrace();
    	        }
    		}
    		// Only the first jar URL goes to the tunneler and the updater.
    		AutoTunneler.newInstance().tunnel(url[0]);
            // An unreachable server fails here with its address, before any class loading starts.
            verifyConnectivity(url);
    		updater.onLoaderStart(url[0], m_hInit);
        }
        
        try
        {
        	System.out.println("***** Loading " + newArgs[0]);
            m_Loader.start(newArgs, url);
        }

        catch (Throwable t)
        {
            // Rethrown unchanged so main prints it.
            throw t;
        }
    }

private void verifyConnectivity(URL[] urls) {
    for (URL url : urls) {
    	try {
    		url.openConnection().connect();
    	} catch (Exception e) {
    		String simpleUrl = String.format("%s://%s:%s", url.getProtocol(), url.getHost(), url.getPort());
    		throw new IllegalStateException("cannot connect to " + simpleUrl);
    	}
    }		
	}

/**
 * A failed revision lookup is ignored so startup goes on without the version line.
 */
private void printVersion() {
    try {
    	String version = VersionCheck.create(getClass()).getRevision();     
    	System.out.printf("Starting iiirunner (version=%s)%n", version);
    }
    catch (Exception ignore) {}
}

/**
 * Returns the temp jar first, then each class path entry that is not a directory, so classes in
 * the temp jar are found before those in other jars.
 */
private URL[] getLocalUrls(File jarfile)
{
		Vector v = new Vector();
		try
        {
            v.addElement(jarfile.toURL());
        }
        catch (MalformedURLException e)
        {
            System.out.println(e);
            e.printStackTrace();
        }
		String sClassPath = System.getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(sClassPath, File.pathSeparator);
        while (st.hasMoreElements())
        {
            String sPathElement                = (String)st.nextElement();
            File file                          = new File(sPathElement);
            
            // Directories are left out; only their matching class files reach the loader, through
            // the temp jar.
            if (!file.isDirectory())
            {
                try
                {
                    v.addElement(file.toURL());
                }
                catch (MalformedURLException e)
                {
                    System.out.println(e);
                    e.printStackTrace();
                }
            }
        }
        
        URL[] url                          = new URL[v.size()];
        
        for (int i = 0; i < v.size(); i++)
        {
        	url[i] = (URL)v.elementAt(i);
        }
        return(url);
}

private File createTempJarFile()
{
    // The whole jar is built in memory and written to disk only after finish.
    ByteArrayOutputStream out   = new ByteArrayOutputStream();
    JarOutputStream jos         = null;
    
    try
    {
        jos                     = new JarOutputStream(out, new Manifest());
    }
    catch (IOException e)
    {
        System.out.println("IOException while creating JarOutputStream");
    }
    
    StringTokenizer st          = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);

    while( st.hasMoreTokens() )
    {
        String sFilename        = st.nextToken();

        File classDir           = new File(sFilename);

        // list returns null for an entry that is not a readable directory, which the next check
        // skips; only files directly inside the directory are examined.
        String[] saFiles        = classDir.list(new iiirunner.classfilter((String)m_hInit.get(APPLET_STR)));

        if (saFiles == null)
        {
            continue;
        }

        for (int i = 0; i < saFiles.length; i++)
        {
            File classFile      = new File(classDir, saFiles[i]);

            try
            {
                // The entry name is the bare file name, so every copied class sits at the jar
                // root.
                jos.putNextEntry(new ZipEntry(classFile.getName()));
            }
            catch (IOException e)
            {
                System.out.println("IOException while JarOutputStream.putNextEntry");
            }

            try
            {
                // Open input stream
                FileInputStream fis         = new FileInputStream(classFile);
                byte[] buf                  = new byte[100];
                int     nBytesRead          = 0;
    
                // Write input to ouput stream
                while ((nBytesRead = fis.read(buf)) >= 0)
                {
                    jos.write(buf, 0, nBytesRead);
                }
                fis.close();

                // Close entry
                jos.closeEntry(); 

            }
            catch (FileNotFoundException e)
            {
                System.out.println("FileNotFoundException while JarOutputStream.write");
            }
            catch (IOException e)
            {
                System.out.println("IOException while JarOutputStream.write");
            }
        }
    }
	try
    {
        // finish writes the remaining jar data into the buffer; it must come before toByteArray or
        // the file on disk would be incomplete.
        jos.finish();
    }
    catch (IOException e)
    {
        System.out.println("IOException while JarOutputStream.flush()");
    }

    // Get temp directory
    File tempdir                        = new File(System.getProperty("java.io.tmpdir"));

    // Get temp jar file
    File file                           = new File(tempdir, "iiijar.jar");

    try
    {
        // Create temp jar file and write jar stream to output stream

        FileOutputStream fos            = new FileOutputStream(file);

        fos.write(out.toByteArray());
        fos.close();

    }
    catch (IOException e)
    {
        System.out.println("IOException while creating" + file.getAbsolutePath());
    }
    
    try
    {
        jos.close();
    }
    catch (IOException e)
    {
        System.out.println("IOException while JarOutputStream.close()");
    }

    return(file);
}


/**
 * Turns the response lines into a table, splitting each at its first '=' and skipping lines
 * without one. A repeated key keeps its last value. Returns null when the request could not be
 * sent, and throws when no line had an '='.
 */
private Hashtable parseReturn(String sUrl)
{
    Vector v = parseUrl(sUrl);
    
    if (v == null )
    {
        System.out.println("URL(" + sUrl + ") returned null");
        return null;
    }
    
    Hashtable ht = new Hashtable();

    for(int i = 0; i < v.size(); i++)
    {
        String sIn = (String)v.elementAt(i);
        int nIndex = sIn.indexOf('=');
    
        if (nIndex >= 0)
        {
           String sKey   = sIn.substring(0, nIndex);
            String sValue = sIn.substring(nIndex + 1);

            ht.put(sKey, sValue);
        }
    }

    if(ht.isEmpty())
    {
        throw new IllegalStateException("no response from server");
    }
    
    return(ht);
}
/**
 * Requests the init settings from the server and rewrites the applet dir
 * to use the server ip and, if given, the mildata port and context.
 */
public Hashtable parseInit()
{
    String sServerIP  = (String)m_hArgs.get(IP_NAME);
    StringBuffer buf  = new StringBuffer();

    buf.append("http://");
    buf.append(sServerIP);
    buf.append(':');
    buf.append(m_hArgs.get(PORT_NAME));
    buf.append("/INITAPP");
    // The query carries the runtime class name of this object.
    buf.append("?app=" + getClass().getName());

    AutoTunneler.newInstance().tunnel(buf.toString());

    // Can throw from milsock when the server cannot be reached, or from parseReturn on an empty
    // reply.
    Hashtable response  = parseReturn(buf.toString());
    if (response != null) {
	    String sAppletDir         = (String)response.get(APPLETDIR_STR);
	    
	    if (response.get(MILDATA_PORT) != null && !response.get(MILDATA_PORT).equals(""))
	    {
	        sMildataPort              = (String)response.get(MILDATA_PORT);
	    }
	
	    if (response.get(MILDATA_CONTEXT) != null && !response.get(MILDATA_CONTEXT).equals(""))
	    {
	        sMildataContext           = (String)response.get(MILDATA_CONTEXT);
	    }
	    
	    if (sAppletDir != null)
	    {
	        buf                       = new StringBuffer(sAppletDir);
	        int start                 = buf.indexOf("://") + 3;
	        int end                   = buf.indexOf(":", start);
	        if (end < 0) end          = buf.indexOf("/", start);
	
	        buf.replace(start, end, sServerIP);
	
	        if (sMildataPort != null && sMildataContext != null)
	        {
	            start                 = buf.indexOf(sServerIP + ":") + sServerIP.length() + 1;
	            end                   = buf.indexOf("/", start);
	
	            buf.replace(start, end, sMildataPort + sMildataContext);
	        }
	
	        response.put(APPLETDIR_STR, buf.toString());
	    }
    }
    return(response);
}

/**
 * Insert the target/mime/value prefix into the path of the url
 */
private String reformatPath(String sTarget, String sUrl)
{
    int nInsert;
    
    if (sMildataPort != null && sMildataContext != null)
    {
        String portContext      = sMildataPort + sMildataContext;

        nInsert                 = sUrl.indexOf(portContext);
        nInsert                 += portContext.length();
    }
    else
    {
        int nHttp               = "http://".length();
        nInsert                 = sUrl.substring(nHttp+1).indexOf("/");
        nInsert                 += nHttp;
        nInsert                 ++;
    }

    return(sUrl.substring(0,nInsert)
                                + "/target=" + sTarget + "&mime=true&value=" 
                                + sUrl.substring(nInsert)); 
}

public static String parseHost(String sUrl)
{
    int nHttp                   = "http://".length();
    String sHost                = sUrl.substring(nHttp);
    int nEnd                    = Math.min(sHost.indexOf(":"), sHost.indexOf("/"));
    
    return(sHost.substring(0, nEnd));
}

public static int parsePort(String sUrl)
{
    int nHttp                   = "http://".length();
    String sHost                = sUrl.substring(nHttp+1);
    int nEnd                    = Math.min(sHost.indexOf(":"), sHost.indexOf("/"));

    if (sHost.charAt(nEnd) == '/')
        return(80);
    
    String sPort                = sHost.substring(nEnd + 1);
    nEnd                        = sPort.indexOf("/");
    sPort                       = sPort.substring(0, nEnd);
    int nPort                   = Integer.parseInt(sPort);
    
    return(nPort);
}

public static String parseRequest(String sUrl)
{
    int nHttp                   = "http://".length();
    String sHost                = sUrl.substring(nHttp+1);
    int nStart                  = sHost.indexOf("/");
    
    return(sHost.substring(nStart));
}

private boolean parseLocal(Hashtable ht)
{
    // The match is case-sensitive, so "TRUE" or "yes" count as false.
    String sLocal  = (String)ht.get("local");
    if (sLocal == null)
    {
        return(false);
    }
    if (sLocal.equals("true"))
    {
        return(true);
    }
    
    return(false);
}

/**
 * Sends a GET over a new socket and returns every response line, or null if the request could not
 * be written. The socket is closed in both cases.
 */
public Vector parseUrl(String sUrl)
{
    milsock sock       = new milsock(sUrl);
    Vector v               = sock.readVector();
    sock.close();
    return v;
}

/**
 * Arguments without '=' are ignored. Each one splits at its first '=', so values may contain '=',
 * and a later duplicate key overrides an earlier one.
 */
private Hashtable parseArgs(String[] args)
{
   int nIndex          = 0;
    String sElement     = "";
    Hashtable ht        = new Hashtable();

    ht.put(IP_NAME, IP_VALUE);
    ht.put(PORT_NAME, PORT_VALUE);

    for(int i = 0; i < args.length; i++)
    {
        sElement = args[i];

        nIndex = sElement.indexOf('=');
        if (nIndex >= 0)
        {
            String sKey   = sElement.substring(0, nIndex);
            String sValue = sElement.substring(nIndex + 1);

            ht.put(sKey, sValue);
        }
    }

    return(ht);
}

/**
 * Prints the message to standard error and ends the JVM with status 1.
 */
private void fatal(String s)
{
    System.err.println(s);
    System.exit(1);
}

//-----------------------------------------------------------------------------------------
class classfilter implements FilenameFilter
{
    /**
     * Accepts names that start with the applet name and end with the letters "class", no dot
     * required. Example: applet "Foo" accepts "Foo.class" and "FooBar.class" but rejects
     * "Bar.class".
     */
    public String m_sClass     = "class";
    public int m_nClass        = m_sClass.length();
    public String m_sApplet;
    public int m_nApplet;

    classfilter(String sAppletName)
    {
        m_sApplet  = sAppletName;
        m_nApplet  = m_sApplet.length();
    }   

    public boolean accept(File dir, String sName)
    {
        if(sName.length() < m_nApplet) return(false);
        if(!sName.substring(0, m_nApplet).equals(m_sApplet)) return(false);
        
        if(sName.length() < m_nClass) return(false);
        if(!sName.substring(sName.length() - m_nClass).equals(m_sClass)) return(false);

        return(true);
    }
}

public class Loader
{
	public void start(String[] newArgs, URL[] path)
	throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException
	{
		// A new class loader over the given URLs; classes it cannot find come from its parent, the
		// system class loader.
		URLClassLoader i3Loader = URLClassLoader.newInstance(path);
        Class mainClass = Class.forName(newArgs[0], true, i3Loader);
        // getMethod returns only public methods. The check below also requires static and void, so
        // any other main is reported as NoSuchMethodException.
        Method m = mainClass.getMethod("main", newArgs.getClass());
        m.setAccessible(true);

        int mods = m.getModifiers();
        if (m.getReturnType() != void.class || ! Modifier.isStatic(mods) || ! Modifier.isPublic(mods))
        {
            throw new NoSuchMethodException("main");
        }

        // An exception thrown by the launched main arrives wrapped in InvocationTargetException.
        m.invoke(null, new Object[] { newArgs });
	}
}

/**
 * One HTTP/1.0 exchange over a raw socket: construct it, call readVector once, then close.
 */
class milsock
{
    public Socket m_Socket;
    public String m_sRequest;
    public BufferedWriter m_OutStream;
    public BufferedReader m_InStream;

    /**
     * Each close has its own try, so a failure on one stream still lets the others and the socket
     * close.
     */
    public void close()
    {
        try
        {
            m_InStream.close();
        }
        catch(IOException e)
        {
            System.out.println("IOException failed to close m_InStream");
        }

        try
        {
            m_OutStream.close();
        }
        catch(IOException e)
        {
            System.out.println("IOException failed to close m_OutStream");
        }

        try
        {
            m_Socket.close();
        }
        catch ( IOException e )
        {
            System.out.println( e.getMessage() );
        }
    }

    milsock(String sUrl)
    {
        String sHost    = iiirunner.parseHost(sUrl);
        int nPort       = iiirunner.parsePort(sUrl);
        m_sRequest      = iiirunner.parseRequest(sUrl);
            	
        try
        {
            m_Socket    = new Socket(sHost, nPort);
        }
        catch( UnknownHostException e )
        {
            System.out.println( e.getMessage() + " " + sHost );
            // A connect failure ends the launch with the host and port in the message and the
            // cause kept.
            throw new IllegalStateException("cannot connect to " + sHost + ":" + nPort, e);
        }
        catch( IOException e )
        {
            System.out.println( e.getMessage() + " " + sHost );
            throw new IllegalStateException("cannot connect to " + sHost + ":" + nPort, e);
        }

        try
        {
            m_OutStream  = new BufferedWriter
                          (new OutputStreamWriter(m_Socket.getOutputStream()));
        }
        catch ( IOException e )
        {
          // A stream failure is only printed and leaves that stream null.
          System.out.println( e.getMessage() );
        }

        try
        {
            m_InStream   = new BufferedReader
                          (new InputStreamReader(m_Socket.getInputStream()));
        }
        catch ( IOException e )
        {
            System.out.println( e.getMessage() );
        }
    }

    public Vector readVector()
    {
        String sRecvString;
        // Request line followed by blank lines, using bare LF line endings.
        String sSendString      = "GET " + m_sRequest + " HTTP/1.0\n\n\n";

        if( PutRaw( sSendString) < 0 )
        {
            System.out.println("Socket Error trying to PUT request: " + sSendString);
            return null;
        }

        Vector v                = new Vector();

        // Reads until readLine returns null at end of stream, so the status line, headers and body
        // all land in the vector. On a read error it returns the lines read so far.
        while(true)
        {
            try
            {
                sRecvString = GetRaw();
            }
            catch (IOException e)
            {
                System.out.println("urlsock::sendURL SOCKETGETERROR " + e.getMessage());
                return v;
            }
            if (sRecvString == null)
            {
                break;
            }

            v.addElement(sRecvString);
        }

        return v;
    }

    /**
     * Returns the length plus one on success and -1 on failure; readVector checks only the sign.
     */
    private int PutRaw(String sData)
    {
        try
        {
            m_OutStream.write(sData);
            m_OutStream.flush();
        }
        catch( IOException e )
        {
            System.out.println( e.getMessage() );
            return( -1 );
        }

        return (sData.length() + 1);
    }
    
    private String GetRaw() throws IOException
    {
        return(m_InStream.readLine());
    }
}
}
