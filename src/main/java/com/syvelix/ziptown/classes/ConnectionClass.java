package com.syvelix.ziptown.classes;

import android.content.Context;

import com.syvelix.ziptown.utils.Constants;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One JSON POST to the courier endpoint (Constants.API_URL). Callers open the connection, write
 * the body with setData and read the answer with fetchOutput; every failure is thrown to them.
 */
public class ConnectionClass {

    private static final int TIMEOUT = 15000;
    private Context context;

    public ConnectionClass(Context context) {
        this.context = context;
    }

    public HttpURLConnection createConnection() throws IOException {
        URL url = new URL(Constants.API_URL);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setConnectTimeout(TIMEOUT);
        httpURLConnection.setReadTimeout(TIMEOUT);
        return httpURLConnection;
    }

    /**
     * Writes the body as UTF-8 and closes the stream, which ends the request body.
     */
    public void setData(OutputStream outputStream, String data) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        writer.write(data);
        writer.flush();
        writer.close();
    }

    /**
     * GETs url (Google's web services) and returns the whole answer.
     */
    public static String fetchUrl(String url) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        httpURLConnection.setConnectTimeout(TIMEOUT);
        httpURLConnection.setReadTimeout(TIMEOUT);
        try {
            return fetchOutput(httpURLConnection.getInputStream());
        } finally {
            httpURLConnection.disconnect();
        }
    }

    /**
     * Reads the whole answer as UTF-8 text and closes the stream.
     */
    public static String fetchOutput(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        StringBuilder output = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            output.append(buffer, 0, read);
        }
        reader.close();
        return output.toString();
    }
}
