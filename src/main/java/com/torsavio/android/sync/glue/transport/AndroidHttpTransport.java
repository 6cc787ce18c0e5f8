/*
 * Implements the sync transport over HttpURLConnection. prepare() opens a POST connection and
 * returns a wrapped request stream. exchange() reads the response code and returns a wrapped
 * response stream, and close() releases both streams, the connection and any monitor thread.
 * Before connecting, prepare() makes sure a mobile data path exists: it uses the HIPRI network
 * feature and a host route when the device is flagged as LTE or Wi-Fi is up, and the telephony
 * data state otherwise. start() must run first, because it fills the static context, connectivity
 * manager and asset properties that the instance methods and static flags read.
 */
package com.torsavio.android.sync.glue.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torsavio.android.sync.glue.utils.IOStreamCallbackInterface;
import com.torsavio.android.sync.glue.utils.InputStreamWrapper;
import com.torsavio.android.sync.glue.utils.OutputStreamWrapper;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each instance serves one connection at a time, while the static fields are shared by every
 * instance that getService() creates and by the monitor thread.
 */
public class AndroidHttpTransport implements Transport, ServiceFactory, BundleActivator, IOStreamCallbackInterface {
    private HttpURLConnection fUrlConnection;
    private InputStreamWrapper fInputStream;
    private OutputStreamWrapper fOutputStream;
    /**
     * Set by close() and cleared at the start of prepare() and exchange(); the HIPRI polling loops
     * stop early once it is true.
     */
    private boolean fCancelled;
    private SSLSocketFactory fSslSocketFactory = null;
    private static ConnectivityManager fConnMgr;
    private static Context fAndroidContext;
    /**
     * Loaded from the asset in start() and null before that, in which case isWifiEnabled() returns
     * true and isLteDevice() returns false.
     */
    private static Properties fSystemInfoProperties;
    public static final String  SYSTEM_INFO_FILE_NAME = "system.properties"; 
    
    private static final String WIFI_ENABLED = "wifi_enabled";
    private static final String LTE_DEVICE = "lte_device";
    
    public static final String NETWORK_FEATURE = "enableHIPRI";
    /**
     * The LTE path skips re-requesting the feature within this 15 s window and sleeps a third of
     * it (5 s) between checks; the non-LTE path sleeps 15000 / 5 = 3 s between checks.
     */
    private static final long HIPRI_RETRY_TIME = 15000;
    private static final int MAX_ATTEMPTS = 5;
    private static final int TYPE_MOBILE_HIPRI = 5;
   /**
    * Static, so it is shared across instances and the monitor thread; it holds the time the
    * feature was last requested, not when a route succeeded, and is reset to 0 after a failed LTE
    * attempt so the next call requests the feature again.
    */
   private static long lastSuccessHipriconnectionTime = 0;
   private String fUrl;

   private static final String KEY_NETWORK_TYPE = "f1.network.type";
   private static final String KEY_NETWORK_TYPE_WIFI = "wifi";
    
   /**
    * Static, so at most one monitor thread is tracked across all instances; a new one replaces any
    * previous one in enableMobileNetwork().
    */
   private static ChannelMonitor fChannelMonitor =null; 

    /**
     * Sets fCancelled first so any HIPRI polling loop still checking it stops at its next
     * iteration; close errors are ignored so each later resource is still released.
     */
    public void close() {
	System.out.println("-----BuA close connection-");
        fCancelled = true;
        if (fInputStream != null) {
            try {
                fInputStream.close();
            } catch (IOException e) {
            }
            fInputStream = null;
        }
        if (fOutputStream != null) {
            try {
                fOutputStream.close();
            } catch (IOException e) {
            }
            fOutputStream = null;
        }
        if (fUrlConnection != null) {
            fUrlConnection.disconnect();
            fUrlConnection = null;
        }
	 // Because the monitor is static, this also stops a monitor started through another instance.
	 if (fChannelMonitor != null) {
	     try {
	     fChannelMonitor.stopMonitoring();
	     }
	     catch(Exception e) {}
            fChannelMonitor=null;
	 }
    }

