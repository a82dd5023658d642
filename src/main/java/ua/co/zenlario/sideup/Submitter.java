/*
 * Runs a background thread that sends logged events from the local event database to a remote
 * collector by HTTP POST and then deletes the rows it sent. Each cycle, if a connected network
 * exists, uploadNew reads the rows whose session is below the stored gameSession preference and
 * groups consecutive rows of one session into a batch. It hands each batch to uploadBatch, then
 * the thread sleeps up to three minutes. doStop sets a flag and wakes the thread, which then
 * leaves the loop and closes the database opened in the constructor.
 */
package ua.co.zenlario.sideup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Submitter extends Thread {
	private static final String URL = "http://collector.example";
	private static final int HTTP_STATUS_OK = 200;
	/**
	 * Read and written only while holding this object's monitor, in run and in doStop, so the stop
	 * request is seen across threads.
	 */
	private boolean mStop = false;
	private final String mUser;
	private final Context mContext;
	private final SQLiteDatabase mDatabase;
	/**
	 * Reused for copying each response body in chunks of up to 512 bytes.
	 */
	private static byte[] sBuffer = new byte[512];
	
	public Submitter(String user, Context context) {
		mUser = user;
		mContext = context;
    	Events helper = new Events(context);
    	mDatabase = helper.getWritableDatabase();
	}
	
	@Override
	public void run() {
		while (true) {
			if (isNetworkAvailable())
				uploadNew();
			
			synchronized(this) {
				try {
					// Sleeps 180000 ms unless doStop's notify wakes it early; a notify sent while
					// no thread is waiting has no effect here, and the flag is checked once the
					// wait ends.
					wait(180000);
				} catch (InterruptedException e) {
					// Nothing to do
				}
				if (mStop)
					break;
			}
		}
		mDatabase.close();
    	Log.i(getClass().getName(), "Submitter thread exiting");
	}

	public synchronized void doStop() {
		mStop = true;
		notify();
	}
	
	private void uploadNew() {
		// Read again every cycle; only sessions strictly below this value are selected, so the
		// session equal to it stays stored.
		final int max_session = mContext.getSharedPreferences("SideUpPrefs", Context.MODE_PRIVATE).getInt("gameSession", 0);
    	Log.i(getClass().getName(), "Uploading up to " + max_session);
    	int max_uploaded_session = 0;

		// Batches are formed from consecutive rows with the same Session in the order the cursor
		// returns them.
		Cursor cursor = mDatabase.rawQuery("SELECT strftime('%s', Time), Event, Map, Session FROM Events " +
				"WHERE Session < " + max_session, null);
		if (cursor.moveToNext()) {
			ArrayList<Integer> times = new ArrayList<Integer>();
			ArrayList<String> events = new ArrayList<String>();
			
			times.add(cursor.getInt(0));
			events.add(cursor.getString(1));
			String map = cursor.getString(2);
			int session = cursor.getInt(3);
			
			// Example: rows with sessions 1, 1, 2 build a two-event batch for session 1, sent when
			// the session 2 row appears; session 2 is sent after the loop.
			while (cursor.moveToNext()) {
				int current_session = cursor.getInt(3);
				if (current_session == session) {
					assert(map.equals(cursor.getString(2)));
					
					times.add(cursor.getInt(0));
					events.add(cursor.getString(1));
				}
				else {
					if (uploadBatch(map, session, times, events)) {
						max_uploaded_session = session;
						
						times.clear();
						events.clear();
						times.add(cursor.getInt(0));
						events.add(cursor.getString(1));
						
						map = cursor.getString(2);
						session = current_session;
					}
					else {
						// Stops at the first failed batch, leaving max_uploaded_session at the
						// last success.
						break;
					}
				}
			}
			
			// Sends the batch still in hand; after a break, this is the failed batch, tried once
			// more.
			if (uploadBatch(map, session, times, events))
				max_uploaded_session = session;
		}
		cursor.close();
		
		// Zero means nothing was sent; otherwise, if sessions 1 and 2 succeeded, rows with Session
		// up to 2 are deleted.
		if (max_uploaded_session > 0) {
			mDatabase.delete(Events.TABLE_NAME, "Session <= " + max_uploaded_session, null);
		}
	}
	
	private boolean isNetworkAvailable() {
    	Log.i(getClass().getName(), "Checking network availability...");
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
    		NetworkInfo info = connectivity.getActiveNetworkInfo();
            // True only when an active network exists and is connected.
            if (info != null && info.isConnected())
    			return true;
        }
        return false;
	}

	private boolean uploadBatch(String map, int session, ArrayList<Integer> times, ArrayList<String> events) {
    	Log.i(getClass().getName(), "Uploading " + times.size() + " events for session " + session);
		
    	HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(URL);
        httppost.setHeader("User-Agent", "SideUp 0.1");
        
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("user", mUser));
        params.add(new BasicNameValuePair("map", map));
        params.add(new BasicNameValuePair("session", Integer.toString(session)));
        // Values are joined with a trailing comma, so times 10 and 20 give "10,20,".
        StringBuilder sb = new StringBuilder();
        for (Integer time : times) {
        	sb.append(time).append(",");
        }
        params.add(new BasicNameValuePair("timestamps", sb.toString()));
        sb.setLength(0);
        for (String event : events) {
        	sb.append(event).append(",");
        }
        params.add(new BasicNameValuePair("events", sb.toString()));
        
        try {
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response;
            
            response = httpclient.execute(httppost);
            StatusLine status = response.getStatusLine();
    		// A non-200 status goes to the catch block, which prints the stack trace and returns
    		// false.
    		if (status.getStatusCode() != HTTP_STATUS_OK)
    			throw new Exception("Invalid response from server: " + status.toString());
    		
			InputStream inputStream = response.getEntity().getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			while (true) {
				int readBytes = inputStream.read(sBuffer);
				if (readBytes == -1)
					break;
				content.write(sBuffer, 0, readBytes);
			}
			// Decoded with the platform default charset; success requires the body to be exactly
			// OK.
			final String answer = new String(content.toByteArray());
			if (!answer.equals("OK")) {
				Log.e(getClass().getName(), "Non-OK answer: " + answer);
				return false;
			}
			else {
				return true;
			}
        }
        catch (Exception e) {
			e.printStackTrace();
			return false;
		}
        finally {
            // Runs on every path, including the early returns and exceptions, so each call's
            // client is shut down.
            httpclient.getConnectionManager().shutdown();
        }
	}
}
