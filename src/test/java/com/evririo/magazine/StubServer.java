package com.evririo.magazine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.UnaryOperator;

/**
 * Runs stubs/server/server.py, the stand-in for the magazine's server, on the port the URL
 * resources name, with a data file, and reads back what the app sent it.
 */
public final class StubServer implements AutoCloseable {

    public static final String BASE = "http://localhost:8642";
    public static final String SAMPLE_DATA = "stubs/server/data.json";

    private final Process process;

    private StubServer(Process process) {
        this.process = process;
    }

    public static StubServer start(String dataFile) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("python3", "stubs/server/server.py", dataFile, "8642")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        StubServer server = new StubServer(process);
        for (int i = 0; i < 100; i++) {
            try {
                server.get("/data");
                // A server that died here answered nothing: the port belongs to another.
                Thread.sleep(100);
                if (process.isAlive()) {
                    return server;
                }
                break;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        server.close();
        throw new IOException("stub server did not start, see target/stub-server.log");
    }

    public String get(String path) throws IOException {
        return call("GET", path, null);
    }

    public String post(String path, String body) throws IOException {
        return call("POST", path, body);
    }

    /** Serves the sample data as {@code change} makes it. */
    public void postSampleData(UnaryOperator<String> change) throws IOException {
        post("/data", change.apply(Files.readString(Paths.get(SAMPLE_DATA))));
    }

    private String call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 400) {
            throw new IOException(method + " " + path + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