    /**
     * Requires a prior prepare(); getResponseCode() sends the request and blocks until the status
     * line arrives.
     */
    public InputStream exchange() throws TransportException {
        fCancelled = false;
        if (fUrlConnection == null) {
            throw new TransportException("connection not prepared");
        }
        int code;
        try {
            code = fUrlConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // checkStatusCode() throws for 301, 302, 403 and 503 and returns for other codes,
                // so any other non-200 code, e.g. 404, reaches the generic TransportException
                // below.
                checkStatusCode(code);
                throw new TransportException("HTTP response code is not OK (" + code + ")", new IOException());
            }

            fInputStream = new InputStreamWrapper(fUrlConnection.getInputStream(), this);

        } catch (MalformedURLException ex) {
            throw new TransportException(ex.getClass().getName(), ex);
        } catch (IOException ex) {
            // at this point mobile network must have already been initialized
            // during prepare() step
            throw new TransportException(ex.getClass().getName(), ex, checkMobileNetwork() ? 0 : 1);
        }
        return fInputStream;
    }

    @SuppressWarnings("unchecked")
    private void checkStatusCode(int statusCode) throws HttpException, TransportException {
        // Only redirect, forbidden and unavailable responses get their headers collected.
        if (statusCode != HttpURLConnection.HTTP_MOVED_TEMP && statusCode != HttpURLConnection.HTTP_MOVED_PERM && statusCode != HttpURLConnection.HTTP_FORBIDDEN && statusCode != HttpURLConnection.HTTP_UNAVAILABLE) {
            return;
        }

        // get the headers
        System.out.println("status code " + statusCode);
        // Keyed by lowercased header name and holding only the first value, with Retry-After
        // stored as a Date when it parses and as the raw string otherwise.
        Hashtable headers = new Hashtable();
        // Any error while reading headers leaves the table partly filled but still leads to the
        // exception at the end.
        try {
            Map<String, List<String>> map = fUrlConnection.getHeaderFields();
            System.out.println("number of headers " + map.size());
            String key;
            for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext(); ) {
                key = iter.next();
                System.out.println(key + " " + map.get(key));
                // HttpURLConnection reports the status line under a null key, which is skipped
                // here.
                if (null != key) {
                    if (key.equalsIgnoreCase("Retry-After")) {
                        String value = map.get(key).get(0);
                        Date date;
                        try {
                            date = Utils.parseHttpDate(value);
                            headers.put(key.toLowerCase(), date);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            headers.put(key.toLowerCase(), value);
                        }
                    } else {
                        headers.put(key.toLowerCase(), map.get(key).get(0));
                    }
                }
            }
        } catch (Exception e) {
        }

        if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
            // A redirect with a missing or blank Location is reported as a plain
            // TransportException rather than an HttpException.
            if (headers.get("Location".toLowerCase()) == null || ((String) headers.get("Location".toLowerCase())).trim().length() == 0) {
                throw new TransportException("HTTP response code is not OK (" + statusCode + ")", new IOException());
            }
            if (((String) headers.get("Location".toLowerCase())).startsWith("http") && ((String) headers.get("Location".toLowerCase())).length() < 8
                    || ((String) headers.get("Location".toLowerCase())).startsWith("https") && ((String) headers.get("Location".toLowerCase())).length() < 9) {
                throw new TransportException("HTTP response code is not OK (" + statusCode + ")", new IOException());
            }
            try {
                // Parsed only to validate it; a malformed Location ends as a TransportException.
                new URL((String) headers.get("Location".toLowerCase()));
            } catch (MalformedURLException e) {
                throw new TransportException("HTTP response code is not OK (" + statusCode + ")", new IOException());
            }
        }

        // Reached by 403, 503 and redirects whose Location passed the checks above.
        throw new HttpException(statusCode, headers);
    }

    /**
     * Builds the TLS socket factory once per instance and installs it as the process-wide default
     * for HttpsURLConnection; a failure is only printed.
     */
    private void getSocketFactory() {
        if (fSslSocketFactory == null) {
            try {
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLS");
                // default trust managers: server certificates are verified against the system trust store
                sslContext.init(null, null, new SecureRandom());
                fSslSocketFactory = sslContext.getSocketFactory();
                HttpsURLConnection.setDefaultSSLSocketFactory(fSslSocketFactory);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Network setup runs before any URL parsing, so a missing mobile path throws before a
     * connection is opened; fUrl is stored first because the route lookup reads it.
     */
    public OutputStream prepare(ConnectionInfo con) throws TransportException {
        fCancelled = false;
        fUrl=con.getUrl();
        enableMobileNetwork();
        try {
     String orgUrl = con.getUrl();
     String locUrl = orgUrl;
     if (locUrl.contains("myvzw")) {
	 System.out.println("------------------Loc URL -------vzwprod");
     }
     else
	 System.out.println("------------------Loc URL -------:"+locUrl);
            // Cuts off the path so only scheme, host and any port remain; the search for '/'
            // starts three characters past "//" so it lands after the host's first character.
            int pathStart = locUrl.indexOf("/", locUrl.indexOf("//") + 3);
            if (pathStart != -1) {
                locUrl = locUrl.substring(0, pathStart);
            }
            // With no ':' after "//" there is no explicit port, so 80 is appended for http and 443
            // for anything else; the result feeds X-F1-Loc and, without the scheme, the Host
            // header.
            if (locUrl.indexOf(":", locUrl.indexOf("//")) == -1) {
                if (locUrl.startsWith("http:")) {
                    locUrl += ":80";
                } else {
                    locUrl += ":443";
                }
            }
            // The connection itself uses the full original URL; locUrl only shapes headers.
            final URL url = new URL(orgUrl);
            if (url.getProtocol().equals("https")) {
                getSocketFactory();
            }
            fUrlConnection = (HttpURLConnection) url.openConnection();
            fUrlConnection.setRequestMethod("POST");
            fUrlConnection.setDoOutput(true);
            fUrlConnection.setDoInput(true);
            fUrlConnection.setUseCaches(false);
            fUrlConnection.setRequestProperty("accept", con.getEncoding());
            fUrlConnection.setRequestProperty("pragma", "no-cache");
            fUrlConnection.setRequestProperty("content-type", con.getEncoding());
            fUrlConnection.setRequestProperty("f1-client", "Android SyncML Client");
            if (isLteDevice()) {
                fUrlConnection.setRequestProperty("connection", "close");
            } else {
                fUrlConnection.setRequestProperty("connection", "keep-alive");
            }
            fUrlConnection.setRequestProperty("X-F1-Caps", "gd;http;https");
            fUrlConnection.setRequestProperty("Host", locUrl.substring(locUrl.indexOf("//") + 2));
            fUrlConnection.setRequestProperty("X-F1-Loc", locUrl);
            fUrlConnection.setConnectTimeout(130000);
            // This is a static setting affecting every HttpURLConnection, and it lets 301/302
            // responses reach checkStatusCode() instead of being followed.
            HttpURLConnection.setFollowRedirects(false);
            // getOutputStream() connects to the server, so connection failures and the 130 s
            // connect timeout surface here as IOException.
            fOutputStream = new OutputStreamWrapper(fUrlConnection.getOutputStream(),
                    this);
        } catch (StringIndexOutOfBoundsException ex) {
            throw new TransportException(ex.getClass().getName(), ex);
        } catch (MalformedURLException ex) {
            throw new TransportException(ex.getClass().getName(), ex);
        } catch (IOException ex) {
            // at this point mobile network must have already been initialized
            // during enableMobileNetwork() step
            throw new TransportException(ex.getClass().getName(), ex, checkMobileNetwork() ? 0 : 1);
        }
        return fOutputStream;
    }

    /**
     * Each call yields a fresh transport that shares the static network state.
     */
    public Object getService() {
        return new AndroidHttpTransport();
    }

    public void ungetService(final Object obj) {
    }

    /**
     * If the asset cannot be opened, open() throws out of start() and the properties stay unset.
     */
    public void start(final BundleContext c) throws Exception {
        fAndroidContext = (Context) c.getService(Context.class.getName());
        fConnMgr = (ConnectivityManager) fAndroidContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        InputStream istr = null;
        Context androidContext = (Context) c.getService(Context.class.getName());
        istr = androidContext.getResources().getAssets().open(SYSTEM_INFO_FILE_NAME);
        try {
            fSystemInfoProperties = new Properties();
            fSystemInfoProperties.load(istr);
        } finally {
            if (istr != null) {
                istr.close();
            }
        }
    }

    public void stop(final BundleContext c) throws Exception {
// at the moment do nothing
    }

    /**
     * When the system setting f1.network.type equals "wifi", all mobile checks are skipped;
     * otherwise a failed check throws with the same code 1 that prepare() and exchange() use when
     * data is not connected.
     */
    private void enableMobileNetwork() throws TransportException {
	System.out.println("-----BuA enableMobileNetwork");
       if (KEY_NETWORK_TYPE_WIFI.equals(Settings.System.getString(fAndroidContext.getContentResolver(),
                KEY_NETWORK_TYPE))) {
            // do not perform mobile network connectivity check if sync over wifi as explicitly specified
        } else {
            NetworkInfo wifi = fConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    boolean mobNetConnRes;
            if (isLteDevice()) {
		// Stops any earlier monitor so only one keeps re-running the LTE procedure.
		if (fChannelMonitor !=null) { 
                    try { 
                        fChannelMonitor.stopMonitoring();
		    }
                    catch(Exception e) {}
                    fChannelMonitor=null;
		}
		mobNetConnRes = obtainLteHipriConnection();
		System.out.println("-----BuA creating channel loop");
                // The new monitor repeats obtainLteHipriConnection() every 30 s until close()
                // stops it.
                fChannelMonitor = new ChannelMonitor();
                fChannelMonitor.start();
            } else if (wifi != null && wifi.isConnectedOrConnecting()) {
                mobNetConnRes = obtainHipriConnection();
            } else {
                mobNetConnRes = checkMobileNetwork();
            }
            if (!mobNetConnRes) {
                throw new TransportException("Failed to enable mobile network", new IOException(), 1);
            }
        }

    }

    // requests the HIPRI feature (at most once per retry interval) and a route to the sync host
    private boolean obtainLteHipriConnection()
    {
	boolean result = false;
	System.out.println("-----BuA obtainLteHipriConnection-------- LTE"); 
		// Inside the 15 s window the feature request is skipped and only the connectivity checks
		// run.
		if ( (System.currentTimeMillis() - lastSuccessHipriconnectionTime) > HIPRI_RETRY_TIME) {
		    System.out.println("-----BuA obtainLteHipriConnection--------startUsingNF (hipri)"); 
		    fConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, NETWORK_FEATURE);
		    lastSuccessHipriconnectionTime = System.currentTimeMillis();
		}
		// Up to five checks with no sleep after the last, so at most four 5 s sleeps (20 s); the
		// loop also ends when close() sets fCancelled.
		for (int i = 0; i < MAX_ATTEMPTS && !fCancelled; i++) {
                        System.out.println("-----BuA obtainLteHipriConnection-------- checking isConnected, attempt="+i);
	         	if(fConnMgr.getNetworkInfo(TYPE_MOBILE_HIPRI).isConnected()) {
                            System.out.println("-----BuA obtainLteHipriConnection-------- calling requestRouteToHost");
				// The route target is the host's IPv4 address packed by lookupHost(), which is -1
				// when the name does not resolve.
				if (fConnMgr.requestRouteToHost(TYPE_MOBILE_HIPRI,lookupHost(fUrl))) {
                                    System.out.println("-----BuA obtainLteHipriConnection-------- requestRouteToHost worked returning true");
		                return true;
		       	        }
	 	    	}
		    if (i+1 < MAX_ATTEMPTS) {
			try {
			    Thread.sleep(HIPRI_RETRY_TIME/3);
		  	}	        
			catch (InterruptedException ex) {}
		    }
		}
		 // A failed attempt clears the timestamp so the next call re-requests the feature
		 // immediately.
		 lastSuccessHipriconnectionTime=0;
                System.out.println("-----BuA obtainLteHipriConnection-------- requestRouteToHost failed returning false");
		return result;
   }

    /**
     * Requests the feature on every call, then polls up to five times 3 s apart; it returns the
     * route result from the first connected check, or false if HIPRI never connected or the
     * transport was cancelled.
     */
    private boolean obtainHipriConnection() {
	System.out.println("-----BuA obtainHipriConnection-------- "); 
        fConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, NETWORK_FEATURE);
		boolean result = false;
		for (int i = 0; i < MAX_ATTEMPTS && !fCancelled; i++) {
	         	NetworkInfo hipriInfo = fConnMgr.getNetworkInfo(TYPE_MOBILE_HIPRI);
	         	if(hipriInfo != null && hipriInfo.isConnected()) {
				result = fConnMgr.requestRouteToHost(TYPE_MOBILE_HIPRI,lookupHost(fUrl));
				break;
	 	    	}
		    try {
			Thread.sleep(HIPRI_RETRY_TIME / MAX_ATTEMPTS);
		  }	        
		  catch (InterruptedException ex) {}
		}
	 
	return result;
    }


    /**
     * The result also decides the code in prepare() and exchange() errors: 0 when data is
     * connected and 1 otherwise.
     */
    public boolean checkMobileNetwork() {
        TelephonyManager mngr = (TelephonyManager) fAndroidContext.getSystemService(Context.TELEPHONY_SERVICE);
        return TelephonyManager.DATA_CONNECTED == mngr.getDataState();
    }

    private int lookupHost(String url) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(Uri.parse(url).getHost());
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
        return addr;
    }
    
    /**
     * Returns true unless the property is present and equals "false" in any case; a missing file
     * or property counts as enabled.
     */
    public static boolean isWifiEnabled() {
        if ((fSystemInfoProperties == null) 
                || (fSystemInfoProperties.getProperty(WIFI_ENABLED) == null) 
                || (!fSystemInfoProperties.getProperty(WIFI_ENABLED).equalsIgnoreCase("false"))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Only a property value of "true", in any case, marks the device as LTE.
     */
    public static boolean isLteDevice() {
        boolean retVal = false;
        if ((fSystemInfoProperties != null) && (fSystemInfoProperties.getProperty(LTE_DEVICE) != null)) {
            retVal = fSystemInfoProperties.getProperty(LTE_DEVICE).equalsIgnoreCase("true");
        }
        return retVal;
    }
    
    
    public static void resetRetryCnt() {
    }

    /**
     * Background loop bound to the creating transport, so its calls see that instance's fCancelled
     * and fUrl.
     */
    private class ChannelMonitor extends Thread {
        /**
         * Checked both before and after each sleep, so a stop during the sleep skips the pending
         * reconnect.
         */
        boolean channelMonitorOn;

	public ChannelMonitor() {
	    channelMonitorOn = true;
	}
	
        public void run() {
	    while(channelMonitorOn) {
		try {
		    Thread.sleep(30000);
		    if(channelMonitorOn) {
			System.out.println("-----calling BuA from----- loop");
			obtainLteHipriConnection();
		    }
		} catch (Exception e) {}
			
	    }
	    System.out.println("-----BuA exiting channel loop");
        }
        
	public void stopMonitoring() {
	    channelMonitorOn=false;
	    try
	    {
		// Wakes the 30 s sleep; the loop swallows the interruption, sees the flag cleared and
		// exits, but an interrupt landing in obtainLteHipriConnection()'s own sleep is swallowed
		// there, so exit waits until that call returns.
		interrupt();
	    }
	    catch(Exception e) {}
	    System.out.println("-----BuA channel stop");

	}
    }
    
}
