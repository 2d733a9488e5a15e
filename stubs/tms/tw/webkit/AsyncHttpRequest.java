package tms.tw.webkit;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Stand-in for the outside helper library's asynchronous GET, which can't be had. execute() GETs
 * the url on a worker thread and, as soon as the body is read, calls finish(body) on that thread,
 * then updateview(). A failed GET calls neither.
 */
public abstract class AsyncHttpRequest {
	private final String url;

	public AsyncHttpRequest(String url) {
		this.url = url;
	}

	public abstract void finish(String body);

	public abstract void updateview();

	public void execute() {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
					if (http.getResponseCode() != HttpURLConnection.HTTP_OK) return;
					Scanner body = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A");
					finish(body.hasNext() ? body.next() : "");
					updateview();
				} catch (IOException e) {
					Log.d("AsyncHttpRequest", url + ": " + e);
				}
			}
		}).start();
	}
}
