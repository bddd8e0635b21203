package model;

/** The remote config that ConfigManager fetches, stored as JSON with Gson. */
public class AppSettings {
    public boolean vastSStatus = false;
    public boolean vastBStatus = false;
    public String vastS = "";
    public String vastB = "";
    public String privacyPolicy = "";
    public String analyticsKey = "";
    public String analyticsServer = "";
    public String publisherId = "";
    public String channelId = "";

    public String getPublisherId() {
        return publisherId;
    }

    public String getChannelId() {
        return channelId;
    }
}
