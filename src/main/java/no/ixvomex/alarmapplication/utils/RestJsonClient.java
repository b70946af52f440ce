package no.ixvomex.alarmapplication.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class RestJsonClient {

	/**
	 * Wrapper method for RestJsonClient using only one argument.
	 * @param url
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public static String connect(String url) throws JSONException, IOException {
		// Credentials and parameters are ignored by the three-argument form, so passing null has
		// no effect.
		return connect(url, null, null);
	}
	
    /**
     * Does a HTTP GET request on the url and returns the response body.
     * In case that the provided url contains a '/' in the last character,
     * it will be removed. The credentials and parameters are not used.
     *
     * @param url
     * @return JSON encoded string.
     * @throws JSONException
     * @throws IOException
     */
    public static String connect(String url, Credentials credentials, UrlEncodedFormEntity parameters) throws JSONException, IOException {
        
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds. A new client is built on every call and shut down at
		// its end, so connections are never shared between calls.
		HttpConnectionParams.setConnectionTimeout(httpParameters, AppConfig.HTTP_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, AppConfig.HTTP_SOCKET_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		//Checks if url ends in '/', and trailing '/' is removed.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
        
       String result = null;
       Log.d("RestJsonClient", "Getting URL: " + url);
       HttpGet httpGet = new HttpGet(url);
       try {
    	   HttpResponse httpResp = httpclient.execute(httpGet);
    	   if (httpResp != null) {
    		   result = EntityUtils.toString(httpResp.getEntity());
    	   }
    	   //If result is not a JSON object (Begins with "{"), a JSONException is thrown.
    	   if (!result.startsWith("{")) {
    		   // Any body not starting with "{" is rejected, including a JSON array such as
    		   // "[1,2]".
    		   throw new JSONException("Not a json response");
    	   }
       } catch (ClientProtocolException e) {
           // Protocol and entity parse errors are logged, and null is returned instead of thrown.
           // Other IOExceptions reach the caller.
           e.printStackTrace();
       } catch (ParseException e) {
           e.printStackTrace();
       } finally {
           httpclient.getConnectionManager().shutdown();
       }
       return result;
    }
	
    /**
     * Converts a InputStream object to a string.
     * @param is The InputStream to convert.
     * @return The String that is converted from the InputStream object.
     */
    public static String convertStreamToString(InputStream is) {

		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
		    while ((line = reader.readLine()) != null) {
		        // Every line gets "\n", including the last one, so "a\r\nb" comes back as
		        // "a\nb\n".
		        sb.append(line + "\n");
		    }
		} catch (IOException e) {
		    // On a read error the text read so far is returned; the stream is still closed in
		    // finally.
		    e.printStackTrace();
		} finally {
		    try {
		        is.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		return sb.toString();
    }
}
