package com.symetec.android.data;

/**
 * One road camera, as the camera screens read it.
 */
public class CameraData {
    public String camID;
    public String title;
    public String sponserText;
    public String lastUpdate;
    public String imgURL;
    public String vdoURL;
    public String hlsUrl;
    public String overlayfile;
    public String shareLink;

    public String getCamID() {
        return camID;
    }

    public String getTitle() {
        return title;
    }

    public String getSponserText() {
        return sponserText;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getImgURL() {
        return imgURL;
    }

    public String getVdoURL() {
        return vdoURL;
    }

    public String getShareLink() {
        return shareLink;
    }
}
