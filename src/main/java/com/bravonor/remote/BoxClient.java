package com.bravonor.remote;

// pending: Remote page: the com.bravonor.remote package and its stand-ins

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxClient {

    public interface Clock {
        long wallMs();

        long monoMs();
    }

    public static class Reply {
        public final int status;
        public final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    public BoxClient(String host, int port, Trust trust, Keys keys, Clock clock) {
    }

    public void open() throws IOException {
    }

    public RemoteController.Box asControllerBox() {
        return null;
    }

    public Reply catalog() throws IOException {
        return null;
    }

    public JSONObject menu() throws IOException, JSONException {
        return null;
    }
}
