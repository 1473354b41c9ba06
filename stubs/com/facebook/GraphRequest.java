// Stand-in for Facebook's GraphRequest (no Facebook server): the "me" request answers, on the
// main thread, with the signed-in user's id and email from the access token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No request reaches a server: the answer is built on the main thread from the
                // access token, with only id and email, where Facebook's GraphRequest asks the
                // Graph API.
                JSONObject me = new JSONObject();
                String fields = parameters.getString("fields", "id");
                try {
                    if (fields.contains("id")) {
                        me.put("id", accessToken.getUserId());
                    }
                    if (fields.contains("email") && accessToken.email != null) {
                        me.put("email", accessToken.email);
                    }
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
